import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements Runnable {
    Graphics g;
    /**
     * MIDP reports non-character keys such as soft keys and arrows as negative codes whose values
     * vary by device. These constants fix one numbering for them.
     */
    public static final int KEY_SOFT_LEFT = -1;
    public static final int KEY_SOFT_RIGHT = -2;
    public static final int KEY_UP = -3;
    public static final int KEY_DOWN = -4;
    public static final int KEY_FIRE_CODE = -5;
    public static final int INVALID_INDEX = -7;
    // digit keys
    public static final int KEY_NUM0 = 0x30;  // digit 0
    public static final int KEY_NUM1 = 0x31;  // digit 1
    public static final int KEY_NUM2 = 0x32;  // digit 2
    public static final int KEY_NUM3 = 0x33;  // digit 3
    public static final int KEY_NUM4 = 0x34;  // digit 4
    public static final int KEY_NUM5 = 0x35;  // digit 5
    public static final int KEY_NUM6 = 0x36;  // digit 6
    public static final int KEY_NUM7 = 0x37;  // digit 7
    public static final int KEY_NUM8 = 0x38;  // digit 8
    public static final int KEY_NUM9 = 0x39;  // digit 9
    // special keys
    public static final int KEY_POUND = 0x23; // # key
    /**
     * 0x23 and 0x2A are the characters '#' and '*'. These and the digit codes above equal the
     * Canvas constants they hide, so either name gives the same value.
     */
    public static final int KEY_STAR = 0x2A;  // * key
    public static final int KEY_LEFT = -6;
    public static final int KEY_RIGHT = -8;
    byte textOffset = 35;
    int panelW = 200;
    int spriteWidth2 = 356;
    int ROM_IMG_COUNT = 1024;
    byte ROM_ANI_COUNT = 32;
    byte actorHeight = 16;
    int padding = 341;
    int HEADER_HEIGHT = 128;
    int spaceHeight = 312;
    byte screenHeight = 24;
    int scoreHeight = 160;
    int villageCenterY = 170;
    int mapWidth = 180;
    byte gameHeight = 16;
    byte slotHeight = 18;
    /**
     * Computed once when the object is built, from slotHeight's starting value: 18 * 20 * 24 =
     * 8640. Changing slotHeight later does not update this.
     */
    int spanHeight = slotHeight*20*24;
    /**
     * The public byte codes from here to EVT_END must each fit in a byte, so EVT_END at 126 is one
     * below the 127 limit. The codes from MODE_INTRO to ACTION_PARRY are all distinct, so a new
     * code should not reuse one of those values.
     */
    public static final byte MODE_INTRO = 1;
    public static final byte MODE_OPTIONS = 3;
    public static final byte MODE_SCORE = 4;
    public static final byte MODE_PAUSE = 5;
    public static final byte MODE_CREDITS = 6;
    public static final byte MODE_SHOP = 7;
    public static final byte MODE_HERO = 8;
    public static final byte MODE_BATTLE = 9;
    public static final byte MODE_RESULT = 10;
    public static final byte MODE_SAVE = 11;
    public static final byte MODE_LOAD = 12;
    public static final byte STAGE_START = 13;
    public static final byte MODE_TITLE = 14;
    public static final byte MODE_INFO = 15;
    public static final byte STATE_MAIN_MENU = 16;
    public static final byte MODE_LOADING = 17;
    public static final byte MODE_MAP = 18;
    public static final byte LEFT_ALIGN = 19;
    public static final byte MODE_MENU2 = 20;
    public static final byte MODE_PLAY = 21;
    public static final byte STATE_TOWN = 22;
    public static final byte STATE_FIGHT = 23;
    public static final byte STATE_WIN = 24;
    public static final byte STATE_LOSE = 25;
    public static final byte STATE_PAUSE = 26;
    public static final byte STATE_OPTIONS = 27;
    public static final byte STATE_INTRO = 28;
    public static final byte STATE_LOAD = 29;
    public static final byte MODE_MENU = 30;
    public static final byte KEY_FIRE = 31;
    public static final byte STATE_SAVE = 32;
    public static final byte STATE_MENU = 33;
    public static final byte SCENE_MAP = 39;
    public static final byte SCENE_TITLE = 40;
    public static final byte SCENE_BATTLE = 41;
    public static final byte SCENE_RESULT = 42;
    public static final byte KIND_HEALER = 43;
    public static final byte KIND_MAGE = 44;
    public static final byte KIND_THIEF = 45;
    public static final byte KIND_BARD = 46;
    public static final byte KIND_MONK = 47;
    public static final byte KIND_KNIGHT = 48;
    public static final byte KIND_ROGUE = 49;
    public static final byte STATE_OVER = 50;
    public static final byte MODE_HELP = 51;
    public static final byte MODE_HELP2 = 52;
    public static final byte ACTION_WAIT = 53;
    public static final byte ACTION_PATROL = 54;
    public static final byte stateTransport = 55;
    public static final byte ACTION_GUARD = 56;
    public static final byte ACTION_BLOCK = 57;
    public static final byte ACTION_DODGE = 58;
    public static final byte ACTION_PARRY = 59;
    public static final byte EVT_SAVE = 73;
    public static final byte EVT_LOAD = 76;
    public static final byte EVT_END = 126;
    public static final byte KIND_TWO = 79;
    /**
     * These are non-final instance fields grouped as separate numberings. Each group restarts at 0
     * or 1, so values repeat across groups and are meaningful only within their own group.
     */
    byte groundStart = 0;
    byte passDown = 1;
    byte scrollNext = 2;
    byte hudTab = 3;
    byte highlightIndex = 1;
    byte hpBarWidth = 2;
    byte hpBarMax = 3;
    byte scoreSpacing = 1;
    byte listStart = 3;
    byte intMin = 1;
    byte intMax = 4;
    byte dialogWait2 = 5;
    byte introTransition = 7;
    byte bgNone = 0;
    byte bgLayer = 1;
    byte bgStart = 2;
    byte bgEnd = 3;
    byte townLeft = 4;
    byte townRight = 5;
    byte flagOff = 0;
    byte flagOn = 1;
    /**
     * These values index personNames. The name at each index matches the field, and the last two
     * names have no field.
     */
    byte npcLiMengya = 0;
    byte npcXinlan = 1;
    byte npcAnnie = 2;
    byte npcMinmin = 3;
    byte npcPeter = 4;
    byte npcCourier = 5;
    byte npcGuard = 6;
    byte npcXuJiaojiao = 7;
    byte npcMengHaoran = 8;
    byte npcMrsHan = 9;
    byte npcMrsSun = 10;
    byte npcJack = 11;
    byte npcYueyue = 12;
    byte npcAlice = 13;
    byte npcZhaoJiajia = 14;
    byte npcZhengWenwen = 15;
    byte npcBaiXinling = 16;
    byte npcHaruko = 17;
    byte npcWeiwei = 18;
    byte npcXiaomei = 19;
    byte npcChenYuqi = 20;
    byte npcRobin = 21;
    byte menuPrevPage = 22;
    byte mapTop = 23;
    byte STATE_EMPTY = 0;
    byte KIND_WARRIOR = 1;
    byte ACTION_ATTACK_MIN = 2;
    byte KIND_C = 3;
    byte STATE_BUILD_4 = 4;
    byte ACTION_SLASH = 5;
    byte ACTION_HEAL = 6;
    byte KIND_F = 7;
    byte ACTION_DONE = 8;
    byte ACTION_CHARGE = 9;
    byte ACTION_REST2 = 10;
    byte SLOT_FREE = 0;
    byte KIND_I = 1;
    byte KIND_J = 2;
    byte KIND_TIMER = 3;
    byte KIND_K = 4;
    byte KIND_REPAIR = 5;
    byte KIND_L = 6;
    byte KIND_M = 7;
    byte KIND_N = 8;
    byte KIND_O = 9;
    byte KIND_TANK = 10;
    byte KIND_P = 11;
    byte DIR_NONE = 0;
    byte DIR_LEFT2 = 1;
    byte DIR_UP = 2;
    byte DIR_DOWN3 = 3;
    byte ACTION_NONE = 0;
    byte ACTION_TALK = 1;
    byte CMD_CALL = 2;
    byte CMD_SET_MOVE = 3;
    byte ACTION_REST = 4;
    byte CMD_STOP = 5;
    byte CMD_WAIT_ACTOR = 6;
    byte ACTION_ATTACK = 7;
    byte CMD_ATTACK = 8;
    byte CMD_RESET = 9;
    byte ACTION_MOVE = 10;
    byte CMD_CLEAR = 11;
    byte CMD_MOVE_TO = 12;
    byte ACTION_CHOOSE = 13;
    byte ACTION_NOTE = 14;
    byte eventOpen = 15;
    byte eventWait = 16;
    byte KIND_Q = 17;
    byte CHAPTER_FINAL = 18;
    byte ACTION_SWITCH = 19;
    byte ACTION_STEP = 20;
    byte CMD_SOUND = 21;
    byte CMD_MENU = 22;
    byte CMD_SAVE = 23;
    byte CMD_QUIT = 24;
    byte ACTION_GRAB = 25;
    byte TRIGGER_ENTER = 1;
    byte TRIGGER_NEAR = 2;
    byte ACTION_LOOK = 0;
    byte ACTION_MOVE2 = 1;
    byte DIRECTION_DOWN = 2;
    byte TRIGGER_TOUCH = 3;
    byte TRIGGER_STAY = 4;
    byte phaseLose = 5;
    byte TRIGGER_PUSH = 6;
    byte COST_HIGH = 30;
    byte COST_MID = 30;
    byte SOUND_ALERT = 9;
    byte MENU_COLS = 10;
    byte MENU_ITEMS = 11;
    byte MENU_ROWS = 12;
    byte EVT_TICK = 13;
    byte ACTION_RUN = 14;
    byte CMD_LONG = 15;
    byte EVT_DONE = 16;
    byte EVT_PREP = 17;
    byte EVT_WAIT = 18;
    byte EVT_LINK = 19;
    byte SOUND_ID_DEATH = 20;
    byte EVT_BUILD = 21;
    byte EVT_HARVEST = 22;
    byte EVT_SELL = 23;
    byte SOUND_ID_HIT = 24;
    byte SOUND_ID_STEP = 25;
    byte SOUND_ID_WIN = 26;
    byte SOUND_ID_LOSE = 27;
    byte EVT_START = 28;
    byte ACTION_CANCEL = 29;
    byte SOUND_ID_SHOOT = 30;
    byte EVT_UPKEEP = 31;
    byte ACTION_ESCAPE = 32;
    byte EVT_CHECK = 33;
    byte EVT_ALERT = 34;
    byte EVT_IDLE = 35;
    byte EVT_RETURN = 36;
    // sine of 0..90 degrees, scaled by 1000
    int[] easeTable = {0,17,35,52,70,87,105,122,139,156,174,191,208,225,242,259,276,292,309,326,342,358,375,391,407,423,438,454,469,485,500,515,530,545,559,574,588,602,616,629,643,656,669,682,695,707,719,731,743,755,766,777,788,799,809,819,829,839,848,857,866,875,883,891,899,906,914,921,927,934,940,946,951,956,961,966,970,974,978,982,985,988,990,993,995,996,998,999,999,1000,1000};
    // tangent of 0..89 degrees, scaled by 1000
    int[] growthTable = {0,17,35,52,70,87,105,123,141,158,176,194,213,231,249,268,287,306,325,344,364,384,404,424,445,466,488,510,532,554,577,601,625,649,675,700,727,754,781,810,839,869,900,933,966,1000,1036,1072,1111,1150,1192,1235,1280,1327,1376,1428,1483,1540,1600,1664,1732,1804,1881,1963,2050,2145,2246,2356,2475,2605,2747,2904,3078,3271,3487,3732,4011,4331,4705,5145,5671,6314,7115,8144,9514,11430,14301,19081,28636,57289};
    /**
     * Has 24 entries, as many as personNames and customerNameY. Keep the three lengths in step
     * when adding people.
     */
    short[] LEVEL_TABLE = {13,12,14,15,17,15,16,16,16,10,9,9,12,17,11,12,11,16,17,15,12,14,3,11};
    short[] customerNameY = {8,2,8,9,1,2,1,4,0,1,0,0,6,5,4,0,5,7,1,4,1,0,0,10};
    /**
     * badgeOffsetsX, badgeOffsetsY, iconOffsetsX and iconOffsetsY have 16 entries each. The X and
     * Y arrays of a pair must keep the same length.
     */
    short[] badgeOffsetsX = {1,-5,1,2,-1,3,1,2,-1,1,-2,3,-1,0,0,2};
    short[] badgeOffsetsY = {-4,-4,-4,-4,-4,-8,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4};
    short[] iconOffsetsX = {0,0,2,2,0,0,2,2,0,0,2,2,0,2,2,2};
    short[] iconOffsetsY = {23,22,24,23,23,23,24,23,22,23,25,22,23,23,23,22};
    /**
     * dropX and dropY have 12 entries each and must stay the same length.
     */
    short[] dropX = {0,-2,0,-1,-1,0,0,4,2,-1,0,0};
    short[] dropY = {21,22,22,23,21,22,23,28,24,20,23,23};
    /**
     * Twelve rows of three indexes, covering 0..11. Each row differs from the next in exactly one
     * index, and the last row {9,1,2} differs from the first {0,1,2} the same way, so stepping
     * through the rows wraps around cleanly. Keep that property if rows are added or reordered.
     */
    short[][] gridTiles = {{0, 1, 2}, {0, 1, 5}, {0, 4, 5}, {3, 4, 5}, {3, 4, 8}, {3, 7, 8}, {6, 7, 8}, {6, 7, 11}, {6, 10, 11}, {9, 10, 11}, {9, 10, 2}, {9, 1, 2}};
    String[] cityNames = {"上海", "东京", "纽约", "米兰", "巴黎"};
    String[] shopNames = {"服装车间", "专卖店", "珠宝行", "农场", "时装秀", "时装展", "摄影棚", "棉花农场", "羊毛牧场", "养蚕农场"};
    String[] personNames = {"李梦雅", "欣岚", "安妮", "敏敏", "皮特", "快递员", "保安", "徐娇娇", "孟浩然", "韩夫人", "孙夫人", "杰克", "月月", "爱丽丝", "赵佳佳", "郑文文", "白心玲", "晴子", "薇薇", "小美", "陈羽琪", "罗宾", "尤娜", "茱莉"};
    /**
     * Holds 16 labels. "游戏设定" appears twice, at indexes 4 and 13, so a text lookup would find only
     * the first.
     */
    String[] menuLabels = {"商店", "保存游戏", "读取游戏", "游戏说明", "游戏设定", "主菜单", "任务奖励", "委托人", "购买", "送礼物", "接收礼物", "游戏方法", "操作方法", "游戏设定", "营业结束", "退出游戏"};
    String[] jobTitles = {"实习", "见习", "职员", "主任", "系长", "代理", "科长", "次长", "部长", "理事", "常务", "专务", "经理", "总裁"};
}
