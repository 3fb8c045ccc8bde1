import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that paints the battle screens. Most layout is hard-coded pixel positions, with columns
 * 60 or 61 pixels apart.
 */
class GameCanvas extends Canvas implements Runnable {

  int cellCount = 341;

  public static final byte STATE_MENU = 33;

  public static final byte STATE_OVER = 50;

  byte KIND_Q = 17;

  byte KIND_GOLEM = 23;

  byte STATE_EMPTY = 0;

  byte ACTION_ATTACK = 2;

  byte KIND_C = 3;

  byte ACTION_SLASH = 5;

  byte ACTION_HEAL = 6;

  byte KIND_F = 7;

  byte ACTION_CHARGE = 9;

  byte CHAPTER_FINAL = 18;

  byte SLOT_FREE = 0;

  byte KIND_I = 1;

  byte KIND_J = 2;

  byte KIND_K = 4;

  byte KIND_L = 6;

  byte KIND_M = 7;

  byte KIND_N = 8;

  byte KIND_O = 9;

  byte KIND_P = 11;

  byte EVT_HARVEST = 22;

  short[] badgeOffsetsX = { 1, -5, 1, 2, -1, 3, 1, 2, -1, 1, -2, 3, -1, 0, 0, 2 };

  short[] badgeOffsetsY = { -4, -4, -4, -4, -4, -8, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4 };

  short[] dropX = { 0, -2, 0, -1, -1, 0, 0, 4, 2, -1, 0, 0 };

  short[] dropY = { 21, 22, 22, 23, 21, 22, 23, 28, 24, 20, 23, 23 };

  /**
   * Twelve rows of three tile numbers, indexed by formationIndex (0 to 11). Each row differs from
   * the one before in a single entry, moved by 3 mod 12, and the last row leads back to the first.
   * Tile numbers 0 to 11 also index dropX and dropY.
   */
  short[][] gridTiles = { { 0, 1, 2 }, { 0, 1, 5 }, { 0, 4, 5 }, { 3, 4, 5 }, { 3, 4, 8 }, { 3, 7, 8 }, { 6, 7, 8 }, {
      6, 7, 11 }, { 6, 10, 11 }, { 9, 10, 11 }, { 9, 10, 2 }, { 9, 1, 2 } };

  Actor player = new Actor();

  long elapsedTicks;

  long lastTick;

  int pageOffset;

  int screenId;

  Image backgroundImage2;

  Image bottomBackground;

  Image[] spriteSheet = new Image[26];

  Image[] effectImages2 = new Image[14];

  Image[] cardImages = new Image[11];

  Image[] iconImages = new Image[37];

  int phase3;

  boolean paused;

  int formationIndex;

  int bannerFrame;

  int selectedIndex2;

  int actionFlags;

  int actionPhase;

  int actionDelay2;

  int[] cooldowns = new int[3];

  int[] stock = new int[3];

  int battleRound;

  int energyMax;

  int activeSlot;

  int actionSide;

  int ammoCount;

  int[] bannerIds = new int[3];

  short bonus;

  boolean needsRedraw;

  int blinkTarget;

  Player[] units = new Player[9];

  Cell[] cells3 = new Cell[9];

  Enemy[] enemies = new Enemy[30];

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

