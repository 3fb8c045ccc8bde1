import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs a scripted scene: runScript executes one command per call, then updateActors
 * moves the hero and the actors along their paths.
 */
class GameCanvas extends Canvas implements Runnable {
  /**
   * Must be declared before cells2. Field initializers run in declaration order, so declared later
   * it would still be 0 when cells2 is sized.
   */
  int cellCount = 341;
  int centerY = 180;
  public static final byte STATE_MENU = 33;
  public static final byte STATE_OVER = 50;
  byte MODE_DEFAULT = 1;
  byte STATE_NONE = 0;
  byte STATE_READY = 1;
  /**
   * These movement states are shared by player.state and by Actor.alive. updateActors only moves
   * states 2 to 4, so an actor set to STATE_READY stops updating.
   */
  byte STATE_HERO_GO_WALK = 2;
  byte STATE_HERO_ON = 3;
  byte STATE_HERO_SIT_MOVE = 4;
  byte LEVEL_MIN = 1;
  byte LEVEL_MAX = 10;
  byte ACTION_NONE = 0;
  byte ACTION_TALK = 1;
  byte CMD_CALL = 2;
  byte CMD_SET_MOVE = 3;
  byte ACTION_REST = 4;
  byte CMD_WARP = 5;
  byte CMD_WAIT_ACTOR = 6;
  byte ACTION_ATTACK = 7;
  byte CMD_ATTACK = 8;
  byte CMD_RESET = 9;
  byte ACTION_MOVE = 10;
  byte CMD_CLEAR = 11;
  byte CMD_MOVE_TO = 12;
  byte ACTION_CHOOSE = 13;
  byte ACTION_NOTE = 14;
  byte ACTION_QUERY = 20;
  byte ACTION_SWITCH = 19;
  byte CMD_SOUND = 21;
  byte CMD_MENU = 22;
  byte CMD_SAVE = 23;
  byte CMD_QUIT = 24;
  byte ACTION_GRAB = 25;
  byte ACTION_EXTRA = 15;
  byte ACTION_ESCAPE = 32;
  String[] CITY = { "上海", "东京", "纽约", "米兰", "巴黎" };
  Player player = new Player();
  Actor player2 = new Actor();
  MessageEntry[] cells2 = new MessageEntry[cellCount];
  long elapsedTicks;
  int screenWidth;
  int centerX;
  int centerY2;
  int frameTimer;
  int choiceIndex;
  boolean paused2;
  int menuIndex;
  int cursorIndex;
  int pageOffset;
  int fadePhase;
  int screenId;
  Image backgroundImage;
  Image[] effectImages = new Image[48];
  Image menuImage;
  Image frameImage;
  Image cursorImage3;
  short actorCount;
  int deltaX;
  int deltaY;
  Actor[] tianbi = new Actor[actorCapacity];
  int eventIndex;
  int triggerIndex;
  int scriptPos;
  int scriptEnd;
  int phase3;
  int extraCount;
  int idleTimer;
  boolean paused;
  Image bottom;
  Image overlay_image; // temporary hero illustration image
  String status_strings;
  Trigger[] triggers = new Trigger[16];
  ScriptCommand[] scripts = new ScriptCommand[64];
  Image[] itemImages = new Image[8];
  short currentItem;
  int stage;
  short actionType;
  Item[] itemTable = new Item[itemCapacity];
  int tickCount;

  class Attributes {
    short strength;
    short agility;
    short vitality;
    short intellect;
    short luck;
    short charm;
  }

  class Region {
    int left;
    int top;
    int right;
    int bottom;
    int tile;
    int offset;
  }

  class Record {
    short position;
    short frameRate;
    short nationality;
    short eyes;
    short blush;
    short spurt;
    short distance;
    short corners;
    short completion;
  }

  /**
   * As used below: dirX/dirY hold the position, animX/animY the waypoints (at most 5), endTile the
   * current waypoint index, anim the waypoint count, bonus the walk frame, flags the wait flag and
   * alive the movement state.
   */
  class Actor {
    short id;
    short kind;
    short dirX;
    short dirY;
    short level;
    short armor;
    short damage;
    short targetX;
    short targetY;
    short animTimer;
    short speed;
    short alive;
    short facing;
    short bonus;
    short delay;
    short heading;
    short flags;
    short[] animX = new short[5];
    short[] animY = new short[5];
    short anim;
    short endTile;
  }

