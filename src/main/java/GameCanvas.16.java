import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	int cellCount = 341;

	public static final byte STATE_HERO_SELECT = 0x07;
	public static final byte STATE_RUNNING = 0x0D;
	public static final byte STATE_MENU = 0x21;

	byte DIR_RIGHT = 0x01;
	byte actionIdle = 0;

	byte KIND_FAST = 4;
	byte KIND_FLYING = 8;
	byte KIND_SHIELD = 0x0B;

	byte ITEM_TYPE_WEAPON = 0x0D;

	byte phase = 0x13;

	// 单位动作状态
	byte STATE_EMPTY = 0;
	byte KIND_WARRIOR = 1;
	/**
	 * The update methods compare these by numeric order: values 2 through 5 are the timed approach
	 * steps, and anything 6 or above is a result state. In updatePartyStates and updateHeroAction,
	 * ACTION_RESET (10) also matches the result branch, so it is cleared to STATE_EMPTY without
	 * advancing the script.
	 */
	byte ACTION_ATTACK_MIN = 2;
	byte ACTION_ADVANCE = 3;
	byte ACTION_CLOSE_IN = 4;
	byte ACTION_STRIKE = 5;
	byte ACTION_HIT = 6;
	byte ACTION_MISS = 9;
	byte ACTION_RESET = 10;

	// 单元格状态
	byte SLOT_FREE = 0;
	byte KIND_TIMER = 3;
	byte STATE_APPEAR = 4;
	byte STATE_SHOWN = 5;
	byte STATE_TAKEN = 7;
	byte STATE_VANISH = 9;

	// 方向
	byte DIR_NONE = 0;
	byte DIR_UP = 2;
	byte DIR_DOWN = 3;

	// 脚本事件类型
	byte ACTION_NONE = 0;
	byte EVT_SCENE = 7;
	byte EVT_TIMER = 13;
	byte EVT_CHOICE = 15;
	byte EVT_WAIT = 16;
	byte KIND_Q = 17;
	byte CHAPTER_FINAL = 18;

	byte TRIGGER_MANUAL = 1;

	byte SOUND_SHIELD = 30;
	byte SOUND_HIT = 30;
	byte SOUND_ALERT = 9;
	byte MENU_ROWS = 12;
	byte SOUND_WAIT = 14;
	byte SOUND_VANISH = 18;
	byte SOUND_CLEAR = 33;

	Player player2 = new Player();
	long timeStamp;
	boolean soundLooping;
	int screenWidth;
	int pageOffset;
	int menuIndex;
	int scriptPos;
	int phase3;
	int extraCount;
	int idleTimer;
	boolean paused;
	Image actorImage;
	Image imgCampLeft;
	String caption;
	Scene[] scripts = new Scene[0x40];
	int cursorIndex;
	int bannerFrame;
	int selectedIndex2;
	int guessIndex;
	int actionFlags;
	int actionPhase;
	int actionDelay2;
	int[] cooldowns = new int[3];
	int[] stock = new int[3];
	int battleRound;
	int energyMax;
	int activeSlot;
	int actionSide;
	int battleMode;
	boolean busy;
	int blinkTarget;
	Settings battleStats = new Settings();
	/**
	 * The loops hard-code 9 for units and cells3 and 0x1E for enemies, so resizing these arrays
	 * means changing those loops too.
	 */
	Player[] units = new Player[9];
	Guest[] cells3 = new Guest[9];
	Enemy[] enemies = new Enemy[0x1E];
	Image jubeng;

	class Effect {
		short kind;
		short x;
		short y;
		short width;
		short height;
		short frame;
		short timer;
		short state;
		short count;
	}

	class Actor {
		short anim; // 动画
		short posX;
		short endTile;
		short mode; // 模式
		short dirX;
		short dirY;
		short attackSpeed;
		short damage;
		short armor;
		short ammo;
		short delay; // 延时
		short cooldown;
		short combo;
		short bonus;
		short alive;
		short animTimer;
		short level;
		short[] animX = new short[5];
		short[] animY = new short[5];
		short dir;
		short flags;
	}

	/**
	 * Per-cell state. state2 holds the cell phase and timer counts down once per call. reset()
	 * returns the cell to SLOT_FREE, which is 0.
	 */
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

	class Settings {
		short buyCount;
		short baseExp;
		short address;
		short rank;
		short energy;
		short bonusRate;
		short animFrames;
		short bonus;
		short acc;
		short level;
		short baseDelay;
		short color;
	}

	// 执行当前脚本事件
	void runScript() {
		// This countdown runs on every call, even while paused. When actionDelay2 reaches 0, the
		// interaction times out. The selection is cleared and the script moves on, and the next
		// event loads in this same call.
		if (phase3 == EVT_CHOICE || phase3 == CHAPTER_FINAL) {
			if (actionDelay2 > 0) {
				actionDelay2--;
			} else {
				if (blinkTarget == 1) {
					bannerFrame = 0;
				} else if (blinkTarget == 2) {
					selectedIndex2 = 0;
				}
				paused = false;
				scriptPos += 1;
			}
		}

		// New events load only while unpaused. Setting paused holds the current event until an
		// update method or the timeout releases it.
		if (!paused) {
			// 载入事件
			phase3 = scripts[scriptPos].eventType;

			if (phase3 == ACTION_NONE) { // 对话

				loadDialog(scripts[scriptPos].history[1], screenWidth - 30);

				actorImage = null;
				imgCampLeft = null;
				// endFrame values of 9 or more show no images. 0 uses the hero's images at
				// heroBase + 4 and + 8. Other values use illust endFrame and endFrame + 9.
				if (scripts[scriptPos].endFrame < 9) {
					if (scripts[scriptPos].endFrame == 0) { // 主角
						imgCampLeft = loadImage("Hero", player2.heroBase + 4); // 立绘
						actorImage = loadImage("Hero", player2.heroBase + 8); // 头像
					} else {
						imgCampLeft = loadImage("illust", scripts[scriptPos].endFrame);
						actorImage = loadImage("illust", scripts[scriptPos].endFrame + 9); // 头像
					}
				}

				caption = getText(scripts[scriptPos].endFrame, caption);

				paused = true;
				pageOffset = 0;
			}
			// 交互
			else if (phase3 == CHAPTER_FINAL) {
				blinkTarget = scripts[scriptPos].history[0];
				// This is the timeout that the countdown at the top of runScript consumes.
				// blinkTarget 6 shortens it to 20.
				actionDelay2 = 40;
				paused = true;

				if (blinkTarget == 5) {
					cells3[0].state2 = STATE_APPEAR;
					cells3[0].counter = bannerFrame;
					cells3[0].lane = selectedIndex2;
					cells3[0].state = 40;
					cells3[0].timer = 40;
				} else if (blinkTarget == 6) {
					cells3[0].state2 = STATE_SHOWN;
					cells3[0].timer = 20;
					actionDelay2 = 20;
				} else if (blinkTarget == 11) {
					units[1].apples = actionIdle;
					units[1].action = ACTION_ATTACK_MIN;
					units[1].agility = 20;
					units[1].doBranches = 0;
					units[1].berries = 0;
					units[1].caseBranches = randomRange(battleStats.buyCount, battleStats.baseExp);
					units[1].ammo = 0;
					units[1].cooldown = 0;
					units[1].attack = units[0].caseBranches;
					units[1].slotA[0] = nextRandom(3);
					units[1].slotB[0] = 1 + nextRandom(3);
					units[1].charBranches[0] = units[1].caseBranches;

					actionDelay2 = 10;
					actionPhase = 1;
				} else if (blinkTarget == 15) {
					actionDelay2 = 10;
					units[activeSlot].caseBranches = actionDelay2;
					units[activeSlot].charBranches[0] = actionDelay2;
				} else if (blinkTarget == 19) {
					cells3[4].state2 = STATE_APPEAR;
					cells3[4].lane = cells3[1].lane;
					cells3[4].state = actionDelay2;
					cells3[4].timer = cells3[4].state;
				} else if (blinkTarget == 21) { // 创建回合
					actionSide = 0;
					actionPhase = 1;
					activeSlot = 4;
				} else if (blinkTarget == 22) { // 创建回合
					actionSide = 1;
					actionPhase = 4;
					activeSlot = 4;
				} else if (blinkTarget == 25) {
					units[1].apples = nextRandom(16);
					units[1].action = ACTION_ATTACK_MIN;
					units[1].caseBranches = randomRange(battleStats.buyCount, battleStats.baseExp);
					units[1].charBranches[0] = units[1].caseBranches;
					units[1].agility = units[1].caseBranches / 4;

					units[1].doBranches = 0;

					units[1].difficulty = DIR_NONE;
					units[1].slotA[0] = nextRandom(3);
					units[1].slotB[0] = 1 + nextRandom(3);
					actionPhase = 1;

				}
			}
			else if (phase3 == EVT_WAIT) {
				// The flags are stored and the script advances without pausing, so the next event
				// loads on the next call.
				actionFlags = scripts[scriptPos].history[0]; // 标签
				scriptPos += 1;
			} else if (phase3 == EVT_TIMER) {
				loadDialog(scripts[scriptPos].history[0], 200);
				paused = true;
				pageOffset = 0;

			} else if (phase3 == KIND_Q) {
				paused = true;
				busy = false;
				// Mode 14 keeps the existing cells, units and enemies. It returns before the
				// resets, and that also skips this call's dispatch below.
				if (scripts[scriptPos].history[0] == 14) {
					return;
				}

				for (int i = 0; i < 9; i++) {
					cells3[i].state2 = SLOT_FREE;
				}
				for (int i = 0; i < 9; i++) {
					units[i].action = STATE_EMPTY;
				}
				for (int i = 0; i < 0x1E; i++) {
					enemies[i].kills = 0;
				}

				// Modes 8 and 9 arm all 9 cells to appear at staggered random times and clear
				// stock and cooldowns.
				if (scripts[scriptPos].history[0] == 8 || scripts[scriptPos].history[0] == 9) {

					energyMax = battleStats.color;
					battleRound = 0;
					for (int i = 0; i < 9; i++) {
						cells3[i].state2 = STATE_APPEAR;
						cells3[i].timer = nextRandom(30); // 出现时间
						cells3[i].hits = 5;
					}
					for (int i = 0; i < 3; i++) {
						stock[i] = 0;
						cooldowns[i] = 0;
					}
				}

				if (scripts[scriptPos].history[0] == 2
						|| scripts[scriptPos].history[0] == 3
						|| scripts[scriptPos].history[0] == 6
						|| scripts[scriptPos].history[0] == 9
						|| scripts[scriptPos].history[0] == 10
				) {

					units[1].apples = 0;
					units[1].action = KIND_WARRIOR;
					units[1].agility = 20;
					units[1].doBranches = 0;
					units[1].berries = 0;

					units[1].caseBranches = randomRange(battleStats.buyCount, battleStats.baseExp);
					units[1].flag = 0;

					// In battleMode 1 or 4, slotB gets +1 so it lines up with bannerFrame + 1, and
					// the countdown starts from caseBranches. Other modes start the countdown at
					// 1.
					if (battleMode != 1 && battleMode != 4) {
						units[1].difficulty = 1; // 方向
					} else {
						units[1].difficulty = DIR_NONE; // 方向
					}

					units[1].ammo = 0;
					units[1].cooldown = 0;
					units[1].attack = units[1].caseBranches;
					units[1].slotA[0] = nextRandom(3);
					units[1].slotB[0] = nextRandom(3);

					if (battleMode != 1 && battleMode != 4) {
						units[1].charBranches[0] = 1;
					} else {
						units[1].slotB[0]++;
						units[1].charBranches[0] = units[1].caseBranches;
					}

					units[1].charBranches[1] = 0;
					onMenuChanged(MENU_ROWS, false);

				} else if (scripts[scriptPos].history[0] == 4) {
					units[activeSlot].action = ACTION_ATTACK_MIN;

					units[activeSlot].difficulty = DIR_DOWN; // 方向
					units[activeSlot].dirtyFlags[0] = nextRandom(3);

					units[activeSlot].caseBranches = randomRange(battleStats.buyCount, battleStats.baseExp) / 2;
					units[activeSlot].charBranches[0] = units[activeSlot].caseBranches;
					units[activeSlot].agility = units[activeSlot].caseBranches / 4;
				} else if (scripts[scriptPos].history[0] == 7 || scripts[scriptPos].history[0] == 12) {
					enemies[4].experience = nextRandom(16);
					enemies[4].kills = KIND_TIMER;
					enemies[4].hits = randomRange(battleStats.buyCount, battleStats.baseExp);
					enemies[4].niceCount = enemies[4].hits;
					// Integer division truncates. For example, color 400 and baseDelay 100 give c
					// = 10, and draws 20 then gives saves 200. Any gap below 30 gives c = 0 and
					// saves 0.
					int c = battleStats.color - battleStats.baseDelay;
					c = c / 30;
					enemies[4].draws = randomRange(10, 30);
					enemies[4].saves = enemies[4].draws * c;
					enemies[4].deaths = 1;
					enemies[4].goodCount = nextRandom(5);
					enemies[4].losses = 0;
					onMenuChanged(MENU_ROWS, false);
				} else if (scripts[scriptPos].history[0] == 11) {
					enemies[1].kills = STATE_APPEAR;
					enemies[1].experience = units[1].apples;
					enemies[1].draws = 0;
					enemies[1].saves = 100;
					enemies[1].deaths = battleStats.baseDelay;
					enemies[1].perfectCount = units[1].slotB[0];
					enemies[1].goodCount = units[1].slotA[0];
					enemies[1].losses = 0;
				}
			}
		}

		// 功能事件
		if (phase3 == KIND_Q) {
			// The dispatch runs on every call while the event is KIND_Q, including while paused.
			// The update methods are what unpause and advance scriptPos.
			if (scripts[scriptPos].history[0] == 1) {
				updateGuardStates();

			} else if (scripts[scriptPos].history[0] == 2) {
				updatePartyStates();

			} else if (scripts[scriptPos].history[0] == 3
					|| scripts[scriptPos].history[0] == 14) {
				updateHeroAction();
			} else if (scripts[scriptPos].history[0] == 4) {
				updateAllBattlers();

			} else if (scripts[scriptPos].history[0] == 5
					|| scripts[scriptPos].history[0] == 6) {
				updateTanks();

			} else if (scripts[scriptPos].history[0] == 7 || scripts[scriptPos].history[0] == 12) {
				updateShipFour();

			} else if (scripts[scriptPos].history[0] == 8) {
				updateEnemies();
			} else if (scripts[scriptPos].history[0] == 9) {
				updateEnemiesAndTank();
			} else if (scripts[scriptPos].history[0] == 10) {
				updateTankOne();
			} else if (scripts[scriptPos].history[0] == 11) {
				updateShipOne();
			}

		} else if (phase3 == CHAPTER_FINAL) // 互动
		{
			if (blinkTarget == 5 || blinkTarget == 6) {
				if (cells3[0].timer > 0) {
					cells3[0].timer--;
				}

			} else if (blinkTarget == 15) { // 回合计时

				if (units[activeSlot].charBranches[0] > 0) {
					units[activeSlot].charBranches[0]--;
				}
				if (units[activeSlot].charBranches[0] == 0) {
					units[activeSlot].action = ACTION_ATTACK_MIN;
					units[activeSlot].difficulty = DIR_DOWN; // 方向
					units[activeSlot].dirtyFlags[0] = nextRandom(3);

					units[activeSlot].caseBranches = randomRange(battleStats.buyCount, battleStats.baseExp) / 2;
					units[activeSlot].charBranches[0] = units[activeSlot].caseBranches;
					units[activeSlot].agility = units[activeSlot].caseBranches / 4;
				}

			} else if (blinkTarget == 19) {
				if (cells3[4].timer > 0) {
					cells3[4].timer--;
				}

			} else if (blinkTarget == 21 || blinkTarget == 22) { // 回合单位下一个
				// Steps activeSlot down through 4..0. On each wrap actionPhase advances and cycles
				// within 0..2. When blinkTarget 22 starts it at 4, the first wrap takes it to 5,
				// which resets it to 0.
				activeSlot -= 1;
				if (activeSlot < 0) {
					activeSlot = 4;
					actionPhase += 1;
					if (actionPhase > 2) {
						actionPhase = 0;
					}
				}
			}
		}

		if (extraCount > 0) {
			extraCount--;
		}
		if (idleTimer > 0) {
			idleTimer -= 1;
		}

		// 角色动画
		if (phase3 == ACTION_NONE && idleTimer == 0) {
			extraCount = 2;
			idleTimer = (short) (20 + nextRandom(50));
		}

	}

	/**
	 * Drives cells 0..2 through APPEAR, SHOWN (10 calls), VANISH (11 calls) and then FREE. The
	 * timer is decremented in the same call that sets it, so a timer set to n lasts n calls. FREE
	 * advances the script by 1, and TAKEN advances it by 2.
	 */
	void updateGuardStates() {
		for (int i = 0; i < 3; i++) {
			if (cells3[i].state2 != SLOT_FREE) {
				if (cells3[i].timer == 0) {
					if (cells3[i].state2 == STATE_APPEAR) {
						cells3[i].state2 = STATE_SHOWN;
						cells3[i].timer = 10;
					} else if (cells3[i].state2 == STATE_SHOWN) {
						cells3[i].state2 = STATE_VANISH;
						cells3[i].timer = 11;
						onMenuChanged(SOUND_VANISH, false);
					} else if (cells3[i].state2 == STATE_VANISH) {
						cells3[i].state2 = SLOT_FREE;
						scriptPos++;
						paused = false;
						busy = true;
					} else if (cells3[i].state2 == STATE_TAKEN) {
						scriptPos += 2;
						paused = false;
					}
				}
				// The looping wait sound is started only while soundLooping is false.
				if (cells3[i].state2 == STATE_APPEAR && !soundLooping) {
					onMenuChanged(SOUND_WAIT, true);
				}
				if (cells3[i].timer > 0) {
					cells3[i].timer--;
				}
			}
		}
	}

	/**
	 * Same cell cycle as updateGuardStates, but the cells do not move the script. Only units[1]
	 * does, through its action sequence.
	 */
	void updatePartyStates() {
		for (int i = 0; i < 3; i++) {
			if (cells3[i].state2 != SLOT_FREE) {
				if (cells3[i].timer == 0) {
					if (cells3[i].state2 == STATE_APPEAR) {
						cells3[i].state2 = STATE_SHOWN;
						cells3[i].timer = 10;
					} else if (cells3[i].state2 == STATE_SHOWN) {
						cells3[i].state2 = STATE_VANISH;
						cells3[i].timer = 11;
						onMenuChanged(SOUND_VANISH, false);
					} else if (cells3[i].state2 == STATE_VANISH) {
						cells3[i].state2 = SLOT_FREE;
					}
				}
				if (cells3[i].state2 == STATE_APPEAR && !soundLooping) {
					onMenuChanged(SOUND_WAIT, true);
				}
				if (cells3[i].timer > 0) {
					cells3[i].timer--;
				}
			}
		}
		// 单位动作推进
		if (units[1].agility == 0) {
			// Each approach step lasts caseBranches / 4 calls. For example, caseBranches 80 gives
			// 20 calls per step. Reaching STRIKE without a hit goes straight to MISS.
			if (units[1].action == KIND_WARRIOR) {
				units[1].action = ACTION_ATTACK_MIN;
				units[1].agility = units[1].caseBranches / 4;
			} else if (units[1].action == ACTION_ATTACK_MIN) {
				units[1].action = ACTION_ADVANCE;
				units[1].agility = units[1].caseBranches / 4;
			} else if (units[1].action == ACTION_ADVANCE) {
				units[1].action = ACTION_CLOSE_IN;
				units[1].agility = units[1].caseBranches / 4;
			} else if (units[1].action == ACTION_CLOSE_IN) {
				units[1].action = ACTION_STRIKE;
				units[1].agility = units[1].caseBranches / 4;
			} else if (units[1].action == ACTION_STRIKE) {
				units[1].action = ACTION_MISS;
				units[1].agility = 21;
			} else if (units[1].action >= ACTION_HIT) {
				// HIT skips the next script event by advancing 2. MISS advances only 1 and sets
				// busy.
				if (units[1].action == ACTION_HIT) {
					scriptPos += 2;
					paused = false;
				} else if (units[1].action == ACTION_MISS) {
					scriptPos++;
					paused = false;
					busy = true;
				}
				units[1].action = STATE_EMPTY;
			}
		}
		if (units[1].agility > 0) {
			units[1].agility--;
		}
		if (units[1].action >= ACTION_ATTACK_MIN && units[1].action <= ACTION_STRIKE && units[1].attack > 0) {
			units[1].attack--;
		}
		// The sound plays once, when agility counts down to 18, shortly after HIT or MISS is
		// entered. MISS is set to 21 here, so its cue comes one call later than HIT's.
		if (units[1].action == ACTION_HIT && units[1].agility == 18) {
			if (units[1].apples >= KIND_FAST && units[1].apples <= KIND_FLYING || units[1].apples == KIND_SHIELD) {
				onMenuChanged(SOUND_SHIELD, false);
			} else {
				onMenuChanged(SOUND_HIT, false);
			}
		} else if (units[1].action == ACTION_MISS && units[1].agility == 18) {
			vibrate(500);
			onMenuChanged(SOUND_ALERT, false);
		}
	}

	void updateHeroAction() {
		if (units[1].agility == 0) {
			if (units[1].action == KIND_WARRIOR) {
				units[1].action = ACTION_ATTACK_MIN;
				units[1].agility = units[1].caseBranches / 4;
			} else if (units[1].action == ACTION_ATTACK_MIN) {
				units[1].action = ACTION_ADVANCE;
				units[1].agility = units[1].caseBranches / 4;
			} else if (units[1].action == ACTION_ADVANCE) {
				units[1].action = ACTION_CLOSE_IN;
				units[1].agility = units[1].caseBranches / 4;
			} else if (units[1].action == ACTION_CLOSE_IN) {
				units[1].action = ACTION_STRIKE;
				units[1].agility = units[1].caseBranches / 4;
			} else if (units[1].action == ACTION_STRIKE) {
				// The player did not choose before the strike ended, so the waiting bit is
				// dropped. The decrement clears bit 0 only because that bit is known to be set.
				if ((actionFlags & 1) > 0 && actionPhase == 1) {
					actionFlags--;
				}
				units[1].action = ACTION_MISS;
				units[1].agility = 20;
			} else if (units[1].action >= ACTION_HIT) {
				if (units[1].action == ACTION_HIT) {
					scriptPos += 2;
					paused = false;
				} else if (units[1].action == ACTION_MISS) {
					scriptPos++;
					paused = false;
					busy = true;
				}
				units[1].action = STATE_EMPTY;
			}
		}
		if (units[1].agility > 0) {
			units[1].agility--;
		}
		if (units[1].action >= ACTION_ATTACK_MIN && units[1].action <= ACTION_STRIKE && units[1].attack > 0) {
			units[1].attack--;
		}
		if (units[1].action > KIND_WARRIOR && units[1].charBranches[0] > 0) {
			units[1].charBranches[0]--;
		}
		if (units[1].action == ACTION_HIT && units[1].agility == 18) {
			onMenuChanged(SOUND_HIT, false);
		} else if (units[1].action == ACTION_MISS && units[1].agility == 18) {
			vibrate(500);
			onMenuChanged(SOUND_ALERT, false);
		}
		// 等待玩家选择位置
		if ((actionFlags & 1) != 0) {
			if (actionDelay2 > 0) {
				actionDelay2--;
			}
			// slotB is stored one higher than the banner index, so a hit needs slotA ==
			// selectedIndex2 and slotB == bannerFrame + 1. A hit skips two events and a miss plays
			// the MISS sequence.
			if (selectedIndex2 >= 0 && bannerFrame >= 0 && actionDelay2 == 0) {
				actionFlags--;
				if (units[1].slotA[0] == selectedIndex2 && units[1].slotB[0] == bannerFrame + 1) {
					units[1].difficulty = DIR_UP;
					scriptPos += 2;
					paused = false;
				} else {
					units[1].action = ACTION_MISS;
					units[1].agility = 20;
				}
			}
		}
	}

	void updateAllBattlers() {
		for (int i = 0; i < 9; i++) {
			if (units[i].action != STATE_EMPTY) {
				if (units[i].agility == 0) {
					// Re-arms the unit with half the random duration and a new dirtyFlags target.
					// This branch must stay ahead of the >= ACTION_HIT branch, because
					// ACTION_RESET is numerically above ACTION_HIT.
					if (units[i].action == ACTION_RESET) {
						units[i].action = ACTION_ATTACK_MIN;
						units[i].difficulty = DIR_DOWN;
						units[i].dirtyFlags[0] = nextRandom(3);
						units[i].caseBranches = randomRange(battleStats.buyCount, battleStats.baseExp) / 2;
						units[i].charBranches[0] = units[i].caseBranches;
						units[i].agility = units[i].caseBranches / 4;
					} else if (units[i].action == KIND_WARRIOR) {
						units[i].action = ACTION_ATTACK_MIN;
						units[i].agility = units[i].caseBranches / 4;
					} else if (units[i].action == ACTION_ATTACK_MIN) {
						units[i].action = ACTION_ADVANCE;
						units[i].agility = units[i].caseBranches / 4;
					} else if (units[i].action == ACTION_ADVANCE) {
						units[i].action = ACTION_CLOSE_IN;
						units[i].agility = units[i].caseBranches / 4;
					} else if (units[i].action == ACTION_CLOSE_IN) {
						units[i].action = ACTION_STRIKE;
						units[i].agility = units[i].caseBranches / 4;
					} else if (units[i].action == ACTION_STRIKE) {
						// Units below 6 own bit 0 of actionFlags, but only when their index equals
						// actionPhase. Units 6 and up own bit 1, but only when they are
						// activeSlot. A strike that finishes while the bit is still set clears the
						// bit, so a late choice is never judged.
						if (i < 6 && (actionFlags & 1) > 0 && actionPhase == i) {
							actionFlags--;
						} else if (i >= 6 && (actionFlags & 2) > 0 && activeSlot == i) {
							actionFlags -= 2;
						}
						units[i].action = ACTION_MISS;
						units[i].agility = 20;
					} else if (units[i].action >= ACTION_HIT) {
						if (units[i].action == ACTION_HIT) {
							scriptPos += 2;
							paused = false;
						} else if (units[i].action == ACTION_MISS) {
							scriptPos++;
							paused = false;
							busy = true;
						}
						units[i].action = STATE_EMPTY;
					}
				}
				if (units[i].agility > 0) {
					units[i].agility--;
				}
				if (units[i].action >= ACTION_ATTACK_MIN && units[i].action <= ACTION_STRIKE && units[i].attack > 0) {
					units[i].attack--;
				}
				if (units[i].action > KIND_WARRIOR && units[i].charBranches[0] > 0) {
					units[i].charBranches[0]--;
				}
				if (units[i].action == ACTION_HIT && units[i].agility == 18) {
					onMenuChanged(SOUND_HIT, false);
				} else if (units[i].action == ACTION_MISS && units[i].agility == 18) {
					vibrate(500);
					onMenuChanged(SOUND_ALERT, false);
				}
			}
		}
		// 等待玩家选择目标
		if ((actionFlags & 2) != 0) {
			if (actionDelay2 > 0) {
				actionDelay2--;
			}
			// The guess is judged against the dirtyFlags of activeSlot. The result state set here
			// resolves in the unit loop on a later call.
			if (guessIndex >= 0 && actionDelay2 == 0) {
				actionFlags -= 2;
				if (units[activeSlot].dirtyFlags[0] == guessIndex) {
					units[activeSlot].action = ACTION_HIT;
					units[activeSlot].agility = 20;
				} else {
					units[activeSlot].action = ACTION_MISS;
					units[activeSlot].agility = 20;
				}
			}
		}
	}
}
