/**
 * reset() zeroes every field in place and reuses the Cell objects the constructor made.
 */
public class GameState
{
	int xPos;
	int timer;
	int speed;
	int voidCount;
	int level;
	int gold;
	int energy;
	int kills;
	int keyCount;
	int itemIndex;
	int delay;
	int gotoTarget;
	int jumps;
	int wave;
	int caseCount;
	int health;
	int bonus;
	int longTimer;
	int attack;
	int doneCount;
	int velocity;
	int energyCost;
	int ammo;
	int nullCount;
	int charCount;
	int queue;
	int count;
	int offset;
	int newCount;
	int height;
	int frame;
	int tryCount;
	int index;
	int flags[] = new int[5];
	int delays[] = new int[5];
	int coins;
	int lives;
	int yPos;
	int byteCount;
	int[] grid = new int[20];
	int[] zones = new int[341];
	int[] intBuf = new int[3];
	int[] rows = new int[3];
	int[] path = new int[341];
	int[] jewels = new int[5];
	String message;

	int matrix[] = new int[72];

	int elements[] = new int[170];

	Cell cells[]= new Cell[128];

	Cell slots[] = new Cell[4];

	int[] forces = new int[128];

	public GameState()
	{
		// One loop fills both arrays; slots only gets its first 4 entries.
		for(int i=0;i<128;i++)
		{
			if(i < 4)
			{
				slots[i] = new Cell();
			}
			cells[i] = new Cell();
		}
	}

	public void reset()
	{
		xPos = 0;
		timer = 0;
		speed = 0;
		voidCount = 0;
		level = 0;
		gold = 0;
		energy = 0;
		kills = 0;
		keyCount = 0;
		itemIndex = 0;
		delay = 0;
		gotoTarget = 0;
		jumps = 0;
		wave = 0;
		caseCount = 0;
		health = 0;
		bonus = 0;
		longTimer = 0;
		attack = 0;
		doneCount = 0;
		velocity = 0;
		energyCost = 0;
		ammo = 0;
		nullCount = 0;
		charCount = 0;
		queue = 0;
		count = 0;
		offset = 0;
		newCount = 0;
		height = 0;
		frame = 0;
		tryCount = 0;
		index = 0;
		for(int i=0;i<5;i++)
		{
			flags[i] = 0;
			delays[i] = 0;
		}
		coins = 0;
		lives = 0;
		yPos = 0;
		byteCount = 0;
		// 341 is the longest array length (zones, path); each shorter array is guarded by its own
		// length, so resizing an array means changing its guard too.
		for(int i=0;i<341;i++)
		{
			if(i<20)
			{
				grid[i] = 0;
			}
			zones[i] = 0;
			if(i<3)
			{
				intBuf[i] = 0;
				rows[i] = 0;
			}
			path[i] = 0;
			if(i<5)
			{
				jewels[i] = 0;
			}
			if(i<72)
			{
				matrix[i] = 0;
			}
			if(i<170)
			{
				elements[i] = 0;
			}
			if(i<128)
			{
				forces[i] = 0;
			}
		}
		// Empty rather than null.
		message = "";
		for(int i=0;i<128;i++)
		{
			cells[i].value = 0;
			cells[i].counter = 0;
			if(i<4)
			{
				slots[i].value = 0;
				slots[i].counter = 0;
			}
		}
	}
}
