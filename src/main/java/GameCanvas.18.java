import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	byte ICON_CAPACITY = 32;
	int cellCount = 341;

	int centerY = 180;

	byte alertTick = 18;

	public static final byte STATE_MENU = 33;
	public static final byte STATE_OVER = 50;

	byte HERO_ACTION_WALK = 2;
	byte STATE_BUSY = 5;
	byte ALERT_NONE = 0;

	byte KIND_LIGHT = 1;
	byte KIND_ARCHER = 2;
	byte KIND_FAST = 4;
	byte KIND_FLYING = 8;
	byte KIND_BOSS = 9;
	byte ITEM_TYPE_POTION = 10;
	byte KIND_SHIELD = 11;
	byte ITEM_BOW = 15;
	byte ITEM_TYPE_ARMOR = 17;
	byte ITEM_SOUL = 19;
	byte ITEM_STAFF = 21;
	byte ITEM_AXE = 22;
	byte SLOT_STATE_EMPTY = 0;
	byte KIND_WARRIOR = 1;
	byte ACTION_ATTACK_MIN = 2;
	byte KIND_C = 3;
	byte STATE_BUILD_4 = 4;
	byte ACTION_SLASH = 5;
	byte ACTION_HEAL = 6;
	byte ACTION_CHARGE = 9;
	byte SLOT_FREE = 0;
	byte KIND_K = 4;
	byte KIND_REPAIR = 5;

	byte KIND_N = 8;
	byte KIND_O = 9;
	byte KIND_TANK = 10;
	byte DIR_NONE = 0;
	byte spawnRate = 5;
	byte ACTION_ATTACK = 7;
	byte ACTION_MOVE1 = 1;

	byte COST_HIGH = 30;

	byte ACTION_SAVE = 30;

	byte SOUND_ALERT = 9;

	byte SCREEN_END = 11;
	byte MENU_ROWS = 12;

	byte ACTION_RUN = 14;

	byte EVT_WAIT = 18;

	byte EVT_CHECK = 33;

	Player player2 = new Player();

	Actor player = new Actor();

	long elapsedTicks;
	long lastTick;

	boolean busy;

	HighScores player3 = new HighScores();
	boolean paused2;

	int menuIndex;
	int pageOffset;

	int screenId;

	int phase2;

	int frame2;

	int eventIndex;

	int actorIndex;

	boolean paused;

	Image[] levelImages = new Image[8];

	int selectedIndex2;

	int dayNumber;

	int energy;
	int maxEnergy;
	int blinkTick;
	int idleTicks;

	int ticksNext;
	int actionDelay2;
	int stage;
	short comboCount;

	short columnCount;
	short bonus;

	short formationSize;
	short freezeTicks;

	boolean needsRedraw;
	boolean isBusy;

	Counter battleStats = new Counter();
	Unit[] units = new Unit[9];
	Guest[] cells3 = new Guest[9];
	Counters[] enemies = new Counters[30];
	Counters stats = new Counters();

	ShopItem[] itemTable = new ShopItem[itemCount];

	class Record {
		short kind;
		short agility;
		short cost;
		short height2;
		short height;
		short animSpeed;
		short critChance;
		short area;
		short fame;
	}

	class Actor {

		short posX;
		short mode;
		short posY;

		short dirX, dirY;

		short armor;
		short animTimer;
		short damage;
		short ammo;
		short attackSpeed;
		short level;

		short alive;
		short cooldown;

		short bonus, delay;

		short dir;
		short combo;

		short[] animX = new short[5];
		short[] animY = new short[5];

		short anim;

		short endTile;

	}

	class Guest {

		int state2;
		int counter;
		int lane;
		int hits;
		int timer;

		int state;

		public void reset() {
			state2 = 0;
			counter = 0;
			lane = 0;
			hits = 0;
			timer = 0;
			state = 0;
		}

	}

	class Unit {

		int apples;
		int caseBranches;
		int attack;
		int action;
		int agility;
		int doBranches;
		int difficulty;
		int ammo;
		int cooldown;
		int flag;
		int berries;

		int[] slotA = new int[2];
		int[] slotB = new int[2];
		int[] charBranches = new int[2];
		int[] dirtyFlags = new int[2];

		public void reset() {
			apples = 0;
			caseBranches = 0;
			attack = 0;
			action = 0;
			agility = 0;
			doBranches = 0;
			difficulty = 0;
			ammo = 0;
			cooldown = 0;
			flag = 0;
			berries = 0;

			for (int i = 0; i < 2; i++) {
				slotA[i] = 0;
				slotB[i] = 0;
				charBranches[i] = 0;
				dirtyFlags[i] = 0;
			}

		}

	}

	/**
	 * Every stage checks one item per group, at index group * 5 + player2.rank. Stage 0 checks six
	 * groups from 0, stage 1 three from 30, and stage 2 three from 15. For any other stage this
	 * returns true.
	 */
	boolean checkSlots() {
		if (stage == 0) {

			for (int i = 0; i < 6; i++) {
				if (findItemSlot(i * 5 + player2.rank) < 0)
					return false;

			}

		} else if (stage == 1) {
			for (int i = 0; i < 3; i++) {
				if (findItemSlot(30 + (i * 5) + player2.rank) < 0)
					return false;

			}

		} else if (stage == 2) {
			for (int i = 0; i < 3; i++) {
				if (findItemSlot(15 + (i * 5) + player2.rank) < 0)
					return false;

			}

		}

		return true;
	}

	boolean isInside(int x, int y, int minX, int minY, int maxX, int maxY) {
		if (x >= minX && x < maxX && y >= minY && y < maxY)
			return true;
		return false;
	}

	/**
	 * Fills a free slot with a new unit and rolls the delay before the next spawn. If no slot is
	 * free it returns before ticksNext is re-rolled, so the countdown stays at or below zero and
	 * another spawn is tried on the next tick.
	 */
	void spawnUnit() {
		int slot;

		if (stage == 1)
			slot = findFreeCustomer(6);
		else
			slot = findFreeCustomer(3);

		if (slot < 0)
			return;
		units[slot].apples = pickIngredient();
		units[slot].action = KIND_WARRIOR;
		units[slot].agility = 20;
		units[slot].doBranches = 0;
		units[slot].berries = 0;
		// caseBranches is the unit's patience. The lines below scale it by kind, e.g. 90 becomes
		// 60 at two thirds or 135 at three halves.
		units[slot].caseBranches = randomRange(battleStats.patienceMin, battleStats.patienceMax);

		if (units[slot].apples == KIND_BOSS || units[slot].apples == KIND_ARCHER)
			units[slot].caseBranches = (units[slot].caseBranches * 2) / 3;
		else if (units[slot].apples == ITEM_TYPE_POTION || units[slot].apples == ITEM_SOUL)
			units[slot].caseBranches = (units[slot].caseBranches * 3) / 2;
		else if (units[slot].apples == ITEM_STAFF)
			needsRedraw = true;
		else if (units[slot].apples == ITEM_AXE)
			isBusy = true;

		// The flag is set with chance (100 + prestige) / 1400, but only while phase2 is
		// ALERT_NONE. Hero mode 3 forces it on.
		if (nextRandom(1400) < (100 + player2.prestige) && phase2 == ALERT_NONE)
			units[slot].flag = 1;
		else
			units[slot].flag = 0;
		if (player.mode == 3)
			units[slot].flag = 1;

		if (stage == 1)
			units[slot].difficulty = DIR_NONE;
		else if (stage == 0 && battleStats.maxRoll > 1 && nextRandom(75) < battleStats.chance)
			units[slot].difficulty = 2;
		else
			units[slot].difficulty = 1;

		units[slot].ammo = 0;
		units[slot].cooldown = 0;

		// attack starts equal to patience, and updateGame swaps a bow unit's two targets whenever
		// attack is a multiple of 40.
		units[slot].attack = units[slot].caseBranches;
		if (stage == 1) {
			units[slot].slotA[0] = nextRandom(3);
			units[slot].slotB[0] = 1 + nextRandom(3);
			units[slot].charBranches[0] = units[slot].caseBranches;

		} else {
			if (stage == 0 || stage == 3) {
				units[slot].slotA[0] = nextRandom(3);
				units[slot].slotB[0] = nextRandom(3);
				if (units[slot].apples == ITEM_BOW || units[slot].difficulty == 2) {
					units[slot].slotA[1] = (units[slot].slotA[0] + 1) % 3;
					units[slot].slotB[1] = (units[slot].slotB[0] + 1) % 3;
				}
				if (units[slot].difficulty == 2) {
					// range is raised to at least 2 so that randomRange(1, range - 1) still has a
					// valid upper bound. The second part gets the remainder, so the two parts
					// always add up to range.
					int range = randomRange(battleStats.minRoll, battleStats.maxRoll);
					if (range < 2)
						range = 2;
					units[slot].charBranches[0] = randomRange(1, range - 1);
					units[slot].charBranches[1] = (range - units[slot].charBranches[0]);
				} else {
					units[slot].charBranches[0] = randomRange(battleStats.minRoll, battleStats.maxRoll);
					units[slot].charBranches[1] = 0;
				}

			} else {
				// Outside stages 0, 1 and 3, targets come from column selectedIndex2, three cells
				// per column. The column index wraps to 0 after columnCount - 1.
				units[slot].slotA[0] = selectedIndex2 * 3 + nextRandom(3);
				units[slot].charBranches[0] = 1;
				selectedIndex2++;
				if (selectedIndex2 > columnCount - 1)
					selectedIndex2 = 0;
				if (units[slot].apples == ITEM_BOW) {
					units[slot].slotA[1] = selectedIndex2 * 3 + nextRandom(3);
					units[slot].charBranches[1] = 1;
					selectedIndex2++;
					if (selectedIndex2 > columnCount - 1)
						selectedIndex2 = 0;
				}

			}
			units[slot].cooldown = units[slot].charBranches[0] + units[slot].charBranches[1];
		}

		ticksNext = randomRange(battleStats.minDelay, battleStats.maxDelay);

		// idleTicks counts the live units. updateGame decrements it when a unit leaves, and
		// spawning stops at 3.
		idleTicks++;

		onMenuChanged(MENU_ROWS, false);
	}

	void updateClock() {

		if (phase2 == ALERT_NONE) {
			if (blinkTick > 0)
				blinkTick--;
			boolean done = false;

			if (energy == 0)
				done = true;

			else if (stage == 3 && cells3[0].state2 == SLOT_FREE && cells3[1].state2 == SLOT_FREE
					&& cells3[2].state2 == SLOT_FREE)
				done = true;
			else if (blinkTick == 0 && idleTicks == 0) {
				if (stage == 1) {
					if (units[6].action == SLOT_STATE_EMPTY && units[7].action == SLOT_STATE_EMPTY
							&& units[8].action == SLOT_STATE_EMPTY)
						done = true;

				} else if (stage == 4) {
					int k = 0;
					for (k = 0; k < 30; k++) {
						if (enemies[k].kills != SLOT_FREE)
							break;

					}
					if (k == 30)
						done = true;

				} else if (stage == 5 || stage == 6) {
					int k = 0;
					for (k = 0; k < 9; k++) {
						if (enemies[k].kills != SLOT_FREE)
							break;

					}
					if (k == 9)
						done = true;

				} else
					done = true;

			}

			if (done) {
				if (energy == 0) {
					frame2 = 0;
					// The current screen is pushed before screenId is replaced, so the old screen
					// can be returned to.
					pushState(screenId);

					elapsedTicks = 0;
					actionDelay2 = 20;
					pageOffset = 0;

					menuIndex = 0;

					// Running out of energy leads to screen 31. Every other ending leads to screen
					// 23.
					screenId = 31;

					onMenuChanged(SCREEN_END, false);

				} else {
					if (comboCount > stats.losses)
						stats.losses = comboCount;

					menuIndex = 0;
					pageOffset = 0;
					actionDelay2 = 20;

					stats.hits = (stats.perfectCount * stats.losses) + ((player2.levels[player2.rank] - 1) * 5)
							+ player2.luck + stats.experience;

					stats.draws = (stats.kills + stats.hits);

					pushState(screenId);

					screenId = 23;

					onMenuChanged(SCREEN_END, false);
				}

			}

			if (player.alive == HERO_ACTION_WALK) {
				if (player.posX == 0)
					player.bonus = (short) (seedMod(10));
				else if (player.posX == 1)
					player.bonus = (short) (seedMod(12));
				else if (player.posX == 2)
					player.bonus = (short) (seedMod(14));
				else if (player.posX == 3)
					player.bonus = (short) (seedMod(8));

				else
					player.bonus = (short) (seedMod(17));

			} else if (player.alive == STATE_BUSY) {
				if (player.delay > 0)
					player.delay--;
				if (player.delay == 0) {
					player.alive = HERO_ACTION_WALK;
					player.mode = 0;
					player.bonus = 0;
				} else
					player.bonus = (short) (seedMod(8));

			}

			// The interval shrinks as days pass: day 0 gives 620 / 16 = 38 ticks, and day 24 gives
			// 140 / 16 = 8.
			int tickInterval = (20 * (31 - dayNumber)) / 16;
			if (elapsedTicks % tickInterval == 0) {
				// hour is steps / 20 / alertTick, which is steps / 360 with alertTick at 18. Hours
				// 1 to 4 drain a tenth of the maximum energy. Hours 5 to 21 drain 1. All other
				// hours drain a twentieth.
				int hour = player2.steps / 20 / alertTick;

				if (hour >= 1 && hour < 5)
					energy -= ((99 + player2.comfort - player2.comfort / 3) / 10);
				else if (hour < 22 && hour >= 1)
					energy -= 1;
				else
					energy -= ((99 + player2.comfort - player2.comfort / 3) / 20);

				if (energy < 0)
					energy = 0;

			}

		} else {
			// A new day starts every 600 ticks, up to day 24. The image reloads on days 4, 9, 14,
			// 19 and 24 line up with the day bands in advanceStage.
			if (elapsedTicks % 600 == 0 && dayNumber < 24) {
				dayNumber++;

				loadCustomer();

				advanceStage();

				blinkTick = battleStats.cooldownTicks;

				if (dayNumber == 4 || dayNumber == 9 || dayNumber == 14 || dayNumber == 19 || dayNumber == 24) {
					levelImages = loadImages("level", levelImages);
					freezeTicks = 34;
				}

			}
			boolean done = false;
			if (energy == 0)
				done = true;

			else if (stage == 3 && cells3[0].state2 == SLOT_FREE && cells3[1].state2 == SLOT_FREE
					&& cells3[2].state2 == SLOT_FREE)
				done = true;
			if (done) {
				if (comboCount > stats.losses)
					stats.losses = comboCount;

				menuIndex = 0;
				pageOffset = 0;
				actionDelay2 = 20;

				// deaths holds the final score here: wins * 5 + losses * 8 + niceCount.
				stats.deaths = (stats.wins * 5) + (stats.losses * 8) + stats.niceCount;

				// insert the result into this stage's top three scores
				int k = 0;
				// scores holds three entries per stage, at stage * 3 to stage * 3 + 2, in
				// descending order. Lower entries shift down before the new one is written. A
				// score that only equals an entry does not displace it.
				while (k < 3) {
					if (player3.scores[stage * 3 + k] < stats.deaths) {
						if (k == 0) {
							player3.scores[stage * 3 + 2] = player3.scores[stage * 3 + 1];
							player3.scores[stage * 3 + 1] = player3.scores[stage * 3];

						} else if (k == 1) {
							player3.scores[stage * 3 + 2] = player3.scores[stage * 3 + 1];

						}
						player3.scores[stage * 3 + k] = stats.deaths;
						break;

					}

					k++;
				}

				pushState(screenId);

				elapsedTicks = 0;

				screenId = 23;

				onMenuChanged(SCREEN_END, false);
			}

			int tickInterval = (20 * (31 - dayNumber)) / 16;
			if (elapsedTicks % tickInterval == 0) {
				energy -= 1;
			}
		}
	}

	/**
	 * Difficulty grows in day bands. Patience rises by 5, 10, 15, 20 or 25 percent of patienceMin,
	 * e.g. 10 when patienceMin is 200 in the first band of growth. Both bounds rise by the same
	 * step, so their gap is kept.
	 */
	void advanceStage() {
		if (dayNumber < 4) {
			if (stage == 0)
				columnCount = 3;
			else if (stage == 2) {
				columnCount = 1;
				formationSize = 1;
			} else if (stage == 3)
				bonus = 6;

		} else if (dayNumber >= 4 && dayNumber < 9) {
			int step = battleStats.patienceMin * 5 / 100;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				columnCount = 4;
				battleStats.pace -= itemTable[54].add;
				System.out.println(" m_itemdb[54].add " + itemTable[54].add);
				battleStats.gold -= itemTable[54].move;
				System.out.println(" m_itemdb[54].move " + itemTable[54].move);
			} else if (stage == 1)
				battleStats.pace -= itemTable[64].add;
			else if (stage == 2) {
				formationSize = 1;
				columnCount = 2;
				battleStats.pace -= itemTable[92].add;
				battleStats.gold -= itemTable[92].move;
			} else if (stage == 3) {
				battleStats.chance -= itemTable[69].add;
				battleStats.chanceLimit -= itemTable[69].add;
				battleStats.gold += itemTable[73].add;
				battleStats.pace += itemTable[78].add;
				bonus = 5;
			}

		} else if (dayNumber >= 9 && dayNumber < 14) {
			int step = battleStats.patienceMin / 10;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				columnCount = 5;
				battleStats.pace -= itemTable[55].add;
				battleStats.gold -= itemTable[55].move;
			} else if (stage == 1)
				battleStats.pace -= itemTable[65].add;
			else if (stage == 2) {
				formationSize = 2;
				columnCount = 2;
				battleStats.pace -= itemTable[93].add;
				battleStats.gold -= itemTable[93].move;
			} else if (stage == 3) {
				battleStats.chance -= itemTable[70].add;
				battleStats.chanceLimit -= itemTable[70].add;
				battleStats.gold += itemTable[74].add;
				battleStats.pace += itemTable[79].add;
				bonus = 4;
			}

		} else if (dayNumber >= 14 && dayNumber < 19) {
			int step = battleStats.patienceMin * 15 / 100;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				columnCount = 6;
				battleStats.pace -= itemTable[56].add;
				battleStats.gold -= itemTable[56].move;
			} else if (stage == 1)
				battleStats.pace -= itemTable[66].add;
			else if (stage == 2) {
				formationSize = 3;
				columnCount = 3;
				battleStats.pace -= itemTable[94].add;
				battleStats.gold -= itemTable[94].move;
			} else if (stage == 3) {
				battleStats.chance -= itemTable[71].add;
				battleStats.chanceLimit -= itemTable[71].add;
				battleStats.gold += itemTable[75].add;
				battleStats.pace += itemTable[80].add;
				bonus = 3;
			}

		} else if (dayNumber >= 19 && dayNumber < 24) {
			int step = battleStats.patienceMin / 5;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				columnCount = 7;
				battleStats.pace -= itemTable[57].add;
				battleStats.gold -= itemTable[57].move;
			} else if (stage == 1)
				battleStats.pace -= itemTable[67].add;
			else if (stage == 2) {
				formationSize = 3;
				columnCount = 3;
				battleStats.pace -= itemTable[95].add;
				battleStats.gold -= itemTable[95].move;
			} else if (stage == 3) {
				battleStats.chance -= itemTable[72].add;
				battleStats.chanceLimit -= itemTable[72].add;
				battleStats.gold += itemTable[76].add;
				battleStats.pace += itemTable[81].add;
				bonus = 2;
			}

		} else if (dayNumber >= 24) {
			int step = battleStats.patienceMin / 4;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				columnCount = 9;
				battleStats.pace -= itemTable[58].add;
				battleStats.gold -= itemTable[58].move;
			} else if (stage == 1)
				battleStats.pace -= itemTable[68].add;
			else if (stage == 2) {
				formationSize = 3;
				columnCount = 3;
				battleStats.pace -= itemTable[96].add;
				battleStats.gold -= itemTable[96].move;
			} else if (stage == 3) {
				battleStats.chance -= itemTable[72].add;
				battleStats.chanceLimit -= itemTable[72].add;
				battleStats.gold += itemTable[77].add;
				battleStats.pace += itemTable[82].add;
				bonus = 1;
			}
		}

		// The bonuses are cleared before they are summed, so calling this more than once does not
		// add them twice.
		player2.comfort = 0;
		player2.tipBonus = 0;
		player2.timeBonus = 0;
		player2.speedBonus = 0;
		player2.extraBonus = 0;
		player2.luck = 0;
		player2.prestige = 0;

		// sum the bonuses of every item unlocked by the current day
		for (int i = 3; i < 120; i++) {
			// Scans entries centerY + 3 to centerY + 119 and counts those with unlockLevel at most
			// (dayNumber + 1) * 2. The move value chooses which bonus the entry adds to.
			if (itemTable[i + centerY].unlockLevel <= (dayNumber + 1) * 2) {
				if (itemTable[i + centerY].move == 0)
					player2.comfort += itemTable[i + centerY].add;
				else if (itemTable[i + centerY].move == 1)
					player2.tipBonus += itemTable[i + centerY].add;
				else if (itemTable[i + centerY].move == 2)
					player2.speedBonus += itemTable[i + centerY].add;
				else if (itemTable[i + centerY].move == 3)
					player2.timeBonus += itemTable[i + centerY].add;
			}
		}

		if (player2.timeBonus > 480)
			player2.timeBonus = 480;

		// Energy is rescaled to keep its fraction of the maximum, e.g. 50 of 99 becomes 50 * 119 /
		// 99 = 60. maxEnergy must already be nonzero before this runs.
		int oldMaxEnergy = this.maxEnergy;
		this.maxEnergy = 99 + player2.comfort - player2.comfort / 3;
		energy = energy * this.maxEnergy / oldMaxEnergy;
	}

	void updateGame() {

		int changed = 0;
		// Nothing advances during the first 60 ticks or while freezeTicks is above zero.
		if (elapsedTicks < 60 || freezeTicks > 0)
			return;

		int k;
		for (k = 0; k < 9; k++) {
			if (cells3[k].state2 == SLOT_FREE)
				continue;
			// Cell states run K, then REPAIR for battleStats.gold ticks, then O for 11 ticks, then
			// free. An N cell with 3 hits skips straight to O. Entering O calls penalize.
			if (cells3[k].timer == 0) {
				if (cells3[k].state2 == KIND_K) {
					cells3[k].state2 = KIND_REPAIR;
					cells3[k].timer = battleStats.gold;

				} else if (cells3[k].state2 == KIND_REPAIR) {
					cells3[k].state2 = KIND_O;
					cells3[k].timer = 11;

					cells3[k].hits = 1;

					penalize();

					onMenuChanged(EVT_WAIT, false);

				} else if (cells3[k].state2 == KIND_N && cells3[k].hits == 3) {
					cells3[k].state2 = KIND_O;
					cells3[k].timer = 11;

					penalize();

				} else if (cells3[k].state2 == KIND_O) {
					cells3[k].state2 = SLOT_FREE;
				}

			}

			if (cells3[k].state2 == KIND_K && !busy)
				onMenuChanged(ACTION_RUN, true);
			// The timer is decremented after the state check, so a timer just set counts down from
			// the next tick.
			if (cells3[k].timer > 0)
				cells3[k].timer--;
		}

		for (k = 0; k < 3; k++) {
			if (units[k].action == SLOT_STATE_EMPTY)
				continue;

			if (units[k].apples == ITEM_BOW) {
				if (units[k].attack % 40 == 0) {
					int tmpIf = units[k].slotA[0];
					units[k].slotA[0] = units[k].slotA[1];
					units[k].slotA[1] = tmpIf;

					int tmpNew = units[k].slotB[0];
					units[k].slotB[0] = units[k].slotB[1];
					units[k].slotB[1] = tmpNew;
				}

			}

			// Actions 1 to 5 each last a quarter of the patience. When action 5 runs out the unit
			// fails. Any action from ACTION_HEAL up clears the slot and releases its flag.
			if (units[k].agility == 0) {
				if (units[k].action == KIND_WARRIOR) {
					units[k].action = ACTION_ATTACK_MIN;
					units[k].agility = units[k].caseBranches / 4;

				} else if (units[k].action == ACTION_ATTACK_MIN) {
					units[k].action = KIND_C;
					units[k].agility = units[k].caseBranches / 4;

				} else if (units[k].action == KIND_C) {
					units[k].action = STATE_BUILD_4;
					units[k].agility = units[k].caseBranches / 4;

				} else if (units[k].action == STATE_BUILD_4) {
					units[k].action = ACTION_SLASH;
					units[k].agility = units[k].caseBranches / 4;

				} else if (units[k].action == ACTION_SLASH) {
					failCustomer(k);

				} else if (units[k].action >= ACTION_HEAL) {
					units[k].action = SLOT_STATE_EMPTY;
					idleTicks--;

					if (units[k].apples == ITEM_STAFF)
						needsRedraw = false;

					else if (units[k].apples == ITEM_AXE)
						isBusy = false;
				}

			}
			decayCustomer(k);

			// The sound fires once, when agility is exactly 18.
			if (units[k].action == ACTION_HEAL && units[k].agility == 18) {
				if ((units[k].apples >= KIND_FAST && units[k].apples <= KIND_FLYING)
						|| units[k].apples == KIND_SHIELD) {
					onMenuChanged(COST_HIGH, false);
				} else {
					onMenuChanged(ACTION_SAVE, false);
				}

			} else if (units[k].action == ACTION_CHARGE && units[k].agility == 18) {
				onTick(500);
				onMenuChanged(SOUND_ALERT, false);

			}
		}

		// A spawn needs blinkTick above zero, an expired countdown and fewer than 3 live units.
		if (blinkTick > 0)
			if (--ticksNext <= 0)
				if (idleTicks < 3)
					spawnUnit();

		// The clock runs last, so an ending triggered this tick comes after all unit and cell
		// updates.
		updateClock();

	}

}
