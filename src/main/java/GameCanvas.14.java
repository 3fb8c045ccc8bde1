import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Main game canvas.
class GameCanvas extends Canvas implements Runnable {
	public static final int KEY_UP = -3;
	byte ICON_CAPACITY = 32;
	int cellCount = 341;
	int spriteCount = 128;
	byte barSpacing = 24;
	int baseHeight = 170;
	byte cellCount3 = 16;
	byte alertTick = 18;
	/**
	 * 18 * 20 * 24 = 8640.
	 */
	int tileBufferSize = alertTick * 20 * 24;
	public static final byte STATE_MENU = 33;
	public static final byte STATE_OVER = 50;
	byte DIR_UP = 0;
	byte DIR_DOWN = 3;
	byte PHASE_IDLE = 1;
	byte PHASE_NONE = 0;
	byte PHASE_STAND = 2;
	byte PHASE_WALK = 3;
	byte PHASE_SIT = 4;
	byte MODE_NORMAL = 0;
	byte MODE_FREE = 1;
	byte KIND_LIGHT = 1;
	byte LAST_STAGE = 19;
	byte SLOT_FREE = 0;
	byte SLOT_USED = 3;
	byte KIND_TIMER = 4;
	byte KIND_K = 20;
	// Event trigger types
	byte TRIGGER_ENTER = 1;
	byte TRIGGER_NEAR = 2;
	byte TRIGGER_STAY = 4;
	byte SOUND_FAINT = 11;
	byte EVT_WAIT = 18;
	byte EVT_CHECK = 33;
	short[] LEVEL_TABLE = { 13, 12, 14, 15, 17, 15, 16, 16, 16, 10, 9, 9,
			12, 17, 11, 12, 11, 16, 17, 15, 12, 14, 3, 11 };
	Unit hero = new Unit();
	Actor pet = new Actor();
	Guest[] cells = new Guest[cellCount];
	long currentArea;
	long lastTick;
	int cameraX;
	int cameraY;
	boolean paused;
	int menuIndex;
	int cursorIndex;
	int pageOffset;
	int subOffset;
	int screenId;
	int gameMode;
	// Stack of previously shown screens
	int[] screenStack = new int[5];
	int screenDepth;
	Image topBackground;
	Image bottomBackground;
	Image[] commonImages = new Image[26];
	Image[] stageImages = new Image[14];
	Image[] subStageImages = new Image[11];
	Image[] dressImages = new Image[12];
	Image[] largeCustomerImages = new Image[48];
	Image[] smallCustomerImages = new Image[37];
	Image softMenuImage;
	Image softMenuLeft;
	Image softMenuRight;
	Image softMenuCenter;
	String nearbyName;
	int nearbyActor;
	short actorCount;
	int deltaX;
	int deltaY;
	Actor[] actors = new Actor[ICON_CAPACITY];
	int eventCount;
	int actorIndex;
	boolean dialogActive;
	Settings[] events = new Settings[16];
	Image[] flashImages = new Image[8];
	Image petImage;
	Image petImage2;
	Image petExtraImage;
	int monthIndex;
	int score;
	int mistakes;
	int difficulty;
	int stamina;
	int maxStamina;
	int elapsed;
	int timeLeft;
	int missCount;
	int served;
	int fadeTimer;
	int[] laneScores = new int[3];
	int[] laneCounts = new int[3];
	int dropCount;
	int timeLimit;
	int bonusScore;
	int stageType;
	int subStage;
	short progress;
	short chain;
	short upgradeLevel;
	short speedLevel;
	short carryAmount;
	short bonusCount;
	short flashTicks;
	boolean stageStarting;
	boolean stageCleared;
	boolean stageFailed;
	int[] laneQuota = new int[3];
	Settings stageStats = new Settings();
	Unit[] stageUnits = new Unit[9];
	Guest[] guests = new Guest[9];
	Counters[] effects = new Counters[30];
	Counters bonusInfo = new Counters();
	Item[] items = new Item[itemCount];
	Attributes[] laneSlots = new Attributes[cellCount3];
	int slotCursor;
	static int permutationRow = 0;
	static int permutationCol = 0;
	int eventState = -1;
	int tileOffset;

