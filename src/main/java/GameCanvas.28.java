import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
   int cellCount = 341;
   int firstGroupEnd = 160;
   int baseHeight = 170;
   int centerY = 180;
   public static final byte MODE_PLAY = 21;
   public static final byte STATE_MENU = 33;
   public static final byte STATE_OVER = 50;
   byte bottomDigit = 1;
   byte spin = 3;
   byte effectFrameBase = 1;
   byte faceFrameC = 4;
   byte spriteFrameBlock = 5;
   byte KIND_GOLEM = 23;
   byte KIND_WARRIOR = 1;
   byte ACTION_HEAL = 6;
   byte ACTION_CHARGE = 9;
   byte SLOT_FREE = 0;
   byte KIND_K = 4;
   byte KIND_REPAIR = 5;
   byte KIND_M = 7;
   byte KIND_N = 8;
   byte KIND_O = 9;
   byte DIR_UP = 2;
   byte KIND_Q = 17;
   byte CHAPTER_FINAL = 18;
   byte ACTION_MOVE2 = 1;
   byte EVT_HARVEST = 22;
   /**
    * Twelve rows of three indices into barImages (0..11), chosen by formationIndex and then by a
    * slot 0..2. Neighbouring rows differ in one entry.
    */
   short[][] gridTiles = {{0, 1, 2}, {0, 1, 5}, {0, 4, 5}, {3, 4, 5}, {3, 4, 8}, {3, 7, 8}, {6, 7, 8}, {6, 7, 11},
         {6, 10, 11}, {9, 10, 11}, {9, 10, 2}, {9, 1, 2}};
   Hero player2 = new Hero();
   PlayerState player = new PlayerState();
   long elapsedTicks;
   long lastTime;
   int screenWidth;
   int screenHeight;
   int centerX;
   int centerY2;
   int choiceCount;
   String[] battleLabels = new String[16];
   int lineCount;
   String[] labels2 = new String[16];
   String[] infoLines = new String[8];
   int menuIndex;
   int cursorIndex;
   int pageOffset;
   int fadeStep;
   int screenId;
   Image backgroundImage2;
   Image bottomBackground;
   Image[] spriteSheet = new Image[26];
   Image[] effectImages2 = new Image[14];
   Image[] barImages = new Image[12];
   Image menuImage;
   Image frameImage;
   Image cursorImage3;
   int phase3;
   boolean active;
   Image[] uiImages = new Image[18];
   int formationIndex;
   int frameCounter;
   int selectedIndex2;
   int hoverIndex2;
   int actionFlags;
   int actionPhase;
   int actionDelay2;
   int activeSlot;
   int[] highlightFrame = new int[3];
   int[] itemOrder = new int[256];
   short cardCount;
   short actionType;
   short columnCount;
   boolean ready;
   int blinkTarget;
   Hero[] units = new Hero[9];
   Cell[] cells3 = new Cell[9];
   Item[] itemTable = new Item[itemTotal];
   int lineHeight = 18;
   int auxValue;

class Record {
   short kind;
   short agility;
   short cost;
   short height;
   short animSpeed;
   short critChance;
   short area;
   short fame;
   short duration;
}

class Cell2 {
   short col;
   short row;
   short count;
}

