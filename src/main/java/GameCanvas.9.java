import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Key-driven screens: each handle*Key method serves one screenId and takes a raw key code. Every
 * code is paired with the keypad digit that mirrors it: -1 with '2', -2 with '8', -3 with '4', -4
 * with '6', -5 with '5'.
 */
class GameCanvas extends Canvas implements Runnable {
    public static final int KEY_UP = -3;
    public static final int KEY_SOFT_RIGHT = -7;

    int IMAGE_CAPACITY = 356;
    byte ICON_CAPACITY = 32;
    int cellCount = 341;
    int firstGroupEnd = 160;
    /**
     * These are item-id boundaries. With firstGroupEnd 160, baseHeight is 170 and centerY is 180.
     * Ids from centerY up map to ownedFlags slots, where slot = id - 180.
     */
    int baseHeight = firstGroupEnd + 10;
    int centerY = baseHeight + 10;
    byte alertTick = 18;
    public static final byte MODE_HERO = 8;
    public static final byte STATE_MAIN_MENU = 16;
    public static final byte MODE_PLAY = STATE_MAIN_MENU + 5;
    public static final byte MODE_MENU = 30;
    public static final byte KEY_FIRE = 31;
    public static final byte STATE_MENU = 33;
    public static final byte MODE_HELP = 52;
    byte DIR_DOWN2 = 3;
    byte STATE_ON = 1;
    byte PHASE_NONE = 0;
    byte HERO_ACTION_WALK = 2;
    byte ALERT_NONE = 0;
    byte DIR_DOWN = 1;
    byte PHASE_RUNNING = 1;
    byte GRID_COLUMNS = 6;
    byte CHAR_WIDTH = 13;
    byte MOVE_IDLE = 0;
    byte MOVE_WALK = 1;
    byte FACE_UP = 0;
    byte FONT_HEIGHT = 11;
    byte FACE_RIGHT = 3;
    byte LINE_HEIGHT = 20;
    byte MODE_DEFAULT = 2;
    byte PANEL_WIDTH = 30;
    byte PANEL_HEIGHT = 30;
    byte ROW_HEIGHT = 15;
    byte TILE_SIZE = 32;

    Player player2 = new Player();
    Actor player = new Actor();
    Cell[] cells2 = new Cell[cellCount];
    long elapsedTicks;
    BattleState player3 = new BattleState();
    int centerX;
    int centerY2;
    int frame;
    int choiceIndex;
    String message;
    boolean paused2;
    int menuIndex;
    int cursorIndex;
    int columnIndex;
    int pageOffset;
    int fadeStep;
    int panelMode;
    int savedType;
    int screenId;
    int phase2;
    int frame2;
    Image bgImage;
    Image[] spriteSheet = new Image[26];
    Image menuImage;
    Image backgroundImage;
    Image frameImage;
    Image cursorImage3;
    int selected;
    int helpPage;
    int picked;
    byte[] saveBuffer;
    int deltaX;
    int deltaY;
    Actor[] actors = new Actor[ICON_CAPACITY];
    int scriptPos;
    Scene[] scripts = new Scene[64];
    Image heroImage2;
    Image tileSheet;
    Image[] imageCache = new Image[IMAGE_CAPACITY];
    Image[] npcImages = new Image[ICON_CAPACITY];
    Image[] uiImages = new Image[18];
    Image[] levelImages = new Image[8];
    Image backgroundImage3;
    int energy;
    int idleTicks;
    int actionDelay2;
    int stage;
    int ammoCount;
    int[] itemOrder = new int[256];
    short cardCount;
    short actionType;
    short savedCount;
    short filterValue;
    short messageTimer;
    short freezeTicks;
    Settings battleStats = new Settings();
    Enemy stats = new Enemy();
    HeroStats[] itemTable = new HeroStats[itemCount];
    int missileIndex;
    Image[] menuImages = new Image[8];
    Image[] buttonImages = new Image[10];
    int choice;
    int dialogState;
    Record menuScreen;
    int[] costTable = {
            2, 8, 14, 5, 2, 2, 2};
    Image buttonImage;

    class Region {
        short left;
        short top;
        short width;
        short height;
        short offsetX;
        short offsetY;
    }

    class Stats {
        int cellX;
        int cellY;
        int cellWidth;
        int amountDone;
        int cellIndex;
        int cellFlag;
    }