	class Attributes {
		short state;
		short lane;
		short amount;
		short offset;
		short frame;
		short timer;
	}

	class Stats {
		int cellX;
		int cellY;
		int cellWidth;
		int amountDone;
		int cellIndex;
		int cellFlag;
	}

	class Record {
		short kind2;
		short agility2;
		short cost;
		short height2;
		short height;
		short animSpeed2;
		short critChance;
		short area2;
		short fame;
	}

	class Guest {
		int kind;
		int counter;
		int lane;
		int hits;
		int timer;
		int state;

		public void reset() {
			kind = 0;
			counter = 0;
			lane = 0;
			hits = 0;
			timer = 0;
			state = 0;
		}
	}

	class Settings {
		short amount;
		short maxAmount;
		short type;
		short extra;
		short param;
		short time;
		short delay;
		short condition;
		short flag;
		short level;
		short speed;
		short limit;
	}

	void startStage() {
		int[] baseTargets = { 28, 40, 68, 96, 124 };
		int[] chapterTargets = { 56, 84, 140, 196, 252 };
		if (flashTicks > 0) {
			flashTicks = 0;
			for (int i = 0; i < 8; i++) {
				flashImages[i] = null;
			}
		}
		for (int i = 0; i < 9; i++) {
			stageUnits[i].reset();
			guests[i].reset();
		}
		for (int i = 0; i < 30; i++) {
			effects[i].reset();
		}
		commonImages = loadImages("commonGI", commonImages);
		topBackground = loadImage("TBack", stageType * 2);
		bottomBackground = loadImage("TBack", stageType * 2 + 1);
		stageImages = loadImages(new StringBuffer().append("TcGI").append(stageType).toString(), stageImages);
		if (stageType == 3) {
			subStageImages = loadImages(new StringBuffer().append("TcGI3").append(subStage).toString(), subStageImages);
		}
		if (stageType == 0 || stageType == 1 || stageType == 4) {
			dressImages = loadImages("dress", dressImages);
		}
		if (stageType != 0 && stageType != 2 && stageType != 3) {
			smallCustomerImages = loadImages("CustomerS", smallCustomerImages);
		} else {
			largeCustomerImages = loadImages("CustomerL", largeCustomerImages);
		}
		// Pet art is loaded only in normal mode with a pet present. For type 1 the indices are 7
		// and 8.
		if (gameMode == MODE_NORMAL && pet.state > PHASE_NONE) {
			petImage = null;
			petImage2 = null;
			petExtraImage = null;
			petImage = loadImage("Pet", 5 + pet.type * 2);
			petImage2 = loadImage("Pet", 6 + pet.type * 2);
			petExtraImage = loadImage("Pet", 15);
			pet.state = (short) PHASE_STAND;
			pet.frame = 0;
		} else {
			pet.state = (short) PHASE_NONE;
		}
		pet.counter = 0;
		if (stageType < 4) {
			loadStageMap();
		}
		chain = 0;
		score = 0;
		mistakes = 0;
		progress = 0;
		served = 0;
		bonusScore = 0;
		missCount = 0;
		stageStarting = true;
		stageCleared = false;
		stageFailed = false;
		bonusInfo.reset();
		if (gameMode == MODE_NORMAL) {
			if (hero.chapter == 0) {
				difficulty = hero.chapterProgress[0] - 1;
			} else {
				// Chapters span five steps each. For example, chapter 2 with progress 3 gives 10 -
				// 1 + 3 - 1 = 11, and chapter 0 with progress 1 gives 0.
				difficulty = hero.chapter * 5 - 1 + hero.chapterProgress[hero.chapter] - 1;
			}
			if (difficulty > 24) {
				difficulty = 24;
			}
			stamina = hero.health;
			// Level 1 gives 100, and level 4 gives 99 + 4 - 1 = 102. newGame and the night drain
			// use the same formula.
			maxStamina = 99 + hero.level - hero.level / 3;
			monthIndex = hero.month - 1;
		} else {
			stamina = 100;
			maxStamina = 100;
			monthIndex = random(12);
		}
		// The item bonuses below are applied on top of what this call leaves in stageStats, so
		// they must run after it.
		resetStageState();
		if (gameMode == MODE_NORMAL) {
			// Bonuses from owned items of this stage type
			int total = 0;
			for (int i = 0; i < 5; i++) {
				// Owned items 125 + stageType * 5 to + 4 add up. For stageType 2 that is items 135
				// to 139.
				if (findItem(125 + stageType * 5 + i) >= 0) {
					total += items[125 + stageType * 5 + i].mainBonus;
				}
			}
			stageStats.amount += (short) total;
			stageStats.maxAmount += (short) total;
			for (int i = 0; i < 4; i++) {
				// Items 97 + stageType * 4 onward add time. The first gives 24 and each other
				// gives 48, halved for stage types 4 and up.
				if (findItem(97 + stageType * 4 + i) >= 0) {
					if (stageType < 4) {
						if (i == 0) {
							bonusInfo.extraTime += 24;
						} else {
							bonusInfo.extraTime += 48;
						}
					} else if (i == 0) {
						bonusInfo.extraTime += 12;
					} else {
						bonusInfo.extraTime += 24;
					}
				}
			}
			if (stageType == 0) {
				// Scanning downward with a break means only the highest owned item of the range
				// applies. The same holds for the similar loops below.
				for (int i = 58; i >= 54; i--) {
					if (findItem(i) >= 0) {
						stageStats.limit -= items[i].mainBonus;
						stageStats.speed -= items[i].sideBonus;
						break;
					}
				}
				if (findItem(63) >= 0) {
					upgradeLevel = 9;
				} else if (findItem(62) >= 0) {
					upgradeLevel = 7;
				} else if (findItem(61) >= 0) {
					upgradeLevel = 6;
				} else if (findItem(60) >= 0) {
					upgradeLevel = 5;
				} else if (findItem(59) >= 0) {
					upgradeLevel = 4;
				} else {
					upgradeLevel = 3;
				}
				if (findItem(53) >= 0) {
					bonusInfo.target = baseTargets[4] * 2;
				} else if (findItem(52) >= 0) {
					bonusInfo.target = baseTargets[3] * 2;
				} else if (findItem(51) >= 0) {
					bonusInfo.target = baseTargets[2] * 2;
				} else if (findItem(50) >= 0) {
					bonusInfo.target = baseTargets[1] * 2;
				} else {
					bonusInfo.target = baseTargets[0] * 2;
				}
			} else if (stageType == 1) {
				int count = 0;
				for (int i = 68; i >= 64; i--) {
					if (findItem(i) >= 0) {
						stageStats.limit -= items[i].mainBonus;
						break;
					}
				}
				// Chapter 0 gives 56 + 56 / 6 = 65. hero.chapter must be 0 to 4 to index these
				// arrays.
				bonusInfo.target = chapterTargets[hero.chapter] + chapterTargets[hero.chapter] / 6;
			} else if (stageType == 2) {
				if (findItem(91) >= 0) {
					carryAmount = 3;
				} else if (findItem(90) >= 0) {
					carryAmount = 2;
				} else {
					carryAmount = 1;
				}
				if (findItem(89) >= 0) {
					upgradeLevel = 3;
				} else if (findItem(88) >= 0) {
					upgradeLevel = 2;
				} else {
					upgradeLevel = 1;
				}
				for (int i = 96; i >= 92; i--) {
					if (findItem(i) >= 0) {
						stageStats.limit -= items[i].mainBonus;
						stageStats.speed -= items[i].sideBonus;
						break;
					}
				}
				bonusInfo.target = baseTargets[hero.chapter] * 2;
			} else if (stageType == 3) {
				for (int i = 72; i >= 69; i--) {
					if (findItem(i) >= 0) {
						stageStats.delay -= items[i].mainBonus;
						stageStats.condition -= items[i].mainBonus;
						break;
					}
				}
				for (int i = 77; i >= 73; i--) {
					if (findItem(i) >= 0) {
						stageStats.speed += items[i].mainBonus;
						break;
					}
				}
				for (int i = 82; i >= 78; i--) {
					if (findItem(i) >= 0) {
						stageStats.limit += items[i].mainBonus;
						break;
					}
				}
				// Here a better item gives a lower speedLevel, from 6 with none down to 1.
				if (findItem(87) >= 0) {
					speedLevel = 1;
				} else if (findItem(86) >= 0) {
					speedLevel = 2;
				} else if (findItem(85) >= 0) {
					speedLevel = 3;
				} else if (findItem(84) >= 0) {
					speedLevel = 4;
				} else if (findItem(83) >= 0) {
					speedLevel = 5;
				} else {
					speedLevel = 6;
				}
				if (findItem(72) >= 0) {
					bonusInfo.target = baseTargets[4] * 2;
				} else if (findItem(71) >= 0) {
					bonusInfo.target = baseTargets[3] * 2;
				} else if (findItem(70) >= 0) {
					bonusInfo.target = baseTargets[2] * 2;
				} else if (findItem(69) >= 0) {
					bonusInfo.target = baseTargets[1] * 2;
				} else {
					bonusInfo.target = baseTargets[0] * 2;
				}
			} else {
				bonusInfo.target = 20;
			}
		} else {
			applyFreeModeStats();
			// Free mode always starts at full stamina, after the free-mode stats are set.
			stamina = maxStamina;
		}
		if (stageType == 2) {
			slotCursor = 0;
			for (int i = 0; i < cellCount3; i++) {
				laneSlots[i].state = (short) SLOT_FREE;
			}
			for (int i = 0; i < 3; i++) {
				laneQuota[i] = 0;
			}
			for (int i = 0; i < 3; i++) {
				laneCounts[i] = 0;
				laneScores[i] = 0;
			}
			fillLanes();
			guests[0].lane = 3;
			guests[1].lane = 0;
			guests[2].lane = 6;
			bonusCount = 0;
		} else if (stageType == 3) {
			timeLimit = stageStats.limit;
			dropCount = 0;
			for (int i = 0; i < 9; i++) {
				guests[i].kind = KIND_TIMER;
				guests[i].timer = random(30);
				guests[i].hits = 5;
			}
			for (int i = 0; i < 3; i++) {
				laneCounts[i] = 0;
				laneScores[i] = 0;
			}
		}
		elapsed = 0;
		// Stage types 2 and 3 get 300, and the others get 20.
		if (stageType != 2 && stageType != 3) {
			timeLeft = 20;
		} else {
			timeLeft = 300;
		}
	}

