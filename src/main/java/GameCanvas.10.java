import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
    Graphics graphics;
    /**
     * This matches the -3 case that the menu handlers treat as left.
     */
    public static final int KEY_CODE_LEFT = -3;
    int range = 341;
    byte cellCount3 = 16;
    public static final byte MODE_LIST = 15;
    public static final byte MODE_INFO = 18;
    public static final byte MODE_MAP = 33;
    public static final byte MODE_DENIED = 79;
    byte PHASE_NONE = 0;
    byte HERO_ACTION_WALK = 2;
    byte HERO_ACTION_STAND = 1;
    byte STATE_EMPTY = 0;
    byte ACTION_READY = 1;
    byte ACTION_ATTACK_MIN = 2;
    byte ACTION_SLASH = 5;
    byte ACTION_HEAL = 6;
    byte ACTION_CHARGE = 9;
    byte ACTION_REST2 = 10;
    byte SLOT_FREE = 0;
    byte KIND_I = 1;
    byte KIND_LAUNCHED = 2;
    byte KIND_TIMER = 3;
    byte KIND_K = 4;
    byte KIND_REPAIR = 5;
    byte KIND_L = 6;
    byte KIND_M = 7;
    byte KIND_N = 8;
    byte KIND_O = 9;
    byte KIND_TANK = 10;
    byte SLOTS_ZERO = 0;
    byte SLOTS_TWO = 2;
    byte SLOTS_THREE = 3;
    byte ACTION_NONE = 0;
    byte ACTION_CHOOSE = 13;
    byte KIND_Q = 17;
    byte EVT_BACK = 2;
    byte EVT_MOVE = 5;
    byte EVT_ERROR = 11;
    byte EVT_TICK = 13;
    byte ACTION_RUN = 14;
    byte CMD_LONG = 15;
    byte EVT_DONE = 16;
    /**
     * EVT_WAIT must stay EVT_PREP + 1, because the selection handlers add bannerIds[0] (0 or 1) to
     * EVT_PREP.
     */
    byte EVT_PREP = 17;
    byte EVT_WAIT = 18;
    byte EVT_LINK = 19;
    byte EVT_BUILD = 21;
    byte EVT_HARVEST = 22;
    byte EVT_SELL = 23;
    byte EVT_START = 28;
    byte ACTION_CANCEL = 29;
    byte EVT_UPKEEP = 31;
    byte EVT_FINISH = 33;
    Player player2 = new Player();
    Escort player = new Escort();
    long elapsedTicks;
    int viewX;
    int viewY;
    int centerX;
    int centerY2;
    int choiceIndex;
    int lineCount;
    String[] lines = new String[16];
    boolean paused2;
    int menuIndex;
    int gridCursor;
    int pageOffset;
    int screenId;
    int frame2;
    Image menuImage;
    Image heroPortrait;
    int selected;
    int picked;
    int deltaX;
    int deltaY;
    int actorIndex;
    int scriptPos;
    int scriptEnd;
    int phase3;
    int tickCount;
    boolean paused;
    Entity[] actors2 = new Entity[16];
    Script[] scripts = new Script[64];
    int bannerFrame;
    int selectedIndex2;
    int hoverIndex2;
    int actionFlags;
    int actionPhase;
    int actionDelay2;
    int[] cooldowns = new int[3];
    int[] stock = new int[3];
    int battleRound;
    int energyMax;
    int activeSlot;
    int actionSide;
    int stage;
    int ammoCount;
    int[] bannerIds = new int[3];
    short bonus;
    boolean enemyKilled;
    Entity battleStats = new Entity();
    /**
     * The arrays hold null until they are filled; the key handlers dereference units, cells3,
     * enemies and missiles without checks.
     */
    Player[] units = new Player[9];
    Cell[] cells3 = new Cell[9];
    Enemy[] enemies = new Enemy[30];
    /**
     * The size is fixed at construction from cellCount3, and handleTowerKey loops to cellCount3,
     * so the two must stay equal.
     */
    Missile[] missiles = new Missile[cellCount3];
    int frameIndex;
    Image[] images = new Image[10];
    int choice;
    int dialogState;
    int[] offsets = {2, 8, 14, 5, 2, 2, 2};

    // Keys 49..57 are the digit keys 1..9.
    void handleBuildKey(int key) {
        if (key >= 49 && key <= 51) { final int index = key - 49;
            if (this.cells3[index].state == this.SLOT_FREE) {
                // The chosen cell is free itself, so this lets a build start only when all three
                // cells are empty; at most one of them is ever occupied through this handler.
                if (this.cells3[0].state > this.SLOT_FREE || this.cells3[1].state > this.SLOT_FREE || this.cells3[2].state > this.SLOT_FREE) {
                    return;
                }
                this.cells3[index].state = this.KIND_K;
                this.cells3[index].targetId = this.bannerFrame;
                this.cells3[index].lane = this.selectedIndex2;
                // The timer starts at the full unit cost and counts down elsewhere.
                this.cells3[index].cost = this.battleStats.unitCost;
                this.cells3[index].timer = this.cells3[index].cost;
                this.onMenuChanged(this.ACTION_RUN, true);
            }
            else if (this.cells3[index].state == this.KIND_K) {
                this.cells3[index].state = this.KIND_O;
                this.cells3[index].timer = 10;
                this.cells3[index].charges = 1;
                this.onMenuChanged(this.EVT_WAIT, false);
                this.onTick(500);
            }
            else if (this.cells3[index].state == this.KIND_REPAIR) {
                this.cells3[index].state = this.KIND_M;
                this.cells3[index].timer = 10;
                this.onMenuChanged(this.EVT_DONE, false);
            }
        }
        else if (key == 42) {
            // Cycles 0, 1, 2; a value of -1 left by the selection handlers also becomes 0 on the
            // first press.
            if (++this.bannerFrame > 2) {
                this.bannerFrame = 0;
            }
            this.onMenuChanged(this.EVT_TICK, false);
        }
        else if (key == 35) {
            if (++this.selectedIndex2 > 2) {
                this.selectedIndex2 = 0;
            }
            this.onMenuChanged(this.EVT_TICK, false);
        }
    }
    
    void handleBuildAlt(int key) {
        // This is handleBuildKey without the one-cell limit, plus the key -1 branch that delivers
        // the built cells.
        if (key >= 49 && key <= 51) { final int index = key - 49;
            if (this.cells3[index].state == this.SLOT_FREE) {
                this.cells3[index].state = this.KIND_K;
                this.cells3[index].targetId = this.bannerFrame;
                this.cells3[index].lane = this.selectedIndex2;
                this.cells3[index].cost = this.battleStats.unitCost;
                this.cells3[index].timer = this.cells3[index].cost;
                this.onMenuChanged(this.ACTION_RUN, true);
            }
            else if (this.cells3[index].state == this.KIND_K) {
                this.cells3[index].state = this.KIND_O;
                this.cells3[index].timer = 10;
                this.cells3[index].charges = 1;
                this.onMenuChanged(this.EVT_WAIT, false);
                this.onTick(500);
            }
            else if (this.cells3[index].state == this.KIND_REPAIR) {
                this.cells3[index].state = this.KIND_M;
                this.cells3[index].timer = 10;
                this.onMenuChanged(this.EVT_DONE, false);
            }
        }
        else if (key == 42) {
            if (++this.bannerFrame > 2) {
                this.bannerFrame = 0;
            }
            this.onMenuChanged(this.EVT_TICK, false);
        }
        else if (key == 35) {
            if (++this.selectedIndex2 > 2) {
                this.selectedIndex2 = 0;
            }
            this.onMenuChanged(this.EVT_TICK, false);
        }
        else if (key == -1) {
            if (this.units[1].action >= this.ACTION_ATTACK_MIN && (this.units[1].action <= this.ACTION_SLASH)) {
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < this.units[1].slotCount; ++j) {
                        // A cell freed for one slot is SLOT_FREE on later passes, so each ready
                        // cell is counted at most once.
                        if (this.cells3[i].state == this.KIND_M && this.units[1].counts[j] > 0 && this.units[1].slotB[j] == this.cells3[i].targetId && this.units[1].slotA[j] == this.cells3[i].lane) {
                            final Player player = this.units[1];
                            --player.counts[j];
                            this.cells3[i].state = this.SLOT_FREE;
                        }
                    }
                }
                // counts[1] is read even for units with a single slot, so counts must hold at
                // least two entries.
                if (this.units[1].counts[0] == 0 && this.units[1].counts[1] == 0) {
                    this.units[1].action = this.ACTION_HEAL;
                    this.units[1].delay = 20;
                }
                else {
                    this.units[1].action = this.ACTION_CHARGE;
                    this.units[1].delay = 20;
                }
            }
        }
    }
    
    void handleMoveKey(int key) {
        if (key >= 49 && key <= 54) { final int index = key - 49;
            if ((this.actionFlags & 0x1) == 0x0) {
                if (this.units[index].action >= this.ACTION_READY && (this.units[index].action <= this.ACTION_SLASH)) {
                    if (this.units[index].slotCount == this.SLOTS_ZERO) {
                        this.actionPhase = index;
                        this.bannerFrame = -1;
                        this.selectedIndex2 = -1;
                        this.pageOffset = 0;
                        // Bit 0 of actionFlags is clear in this branch, so adding 1 sets exactly
                        // that bit and cannot carry into bit 1.
                        ++this.actionFlags;
                        this.onMenuChanged(this.EVT_START, false);
                    }
                    else {
                        this.actionPhase = index;
                    }
                }
            }
            else if (index < 3 && this.pageOffset == 0 && this.selectedIndex2 == -1) {
                this.selectedIndex2 = index;
                this.actionDelay2 = 2;
                if (this.units[this.actionPhase].slotA[0] == index) {
                    this.bannerIds[0] = 0;
                    this.pageOffset = 1;
                    this.onMenuChanged(this.EVT_PREP, false);
                }
                else {
                    // A value of 9 fails the bannerFrame == -1 test of the second step, so a wrong
                    // first choice ends the sequence until it is restarted with -1.
                    this.bannerFrame = 9;
                    this.bannerIds[0] = 1;
                    this.onMenuChanged(this.EVT_WAIT, false);
                }
            }
            else if (index >= 3 && index < 6 && this.pageOffset == 1 && this.bannerFrame == -1) {
                this.bannerFrame = index - 3;
                this.actionDelay2 = 2;
                this.pageOffset = 2;
                // slotB appears to be one-based against bannerFrame 0..2; for example, key '5'
                // gives bannerFrame 1, which matches slotB[0] == 2.
                if (this.units[this.actionPhase].slotB[0] == this.bannerFrame + 1) {
                    this.bannerIds[0] = 0;
                }
                else {
                    this.bannerIds[0] = 1;
                }
                // EVT_PREP + 1 equals EVT_WAIT (17 + 1 = 18), so bannerIds[0] picks the match or
                // the mismatch event.
                this.onMenuChanged(this.EVT_PREP + this.bannerIds[0], false);
            }
        }
    }
    
    void handleFightKey(int key) {
        // key - 49 maps 7..9 to units 6..8; hoverIndex2 then uses 0..2.
        if (key >= 55 && key <= 57) { final int index = key - 49;
            if ((this.actionFlags & 0x2) != 0x0) {
                if (this.hoverIndex2 == -1) {
                    this.hoverIndex2 = index - 6;
                    this.actionDelay2 = 2;
                    if (this.hoverIndex2 == this.units[this.activeSlot].targets[0]) {
                        this.onMenuChanged(this.EVT_PREP, false);
                    }
                    else {
                        this.onMenuChanged(this.EVT_WAIT, false);
                    }
                }
            }
            else if (this.units[index].action == this.STATE_EMPTY && this.units[this.actionPhase].action >= this.ACTION_ATTACK_MIN && (this.units[this.actionPhase].action <= this.ACTION_SLASH) && this.units[this.actionPhase].slotCount == this.SLOTS_TWO) {
                this.units[index].action = this.ACTION_REST2;
                this.units[index].rank = this.units[this.actionPhase].rank;
                this.units[index].slotA[0] = this.units[this.actionPhase].slotA[0];
                this.units[index].slotB[0] = this.units[this.actionPhase].slotB[0];
                this.units[index].points = this.battleStats.unitCost;
                this.units[index].delay = this.units[index].points;
                this.units[index].counts[0] = this.units[index].points;
                this.units[index].tries = this.units[this.actionPhase].tries;
                this.units[this.actionPhase].action = this.STATE_EMPTY;
                this.onMenuChanged(this.EVT_LINK, false);
            }
            else if (this.units[index].action == this.ACTION_REST2) {
                this.units[index].action = this.ACTION_CHARGE;
                this.units[index].delay = 20;
            }
            else if (this.units[index].action >= this.ACTION_ATTACK_MIN && (this.units[index].action <= this.ACTION_SLASH)) {
                if (this.units[index].slotCount == this.SLOTS_THREE) {
                    // Bit 1 was clear to reach this branch, so adding 2 sets it without disturbing
                    // bit 0; the next 7..9 press then picks a target instead.
                    this.actionFlags += 2;
                    this.activeSlot = index;
                    this.hoverIndex2 = -1;
                    this.onMenuChanged(this.EVT_START, false);
                }
                else {
                    this.units[index].action = this.ACTION_HEAL;
                    this.units[index].delay = 20;
                }
            }
        }
    }
    
    void handleTowerKey(int key) {
        if (key >= 49 && key <= 51) { final int index = key - 49;
            for (int i = 0; i < this.cellCount3; ++i) {
                // Each lane window spans 60 pixels per index and the missile's 8-pixel half-width
                // must fit inside it, so in lane 1 the x range is 108..128.
                if (this.missiles[i].kind == this.KIND_K && this.missiles[i].x - 8 >= 40 + index * 60 && this.missiles[i].x + 8 <= 76 + index * 60) {
                    this.missiles[i].kind = (short)this.KIND_LAUNCHED;
                    this.missiles[i].lane = (short)index;
                    this.missiles[i].done = 0;
                }
            }
            // The lane cooldown resets even when no missile was in the window.
            this.cooldowns[index] = 5;
        }
        else if (key == 53) {
            if (++this.cells3[1].lane > 2) {
                this.cells3[1].lane = 0;
            }
            this.onMenuChanged(this.EVT_TICK, false);
        }
        else if (key == 56) {
            if (this.cells3[4].state == this.SLOT_FREE) {
                final int index = this.cells3[1].lane % 3;
                // Nothing is consumed or changed when this lane's stock is empty; the press only
                // gives feedback.
                if (this.stock[index] < 1) {
                    this.onTick(500);
                    this.onMenuChanged(this.EVT_WAIT, false);
                    return;
                }
                final int[] stock2 = this.stock;
                final int n = index;
                --stock2[n];
                this.cells3[4].state = this.KIND_K;
                this.cells3[4].lane = this.cells3[1].lane;
                this.cells3[4].cost = this.battleStats.unitCost;
                this.cells3[4].timer = this.cells3[4].cost;
                this.onMenuChanged(this.EVT_BUILD, true);
            }
            else if (this.cells3[4].state == this.KIND_K) {
                this.cells3[4].state = this.KIND_O;
                this.cells3[4].timer = 10;
                this.onMenuChanged(this.EVT_UPKEEP, false);
                // Finishing the build advances the script by one entry and sets enemyKilled; the
                // repair path below advances by two.
                if (this.scripts[this.scriptPos].codes[0] == 5) {
                    ++this.scriptPos;
                    this.paused = false;
                    this.enemyKilled = true;
                }
            }
            else if (this.cells3[4].state == this.KIND_REPAIR) {
                this.cells3[4].state = this.KIND_M;
                this.cells3[4].timer = 10;
                this.onMenuChanged(this.EVT_DONE, false);
                if (this.scripts[this.scriptPos].codes[0] == 5) {
                    this.scriptPos += 2;
                    this.paused = false;
                }
            }
            else if (this.cells3[4].state == this.KIND_M) {
                this.cells3[4].state = this.SLOT_FREE;
            }
        }
        else if (key == -1) {
            if (this.units[1].action >= this.ACTION_ATTACK_MIN && (this.units[1].action <= this.ACTION_SLASH)) {
                for (int i = 0; i < 3; ++i) {
                    if (this.cells3[i + 3].state == this.KIND_M && this.units[1].slotA[0] == this.cells3[i + 3].lane) {
                        final Player player = this.units[1];
                        --player.counts[0];
                        this.cells3[i + 3].state = this.SLOT_FREE;
                        // At most one matching cell in 3..5 is consumed per press.
                        break;
                    }
                }
                if (this.units[1].counts[0] == 0) {
                    this.units[1].action = this.ACTION_HEAL;
                }
                else {
                    this.units[1].action = this.ACTION_CHARGE;
                }
                this.units[1].delay = 20;
            }
        }
    }
    
    void handleFoeKey(int key) {
        // Only '5' is handled, so this always targets enemies[4].
        if (key == 53) { final int index = key - 49;
            if (this.enemies[index].state == this.KIND_K) {
                // Integer division truncates toward zero and throws ArithmeticException when total
                // is 0; for example, delay 10, count 3 and total 20 give 30 / 20 = 1.
                final int result = this.enemies[index].delay * this.enemies[index].count / this.enemies[index].total;
                this.enemies[index].result = result;
                if (result == 0) {
                    this.enemies[index].state = this.KIND_L;
                    this.enemies[index].delay = 20;
                }
                else if (result == -2 || result == -1 || result == 1 || result == 2) {
                    this.enemies[index].state = this.KIND_M;
                    this.enemies[index].delay = 20;
                }
                else if (result == -3 || result == -2 || result == 2 || this.enemies[index].count == 3) {
                    this.enemies[index].state = this.KIND_N;
                    this.enemies[index].delay = 20;
                }
                else {
                    this.enemies[index].state = this.KIND_O;
                    this.enemies[index].delay = 20;
                }
                if (this.stage == 5) {
                    this.onMenuChanged(this.CMD_LONG, false);
                }
                else {
                    this.onMenuChanged(this.ACTION_CANCEL, false);
                }
            }
            else if (this.enemies[index].state == this.KIND_TIMER) {
                this.enemies[index].state = this.KIND_K;
                this.enemies[index].delay = this.enemies[index].total;
                this.enemies[index].power = this.enemies[index].count;
                this.onMenuChanged(this.ACTION_RUN, false);
            }
        }
    }
    
    void handleLaneKey(int key) {
        // activeSlot becomes 4 below, so harvest keys are ignored until it is set back to 0.
        if (key >= 49 && key <= 51 && this.activeSlot == 0) { final int index = key - 49;
            this.actionPhase = index;
            this.actionSide = 0;
            this.activeSlot = 4;
            if (this.cells3[index].state == this.KIND_K || this.cells3[index].state == this.KIND_I) {
                if (this.cells3[index].state == this.KIND_K) {
                    this.cells3[index].state = this.KIND_I;
                    this.cells3[index].timer = this.randomRange(40, 50);
                    this.cells3[index].cost = this.randomRange(20, 30);
                }
                else {
                    this.cells3[index].timer += this.randomRange(40, 50);
                }
            }
            this.onMenuChanged(this.EVT_HARVEST, false);
        }
        else if (key >= 52 && key <= 54) { final int index = key - 52;
            if (this.cells3[index].state == this.KIND_K || this.cells3[index].state == this.KIND_I) {
                this.actionPhase = index;
                this.actionSide = 1;
                this.activeSlot = 4;
                // Income is added only while under the cap and is then clamped; for example, 95 +
                // 10 against a maximum of 100 gives 100.
                if (this.battleRound < this.energyMax) {
                    this.battleRound += this.battleStats.incomeRate;
                    if (this.battleRound > this.energyMax) {
                        this.battleRound = this.energyMax;
                    }
                    // The cell becomes KIND_TANK as soon as charges reach zero or go below.
                    if (--this.cells3[index].charges <= 0) {
                        this.cells3[index].state = this.KIND_TANK;
                        this.cells3[index].timer = 21;
                    }
                    // The event id is offset by ammoCount from EVT_SELL (23).
                    this.onMenuChanged(this.EVT_SELL + this.ammoCount, false);
                }
                else {
                    this.onMenuChanged(this.EVT_WAIT, false);
                    this.onTick(500);
                }
            }
        }
        else if (key >= 55 && key <= 57) { final int index = key - 55;
            if (this.battleRound > 0) {
                // Each press costs 10 * (7 - bonus) energy, floored at 0; with bonus 3 that is 40.
                this.battleRound -= 10 * (7 - this.bonus);
                if (this.battleRound < 0) {
                    this.battleRound = 0;
                }
                // The counter must exceed bonus, so with bonus 3 one stock unit is added on every
                // fourth press.
                if (++this.cooldowns[index] > this.bonus) {
                    final int[] stock3 = this.stock;
                    final int n2 = index;
                    ++stock3[n2];
                    this.cooldowns[index] = 0;
                    // Unlike handleUnitKey, producing stock here also advances the script by two
                    // entries.
                    this.scriptPos += 2;
                    this.paused = false;
                }
                this.onMenuChanged(this.EVT_TICK, false);
            }
            else {
                this.onMenuChanged(this.EVT_WAIT, false);
                this.onTick(500);
            }
        }
    }
    
    void handleUnitKey(int key) {
        if (key >= 49 && key <= 51 && this.activeSlot == 0) { final int index = key - 49;
            this.actionPhase = index;
            this.actionSide = 0;
            this.activeSlot = 4;
            if (this.cells3[index].state == this.KIND_K || this.cells3[index].state == this.KIND_I) {
                if (this.cells3[index].state == this.KIND_K) {
                    this.cells3[index].state = this.KIND_I;
                    this.cells3[index].timer = this.randomRange(40, 50);
                    this.cells3[index].cost = this.randomRange(20, 30);
                }
                else {
                    this.cells3[index].timer += this.randomRange(40, 50);
                }
            }
            this.onMenuChanged(this.EVT_HARVEST, false);
        }
        else if (key >= 52 && key <= 54) { final int index = key - 52;
            if (this.cells3[index].state == this.KIND_K || this.cells3[index].state == this.KIND_I) {
                this.actionPhase = index;
                this.actionSide = 1;
                this.activeSlot = 4;
                if (this.battleRound < this.energyMax) {
                    this.battleRound += this.battleStats.incomeRate;
                    if (this.battleRound > this.energyMax) {
                        this.battleRound = this.energyMax;
                    }
                    if (--this.cells3[index].charges <= 0) {
                        this.cells3[index].state = this.KIND_TANK;
                        this.cells3[index].timer = 21;
                    }
                    this.onMenuChanged(this.EVT_SELL + this.ammoCount, false);
                }
                else {
                    this.onMenuChanged(this.EVT_WAIT, false);
                    this.onTick(500);
                }
            }
        }
        else if (key >= 55 && key <= 57) { final int index = key - 55;
            if (this.battleRound > 0) {
                this.battleRound -= 10 * (7 - this.bonus);
                if (this.battleRound < 0) {
                    this.battleRound = 0;
                }
                if (++this.cooldowns[index] > this.bonus) {
                    final int[] stock4 = this.stock;
                    final int n3 = index;
                    ++stock4[n3];
                    this.cooldowns[index] = 0;
                }
                this.onMenuChanged(this.EVT_TICK, false);
            }
            else {
                this.onMenuChanged(this.EVT_WAIT, false);
                this.onTick(500);
            }
        }
        else if (key == -3 || key == -1 || key == -1) { int index2;
            if (key == -3) {
                index2 = 0;
            }
            else if (key == -1) {
                index2 = 1;
            }
            else {
                index2 = 2;
            }
            if (this.units[index2].action >= this.ACTION_ATTACK_MIN && (this.units[index2].action <= this.ACTION_SLASH)) {
                // Pay the unit's demands out of the stock, slot by slot.
                for (int i = 0; i < this.units[index2].slotCount; ++i) {
                    final int j = this.units[index2].slotA[i];
                    if (this.stock[j] > 0) {
                        // When the stock covers the demand, that slot's count drops to 0;
                        // otherwise it is partly paid, so stock 3 against a count of 5 leaves 2
                        // owed and no stock.
                        if (this.stock[j] >= this.units[index2].counts[i]) {
                            final int[] stock5 = this.stock;
                            final int n4 = j;
                            stock5[n4] -= this.units[index2].counts[i];
                            final short[] counts = this.units[index2].counts;
                            final int n5 = i;
                            // The compound assignment on a short[] narrows implicitly, so values
                            // are assumed to stay within short range.
                            counts[n5] -= this.units[index2].counts[i];
                        }
                        else {
                            final short[] counts2 = this.units[index2].counts;
                            final int n6 = i;
                            counts2[n6] -= this.stock[j];
                            this.stock[j] = 0;
                        }
                    }
                }
                if (this.units[index2].counts[0] == 0 && this.units[index2].counts[1] == 0) {
                    this.units[index2].action = this.ACTION_HEAL;
                }
                else {
                    this.units[index2].action = this.ACTION_CHARGE;
                }
                this.units[index2].delay = 20;
            }
        }
    }
    
    void handleSelectKey(int key) {
        if (key >= 49 && key <= 54) { final int index = key - 49;
            if (this.actionFlags == 1) {
                if (index < 3 && this.pageOffset == 0 && this.selectedIndex2 == -1) {
                    this.selectedIndex2 = index;
                    this.actionDelay2 = 2;
                    if (this.units[this.actionPhase].slotA[0] == index) {
                        this.bannerIds[0] = 0;
                        this.pageOffset = 1;
                    }
                    else {
                        this.bannerIds[0] = 1;
                        // Setting 9 makes the bannerFrame == -1 test below fail, so the second
                        // step is blocked after a wrong first pick.
                        this.bannerFrame = 9;
                    }
                    this.onMenuChanged(this.EVT_PREP + this.bannerIds[0], false);
                }
                else if (index >= 3 && index < 6 && this.pageOffset == 1 && this.bannerFrame == -1) {
                    this.bannerFrame = index - 3;
                    this.actionDelay2 = 2;
                    this.pageOffset = 2;
                    if (this.units[this.actionPhase].slotB[0] == this.bannerFrame + 1) {
                        this.bannerIds[0] = 0;
                    }
                    else {
                        this.bannerIds[0] = 1;
                    }
                    this.onMenuChanged(this.EVT_PREP + this.bannerIds[0], false);
                }
            }
            else if (this.actionFlags == 0 && index < 3 && this.units[index].slotCount == this.SLOTS_ZERO && this.units[index].action >= this.ACTION_ATTACK_MIN && (this.units[index].action <= this.ACTION_SLASH)) {
                this.actionPhase = index;
                this.bannerFrame = -1;
                this.selectedIndex2 = -1;
                this.pageOffset = 0;
                this.actionFlags = 1;
                this.onMenuChanged(this.EVT_START, false);
            }
        }
    }
    
    void handleCastKey(int key) {
        // Keys 7..9 map to enemies 0..2.
        if (key >= 55 && key <= 57) { final int index = key - 55;
            if (this.enemies[index].state == this.KIND_K) {
                // For example, total 7 and count 3 give 4, which falls in the 4..5 band; each band
                // sets the same delay of 10.
                final int abs = this.absValue(this.enemies[index].total - this.enemies[index].count);
                if (abs <= 1) {
                    this.enemies[index].state = this.KIND_L;
                    this.enemies[index].delay = 10;
                }
                else if (abs > 1 && abs <= 3) {
                    this.enemies[index].state = this.KIND_M;
                    this.enemies[index].delay = 10;
                }
                else if (abs > 3 && abs <= 5) {
                    this.enemies[index].state = this.KIND_N;
                    this.enemies[index].delay = 10;
                }
                else {
                    this.enemies[index].state = this.KIND_O;
                    this.enemies[index].delay = 10;
                }
                this.onMenuChanged(this.EVT_DONE, false);
            }
        }
    }
    
    void handleScriptKey(int key) {
        // While phase3 is KIND_Q, the opcode of the current script entry decides which handler
        // gets the key.
        if (this.phase3 == this.KIND_Q) {
            if (this.scripts[this.scriptPos].codes[0] == 1) {
                this.handleBuildKey(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 2) {
                this.handleBuildAlt(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 3) {
                this.handleMoveKey(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 4) {
                this.handleFightKey(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 5 || this.scripts[this.scriptPos].codes[0] == 6) {
                this.handleTowerKey(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 7 || this.scripts[this.scriptPos].codes[0] == 12) {
                this.handleFoeKey(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 8) {
                this.handleLaneKey(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 9) {
                this.handleUnitKey(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 10) {
                this.handleSelectKey(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 11) {
                this.handleCastKey(key);
            }
            else if (this.scripts[this.scriptPos].codes[0] == 14 && key >= 55 && key <= 57) { final int index = 6 + key - 55;
                this.units[index].action = this.ACTION_REST2;
                this.units[index].rank = this.units[this.actionPhase].rank;
                this.units[index].slotA[0] = this.units[this.actionPhase].slotA[0];
                this.units[index].slotB[0] = this.units[this.actionPhase].slotB[0];
                this.units[index].points = this.battleStats.unitCost;
                this.units[index].delay = this.units[index].points;
                this.units[index].counts[0] = this.units[index].points;
                this.units[index].tries = this.units[this.actionPhase].tries;
                this.units[this.actionPhase].action = this.STATE_EMPTY;
                this.onMenuChanged(this.EVT_LINK, false);
                this.activeSlot = index;
                this.scriptPos += 2;
                this.paused = false;
            }
        }
        else {
            switch (key) {
                case -5:
                case 53: {
                    if (this.phase3 == this.ACTION_NONE) {
                        // Dialogue advances two lines per press; with lineCount 5 the pages start
                        // at 0, 2 and 4.
                        if (this.pageOffset + 2 < this.lineCount) {
                            this.pageOffset += 2;
                        }
                        else if (this.enemyKilled) {
                            // This steps the script back one entry instead of forward, and
                            // enemyKilled is not cleared here.
                            --this.scriptPos;
                            this.paused = false;
                            if (this.scripts[this.scriptPos].codes[0] == 14) {
                                this.units[1].action = this.ACTION_ATTACK_MIN;
                                // Integer division: 30 points give a first delay of 7.
                                this.units[1].delay = this.units[1].points / 4;
                                this.units[1].counts[0] = this.units[1].points;
                            }
                        }
                        else {
                            this.scriptPos++;
                            this.pageOffset = 0;
                            this.paused = false;
                        }
                    }
                    else if (this.phase3 == this.ACTION_CHOOSE) {
                        this.scriptPos++;
                        this.pageOffset = 0;
                        this.paused = false;
                        if (this.actors2[this.actorIndex].type == 7) {
                            this.player2.gold += 1000;
                        }
                    }
                    // Reaching the end of the script from either phase starts the battle.
                    if (this.scriptPos >= this.scriptEnd) {
                        this.initBattle();
                        break;
                    }
                    break;
                }
                case 35: {
                    // '#' skips the dialogue straight into battle, but only in the ACTION_NONE
                    // phase.
                    if (this.phase3 == this.ACTION_NONE) {
                        this.initBattle();
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    void handleMenuKey2(int key) {
        final int[] xs = { 688, 240, 86, 100, 448 };
        final int[] ys = { 448, 656, 352, 448, 816 };
        switch (key) {
            case -7: {
                this.frame2 = 0;
                this.menuImage = null;
                this.screenId = 22;
                break;
            }
            case -4:
            case 54: {
                // Left and right keep menuIndex within 2..4 once it is there, so only the last
                // three entries of xs and ys are read.
                if (++this.menuIndex > 4) {
                    this.menuIndex = 2;
                    break;
                }
                break;
            }
            case -3:
            case 52: {
                if (--this.menuIndex < 2) {
                    this.menuIndex = 4;
                    break;
                }
                break;
            }
            case -5:
            case 53: {
                // Choosing the current selection again costs nothing and does nothing.
                if (this.player2.selection != this.menuIndex) {
                    if (this.player2.gold < 1000) {
                        this.showMessage(21, false);
                        break;
                    }
                    this.player2.gold -= 1000;
                    this.player2.selection = this.menuIndex;
                    // This ranges from 20 to 40 for menu entries 2 to 4.
                    this.player2.health = this.menuIndex * 10;
                    this.player2.targetX = xs[this.menuIndex];
                    this.player2.targetY = ys[this.menuIndex];
                    this.player2.size = 3;
                    this.player2.speed = this.HERO_ACTION_WALK;
                    this.player2.frame = 0;
                    this.loadMapData();
                    // Position is copied from the target after loadMapData, so any position that
                    // call sets is overwritten.
                    this.player2.posX = this.player2.targetX;
                    this.player2.posY = this.player2.targetY;
                    this.player2.savedSize = this.player2.size;
                    this.paused2 = false;
                    this.frame2 = 0;
                    this.elapsedTicks = 0L;
                    // These are the hero's offsets from the view centre after the move.
                    this.deltaX = this.player2.posX - this.centerX;
                    this.deltaY = this.player2.posY - this.centerY2;
                    // The escort is repositioned only while it is alive; the short casts hold here
                    // because the coordinates are at most 816.
                    if (this.player.alive > this.PHASE_NONE) {
                        this.player.dir = (short)this.player2.savedSize;
                        this.player.dirX = (short)this.player2.posX;
                        this.player.dirY = (short)this.player2.posY;
                    }
                    this.selectStage();
                    break;
                }
                break;
            }
        }
    }
    
    void handleConfirmKey(final int key) {
    	switch (key)
    	{case -7:
		{
		  this.screenId = this.popState(true);
		}
		break;
	
		case -3:
		case -4:
		case 52:
		case 54:
		{
		  // Any left or right key toggles between the two choices; 0 is confirm.
		  this.choiceIndex = this.choiceIndex == 0 ? 1 : 0;
		}
		break;
	
		case -5:
		case 53:
		{
		  if (this.choiceIndex == 0)
		  {
		
			if (isBlocked())
			{
			  this.showMessage(199, false);
			  return;
			}
		
			// The value getBaseHeight() minus startTime must reach the level's minLevel before it
			// can be chosen.
			if (this.getBaseHeight() - player2.startTime
					< levels[pageOffset + gridCursor].minLevel)
			{
			  this.showMessage(46, false);
			  return;
			}
			
			// Keeps the chosen level index for handleOptionKey, which reads its cost.
			dialogState = pageOffset + gridCursor;
			choice = levels[pageOffset + gridCursor].id;
		
			choiceIndex = 0;
			screenId = 73;
		  }
		  else
		  {
			screenId = popState(true);
		  }
		}
		break;
    	}
    }
    
    boolean isBlocked() {
        return false;
    }
    
    void handleOptionKey(final int key) {
    	switch(key)
    	{
    		 case -3:
    		 case -4:
    		 case 52:
    		 case 54:
    		 {
    		  this.choiceIndex = this.choiceIndex==0?1:0;
    		 }
    		 break;
    		
    		 case -5:
    		 case 53:
    		 {
    		  if (this.choiceIndex==0)
    		  {
    		   // These resets happen whether or not the stage can be afforded.
    		   this.heroPortrait = null;
    		
    		   this.picked = 1;
    		   this.selected = -1;
    		
    		   if (this.player2.points    >= this.levels[this.dialogState].cost)
    		   {
    		    // buildStage runs before the cost is deducted, so it sees the points as they were
    		    // before payment.
    		    this.buildStage();
    		    this.player2.points -= this.levels[this.dialogState].cost;
    		
    		    this.screenId = MODE_MAP;
    		   }
    		   else
    		   {
    		    // This value equals MODE_DENIED.
    		    this.screenId = 79;
    		   }
    		  }
    		  else
    		  {
    		   this.choiceIndex = 0;
    		   this.screenId = 57;
    		  }
    		 }
    		 break;
    	}
    }
    
    void setInkColor(int red, int green, int blue) {
        // MIDP Graphics.setColor accepts components 0..255 and throws IllegalArgumentException
        // outside that range.
        this.graphics.setColor(red, green, blue);
    }
    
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
    
    class Cell2
    {
    short col;
	short row;
	short count;   
    }
    
    class Stats
    {
	int cellX;
	int cellY;
	int cellWidth;
	int amountDone;
	int cellIndex;
	int cellFlag;
    }
    
	class HeroStats
	{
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
}
