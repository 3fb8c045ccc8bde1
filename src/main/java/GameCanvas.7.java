import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
  class Record
  {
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

  class Guest
  {
    int state2;
    int counter;
    int lane;
    int hits;
    int timer;
    int state;

    public void reset()
    {
      state2 = 0;
      counter = 0;
      lane = 0;
      hits = 0;
      timer = 0;
      state = 0;
    }
  }

  class Settings
  {
    short buyCount;
    short baseExp;
    short address;
    short animFrames;
    short energy;
    short acc;
    short flags;
    short rank;
    short kind;
    short bonus;
    short baseDelay;
    short color;
  }

  public static final byte MODE_INTRO = 1;
  int cellCount = 341;
  byte barSpacing = 24;
  byte alertTick = 18;
  public static final byte MODE_MENU = 30;
  public static final byte KEY_FIRE = 31;
  public static final byte STATE_MENU = 33;
  Actor player = new Actor();
  Guest[] cells2 = new Guest[cellCount];
  public static final byte MODE_HELP = 52;
  long elapsedTicks;
  long lastTick;
  int choiceIndex;
  int lineCount;
  boolean paused2;
  int menuIndex;
  int cursorIndex;
  int pageOffset;
  int panelMode;
  int screenId;
  byte HERO_ACTION_WALK = 2;
  byte STATE_BUSY = 5;
  byte DIR_DOWN = 1;
  Image[] effectImages = new Image[48];
  byte phase = 19;
  byte ACTION_ATTACK_MIN = 2;
  byte ACTION_SLASH = 5;
  byte KIND_TIMER = 3;
  byte KIND_K = 4;
  byte KIND_L = 6;
  byte KIND_M = 7;
  byte KIND_N = 8;
  byte KIND_O = 9;
  byte KIND_TANK = 10;
  byte ACTION_NONE = 0;
  Image menuImage;
  int actorIndex;
  int scriptPos;
  int scriptEnd;
  int phase3;
  boolean paused;
  Image bannerImage;
  Image overlayImage;
  Settings[] actors2 = new Settings[16];
  Scene[] scripts = new Scene[64];
  Image[] levelImages = new Image[8];
  byte ACTION_TALK = 1;
  byte ACTION_REST = 4;
  byte ACTION_DROP = 5;
  byte ACTION_MOVE = 10;
  byte ACTION_CHOOSE = 13;
  byte ACTION_NOTE = 14;
  Image backgroundImage3;
  byte ACTION_SWITCH = 19;
  byte ACTION_STEP = 20;
  byte ACTION_GRAB = 25;
  byte MODE_LOAD = 1;
  byte ACTION_SAVE = 30;
  byte ACTION_RUN = 14;
  byte CMD_LONG = 15;
  byte ACTION_CANCEL = 29;
  byte ACTION_ESCAPE = 32;
  int energy;
  int maxEnergy;
  int idleTicks;
  int actionDelay;
  int stage;
  short comboCount;
  int[] itemOrder = new int[255 + 1];
  short cardCount;
  Player player2 = new Player();
  short actionType;
  short filterValue;
    
  short flashTimer;
  short freezeTicks;
  boolean comboActive;
  Settings battleStats = new Settings();
  Guest[] cells3 = new Guest[9];
  Counters[] enemies = new Counters[30];
  Counters tally = new Counters();
  class Stats
  {
    int cellX;
    int cellY;
    int cellWidth;
    int amountDone;
    int cellIndex;
    int cellFlag;
  }
  
  int missileIndex;
  Image[] buttonImages = new Image[10];
  boolean gameOver = false;
  Image mapImage;
  boolean showingIntro;
  
  void onDigitKey(int key)
  {
    // Digit keys are ignored for the first 60 ticks.
    if (elapsedTicks < 60L) {
      return;
    }
    // keys '1'..'9' pick one of the nine slots
    if ((key >= 49) && (key <= 57))
    {
      int index = key - 49;
      if (enemies[index].value == KIND_K)
      {
        // The rating is niceCount * draws / saves with integer division, truncated toward zero;
        // for example 10 * 3 / 6 gives 5. saves must not be zero, or the division throws
        // ArithmeticException. The result is kept in deaths.
        int slot = enemies[index].niceCount * enemies[index].draws / enemies[index].saves;
        enemies[index].deaths = slot;
        // A slot of -1 to 1 is the best grade. Only this grade raises comboCount. The other grades
        // save the streak into tally.losses if it is longer, then reset it.
        if ((slot == 0) || (slot == -1) || (slot == 1))
        {
          enemies[index].value = KIND_L;
          enemies[index].niceCount = 20;
          tally.captures += 1;
          tally.growth += battleStats.bonus / 3;
          // Energy gain is (recovery + 150) / 25, capped at maxEnergy; recovery 50 gives 8.
          energy += (player2.recovery + 150) / 25;
          if (energy > maxEnergy) {
            energy = maxEnergy;
          }
          comboCount = ((short)(comboCount + 1));
          flashTimer = 40;
          if (enemies[index].coins == 1) {
            tally.coins += 10;
          }
          checkTasks(enemies[index].experience);
          if ((player.alive == HERO_ACTION_WALK) && (chancePercent(5)))
          {
            player.alive = STATE_BUSY;
            player.delay = 400;
            player.bonus = 0;
            player.mode = ((short)(player.posX + 1));
            // Mode 3 marks every active enemy among the nine slots, values 2 to 5, so its next
            // best hit adds 10 coins.
            if (player.mode == 3)
            {
              for (int j = 0; j < 9; j++) {
                if ((enemies[j].value >= ACTION_ATTACK_MIN) && 
                  (enemies[j].value <= ACTION_SLASH)) {
                  enemies[j].coins = 1;
                }
              }
            }
          }
          // mode 4 doubles the score
          if (player.mode == 4) {
            // With perfectCount 10, tool level 3 and experience 4, this adds 10 + 10 + 4 = 24, or
            // 48 in mode 4.
            tally.score += (tally.perfectCount + (player2.toolLevels[player2.toolIndex] - 1) * 5 + tally.experience) * 2;
          } else {
            tally.score += tally.perfectCount + (player2.toolLevels[player2.toolIndex] - 1) * 5 + tally.experience;
          }
        }
        else if ((slot == -3) || (slot == -2) || (slot == 2) || (slot == 3))
        {
          enemies[index].value = KIND_M;
          enemies[index].niceCount = 20;
          tally.niceCount += 1;
          tally.growth += battleStats.bonus / 15;
          energy += (player2.recovery + 150) / 25;
          if (energy > maxEnergy) {
            energy = maxEnergy;
          }
          if (comboCount > tally.losses) {
            tally.losses = comboCount;
          }
          comboCount = 0;
          flashTimer = 0;
          comboActive = false;
          if (player.mode == 4) {
            tally.score += (tally.perfectCount / 2 + (player2.toolLevels[player2.toolIndex] - 1) * 5 + tally.experience) * 2;
          } else {
            tally.score += tally.perfectCount / 2 + (player2.toolLevels[player2.toolIndex] - 1) * 5 + tally.experience;
          }
        }
        else if ((slot == -4) || (slot == -5) || (slot == 4) || (enemies[index].draws == 5))
        {
          enemies[index].value = KIND_N;
          enemies[index].niceCount = 20;
          tally.saves += 1;
          if (comboCount > tally.losses) {
            tally.losses = comboCount;
          }
          comboCount = 0;
          flashTimer = 0;
          comboActive = false;
        }
        else
        {
          enemies[index].value = KIND_O;
          enemies[index].niceCount = 20;
          tally.goodCount += 1;
          penalize();
          if (comboCount > tally.losses) {
            tally.losses = comboCount;
          }
          comboCount = 0;
          flashTimer = 0;
          comboActive = false;
        }
        if (stage == 5) {
          onMenuChanged(CMD_LONG, false);
        } else {
          onMenuChanged(ACTION_CANCEL, false);
        }
      } else if (enemies[index].value == KIND_TIMER) {
        // Arming a timer slot resets niceCount to saves and records draws in lastDraws.
        enemies[index].value = KIND_K;
        enemies[index].niceCount = enemies[index].saves;
        enemies[index].lastDraws = enemies[index].draws;
        onMenuChanged(ACTION_RUN, false);
      }
    } else if (key == -6) {
      leaveScreen();
    }
  }
  
  void onKeyAction(int key)
  {
    switch (key)
    {
    // The '#' key skips the script. It stops two steps early for actor kinds 7 and 27, and one
    // step early when the last step is a drop, move or rest, so those steps still run. It is
    // ignored while the intro is showing.
    case 35: 
      if ((phase3 == ACTION_NONE) && (!showingIntro))
      {
        if (actorIndex == -1) {
          scriptPos = scriptEnd;
        } else if ((actors2[actorIndex].kind == 7) || 
          (actors2[actorIndex].kind == 27)) {
          scriptPos = (scriptEnd - 2);
        } else if ((scripts[(scriptEnd - 1)].type == ACTION_DROP) || 
          (scripts[(scriptEnd - 1)].type == ACTION_MOVE) || 
          (scripts[(scriptEnd - 1)].type == ACTION_REST)) {
          scriptPos = (scriptEnd - 1);
        } else {
          scriptPos = scriptEnd;
        }
        paused = false;
      }
      break;
    // Left and right keys toggle between the two options only on a two-option cell, state 2.
    case 52: 
    case 54: 
    case -3: 
    case -4: 
      if (phase3 == ACTION_STEP)
      {
        short cell = scripts[scriptPos].params[0];
        if (cells2[cell].state == 2) {
          choiceIndex = (choiceIndex == 0 ? 1 : 0);
        }
      }
      break;
    case 53: 
    case -5: 
      if ((scriptPos < scriptEnd) && (paused))
      {
        if ((phase3 == ACTION_NONE) || (phase3 == ACTION_SWITCH))
        {
          // Text pages two lines at a time. With 5 lines the offsets are 0, 2 and 4, and then the
          // script advances.
          if (pageOffset + 2 < lineCount)
          {
            pageOffset += 2;
          }
          else
          {
            scriptPos += 1;
            pageOffset = 0;
            paused = false;
          }
        }
        else if ((phase3 == ACTION_TALK) || (phase3 == ACTION_NOTE))
        {
          // Params 2, 5, 757 start the intro. From then on a talk step no longer advances here,
          // while a note step always does.
          if ((scripts[scriptPos].params[0] == 2) && 
            (scripts[scriptPos].params[1] == 5) && 
            (scripts[scriptPos].params[2] == 757)) {
            showingIntro = true;
          }
          if (((phase3 == ACTION_TALK) && (!showingIntro)) || 
            (phase3 == ACTION_NOTE))
          {
            scriptPos += 1;
            pageOffset = 0;
            paused = false;
          }
        } else if (phase3 == ACTION_CHOOSE)
        {
          scriptPos += 1;
          pageOffset = 0;
          paused = false;
          // actorIndex must not be -1 here.
          if (actors2[actorIndex].kind == 7) {
            player2.money += 1000;
          }
        }
        else if (phase3 == ACTION_STEP)
        {
          short cell = scripts[scriptPos].params[0];
          if ((cells2[cell].state == 1) || 
            ((cells2[cell].state == 2) && (choiceIndex == 0))) {
            // The bag holds 20 items. When it is full, message 5 is shown and scriptPos stays, so
            // the step repeats.
            if (player2.bagCount == 20)
            {
              screenId = 22;
              showMessage(5, false);
            }
            else
            {
              player2.itemStates[cell] = 1;
              player2.bag[player2.bagCount] = cell;
              player2.bagCount += 1;
              scriptPos += 1;
              checkPurchaseTasks();
              checkLevelTasks();
              checkCollectionTasks();
              if (cells2[cell].category == 2) {
                checkMealTasks();
              }
              paused = false;
              pageOffset = 0;
              screenId = 22;
            }
          } else if ((cells2[cell].state == 2) && 
            (choiceIndex == 1)) {
            scriptPos += 1;
            paused = false;
            pageOffset = 0;
            screenId = 22;
          }
          // Effect images are released whether or not the item was taken.
          bannerImage = null;
          overlayImage = null;
          for (int i = 0; i < 48; i++) {
            effectImages[i] = null;
          }
        } else if (phase3 == ACTION_GRAB) {
          short cell = scripts[scriptPos].params[0];
          // Items worth more than 50 are refused when slotCount equals barSpacing + endurance /
          // 20; with endurance 40 that is 24 + 2 = 26.
          if ((cells2[cell].amount > 50) && 
            (player2.slotCount == barSpacing + player2.endurance / 20))
          {
            screenId = 22;
            showMessage(36, false);
          }
          else
          {
            player2.itemStates[cell] = 3;
            player2.money += cells2[cell].counter;
            player2.experience += cells2[cell].expGain;
            checkLevelTasks();
            if ((cells2[cell].category == 8) || (cells2[cell].category == 9)) {
              removeItems(cells2[cell].linkedItem, cells2[cell].hits);
            }
            // Experience needed is (level + 3) * level * 40; at level 5 that is 8 * 5 * 40 = 1600.
            // Only one level is gained per grab, the surplus carries over, and level stops at 70.
            int needExp = (player2.level + 3) * player2.level * 40;
            if ((player2.experience >= needExp) && (player2.level < 70)) {
              player2.experience -= needExp;
              player2.level += 1;
              player2.strength += 1;
              player2.recovery += 1;
              player2.defense += 1;
              player2.endurance += 1;
              player2.agility += 1;
              player2.luck += 1;
              player2.skill += 1;
              // maxHealth is 99 + strength - strength / 3; with strength 30 that gives 99 + 30 -
              // 10 = 119.
              player2.maxHealth = (99 + player2.strength - player2.strength / 3);
              levelImages = loadImages("level", levelImages);
              freezeTicks = 34;
            }
            if (cells2[cell].category == 1) {
              player2.toolLevels[cells2[cell].state2] += 1;
            }
            // Category 9 and above add amount to points even when it is negative. Lower categories
            // ignore a negative amount.
            if (cells2[cell].category >= 9)
            {
              player2.points += cells2[cell].amount;
            }
            else if (cells2[cell].amount >= 0)
            {
              if (cells2[cell].category == 6)
              {
                player2.slots[player2.slotCount].acc = cells2[cell].amount;
                player2.slots[player2.slotCount].status = 3;
                player2.slotCount += 1;
              }
              else
              {
                addSupply(cells2[cell].amount, 1);
              }
            }
            // drop the used item from the bag and close the gap
            int slot;
            for (slot = 0; (slot < player2.bagCount) && (player2.bag[slot] != cell); slot++) {}
                    
            for (int j = slot; j < player2.bagCount - 1; j++) {
              player2.bag[j] = player2.bag[(j + 1)];
            }
            player2.bagCount -= 1;
            scriptPos += 1;
            paused = false;
            pageOffset = 0;
            screenId = 22;
            bannerImage = null;
            overlayImage = null;
            for (int j = 0; j < 48; j++) {
              effectImages[j] = null;
            }
          }
        }
      }
      break;
    default:
      break;
    }
    // Any key press clears gameOver.
    gameOver = false;
  }

  void initMenu()
  {
    panelMode = 0;
    pageOffset = 0;
    cursorIndex = 0;
    menuImage = null;
    mapImage = null;
    // For menu 2 the filter is reset and the first sorted item is shown, or the text is cleared
    // when there are no cards.
    menuImage = loadImage("softmenu", menuIndex);
    if (menuIndex == 2)
    {
      filterValue = 0;
      actionType = 0;
      filterAll();
      if (cardCount > 0) {
        showItemInfo(itemOrder[0]);
      } else {
        clearWrapLines();
      }
    }
    if (menuIndex == 3) {
      try
      {
        // If loading fails, mapImage stays null.
        mapImage = Image.createImage("/image/softmenu/3_1.png");
      }
      catch (Exception ignored) {}
    }
  }
}