  void paintPhaseOne() {
    drawImageAt(backgroundImage2, 0, 0);
    drawImageAt(bottomBackground, 0, 160);
    drawUnitPanels();
    for (int i = 0; i < 3; i++) {
      int x = 40 + 60 * i;

      int y = 100;
      drawImageClipped(cardImages[2], x, y);
      // Blinks while it is the highlighted target.
      if ((this.screenId != 27) || (this.phase3 != CHAPTER_FINAL)
          || (this.blinkTarget != 21)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImageSubClipped(x - 13, y - 5, this.spriteSheet[0], i * 13, 0, 13, 13);
      }

      x = 42 + 60 * i;

      y = 154;
      if (this.cells3[i].kind == KIND_I) {
        // The timer picks one of five 46-pixel frames, capped at the last. For example, timer 100
        // gives 100 / 40 = 2, so the source x is 92.
        int sec = min(4, this.cells3[i].timer / 40);
        if (this.ammoCount == 0) {
          drawImageSubClipped(x, y + 28, this.cardImages[7], sec * 46, 0, 46, 17);
        }
      }
      if ((this.cells3[i].kind == KIND_K) || (this.cells3[i].kind == KIND_I)) {
        // Frame 10 picks row 8 or 9 at random. Other frames are 1-based, so frame n reads the
        // 42-pixel row n - 1.
        if (this.cells3[i].frame == 10) {
          int u = seedMod(2);
          drawImageSubClipped(x, y, this.cardImages[0], 0, (8 + u) * 42, 47, 42);
        } else {
          drawImageSubClipped(x, y, this.cardImages[0], 0, (this.cells3[i].frame - 1) * 42, 47, 42);
        }
      } else if (this.cells3[i].kind == KIND_P) {
        if (seedMod(2) == 0) {
          drawImageBounded(x, y, this.cardImages[0], 0, (this.cells3[i].frame - 1) * 42, 47, 42,
              127);
        }
      } else if (this.cells3[i].kind == KIND_J) {
        if ((this.ammoCount == 0) || (this.ammoCount == 1)) {
          // While the timer counts down from 20 to 16, sec runs from 0 to 4 (timer 19 gives source
          // x 47). At 15 and 14 the last frame (x 188) is held and drawn through drawImageBounded.
          if (this.cells3[i].timer > 15) {
            int sec = 20 - this.cells3[i].timer;
            drawImageSubClipped(x, y, this.cardImages[1], sec * 47, 0, 47, 42);
          } else if ((this.cells3[i].timer > 13) && (this.cells3[i].timer <= 15)) {
            drawImageBounded(x, y, this.cardImages[1], 188, 0, 47, 42, 127);
          }
        } else {
          // In this branch the animation is one step shorter: timer 20 to 17 shows frames 0 to 3,
          // and timer 16 and 15 hold frame 3 (x 141).
          if (this.cells3[i].timer > 16) {
            int sec = 20 - this.cells3[i].timer;
            drawImageSubClipped(x, y, this.cardImages[1], sec * 47, 0, 47, 42);
          } else if ((this.cells3[i].timer > 14) && (this.cells3[i].timer <= 16)) {
            drawImageBounded(x, y, this.cardImages[1], 141, 0, 47, 42, 127);
          }
          if (this.cells3[i].timer == 18) {
            drawImageSubClipped(x + 6, y - 6, this.cardImages[4], 0, 0, 36, 41);
          } else if (this.cells3[i].timer == 17) {
            drawImageSubClipped(x + 6, y - 21, this.cardImages[4], 36, 0, 36, 41);
          } else if ((this.cells3[i].timer > 12) && (this.cells3[i].timer < 17)) {
            // For timer 16 down to 13, sec runs from 1 to 4. The sprite moves 4 pixels up and left
            // per step, alternates between its two 36-pixel frames, and the last argument falls
            // from 223 to 127.
            int sec = 17 - this.cells3[i].timer;
            drawImageBounded(x + 6 - (sec * 4), y - 21 - (sec * 4), this.cardImages[4], (sec % 2)
                * 36, 0, 36, 41, 255 - (sec * 32));
          }
        }
      }
      if ((this.cells3[i].kind == KIND_I)) {
        int sec = min(4, this.cells3[i].timer / 40);
        if (this.ammoCount == 1) {
          drawImageSubClipped(x - 20, y + 28, this.cardImages[8], sec * 30, 0, 30, 27);
        } else if (this.ammoCount == 2) {
          drawImageSubClipped(x - 10, y + 28, this.cardImages[10], sec * 34, 0, 34, 18);
        }
      }
      if ((this.screenId != 27) || (this.phase3 != CHAPTER_FINAL)
          || (this.blinkTarget != 22)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImageSubClipped(x - 13, y - 5, this.spriteSheet[0], (i + 3) * 13, 0, 13, 13);
      }
    }
    if (this.actionSide == 0) {
      if (this.ammoCount == 0) {
        int x = 42 + 60 * this.actionPhase;

        int y = 154;
        if (this.activeSlot == 4) {
          drawImageClipped(this.cardImages[4], x + 12, y);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.cardImages[5], x, y);
        } else if ((this.activeSlot == 2) || (this.activeSlot == 1)) {
          drawImageClipped(this.cardImages[6], x, y);
        }
      } else if (this.ammoCount == 1) {
        int x = 22 + 60 * this.actionPhase;

        int y = 100;
        if (this.activeSlot == 4) {
          drawImageClipped(this.cardImages[4], x, y + 5);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.cardImages[5], x, y + 25);
        } else if (this.activeSlot == 2) {
          drawImageClipped(this.cardImages[6], x, y + 45);
        } else if (this.activeSlot == 1) {
          drawImageClipped(this.cardImages[7], x, y + 65);
        }
      } else if (this.ammoCount == 2) {
        int x = 22 + 60 * this.actionPhase;

        int y = 100;
        if (this.activeSlot == 4) {
          drawImageClipped(this.cardImages[6], x, y + 5);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.cardImages[7], x, y + 25);
        } else if (this.activeSlot == 2) {
          drawImageClipped(this.cardImages[8], x, y + 45);
        } else if (this.activeSlot == 1) {
          drawImageClipped(this.cardImages[9], x, y + 65);
        }
      }
    } else if (this.actionSide == 1) {
      if (this.ammoCount == 0) {
        int x = 64 + 60 * this.actionPhase;

        int y = 150;
        if (this.activeSlot == 4) {
          drawImageClipped(this.cardImages[8], x, y);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.cardImages[9], x - 2, y + 2);
        } else if (this.activeSlot == 2) {
          drawImageClipped(this.cardImages[8], x, y);
          drawImageClipped(this.cardImages[10], x, y + 20);
        } else if (this.activeSlot == 1) {
          drawImageClipped(this.cardImages[8], x, y);
          drawImageClipped(this.cardImages[10], x, y + 40);
        }
      } else if (this.ammoCount == 1) {
        int x = 64 + 60 * this.actionPhase;

        int y = 150;
        if (this.activeSlot == 4) {
          drawImageClipped(this.cardImages[9], x, y);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.cardImages[10], x - 2, y + 2);
        } else if (this.activeSlot == 2) {
          drawImageClipped(this.cardImages[9], x - 4, y + 4);
          drawImageClipped(this.cardImages[3], x, y + 20);
        } else if (this.activeSlot == 1) {
          drawImageClipped(this.cardImages[9], x - 4, y + 4);
          drawImageClipped(this.cardImages[3], x, y + 40);
        }
      } else if (this.ammoCount == 2) {
        int x = 54 + 60 * this.actionPhase;
        int y = 150;
        if (this.activeSlot == 4) {
          drawImageSubClipped(x, y, this.cardImages[5], 0, 0, 43, 39);
        } else if (this.activeSlot == 3) {
          drawImageSubClipped(x, y, this.cardImages[5], 43, 0, 43, 39);
        } else if (this.activeSlot == 2) {
          drawImageSubClipped(x, y, this.cardImages[5], 86, 0, 43, 39);
        } else if (this.activeSlot == 1) {
          drawImageSubClipped(x, y, this.cardImages[5], 129, 0, 43, 39);
        }
      }
    }
    // The energy gauge is hidden only when screen 27, CHAPTER_FINAL and blinkTarget 23 all hold
    // and actionDelay2 % 4 is 2 or 3. It therefore flashes on a four-tick cycle.
    if ((this.screenId != 27) || (this.phase3 != CHAPTER_FINAL)
        || (this.blinkTarget != 23)
        || ((this.actionDelay2 % 4) <= 1)) {
      drawImageSubClipped(36, 221, this.effectImages2[1], this.ammoCount * 22, 0, 22, 23);
      drawImageClipped(this.effectImages2[2], 57, 231);
      // The multiply comes before the divide so integer division keeps precision. For example,
      // battleRound 50 and energyMax 200 give a 32-pixel bar. energyMax must not be zero.
      int w = 130 * this.battleRound / this.energyMax;
      if (w > 0) {
        setInkColor(248, 96, 0);
        fillRect(59, 233, w, 1);
        setInkColor(248, 184, 0);
        fillRect(59, 234, w, 1);
        setInkColor(248, 240, 64);
        fillRect(59, 235, w, 2);
      }
    }
    drawImageClipped(this.effectImages2[0], 35, 243);
    for (int i = 0; i < 3; i++) {
      drawImageSubClipped(50 + (i * 54), 254, this.effectImages2[3], i * 30, 0, 30, 30);
      // ammoCount (0 to 2) selects the 19-pixel frame. The same indexing appears wherever
      // ammoCount multiplies a source x.
      drawImageSubClipped(45 + (i * 54), 263, this.effectImages2[4], this.ammoCount * 19, 0, 19, 20);
      drawDigitsSmall(70 + (i * 54), 273, this.stock[i]);
      drawImageSubClipped(81 + (i * 54), 253, this.spriteSheet[22], 0, 0, 7, 32);
      // The cooldown bar grows upward from y 283, at most 28 pixels when cooldowns[i] equals
      // bonus. For example, 10 * 28 / 40 = 7. bonus must not be zero.
      int h = this.cooldowns[i] * 28 / this.bonus;
      if (h > 0) {
        setInkColor(255, 30, 0);
        fillRect(83 + (i * 54), 283 - h, 3, h);
      }
      if ((this.screenId != 27) || (this.phase3 != CHAPTER_FINAL)
          || (this.blinkTarget != 24)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImageSubClipped(42 + (i * 54), 246, this.spriteSheet[0], (i + 6) * 13, 0, 13, 13);
      }
    }
    drawHud();
    // The selection menu is painted last, over the HUD, and only during the first 40 ticks.
    if (this.elapsedTicks < 40L) {
      drawSelectionMenu();
    }

  }

  void paintPlayField() {
    // Maps a unit's icon index to the image used from iconImages.
    int[] iconMap = {
        0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9, 11, 5, 10, 7, 8, 2
    };
    drawImageAt(this.backgroundImage2, 0, 0);
    drawImageAt(this.bottomBackground, 0, 160);
    // 3 rows x 3 columns of units, drawn from the last slot to the first.
    for (int col = 8; col >= 0; col--) {
      if (this.units[col].action != this.STATE_EMPTY) {
        int cellX = 31 + (col % 3) * 61;
        int cellY = 64 - (col / 3) * 30;
        drawImageClippedSized(this.iconImages[36], cellX + 25, cellY + 66, 192);
        drawImageClipped(this.iconImages[34], cellX + 28, cellY + 49);
        drawImageClipped(this.iconImages[33], cellX + 26, cellY + 35);
        if ((this.units[col].action == this.ACTION_ATTACK)
            || (this.units[col].action == this.ACTION_HEAL)
            || (this.units[col].action == this.KIND_F)) {
          drawImageSubClipped(cellX + 29, cellY + 9, this.iconImages[32], 25, 0, 25, 26);
        } else if (this.units[col].action == this.KIND_C) {
          drawImageSubClipped(cellX + 29, cellY + 9, this.iconImages[32], 0, 0, 25, 26);
        } else {
          drawImageSubClipped(cellX + 29, cellY + 9, this.iconImages[32], 50, 0, 25, 26);
        }
        // The mapped icon also indexes badgeOffsetsX and badgeOffsetsY, which nudge each icon into
        // place.
        int icon = iconMap[this.units[col].iconIndex];
        drawImageClipped(this.iconImages[icon], cellX + 26 + this.badgeOffsetsX[icon], (cellY
                + 9) + this.badgeOffsetsY[icon]);
        if (this.units[col].hasFlag == 1) {
          int u = seedMod(2);
          drawImageSubClipped(cellX + 48, cellY + 2, this.spriteSheet[21], u * 11, 0, 11, 10);
        }

        drawImageClipped(this.spriteSheet[1], cellX, cellY + 30);
        int r = this.formationIndex;
        // slots[0] must be 0 to 2. It picks one of the three tiles in the current formation row.
        drawFrameCentered(cellX, cellY + 34, this.gridTiles[r][this.units[col].slots[0]],
            this.units[col].frames[0], 36, 36);
        
        if (this.units[col].action == this.ACTION_SLASH) {
          int u = seedMod(2);
            drawImageSubClipped(cellX + 16, cellY + 9, this.spriteSheet[18], u * 51, 0, 51, 18);
        } else if (this.units[col].action == this.ACTION_CHARGE) {
          // The timer counts down from 20, so the label rises one pixel per tick. For example,
          // timer 15 draws it 5 pixels above cellY + 9.
          drawImageSubClipped(cellX + 25, cellY + 9 - (20 - this.units[col].timer), this.spriteSheet[4],
              123, 0, 41, 13);
        } else if (this.units[col].action == this.ACTION_HEAL) {
          drawImageSubClipped(cellX + 25, cellY + 9 - (20 - this.units[col].timer), this.spriteSheet[4],
              0, 0, 41, 13);
        }
          
       
        drawImageClipped(this.spriteSheet[3], cellX + 24, cellY - 6);
        // In mode 1 the health bar is replaced by a flicker between a sprite and a green fill.
        if (this.player.mode == 1) {
          int u = seedMod(2);
          if (u != 0) {
            drawImageClipped(this.spriteSheet[9], cellX + 23, cellY - 7);
          } else {
            setInkColor(182, 255, 170);
            fillRect(cellX + 26, cellY - 4, 30, 2);
            setInkColor(0, 248, 47);
            fillRect(cellX + 26, cellY - 2, 30, 1);
            setInkColor(0, 182, 170);
            fillRect(cellX + 26, cellY - 1, 30, 1);
          }
        } else {
          // This is the missing share of a 30-pixel bar, drawn in red. For example, 20 of 40 hp
          // gives 30 - 15 = 15 pixels. At full health it is 0 and nothing is drawn. maxHp must not
          // be zero.
          int hp = 30 - (30 * this.units[col].hp[0] / this.units[col].maxHp);
          if (hp > 0) {
            setInkColor(255, 30, 0);
            fillRect(cellX + 26, cellY - 4, hp, 2);
            setInkColor(219, 0, 0);
            fillRect(cellX + 26, cellY - 2, hp, 1);
            setInkColor(182, 0, 0);
            fillRect(cellX + 26, cellY - 1, hp, 1);
          }
        }

      }
    }
    for (int k = 0; k < 3; k++) {
      int x = 30 + (k * 61);

      int y = 64;
      // On screen 28 these markers flash like the ones in paintPhaseOne, keyed by blinkTarget 25
      // to 28.
      if ((this.screenId != 28) || (this.phase3 != CHAPTER_FINAL)
          || (this.blinkTarget != 25)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImageSubClipped(x, y, this.spriteSheet[0], k * 13, 0, 13, 13);
      }
    }
    for (int k = 0; k < 3; k++) {
      int x = 30 + (k * 61);

      int y = 232;
      if ((this.screenId != 28) || (this.phase3 != CHAPTER_FINAL)
          || (this.blinkTarget != 28)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImageSubClipped(x, y, this.spriteSheet[0], 78 + (k * 13), 0, 13, 13);
      }
    }
    
    // Enemy slots use only the column from their index. The vertical position comes from offsetY,
    // so up to 30 enemies can share the three columns.
    for (int col = 29; col >= 0; col--) {
      if (this.enemies[col].kind != this.SLOT_FREE) {

        int cellX = 31 + (col % 3) * 61;
        int cellY = 74 + this.enemies[col].offsetY;
        drawImageClippedSized(this.iconImages[36], cellX + 25, cellY + 66, 192);
        // KIND_K enemies get an animated base: 20-pixel frames chosen by animIndex.
        if (this.enemies[col].kind == KIND_K) {
          drawImageSubClipped(cellX + 30, cellY + 49, this.iconImages[35], this.enemies[col].animIndex
              * 20, 0, 20, 25);
        } else {
          drawImageClipped(this.iconImages[34], cellX + 28, cellY + 49);
        }
        drawImageClipped(this.iconImages[33], cellX + 26, cellY + 35);
        if ((this.enemies[col].kind == KIND_O) || (this.enemies[col].kind == KIND_N)) {
          drawImageSubClipped(cellX + 29, cellY + 9, this.iconImages[32], 50, 0, 25, 26);
        } else {
          drawImageSubClipped(cellX + 29, cellY + 9, this.iconImages[32], 25, 0, 25, 26);
        }

        int icon = iconMap[this.enemies[col].iconIndex];
        drawImageClipped(this.iconImages[icon], cellX + 26 + this.badgeOffsetsX[icon], (cellY
                + 9) + this.badgeOffsetsY[icon]);
        if (this.enemies[col].hasFlag == 1) {
          int u = seedMod(2);
          drawImageSubClipped(cellX + 48, cellY + 2, this.spriteSheet[21], u * 11, 0, 11, 10);
        }

        int x = this.enemies[col].cellIndex;
        int add = this.enemies[col].frame;
        // The per-tile dropX and dropY offsets shift the frame so that each tile lines up with the
        // badge.
        drawFrameCentered(cellX + 25 + this.dropX[this.gridTiles[this.formationIndex][x]], (cellY
                + 9) + this.dropY[this.gridTiles[this.formationIndex][x]],
            this.gridTiles[this.formationIndex][x], add, 0, 0);
        if (this.enemies[col].kind == KIND_L) {
          drawImageSubClipped(cellX + 25, cellY + 9 - (20 - this.enemies[col].timer), this.spriteSheet[4], 0,
              0, 41, 13);
        } else if (this.enemies[col].kind == KIND_M) {
          drawImageSubClipped(cellX + 25, cellY + 9 - (20 - this.enemies[col].timer), this.spriteSheet[4], 41,
              0, 41, 13);
        } else if (this.enemies[col].kind == KIND_N) {
          drawImageSubClipped(cellX + 25, cellY + 9 - (20 - this.enemies[col].timer), this.spriteSheet[4], 82,
              0, 41, 13);
        } else if (this.enemies[col].kind == KIND_O) {
          drawImageSubClipped(cellX + 25, cellY + 9 - (20 - this.enemies[col].timer), this.spriteSheet[4], 123,
              0, 41, 13);
        }

      }
    }
    // This detail panel shows the unit at actionPhase, so actionPhase must be a valid index into
    // units (0 to 8).
    if (this.actionFlags == 1) {
      drawImageClipped(this.effectImages2[0], 35, 83);
      drawImageClipped(this.spriteSheet[3], 42, 133);
      if (this.player.mode == 1) {
        int u = seedMod(2);
        if (u != 0) {
          drawImageClipped(this.spriteSheet[9], 41, 132);
        } else {
          setInkColor(182, 255, 170);
          fillRect(44, 135, 30, 2);
          setInkColor(0, 248, 47);
          fillRect(44, 137, 30, 1);
          setInkColor(0, 182, 170);
          fillRect(44, 138, 30, 1);
        }
      } else {
        int hp = 30 - (30 * this.units[this.actionPhase].hp[0] / this.units[this.actionPhase].maxHp);
        if (hp > 0) {
          setInkColor(255, 30, 0);
          fillRect(44, 135, hp, 2);
          setInkColor(255, 30, 0);
          fillRect(44, 137, hp, 1);
          setInkColor(255, 30, 0);
          fillRect(44, 138, hp, 1);
        }
      }

      drawFrameCentered(42, 95, this.gridTiles[this.formationIndex][this.units[this.actionPhase].slots[0]],
          this.units[this.actionPhase].frames[0], 36, 36);
      // These are the three tiles of the current formation row, drawn at rest (frame 0).
      drawFrameCentered(90, 99, this.gridTiles[this.formationIndex][0], 0, 36, 36);
      drawFrameCentered(129, 99, this.gridTiles[this.formationIndex][1], 0, 36, 36);
      drawFrameCentered(167, 99, this.gridTiles[this.formationIndex][2], 0, 36, 36);
      if ((this.screenId != 28) || (this.phase3 != CHAPTER_FINAL)
          || (this.blinkTarget != 26)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImageSubClipped(88, 90, this.spriteSheet[0], 0, 0, 13, 13);
        drawImageSubClipped(127, 90, this.spriteSheet[0], 13, 0, 13, 13);
        drawImageSubClipped(165, 90, this.spriteSheet[0], 26, 0, 13, 13);
      }
      if ((this.screenId != 28) || (this.phase3 != CHAPTER_FINAL)
          || (this.blinkTarget != 27)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImageSubClipped(88, 135, this.spriteSheet[0], 39, 0, 13, 13);
        drawImageSubClipped(127, 135, this.spriteSheet[0], 52, 0, 13, 13);
        drawImageSubClipped(165, 135, this.spriteSheet[0], 65, 0, 13, 13);
      }
      // Highlights are drawn off screen 28, when actionFlags is not positive, or when phase3
      // equals KIND_Q.
      if ((this.screenId != 28) || (this.actionFlags <= 0) || (this.phase3 == this.KIND_Q)) {
        if (this.pageOffset == 1) {
          if (this.selectedIndex2 >= 0) {
            drawImageSubClipped(89 + this.selectedIndex2 * 39, 97, this.effectImages2[1],
                this.bannerIds[0] * 38, 0, 38, 27);
          }
        } else if (this.pageOffset == 2) {
          if (this.bannerFrame >= 0) {
            drawImageSubClipped(89 + this.selectedIndex2 * 39, 97, this.effectImages2[1], 0, 0, 38,
                27);
            // bannerFrame runs across three columns and then down rows 22 pixels apart. For
            // example, 4 gives column 1 (x 128), row 1 (y 153).
            drawImageSubClipped(89 + (this.bannerFrame % 3) * 39, 131 + (this.bannerFrame / 3)
                * 22, this.effectImages2[1], this.bannerIds[0] * 38, 0, 38, 27);
          }
        }
      }
    }
    drawHud();
    if (this.elapsedTicks < 40L) {
      drawSelectionMenu();
    }

  }

}