	// Puts new entries into free lane slots
	void fillLanes() {
		int lane = 0;
		int remaining = 0;
		// Free mode and screen 26 ignore quotas and fill every free slot with a full carryAmount.
		if (gameMode != MODE_FREE && screenId != 26) {
			for (int i = 0; i < cellCount3; i++) {
				if (laneSlots[i].state == SLOT_FREE) {
					int tries;
					for (tries = 0; tries < 3; tries++) {
						lane = nextLane();
						// Quota left for this lane is the table value minus what is already
						// assigned. For example, lane 2 in chapter 1 reads entry 15 + 10 + 1 = 26.
						remaining = tableValue(15 + lane * 5 + hero.chapter) - laneQuota[lane];
						if (remaining > 0) {
							break;
						}
					}
					// Three tries with no quota left stop the whole fill, so this and any later
					// free slots stay free.
					if (tries == 3) {
						return;
					}
					laneSlots[i].state = (short) SLOT_USED;
					laneSlots[i].lane = (short) lane;
					// A slot takes at most carryAmount, or whatever is left, so laneQuota never
					// exceeds the table value.
					if (remaining >= carryAmount) {
						laneSlots[i].amount = carryAmount;
						laneQuota[lane] += carryAmount;
					} else {
						laneSlots[i].amount = (short) remaining;
						laneQuota[lane] += (short) remaining;
					}
					laneSlots[i].offset = -8;
					laneSlots[i].frame = 0;
				}
			}
		} else {
			for (int i = 0; i < cellCount3; i++) {
				if (laneSlots[i].state == SLOT_FREE) {
					laneSlots[i].state = (short) SLOT_USED;
					laneSlots[i].lane = (short) nextLane();
					laneSlots[i].amount = carryAmount;
					laneSlots[i].offset = 0;
					laneSlots[i].frame = 0;
				}
			}
		}
	}