  class Counters {
    int experience;
    int hits;
    int kills;
    int perfectCount;
    int goodCount;
    int deaths;
    int niceCount;
    int losses;
    int draws;
    int saves;
    int coins;

    public void reset() {
      this.experience = 0;
      this.hits = 0;
      this.kills = 0;
      this.perfectCount = 0;
      this.goodCount = 0;
      this.deaths = 0;
      this.niceCount = 0;
      this.losses = 0;
      this.draws = 0;
      this.saves = 0;
      this.coins = 0;
    }
  }

  class Trigger {
    short posX;
    short posY;
    short width;
    short height;
    short targetMap;
    short targetX;
    short targetY;
    short direction;
    /**
     * A negative value means no event flag; the end-of-script check in runScript skips it.
     */
    short flagIndex;
    short type;
    short scriptId;
    short condition;
  }

  /**
   * Runs every time runScript is called, including while a command holds the script paused. That
   * is how blocking walks and waits get to finish.
   */
  void updateActors() {
    int i;
    // While paused2 is set, deltaX/deltaY stay where CMD_CLEAR or CMD_MOVE_TO left them and no
    // longer follow the hero.
    if (!this.paused2) {
      this.deltaX = player.posX - this.centerX;
      this.deltaY = player.posY - this.centerY2;
    }

    // Hero 更新
    if (player.state == STATE_HERO_GO_WALK) {
      player.animFrame = (short) GameCanvas.this.seedMod(2);
    } else if (player.state == STATE_HERO_ON) { // 目的地に近くなったら別の経路に乗り換え
      // The snap radius of 8 matches the scale passed to cosScaled/sinScaled. Landing exactly on
      // the waypoint is what lets other walkers' exact meeting-point checks succeed.
      if (GameCanvas.this.manhattanDistance(player.posX, player.posY, player.targetX,
          player.targetY) <= 8) {
        player.posX = player.targetX;
        player.posY = player.targetY;
        player.pathIndex++;

        if (player.pathIndex == player.pathLength) {
          player.animFrame = 0;
          player.state = STATE_HERO_GO_WALK;
          // moveFlag 0 means the script is paused on this walk, so finishing it resumes the script
          // at the next command.
          if (player.moveFlag == 0) {

            GameCanvas.this.scriptPos++;
            GameCanvas.this.paused = false;
          }
        } else {
          player.targetX = player.pathX[player.pathIndex];
          player.targetY = player.pathY[player.pathIndex];
          player.heading = GameCanvas.this.angleBetween(player.posX, player.posY,
              player.targetX, player.targetY);
          player.facing = GameCanvas.this.quantizeAngle4(player.heading);
        }
      } else {
        player.posX += GameCanvas.this.cosScaled(player.heading, 8);
        player.posY += GameCanvas.this.sinScaled(player.heading, 8);
      }

      // The walk frame cycles 0, 1, 2, 3, then back to 0.
      if (++player.animFrame > 3) {
        player.animFrame = 0;
      }

    } else if (player.state == STATE_HERO_SIT_MOVE) {
      player.animFrame = (short) GameCanvas.this.seedMod(2);
      // wait until the followed actor reaches the meeting point
      i = player.pathIndex;
      // The comparison is exact, so the meeting point is only reliably reached when it is one of
      // that actor's waypoints.
      if (this.tianbi[i].dirX == player.pathX[0]
          && this.tianbi[i].dirY == player.pathY[0]) {
        // From the meeting point, walk one leg to targetX/targetY. pathLength 1 ends the walk once
        // pathIndex reaches 1.
        player.state = STATE_HERO_ON;
        player.animFrame = 0;
        player.heading = GameCanvas.this.angleBetween(player.posX, player.posY,
            player.targetX, player.targetY);
        player.facing = GameCanvas.this.quantizeAngle8(player.heading);
        player.pathLength = 1;
        player.pathIndex = 0;
      }
    }

    GameCanvas.this.moveCharacter();

    // Same path logic as the hero, using the actor fields listed on Actor.
    for (i = 0; i < this.actorCount; i++) {
      if (this.tianbi[i].alive == STATE_HERO_GO_WALK) {
        this.tianbi[i].bonus = (short) GameCanvas.this.seedMod(2);
      } else if (this.tianbi[i].alive == STATE_HERO_ON) {
        if (GameCanvas.this.manhattanDistance(this.tianbi[i].dirX,
            this.tianbi[i].dirY, this.tianbi[i].targetX,
            this.tianbi[i].targetY) <= 8) {
          this.tianbi[i].dirX = this.tianbi[i].targetX;
          this.tianbi[i].dirY = this.tianbi[i].targetY;
          this.tianbi[i].endTile++;
          if (this.tianbi[i].endTile == this.tianbi[i].anim) {
            this.tianbi[i].bonus = 0;
            this.tianbi[i].alive = STATE_HERO_GO_WALK;
            if (this.tianbi[i].flags == 0) {
              GameCanvas.this.scriptPos++;
              GameCanvas.this.paused = false;
            }
          } else {
            this.tianbi[i].targetX = this.tianbi[i].animX[this.tianbi[i].endTile];
            this.tianbi[i].targetY = this.tianbi[i].animY[this.tianbi[i].endTile];
            this.tianbi[i].heading = (short) GameCanvas.this.angleBetween(
                this.tianbi[i].dirX, this.tianbi[i].dirY,
                this.tianbi[i].targetX, this.tianbi[i].targetY);
            this.tianbi[i].facing = (short) GameCanvas.this.quantizeAngle4(this.tianbi[i].heading);
          }
        } else {
          this.tianbi[i].dirX += (short) GameCanvas.this.cosScaled(this.tianbi[i].heading, 8);
          this.tianbi[i].dirY += (short) GameCanvas.this.sinScaled(this.tianbi[i].heading, 8);
        }

        if (++this.tianbi[i].bonus > 3) {
          this.tianbi[i].bonus = 0;
        }

      } else if (this.tianbi[i].alive == STATE_HERO_SIT_MOVE) {
        this.tianbi[i].bonus = (short) GameCanvas.this.seedMod(2);
        // Waits until the hero stands exactly on animX[0]/animY[0], which only happens reliably if
        // that point is a hero waypoint.
        if (this.tianbi[i].animX[0] == player.posX
            && this.tianbi[i].animY[0] == player.posY) {
          this.tianbi[i].alive = STATE_HERO_ON;
          this.tianbi[i].bonus = 0;
          this.tianbi[i].endTile = 0;
          this.tianbi[i].anim = 1;
          this.tianbi[i].heading = (short) GameCanvas.this.angleBetween(
              this.tianbi[i].dirX, this.tianbi[i].dirY,
              this.tianbi[i].targetX, this.tianbi[i].targetY);
          this.tianbi[i].facing = (short) GameCanvas.this.quantizeAngle4(this.tianbi[i].heading);
        }
      }
    }

    // Example: extraCount set to 2 below reads 1 on the next call and 0 on the one after.
    if (this.extraCount > 0) {
      this.extraCount--;
    }
    if (this.idleTimer > 0) {
      this.idleTimer--;
    }
    // Re-arms only when phase3 is ACTION_NONE, which is also the plain dialog command. The next
    // arming waits 20 plus nextRandom(50) calls.
    if (this.phase3 == ACTION_NONE && this.idleTimer == 0) {
      this.extraCount = 2;
      this.idleTimer = (short) (20 + GameCanvas.this.nextRandom(50));
    }
  }