class BattleState {
   int rows;
   int cols;
   int hash;
   int seed;
   int bits;
   int cursor;
   int[] resources = new int[7];
   int[] history = new int[21];
}

   void drawBuyDialog() {
      String priceText = "";
      String emptyText = "";
      // The dialog is 165 px wide and centred horizontally.
      int left = (this.screenWidth - 165) / 2;
      int top = this.centerY2 - 78;
      this.drawImageCentered(this.uiImages[3]);
      this.setInkColor(0, 0, 0);
      if (this.menuIndex == 0) {
         this.drawText("要购买吗？", left + 16, top + 20, 20);
      } else {
         this.drawText("要贩卖吗？", left + 16, top + 20, 20);
      }

      this.setInkColor(0, 30, 255);
      // itemOrder maps a visible position (page start plus cursor) to an itemTable index, so both
      // must stay within the filled part of itemOrder.
      int item = this.itemOrder[this.pageOffset + this.cursorIndex];
      this.drawTile(this.itemTable[item].icon, left + 16, top + 40);
      this.drawText(this.itemTable[item].name, left + 38, top + 43, 20);
      this.setInkColor(0, 0, 0);
      // centerY is 180, so items below index 160 are priced in money and the rest in points. The
      // same test picks the balance shown and the price format.
      if (item < this.centerY - 20) {
         this.drawText("所持金额: ", left + 16, top + 62, 20);
         this.drawText("" + this.player2.money + "元", left + 90, top + 62, 20);
         this.drawText("所持数量: " + this.countItem(item) + "个", left + 16, top + 78, 20);
         if (this.menuIndex == 0) {
            priceText = this.formatMoney(priceText, this.itemTable[item].price * this.fadeStep);
         } else {
            // Selling halves the total here: price 5 with quantity 3 sells for 15 / 2 = 7. The
            // points branch below halves the unit price first instead, giving 5 / 2 * 3 = 6.
            priceText = this.formatMoney(priceText, this.itemTable[item].price * this.fadeStep / 2);
         }

         this.drawText("价格:" + priceText, left + 16, top + 94, 20);
      } else {
         this.drawText("所有金币: " + this.player2.points + "金币", left + 16, top + 62, 20);
         this.drawText("所有数量: " + this.countItem(item) + "个", left + 16, top + 78, 20);
         if (this.menuIndex == 0) {
            priceText = "价格: " + this.itemTable[item].price * this.fadeStep + "金币";
         } else {
            priceText = "价格: " + this.itemTable[item].price / 2 * this.fadeStep + "金币";
         }

         this.drawText(priceText, left + 16, top + 94, 20);
      }

      // The quantity spinner appears only when buying with actionType 1 or 3, or when selling an
      // item below 50 or from 160 to 169. The price is still multiplied by fadeStep in every case.
      if (this.menuIndex == 0 && (this.actionType == 1 || this.actionType == 3) || this.menuIndex == 1 && (item < 50 || item >= this.firstGroupEnd && item < this.baseHeight)) {
         this.drawText("数量:", left + 16, top + 110, 20);
         this.setInkColor(106, 60, 22);
         this.fillRect(left + 60, top + 111, 22, 12);
         this.drawDigitsTiny(left + 81, top + 113, this.fadeStep);
         this.drawImageFlipped(this.uiImages[8], left + 83, top + 110, 0, this.spin, 0, 0);
         this.drawImageFlipped(this.uiImages[8], left + 83, top + 117, 0, this.bottomDigit, 0, 0);
      }

      this.drawImageSubClipped(this.centerX + 37, top + 130, this.uiImages[5], 72, 0, 36, 13);
      this.drawImageSubClipped(this.centerX - 15, top + 130, this.uiImages[5], 108, 0, 36, 13);
   }

   void drawItemGrid() {
      int left = (this.screenWidth - 174) / 2;
      int top = (this.screenHeight - 210) / 2;
      this.drawImageClipped(this.menuImage, left, top);
      int slot;
      int offset;
      if (this.menuIndex == 0) {
         // Pages hold 24 slots, 6 per row, 22 px across and 21 px down. The second bound stops at
         // status entry 131, so the last page may be partial. Status 0 draws a placeholder and 1
         // draws the icon from itemTable starting at index centerY (180). Any other value leaves
         // the slot empty.
         for(slot = 0; slot < 24 && slot < 132 - this.pageOffset; ++slot) {
            if (this.player2.status[this.pageOffset + slot] == 0) {
               this.drawImageSubClipped(left + 15 + slot % 6 * 22, top + 21 + slot / 6 * 21, this.uiImages[6], 16, 0, 16, 18);
            } else if (this.player2.status[this.pageOffset + slot] == 1) {
               this.drawTile(this.itemTable[this.centerY + this.pageOffset + slot].icon, left + 15 + slot % 6 * 22, top + 20 + slot / 6 * 21);
            }
         }
      } else {
         // Only the first cardCount entries of itemOrder are listed.
         for(slot = 0; slot < 24 && this.pageOffset + slot < this.cardCount; ++slot) {
            this.drawTile(this.itemTable[this.itemOrder[this.pageOffset + slot]].icon, left + 15 + slot % 6 * 22, top + 20 + slot / 6 * 21);
         }
      }

      // seedMod(2) picks cursor frame 0 or 1, at source x 21 or 42.
      int blink = this.seedMod(2);
      this.drawImageSubClipped(left + this.cursorIndex % 6 * 22 + 14, top + this.cursorIndex / 6 * 21 + 19, this.cursorImage3, 21 + 21 * blink, 0, 21, 21);
      // scrollbar thumb position
      if (this.menuIndex == 0) {
         // The owned list has 132 entries, which is 22 rows of 6, so the last row, index 21, puts
         // the thumb 72 px down. Row 10 gives 72 * 10 / 21 = 34.
         offset = 72 * ((this.pageOffset + this.cursorIndex) / 6) / 21;
         this.drawImageClipped(this.frameImage, left + 149, top + 20 + offset);
      } else if (this.cardCount > 24) {
         // The divisor is the last row index of the list. The cardCount > 24 guard keeps it at
         // least 4 (25 cards give 24 / 6), so it is never zero. With 30 cards and the cursor on
         // entry 29, the thumb sits 72 * 4 / 4 = 72 px down.
         offset = 72 * ((this.pageOffset + this.cursorIndex) / 6) / ((this.cardCount - 1) / 6);
         this.drawImageClipped(this.frameImage, left + 149, top + 20 + offset);
      }

      this.setInkColor(0, 30, 255);
      if (this.infoLines[2] != null) {
         this.drawText(this.infoLines[2], left + 14, top + 108, 20);
      }

      this.setInkColor(109, 0, 0);
      if (this.infoLines[3] != null) {
         // Anchor 24 is TOP|RIGHT in MIDP's Graphics constants, against TOP|LEFT (20) elsewhere,
         // so this text ends at left + 150.
         this.drawText(this.infoLines[3], left + 150, top + 108, 24);
      }

      this.setInkColor(0, 0, 0);

      for(offset = 0; offset < this.choiceCount; ++offset) {
         this.drawText(this.infoLines[offset], left + 16, top + 122 + offset * 16, 20);
      }

      this.drawImageSubClipped(left + 142, top + 192, this.uiImages[5], 72, 0, 36, 13);
      this.drawImageSubClipped(this.centerX - 15, top + 192, this.uiImages[5], 108, 0, 36, 13);
   }

   void drawInnDialog() {
      // Indexed by player2.innLevel, so innLevel must stay within 0..4.
      int[] prices = new int[]{220, 330, 560, 780, 1000};
      int left = (this.screenWidth - 165) / 2;
      int top = this.centerY2 - 57;
      this.drawImageCentered(this.uiImages[3]);
      this.setInkColor(0, 0, 0);
      this.drawText("要休息吗？ ", left + 24, top + 12, 20);
      this.setInkColor(0, 0, 0);
      this.drawText("价格: " + prices[this.player2.innLevel] + "元", left + 16, top + 48, 20);
      // menuIndex 0 highlights 是 and 1 highlights 否. The unselected choice is drawn grey.
      if (this.menuIndex == 0) {
         this.setInkColor(189, 117, 24);
         this.fillRect(this.centerX - 50, top + 78, 40, 16);
         this.setInkColor(255, 255, 255);
      } else {
         this.setInkColor(133, 133, 133);
      }

      this.drawText("是", this.centerX - 36, top + 78, 20);
      if (this.menuIndex == 1) {
         this.setInkColor(189, 117, 24);
         this.fillRect(this.centerX + 10, top + 78, 40, 16);
         this.setInkColor(255, 255, 255);
      } else {
         this.setInkColor(127, 127, 127);
      }

      this.drawText("否", this.centerX + 14, top + 78, 20);
   }

   void drawPromotionDialog() {
      String message = "";
      int left = (this.screenWidth - 165) / 2;
      int top = this.centerY2 - 57;
      this.drawImageCentered(this.uiImages[3]);
      this.setInkColor(0, 0, 0);
      // Each job step needs five more levels and costs requiredLevel squared times 3/4 in points,
      // truncated. For example, jobIndex 2 needs level 15 and 225 * 3 / 4 = 168 points.
      int requiredLevel = (this.player2.jobIndex + 1) * 5;
      // Job 14 is the last one. jobTitles is read at jobIndex + 1 only below 14, so it needs
      // entries up to index 14.
      if (this.player2.jobIndex == 14) {
         // The first line sits one lineHeight above top so the wrapped message can start at top.
         this.drawText("对不起.", left + 24, top - this.lineHeight, 20);
         this.drawText("不能在升职.", left + 24, top, 20);
      } else if (this.player2.level < requiredLevel) {
         this.drawText("对不起.", left + 24, top - this.lineHeight, 20);
         message = "以 " + this.jobTitles[this.player2.jobIndex + 1] + " 升职条件，等级不足";
      } else if (this.player2.points < requiredLevel * requiredLevel * 3 / 4) {
         this.drawText("对不起.", left + 24, top - this.lineHeight, 20);
         message = "以 " + this.jobTitles[this.player2.jobIndex + 1] + " 升职条件，金币不足";
      } else {
         message = "完成了" + this.jobTitles[this.player2.jobIndex + 1] + " 升职条件？";
      }

      this.wrapText(message, 170);
      int line;
      // Repeats the three checks above, so the requirement lines appear only when the promotion
      // can go ahead.
      if (this.player2.jobIndex < 14 && this.player2.level >= requiredLevel && this.player2.points >= requiredLevel * requiredLevel * 3 / 4) {
         for(line = 0; line < this.lineCount; ++line) {
            this.drawText(this.labels2[line], left + 24, top + line * this.lineHeight, 20);
         }

         this.setInkColor(0, 30, 255);
         this.drawText("等级: " + requiredLevel + "级", left + 36, top + 20 + this.lineCount * this.lineHeight, 20);
         this.drawText("金币: " + requiredLevel * requiredLevel * 3 / 4 + "金币", left + 36, top + 50 + this.lineCount * this.lineHeight, 20);
      } else {
         for(line = 0; line < this.lineCount; ++line) {
            this.drawText(this.labels2[line], left + 24, top + line * this.lineHeight, 20);
         }
      }

      this.drawImageSubClipped(left + 75, top + 101, this.uiImages[5], 108, 0, 36, 13);
   }

   void drawBattleScreen() {
      this.drawImageAt(this.backgroundImage2, 0, 0);
      this.drawImageAt(this.bottomBackground, 0, 160);
      this.drawUnitPanels();

      int cell;
      // Cells form a 3 by 3 grid, 49 px across and 47 px down. Only the first columnCount of the
      // nine are drawn, so columnCount must not exceed 9.
      for(cell = 0; cell < this.columnCount; ++cell) {
         if (this.cells3[cell].base == this.SLOT_FREE) {
            // actionDelay2 % 4 < 2 shows the marked element on two ticks of every four, which
            // makes it blink. The same test recurs for each blinkTarget.
            if (this.screenId == 24 && this.phase3 == this.CHAPTER_FINAL && this.blinkTarget == 4 && this.actionDelay2 % 4 < 2) {
               this.drawImageBounded(52 + cell % 3 * 49, 102 + cell / 3 * 47, this.effectImages2[0], 0, 0, 37, 41, 127);
            }
         } else {
            short cellTile = this.gridTiles[this.formationIndex][this.cells3[cell].cellMetaA];
            // Each barImages strip holds four equal frames side by side. Frame 3 is the one drawn
            // for ordinary cells.
            int cellWidth = this.imageWidth(this.barImages[cellTile]) / 4;
            int cellHeight = this.imageHeight(this.barImages[cellTile]);
            if (this.cells3[cell].base == this.KIND_M) {
               this.drawImageSubClipped(52 + cell % 3 * 49 + (37 - cellWidth) / 2, 102 + cell / 3 * 47 + 5, this.barImages[cellTile], this.cells3[cell].cellTileId * cellWidth, 0, cellWidth, cellHeight);
            } else if (this.cells3[cell].base == this.KIND_N) {
               if (this.cells3[cell].cellMetaB == 1) {
                  this.drawImageTransformed(52 + cell % 3 * 49 + (37 - cellWidth) / 2, 102 + cell / 3 * 47 + 5, this.barImages[cellTile], this.cells3[cell].cellTileId * cellWidth, 0, cellWidth, cellHeight, 0, 0, this.spriteFrameBlock, 0);
               } else if (this.cells3[cell].cellMetaB > 1) {
                  this.drawImageTransformed(52 + cell % 3 * 49 + (37 - cellWidth) / 2, 102 + cell / 3 * 47 + 5, this.barImages[cellTile], this.cells3[cell].cellTileId * cellWidth, 0, cellWidth, cellHeight, 0, 0, this.effectFrameBase + this.cells3[cell].cellTileId, 0);
               }
            } else {
               this.drawImageTransformed(52 + cell % 3 * 49 + (37 - cellWidth) / 2, 102 + cell / 3 * 47 + 5, this.barImages[cellTile], 3 * cellWidth, 0, cellWidth, cellHeight, 0, 0, this.faceFrameC, 0);
            }

            if (this.cells3[cell].base == this.KIND_K) {
               // The overlay covers the cell from fillTop down, so it shrinks as cellX grows
               // toward cellMetaD, which must be non-zero. cellX 1 of 4 gives fillTop 10 and a 31
               // px overlay.
               int fillTop = 41 * this.cells3[cell].cellX / this.cells3[cell].cellMetaD;
               this.drawImageBounded(52 + cell % 3 * 49, 102 + cell / 3 * 47 + fillTop, this.effectImages2[0], this.cells3[cell].cellTileId * 37, fillTop, 37, 41 - fillTop, 127);
            } else if (this.cells3[cell].base == this.KIND_REPAIR && this.cells3[cell].cellX % 2 == 0) {
               this.drawImageBounded(52 + cell % 3 * 49, 102 + cell / 3 * 47, this.effectImages2[0], this.cells3[cell].cellTileId * 37, 0, 37, 41, 127);
            } else if (this.cells3[cell].base == this.KIND_M && this.cells3[cell].cellX > 0) {
               this.drawImageSubClipped(54 + cell % 3 * 49, 102 + cell / 3 * 47 + 5, this.spriteSheet[14], this.cells3[cell].cellX % 3 * 32, 0, 32, 34);
            } else if (this.cells3[cell].base == this.KIND_O) {
               // 20 - (10 - cellX) equals 10 + cellX, so cellX 0 draws 10 px down and cellX 10
               // draws 20 px down.
               this.drawImageSubClipped(54 + cell % 3 * 49, 102 + cell / 3 * 47 + 20 - (10 - this.cells3[cell].cellX), this.spriteSheet[4], 123, 0, 41, 13);
            }
         }
      }

      // Used cells get 13 px labels from spriteSheet[0] frames 0..8, and the rest get a filler
      // image.
      for(cell = 0; cell < 9; ++cell) {
         if (cell < this.columnCount) {
            this.drawImageSubClipped(45 + cell % 3 * 49, 97 + cell / 3 * 48, this.spriteSheet[0], cell * 13, 0, 13, 13);
         } else {
            this.drawImageClipped(this.effectImages2[1], 52 + cell % 3 * 49, 103 + cell / 3 * 48);
         }
      }

      if (this.screenId == 24 && this.phase3 == this.CHAPTER_FINAL && this.blinkTarget == 1) {
         if (this.actionDelay2 % 4 < 2) {
            this.drawImageSubClipped(43, 248, this.spriteSheet[0], 117, 0, 13, 13);
            this.drawImageSubClipped(58, 258, this.spriteSheet[13], 23 * this.frameCounter, 0, 23, 20);
         }

         if (this.actionDelay2 % 4 == 3) {
            // frameCounter cycles 0, 1, 2, stepping once every four ticks and only while this
            // blink is active. The centre strip frame below also reads it.
            ++this.frameCounter;
            if (this.frameCounter > 2) {
               this.frameCounter = 0;
            }
         }
      } else {
         this.drawImageSubClipped(43, 248, this.spriteSheet[0], 117, 0, 13, 13);
         this.drawImageSubClipped(58, 258, this.spriteSheet[13], 23 * this.frameCounter, 0, 23, 20);
      }

      // tile is read before selectedIndex2 advances below, so a new value shows from the next
      // paint.
      short tile = this.gridTiles[this.formationIndex][this.selectedIndex2];
      int frameWidth = this.imageWidth(this.barImages[tile]) / 4;
      int frameHeight = this.imageHeight(this.barImages[tile]);
      if (this.screenId == 24 && this.phase3 == this.CHAPTER_FINAL && this.blinkTarget == 2) {
         if (this.actionDelay2 % 4 < 2) {
            this.drawImageSubClipped(149, 248, this.spriteSheet[0], 143, 0, 13, 13);
            this.drawImageTransformed(160 + (34 - frameWidth) / 2, 250, this.barImages[tile], 3 * frameWidth, 0, frameWidth, frameHeight, 0, 0, this.faceFrameC, 0);
         }

         if (this.actionDelay2 % 4 == 3) {
            ++this.selectedIndex2;
            if (this.selectedIndex2 > 2) {
               this.selectedIndex2 = 0;
            }
         }
      } else {
         this.drawImageSubClipped(149, 248, this.spriteSheet[0], 143, 0, 13, 13);
         this.drawImageTransformed(160 + (34 - frameWidth) / 2, 250, this.barImages[tile], 3 * frameWidth, 0, frameWidth, frameHeight, 0, 0, this.faceFrameC, 0);
      }

      if (this.screenId == 24 && this.phase3 == this.CHAPTER_FINAL && this.blinkTarget == 3) {
         if (this.actionDelay2 % 4 < 2) {
            this.drawImageSubClipped(97 + (46 - frameWidth) / 2, 253, this.barImages[tile], this.frameCounter * frameWidth, 0, frameWidth, frameHeight);
         }
      } else {
         this.drawImageSubClipped(97 + (46 - frameWidth) / 2, 253, this.barImages[tile], this.frameCounter * frameWidth, 0, frameWidth, frameHeight);
      }

      this.drawHud();
      // The selection menu overlays the battle only for the first 40 ticks.
      if (this.elapsedTicks < 40L) {
         this.drawSelectionMenu();
      }

   }

   void drawStatusPanel() {
      int x;
      int y;
      // The first six units sit in two rows of three (61 px across, 80 down). Units 6 to 8 share
      // one row at y 221 with 60 px spacing.
      for(int unit = 0; unit < 9; ++unit) {
         if (unit < 6) {
            x = 31 + unit % 3 * 61;
            y = 56 + unit / 3 * 80;
         } else {
            x = 30 + unit % 3 * 60;
            y = 221;
         }

         // Title index is status * 3 plus 0, 1 or 2 depending on kind. Units of any other kind get
         // no title.
         if (this.units[unit].kind == this.KIND_WARRIOR) {
            this.drawPanelTitle(x - 5, y + 30, this.units[unit].status * 3);
         } else if (this.units[unit].kind == this.ACTION_HEAL) {
            this.drawPanelTitle(x - 5, y + 30, this.units[unit].status * 3 + 1);
         } else if (this.units[unit].kind == this.ACTION_CHARGE) {
            this.drawPanelTitle(x - 5, y + 30, this.units[unit].status * 3 + 2);
         }
      }

      int slot;
      int barWidth;
      if ((this.actionFlags & 1) != 0) {
         this.drawImageClipped(this.effectImages2[0], 35, 83);
         this.drawImageClipped(this.spriteSheet[3], 42, 133);
         // In mode 1 the bar alternates between an image and a full green bar, chosen by
         // seedMod(2).
         if (this.player.mode == 1) {
            if (this.seedMod(2) != 0) {
               this.drawImageClipped(this.spriteSheet[9], 41, 132);
            } else {
               this.setInkColor(182, 255, 170);
               this.fillRect(44, 135, 30, 2);
               this.setInkColor(0, 248, 47);
               this.fillRect(44, 137, 30, 1);
               this.setInkColor(0, 182, 170);
               this.fillRect(44, 138, 30, 1);
            }
         } else {
            // Bar width is the share of points still missing. level[0] 10 of 40 gives 30 - 300 /
            // 40 = 23. The bar is skipped once level[0] reaches points, and points must be
            // non-zero.
            barWidth = 30 - 30 * this.units[this.actionPhase].level[0] / this.units[this.actionPhase].points;
            if (barWidth > 0) {
               this.setInkColor(255, 30, 0);
               this.fillRect(44, 135, barWidth, 2);
               this.setInkColor(219, 0, 0);
               this.fillRect(44, 137, barWidth, 1);
               this.setInkColor(182, 0, 0);
               this.fillRect(44, 138, barWidth, 1);
            }
         }

         // On screenId 25 with phase3 at CHAPTER_FINAL, blinkTarget 12 blinks the portrait, 13 the
         // top labels and 14 the lower labels. In other states they are always drawn.
         if (this.screenId != 25 || this.phase3 != this.CHAPTER_FINAL || this.blinkTarget != 12 || this.actionDelay2 % 4 <= 1) {
            this.drawFrameCentered(42, 95, this.gridTiles[this.formationIndex][this.units[this.actionPhase].tileSlots[0]], this.units[this.actionPhase].frames[0], 36, 36);
         }

         this.drawFrameCentered(90, 99, this.gridTiles[this.formationIndex][0], 0, 36, 36);
         this.drawFrameCentered(129, 99, this.gridTiles[this.formationIndex][1], 0, 36, 36);
         this.drawFrameCentered(167, 99, this.gridTiles[this.formationIndex][2], 0, 36, 36);
         if (this.screenId != 25 || this.phase3 != this.CHAPTER_FINAL || this.blinkTarget != 13 || this.actionDelay2 % 4 <= 1) {
            this.drawImageSubClipped(88, 90, this.spriteSheet[0], 0, 0, 13, 13);
            this.drawImageSubClipped(127, 90, this.spriteSheet[0], 13, 0, 13, 13);
            this.drawImageSubClipped(165, 90, this.spriteSheet[0], 26, 0, 13, 13);
         }

         if (this.screenId != 25 || this.phase3 != this.CHAPTER_FINAL || this.blinkTarget != 14 || this.actionDelay2 % 4 <= 1) {
            this.drawImageSubClipped(88, 135, this.spriteSheet[0], 39, 0, 13, 13);
            this.drawImageSubClipped(127, 135, this.spriteSheet[0], 52, 0, 13, 13);
            this.drawImageSubClipped(165, 135, this.spriteSheet[0], 65, 0, 13, 13);
         }

         // Highlights are suppressed on screenId 25 while actionFlags is positive, unless phase3
         // equals KIND_Q.
         if (this.screenId != 25 || this.actionFlags <= 0 || this.phase3 == this.KIND_Q) {
            // pageOffset 1 highlights the top-row choice. pageOffset 2 keeps that choice marked
            // and animates a second highlight over the lower grid, frameCounter % 3 across and
            // frameCounter / 3 rows of 22 px down.
            if (this.pageOffset == 1 && this.selectedIndex2 >= 0) {
               this.drawImageSubClipped(89 + this.selectedIndex2 * 39, 97, this.effectImages2[4], this.highlightFrame[0] * 38, 0, 38, 27);
            } else if (this.pageOffset == 2 && this.frameCounter >= 0) {
               this.drawImageSubClipped(89 + this.selectedIndex2 * 39, 97, this.effectImages2[4], 0, 0, 38, 27);
               this.drawImageSubClipped(89 + this.frameCounter % 3 * 39, 131 + this.frameCounter / 3 * 22, this.effectImages2[4], this.highlightFrame[0] * 38, 0, 38, 27);
            }
         }
      }

      if ((this.actionFlags & 2) != 0) {
         x = 35;
         y = 217;
         this.drawImageClipped(this.effectImages2[5], x, y);
         this.drawFrameCentered(x + 7, y + 12, this.gridTiles[this.formationIndex][this.units[this.activeSlot].tileSlots[0]], this.units[this.activeSlot].frames[0], 36, 36);
         this.drawImageSubClipped(x + 7, y + 37, this.effectImages2[6], this.units[this.activeSlot].icons[0] * 16, 0, 16, 16);
         this.drawImageClipped(this.spriteSheet[3], x + 7, y + 53);
         if (this.player.mode == 1) {
            if (this.seedMod(2) != 0) {
               this.drawImageClipped(this.spriteSheet[9], x + 6, y + 52);
            } else {
               this.setInkColor(182, 255, 170);
               this.fillRect(x + 9, y + 55, 30, 2);
               this.setInkColor(0, 248, 47);
               this.fillRect(x + 9, y + 57, 30, 1);
               this.setInkColor(0, 182, 170);
               this.fillRect(x + 9, y + 58, 30, 1);
            }
         } else {
            slot = 30 - 30 * this.units[this.activeSlot].level[0] / this.units[this.activeSlot].points;
            if (slot > 0) {
               this.setInkColor(255, 30, 0);
               this.fillRect(x + 9, y + 55, slot, 2);
               this.setInkColor(219, 0, 0);
               this.fillRect(x + 9, y + 57, slot, 1);
               this.setInkColor(182, 0, 0);
               this.fillRect(x + 9, y + 58, slot, 1);
            }
         }

         // Three choice columns sit 39 px apart. The label source x (slot + 6) * 13 uses
         // spriteSheet[0] frames 6 to 8.
         for(slot = 0; slot < 3; ++slot) {
            this.drawFrameCentered(x + 52 + slot * 39, y + 12, this.gridTiles[this.formationIndex][this.units[this.activeSlot].tileSlots[0]], this.units[this.activeSlot].frames[0], 36, 36);
            this.drawImageSubClipped(x + 52 + slot * 39, y + 37, this.effectImages2[6], slot * 16, 0, 16, 16);
            if (this.screenId != 25 || this.phase3 != this.CHAPTER_FINAL || this.blinkTarget != 16 || this.actionDelay2 % 4 <= 1) {
               this.drawImageSubClipped(x + 52 + slot * 39, y + 7, this.spriteSheet[0], (slot + 6) * 13, 0, 13, 13);
            }
         }

         if (this.screenId != 25 || this.actionFlags <= 0 || this.phase3 == this.KIND_Q) {
            if (this.hoverIndex2 >= 0) {
               this.drawImageSubClipped(89 + this.hoverIndex2 * 39, y + 14, this.effectImages2[4], this.highlightFrame[0] * 38, 0, 38, 28);
            }
         }
      }

   }
}