    class HeroStats {
        String name = "";
        short buyPrice;
        short attackPower;
        short agility;
        short defense2;
        short atkBonus;
        short charm;
        short duration;
        short level;
        short ammo;
        short dodgeRate;
        short angle;
        short defense;
        int colorKey;

    }

    class TileInfo {
        short tileId;
        short flags;
        short kind;
        short column;
        short row;
        short layer;
        short frame;
        short width;
        short height;
    }

    class SpriteInfo {
        short id;
        short kind;
        short flags;
        short x;
        short y;
        short width;
        short height;
        short frame;
        short layer;
    }

    class Settings {
        short buyCount;
        short baseExp;
        short address;
        short animFrames;
        short energy;
        short acc;
        short rank;
        short baseDelay;
        short color;
        short bonus;
        short spare;
        short bonusRate;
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

    void handlePopKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            // Leaving returns to screen 15 + stage, so stage 3 gives screen 18.
            screenId = 15 + stage;
            frame2 = 0;
            if (player3.rows > 0) {
              enterMode(MODE_DEFAULT, true);
            }
            break;
          case -5:
          case 53: // '5'
            // Each entry pushes the current screen first so that popState can return to it.
            if (menuIndex == 0) {
              columnIndex = 0;
              pushState(screenId);
              buttonImages = loadImages("PopMenu", buttonImages);
              bgImage = loadImage("commonGI", 20);
              screenId = 7;
            }
            else if (menuIndex == 1) {
              columnIndex = 0;
              pushState(screenId);
              buttonImages = loadImages("PopMenu", buttonImages);
              bgImage = loadImage("key.png");
              screenId = 8;
            }
            else if (menuIndex == 2) {
              cursorIndex = 0;
              pushState(screenId);
              buttonImages = loadImages("PopMenu", buttonImages);
              screenId = 5;
            }
            else if (menuIndex == 3) {
              showMessage(33, true);
            } else if (menuIndex == 4) {
              pushState(screenId);
              onPause();
              menuScreen.show();
              screenId = 126;
            }
            break;

          case -2:
          case 56: // '8'
            menuIndex++;
            // Five entries, wrapping in both directions.
            if (menuIndex > 4) {
              menuIndex = 0;
            }
            break;

