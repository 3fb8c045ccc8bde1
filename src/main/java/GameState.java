/**
 * Holds game state as package-visible fields with no accessors: position and movement, stats,
 * calendar, tasks, flags, and an inventory of 128 bag Cells plus 4 equipment Cells. The
 * constructor creates every Cell once. reset() then zeroes each field and array entry in place and
 * sets message to an empty string. It writes into the existing Cells instead of replacing them, so
 * it needs the constructor to have run first, and any Cell reference held elsewhere stays valid.
 */
public class GameState
{
	int moveState;
	int posX;
	int posY;
	int prevX;
	int prevY;
	int targetX;
	int targetY;
	int facing;
	int targetFacing;
	int animFrame;
	int heading;
	int bagCount;
	int mapId;
	int money;
	int goldCoins;
	int health;
	int experience;
	int stamina;
	int intelligence;
	int charm;
	int endurance;
	int vitality;
	int fame;
	int popularity;
	int heroLevel;
	int jobRank;
	int cityIndex;
	int clock;
	int month;
	int day;
	int outfitIndex;
	int taskCount;
	int slotIndex;
	/**
	 * The waypoint arrays are parallel: entry i of waypointX and waypointY forms one point, and
	 * reset clears both in one loop of 5.
	 */
	int waypointX[] = new int[5];
	int waypointY[] = new int[5];
	int waypointCount;
	int waypointIndex;
	int fittingCount;
	int areaId;
	int[] taskIds = new int[20];
	int[] taskProgress = new int[341];
	int[] intBuf = new int[3];
	int[] rows = new int[3];
	int[] taskStates = new int[341];
	int[] cityRatings = new int[5];
	String message;

	int eventFlags[] = new int[72];

	int outfitStates[] = new int[170];

	/**
	 * The bag length of 128 is also the bound of the constructor loop and of the last loop in
	 * reset, so changing it means updating all three.
	 */
	Cell bag[]= new Cell[128];

	Cell equipment[] = new Cell[4];

	int[] fittingIds = new int[128];

	public GameState()
	{
		// One loop fills both arrays; equipment only gets its first 4 entries.
		for(int i=0;i<128;i++)
		{
			if(i < 4)
			{
				equipment[i] = new Cell();
			}
			bag[i] = new Cell();
		}
	}

	public void reset()
	{
		moveState = 0;
		posX = 0;
		posY = 0;
		prevX = 0;
		prevY = 0;
		targetX = 0;
		targetY = 0;
		facing = 0;
		targetFacing = 0;
		animFrame = 0;
		heading = 0;
		bagCount = 0;
		mapId = 0;
		money = 0;
		goldCoins = 0;
		health = 0;
		experience = 0;
		stamina = 0;
		intelligence = 0;
		charm = 0;
		endurance = 0;
		vitality = 0;
		fame = 0;
		popularity = 0;
		heroLevel = 0;
		jobRank = 0;
		cityIndex = 0;
		clock = 0;
		month = 0;
		day = 0;
		outfitIndex = 0;
		taskCount = 0;
		slotIndex = 0;
		for(int i=0;i<5;i++)
		{
			waypointX[i] = 0;
			waypointY[i] = 0;
		}
		waypointCount = 0;
		waypointIndex = 0;
		fittingCount = 0;
		areaId = 0;
		// 341 is the longest array length (taskProgress, taskStates); each shorter array is guarded by its own
		// length, so resizing an array means changing its guard too.
		for(int i=0;i<341;i++)
		{
			if(i<20)
			{
				taskIds[i] = 0;
			}
			taskProgress[i] = 0;
			if(i<3)
			{
				intBuf[i] = 0;
				rows[i] = 0;
			}
			taskStates[i] = 0;
			if(i<5)
			{
				cityRatings[i] = 0;
			}
			if(i<72)
			{
				eventFlags[i] = 0;
			}
			if(i<170)
			{
				outfitStates[i] = 0;
			}
			if(i<128)
			{
				fittingIds[i] = 0;
			}
		}
		message = "";
		// Each equipment Cell is cleared alongside the bag Cell of the same index, while i runs
		// from 0 to 3.
		for(int i=0;i<128;i++)
		{
			bag[i].count = 0;
			bag[i].itemId = 0;
			if(i<4)
			{
				equipment[i].count = 0;
				equipment[i].itemId = 0;
			}
		}
	}
}