	// Returns lanes in the order of a randomly chosen permutation
	int nextLane() {
		// Each row is one of the six orders of lanes 0 to 2, so every aligned group of three calls
		// yields each lane once. After the third column a new row is picked at random. The
		// position is static, so it is shared across instances. Starting at row 0, the first three
		// calls give 0, 1, 2.
		short lane = (new short[][] { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 1, 0 }, { 2, 0, 1 } })[permutationRow][permutationCol];
		if (++permutationCol > 2) {
			permutationRow = random(6);
			permutationCol = 0;
		}
		return lane;
	}

	void advanceMonth() {
		// Rolls the date over only once the day has already been advanced past the month's end:
		// day 32 for 31-day months, 31 for 30-day months, 29 for February (so February always has
		// 28 days). December at day 32 wraps to January 1. Any other date is left unchanged.
		if (hero.month != 1 && hero.month != 3 && hero.month != 5 && hero.month != 7 && hero.month != 8 && hero.month != 10 || hero.day != 32) {
			if (hero.month != 4 && hero.month != 6 && hero.month != 9 && hero.month != 11 || hero.day != 31) {
				if (hero.month == 2 && hero.day == 29) {
					hero.month++;
					hero.day = 1;
				} else if (hero.month == 12 && hero.day == 32) {
					hero.month = 1;
					hero.day = 1;
				}
			} else {
				hero.month++;
				hero.day = 1;
			}
		} else {
			hero.month++;
			hero.day = 1;
		}
	}

	void openSoftMenu(int menuIndex) {
		this.menuIndex = menuIndex;
		softMenuImage = loadImage("softmenu", this.menuIndex);
		softMenuLeft = loadImage("softmenu", 7);
		softMenuRight = loadImage("softmenu", 8);
		softMenuCenter = loadImage("softmenu", 9);
		prepareMenu();
		subOffset = 0;
		pageOffset = 0;
		cursorIndex = 0;
		pushScreen(screenId);
		screenId = 45;
		resetInput();
	}

	void openSubScreen() {
		resetInput();
		// The stack is cleared first, so the sub screen returns only to the screen pushed here.
		screenDepth = 0;
		subOffset = 0;
		menuIndex = 0;
		cursorIndex = 0;
		pushScreen(screenId);
		screenId = 58;
	}

	int findActor(int type) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].type == type) {
				return i;
			}
		}
		return -1;
	}

	int moveRange() {
		// For example, speed 40 gives 24 + 2 = 26.
		return barSpacing + hero.speed / 20;
	}

	void pushScreen(int screen) {
		// No bounds check, so at most five screens may be pushed without a pop.
		screenStack[screenDepth] = screen;
		screenDepth++;
	}

	// Returns the last pushed screen, removing it when asked
	int popScreen(boolean remove) {
		// An empty stack returns -1. A negative depth is reset to 0 and also returns -1.
		if (screenDepth == 0) {
			return -1;
		}
		if (screenDepth < 0) {
			screenDepth = 0;
			return -1;
		}
		int screen = screenStack[screenDepth - 1];
		if (remove) {
			screenDepth--;
		}
		return screen;
	}

	void newGame() {
		hero.reset();
		hero.energy = 100;
		hero.action = PHASE_STAND;
		hero.posX = 124;
		hero.posY = 88;
		hero.facing = DIR_UP;
		hero.money = 0;
		hero.savings = 0;
		hero.experience = 0;
		hero.level = 1;
		hero.charm = 1;
		hero.strength = 1;
		hero.speed = 1;
		hero.skill = 1;
		hero.intellect = 1;
		hero.sense = 1;
		hero.rank = 1;
		hero.bonusPoints = 0;
		hero.chapter = 0;
		// 18 * 8 * 20 = 2880, which reads as hour 8 in updateField.
		hero.clock = alertTick * 8 * 20;
		hero.month = 1;
		hero.day = 1;
		// 100 at level 1.
		hero.health = 99 + hero.level - hero.level / 3;
		for (int i = 0; i < 64; i++) {
			hero.eventFlags[i] = 0;
		}
		hero.dayCount = 0;
		for (int i = 0; i < 20; i++) {
			hero.history[i] = -1;
		}
		hero.bagCapacity = 10;
		hero.itemTotal = 0;
		for (int i = 0; i < spriteCount; i++) {
			hero.inventory[i].id = -1;
			hero.inventory[i].count = 0;
			hero.slotOrder[i] = -1;
		}
		for (int i = 0; i < 4; i++) {
			hero.equipment[i].id = -1;
			hero.equipment[i].count = 0;
		}
		for (int i = 0; i < 5; i++) {
			hero.chapterProgress[i] = 1;
		}
		for (int i = 0; i < 170; i++) {
			hero.itemStates[i] = 0;
		}
		for (int i = 0; i < 9; i++) {
			// Starter items are ids 0, 5, ..., 40, ten of each.
			hero.inventory[i].id = (short) (i * 5);
			hero.inventory[i].count = 10;
		}
		hero.inventory[9].id = 170;
		hero.inventory[9].count = 3;
		hero.equipment[0].id = 180;
		hero.equipment[0].count = 1;
		hero.equipment[1].id = 182;
		hero.equipment[1].count = 1;
		hero.equipment[2].id = 181;
		hero.equipment[2].count = 1;
		hero.itemStates[0] = 2;
		hero.itemStates[1] = 2;
		hero.itemStates[2] = 2;
		// Starting stats are strength 15 and the other four at 6.
		hero.strength += 14;
		hero.speed += 5;
		hero.skill += 5;
		hero.intellect += 5;
		hero.sense += 5;
	}

	void updateField() {
		deltaX = hero.posX - cameraX;
		deltaY = hero.posY - cameraY;
		// -1 while events are scanned, and 1 once none has started.
		eventState = -1;
		for (int i = 0; i < eventCount; i++) {
			// Events whose flag is already set are skipped. The first one that fires starts and
			// ends this update.
			if (hero.eventFlags[events[i].flag] == 0) {
				if (events[i].type == TRIGGER_ENTER && events[i].param == currentArea
						&& (events[i].condition == 0 || events[i].condition > 0 && hero.eventFlags[events[i].condition] == 1)) {
					startEvent(i);
					return;
				}
				// Needs enough rank, the area in the time field, all cells done and every lower
				// flag set. It fires only when the hero stands exactly on (condition, amount).
				if (events[i].type == TRIGGER_NEAR && events[i].param <= hero.rank && events[i].time == currentArea && allCellsDone(events[i].param)) {
					int pending = 0;
					for (int j = 0; j < events[i].flag; j++) {
						if (hero.eventFlags[j] == 0) {
							pending = 1;
							break;
						}
					}
					if (pending == 0 && events[i].condition > 0 && events[i].amount > 0 && events[i].condition == hero.posX && events[i].amount == hero.posY) {
						startEvent(i);
						return;
					}
				}
			}
		}
		eventState = 1;
		if (hero.action == PHASE_STAND) {
			hero.frame = (short) nextRandom(2);
		} else if (hero.action == PHASE_WALK) {
			if (pet.state >= PHASE_STAND) {
				// The hero walks 12 per tick with an active pet, otherwise 8.
				moveHero(12);
			} else {
				moveHero(8);
			}
			if (checkTransition()) {
				return;
			}
			if (++hero.frame > 3) {
				hero.frame = 0;
			}
		}
		updatePet();
		int near = 0;
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].state == PHASE_STAND) {
				actors[i].frame = (short) nextRandom(2);
			}
			// Within 32 units. The name is reloaded only when the nearby actor changes.
			if (actors[i].state >= PHASE_STAND && distance(hero.posX, hero.posY, actors[i].x, actors[i].y) <= 32) {
				if (nearbyActor != i) {
					nearbyActor = i;
					// For example, type 1005 reads name 5, and type 1100 reads name 10.
					if (actors[i].type < 1100) {
						nearbyName = loadName(actors[i].type - 1000, nearbyName);
					} else {
						nearbyName = loadName(actors[i].type - 1090, nearbyName);
					}
				}
				near = 1;
			}
		}
		if (near == 0) {
			nearbyActor = -1;
		}
		// For example, 2880 / 20 / 18 = 8. The drain below applies only on ticks where the clock
		// is a multiple of 20.
		int hour = hero.clock / 20 / alertTick;
		if (screenId == 22 && hour >= 1 && hour < 5 && hero.clock % 20 == 0) {
			// At level 1 this is 10 per drain from 1 to 5, and 5 per drain from 22 to 1.
			hero.health -= (99 + hero.level - hero.level / 3) / 10;
		} else if (screenId == 22 && (hour >= 22 || hour < 1) && hero.clock % 20 == 0) {
			hero.health -= (99 + hero.level - hero.level / 3) / 20;
		}
		if (hero.health <= 0) {
			commonImages[25] = loadImage("commonGI", 25);
			// Fainting clears the screen stack and keeps only the screen it came from.
			screenDepth = 0;
			pushScreen(screenId);
			currentArea = 0L;
			fadeTimer = 20;
			pageOffset = 0;
			menuIndex = 0;
			screenId = 31;
			playSound(SOUND_FAINT, false);
		}
		// Flash images are released when the countdown reaches zero.
		if (flashTicks > 0) {
			flashTicks--;
			if (flashTicks == 0) {
				for (int i = 0; i < 8; i++) {
					flashImages[i] = null;
				}
			}
		}
	}

	// Moves the pet towards its place beside the hero
	void updatePet() {
		int step;
		if (screenId == 22) {
			step = 12;
		} else {
			step = 8;
		}
		if (hero.action != PHASE_STAND && hero.action != PHASE_SIT) {
			// The target is 20 units behind the hero, opposite its facing.
			pet.targetX = (short) (hero.posX + offsetX(hero.facing * 90 + 180, 20));
			pet.targetY = (short) (hero.posY + offsetY(hero.facing * 90 + 180, 20));
		} else {
			pet.targetY = (short) hero.posY;
			if (hero.facing != DIR_UP && hero.facing != DIR_DOWN) {
				pet.targetX = (short) (hero.posX + 20);
			} else {
				pet.targetX = (short) (hero.posX - 20);
			}
			// If the side spot is blocked, seven spots 45 degrees apart are probed. From 0 they
			// are 0, 315, 270, down to 90. If all are blocked, the pet falls back to the spot
			// behind the hero.
			if (!isWalkable(pet.targetX, pet.targetY, 8, 4)) {
				int startAngle;
				if (hero.facing != DIR_UP && hero.facing != DIR_DOWN) {
					startAngle = 0;
				} else {
					startAngle = 180;
				}
				int tries;
				for (tries = 0; tries < 7; tries++) {
					pet.targetX = (short) (hero.posX + offsetX((startAngle - 45 * tries + 360) % 360, 20));
					pet.targetY = (short) (hero.posY + offsetY((startAngle - 45 * tries + 360) % 360, 20));
					if (isWalkable(pet.targetX, pet.targetY, 8, 4)) {
						break;
					}
				}
				if (tries == 7) {
					pet.targetX = (short) (hero.posX + offsetX(hero.facing * 90 + 180, 20));
					pet.targetY = (short) (hero.posY + offsetY(hero.facing * 90 + 180, 20));
				}
			}
		}
		if (pet.state == PHASE_STAND) {
			pet.frame = (short) nextRandom(2);
			// Within one step the pet snaps to the target and stands.
			if (distance(pet.x, pet.y, pet.targetX, pet.targetY) > step) {
				pet.state = (short) PHASE_WALK;
			}
		} else if (pet.state == PHASE_WALK) {
			if (distance(pet.x, pet.y, pet.targetX, pet.targetY) > step) {
				int angle = angleTo(pet.x, pet.y, pet.targetX, pet.targetY);
				pet.direction = (short) directionFromAngle(angle);
				pet.x += (short) offsetX(angle, step);
				pet.y += (short) offsetY(angle, step);
				if (++pet.frame > 3) {
					pet.frame = 0;
				}
			} else {
				pet.direction = (short) hero.facing;
				pet.x = pet.targetX;
				pet.y = pet.targetY;
				pet.state = (short) PHASE_STAND;
				pet.frame = 0;
			}
		}
	}

	boolean allCellsDone(int limit) {
		for (int i = 0; i < cellCount; i++) {
			// False while any cell below limit with state 1 and kind up to the chapter has a cell
			// state under 3.
			if (cells[i].lane < limit && cells[i].state == 1 && cells[i].kind <= hero.chapter && hero.cellStates[i] < 3) {
				return false;
			}
		}
		return true;
	}
}
