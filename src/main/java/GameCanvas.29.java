import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	int cellCount = 341;
	byte cellCount3 = 16;

	public static final byte STATE_INTRO = 29;
	public static final byte STATE_MENU = 33;
	public static final byte STATE_OVER = 50;

	// unit kinds
	byte KIND_ARCHER = 2;
	byte KIND_BOSS = 9;
	byte ITEM_TYPE_POTION = 10;
	byte ITEM_SWORD = 14;
	byte ITEM_BOW = 19;
	byte ITEM_STAFF = 21;
	byte ITEM_AXE = 22;
	byte ITEM_SPEAR = 23;

	// unit actions
	byte STATE_EMPTY = 0;
	byte ACTION_ATTACK_MIN = 2;
	byte ACTION_SLASH = 5;
	byte ACTION_HEAL = 6;
	byte ACTION_DONE = 8;
	byte ACTION_CHARGE = 9;
	byte ACTION_REST2 = 10;

	// slot and missile states
	byte SLOT_FREE = 0;
	byte KIND_MOVING = 2;
	byte KIND_CHARGING = 4;
	byte KIND_REPAIR = 5;
	byte KIND_EXPLODING = 9;

	// attack target modes
	byte DIR_HEAL = 0;
	byte DIR_DOWN3 = 2;
	byte DIR_CHARGE = 3;

	byte CHAPTER_FINAL = 18;

	// tile indices per formation
	short[][] gridTiles = { { 0, 1, 2 }, { 0, 1, 5 }, { 0, 4, 5 }, { 3, 4, 5 }, { 3, 4, 8 }, { 3, 7, 8 }, { 6, 7, 8 }, { 6, 7, 11 },
			{ 6, 10, 11 }, { 9, 10, 11 }, { 9, 10, 2 }, { 9, 1, 2 } };
	Actor player = new Actor();
	long currentTick;
	long lastFrameTime;
	int screenId;
	Image backgroundImage2;
	Image bottomBackground;
	Image[] spriteSheet = new Image[26];
	Image[] effectImages2 = new Image[14];
	Image[] iconImages = new Image[37];
	int phase3;
	boolean ready;
	int formationIndex;
	int blinkTick;
	int phase;
	int actionDelay2;
	int[] cooldowns = new int[3];
	int[] stock = new int[3];
	int[] bannerIds = new int[3];
	short columnCount;
	short formationSize;
	boolean visible;
	int spawnTimer;
	/**
	 * units, cells3 and missiles start out full of nulls. Every slot must hold an object before
	 * either paint method runs, because both read every index.
	 */
	Unit[] units = new Unit[9];
	Guest[] cells3 = new Guest[9];
	/**
	 * This array is sized from cellCount3, which must be declared above it. Field initializers run
	 * in textual order, so moving it lower would give a length of 0.
	 */
	Missile missiles[] = new Missile[cellCount3];

	class Template {
		short id;
		short x;
		short y;
		short width;
		short height;
		short frame;
		short frameCount;
		short delay;
		short flags;
	}

	class Guest {
		int state2;
		int counter;
		int lane;
		int kind;
		int timer;
		int state;

		public void reset() {
			state2 = 0;
			counter = 0;
			lane = 0;
			kind = 0;
			timer = 0;
			state = 0;
		}
	}

	class Unit {
		int apples;
		int caseBranches;
		int ammo;
		int action;
		int agility;
		int doBranches;
		int difficulty;
		int attack;
		int behindTimer;
		int flag;
		int cooldown;
		int[] slotA = new int[2];
		int[] slotB = new int[2];
		int[] charBranches = new int[2];
		int[] dirtyFlags = new int[2];

		public void reset() {
			this.apples = 0;
			this.caseBranches = 0;
			this.ammo = 0;
			this.action = 0;
			this.agility = 0;
			this.doBranches = 0;
			this.difficulty = 0;
			this.attack = 0;
			this.behindTimer = 0;
			this.flag = 0;
			this.cooldown = 0;
			for (int k = 0; k < 2; k++) {
				this.slotA[k] = 0;
				this.slotB[k] = 0;
				this.charBranches[k] = 0;
				this.dirtyFlags[k] = 0;
			}
		}
	}

	void paintBattleScene() {
		// This is indexed by a unit's apples value, so apples must stay in 0..23.
		int[] iconIndex = { 9, 8, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 7, 5, 11, 13, 14, 15, 10, 12 };
		drawImageAt(backgroundImage2, 0, 0);
		drawImageAt(bottomBackground, 0, 160);

		int x, y;
		for (int k = 0; k < 6; k++) {
			// Upper slots form a 3x2 grid, 61 px apart across and 80 px down. For k=4: x=92,
			// y=136. The backing is drawn 2 px above the unit.
			drawImageSubClipped(31 + k % 3 * 61, 56 + k / 3 * 80 - 2, effectImages2[1], k % 2 * 27, 0, 27, 80);
		}

		for (int k = 0; k < 6; k++) {
			x = 31 + k % 3 * 61;
			y = 56 + k / 3 * 80;
			if (phase == k) {
				drawImageClipped(spriteSheet[2], x + 36, y - 22 + blinkTick % 2);
			}
			drawImageSubClipped(x, y, spriteSheet[0], k * 13, 0, 13, 13);

			if (units[k].action != STATE_EMPTY) {
				drawImageClippedSized(iconImages[36], x + 25, y + 66, 192);
				drawUnitInfo(iconIndex[units[k].apples], x + 25, y + 66, -1, -1, units[k].action);

				if (units[k].action == ACTION_SLASH && (units[k].difficulty == DIR_HEAL || units[k].difficulty == DIR_DOWN3)) {
					drawImageSubClipped(x + 16, y, spriteSheet[18], seedMod(2) * 51, 0, 51, 18);
				} else if (units[k].action == ACTION_CHARGE) {
					// The bar rises as agility falls. Agility 20 puts it at y+9 and agility 0 puts
					// it at y-11.
					drawImageSubClipped(x + 25, y + 9 - (20 - units[k].agility), spriteSheet[4], 123, 0, 41, 13);
				} else if (units[k].action == ACTION_HEAL) {
					drawImageSubClipped(x + 25, y + 9 - (20 - units[k].agility), spriteSheet[4], 0, 0, 41, 13);
				}
				if (units[k].flag == 1) {
					drawImageSubClipped(x + 48, y + 2, spriteSheet[21], 11 * seedMod(2), 0, 11, 10);
				}
				if (units[k].apples == KIND_BOSS || units[k].apples == KIND_ARCHER) {
					drawImageSubClipped(x + 14, y + 2, spriteSheet[20], seedMod(3) * 21, 0, 21, 20);
				} else if (units[k].apples == ITEM_TYPE_POTION || units[k].apples == ITEM_BOW) {
					drawImageSubClipped(x + 14, y + 2, spriteSheet[20], 63 + seedMod(3) * 21, 0, 21, 20);
				} else if (units[k].apples == ITEM_SWORD) {
					drawImageSubClipped(x + 14, y + 2, spriteSheet[20], 126 + seedMod(3) * 21, 0, 21, 20);
				} else if (units[k].apples == ITEM_STAFF) {
					drawImageSubClipped(x + 14, y + 2, spriteSheet[20], 189 + seedMod(3) * 21, 0, 21, 20);
				} else if (units[k].apples == ITEM_AXE) {
					drawImageSubClipped(x + 14, y + 2, spriteSheet[20], 252 + seedMod(3) * 21, 0, 21, 20);
				}

				// Actions 2 through 5 inclusive all count as attacking states.
				if (units[k].action >= ACTION_ATTACK_MIN && units[k].action <= ACTION_SLASH) {
					if (units[k].difficulty == DIR_HEAL) {

						// attackIcon
						drawImageClipped(spriteSheet[1], x, y + 30);
						drawFrameCentered(x, y + 33, gridTiles[formationIndex][units[k].slotA[0]], units[k].slotB[0], 36, 36);

					} else if (units[k].difficulty == DIR_DOWN3) {
						// attackIcon
						drawImageClipped(spriteSheet[1], x, y + 30);
						drawImageClipped(effectImages2[3], x + 4, y + 34);
					}

					drawImageClipped(spriteSheet[3], x + 24, y - 6);

					if (player.mode == 1) {
						if (seedMod(2) != 0) {
							drawImageClipped(spriteSheet[9], x + 23, y - 7);
						} else {
							setInkColor(0xb6, 0xff, 0xaa);
							fillRect(x + 26, y - 4, 30, 2);
							setInkColor(0x0, 0xf8, 0x2f);
							fillRect(x + 26, y - 2, 30, 1);
							setInkColor(0x0, 0xb6, 0xaa);
							fillRect(x + 26, y - 1, 30, 1);
						}
					} else {
						// hp
						int hpWidth = 30 - 30 * units[k].charBranches[0] / units[k].caseBranches;
						if (hpWidth > 0) {
							setInkColor(0xff, 0x1e, 0);
							fillRect(x + 26, y - 4, hpWidth, 2);
							setInkColor(0xdb, 0, 0);
							fillRect(x + 26, y - 2, hpWidth, 1);
							setInkColor(0xb6, 0, 0);
							fillRect(x + 26, y - 1, hpWidth, 1);
						}
					}
				}
			}
		}

		// The bottom row uses k 6..8 with 60 px spacing, so x is 30, 90 or 150.
		for (int k = 6; k < 9; k++) {
			x = 30 + k % 3 * 60;
			// bg
			if (units[k].action == ACTION_DONE) {
				drawImageSubClipped(x, 217, effectImages2[2], 60, 0, 60, 77);
				// actionbar
				drawImageSubClipped(x + 12, 227 - (20 - units[k].agility), spriteSheet[4], 82, 0, 41, 13);
			} else {
				drawImageSubClipped(x, 217, effectImages2[2], 0, 0, 60, 77);

				if (units[k].action == ACTION_REST2) {
					// bg slot
					drawImageClippedSized(effectImages2[7], x + 12, 223, 127);
					drawImageClipped(spriteSheet[3], x + 13, 220);
					setInkColor(0xa5, 0xff, 0xff);
					fillRect(x + 15, 222, 30, 4);

					// This bar is driven by agility, not charBranches. Agility 15 of 30 gives 15
					// px. caseBranches must not be 0.
					int hpWidth = 30 - 30 * units[k].agility / units[k].caseBranches;
					if (hpWidth > 0) {
						setInkColor(0x41, 0xbb, 0xfa);
						fillRect(x + 15, 222, hpWidth, 2);
						setInkColor(0x18, 0x61, 0xfa);
						fillRect(x + 15, 224, hpWidth, 1);
						setInkColor(0x41, 0xbb, 0xfa);
						fillRect(x + 15, 225, hpWidth, 1);
					}
				} else if (units[k].action >= ACTION_ATTACK_MIN && units[k].action <= ACTION_SLASH) {
					drawUnitInfo(iconIndex[units[k].apples], x + 12, 287, units[k].slotA[0], units[k].slotB[0], units[k].action);

					if (units[k].difficulty == DIR_CHARGE) {
						// attackIcon
						drawImageClipped(spriteSheet[1], x, 252);
						drawFrameCentered(x + 2, 256, gridTiles[formationIndex][units[k].slotA[0]], units[k].slotB[0], 36, 36);

						drawImageSubClipped(x + 2, 270, effectImages2[6], units[k].dirtyFlags[0] * 16, 0, 16, 16);
					}

					drawImageClipped(spriteSheet[3], x + 13, 220);

					if (player.mode == 1) {
						if (seedMod(2) != 0) {
							drawImageClipped(spriteSheet[9], x + 12, 219);
						} else {
							setInkColor(0xb6, 0xff, 0xaa);
							fillRect(x + 15, 222, 30, 2);
							setInkColor(0x0, 0xf8, 0x2f);
							fillRect(x + 15, 224, 30, 1);
							setInkColor(0x0, 0xb6, 0xaa);
							fillRect(x + 15, 225, 30, 1);
						}
					} else {
						// hp
						int hpWidth = 30 - 30 * units[k].charBranches[0] / units[k].caseBranches;
						if (hpWidth > 0) {
							setInkColor(0xff, 0x1e, 0);
							fillRect(x + 15, 222, hpWidth, 2);
							setInkColor(0xdb, 0, 0);
							fillRect(x + 15, 224, hpWidth, 1);
							setInkColor(0xb6, 0, 0);
							fillRect(x + 15, 225, hpWidth, 1);
						}
					}
				} else if (units[k].action == ACTION_CHARGE) {
					// unit img
					drawUnitInfo(iconIndex[units[k].apples], x + 12, 287, units[k].slotA[0], units[k].slotB[0], ACTION_SLASH);

					// actionbar
					drawImageSubClipped(x + 12, 227 - (20 - units[k].agility), spriteSheet[4], 123, 0, 41, 13);
				} else if (units[k].action == ACTION_HEAL) {
					// unit img
					drawUnitInfo(iconIndex[units[k].apples], x + 12, 287, units[k].slotA[0], units[k].slotB[0], ACTION_HEAL);

					// actionbar
					drawImageSubClipped(x + 12, 227 - (20 - units[k].agility), spriteSheet[4], 0, 0, 41, 13);
				} else if (units[k].action != STATE_EMPTY) {
					// bg slot
					drawImageClippedSized(effectImages2[7], x + 12, 223, 127);
				}
			}
			drawImageSubClipped(x, 217, spriteSheet[0], k * 13, 0, 13, 13);
		}

		drawHud();
		drawStatusBar();

		// This is drawn last so the menu sits on top, and only during the first 40 ticks.
		if (currentTick < 40) {
			drawSelectionMenu();
		}
	}

	void paintBottomScene() {

		drawImageAt(backgroundImage2, 0, 0);
		drawImageAt(bottomBackground, 0, 160);

		int x;
		int y;

		drawUnitPanels();
		if (columnCount > 1) {
			drawImageClipped(effectImages2[10], 36, 171);
		}
		if (columnCount > 2) {
			drawImageClipped(effectImages2[10], 155, 171);
		}

		for (int k = 0; k < 3; k++) {
			// panels
			drawImageSubClipped(40 + k * 60, 86, effectImages2[11], 0, 0, 34, 17);
		}

		for (int k = 0; k < cellCount3; k++) {
			if (missiles[k].kind == KIND_CHARGING || missiles[k].kind == KIND_MOVING) {
				// More copies appear as formationSize grows, each 4 px further left. Size 3 draws
				// three copies, size 2 draws two, and any other size draws one.
				if (formationSize == 3) {
					drawImageSubClipped(missiles[k].x - 16, 87 + missiles[k].y, effectImages2[1], missiles[k].frame * 16, 0, 16, 15);
				}
				if (formationSize >= 2) {
					drawImageSubClipped(missiles[k].x - 12, 87 + missiles[k].y, effectImages2[1], missiles[k].frame * 16, 0, 16, 15);
				}
				drawImageSubClipped(missiles[k].x - 8, 87 + missiles[k].y, effectImages2[1], missiles[k].frame * 16, 0, 16, 15);
			}
		}

		for (int k = 0; k < 3; k++) {
			if (cooldowns[k] > 0) {
				drawImageClipped(effectImages2[13], 40 + k * 60, 100);
				drawImageClipped(effectImages2[13], 71 + k * 60, 100);
				drawImageBounded(40 + k * 60, 86, effectImages2[11], 34 + k * 34, 0, 34, 17, 127);
			} else {
				drawImageClipped(effectImages2[12], 39 + k * 60, 100);
				drawImageBounded(40 + k * 60, 86, effectImages2[11], 34 + k * 34, 0, 34, 17, 127);
			}
		}

		// stock
		for (int k = 0; k < 3; k++) {
			// A stock of 10 or more and a stock of 3..9 use different art. A stock of 0..2 gets
			// none, but the digits are always drawn.
			if (stock[k] >= 10) {
				drawImageSubClipped(34 + k * 60, 114, effectImages2[8], k * 46, 0, 46, 39);
			} else if (stock[k] < 10 && stock[k] > 2) {
				drawImageSubClipped(34 + k * 60, 114, effectImages2[7], k * 46, 0, 46, 39);
			}

			drawDigitsSmall(76 + k * 60, 140, stock[k]);

			// blinks while this slot is being highlighted
			if (screenId != 26 || phase3 != CHAPTER_FINAL || spawnTimer != 17 || actionDelay2 % 4 <= 1) {
				// The icon is hidden when actionDelay2 % 4 is 2 or 3, so it is off for half of
				// each four-step cycle.
				drawImageSubClipped(28 + k * 60, 114, spriteSheet[0], k * 13, 0, 13, 13);
			}

			if (bannerIds[k] > 0) {
				// bannerIds 4 sits at y 114 and each step lower raises it 1 px, so 1 gives y 111.
				drawImageSubClipped(36 + k * 60, 114 - (4 - bannerIds[k]), spriteSheet[4], 82, 0, 41, 13);
			}

		}

		for (int k = 0; k < 3; k++) {
			// Column 1 is always shown. Column 0 needs columnCount of at least 2 and column 2
			// needs at least 3. The same rule is repeated in the loops below.
			if ((k == 0 && columnCount < 2) || (k == 2 && columnCount < 3)) {
				continue;
			}

			if (screenId == 26 && phase3 == CHAPTER_FINAL && spawnTimer == 18) {
				drawImageSubClipped(46 + k * 60, 160, effectImages2[3], cells3[k].lane * 28, 0, 28, 29);
				if (actionDelay2 % 4 < 2) {
					drawImageSubClipped(28 + k * 60, 160, spriteSheet[0], (k + 3) * 13, 0, 13, 13);
				}
				// This changes game state inside painting, cycling lane through 0, 1, 2. The cycle
				// speed therefore depends on how often this scene is painted.
				if (actionDelay2 % 4 == 3) {
					cells3[k].lane++;
					if (cells3[k].lane > 2) {
						cells3[k].lane = 0;
					}
				}
			} else {
				drawImageSubClipped(46 + k * 60, 160, effectImages2[3], cells3[k].lane * 28, 0, 28, 29);
				drawImageSubClipped(28 + k * 60, 160, spriteSheet[0], (k + 3) * 13, 0, 13, 13);
			}
		}

		for (int k = 0; k < 2 && columnCount > 1; k++) {
			// The stacks are 12 px steps upward: two in column 0, one in column 1, three in column
			// 2.
			drawImageSubClipped(78, 192 - 12 * k, effectImages2[0], cells3[0].lane % 3 * 11, 0, 11, 12);
		}
		for (int k = 0; k < 1; k++) {
			drawImageSubClipped(138, 192 - 12 * k, effectImages2[0], cells3[1].lane % 3 * 11, 0, 11, 12);
		}
		for (int k = 0; k < 3 && columnCount > 2; k++) {
			drawImageSubClipped(198, 192 - 12 * k, effectImages2[0], cells3[2].lane % 3 * 11, 0, 11, 12);
		}

		for (int k = 0; k < 3; k++) {
			if (k == 0 && columnCount < 2) {
				drawImageClipped(effectImages2[9], 36, 227);
			} else if (k == 2 && columnCount < 3) {
				drawImageClipped(effectImages2[9], 156, 227);
			} else {
				if (screenId != 26 || phase3 != CHAPTER_FINAL || spawnTimer != 19 || actionDelay2 % 4 <= 1) {
					drawImageSubClipped(28 + k * 60, 230, spriteSheet[0], (k + 6) * 13, 0, 13, 13);
				}

				// The bottom cells use cells3 indices 3..5. Indices 0..2 belong to the middle row
				// above.
				if (cells3[k + 3].state2 != SLOT_FREE) {
					x = 42 + k * 60;
					y = 237;
					if (cells3[k + 3].state2 == KIND_EXPLODING) {
						// timer must stay in 0..6. Timer 6 shows frame 0, and timer 0 shows the
						// last frame at x offset 210.
						drawImageSubClipped(x - 3, y - 3, effectImages2[6], (6 - cells3[k + 3].timer) * 35, 0, 35, 35);
					} else {
						drawImageSubClipped(x, y, effectImages2[3], cells3[k + 3].lane * 28, 0, 28, 29);

						if (cells3[k + 3].state2 == KIND_CHARGING || cells3[k + 3].state2 == KIND_REPAIR) {
							// Steam values 0 and 1 draw puff frames 0 and 1 only. Values 2 and 3
							// add overlay frame 0 or 1 and hold the puff on frame 2.
							int steam = cells3[k + 3].timer % 4;
							if (steam >= 2) {
								drawImageSubClipped(x, y, effectImages2[5], 26 * (steam - 2), 0, 26, 30);
								drawImageSubClipped(x + 20 - 10, y - 10, effectImages2[4], 52, 0, 26, 24);
							} else {
								drawImageSubClipped(x + 20 - 10, y - 10, effectImages2[4], 26 * steam, 0, 26, 24);
							}

							y = 237;
							if (cells3[k + 3].state2 == KIND_CHARGING) {

								drawImageSubClipped(x + 38, y, spriteSheet[22], 0, 0, 7, 32);

								// state must not be 0. Timer 3 of 12 gives 28-7 = 21 px, drawn
								// upward from y+30 so the bar shrinks from the top.
								final int boomWidth = 28 - 28 * cells3[k + 3].timer / cells3[k + 3].state;
								setInkColor(0xff, 0x1e, 0);
								fillRect(x + 40, y + 30 - boomWidth, 3, boomWidth);

							} else {
								drawImageSubClipped(x + 38, y, spriteSheet[22], 7 * (cells3[k + 3].timer % 2), 0, 7, 32);

								setInkColor(0xff, 0x1e, 0);
								fillRect(x + 40, y + 2, 3, 28);
							}
						}
					}
				}
			}
		}

		drawHud();

		if (currentTick < 40) {
			drawSelectionMenu();
		}

	}

}