  /**
   * Builds the text for an ACTION_SWITCH command. Text comes from cells2[args[1]], which must be
   * within 0..340. args[2] selects the tips table for ACTION_QUERY and the messages table
   * otherwise.
   */
  void buildDialog() {
    String string = "";
    // Cleared first so a speaker without a portrait does not keep the previous speaker's images.
    this.bottom = null;
    this.overlay_image = null;
    // Only actorId below 9 gets a portrait. 0 is the hero, using images heroId+4 and heroId+8.
    // Others use illust actorId and actorId+9, for example actorId 3 loads illust 3 and 12.
    if (this.scripts[this.scriptPos].actorId < 9) {
      if (this.scripts[this.scriptPos].actorId == 0) {
        this.overlay_image = this.loadImage("Hero", player.heroId + 4);
        this.bottom = this.loadImage("Hero", player.heroId + 8);
      } else {
        this.overlay_image = this.loadImage("illust",
            this.scripts[this.scriptPos].actorId);
        this.bottom = this.loadImage("illust",
            this.scripts[this.scriptPos].actorId + 9);
      }
    }

    this.status_strings = this.getText(this.scripts[this.scriptPos].actorId,
        this.status_strings);

    String string_buffer = "";
    short s = this.scripts[this.scriptPos].args[1];
    short texton = this.cells2[s].textId;

    if (this.scripts[this.scriptPos].args[2] == ACTION_QUERY) {
      if (this.cells2[s].kind == 0 || this.cells2[s].kind == 5) {
        if (this.cells2[s].category == 3) {
          // -99 is passed in every numeric slot the message kind does not use. Category 3 takes
          // its wording from personalities[subCategory + 7].
          string_buffer = this.formatMessage(this.tips[texton],
              CITY[player.city], this.personalities[this.cells2[s].subCategory + 7],
              null, this.cells2[s].amount, -99);
        } else {
          string_buffer = this.formatMessage(this.tips[texton],
              CITY[player.city], null, null, this.cells2[s].amount, -99);
        }
      } else if (this.cells2[s].kind == 1) {
        string_buffer = this.formatMessage(this.tips[texton],
            CITY[player.city], null, null, this.cells2[s].param,
            this.cells2[s].amount);
      } else if (this.cells2[s].kind == 2) {
        string_buffer = this.formatMessage(this.tips[texton],
            this.itemTable[this.cells2[s].itemId].name, null, null, -99,
            -99);
      } else if (this.cells2[s].kind == 3) {
        string_buffer = this.formatMessage(this.tips[texton],
            this.formatMoney("", this.cells2[s].amount), null, null, -99,
            -99);
      } else if (this.cells2[s].kind == 6 || this.cells2[s].kind == 7) {
        string_buffer = this.formatMessage(this.tips[texton], null, null,
            null, this.cells2[s].amount, -99);
      } else if (this.cells2[s].kind == 4) {
        if (this.cells2[s].category == 3) {
          string_buffer = this.formatMessage(this.tips[texton],
              CITY[player.city], this.personalities[this.cells2[s].subCategory + 7],
              null, -99, -99);
        } else {
          string_buffer = this.formatMessage(this.tips[texton],
              CITY[player.city], null, null, -99, -99);
        }
      } else {
        string_buffer = this.formatMessage(this.tips[texton],
            this.itemTable[this.cells2[s].itemId].name, null, null, this.cells2[s].amount,
            -99);
      }
    } else {
      if (this.cells2[s].kind == 0) {
        if (this.cells2[s].category == 3) {
          string_buffer = this.formatMessage(this.messages[texton],
              this.personalities[this.cells2[s].subCategory + 7], null, null,
              this.cells2[s].amount, -99);
        } else {
          string_buffer = this.formatMessage(this.messages[texton], null,
              null, null, this.cells2[s].amount, -99);
        }
      } else if (this.cells2[s].kind == 2) {
        string_buffer = this.formatMessage(this.messages[texton],
            this.itemTable[this.cells2[s].itemId].name, null, null, -99,
            -99);
      } else if (this.cells2[s].kind == 5) {
        if (this.cells2[s].category == 3) {
          string_buffer = this.formatMessage(this.messages[texton],
              this.personalities[this.cells2[s].subCategory + 7], null, null, -99,
              -99);
        } else {
          string_buffer = this.messages[texton];
        }
      } else {
        string_buffer = this.messages[texton];
      }
    }

    // Once paused is set, runScript stops issuing commands until paused is cleared again. The text
    // starts from page 0.
    this.wrapText(string_buffer, this.screenWidth - 20);
    this.paused = true;
    this.pageOffset = 0;
  }