          case -1:
          case 50: // '2'
            menuIndex--;
            if (menuIndex < 0) {
              menuIndex = 4;
            }
            break;
        }
    }

    void handleSoftKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            frame2 = 0;
            screenId = 22;
            break;
          case -5:
          case 53: // '5'
            // Entries 0 and 1 open the trade grid and entry 2 leaves. Unlike the pop menu, the
            // selection is clamped to 0..2 instead of wrapping.
            if (menuIndex < 2) {
              menuImage = loadImage("softmenu", 10);
              frameImage = loadImage("softmenu", 8);
              cursorImage3 = loadImage("softmenu", 9);
              filterValue = 0;
              if (menuIndex == 0) {
                actionType = scripts[scriptPos].params[0];
                filterByMode();
              }
              else {
                // Keep the current actionType; the trade screen's back key restores actionType
                // from savedType.
                savedType = actionType;
                actionType = 4;
                filterAll();
              }
              loadItemImages();
              panelMode = 0;
              pageOffset = 0;
              cursorIndex = 0;
              pushState(screenId);
              screenId = 47;
              // Show the first item's details, or clear the info area when the filter left
              // nothing.
              if (cardCount > 0) {
                showItemInfo(itemOrder[0]);
              }
              else {
                clearWrapLines();
              }
            } else {
              frame2 = 0;
              screenId = 22;
            }
            break;

          case -2:
          case 56: // '8'
            menuIndex++;
            if (menuIndex > 2) {
              menuIndex = 2;
            }
            break;

          case -1:
          case 50: // '2'
            menuIndex--;
            if (menuIndex < 0) {
              menuIndex = 0;
            }
            break;
        }
    }

    /**
     * Trade grid of 6 columns by 3 rows. cursorIndex stays in 0..17, pageOffset moves in whole
     * rows of 6, and the selected item is itemOrder[pageOffset + cursorIndex].
     */
    void handleTradeKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            menuImage = null;
            frameImage = null;
            cursorImage3 = null;
            actionType = (short) savedType;
            screenId = popState(true);
            break;
          case -5:
          case 53: // '5'
            // Cells past the end of the list can be selected but confirming them does nothing.
            if (pageOffset + cursorIndex < cardCount) {
              if (menuIndex == 0) {
                // Buying: an actionType 0 item that is already held (findItemSlot >= 0) cannot be
                // bought again.
                if (actionType == 0 && findItemSlot(itemOrder[pageOffset + cursorIndex]) >= 0) {
                  showMessage(189, false);
                  return;
                }
                // The starting quantity is 1 for types 0 and 2 and 0 for the others, which are
                // then raised with the arrow keys.
                if ((actionType == 0 || actionType == 2)) {
                  fadeStep = 1;
                }
                else {
                  fadeStep = 0;
                }
                savedCount = 0;
              }
              else {
                // Selling: ids 170..179 cannot be sold.
                if (itemOrder[pageOffset + cursorIndex] >= baseHeight
                    && itemOrder[pageOffset + cursorIndex] < centerY) {
                  showMessage(48, false);
                  return;
                }
                // Ids from 180 up sell one at a time. Other ids start at the full held count,
                // which savedCount then caps.
                if (itemOrder[pageOffset + cursorIndex] >= centerY) {
                  fadeStep = 1;
                }
                else {
                  fadeStep = (short) countItem(itemOrder[pageOffset + cursorIndex]);
                }
                savedCount = (short) fadeStep;
              }
              pushState(screenId);
              columnIndex = 0;
              screenId = 48;
            }
            break;
          case -4:
          case 54: // '6'
            // At the last cell, scroll one row and step back 5 so the cursor lands on the next
            // item: cursor 17 at offset 0 becomes cursor 12 at offset 6, which is index 18.
            if (cursorIndex < 17) {
              cursorIndex++;
            }
            else if (cardCount > 18) {
              if (cursorIndex + pageOffset < cardCount) {
                pageOffset += 6;
                cursorIndex -= 5;
              }
            }
            if (pageOffset + cursorIndex < cardCount) {
              showItemInfo(itemOrder[pageOffset + cursorIndex]);
            }
            else {
              clearWrapLines();
            }
            break;
          case -3:
          case 52: // '4'
            if (cursorIndex > 0) {
              cursorIndex--;
            }
            else if (cardCount > 18) {
              if ( (pageOffset - 6) >= 0) {
                pageOffset -= 6;
                cursorIndex += 5;
              }
            }
            if (pageOffset + cursorIndex < cardCount) {
              showItemInfo(itemOrder[pageOffset + cursorIndex]);
            }
            else {
              clearWrapLines();
            }
            break;
          case -2:
          case 56: // '8'
            // Down moves within the 3 visible rows and scrolls by one row only from the bottom
            // row.
            if (cursorIndex + 6 < 18) {
              cursorIndex += 6;
            }
            else if (pageOffset + cursorIndex + 6 < cardCount) {
              pageOffset += 6;
            }
            if (pageOffset + cursorIndex < cardCount) {
              showItemInfo(itemOrder[pageOffset + cursorIndex]);
            }
            else {
              clearWrapLines();
            }
            break;
          case -1:
          case 50: // '2'
            if (cursorIndex - 6 >= 0) {
              cursorIndex -= 6;
            }
            else if (pageOffset > 0) {
              pageOffset -= 6;
            }
            if (pageOffset + cursorIndex < cardCount) {
              showItemInfo(itemOrder[pageOffset + cursorIndex]);
            }
            else {
              clearWrapLines();
            }
            break;
        }
    }

    /**
     * Quantity dialog: fadeStep holds the chosen quantity. With columnIndex 0, confirm applies it;
     * any other column cancels.
     */
    void handleQuantityKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            screenId = popState(true);
            break;

          case -5:
          case 53: // '5'
            if (columnIndex == 0) {
              // A quantity of zero is not accepted.
              if (fadeStep == 0) {
                return;
              }
              if (menuIndex == 0) {
                performAction();
              }
              else {
                undoAction();
              }
            }
            else {
              screenId = popState(true);
            }
            break;

          case -4:
          case 54: // '6'
            if (menuIndex == 0) {
              // Buying: only actionType 1 (bounded by gold) and actionType 3 (bounded by credits)
              // have adjustable quantities. colorKey is the per-unit divisor and must be nonzero
              // for these types.
              if (actionType != 1 && actionType != 3) {
                return;
              }
              int ii;
              if (actionType == 1) {
                ii = player2.gold / itemTable[itemOrder[pageOffset + cursorIndex]].colorKey;
              }
              else {
                ii = player2.credits / itemTable[itemOrder[pageOffset + cursorIndex]].colorKey;
              }
              // Right adds 10, capped at what the funds cover: 250 gold at colorKey 30 allows 8.
              if (fadeStep + 10 < ii) {
                fadeStep += 10;
              }
              else {
                fadeStep = ii;
              }
            }
            else {
              // Selling: only ids below 50 and ids 160..169 can be adjusted; every other id keeps
              // its fixed quantity.
              if (itemOrder[pageOffset + cursorIndex] >= 50 &&
                  (itemOrder[pageOffset + cursorIndex] < firstGroupEnd ||
                   itemOrder[pageOffset + cursorIndex] >= baseHeight)) {
                return;
              }
              // Capped at savedCount, the count held when the dialog opened.
              if (fadeStep + 10 < savedCount) {
                fadeStep += 10;
              }
              else {
                fadeStep = savedCount;
              }
            }
            break;

          case -3:
          case 52: // '4'
            if (menuIndex == 0) {
              if (actionType != 1 && actionType != 3) {
                return;
              }
              // Left subtracts 10 only if the result stays at or above 0; otherwise the quantity
              // is unchanged, so 7 stays 7.
              if ( (fadeStep - 10) < 0) {
                return;
              }
              fadeStep -= 10;
            }
            else {
              if (itemOrder[pageOffset + cursorIndex] >= 50 &&
                  (itemOrder[pageOffset + cursorIndex] < firstGroupEnd ||
                   itemOrder[pageOffset + cursorIndex] >= baseHeight)) {
                return;
              }
              if ( (fadeStep - 10) < 0) {
                return;
              }
              fadeStep -= 10;
            }
            break;

          case -2:
          case 56: // '8'
            if (menuIndex == 0) {
              if (actionType != 1 && actionType != 3) {
                return;
              }
              // Down lowers the quantity by one, never below 0.
              if (fadeStep <= 0) {
                return;
              }
              fadeStep--;
            }
            else {
              if (itemOrder[pageOffset + cursorIndex] >= 50 &&
                  (itemOrder[pageOffset + cursorIndex] < firstGroupEnd ||
                   itemOrder[pageOffset + cursorIndex] >= baseHeight)) {
                return;
              }
              if (fadeStep <= 0) {
                return;
              }
              fadeStep--;
            }
            break;

          case -1:
          case 50: // '2'
            if (menuIndex == 0) {
              if (actionType != 1 && actionType != 3) {
                return;
              }
              int i;
              if (actionType == 1) {
                i = player2.gold / itemTable[itemOrder[pageOffset + cursorIndex]].colorKey;
              }
              else {
                i = player2.credits / itemTable[itemOrder[pageOffset + cursorIndex]].colorKey;
              }
              // Up raises the quantity by one, using the same funds cap as the right key.
              if (fadeStep + 1 < i) {
                fadeStep++;
              }
              else {
                fadeStep = i;
              }
            }
            else {
              if (itemOrder[pageOffset + cursorIndex] >= 50 &&
                  (itemOrder[pageOffset + cursorIndex] < firstGroupEnd ||
                   itemOrder[pageOffset + cursorIndex] >= baseHeight)) {
                return;
              }
              if (fadeStep >= savedCount) {
                return;
              }
              fadeStep++;
            }
            break;
        }
    }

    /**
     * Storage grid of 6 by 4 cells. Tab 0 walks the 132 ownership slots directly (slot =
     * pageOffset + cursorIndex, item id = 180 + slot). Tab 1 walks the filtered itemOrder list.
     */
    void handleGridKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            menuImage = null;
            frameImage = null;
            cursorImage3 = null;
            frame2 = 0;
            screenId = 22;
            break;
          case -5:
          case 53: // '5'
            if (menuIndex == 0) {
              // When ownedCount equals getBaseHeight(), message 22 is shown and nothing else
              // happens.
              if (player2.ownedCount == getBaseHeight()) {
                showMessage(22, false);
                return;
              }
              if (player2.ownedFlags[pageOffset + cursorIndex] == 1) {
                showMessage(25, true);
              }
            }
            else {
              if (pageOffset + cursorIndex < cardCount) {
                // itemOrder entries here must be at least 180, or the ownedFlags index goes
                // negative.
                if (player2.ownedFlags[itemOrder[pageOffset + cursorIndex] - centerY] == 1) {
                  showMessage(30, false);
                }
                else {
                  showMessage(26, true);
                }
              }
            }
            break;
          case -4:
          case 54: // '6'
            if (menuIndex == 0) {
              // Movement stops at slot 131. When the cursor reaches 24, the grid scrolls one row
              // and the cursor returns to 18, keeping the same absolute slot.
              if (pageOffset + cursorIndex < 131) {
                cursorIndex++;
                if (cursorIndex == 24) {
                  cursorIndex -= 6;
                  pageOffset += 6;
                }
              }
              if (player2.ownedFlags[pageOffset + cursorIndex] == 1) {
                showItemInfo(centerY + pageOffset + cursorIndex);
              }
              else {
                clearWrapLines();
              }
            }
            else {
              if (cursorIndex < 23) {
                cursorIndex++;
              }
              else if (cardCount > 24) {
                if (pageOffset + 6 < cardCount) {
                  pageOffset += 6;
                  cursorIndex -= 5;
                }
              }
              if (pageOffset + cursorIndex < cardCount) {
                showItemInfo(itemOrder[pageOffset + cursorIndex]);
              }
              else {
                clearWrapLines();
              }
            }
            break;
          case -3:
          case 52: // '4'
            if (menuIndex == 0) {
              cursorIndex--;
              // Stepping left from cursor 0 moves to the previous slot, one row up. On the first
              // page the cursor stays at 0.
              if (cursorIndex < 0) {
                if (pageOffset - 6 >= 0) {
                  pageOffset -= 6;
                  cursorIndex = 5;
                }
                else {
                  cursorIndex = 0;
                }
              }
              if (player2.ownedFlags[pageOffset + cursorIndex] == 1) {
                showItemInfo(centerY + pageOffset + cursorIndex);
              }
              else {
                clearWrapLines();
              }
            }
            else {
              if (cursorIndex > 0) {
                cursorIndex--;
              }
              else if (cardCount > 18) {
                if ( (pageOffset - 6) >= 0) {
                  cursorIndex = 5;
                  pageOffset -= 6;
                }
              }
              if (pageOffset + cursorIndex < cardCount) {
                showItemInfo(itemOrder[pageOffset + cursorIndex]);
              }
              else {
                clearWrapLines();
              }
            }
            break;
          case -2:
          case 56: // '8'
            if (menuIndex == 0) {
              if (cursorIndex + 6 < 24) {
                cursorIndex += 6;
              }
              else if (pageOffset + cursorIndex + 6 < 132) {
                pageOffset += 6;
              }
              if (player2.ownedFlags[pageOffset + cursorIndex] == 1) {
                showItemInfo(centerY + pageOffset + cursorIndex);
              }
              else {
                clearWrapLines();
              }
            }
            else {
              // Lists shorter than 24 items never scroll.
              if (cardCount < 24) {
                if (cursorIndex + 6 < 24) {
                  cursorIndex += 6;
                }
              }
              else {
                if (cursorIndex + 6 < 24) {
                  cursorIndex += 6;
                }
                else if (pageOffset + cursorIndex + 6 < cardCount) {
                  pageOffset += 6;
                }
              }
              if (pageOffset + cursorIndex < cardCount) {
                showItemInfo(itemOrder[pageOffset + cursorIndex]);
              }
              else {
                clearWrapLines();
              }
            }
            break;
          case -1:
          case 50: // '2'
            if (menuIndex == 0) {
              if (cursorIndex - 6 >= 0) {
                cursorIndex -= 6;
              }
              else if (pageOffset > 0) {
                pageOffset -= 6;
              }
              if (player2.ownedFlags[pageOffset + cursorIndex] == 1) {
                showItemInfo(centerY + pageOffset + cursorIndex);
              }
              else {
                clearWrapLines();
              }
            }
            else {
              if (cursorIndex - 6 >= 0) {
                cursorIndex -= 6;
              }
              else if (pageOffset > 0) {
                pageOffset -= 6;
              }
              if (pageOffset + cursorIndex < cardCount) {
                showItemInfo(itemOrder[pageOffset + cursorIndex]);
              }
              else {
                clearWrapLines();
              }
            }
            break;
          // '1' and '3' switch tabs, resetting page and cursor and swapping the tab header image.
          case 49: // '1'
            if (menuIndex == 1) {
              pageOffset = 0;
              menuIndex = 0;
              cursorIndex = 0;
              menuImage = null;
              menuImage = loadImage("softmenu", 11);
              if (player2.ownedFlags[0] == 1) {
                showItemInfo(centerY);
              }
              else {
                clearWrapLines();
              }
            }
            break;
          case 51: // '3'
            if (menuIndex == 0) {
              pageOffset = 0;
              menuIndex = 1;
              cursorIndex = 0;
              menuImage = null;
              menuImage = loadImage("softmenu", 12);
              // Tab 1 lists items of actionType 2 with filterValue 0.
              actionType = 2;
              filterValue = 0;
              filterAll();
              if (cardCount > 0) {
                showItemInfo(itemOrder[0]);
              }
              else {
                clearWrapLines();
              }
            }
            break;
        }
    }

    void handleUpgradeKey(int keyEvent) {
        // upgrade fee for each grade
        int fees[] = new int[] {
            220, 330, 560, 780, 1000};
        switch (keyEvent) {
          case -7:
            frame2 = 0;
            screenId = 22;
            break;
          case -5:
          case 53: // '5'
            if (menuIndex == 0) {
              screenId = 22;
              // player2.grade must be in 0..4 to index fees.
              if (player2.gold < fees[player2.grade]) {
                showMessage(21, false);
                return;
              }
              player2.gold -= fees[player2.grade];
              // Full hp is 99 + vitality - vitality / 3, so vitality 30 gives 119.
              player2.hp = 99 + player2.vitality - player2.vitality / 3;
              // Tasks in state 1 whose cell type is 11 are moved to state 2.
              for (int i1 = 0; i1 < player2.taskCount; i1++) {
                int taskId = player2.taskIds[i1];
                if (player2.taskStates[taskId] == 1) {
                  if (cells2[taskId].type == 11) {
                    player2.taskStates[taskId] = 2;
                  }
                }
              }
              // The hero restarts on map 100 at (127, 95) facing DIR_DOWN2, with timeLeft 100 *
              // alertTick = 1800.
              player2.mapId = 100;
              player2.savedX = 127;
              player2.savedY = 95;
              player2.savedDir = DIR_DOWN2;
              player2.action = HERO_ACTION_WALK;
              player2.moveCounter = 0;
              player2.timeLeft = 100 * alertTick;
              player2.visitCount++;
              advanceLevel();
              frame2 = 0;
              screenId = 59;
              actionDelay2 = 40;
              onPause();
            }
            else {
              frame2 = 0;
              screenId = 22;
            }
            break;
          case -4:
          case -3:
          case 52: // '4'
          case 54: // '6'
            // Two options; left and right toggle between them.
            menuIndex = (menuIndex == 0) ? 1 : 0;
            break;
        }
    }

    void handleTrainKey(int keyEvent) {
        switch (keyEvent) {
          case -5:
          case 53: // '5'
            // Training needs level i = (jobLevel + 1) * 5 and i * i * 3 / 4 credits, with integer
            // division: jobLevel 2 needs level 15 and 168 credits. jobLevel never rises past 14.
            int i = (player2.jobLevel + 1) * 5;
            if (player2.jobLevel < 14) {
              if (player2.level >= i) {
                if (player2.credits >= (i * i * 3) / 4) {
                  player2.credits -= (i * i * 3) / 4;
                  player2.jobLevel++;
                  // Tasks in state 1 whose cell type is 14 are moved to state 2 by this training.
                  for (int k = 0; k < player2.taskCount; k++) {
                    int taskId = player2.taskIds[k];
                    if (player2.taskStates[taskId] == 1) {
                      if (cells2[taskId].type == 14) {
                        player2.taskStates[taskId] = 2;
                        message = "已升级到实习员工";
                        messageTimer = 40;
                      }
                    }
                  }

                  frame2 = 0;
                  screenId = 22;
                  showMessage(1000, false);
                  return;
                }
              }
            }
            // Any unmet requirement returns to screen 22 without a message.
            frame2 = 0;
            screenId = 22;
            break;
        }
    }

    void handleResultKey(int keyEvent) {
        // Keys are ignored until actionDelay2 has counted down to 0.
        if (actionDelay2 > 0) {
            return;
        }
        switch (keyEvent) {
          case -5:
          case 53: // '5'
            // In phase 0 (ALERT_NONE) the rewards are applied on this confirm.
            if (phase2 == ALERT_NONE) {
              player2.gold += stats.goldReward + stats.bonusGold;
              // Bonus exp is expBonus * bonus * 8 / 15, so expBonus 10 with bonus 3 gives 16.
              player2.exp += stats.expReward + ( (stats.expBonus * battleStats.bonus * 8) / 15);
              player2.credits += stats.creditReward;
              player2.hp = energy;
              // The next level needs (level + 3) * level * 40 exp, which is 1600 at level 5. At
              // most one level is gained per confirm, the surplus exp is kept, and level stops at
              // 70.
              int i = (player2.level + 3) * player2.level * 40;
              if (player2.exp >= i) {
                if (player2.level < 70) {
                  player2.exp -= i;
                  player2.level++;
                  player2.vitality++;
                  player2.strength++;
                  player2.defense++;
                  player2.agility++;
                  player2.luck++;
                  player2.intellect++;
                  player2.stamina++;
                  // Each level raises all seven stats by one and refills hp from the new vitality.
                  player2.hp = 99 + player2.vitality - player2.vitality / 3;
                  levelImages = loadImages("level", levelImages);
                  freezeTicks = 34;
                }
              }
              checkLevelTasks();
              int i1 = 0;
              int j1 = 0;
              int k1 = 0;
              // The supply amount is (supplyBase + luck / 10) / 10, so supplyBase 45 with luck 25
              // gives 4.
              int j = (stats.supplyBase + player2.luck / 10) / 10;
              // Supply ids are offset by grade. Stage 0 grants three kinds, stage 3 grants one
              // kind chosen by ammoCount, and other stages grant none.
              if (stage == 0) {
                addSupply(30 + player2.grade, j);
                addSupply(35 + player2.grade, j);
                addSupply(40 + player2.grade, j);
              }
              else if (stage == 3) {
                if (ammoCount == 0) {
                  addSupply(5 + player2.grade, j);
                }
                else if (ammoCount == 1) {
                  addSupply(player2.grade, j);
                }
                else {
                  addSupply(10 + player2.grade, j);
                }
              }
              frame2 = 0;
              player2.direction = DIR_DOWN2;
              fadeStep = 8;
              screenId = 44;
              checkPurchaseTasks();
              if (phase2 == ALERT_NONE) {
                // When quest slot 3 holds item 171..175 with 50 or fewer remaining, it counts down
                // once per confirm. At 0 it is cleared and the save slot is written.
                if (player2.quests[3].itemId >= 171 && player2.quests[3].itemId <= 175) {
                  if (player2.quests[3].remaining <= 50) {
                    player2.quests[3].remaining--;
                    if (player2.quests[3].remaining == 0) {
                      player.phase = (short) PHASE_NONE;
                      player2.quests[3].itemId = -1;
                      saveSlot(player2.slot);
                    }
                  }
                }
              }
            }
            else if (phase2 == DIR_DOWN && elapsedTicks > 30L) {
              releaseImages();
              for (int i2 = 0; i2 < 18; i2++) {
                uiImages[i2] = null;
              }
              menuImages = loadImages("Menu", menuImages);
              buttonImages = loadImages("PopMenu", buttonImages);
              if (menuIndex == 0) {
                menuIndex = 0;
                frame2 = 0;
                screenId = 14;
              }
            }
            break;
          case -4:
          case 54: // '6'
            if (phase2 == ALERT_NONE) {
              // Stages 0 and 3 have four result options and the others three, wrapping both ways.
              if (stage == 0 || stage == 3) {
                menuIndex++;
                if (menuIndex > 3) {
                  menuIndex = 0;
                }
              }
              else {
                menuIndex++;
                if (menuIndex > 2) {
                  menuIndex = 0;
                }
              }
            }
            else if (phase2 == DIR_DOWN && elapsedTicks > 30L) {
              menuIndex = 0;
            }
            break;
          case -3:
          case 52: // '4'
            if (phase2 == ALERT_NONE) {
              if (stage == 0 || stage == 3) {
                menuIndex--;
                if (menuIndex < 0) {
                  menuIndex = 3;
                }
              }
              else {
                menuIndex--;
                if (menuIndex < 0) {
                  menuIndex = 2;
                }
              }
            }
            else if (phase2 == DIR_DOWN && elapsedTicks > 30L) {
              menuIndex = 0;
            }
            break;
        }
    }

    void handleTitleKey(int keyEvent) {
        // Keys are ignored for the first 30 ticks of this screen.
        if (elapsedTicks < 30L) {
            return;
        }
        switch (keyEvent) {
          case -5:
          case 53: // '5'
            if (menuIndex == 0) {
              // Option 0 uses up one item 170 to continue with full hp. Without one, message 45 is
              // shown.
              if (countItem(170) == 0) {
                showMessage(45, false);
                return;
              }
              removeItems(170, 1);
              elapsedTicks = 100L;
              energy = 99 + player2.vitality - player2.vitality / 3;
              player2.hp = energy;
              screenId = popState(true);
              if (screenId == 22) {
                spriteSheet[25] = null;
                onMenuChanged(MODE_DEFAULT, true);
              }
            }
            else if (menuIndex == 1) {
              releaseImages();
              // Option 1 reloads the current save slot. The loaded position is held in
              // savedX/savedY across loadMapData and written back afterwards. deltaX/deltaY then
              // record the hero's offset from the centre.
              loadSlot(player2.slot);
              player2.savedX = player2.posX;
              player2.savedY = player2.posY;
              player2.savedDir = player2.savedDir;
              heroImage2 = loadImage("Hero", player2.heroSkin);
              loadMapData();
              player2.posX = player2.savedX;
              player2.posY = player2.savedY;
              player2.direction = player2.savedDir;
              paused2 = false;
              frame2 = 0;
              elapsedTicks = 0L;
              deltaX = player2.posX - centerX;
              deltaY = player2.posY - centerY2;
              selectStage();
            }
            else if (menuIndex == 2) {
              // Option 2 drops every image reference before loading the menu images, then resets
              // the menu state for screen 4.
              releaseImages();
              tileSheet = null;
              heroImage2 = null;
              for (int i = 0; i < ICON_CAPACITY; i++) {
                npcImages[i] = null;
              }
              for (int j = 0; j < IMAGE_CAPACITY; j++) {
                imageCache[j] = null;
              }
              for (int k = 0; k < 18; k++) {
                uiImages[k] = null;
              }
              menuImage = null;
              backgroundImage = null;
              frameImage = null;
              cursorImage3 = null;
              clearItemImages();
              menuImages = loadImages("Menu", menuImages);
              buttonImages = loadImages("PopMenu", buttonImages);
              frame2 = 0;
              menuIndex = 0;
              cursorIndex = 0;
              pageOffset = 0;
              screenId = 4;
            }
            break;
          case -2:
          case 56: // '8'
            menuIndex++;
            if (menuIndex > 2) {
              menuIndex = 0;
            }
            break;
          case -1:
          case 50: // '2'
            menuIndex--;
            if (menuIndex < 0) {
              menuIndex = 2;
            }
            break;
        }
    }

    void handleChoiceKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            screenId = popState(true);
            break;
          case -5:
          case 53: // '5'
            // Option 0 buys levels[22] for its credit price, and buildStage runs before the
            // credits are deducted. Without enough credits the game goes to screen 79 and nothing
            // is charged.
            if (choiceIndex == 0) {
              helpPage = 1;
              dialogState = 22;
              choice = levels[22].eventId;
              picked = 1;
              selected = -1;
              if (player2.credits >= levels[22].price) {
                buildStage();
                player2.credits -= levels[22].price;
                screenId = 33;
              }
              else {
                screenId = 79;
              }
            }
            else {
              screenId = popState(true);
            }
            break;
          case -4:
          case -3:
          case 52: // '4'
          case 54: // '6'
            // Two options; left and right toggle between them.
            choiceIndex = (choiceIndex == 0) ? 1 : 0;
            break;
        }
    }

}