  /**
   * Builds the text for an ACTION_QUERY or ACTION_GRAB command from cells2[args[0]]. The template
   * is tips2 indexed by the cell's kind.
   */
  void buildChoiceDialog() {
    String string = "";
    String string_buffer = "";
    short s = this.scripts[this.scriptPos].args[0];
    // Kinds above 7 fall to the last branch, which needs a valid itemTable index in itemId.
    short short_buffer = this.cells2[s].kind;

    if (short_buffer == 0) {
      if (this.cells2[s].category == 3) {
        string_buffer = this.formatMessage(this.tips2[short_buffer],
            this.personalities[this.cells2[s].category],
            this.personalities[7 + this.cells2[s].subCategory], null,
            this.cells2[s].amount, -99);
      } else {
        string_buffer = this.formatMessage(this.tips2[short_buffer],
            CITY[this.cells2[s].cityId], this.personalities[this.cells2[s].category], null,
            this.cells2[s].amount, -99);
      }
    } else if (short_buffer == 1) {
      if (this.cells2[s].category == 3) {
        string_buffer = this.formatMessage(this.tips2[short_buffer],
            this.personalities[7 + this.cells2[s].subCategory], this.NATION[this.cells2[s].itemId],
            null, this.cells2[s].amount, -99);
      } else {
        string_buffer = this.formatMessage(this.tips2[short_buffer],
            CITY[this.cells2[s].cityId], this.NATION[this.cells2[s].itemId],
            null, this.cells2[s].amount, -99);
      }
    } else if (short_buffer == 2) {
      string_buffer = this.formatMessage(this.tips2[short_buffer],
          this.personalities[this.cells2[s].category],
          this.itemTable[this.cells2[s].itemId].name, null, -99,
          -99);
    } else if (short_buffer == 3) {
      string_buffer = this.formatMessage(this.tips2[short_buffer],
          this.formatMoney("", this.cells2[s].amount), null, null, -99,
          -99);
    } else if (short_buffer == 6 || short_buffer == 7) {
      string_buffer = this.formatMessage(this.tips2[short_buffer], null,
          null, null, this.cells2[s].amount, -99);
    } else if (short_buffer == 4) {
      if (this.cells2[s].category == 3) {
        string_buffer = this.formatMessage(this.tips2[short_buffer],
            CITY[this.cells2[s].cityId],
            this.personalities[7 + this.cells2[s].subCategory], null, this.cells2[s].amount,
            -99);
      } else {
        string_buffer = this.formatMessage(this.tips2[short_buffer],
            CITY[this.cells2[s].cityId], this.personalities[this.cells2[s].category], null,
            this.cells2[s].amount, -99);
      }
    } else if (short_buffer == 5) {
      if (this.cells2[s].category == 3) {
        string_buffer = this.formatMessage(this.tips2[short_buffer],
            CITY[this.cells2[s].cityId],
            this.personalities[7 + this.cells2[s].subCategory],
            this.NATION[this.cells2[s].itemId], this.cells2[s].amount, -99);
      } else {
        string_buffer = this.formatMessage(this.tips2[short_buffer],
            CITY[this.cells2[s].cityId], this.personalities[this.cells2[s].category],
            this.NATION[this.cells2[s].itemId], this.cells2[s].amount, -99);
      }
    } else {
      string_buffer = this.formatMessage(this.tips2[short_buffer],
          this.itemTable[this.cells2[s].itemId].name, null, null, this.cells2[s]
              .amount, -99);
    }

    // The wrap width is fixed at 210 regardless of screenWidth. choiceIndex 0 preselects the first
    // option.
    this.wrapText(string_buffer, 210);
    this.paused = true;
    this.pageOffset = 0;
    this.choiceIndex = 0;
  }

  /**
   * Executes scripts[scriptPos] unless paused. Non-blocking commands advance scriptPos themselves.
   * Blocking ones set paused and are advanced by updateActors or elsewhere. Screen-changing
   * commands return before updateActors.
   */
  void runScript() {
    int i;
    // The end of the script records completion in the trigger's event flag when there is one. It
    // also releases the portraits and all 48 effect images.
    if (this.scriptPos >= this.scriptEnd) {
      if (this.triggerIndex >= 0 && this.triggers[this.triggerIndex].flagIndex >= 0) {
        player.eventFlags[this.triggers[this.triggerIndex].flagIndex] = 1;
      }
      this.screenId = 22;
      this.bottom = null;
      this.overlay_image = null;
      for (i = 0; i < 48; i++) {
        this.effectImages[i] = null;
      }
      return;
    }
    if (!this.paused) {
      // phase3 keeps the current action after this call, and updateActors reads it to arm its idle
      // timer.
      this.phase3 = this.scripts[this.scriptPos].action;
      if (this.phase3 == ACTION_NONE) {
        this.loadDialog(this.scripts[this.scriptPos].args[1],
            this.screenWidth - 30);

        this.bottom = null;
        this.overlay_image = null;

        if (this.scripts[this.scriptPos].actorId < 9) {
          if (this.scripts[this.scriptPos].actorId == 0) {
            this.overlay_image = this.loadImage("Hero", player.heroId + 4);
            this.bottom = this.loadImage("Hero", player.heroId + 8);
          } else {
            this.overlay_image = this.loadImage("illust",
                this.scripts[this.scriptPos].actorId);
            this.bottom = this.loadImage("illust",
                this.scripts[this.scriptPos].actorId + 9);
          }
        }

        this.status_strings = this.getText(this.scripts[this.scriptPos].actorId,
            this.status_strings);


        this.paused = true;
        this.pageOffset = 0;

      } else if (this.phase3 == ACTION_TALK) {
        this.loadDialog(this.scripts[this.scriptPos].args[0],
            this.screenWidth - 30);
        this.paused = true;
        this.pageOffset = 0;
      } else if (this.phase3 == ACTION_CHOOSE) {
        this.loadDialog(this.scripts[this.scriptPos].args[0], 130);
        this.paused = true;
        this.pageOffset = 0;
      } else if (this.phase3 == ACTION_NOTE) {
        // Example: args 3 and 2 give the status line "剧情 3-2".
        this.status_strings = "剧情 "
            + this.scripts[this.scriptPos].args[0] + "-"
            + this.scripts[this.scriptPos].args[1];
        this.loadDialog(this.scripts[this.scriptPos].args[2],
            this.screenWidth - 30);
        this.paused = true;
        this.pageOffset = 0;
      } else if (this.phase3 == ACTION_SWITCH) {
        this.buildDialog();
      } else if (this.phase3 == ACTION_QUERY
          || this.phase3 == ACTION_GRAB) {
        this.buildChoiceDialog();
      } else if (this.phase3 == CMD_CALL) {
        this.onMenuChanged(this.scripts[this.scriptPos].args[0], true);
        this.scriptPos++;
      } else if (this.phase3 == CMD_SET_MOVE) {
        if (this.scripts[this.scriptPos].actorId == 0) {
          player.state = STATE_HERO_ON;
          player.moveFlag = this.scripts[this.scriptPos].waitMode;
          player.pathIndex = 0;
          // args holds argCount waypoints as x,y pairs, so it needs 2*argCount values. The first
          // pair is also the first target. Actor paths hold at most 5 waypoints.
          player.pathLength = this.scripts[this.scriptPos].argCount;
          player.targetX = this.scripts[this.scriptPos].args[0];
          player.targetY = this.scripts[this.scriptPos].args[1];
          for (i = 0; i < this.scripts[this.scriptPos].argCount; i++) {
            player.pathX[i] = this.scripts[this.scriptPos].args[i * 2];
            player.pathY[i] = this.scripts[this.scriptPos].args[i * 2 + 1];
          }
          player.heading = GameCanvas.this.angleBetween(player.posX, player.posY,
              player.targetX, player.targetY);
          player.facing = GameCanvas.this.quantizeAngle4(player.heading);
          player.animFrame = 0;
        } else {
          // Non-hero actors are found by id through findItem. A negative result skips the move.
          i = this.findItem(this.scripts[this.scriptPos].actorId);
          if (i >= 0) {
            this.tianbi[i].alive = STATE_HERO_ON;
            this.tianbi[i].flags = this.scripts[this.scriptPos].waitMode;
            this.tianbi[i].endTile = 0;
            this.tianbi[i].anim = this.scripts[this.scriptPos].argCount;
            this.tianbi[i].targetX = this.scripts[this.scriptPos].args[0];
            this.tianbi[i].targetY = this.scripts[this.scriptPos].args[1];
            for (int ii = 0; ii < this.scripts[this.scriptPos].argCount; ii++) {
              this.tianbi[i].animX[ii] = this.scripts[this.scriptPos].args[ii * 2];
              this.tianbi[i].animY[ii] = this.scripts[this.scriptPos].args[ii * 2 + 1];
            }
            this.tianbi[i].heading = (short) GameCanvas.this.angleBetween(
                this.tianbi[i].dirX, this.tianbi[i].dirY,
                this.tianbi[i].targetX, this.tianbi[i].targetY);
            this.tianbi[i].facing = (short) GameCanvas.this.quantizeAngle4(this.tianbi[i].heading);
            this.tianbi[i].bonus = 0;
          }
        }
        // waitMode 1 lets the script continue while the walk runs. Otherwise the script stays
        // paused until the walker with a zero wait flag reaches its last waypoint.
        if (this.scripts[this.scriptPos].waitMode == 1) {
          this.scriptPos++;
        } else {
          this.paused = true;
        }
      } else if (this.phase3 == ACTION_REST) {
        if (this.scripts[this.scriptPos].actorId == 0) {
          player.state = STATE_HERO_GO_WALK;
          player.facing = this.scripts[this.scriptPos].args[0];
          player.animFrame = 0;
        } else {
          i = this.findItem(this.scripts[this.scriptPos].actorId);
          if (i >= 0) {
            this.tianbi[i].facing = this.scripts[this.scriptPos].args[0];
          }
        }
        this.scriptPos++;
      } else if (this.phase3 == ACTION_ATTACK) {
        if (this.scripts[this.scriptPos].actorId == 0) {
          player.state = STATE_HERO_GO_WALK;
          player.posX = this.scripts[this.scriptPos].args[0];
          player.posY = this.scripts[this.scriptPos].args[1];
          player.facing = this.scripts[this.scriptPos].args[2];
        } else {
          i = this.findItem(this.scripts[this.scriptPos].actorId);
          if (i >= 0) {
            this.tianbi[i].alive = STATE_HERO_GO_WALK;
            this.tianbi[i].dirX = this.scripts[this.scriptPos].args[0];
            this.tianbi[i].dirY = this.scripts[this.scriptPos].args[1];
            this.tianbi[i].facing = this.scripts[this.scriptPos].args[2];
          }
        }
        this.scriptPos++;
      } else if (this.phase3 == CMD_WAIT_ACTOR) {
        // The actor id here comes from args[1], not actorId. The command stays current and is
        // rechecked each call until the hero is within Manhattan distance 32.
        i = this.findItem(this.scripts[this.scriptPos].args[1]);
        if (i >= 0) {
          if (GameCanvas.this.manhattanDistance(player.posX, player.posY,
              this.tianbi[i].dirX, this.tianbi[i].dirY) <= 32) {
            player.state = STATE_HERO_GO_WALK;
            player.animFrame = 0;
            this.tianbi[i].alive = STATE_HERO_GO_WALK;
            this.tianbi[i].bonus = 0;
            this.scriptPos++;
          }
        }
      } else if (this.phase3 == CMD_ATTACK) {
        if (this.scripts[this.scriptPos].actorId == 0) {
          player.state = STATE_HERO_SIT_MOVE;
          player.animFrame = 0;
          // args[0] is a tianbi slot index used directly, without findItem. args[1..2] is the
          // meeting point and args[3..4] the destination.
          player.pathIndex = this.scripts[this.scriptPos].args[0];
          player.pathX[0] = this.scripts[this.scriptPos].args[1];
          player.pathY[0] = this.scripts[this.scriptPos].args[2];
          player.targetX = this.scripts[this.scriptPos].args[3];
          player.targetY = this.scripts[this.scriptPos].args[4];
          player.moveFlag = 0;
        } else {
          i = this.findItem(this.scripts[this.scriptPos].actorId);
          if (i >= 0) {
            this.tianbi[i].alive = STATE_HERO_SIT_MOVE;
            this.tianbi[i].bonus = 0;
            this.tianbi[i].endTile = this.scripts[this.scriptPos].args[0];
            this.tianbi[i].animX[0] = this.scripts[this.scriptPos].args[1];
            this.tianbi[i].animY[0] = this.scripts[this.scriptPos].args[2];
            this.tianbi[i].targetX = this.scripts[this.scriptPos].args[3];
            this.tianbi[i].targetY = this.scripts[this.scriptPos].args[4];
            this.tianbi[i].flags = 0;
          }
        }
        // moveFlag and flags are 0, so the finished leg resumes the script.
        this.paused = true;
      } else if (this.phase3 == CMD_RESET) {
        i = this.findItem(this.scripts[this.scriptPos].actorId);
        if (i >= 0) {
          // STATE_READY is not one of the states updateActors moves, so this freezes the actor.
          this.tianbi[i].alive = STATE_READY;
        }
        this.scriptPos++;
      } else if (this.phase3 == CMD_WARP) {
        // Unlike the end-of-script path, this indexes triggers without a range check, so
        // triggerIndex and its flagIndex must be valid here.
        player.eventFlags[this.triggers[this.triggerIndex].flagIndex] = 1;
        this.onPause();

        player.mapId = this.scripts[this.scriptPos].args[0];
        player.targetX = this.scripts[this.scriptPos].args[1];
        player.targetY = this.scripts[this.scriptPos].args[2];
        player.areaId = this.scripts[this.scriptPos].args[3];

        player.state = STATE_HERO_GO_WALK;
        player.animFrame = 0;
        // A present companion is placed at the hero's arrival point with the hero's facing.
        if (player2.alive > STATE_NONE) {
          player2.facing = (short) player.facing;
          player2.dirX = (short) player.targetX;
          player2.dirY = (short) player.targetY;
        }

        this.fadePhase = 8;
        this.screenId = 54;

        this.onPause();
        this.bottom = null;
        this.overlay_image = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.phase3 == ACTION_MOVE) {
        player.eventFlags[this.triggers[this.triggerIndex].flagIndex] = 1;
        this.onPause();

        this.stage = this.scripts[this.scriptPos].args[0];
        this.eventIndex = this.scripts[this.scriptPos].args[1];

        this.fadePhase = 8;
        this.elapsedTicks = 100L;
        this.screenId = 43;

        this.bottom = null;
        this.overlay_image = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.phase3 == CMD_SOUND) {
        this.pageOffset = 0;
        this.menuIndex = 0;
        this.cursorIndex = 0;

        this.actionType = this.scripts[this.scriptPos].args[0];
        // 22 is the same screen id set when the script ends.
        this.pushState(22);
        this.screenId = 46;

        this.bottom = null;
        this.overlay_image = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.phase3 == CMD_MENU) {
        this.menuImage = this.loadImage("softmenu", 11);
        this.frameImage = this.loadImage("softmenu", 8);
        this.cursorImage3 = this.loadImage("softmenu", 9);

        this.pageOffset = 0;
        this.menuIndex = 0;
        this.cursorIndex = 0;

        this.loadOwnedItemImages();
        if (player.inventory[0] == 1) {
          this.showItemInfo(this.centerY);
        } else {
          this.clearWrapLines();
        }

        this.pushState(22);
        this.screenId = 49;

        this.bottom = null;
        this.overlay_image = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.phase3 == CMD_SAVE) {
        this.menuIndex = 0;
        this.pushState(22);
        this.screenId = 50;

        this.bottom = null;
        this.overlay_image = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.phase3 == CMD_QUIT) {
        this.menuIndex = 0;
        this.pushState(22);
        this.screenId = 51;

        this.bottom = null;
        this.overlay_image = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
      } else if (this.phase3 == CMD_CLEAR) {
        // Freezes the view at its current offset until paused2 is cleared.
        this.paused2 = true;
        this.scriptPos++;
      } else if (this.phase3 == CMD_MOVE_TO) {
        this.paused2 = true;
        // Puts the given point at the view center. Example: x 400 with centerX 120 gives deltaX
        // 280.
        this.deltaX = this.scripts[this.scriptPos].args[0]
            - this.centerX;
        this.deltaY = this.scripts[this.scriptPos].args[1]
            - this.centerY2;
        this.scriptPos++;
      }
    }
    updateActors();
  }

}
