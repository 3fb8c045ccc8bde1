import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable {

    Graphics g;
    /**
     * MIDP reports non-character keys such as soft keys and arrows as negative codes whose values
     * vary by device. These constants fix one numbering for them.
     */
    public static final int KEY_ARROW_UP = -1;
    public static final int KEY_ARROW_DOWN = -2;
    public static final int KEY_ARROW_LEFT = -3;
    public static final int KEY_ARROW_RIGHT = -4;
    public static final int KEY_FIRE_CODE = -5;
    public static final int KEY_RIGHT_SOFTKEY = -7;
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
    public static final int KEY_LEFT_SOFTKEY = -6;
    public static final int KEY_RIGHT = -8;
    byte messageTextStart = 35;
    int customerSpeechOffset = 200;
    int mapObjectImageCount = 356;
    int maxMapObjects = 1024;
    byte maxMapActors = 32;
    byte actorHeight = 16;
    int questCount = 341;
    int bagSlotCount = 128;
    int itemTypeCount = 312;
    byte baseBagCapacity = 24;
    int foodItemStart = 160;
    int foodItemEnd = 170;
    int firstClothingItemId = 180;
    byte maxGemDrops = 16;
    byte timeUnitsPerHour = 18;
    /**
     * Computed once when the object is built, from timeUnitsPerHour's starting value: 18 * 20 * 24 =
     * 8640. Changing timeUnitsPerHour later does not update this.
     */
    int ticksPerDay = timeUnitsPerHour*20*24;
    /**
     * The public byte codes from here to SCREEN_EXIT must each fit in a byte, so SCREEN_EXIT at 126 is one
     * below the 127 limit. The codes from SCREEN_BOOT to SCREEN_SLEEPING are all distinct, so a new
     * code should not reuse one of those values.
     */
    public static final byte SCREEN_BOOT = 1;
    public static final byte SCREEN_TITLE = 3;
    public static final byte SCREEN_MAIN_MENU = 4;
    public static final byte SCREEN_SETTINGS = 5;
    public static final byte SCREEN_HELP_MENU = 6;
    public static final byte SCREEN_GAME_HELP = 7;
    public static final byte SCREEN_KEY_HELP = 8;
    public static final byte SCREEN_ABOUT = 9;
    public static final byte SCREEN_START_MENU = 10;
    public static final byte SCREEN_SAVE_SLOTS = 11;
    public static final byte SCREEN_CHALLENGE_LEVEL = 12;
    public static final byte SCREEN_FROZEN = 13;
    public static final byte SCREEN_CHALLENGE_MENU = 14;
    public static final byte SCREEN_GARMENT_WORKSHOP = 15;
    public static final byte SCREEN_BOUTIQUE = 16;
    public static final byte SCREEN_JEWELRY = 17;
    public static final byte SCREEN_FARM = 18;
    public static final byte SCREEN_FASHION_SHOW = 19;
    public static final byte SCREEN_EXHIBITION = 20;
    public static final byte SCREEN_PHOTO_STUDIO = 21;
    public static final byte SCREEN_TOWN_MAP = 22;
    public static final byte SCREEN_WORK_RESULT = 23;
    public static final byte SCREEN_TUTORIAL_GARMENT = 24;
    public static final byte SCREEN_TUTORIAL_BOUTIQUE = 25;
    public static final byte SCREEN_TUTORIAL_JEWELRY = 26;
    public static final byte SCREEN_TUTORIAL_FARM = 27;
    public static final byte SCREEN_TUTORIAL_SHOW = 28;
    public static final byte SCREEN_TUTORIAL_EXHIBITION = 29;
    public static final byte SCREEN_TUTORIAL_PHOTO = 30;
    public static final byte SCREEN_GAME_OVER = 31;
    public static final byte SCREEN_MESSAGE = 32;
    public static final byte SCREEN_PURCHASE_DONE = 33;
    public static final byte SCENE_MAP = 39;
    public static final byte SCREEN_RELOAD = 40;
    public static final byte SCREEN_RELOAD_TICK = 41;
    public static final byte SCREEN_SCRIPT = 42;
    public static final byte SCREEN_FADE_TO_TUTORIAL = 43;
    public static final byte SCREEN_FADE_TO_TOWN = 44;
    public static final byte SCREEN_GAME_MENU = 45;
    public static final byte SCREEN_SHOP_COUNTER = 46;
    public static final byte SCREEN_TRADE_GRID = 47;
    public static final byte SCREEN_QUANTITY = 48;
    public static final byte SCREEN_WARDROBE = 49;
    public static final byte SCREEN_INN = 50;
    public static final byte SCREEN_PROMOTION = 51;
    public static final byte SCREEN_AIRPORT = 52;
    public static final byte ACTION_WAIT = 53;
    public static final byte SCREEN_MAP_CHANGE = 54;
    public static final byte SCREEN_MINIMAP = 55;
    public static final byte SCREEN_UNLOCK_CHALLENGE = 56;
    public static final byte SCREEN_GOLD_SHOP_ITEM = 57;
    public static final byte SCREEN_WORK_PAUSE = 58;
    public static final byte SCREEN_SLEEPING = 59;
    public static final byte SCREEN_CHECKOUT = 73;
    public static final byte SCREEN_REVIVE = 76;
    public static final byte SCREEN_EXIT = 126;
    public static final byte SCREEN_NOT_ENOUGH_GOLD = 79;
    /**
     * These are non-final instance fields grouped as separate numberings. Each group restarts at 0
     * or 1, so values repeat across groups and are meaningful only within their own group.
     */
    byte faceRight = 0;
    byte faceUp = 1;
    byte faceLeft = 2;
    byte faceDown = 3;
    byte mirrorHorizontal = 1;
    byte hpBarWidth = 2;
    byte hpBarMax = 3;
    byte rotateQuarter = 1;
    byte rotateThreeQuarters = 3;
    byte intMin = 1;
    byte intMax = 4;
    byte dialogWait2 = 5;
    byte introTransition = 7;
    byte actorAbsent = 0;
    byte actorHidden = 1;
    byte actorStanding = 2;
    byte actorWalking = 3;
    byte actorWaitingToMeet = 4;
    byte petSkillActive = 5;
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
    byte OP_SPEECH = 0;
    byte OP_NARRATION = 1;
    byte OP_SET_FLAG = 2;
    byte OP_WALK_PATH = 3;
    byte OP_FACE = 4;
    byte OP_WARP = 5;
    byte OP_WAIT_NEAR_ACTOR = 6;
    byte OP_PLACE = 7;
    byte OP_MEET_THEN_WALK = 8;
    byte OP_HIDE_ACTOR = 9;
    byte OP_START_TUTORIAL = 10;
    byte OP_LOCK_VIEW = 11;
    byte OP_CENTER_VIEW = 12;
    byte ACTION_CHOOSE = 13;
    byte OP_CHAPTER_NOTICE = 14;
    byte eventOpen = 15;
    byte OP_SET_TUTORIAL_FLAGS = 16;
    byte KIND_Q = 17;
    byte OP_AWAIT_INTERACTION = 18;
    byte ACTION_SWITCH = 19;
    byte OP_OFFER_TASK = 20;
    byte OP_OPEN_SHOP = 21;
    byte OP_OPEN_WARDROBE = 22;
    byte OP_OPEN_INN = 23;
    byte OP_OPEN_PROMOTION = 24;
    byte OP_TASK_REWARD = 25;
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

	/**
	 * This is a compile-time constant, so classes that read it get the value 33 copied in at
	 * compile time. If you change it, recompile those classes as well.
	 */
	public static final byte VALUE = 33;
	/**
	 * There are 16 templates, indexes 0 to 15. The '%' and '$' characters are stored literally and
	 * are replaced nowhere in this file. Some entries have several '%' markers, including one
	 * written as "%%" with no space between them, so keep the count and order of the markers when
	 * you edit the wording. Inserting or reordering entries moves every later index.
	 */
	String[] taskTemplates = 
	{
			"在%%那里得到$次满意！ ",
			"为了能在%得到好评，让%满意$次！ ",
			"到后勤部购买需要的% %! ",
			"把现有的资金提升到%! ",
			"在% %得到$次最大连击! ",
			"在% %从 %那儿得到 $次满意! ",
			"收集到$种这个城市的服装! ",
			"收集到 $个金币! ",
			"拿给我$个%! ",
			"在购物中心买1瓶牛奶. ",
			"请在原料部购买3种原材料和3种原石，每种拿来15个 ",
			"在公寓中休息! ",
			"请在购物中心购买小市民服饰上衣! ",
			"在公寓的保管员处寄存服装! ",
			"到人事部部长那里，完成实习任务! ",
			"到原料部部长那里买3种服装! "
	};
	/**
	 * One flat table that mixes several kinds of text in order. It holds names and roles, then
	 * confirmation and error messages, then upgrade and item descriptions, then customer speech
	 * lines. The speech lines are followed by a run of 24 empty strings and some repeated lines.
	 * Texts are picked only by position. Removing a blank entry, or merging a repeat such as the
	 * two "店员" or the second "想买件名牌", shifts every index after it. Keep the array length and order
	 * unchanged unless every user of the indexes is updated too.
	 */
	String[] gameTexts=
	{
			"宋佳燕",
			"霍思明",
			"大卫",
			"美达总裁",
			"蒂娜",
			"李亚信",
			"任晓琪",
			"吴雪娇",
			"白启言",
			"富田",
			"快递员",
			"商人",
			"摄影师",
			"编辑",
			"时尚青年",
			"教授",
			"老绅士",
			"女高中生",
			"小女孩",
			"女大学生",
			"车间主任",
			"时尚少女",
			"大嫂",
			"老妇人",
			"后勤部",
			"人事部",
			"原料部",
			"会计",
			"店员",
			"店员",
			"保管员",
			"管理员",
			"秘书",
			"妈妈",
			"快递员",
			"要确认排行吗？",
			"取消保存的游戏,继续吗?",
			"没有保存的游戏,重新开始吗?",
			"要保存吗？",
			"已保存",
			"不能继续接任务",
			"因材料不足，不能生产。",
			"开始服装车间吗？",
			"开始卖衣服吗？",
			"开始珠宝行吗？",
			"开始农场吗？",
			"开始时装展吗？",
			"开始时装秀吗？",
			"开始摄影吗？",
			"增加最大体力值",
			"成功时提高体力恢复",
			"增加材料收集量",
			"失败时减少体力消耗",
			"增加包的空栏",
			"连击时卖出增加",
			"增加金币出现率",
			"所持金额不足",
			"包里没有空栏",
			"所有金币不足",
			"恢复了体力",
			"移动到包吗？",
			"移动到保管箱吗？",
			"服装车间 衣服材料",
			"服装车间染色,珠宝行加工材料",
			"卖衣服的原材料",
			"保管箱里有一样的物品",
			"因材料不足，不能生产物品。",
			"不能保存",
			"结束营业吗？",
			"是否返回主菜单？",
			"确认礼物吗？（产生通话费）",
			"因包里的空栏不足，不能结束任务。",
			"还没有开",
			"因体力不足，不能开始游戏。",
			"因材料不足，不能在卖该物品。",
			"因没有数据不能开始无限模式。",
			"因等级低，不能购买。",
			"要丢弃吗？",
			"现在还不能移动到该城市",
			"没有保存的游戏。",
			"没有所有的维生素",
			"背包空间不足,不能购买物品.",
			"已购买",
			"不能卖(丢弃)该物品。",
			"已卖出",
			"制造中级衣服",
			"制造上级衣服",
			"制造高级衣服",
			"制造特级衣服",
			"增加定做速度10%",
			"增加定做速度20%",
			"增加定做速度30%",
			"增加定做速度40%",
			"增加定做速度50%",
			"加工线增加到4个",
			"加工线增加到5个",
			"加工线增加到6个",
			"加工线增加到7个",
			"加工线增加到9个",
			"换衣服的速度增加30%",
			"换衣服的速度增加60%",
			"换衣服的速度增加90%",
			"换衣服的速度增加120%",
			"换衣服的速度增加150%",
			"农场生产速度增加30%",
			"农场生产速度增加60%",
			"农场生产速度增加90%",
			"农场生产速度增加120%",
			"农场原材料采取量增加30%",
			"农场原材料采取量增加60%",
			"农场原材料采取量增加90%",
			"农场原材料采取量增加120%",
			"农场原材料采取量增加150%",
			"农场原材料保存量增加50%",
			"农场原材料保存量增加100%",
			"农场原材料保存量增加150%",
			"农场原材料保存量增加200%",
			"农场原材料保存量增加250%",
			"农场原材料加工速度增加50%",
			"农场原材料加工速度增加100%",
			"农场原材料加工速度增加150%",
			"农场原材料加工速度增加200%",
			"农场原材料加工速度增加250%",
			"珠宝行中级贵金属加工机床",
			"珠宝行高级贵金属加工机床",
			"珠宝行宝石按2类分类",
			"珠宝行宝石按3类分类",
			"珠宝行加工速度增加10%",
			"珠宝行加工速度增加20%",
			"珠宝行加工速度增加30%",
			"珠宝行加工速度增加40%",
			"珠宝行加工速度增加50%",
			"服装车间追加收入增加6元",
			"服装车间追加收入增加12元",
			"服装车间追加收入增加12元",
			"服装车间追加收入增加12元",
			"专卖店追加收入增加6元",
			"专卖店追加收入增加12元",
			"专卖店追加收入增加12元",
			"专卖店追加收入增加12元",
			"珠宝行追加收入增加6元",
			"珠宝行追加收入增加12元",
			"珠宝行追加收入增加12元",
			"珠宝行追加收入增加12元",
			"农场追加收入增加6元",
			"农场追加收入增加12元",
			"农场追加收入增加12元",
			"农场追加收入增加12元",
			"时装秀追加收入增加3元",
			"时装秀追加收入增加6元",
			"时装秀追加收入增加6元",
			"时装秀追加收入增加6元",
			"时装展追加收入增加3元",
			"时装展追加收入增加6元",
			"时装展追加收入增加6元",
			"时装展追加收入增加6元",
			"摄影追加收入增加3元",
			"摄影追加收入增加3元",
			"摄影追加收入增加3元",
			"摄影追加收入增加3元",
			"服装车间客人等待时间增加5%",
			"服装车间客人等待时间增加10%",
			"服装车间客人等待时间增加15%",
			"服装车间客人等待时间增加20%",
			"服装车间客人等待时间增加25%",
			"专卖店客人等待时间增加5%",
			"专卖店客人等待时间增加10%",
			"专卖店客人等待时间增加15%",
			"专卖店客人等待时间增加20%",
			"专卖店客人等待时间增加25%",
			"珠宝行客人等待时间增加5%",
			"珠宝行客人等待时间增加10%",
			"珠宝行客人等待时间增加15%",
			"珠宝行客人等待时间增加20%",
			"珠宝行客人等待时间增加25%",
			"农场客人等待时间增加5%",
			"农场客人等待时间增加10%",
			"农场客人等待时间增加15%",
			"农场客人等待时间增加20%",
			"农场客人等待时间增加25%",
			"时装秀模特等待时间增加5%",
			"时装秀模特等待时间增加10%",
			"时装秀模特等待时间增加15%",
			"时装秀模特等待时间增加20%",
			"时装秀模特等待时间增加25%",
			"时装展等待时间增加5%",
			"时装展等待时间增加10%",
			"时装展等待时间增加15%",
			"时装展等待时间增加20%",
			"时装展等待时间增加25%",
			"摄影棚模特等待时间增加5%",
			"摄影棚模特等待时间增加10%",
			"摄影棚模特等待时间增加15%",
			"摄影棚模特等待时间增加20%",
			"摄影棚模特等待时间增加25%",
			"使用后体力恢复10",
			"使用后体力恢复20",
			"使用后体力恢复30",
			"使用后体力恢复40",
			"使用后体力恢复50",
			"使用后体力恢复60",
			"使用后体力恢复70",
			"使用后体力恢复80",
			"使用后体力恢复90",
			"使用后体力恢复100",
			"复活一次",
			"移动速度增加,使用特技时等待客人的值停止",
			"移动速度增加,使用特技时不受打击",
			"移动速度增加,使用特技时产生追加金币",
			"移动速度增加,使用特技时2倍的收入",
			"移动速度增加,使用特技时不减少材料物品",
			"在GXG Player不支持",
			"超过月使用限度",
			"不能接续",
			"夜间体力减少",
			"结束送礼物",
			"购买结束",
			"在东京要装备中级缝制器",
			"在纽约要装备上级缝制器",
			"在米兰要装备高级缝制器",
			"在巴黎要装备特级缝制器",
			"送礼物时产生费用，要接续吗？",
			"移动到游戏区产生费用，要接续吗？",
			"支付休息费用",
			"已经拥有的装备",
			"在东京要装备中级原材料生产系统",
			"在纽约要装备上级原材料生产系统",
			"在米兰要装备高级原材料生产系统",
			"在巴黎要装备特级原材料生产系统",
			"要取消任务吗？",
			"可以送礼物",
			"结算失败",
			"关于",
			"升级后使用",
			"无限已经上锁",
			"衣服打折吗",
			"嗯!物超所值",
			"有没有搞错?",
			"有好东西吗",
			"非常满意",
			"请尊重客人",
			"我要流行的",
			"就是这个",
			"我真的生气了",
			"有便宜的吗",
			"我好喜欢啊",
			"下次不来了",
			"帮我选件礼物",
			"不错的建议",
			"你!!",
			"我这有份订单",
			"动作蛮快的吗",
			"浪费我的时间",
			"我是来取货的",
			"你很能干啊",
			"你等着瞧吧！",
			"有这样的吗？",
			"太完美了！！",
			"你欺负人~",
			"给女朋友买的",
			"她会喜欢的",
			"这点忙都不帮",
			"挑一件高档的",
			"很有品位呀",
			"没眼力没教养",
			"来点新颖的",
			"希望就是这个",
			"我可是贵宾",
			"选一件特别的",
			"呼~太酷了~",
			"你这是侮辱",
			"有漂亮的吗",
			"像公主一样",
			"你!你欺负人",
			"我要限量版",
			"你真有眼光",
			"没什么好东西",
			"今天买点什么",
			"好漂亮啊",
			"早点关门吧!",
			"打折吗？",
			"价格还可以…",
			"真是差劲",
			"帮选件晚礼服",
			"酒会时穿它",
			"服务太差了！",
			"不知道买什么",
			"老公会高兴的",
			"什么态度?",
			"来件非主流的",
			"还不错",
			"你真是够笨的",
			"这种样式有吗",
			"太有魅力了!",
			"别取笑客人",
			"本小姐要这个",
			"感觉很特别",
			"敢忽视我",
			"选件最时尚的",
			"这个很特别…",
			"真没教养",
			"很少来这里",
			"符合我的品位",
			"知道我是谁吗",
			"嘿,买点东西",
			"正是我喜欢的",
			"怎么做买卖的",
			"就要这种",
			"很适合我…",
			"服务太差了",
			"不要太华丽的",
			"很适合",
			"太过分了",
			"选件适合我的",
			"就这件了",
			"太没个性了",
			"想买件名牌",
			"可以炫耀一下",
			"要投诉你们",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"想买件名牌",
			"可以炫耀一下",
			"要投诉你们",
			"价钱不是问题",
			"是我喜欢的~",
			"怎么回事",
			"别让我等太久",
			"恩，太好了！",
			"等着瞧！",
			"进来看看",
			"还不错",
			"这家店真不行",
			"有晚礼服吗?",
			"太可爱了",
			"没有合适的吗",
			"哪款适合我?",
			"设计很时髦",
			"没见过这样的",
			"这件怎么样",
			"眼光不错",
			"忍无可忍~~",
			"都很贵啊",
			"物有所值",
			"这是什么态度",
			"喂!我先来的",
			"哇~好性感",
			"没看见我吗?",
			"我又来了",
			"这件很适合我",
			"迟早要关门的",
			"登台时穿的",
			"太绚丽了",
			"真没想到",
			"这次要这种",
			"这件正好",
			"没教养",
			"有合适的吗？",
			"太漂亮了~~",
			"什么~~",
			"不要太华丽的",
			"颜色很漂亮~",
			"没有下回了",
			"简单一点的",
			"真会选东西",
			"很烦呀~",
			"可爱一点的",
			"太了不起了~",
			"唉~不走运~",
			"要最好的",
			"发狂的宝石",
			"你不想赚钱了",
			"我要高档首饰",
			"正是我想要的",
			"浪费我的时间",
			"有订单",
			"合作愉快",
			"下次不来了",
			"我喜欢闪光的",
			"好华丽啊",
			"烦死了~~~",
			"这个怎么样？",
			"下次还会来的",
			"去别的店了！",
			"浪漫的戒指",
			"恩~不会泄气",
			"什么素质!",
			"今天买？",
			"太幸福了~",
			"真是无聊!",
			"别想忽悠我！",
			"她也会高兴的",
			"真没品味",
			"要个可爱的",
			"和我很配啊",
			"唉~不走运~",
			"拿最贵的出来",
			"满意！",
			"我要见主管",
			"特别的首饰",
			"设计太棒了",
			"我要投诉",
			"有清新的吗",
			"好漂亮！",
			"真没想到!",
			"我最爱的珠宝",
			"发光的宝石~",
			"我可是会员",
			"喜欢什么呢？",
			"很浪漫的礼物",
			"太失望了",
			"有特别点的吗",
			"太棒了！",
			"看不惯",
			"想买些首饰",
			"我很满意",
			"真让人伤心",
			"上等的首饰",
			"这真是艺术",
			"太不专业了",
			"自信的首饰",
			"很满意这饰品",
			"让你付出代价",
			"要有创意的",
			"明星的宝石！",
			"放弃了好机会",
			"来帮忙了",
			"正好~",
			"真不会做生意",
			"买些原材料",
			"谢谢~~~~",
			"不想做买卖了",
			"纯天然的啊",
			"感觉不错",
			"服务太差了!",
			"来买点东西~",
			"呵呵~",
			"太让我失望了",
			"来取东西",
			"上好的材料",
			"真不可思议~",
			"我全要了",
			"把这个装上去",
			"用钱也不行吗",
			"准备交货了吗",
			"数量足够了",
			"请事先准备好",
			"我是来取货的",
			"真守信用!",
			"你这是毁约!",
			"买些布料",
			"你太棒了",
			"太失望了",
			"嗨！又见面了",
			"真有效率",
			"又让我失望了",
			"原料很充足",
			"你真的很优秀",
			"祝你关门大吉",
			"顺便来看看",
			"谢谢~呼呼呼",
			"这不行…唉",
			"这里是?",
			"看起来很好",
			"干不了活！",
			"我来取货了",
			"这原料真不错",
			"真是莫名其妙",
			"这布料很特别",
			"太好了~",
			"太业余了你",
			"需要什么东西",
			"好快啊!",
			"你糊涂了吗?",
			"你先看看样本",
			"哇！品质很好",
			"不该来这里~",
			"装饰酒会用的",
			"来参加酒会吧",
			"哼!低俗!",
			"买点布料",
			"呼~太好了！",
			"不会做生意",
			"买点布料",
			"料子很好啊!",
			"很困难吗?",
			"需要材料~",
			"很满足了",
			"气死我了",
			"你最好聪明点",
			"有眼光!",
			"你是瞎子吗?",
			"要上好的布料",
			"好漂亮的布料",
			"真让人火大",
			"来了!来了!",
			"很好!很好!",
			"走啦!走啦!",
			"谈谈合同吧",
			"可以长期合作",
			"马上取消合同",
			"是否退出游戏",
	};
    int unsellableItemStart = foodItemStart + 10;
    int clothingItemStart = unsellableItemStart + 10;
    byte KIND_SHIELD = 0x0B;
    byte phase = 0x13;
    byte STATE_EVENT = 18;
    byte PHASE_LIMIT = 20;
    byte phase4 = 19;
    byte CHAPTER_FINAL2 = 18;
    String[] cityNames2 = {"\u4e0a\u6d77", "\u4e1c\u4eac", "\u7ebd\u7ea6", "\u7c73\u5170", "\u5df4\u9ece"};
    ShopItem[] shopItems = {newOption(1239, 1000, 3, 3, "粉色套装", ""), newOption(1240, 2000, 4, 3, "黑色套装", ""), newOption(1241, 3000, 5, 3, "紫色套装", ""), newOption(1242, 1000, 6, 2, "维生素(15瓶)", ""), newOption(1243, 2000, 7, 4, "维生素(40瓶)", ""), newOption(1244, 1500, 8, 1, "小浣熊(50回)", ""), newOption(1245, 1500, 9, 1, "小黄狗(50回)", ""), newOption(1246, 1500, 10, 1, "小猫咪(50回)", ""), newOption(1247, 1500, 12, 1, "小熊猫(50回)", ""), newOption(1248, 1500, 11, 1, "小企鹅(50回)", ""), newOption(1249, 3000, 13, 1, "小浣熊(永久)", ""), newOption(1250, 3000, 14, 1, "小黄狗(永久)", ""), newOption(1251, 3000, 15, 1, "小猫咪(永久)", ""), newOption(1252, 3000, 17, 1, "小熊猫(永久)", ""), newOption(1253, 3000, 16, 1, "小企鹅(永久)", ""), newOption(1254, 2000, 18, 5, "宠物复活包", ""), newOption(1255, 3000, 19, 3, "宠物时尚包", ""), newOption(1256, 3000, 20, 3, "宠物华丽包", ""), newOption(1257, 3000, 21, 6, "超级套装", ""), newOption(1236, 1000, 0, 0, "2500金币包", ""), newOption(1237, 1500, 1, 0, "5000金币包", ""), newOption(1238, 3000, 2, 0, "15000金币包", ""), newOption(1258, 100, 22, 0, "复活", "")};
    int[] spriteWidths = {26, 24, 24, 19, 20};
    GameState gameState = new GameState();
    Actor petActor = new Actor();
    RecordData[] quests = new RecordData[questCount];
    long randSeed;
    long elapsedTicks;
    long lastTick;
    boolean soundStarted;
    boolean soundLoops;
    int currentSoundId;
    BattleState config = new BattleState();
    Stats[] saveSummaries = new Stats[4];
    int screenWidth;
    int canvasHeight;
    int centerX;
    int screenCenterY;
    int choiceCount;
    String[] labels = new String[16];
    int lineCount;
    int choiceIndex;
    int highlightedChoice;
    int itemCount;
    int scrollOffset;
    int textLine;
    String[] labels2 = new String[16];
    int messageCount;
    String[] messageLines = new String[16];
    String message;
    String warningText;
    String[] textTable = new String[72];
    Record[] entries = new Record[actorHeight];
    String[] infoLines = new String[8];
    int[] damageTable = new int[12];
    boolean inputLocked;
    boolean paused2;
    int menuIndex;
    int cursorIndex;
    int columnIndex;
    int gridCursor;
    int pageOffset;
    int fadeStep;
    int panelMode;
    int heldKey;
    int screenId;
    int challengeMode;
    int[] screenStack = new int[5];
    int screenDepth;
    Image bgImage;
    Image backgroundImage2;
    Image bottomBackground;
    Image[] spriteSheet = new Image[26];
    Image[] effectImages2 = new Image[14];
    Image[] numberImages = new Image[11];
    Image[] barImages = new Image[12];
    Image[] effectImages = new Image[48];
    Image[] iconImages = new Image[37];
    Image menuImage;
    Image backgroundImage;
    Image frameImage;
    Image cursorImage3;
    Image heroPortrait;
    int selected;
    int helpPage;
    int picked;
    String playerName;
    String mapName;
    byte[] saveBuffer;
    byte[] recordBuffer;
    int mapWidthPx;
    int mapHeightPx;
    int mapId;
    short mapCols;
    short mapHeight;
    short eventCount;
    short actorCount;
    short triggerCount;
    boolean mapLoaded;
    int deltaX;
    int deltaY;
    int cameraX;
    int cameraY;
    int cameraSpeed;
    MapCell[] cells = new MapCell[maxMapObjects];
    Actor[] actors = new Actor[maxMapActors];
    Record[] triggers = new Record[actorHeight];
    int eventIndex;
    int actorIndex;
    int scriptPos;
    int scriptEnd;
    int scriptOpcode;
    int extraCount;
    int idleTimer;
    int scriptState;
    boolean paused;
    Image heroImage;
    Image nameBoxImage;
    String speakerName;
    ShortState[] mapEvents = new ShortState[16];
    AnimData[] scripts = new AnimData[64];
    int formationIndex;
    Image heroImage2;
    Image tileSheet;
    Image[] imageCache = new Image[mapObjectImageCount];
    Image[] npcImages = new Image[maxMapActors];
    Image[] uiImages = new Image[18];
    Image[] itemImages = new Image[20];
    Image[] levelImages = new Image[8];
    int farmIndex;
    Image petImage;
    Image petImage2;
    Image miniMapImage;
    Cell2[] effects = new Cell2[64];
    short cursor;
    int bannerFrame;
    int selectedIndex2;
    int hoverIndex2;
    int blinkTick;
    int idleTicks;
    int actionDelay;
    int actionFlags;
    int actionPhase;
    int served;
    int bonusTimer;
    int resultTimer;
    int resultIndex;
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
    short comboCount;
    int[] itemOrder = new int[256];
    int[] actionTargets = new int[256];
    short cardCount;
    short actionType;
    short savedCount;
    short filterValue;
    short messageTimer;
    short hungerPoints;
    short cleanPoints;
    short skillPoints;
    short fashionPoints;
    short popularity;
    short stamina;
    short freezeTicks;
    boolean comboActive;
    boolean needsRedraw;
    boolean isBusy;
    boolean enemyKilled;
    short[][] gridTiles2 = new short[][]{ {0, 1, 2}, {0, 1, 5}, {0, 4, 5}, {3, 4, 5}, {3, 4, 8}, {3, 7, 8}, {6, 7, 8}, {6, 7, 11}, {6, 10, 11}, {9, 10, 11}, {9, 10, 2}, {9, 1, 2} };
    int[] creditsPending = new int[3];
    int blinkTarget;
    byte[] customerData = new byte[24];
    Settings battleStats = new Settings();
    Unit[] units = new Unit[9];
    Guest[] workStations = new Guest[9];
    Counters[] enemies = new Counters[30];
    GameCounters stats = new GameCounters();
    HeroStats[] itemTable = new HeroStats[itemTypeCount];
    Attributes[] missiles = new Attributes[maxGemDrops];
    int missileIndex;
    Image[] digitImages = new Image[10];
    Image[] menuImages = new Image[8];
    Image[] buttonImages = new Image[10];
    int[] costTable2 = new int[] {2,8,14,5,2,2,2};
    int choice;
    int dialogState;
    int popupWidth;
    int popupHeight;
    TitleScreen menuScreen;
    HeroStats menuController;
    int lineHeight = 18;
    public static GameCanvas instance;
    luxyryMildlet midlet;
    Image[] backgroundImages = new Image[8];
    boolean isVisible;
    Image backBuffer;
    Image borderImage;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int frameTime;
    int writeOffset;
    boolean gameOver = false;
    int screenBeforeHide;
    int hiddenFlag;
    Image mapImage;
    int[] costTable = {2, 8, 14, 5, 2, 2, 2};
    static int tickCount = 0;
    static int frameCounter = 0;
    int hoverIndex = -1;
    int scrollY1 = -320;
    int scrollY2 = 0;
    int cloudX2 = 263;
    int cloudX1 = 0;
    int blinkFrame = 0;
    Image buttonImage;
    String[] creditLines = {"开发商:", "示例互动娱乐", "软件工作室", "", "网址：", "www.game-studio", ".example", "", "客服信箱:", "support@game-studio", ".example", "", "客服电话:", "555-", "0100-000", "", "示例互动娱乐", "软件工作室", "为时尚48小时-", "爱在巴黎_玉品", "的软件著作权人", "示例互动娱乐", "软件工作室", "同时负责处理本", "游戏运营的相关", "客户服务及技术", "支持。", ""};
    int animTick;
    int creditTimer;
    int creditLine;
    boolean creditDone;
    int creditTop = 240;
    ItemNames itemNames;
    int cellIndex;

    class ShopItem {
        int id;
        int price;
        int iconIndex;
        int category;
        String name;
        String description;
    }

    class Attributes {
        short state;
        short lane;
        short amount;
        short position;
        short dropOffset;
        short dropLane;
    }

    class Stats {
        int heroLevel;
        int cityIndex;
        int month;
        int day;
        int outfitIndex;
        int goldCoins;
    }

    class HeroStats {
        String name = "";
        short shopCity;
        short attackPower;
        short agility;
        short category;
        short atkBonus;
        short charm;
        short duration;
        short vitalityBonus;
        short fameBonus;
        short popularityBonus;
        short iconTile;
        short requiredLevel;
        int price;
    }

    class AnimData {
        short eventType;
        short actorId;
        short waitMode;
        short waypointCount;
        short[] params = new short[10];
    }

    class Record {
        short destMap;
        short triggerType;
        short destX;
        short destY;
        short destFacing;
        short minX;
        short minY;
        short maxX;
        short maxY;
    }

    class Cell2 {
        short index;
        short depth;
        short kind;
    }

    class MapCell {
        short cellTileId;
        short cellFlags;
        short state;
        short cellX;
        short frame;
        short layer;
        short x;
        short y;
        short frameCount;
    }

    class Actor {
        short typeId;
        short powerUpType;
        short x;
        short y;
        short armor;
        short animTimer;
        short damage;
        short targetX;
        short targetY;
        short level;
        short cooldown;
        short state;
        short dir;
        short frame;
        short powerUpTimer;
        short heading;
        short waitMode;
        short[] pathX = new short[5];
        short[] pathY = new short[5];
        short pathLength;
        short pathIndex;
    }

    class Counters {
        int customerKind;
        int patience;
        int state;
        int perfectCount;
        int goodCount;
        int deaths;
        int niceCount;
        int losses;
        int draws;
        int saves;
        int urgent;

        public void reset() {
            customerKind = 0;
            patience = 0;
            state = 0;
            perfectCount = 0;
            goodCount = 0;
            deaths = 0;
            niceCount = 0;
            losses = 0;
            draws = 0;
            saves = 0;
            urgent = 0;
        }
    }

    class Guest {
        int slotState;
        int variant;
        int lane;
        int hits;
        int timer;
        int period;

        public void reset() {
            slotState = 0;
            variant = 0;
            lane = 0;
            hits = 0;
            timer = 0;
            period = 0;
        }
    }

    class Unit {
        int customerKind;
        int patience;
        int attack;
        int action;
        int stateTimer;
        int doBranches;
        int difficulty;
        int ammo;
        int orderSize;
        int urgent;
        int berries;
        int[] wantedLanes = new int[2];
        int[] wantedVariants = new int[2];
        int[] wantedCounts = new int[2];
        int[] correctAnswers = new int[2];

        public void reset() {
            customerKind = 0;
            patience = 0;
            attack = 0;
            action = 0;
            stateTimer = 0;
            doBranches = 0;
            difficulty = 0;
            ammo = 0;
            orderSize = 0;
            urgent = 0;
            berries = 0;
            // The loop bound 2 matches the length of each position and speed array.
            for (int i = 0; i < 2; i++) {
                wantedLanes[i] = 0;
                wantedVariants[i] = 0;
                wantedCounts[i] = 0;
                correctAnswers[i] = 0;
            }
        }
    }

    class Settings {
        short patienceMin;
        short patienceMax;
        short spawnDelayMin;
        short spawnDelayMax;
        short orderSizeMin;
        short orderSizeMax;
        short extra;
        short rank;
        short shiftLength;
        short experience;
        short baseDelay;
        short color;
    }

    class BattleState {
        int soundVolume;
        int cols;
        int frameDelay;
        int seed;
        int bits;
        int cursor;
        int[] unlockedModes = new int[7];
        int[] highScores = new int[21];
    }
    public GameCanvas(luxyryMildlet midlet) {

        this.midlet = midlet;

        // The static instance is set before any loading so code called from this constructor can
        // already reach the canvas.
        instance = this;
        setFullScreenMode(true);

        //设置表对象
        for (int i = 0; i < 312; i++) {

            if (i < 4) {
                saveSummaries[i] = new Stats();
            }
            if (i < 9) {
                units[i] = new Unit();
                workStations[i] = new Guest();
            }
            if (i < 16) {
                mapEvents[i] = new ShortState();
                triggers[i] = new Record();
                missiles[i] = new Attributes();
            }
            if (i < 30) {
                enemies[i] = new Counters();
            }
            if (i < 32) {
                actors[i] = new Actor();
            }
            if (i < 64) {
                effects[i] = new Cell2();
                scripts[i] = new AnimData();
            }

            itemTable[i] = new HeroStats();
        }

        // The bound equals CELL_CAPACITY, the length of cells.
        for (int i = 0; i < 1024; i++) {
            cells[i] = new MapCell();
        }

        buttonImage = loadImage("titlename.png");

        // The screen size is fixed at 240x320 rather than read from the canvas, so the centre is
        // always (120, 160). The loading text in state 40 is drawn at that point.
        screenWidth = 240;
        canvasHeight = 320;

        centerX = screenWidth / 2;
        screenCenterY = canvasHeight / 2;
        // The random seed comes from the clock, so each run differs.
        randSeed = System.currentTimeMillis();

        inputLocked = false;
        soundStarted = false;
        
        elapsedTicks = 0L;
        pageOffset = 0;
        menuIndex = 0;

        loadConfig();
        loadItemData();

        menuScreen = new TitleScreen(this);
        menuScreen.init();
        menuScreen.loadResources();

        // The first frame shows the logo, state 1.
        screenId = SCREEN_BOOT;
        bgImage = loadImage("logo.png");
        backBuffer = loadImage("logo1.png");
        borderImage = loadImage("grade.png");
        buttonImages = loadImages("PopMenu", buttonImages);

        // warningTextCount 35 plus 179 selects text entry 214.
        warningText = getText(messageTextStart + 179, warningText);

        // Loads /title/0.png through /title/7.png. A file that fails to load is skipped and leaves
        // its slot null.
        for (int i = 0; i < 8; i++) {
            try {
                backgroundImages[i] = Image.createImage(new StringBuffer().append("/title/").append(i).append(".png").toString());
            } catch (IOException e) {
            }
        }

        isVisible = true;
        soundPlayer = new SoundPlayer();
        // The thread starts last so that run sees menuScreen and every table already built.
        new Thread(this).start();
    }

    /**
     * Game loop: update the title screen logic, request a repaint, then sleep. repaint only queues
     * the paint, so paint runs on the UI thread, separately from this loop.
     */
    public void run() {
        while (true) {

            menuScreen.openUrl();
            repaint();
            try {
                // 帧延迟过大时固定休眠，小游戏状态按战斗帧延迟休眠
                if (170 - config.frameDelay <= 0) {
                    Thread.sleep(100);
                } else if (screenId > 14 && screenId < 30) {
                    Thread.sleep(config.frameDelay);
                } else {
                    Thread.sleep(60);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void paint(Graphics g) {

        // paint stores the Graphics so the draw helpers can use it. It is only valid during this
        // call.
        this.g = g;

        try {
            this.g.setFont(font);
            lastTick = System.currentTimeMillis();
            // Queued commands run before the state dispatch, so a state they set is drawn in this
            // same frame.
            paintScreenStack();
            System.out.println("m_gameState==" + screenId);

            if (screenId == SCREEN_BOOT) {
                menuScreen.paintSequence(this.g);
            } else if (screenId == 999)
            {
                this.g.setColor(0x000000);
                this.g.fillRect(0, 0, screenWidth, canvasHeight);
                this.g.setColor(0xffffff);
                this.g.drawString("按确定键继续游戏", screenWidth / 2, canvasHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
            } else if (screenId == SCREEN_EXIT) {
                menuScreen.paintExitDialog(this.g);
            } else if (screenId == SCREEN_TITLE) {
                drawBackground();
            } else if (screenId == SCREEN_MAIN_MENU) {
                drawMainMenu();
            } else if (screenId == SCREEN_HELP_MENU) {
                drawHelpMenu();
            } else if (screenId == SCREEN_GAME_HELP) {
                drawHelpPage();
            } else if (screenId == SCREEN_KEY_HELP) {
                drawKeyHelp();
            } else if (screenId == SCREEN_ABOUT) {
                drawAbout();
            } else if (screenId == SCREEN_SETTINGS) {
                drawSettings();
            } else if (screenId == SCREEN_START_MENU) {
                drawStartGameMenu();
            } else if (screenId == SCREEN_SAVE_SLOTS) {
                drawLoadMenu();
            } else if (screenId == SCREEN_CHALLENGE_LEVEL) {
                drawLevelSelect();
            } else if(screenId == SCREEN_UNLOCK_CHALLENGE){
                drawUnlockModeMenu();
            } else if (screenId == SCREEN_FROZEN) {
                // 此状态不绘制
            } else if (screenId == SCREEN_CHALLENGE_MENU) {
                drawChallengeModeMenu();
            } else if (screenId == SCREEN_GARMENT_WORKSHOP) {
                updateWorkshop();

                drawWorkshop();
            } else if (screenId == SCREEN_BOUTIQUE) {
                updateBoutique();

                drawBoutique();
            } else if (screenId == SCREEN_JEWELRY) {
                updateJewelry();

                drawJewelry();
            } else if (screenId == SCREEN_FARM) {
                updateFarm();

                drawFarm();
            } else if (screenId == SCREEN_FASHION_SHOW) {
                updateFashionShow();

                drawFashionShow();
            } else if (screenId == SCREEN_EXHIBITION) {
                updateExhibitionStudio();

                drawExhibition();
            } else if (screenId == SCREEN_PHOTO_STUDIO) {
                updateExhibitionStudio();

                drawPhotoStudio();
            } else if (screenId == SCREEN_MESSAGE) {
                drawMessageDialog();
            } else if (screenId == SCREEN_TOWN_MAP) {

                updateField();

                paintWorld();

            } else if (screenId == SCREEN_MAP_CHANGE) {

                // The guard keeps m_mask at 0 or above, so the exit test below still fires if the
                // state is entered at 0.
                if (fadeStep > 0) {
                    fadeStep--;
                }
                // Entering with m_mask 5, as state 59 does, loads the map on the very first frame
                // (5 to 4). The next frames count down 3, 2, 1, 0 while drawing the world, and at
                // 0 the state switches to 22. If the state is entered at 0, it skips the load and
                // switches at once.
                if (fadeStep == 4) {

                    loadMap();
                    gameState.posX = gameState.targetX;
                    gameState.posY = gameState.targetY;
                    gameState.facing = gameState.targetFacing;
                    paused2 = false;
                    if (petActor.state > actorAbsent) {
                        petActor.dir = (short) gameState.facing;
                        petActor.x = (short) gameState.posX;
                        petActor.y = (short) gameState.posY;
                    }
                    enterMapOrEvent();
                } else {
                    // While paused2 is set, the camera offset is left where it was and is not
                    // recentred on the player.
                    if (!paused2) {
                        deltaX = gameState.posX - centerX;
                        deltaY = gameState.posY - screenCenterY;
                    }
                    paintWorld();
                    drawLoading();
                    if (fadeStep == 0) {
                        elapsedTicks = 0;
                        screenId = SCREEN_TOWN_MAP;
                    }
                }
            } else if (screenId == SCREEN_RELOAD) {
                if (fadeStep > 0) {
                    fadeStep--;
                }
                // Values above 4 show a plain loading screen before anything is released. The
                // release and load happen once, at exactly 4.
                if (fadeStep > 4) {
                    setInkColor(0, 0, 0);
                    fillRect(0, 0, screenWidth, canvasHeight);
                    setInkColor(255, 255, 255);
                    this.g.drawString("载入中。。。", 120, 160, Graphics.TOP | Graphics.HCENTER);
                } else if (fadeStep == 4) {
                    releaseDigitImages();
                    heroImage2 = loadImage("Hero", gameState.outfitIndex);
                    uiImages = loadImages("GI", uiImages);

                    loadMap();

                } else {
                    setInkColor(0, 0, 0);
                    fillRect(0, 0, screenWidth, canvasHeight);
                    if (fadeStep == 0) {
                        elapsedTicks = 0;
                        // After a load through state 40, play always resumes in state 41, not 22.
                        screenId = SCREEN_RELOAD_TICK;
                    }
                }
            } else if (screenId == SCREEN_RELOAD_TICK) {
                setInkColor(0, 0, 0);

                fillRect(0, 0, screenWidth, canvasHeight);

                updateField();
            } else if (screenId == SCREEN_SCRIPT) {

                runScript();

                paintWorld();
                drawDialog();
            } else if (screenId == SCREEN_FADE_TO_TOWN) {

                fadeStep--;

                if (fadeStep > 4) {

                    if (stage == 0) {
                        drawWorkshop();
                    } else if (stage == 1) {
                        drawBoutique();
                    } else if (stage == 2) {
                        drawJewelry();
                    } else if (stage == 3) {
                        drawFarm();
                    } else if (stage == 4) {
                        drawFashionShow();
                    } else if (stage == 5) {
                        drawExhibition();
                    } else if (stage == 6) {
                        drawPhotoStudio();
                    }

                    drawLoading();
                } else if (fadeStep == 4) {
                    releaseImages();
                    heroImage2 = loadImage("Hero", gameState.outfitIndex);
                    loadMap();

                    deltaX = gameState.posX - centerX;
                    deltaY = gameState.posY - screenCenterY;

                    // The pet follows the player and is placed at the hero's stored position and
                    // direction. Only when the pet is present is its image reloaded.
                    if (petActor.state > actorAbsent) {
                        petActor.dir = (short) gameState.facing;
                        petActor.x = (short) gameState.posX;
                        petActor.y = (short) gameState.posY;
                        petActor.state = actorStanding;
                        petImage = loadImage("Pet", petActor.typeId);
                    }
                } else {

                    paintWorld();
                    drawLoading();

                    // On finishing this transition, play returns to the world state 22 with
                    // gameOver set, and the menu is notified.
                    if (fadeStep == 0) {
                        elapsedTicks = 0;
                        gameOver = true;
                        screenId = SCREEN_TOWN_MAP;
                        setOption(DIRECTION_DOWN, true);
                    }
                }
            } else if (screenId == SCREEN_FADE_TO_TUTORIAL) {

                fadeStep--;

                if (fadeStep > 4) {
                    paintWorld();
                    drawLoading();
                } else if (fadeStep == 4) {

                    tileSheet = null;
                    heroImage2 = null;

                    for (int i = 0; i < maxMapActors; i++) {
                        npcImages[i] = null;
                    }

                    for (int i = 0; i < mapObjectImageCount; i++) {
                        imageCache[i] = null;
                    }

                    loadEvent();
                    startWorkplace();
                } else {

                    if (stage == 0) {
                        drawWorkshop();
                    } else if (stage == 1) {
                        drawBoutique();
                    } else if (stage == 2) {
                        drawJewelry();
                    } else if (stage == 3) {
                        drawFarm();
                    } else if (stage == 4) {
                        drawFashionShow();
                    } else if (stage == 5) {
                        drawExhibition();
                    } else if (stage == 6) {
                        drawPhotoStudio();
                    }

                    drawLoading();

                    if (fadeStep == 0) {
                        elapsedTicks = 0;
                        battleStats.shiftLength /= 2;
                        blinkTick = battleStats.shiftLength;
                        // m_screenType 0..6 maps onto states 24..30, which the range branch
                        // further down handles. For example, screen type 3 resumes as state 27.
                        // bonusRate is a short and halves with truncation, so 7 becomes 3.
                        screenId = 24 + stage;
                    }
                }
            } else if (screenId == SCREEN_GAME_MENU) {
                drawGameMenu();
            } else if (screenId == SCREEN_GOLD_SHOP_ITEM) {

                drawGiftPanel();

            } else if (screenId == SCREEN_CHECKOUT) {

                drawPriceDialog();

            } else if (screenId == SCREEN_SHOP_COUNTER) {
                drawShopCounter();
            } else if (screenId == SCREEN_TRADE_GRID) {
                drawItemList();
            } else if (screenId == SCREEN_QUANTITY) {
                drawBuyDialog();
            } else if (screenId == SCREEN_WARDROBE) {
                drawStorage();
            } else if (screenId == SCREEN_INN) {
                drawInnDialog();
            } else if (screenId == SCREEN_PROMOTION) {
                drawPromotionDialog();
            } else if (screenId == SCREEN_MINIMAP) {
                // This range test comes after every single-value test. States 24..30 reach it only
                // because none of them is matched above.
                drawMinimap();
            } else if (screenId >= 24 && screenId <= 30) {

                // The minigame screen is chosen by m_screenType, not by the state number, so all
                // of 24..30 share one set of painters.
                runTutorialScript();
                if (stage == 0) {
                    drawWorkshop();
                } else if (stage == 1) {
                    drawBoutique();
                } else if (stage == 2) {
                    drawJewelry();
                } else if (stage == 3) {
                    drawFarm();
                } else if (stage == 4) {
                    drawFashionShow();
                } else if (stage == 5) {
                    drawExhibition();
                } else if (stage == 6) {
                    drawPhotoStudio();
                }

                drawDialog();
            } else if (screenId == SCREEN_WORK_RESULT || screenId == SCREEN_GAME_OVER) {

                // actionDelay2 counts down at most once per frame and stops at 0.
                if (actionDelay2 > 0) {
                    actionDelay2--;
                }
                if (screenId == SCREEN_WORK_RESULT) {
                    drawResultScreen();
                } else {
                    drawGameOverScreen();
                }
            } else if (screenId == SCREEN_REVIVE) {
                drawRevivePrompt();
            } else if (screenId == SCREEN_AIRPORT) {
                drawTransport();
            } else if (screenId == SCREEN_WORK_PAUSE) {
                drawPauseMenu();
            } else if (screenId == SCREEN_SLEEPING) {
                drawSleeping();

                if (actionDelay2 > 0) {
                    actionDelay2--;
                }

                // After the delay, the state reloads the map through state 54. m_mask 5 makes the
                // load happen on the next frame.
                if (actionDelay2 == 0) {
                    fadeStep = 5;
                    screenId = SCREEN_MAP_CHANGE;
                }
            } else if (screenId == SCREEN_PURCHASE_DONE) {

                drawPurchaseResult();
            } else if (screenId == SCREEN_NOT_ENOUGH_GOLD) {
                drawNotEnoughGold();
            }

            // The stage overlay counts freezeTicks down once per frame. When the count reaches 0,
            // levelImages is cleared so the overlay images can be reclaimed.
            if (screenId >= 15 && screenId <= 21 && challengeMode == flagOn && freezeTicks > 0) {
                drawLevelUpBanner();
                freezeTicks--;
                if (freezeTicks == 0) {
                    for (int i = 0; i < 8; i++) {
                        levelImages[i] = null;
                    }
                }
            }

            // 推进游戏内时间
            if (challengeMode == flagOff && (screenId == SCREEN_TOWN_MAP || (screenId >= 15 && screenId <= 21))) {

                gameState.clock++;

                // The in-game clock advances one tick per painted frame, but only when no phase is
                // active and a play state is on screen. timeTicks rolls over every tileBufferSize
                // frames, which is tileUnit * 480, into one timeUnit.
                if (gameState.clock >= ticksPerDay) {
                    gameState.clock = 0;
                    gameState.day++;
                }

                advanceMonth();

            }

            // frameTime measures this paint call only, from lastTick set at its start.
            frameTime = (int) (System.currentTimeMillis() - lastTick);

            // sleepMs is never below 20. For example, with battleState.frameDelay 100: a 30 ms frame
            // gives 70, and a 120 ms frame gives 20.
            if (frameTime >= config.frameDelay) {
                writeOffset = 20;
            } else {
                writeOffset = max(20, config.frameDelay - frameTime);
            }
            // elapsedTicks counts painted frames. Every transition resets it to 0 when it
            // completes.
            elapsedTicks += 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }// end paint
	protected void keyPressed(int keyCode) {
		// Any key handled outside state 22 resets this counter to -1, so the first press after
		// coming back to state 22 is always dropped.
		if (screenId != SCREEN_TOWN_MAP)
			hoverIndex = -1;
		switch (screenId) {
		case SCREEN_BOOT:
			menuScreen.handleKey(keyCode);
			break;
		case SCREEN_TITLE:
			handleTitleScreenKey(keyCode);
			break;
		case SCREEN_MAIN_MENU:
			handleMainMenu(keyCode);
			break;
		case SCREEN_SETTINGS:
			handleOptions(keyCode);
			break;
		case SCREEN_HELP_MENU:
			handleHelpMenuKey(keyCode);
			break;
		case SCREEN_GAME_HELP:
			handleGameHelpKey(keyCode);
			break;
		case SCREEN_KEY_HELP:
			handleKeyHelpKey(keyCode);
			break;
		case SCREEN_ABOUT:
			handleAboutKey(keyCode);
			break;
		case SCREEN_START_MENU:
			handleStartGameMenuKey(keyCode);
			break;
		case SCREEN_SAVE_SLOTS:
			handleSaveSlotKey(keyCode);
			break;
		case SCREEN_CHALLENGE_LEVEL:
			handleStageSelectKey(keyCode);
			break;
		case SCREEN_FROZEN:
			handlePauseKey(keyCode);
			break;
		case SCREEN_CHALLENGE_MENU:
			handleModeSelectKey(keyCode);
			break;
		case SCREEN_GARMENT_WORKSHOP:
			handleWorkshopKey(keyCode);
			break;
		case SCREEN_BOUTIQUE:
			handleBoutiqueKey(keyCode);
			break;
		case SCREEN_JEWELRY:
			handleJewelryKey(keyCode);
			break;
		case SCREEN_FARM:
			handleFarmKey(keyCode);
			break;
		case SCREEN_FASHION_SHOW:
			handleFashionShowKey(keyCode);
			break;
		case SCREEN_EXHIBITION:
		case SCREEN_PHOTO_STUDIO:
			handleExhibitionStudioKey(keyCode);
			break;
		case SCREEN_TOWN_MAP:
			// the first press after entering this screen is ignored
			if (++hoverIndex < 1)
				return;
			handleMapKey(keyCode);
			break;
		case SCREEN_WORK_RESULT:
			handleResultKey(keyCode);
			break;
		case SCREEN_TUTORIAL_GARMENT:
		case SCREEN_TUTORIAL_BOUTIQUE:
		case SCREEN_TUTORIAL_JEWELRY:
		case SCREEN_TUTORIAL_FARM:
		case SCREEN_TUTORIAL_SHOW:
		case SCREEN_TUTORIAL_EXHIBITION:
		case SCREEN_TUTORIAL_PHOTO:
			handleTutorialKey(keyCode);
			break;
		case SCREEN_GAME_OVER:
			handleGameOverKey(keyCode);
			break;
		case SCREEN_MESSAGE:
			handleDialogKey(keyCode);
			break;
		case SCREEN_PURCHASE_DONE:
		case SCREEN_NOT_ENOUGH_GOLD:
			switch (keyCode) {
			case -5:
			case 53:
				screenId = popScreen(true);
				return;
			default:
				return;
			}
		case SCREEN_SCRIPT:
			handleSceneKey(keyCode);
			break;
		case SCREEN_GAME_MENU:
			handleGameMenuKey(keyCode);
			break;
		case SCREEN_SHOP_COUNTER:
			handleShopCounterKey(keyCode);
			break;
		case SCREEN_TRADE_GRID:
			handleShopItemListKey(keyCode);
			break;
		case SCREEN_QUANTITY:
			handleQuantityKey(keyCode);
			break;
		case SCREEN_WARDROBE:
			handleStorageKey(keyCode);
			break;
		case SCREEN_INN:
			handleInnKey(keyCode);
			break;
		case SCREEN_PROMOTION:
			handlePromotionKey(keyCode);
			break;
		case SCREEN_AIRPORT:
			handleAirportKey(keyCode);
			break;
		case SCREEN_MINIMAP:
			handleMinimapKey(keyCode);
			break;
		case SCREEN_UNLOCK_CHALLENGE:
			handleUnlockKey(keyCode);
			break;
		case SCREEN_GOLD_SHOP_ITEM:
			handleConfirmKey(keyCode);
			break;
		case SCREEN_WORK_PAUSE:
			handlePauseMenuKey(keyCode);
			break;
		case SCREEN_CHECKOUT:
			handleCheckoutKey(keyCode);
			break;
		case SCREEN_REVIVE:
			handleRevivePromptKey(keyCode);
			break;
		case SCREEN_EXIT:
			menuScreen.handleCommand(keyCode);
			break;
		case 999:
			// resume after the application was hidden
			if (keyCode == -5) {
				screenId = screenBeforeHide;
				// A pending confirmation is replayed through enterMode and busy stays set.
				// Otherwise busy is cleared.
				if (soundStarted && soundLoops) {
					startEffect(currentSoundId, true);
					break;
				}
				soundStarted = false;
			}
			break;
		default:
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		inputLocked = false;
		// Releasing any key ends the walk animation on the play screen (22).
		if (screenId == SCREEN_TOWN_MAP && gameState.moveState == actorWalking) {
			gameState.moveState = actorStanding;
			gameState.animFrame = 0;
		}
	}

	protected void hideNotify() {
		// Returning early keeps a second hide from overwriting previousState with 999. Without it,
		// resume would lead back to the resume screen.
		if (screenId == 999)
			return;
		hiddenFlag = 1;
		screenBeforeHide = screenId;
		// A failure while pausing sound is caught so the rest of the hide bookkeeping always runs.
		try {
			soundPlayer.releasePlayer();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		inputLocked = false;
		// No key release arrives while hidden, so a walking hero is put back to standing here.
		if (screenId == SCREEN_TOWN_MAP && gameState.moveState == actorWalking) {
			gameState.moveState = actorStanding;
			gameState.animFrame = 0;
		}
		isVisible = false;
	}

	protected void showNotify() {
		// States 33 and 79 are popped first. If the canvas was hidden, the resume state 999 then
		// replaces whatever was popped.
		if (screenId == SCREEN_PURCHASE_DONE || screenId == SCREEN_NOT_ENOUGH_GOLD) {
			screenId = popScreen(true);
		}
		if (hiddenFlag == 1) {
			screenId = 999;
			hiddenFlag = 0;
		}
		isVisible = true;
	}

	void handleTitleScreenKey(int keyCode) {
		// Only FIRE leaves this screen. Afterwards panels is null, not just emptied, so any later
		// use of it needs a new array.
		if (keyCode == -5) {
			for (int i = 0; i < 6; i++)
				backgroundImages[i] = null;
			backgroundImages = null;
			for (int i = 0; i < 10; i++)
				digitImages[i] = null;
			buttonImage = null;
			menuImages = loadImages("Menu", menuImages);
			choice = 0;
			pageOffset = 0;
			menuIndex = 0;
			screenId = SCREEN_MAIN_MENU;
			setOption(MENU_ROWS, false);
			if (bgImage != null)
				bgImage = null;
			if (backBuffer != null)
				backBuffer = null;
			if (borderImage != null)
				borderImage = null;
		}
	}

	void handleMainMenu(int keyCode) {
		switch (keyCode) {
		case -2: // DOWN
		case 56: // 8
			// The menu has seven entries, 0..6, and wraps at both ends.
			menuIndex++;
			if (menuIndex > 6)
				menuIndex = 0;
			pageOffset = 2;
			break;
		case -1: // UP
		case 50: // 2
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = 6;
			pageOffset = 2;
			break;
		case -5: // FIRE
		case 53: // 5
			if (menuIndex == 0) {
				choice = 0;
				cursorIndex = 0;
				pageOffset = 0;
				challengeMode = flagOff;
				screenId = SCREEN_START_MENU;
			} else if (menuIndex == 1) {
				loadSaves();
				choice = 0;
				pageOffset = 0;
				cursorIndex = 0;
				screenId = SCREEN_CHALLENGE_MENU;
				challengeMode = flagOn;
			} else if (menuIndex == 2) {
				choice = 0;
				cursorIndex = 0;
				screenId = SCREEN_HELP_MENU;
			} else if (menuIndex == 3) {
				// Entry 3 clears the title screen's quitPending, so the run loop's openUrl makes the
				// platform request.
				menuScreen.quitPending = false;
			} else if (menuIndex == 4) {
				cursorIndex = 0;
				// Entries 4, 5 and 6 push the menu state so their Back key can pop straight back
				// to it.
				pushScreen(screenId);
				screenId = SCREEN_SETTINGS;
			} else if (menuIndex == 5) {
				pushScreen(screenId);
				screenId = SCREEN_ABOUT;
			} else if (menuIndex == 6) {
				pushScreen(screenId);
				refresh();
				menuScreen.loadMenuImages();
				screenId = SCREEN_EXIT;
			}
			break;
		}
	}

	void handleHelpMenuKey(int keyCode) {
		switch (keyCode) {
		// Back goes directly to the main menu (4) without popping the state stack.
		case -7: // LSK
			screenId = SCREEN_MAIN_MENU;
			break;
		case -5: // FIRE
		case 53: // 5
			if (cursorIndex == 0) {
				columnIndex = 0;
				bgImage = loadImage("commonGI", 20);
				pushScreen(screenId);
				screenId = SCREEN_GAME_HELP;
			} else if (cursorIndex == 1) {
				columnIndex = 0;
				bgImage = loadImage("key.png");
				pushScreen(screenId);
				screenId = SCREEN_KEY_HELP;
			}
			break;
		case -2: // DOWN
		case 56: // 8
			cursorIndex++;
			if (cursorIndex > 1)
				cursorIndex = 0;
			choice = 2;
			break;
		case -1: // UP
		case 50: // 2
			cursorIndex--;
			if (cursorIndex < 0)
				cursorIndex = 1;
			choice = 2;
			break;
		}
	}

	void handleGameHelpKey(int keyCode) {
		switch (keyCode) {
		case -7: // Back / RSK
			screenId = popScreen(true);
			bgImage = null;
			if (screenId == SCREEN_GAME_MENU || screenId == SCREEN_WORK_PAUSE) {
				for (int i = 0; i < 10; i++)
					buttonImages[i] = null;
			}
			break;
		case -4: // Right
		case 54: // 6
			// Six slots, 0..5, wrapping at both ends.
			columnIndex++;
			if (columnIndex > 5)
				columnIndex = 0;
			break;
		case -3: // Left
		case 52: // 4
			columnIndex--;
			if (columnIndex < 0)
				columnIndex = 5;
			break;
		}
	}

	void handleKeyHelpKey(int keyCode) {
		switch (keyCode) {
		case -7: // Back
			bgImage = null;
			screenId = popScreen(true);
			if (screenId == SCREEN_GAME_MENU || screenId == SCREEN_WORK_PAUSE) {
				releaseDigitImages();
			}
			break;
		case -4: // Right
		case 54: // 6
			// Eight entries, 0..7, wrapping at both ends.
			columnIndex++;
			if (columnIndex > 7)
				columnIndex = 0;
			break;
		case -3: // Left
		case 52: // 4
			columnIndex--;
			if (columnIndex < 0)
				columnIndex = 7;
			break;
		}
	}

	void handleAboutKey(int keyCode) {
		switch (keyCode) {
		case -3: // Left
		case 52: // 4
			// Seven entries, 0..6, wrapping at both ends.
			animTick--;
			if (animTick < 0)
				animTick = 6;
			break;
		case -4: // Right
		case 54: // 6
			animTick++;
			if (animTick > 6)
				animTick = 0;
			break;
		case -7: // Back
			animTick = 0;
			screenId = popScreen(true);
			break;
		}
	}

	void handleOptions(int keyCode) {
		switch (keyCode) {
		case -7: // Back
			// Settings are saved before the state is popped, so every exit path saves them.
			saveConfig();
			screenId = popScreen(true);
			// Coming back to state 45 or 58 releases map images and puts the cursor on that
			// screen's options entry (4 or 2).
			if (screenId == SCREEN_GAME_MENU) {
				releaseDigitImages();
				cursorIndex = 4;
			} else if (screenId == SCREEN_WORK_PAUSE) {
				releaseDigitImages();
				cursorIndex = 2;
			} else {
				if (config.soundVolume > 0)
					startEffect(TRIGGER_NEAR, true);
			}
			break;
		case -5: // FIRE
		case -4: // Right
		case 53: // 5
		case 54: // 6
			if (cursorIndex == 0) {
				// Sound only toggles between 0 and 4. Left and right do the same thing here.
				if (config.soundVolume == 4)
					config.soundVolume = 0;
				else
					config.soundVolume = 4;
				if (config.soundVolume > 0) {
					// Music restarts through enterMode when popState(false) returns the main menu
					// (4), and through onMenuChanged otherwise.
					if (popScreen(false) == 4) {
						startEffect(TRIGGER_NEAR, true);
					} else {
						setOption(MENU_ROWS, false);
					}
				} else {
					stopEffect();
				}
			} else if (cursorIndex == 1) {
				// Right steps speed down by 30 and wraps below 20 to 140. Starting at 140, presses
				// give 110, 80, 50, 20, then 140 again.
				config.frameDelay -= 30;
				if (config.frameDelay < 20)
					config.frameDelay = 140;
			}
			break;
		case -3: // Left
		case 52: // 4
			if (cursorIndex == 0) {
				if (config.soundVolume == 4)
					config.soundVolume = 0;
				else
					config.soundVolume = 4;
				if (config.soundVolume > 0) {
					if (popScreen(false) == 4) {
						startEffect(TRIGGER_NEAR, true);
					} else {
						setOption(MENU_ROWS, false);
					}
				} else {
					stopEffect();
				}
			} else if (cursorIndex == 1) {
				// Left steps up by 30 and wraps above 140 to 20. For example, 140 becomes 170,
				// which wraps to 20.
				config.frameDelay += 30;
				if (config.frameDelay > 140)
					config.frameDelay = 20;
			}
			break;
		case -2: // Down
		case 56: // 8
			cursorIndex++;
			if (cursorIndex > 1)
				cursorIndex = 0;
			break;
		case -1: // Up
		case 50: // 2
			cursorIndex--;
			if (cursorIndex < 0)
				cursorIndex = 1;
			break;
		}
	}

	void handleStartGameMenuKey(int keyCode) {
		switch (keyCode) {
		case -7: // Back
			screenDepth = 0;
			screenId = SCREEN_MAIN_MENU;
			break;
		case -5: // Select
		case 53: // 5
			pushScreen(screenId);
			loadSaves();
			// When slot 0 is uninitialized, the state is pushed a second time and the saves are
			// reloaded. The stack then holds two entries for this screen.
			if (saveSummaries[0].heroLevel == 0) {
				initNewGameHero();
				pushScreen(screenId);
				loadSaves();
			}
			columnIndex = 0;
			screenId = SCREEN_SAVE_SLOTS;
			break;
		case -2: // Down
		case 56:
			cursorIndex++;
			if (cursorIndex > 1)
				cursorIndex = 0;
			choice = 2;
			break;
		case -1: // Up
		case 50:
			cursorIndex--;
			if (cursorIndex < 0)
				cursorIndex = 1;
			choice = 2;
			break;
		}
	}

	void initNewGameHero() {
		gameState = createNewGameState();
		// item ids 171..175 in the fourth item slot are pets
		if (gameState.equipment[3].itemId >= 171 && gameState.equipment[3].itemId <= 175) {
			petImage = loadImage("Pet", gameState.equipment[3].itemId - 171);
			petActor.state = actorStanding;
			petActor.dir = (short) gameState.facing;
			petActor.frame = 0;
			petActor.typeId = (short) (gameState.equipment[3].itemId - 171);
			petActor.y = (short) gameState.posY;
			// The pet is placed 20 pixels beside the hero: to the left when facing up or left, to
			// the right otherwise. For example, hero.x 100 facing left gives pet x 80.
			if (gameState.facing != faceRight && gameState.facing != faceDown)
				petActor.x = (short) (gameState.posX + 20);
			else
				petActor.x = (short) (gameState.posX - 20);
		} else
			petActor.state = actorAbsent;
	}

	void handleSaveSlotKey(int keyCode) {
		switch (keyCode) {
		case -7: // Back
			screenId = popScreen(true);
			break;
		case -5: // Select
		case 53:
			mapId = -1;
			// Cursor 1 starts a new game. An already saved slot is never overwritten; message 1 is
			// shown instead.
			if (cursorIndex == 1) {
				if (saveSummaries[columnIndex].heroLevel > 0) {
					showMessage(1, true);
					break;
				}
				if (challengeMode == flagOff) {
					for (int i = 0; i < 8; i++)
						menuImages[i] = null;
					releaseDigitImages();
					// Coming from state 45, every play-screen image is released before the new
					// game's images are loaded.
					if (popScreen(false) == 45) {
						tileSheet = null;
						heroImage2 = null;
						for (int i = 0; i < maxMapActors; i++)
							npcImages[i] = null;
						for (int i = 0; i < mapObjectImageCount; i++)
							imageCache[i] = null;
						for (int i = 0; i < 18; i++)
							uiImages[i] = null;
						menuImage = null;
						backgroundImage = null;
						frameImage = null;
						cursorImage3 = null;
						clearItemImages();
					}
					initNewGameHero();
					gameState.slotIndex = columnIndex;
					// Position and direction are stored before loadMapData and written back after
					// it. The hero therefore starts where initNewGameHero put it, whatever map
					// loading does.
					gameState.targetX = gameState.posX;
					gameState.targetY = gameState.posY;
					gameState.targetFacing = gameState.targetFacing;
					gameState.health = 380;
					heroImage2 = loadImage("Hero", gameState.outfitIndex);
					uiImages = loadImages("GI", uiImages);
					loadMap();
					gameState.posX = gameState.targetX;
					gameState.posY = gameState.targetY;
					gameState.facing = gameState.targetFacing;
					paused2 = false;
					screenDepth = 0;
					elapsedTicks = 0L;
					// The camera is offset from the hero by the view offset. For example, hero.x
					// 200 with viewOffsetX 88 gives cameraX 112.
					deltaX = gameState.posX - centerX;
					deltaY = gameState.posY - screenCenterY;
					// Energy is set again after map loading so the level always starts at 380.
					gameState.health = 380;
					enterMapOrEvent();
					saveSlot(gameState.slotIndex);
				}
				break;
			}
			// An empty slot cannot be loaded. Play mode reached from state 10 shows message 2,
			// view mode shows message 40, and any other case does nothing.
			if (saveSummaries[columnIndex].heroLevel == 0) {
				if (challengeMode == flagOff && popScreen(false) == 10) {
					showMessage(2, true);
					break;
				}
				if (challengeMode == flagOn)
					showMessage(40, false);
				break;
			}
			if (challengeMode == flagOff) {
				for (int i = 0; i < 8; i++)
					menuImages[i] = null;
				releaseDigitImages();
				if (popScreen(false) == 45) {
					tileSheet = null;
					heroImage2 = null;
					for (int i = 0; i < maxMapActors; i++)
						npcImages[i] = null;
					for (int i = 0; i < mapObjectImageCount; i++)
						imageCache[i] = null;
					for (int i = 0; i < 18; i++)
						uiImages[i] = null;
					menuImage = null;
					backgroundImage = null;
					frameImage = null;
					cursorImage3 = null;
					clearItemImages();
				}
				// Loading a saved slot sets no energy or slot initialization here, unlike the
				// new-game path above.
				loadSlot(columnIndex);
				gameState.slotIndex = columnIndex;
				gameState.targetX = gameState.posX;
				gameState.targetY = gameState.posY;
				gameState.targetFacing = gameState.targetFacing;
				heroImage2 = loadImage("Hero", gameState.outfitIndex);
				uiImages = loadImages("GI", uiImages);
				loadMap();
				gameState.posX = gameState.targetX;
				gameState.posY = gameState.targetY;
				gameState.facing = gameState.targetFacing;
				paused2 = false;
				screenDepth = 0;
				elapsedTicks = 0L;
				deltaX = gameState.posX - centerX;
				deltaY = gameState.posY - screenCenterY;
				enterMapOrEvent();
			}
			break;
		case -2: // Down
		case 56:
			columnIndex++;
			// Only three slots, 0..2, are reachable here, even though saveSlots holds four.
			if (columnIndex > 2)
				columnIndex = 0;
			break;
		case -1: // Up
		case 50:
			columnIndex--;
			if (columnIndex < 0)
				columnIndex = 2;
			break;
		}
	}
	// Confirm or toggle the yes/no choice of the open popup dialog.
	void handleDialogKey(int keyCode)
	{
		switch (keyCode)
		{
			case -5:
			case 53:
				if (scrollOffset == 1)
				{
					if (choiceIndex == 0)
					{
						if (highlightedChoice == 0)
						{
							highlightedChoice = 1;
							break;
						}
						if (highlightedChoice != 1 && highlightedChoice != 2)
						{
							if (highlightedChoice == 3)
							{
								saveSlot(gameState.slotIndex);
								highlightedChoice = 4;
								scrollOffset = 0;
								// Each chained dialog clears dialogOpen before openDialog is
								// called.
								wrapText(4);
								break;
							}
							if (highlightedChoice >= 7 && highlightedChoice <= 13)
							{
								// Only from chapter 1 on: stage 0 needs item 50+chapter-1 and
								// stage 3 needs item 69+chapter-1. In chapter 2, a missing item 51
								// opens dialog 183 instead of the battle.
								if (stage == 0 && gameState.cityIndex > 0 && findItemSlot(50 + gameState.cityIndex - 1) < 0)
								{
									highlightedChoice = 181 + gameState.cityIndex;
									scrollOffset = 0;
									wrapText(highlightedChoice);
									break;
								}
								if (stage == 3 && gameState.cityIndex > 0 && findItemSlot(69 + gameState.cityIndex - 1) < 0)
								{
									highlightedChoice = 189 + gameState.cityIndex;
									scrollOffset = 0;
									wrapText(highlightedChoice);
									break;
								}
								if (!hasWorkplaceItems())
								{
									highlightedChoice = 31;
									scrollOffset = 0;
									wrapText(31);
									break;
								}
								// Map graphics are dropped before the battle mode is entered.
								screenDepth = 0;
								tileSheet = null;
								heroImage2 = null;
								for (int i = 0; i < maxMapActors; i++)
								{
									npcImages[i] = null;
								}
								for (int i = 0; i < mapObjectImageCount; i++)
								{
									imageCache[i] = null;
								}
								setOption(MENU_COLS, false);
								startWorkplace();
								elapsedTicks = 0L;
								// Read after finishTutorial, so it takes the value that call leaves
								// behind.
								blinkTick = battleStats.shiftLength;
								// Stage 1 gives screen 16 (SCREEN_BATTLE_02) and stage 2 gives
								// screen 17 (SCREEN_BATTLE_03).
								screenId = 15 + stage;
								break;
							}
							if (highlightedChoice == 25)
							{
								gameState.outfitStates[pageOffset + cursorIndex] = 2;
								// New item ids are clothingItemStart plus the list position, so position 0
								// on the first page becomes id 180. Line 325 subtracts clothingItemStart
								// again to reach the same itemStates entry.
								gameState.bag[gameState.bagCount].itemId = (short) (firstClothingItemId + pageOffset + cursorIndex);
								gameState.bag[gameState.bagCount].count = 1;
								int itemId = gameState.bag[gameState.bagCount].itemId;
								// This stat change must mirror dialog 26, which adds back the same
								// duration for the same charm. A charm outside 0 to 3 changes no
								// stat.
								if (itemTable[itemId].charm == 0)
								{
									gameState.stamina -= itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 1)
								{
									gameState.intelligence -= itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 2)
								{
									gameState.endurance -= itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 3)
								{
									gameState.charm -= itemTable[itemId].duration;
								}
								gameState.bagCount++;
								clearMessageLines();
								screenId = popScreen(true);
								break;
							}
							if (highlightedChoice == 26)
							{
								gameState.outfitStates[itemOrder[pageOffset + cursorIndex] - firstClothingItemId] = 1;
								// actionTargets gives the entry's place in the items list. Later
								// entries shift down one place and the freed last entry is marked
								// empty with id -1.
								for (int i = actionTargets[pageOffset + cursorIndex]; i < gameState.bagCount - 1; i++)
								{
									gameState.bag[i].itemId = gameState.bag[i + 1].itemId;
									gameState.bag[i].count = gameState.bag[i + 1].count;
								}
								gameState.bag[gameState.bagCount - 1].itemId = -1;
								gameState.bag[gameState.bagCount - 1].count = 0;
								gameState.bagCount--;
								int itemId = itemOrder[pageOffset + cursorIndex];
								// This reverses the subtraction made by dialog 25 when the item
								// was taken out.
								if (itemTable[itemId].charm == 0)
								{
									gameState.stamina += itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 1)
								{
									gameState.intelligence += itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 2)
								{
									gameState.endurance += itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 3)
								{
									gameState.charm += itemTable[itemId].duration;
								}
								// Taking an item out completes every accepted task whose cell kind
								// is 13, shown by a message for 40 ticks.
								for (int i = 0; i < gameState.taskCount; i++)
								{
									int task = gameState.taskIds[i];
									if (gameState.taskStates[task] == 1 && quests[task].kind == 13)
									{
										gameState.taskStates[task] = 2;
										message = "\u8863\u67dc\u4efb\u52a1\u5b8c\u6210";
										messageTimer = 40;
									}
								}
								filterAll();
								// After removal the same position may now be past the last card,
								// and then the info panel is cleared.
								if (pageOffset + cursorIndex < cardCount)
								{
									showItemInfo(itemOrder[pageOffset + cursorIndex]);
								}
								else
								{
									clearMessageLines();
								}
								screenId = popScreen(true);
								break;
							}
							if (highlightedChoice == 33)
							{
								screenDepth = 0;
								if (challengeMode == flagOff)
								{
									gameState.facing = faceDown;
									// Equipment slot 3 holding item 171 to 175 with at most 50
									// uses loses one use per story battle. At zero uses the slot
									// is emptied and saved at once.
									if (challengeMode == flagOff && gameState.equipment[3].itemId >= 171 && gameState.equipment[3].itemId <= 175 && gameState.equipment[3].count <= 50)
									{
										gameState.equipment[3].count--;
										if (gameState.equipment[3].count == 0)
										{
											petActor.state = actorAbsent;
											gameState.equipment[3].itemId = -1;
											saveSlot(gameState.slotIndex);
										}
									}
									// The shift's sales income and coins are added to the hero only when
									// a story battle closes here.
									gameState.money += stats.salesIncome;
									gameState.goldCoins += stats.coins;
									gameState.health = resultTimer;
									fadeStep = 8;
									screenId = SCREEN_FADE_TO_TOWN;
									break;
								}
								releaseImages();
								for (int i = 0; i < 18; i++)
								{
									uiImages[i] = null;
								}
								menuImages = loadImages("Menu", menuImages);
								buttonImages = loadImages("PopMenu", buttonImages);
								menuIndex = 0;
								pageOffset = 0;
								screenId = SCREEN_MAIN_MENU;
								break;
							}
							if (highlightedChoice == 34)
							{
								tileSheet = null;
								heroImage2 = null;
								petImage = null;
								for (int i = 0; i < maxMapActors; i++)
								{
									npcImages[i] = null;
								}
								for (int i = 0; i < mapObjectImageCount; i++)
								{
									imageCache[i] = null;
								}
								for (int i = 0; i < 18; i++)
								{
									uiImages[i] = null;
								}
								menuImage = null;
								backgroundImage = null;
								frameImage = null;
								cursorImage3 = null;
								clearItemImages();
								menuImages = loadImages("Menu", menuImages);
								buttonImages = loadImages("PopMenu", buttonImages);
								screenDepth = 0;
								menuIndex = 0;
								cursorIndex = 0;
								pageOffset = 0;
								screenId = SCREEN_MAIN_MENU;
								if (config.soundVolume > 0)
								{
									startEffect(TRIGGER_NEAR, true);
								}
								break;
							}
							if (highlightedChoice == 488)
							{
								stopEffect();
								midlet.destroyApp(true);
								break;
							}
							if (highlightedChoice == 42)
							{
								for (int i = pageOffset + cursorIndex; i < gameState.bagCount - 1; i++)
								{
									gameState.bag[i].itemId = gameState.bag[i + 1].itemId;
									gameState.bag[i].count = gameState.bag[i + 1].count;
								}
								gameState.bag[gameState.bagCount - 1].itemId = -1;
								gameState.bag[gameState.bagCount - 1].count = 0;
								gameState.bagCount--;
								panelMode = 1;
								// After the shift this position holds the next item, or -1 if the
								// removed item was last.
								if (gameState.bag[pageOffset + cursorIndex].itemId >= 0)
								{
									showItemInfo(gameState.bag[pageOffset + cursorIndex].itemId);
								}
								else
								{
									clearMessageLines();
								}
								screenId = popScreen(true);
								break;
							}
							if (highlightedChoice == 194)
							{
								int task = gameState.taskIds[pageOffset + cursorIndex];
								// State 0 lets the task be offered again by its giver in
								// handleMapKey.
								gameState.taskStates[task] = 0;
								for (int i = pageOffset + cursorIndex; i < gameState.taskCount - 1; i++)
								{
									gameState.taskIds[i] = gameState.taskIds[i + 1];
								}
								gameState.taskIds[gameState.taskCount - 1] = 0;
								gameState.taskCount--;
								screenId = popScreen(true);
							}
							break;
						}
						// Dialogs 1 and 2 restore the story game from the chosen slot.
						if (challengeMode == flagOff)
						{
							for (int i = 0; i < 8; i++)
							{
								menuImages[i] = null;
							}
							releaseDigitImages();
							if (popScreen(false) == 45)
							{
								tileSheet = null;
								heroImage2 = null;
								for (int i = 0; i < maxMapActors; i++)
								{
									npcImages[i] = null;
								}
								for (int i = 0; i < mapObjectImageCount; i++)
								{
									imageCache[i] = null;
								}
								for (int i = 0; i < 18; i++)
								{
									uiImages[i] = null;
								}
								menuImage = null;
								backgroundImage = null;
								frameImage = null;
								cursorImage3 = null;
								clearItemImages();
							}
							initNewGameHero();
							gameState.slotIndex = columnIndex;
							// The loaded position is kept aside and put back after loadMapData, so
							// these coordinates win over any that loadMapData sets.
							gameState.targetX = gameState.posX;
							gameState.targetY = gameState.posY;
							gameState.targetFacing = gameState.targetFacing;
							gameState.health = 380;
							heroImage2 = loadImage("Hero", gameState.outfitIndex);
							uiImages = loadImages("GI", uiImages);
							loadMap();
							gameState.posX = gameState.targetX;
							gameState.posY = gameState.targetY;
							gameState.facing = gameState.targetFacing;
							paused2 = false;
							screenDepth = 0;
							elapsedTicks = 0L;
							deltaX = gameState.posX - centerX;
							deltaY = gameState.posY - screenCenterY;
							// Set again after loadMapData, so the hero always starts a restored
							// game with 380 stamina.
							gameState.health = 380;
							enterMapOrEvent();
							saveSlot(gameState.slotIndex);
						}
						break;
					}
					screenId = popScreen(true);
					break;
				}
				if (scrollOffset == 0)
				{
					screenId = popScreen(true);
				}
				break;
			case -4:
			case -3:
			case 52:
			case 54:
				// Left and right flip choiceIndex between 0 and 1. Only choice 0 runs the dialog's
				// action; any other choice goes back to the previous screen.
				if (++choiceIndex > 1)
				{
					choiceIndex = 0;
				}
				break;
			default:
				break;
		}
	}

	void handlePauseKey(int keyCode)
	{
		switch (keyCode)
		{
			case 35:
				stopEffect();
				// The pound key stops the music and moves to screen 40 with a fade step of 16.
				fadeStep = 16;
				screenId = SCREEN_RELOAD;
				break;
			default:
				break;
		}
	}

	// Challenge mode list: a locked mode asks for the unlock price first.
	void handleModeSelectKey(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				screenId = SCREEN_MAIN_MENU;
				break;
			case -5:
			case 53:
				stage = cursorIndex;
				ammoCount = 0;
				columnIndex = 0;
				gridCursor = 0;
				if (config.unlockedModes[stage] == 0)
				{
					int unlocked = 1;
					for (int i = 0; i < 7; i++)
					{
						if (config.unlockedModes[i] == 1)
						{
							unlocked++;
						}
					}
					// unlocked starts at 1 plus the modes already open, so the price grows as a
					// cube with each unlock.
					wrapText(new StringBuffer().append("\u6253\u5f00\u6311\u6218\u6a21\u5f0f ").append(unlocked * unlocked * unlocked * 20)
							.append("\u91d1\u5e01\u3002\u9009\u62e9\u4fdd\u5b58\u8fdb\u5ea6").toString(), 180);
					screenId = SCREEN_UNLOCK_CHALLENGE;
					break;
				}
				screenId = SCREEN_CHALLENGE_LEVEL;
				break;
			case -2:
			case 56:
				// The cursor covers modes 0 to 6, the same seven entries counted for the price.
				if (cursorIndex < 6)
				{
					cursorIndex++;
				}
				choice = 2;
				break;
			case -1:
			case 50:
				if (cursorIndex > 0)
				{
					cursorIndex--;
				}
				choice = 2;
				break;
			default:
				break;
		}
	}

	// Pays the unlock price of the chosen mode from a save slot.
	void handleUnlockKey(int keyCode)
	{
		int unlocked = 1;
		for (int i = 0; i < 7; i++)
		{
			if (config.unlockedModes[i] == 1)
			{
				unlocked++;
			}
		}
		// Must match the price shown in handleModeSelectKey. With no modes unlocked the cost is
		// 1*1*1*20 = 20; with two unlocked it is 3*3*3*20 = 540.
		int cost = unlocked * unlocked * unlocked * 20;
		switch (keyCode)
		{
			case -7:
				screenId = SCREEN_CHALLENGE_MENU;
				break;
			case -5:
			case 53:
				// A slot whose cellX is 0 is refused before its money is checked.
				if (saveSummaries[columnIndex].heroLevel == 0)
				{
					showMessage(44, false);
					break;
				}
				if (saveSummaries[columnIndex].goldCoins < cost)
				{
					showMessage(23, false);
					break;
				}
				config.unlockedModes[stage] = 1;
				saveConfig();
				// loadSlot replaces gameState with the chosen slot, so the price is charged to that
				// slot's money before it is saved back. loadSaves then refreshes the panels shown
				// for the slots.
				loadSlot(columnIndex);
				gameState.goldCoins -= cost;
				saveSlot(columnIndex);
				columnIndex = 0;
				gridCursor = 0;
				loadSaves();
				screenId = SCREEN_CHALLENGE_MENU;
				break;
			case -2:
			case 56:
				// Save slots 0 to 2 wrap in both directions.
				if (++columnIndex > 2)
				{
					columnIndex = 0;
				}
				break;
			case -1:
			case 50:
				if (--columnIndex < 0)
				{
					columnIndex = 2;
				}
				break;
			default:
				break;
		}
	}

	void handleStageSelectKey(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				screenId = SCREEN_CHALLENGE_MENU;
				break;
			case -5:
			case 53:
				for (int i = 0; i < 8; i++)
				{
					menuImages[i] = null;
				}
				releaseDigitImages();
				uiImages = loadImages("GI", uiImages);
				if (columnIndex == 0)
				{
					// Columns 0 to 5 start on days 0, 4, 9, 14, 19 and 24, so column 3 starts on
					// day 14.
					bonusTimer = 0;
				}
				else if (columnIndex == 1)
				{
					bonusTimer = 4;
				}
				else if (columnIndex == 2)
				{
					bonusTimer = 9;
				}
				else if (columnIndex == 3)
				{
					bonusTimer = 14;
				}
				else if (columnIndex == 4)
				{
					bonusTimer = 19;
				}
				else if (columnIndex == 5)
				{
					bonusTimer = 24;
				}
				setOption(MENU_COLS, false);
				startWorkplace();
				elapsedTicks = 0L;
				screenDepth = 0;
				blinkTick = battleStats.shiftLength;
				screenId = 15 + stage;
				break;
			case -4:
			case 54:
				if (gridCursor == 0)
				{
					if (++columnIndex > 5)
					{
						columnIndex = 0;
					}
					break;
				}
				// ammoCount wraps within 0 to 2.
				if (++ammoCount > 2)
				{
					ammoCount = 0;
				}
				break;
			case -3:
			case 52:
				if (gridCursor == 0)
				{
					if (--columnIndex < 0)
					{
						columnIndex = 5;
					}
					break;
				}
				if (--ammoCount < 0)
				{
					ammoCount = 2;
				}
				break;
			case -2:
			case -1:
			case 50:
			case 56:
				// Only stage 3 lets the cursor reach the second row, so ammoCount can change only
				// there.
				if (stage == 3)
				{
					gridCursor = gridCursor == 0 ? 1 : 0;
				}
				break;
			default:
				break;
		}
	}

	// Map keys: talking to the selected NPC builds a short script of commands.
	void handleMapKey(int keyCode)
	{
		switch (keyCode)
		{
			case -8:
				showMessage(3, true);
				break;
			case -6:
				openSoftMenu(0);
				break;
			case -5:
			case 53:
				if (mapId >= 0)
				{
					// A finished task is handed in to its NPC first.
					for (int i = 0; i < questCount; i++)
					{
						if (quests[i].handInNpc == actors[mapId].typeId && gameState.taskStates[i] == 2)
						{
							gameState.moveState = actorStanding;
							gameState.animFrame = 0;
							actorIndex = -1;
							scriptPos = 0;
							scriptEnd = 2;
							paused = false;
							scripts[0].eventType = ACTION_SWITCH;
							if (actors[mapId].typeId < 1100)
							{
								// NPC ids below 1100 give text id id-1000 and later ids give
								// id-1090, so 1005 gives 5 and 1105 gives 15.
								scripts[0].actorId = (short) (actors[mapId].typeId - 1000);
							}
							else
							{
								scripts[0].actorId = (short) (actors[mapId].typeId - 1090);
							}
							scripts[0].params[0] = 0;
							scripts[0].params[1] = (short) i;
							// params[2] names the command that scripts[1] runs after the talk.
							// scriptEnd is 2 because two entries are used.
							scripts[0].params[2] = OP_TASK_REWARD;
							scripts[1].eventType = OP_TASK_REWARD;
							scripts[1].params[0] = (short) i;
							screenId = SCREEN_SCRIPT;
							return;
						}
					}
					// Then a new task that this NPC offers.
					for (int i = 0; i < questCount; i++)
					{
						if (gameState.taskStates[i] != 3 && gameState.cityIndex == quests[i].city && gameState.heroLevel >= quests[i].minLevel)
						{
							short prerequisite = quests[i].prerequisite;
							// A task with a prerequisite needs that task at state 3 or more.
							// Regions 1, 2, 5, 3, 4 and 6 also need flags 10, 14, 17, 20, 23 and
							// 26.
							if ((prerequisite < 0 || gameState.taskStates[prerequisite] >= 3) && (quests[i].region != 1 || gameState.eventFlags[10] != 0)
									&& (quests[i].region != 2 || gameState.eventFlags[14] != 0) && (quests[i].region != 5 || gameState.eventFlags[17] != 0)
									&& (quests[i].region != 3 || gameState.eventFlags[20] != 0) && (quests[i].region != 4 || gameState.eventFlags[23] != 0)
									&& (quests[i].region != 6 || gameState.eventFlags[26] != 0) && quests[i].offerNpc == actors[mapId].typeId && gameState.taskStates[i] == 0)
							{
								actorIndex = -1;
								scriptPos = 0;
								scriptEnd = 2;
								paused = false;
								scripts[0].eventType = ACTION_SWITCH;
								if (actors[mapId].typeId < 1100)
								{
									scripts[0].actorId = (short) (actors[mapId].typeId - 1000);
								}
								else
								{
									scripts[0].actorId = (short) (actors[mapId].typeId - 1090);
								}
								scripts[0].params[0] = 0;
								scripts[0].params[1] = (short) i;
								scripts[0].params[2] = OP_OFFER_TASK;
								scripts[1].eventType = OP_OFFER_TASK;
								scripts[1].params[0] = (short) i;
								gameState.moveState = actorStanding;
								gameState.animFrame = 0;
								screenId = SCREEN_SCRIPT;
								return;
							}
						}
					}
					paused = false;
					if (actors[mapId].typeId < 1114)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 1;
						scripts[0].eventType = SLOT_FREE;
						if (actors[mapId].typeId < 1100)
						{
							scripts[0].actorId = (short) (actors[mapId].typeId - 1000);
						}
						else
						{
							scripts[0].actorId = (short) (actors[mapId].typeId - 1090);
						}
						scripts[0].params[0] = 0;
						// Half the time the line depends on the chapter: chapter 2 with text id 5
						// gives line 65.
						if (chancePercent(50))
						{
							scripts[0].params[1] = (short) (gameState.cityIndex * 30 + scripts[0].actorId);
						}
						else if (actors[mapId].typeId < 1100)
						{
							scripts[0].params[1] = (short) (150 + 10 * nextRandom(3) + scripts[0].actorId);
						}
						else
						{
							scripts[0].params[1] = (short) (170 + scripts[0].actorId);
						}
						gameState.moveState = actorStanding;
						gameState.animFrame = 0;
						screenId = SCREEN_SCRIPT;
						break;
					}
					if (actors[mapId].typeId == 1114)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].eventType = SLOT_FREE;
						scripts[0].actorId = 24;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 8;
						// params[0] picks the shop. Ids 1114, 1116, 1118 and 1119 open shops 0 to
						// 3.
						scripts[1].eventType = OP_OPEN_SHOP;
						scripts[1].params[0] = 0;
						gameState.moveState = actorStanding;
						gameState.animFrame = 0;
						screenId = SCREEN_SCRIPT;
						break;
					}
					// At rank 13 or more this NPC does nothing, as do id 1117 and ids past 1122.
					if (actors[mapId].typeId == 1115 && gameState.jobRank < 13)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].eventType = SLOT_FREE;
						scripts[0].actorId = 25;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 9;
						scripts[1].eventType = OP_OPEN_PROMOTION;
						gameState.moveState = actorStanding;
						gameState.animFrame = 0;
						screenId = SCREEN_SCRIPT;
						break;
					}
					if (actors[mapId].typeId == 1116)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].eventType = SLOT_FREE;
						scripts[0].actorId = 26;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 24;
						scripts[1].eventType = OP_OPEN_SHOP;
						scripts[1].params[0] = 1;
						gameState.moveState = actorStanding;
						gameState.animFrame = 0;
						screenId = SCREEN_SCRIPT;
						break;
					}
					if (actors[mapId].typeId == 1118)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].eventType = SLOT_FREE;
						scripts[0].actorId = 28;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 26;
						scripts[1].eventType = OP_OPEN_SHOP;
						scripts[1].params[0] = 2;
						gameState.moveState = actorStanding;
						gameState.animFrame = 0;
						screenId = SCREEN_SCRIPT;
						break;
					}
					if (actors[mapId].typeId == 1119)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].eventType = SLOT_FREE;
						scripts[0].actorId = 29;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 27;
						scripts[1].eventType = OP_OPEN_SHOP;
						scripts[1].params[0] = 3;
						gameState.moveState = actorStanding;
						gameState.animFrame = 0;
						screenId = SCREEN_SCRIPT;
						break;
					}
					if (actors[mapId].typeId == 1120)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].eventType = SLOT_FREE;
						scripts[0].actorId = 30;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 28;
						scripts[1].eventType = OP_OPEN_WARDROBE;
						gameState.moveState = actorStanding;
						gameState.animFrame = 0;
						screenId = SCREEN_SCRIPT;
						break;
					}
					if (actors[mapId].typeId == 1121)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].eventType = SLOT_FREE;
						scripts[0].actorId = 31;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 29;
						scripts[1].eventType = OP_OPEN_INN;
						scripts[1].params[0] = 0;
						gameState.moveState = actorStanding;
						gameState.animFrame = 0;
						screenId = SCREEN_SCRIPT;
						break;
					}
					if (actors[mapId].typeId == 1122)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 1;
						scripts[0].eventType = SLOT_FREE;
						scripts[0].actorId = 32;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 0;
						gameState.moveState = actorStanding;
						gameState.animFrame = 0;
						screenId = SCREEN_SCRIPT;
					}
				}
				break;
			case -4:
			case 54:
				walkHero(faceRight);
				break;
			case -3:
			case 52:
				walkHero(faceLeft);
				break;
			case -2:
			case 56:
				walkHero(faceDown);
				break;
			case -1:
			case 50:
				walkHero(faceUp);
				break;
			case 35:
				openSoftMenu(4);
				break;
			case 42:
				// The star key works only while eventStep is below 100.
				if (gameState.mapId < 100)
				{
					menuIndex = 0;
					pushScreen(22);
					menuImage = loadImage("softmenu", 14);
					screenId = SCREEN_MINIMAP;
				}
				break;
			default:
				break;
		}
	}
  /**
   * Latched, so only the first call has any effect. The state only changes if the game is still
   * running.
   */
  void endGame(int reason) {
    if (inputLocked) {
      return;
    }
    inputLocked = true;
    if (gameState.moveState == faceLeft) {
      gameState.moveState = faceDown;
      gameState.prevX = (short) reason;
      // The end delay scales with the reason: a reason of 2 waits 180 ticks.
      gameState.heading = (short) (gameState.prevX * 90);
      gameState.animFrame = 0;
    }
  }

  void handleMinimapKey(int key) {
    switch (key) {
      case -7:
      case -5:
      case 42:
        screenDepth = 0;
        menuImage = null;
        screenId = SCREEN_TOWN_MAP;
        break;
      case -4:
      case 54:
        // The menu wraps over entries 0-12.
        if (++menuIndex > 12) {
          menuIndex = 0;
        }
        // entries 4 and 5 are skipped on the first level
        if (gameState.cityIndex == 0 && menuIndex == 4) {
          menuIndex = 6;
        }
        break;
      case -3:
      case 52:
        if (--menuIndex < 0) {
          menuIndex = 12;
        }
        // Mirror of the forward skip: moving back from 6 lands on 5 and jumps to 3, so entries 4
        // and 5 are never reached on the first level.
        if (gameState.cityIndex == 0 && menuIndex == 5) {
          menuIndex = 3;
        }
        break;
      default:
        break;
    }
  }

  void handleWorkshopKey(int key) {
    // Keys are ignored for the first 60 play ticks and while inputDelay is positive.
    if (elapsedTicks >= 60L && freezeTicks <= 0) {
      if (key == 42) {
        if (++bannerFrame > 2) {
          bannerFrame = 0;
        }
        setOption(ACTION_CHOOSE, false);
      } else if (key == 35) {
        if (++selectedIndex2 > 2) {
          selectedIndex2 = 0;
        }
        setOption(ACTION_CHOOSE, false);
      } else if (key != -3 && key != -1 && key != -4) {
        // keys 1-9 pick a slot
        if (key >= 49 && key <= 57) {
          int slot = key - 49;
          // Keys for slots beyond the active slot count are ignored.
          if (slot >= cleanPoints) {
            return;
          }
          if (workStations[slot].slotState == SLOT_FREE) {
            // Stock index is (recipe slot % 3) * 5 + level, in blocks of five per level. Row 1
            // with variant 2 reads slot 5, so 5 % 3 * 5 = 10 plus the level. Both the base and the
            // kind stock must be non-zero before anything is taken.
            if (challengeMode == actorAbsent && (countItem(gridTiles[formationIndex][selectedIndex2] % 3 * 5 + gameState.cityIndex) == 0
                || countItem(15 + bannerFrame * 5 + gameState.cityIndex) == 0)) {
              showMessage(6, false);
              return;
            }
            workStations[slot].slotState = KIND_K;
            workStations[slot].variant = bannerFrame;
            workStations[slot].lane = selectedIndex2;
            workStations[slot].period = battleStats.color;
            workStations[slot].timer = workStations[slot].period;
            // Power-up type 5 skips the stock cost, but the stock check above still runs, so an
            // empty stock still blocks cooking.
            if (challengeMode == actorAbsent && petActor.powerUpType != 5) {
              removeItems(gridTiles[formationIndex][selectedIndex2] % 3 * 5 + gameState.cityIndex, 1);
              removeItems(15 + bannerFrame * 5 + gameState.cityIndex, 1);
            }
            setOption(OP_CHAPTER_NOTICE, true);
          } else if (workStations[slot].slotState == KIND_K) {
            workStations[slot].slotState = KIND_O;
            workStations[slot].timer = 10;
            workStations[slot].hits = 1;
            penalize();
            setOption(OP_AWAIT_INTERACTION, false);
            prepare(500);
          } else if (workStations[slot].slotState == KIND_REPAIR) {
            workStations[slot].slotState = KIND_M;
            workStations[slot].timer = 10;
            stats.materialPoints++;
            setOption(OP_SET_TUTORIAL_FLAGS, false);
          } else if (workStations[slot].slotState == KIND_N && workStations[slot].hits == 3) {
            workStations[slot].hits = 2;
          } else if (workStations[slot].slotState == KIND_M || workStations[slot].slotState == KIND_N && workStations[slot].hits < 3) {
            workStations[slot].slotState = SLOT_FREE;
          }
        } else if (key == -6) {
          openSubScreen();
        }
      } else {
        int customer;
        // Keys -3, -1 and -4 serve customers 0, 1 and 2.
        if (key == -3) {
          customer = 0;
        } else if (key == -1) {
          customer = 1;
        } else {
          customer = 2;
        }
        if (units[customer].action >= ACTION_ATTACK_MIN && units[customer].action <= ACTION_SLASH) {
          for (int slot = 0; slot < 9; slot++) {
            for (int item = 0; item < units[customer].difficulty; item++) {
              // A slot is emptied on its first match, so one finished slot can fill at most one
              // unit of one item.
              if (workStations[slot].slotState == KIND_M && units[customer].wantedCounts[item] > 0
                  && units[customer].wantedVariants[item] == workStations[slot].variant
                  && units[customer].wantedLanes[item] == workStations[slot].lane) {
                units[customer].wantedCounts[item]--;
                workStations[slot].slotState = SLOT_FREE;
              } else if (workStations[slot].slotState == KIND_N && workStations[slot].hits < 3 && units[customer].wantedCounts[item] > 0
                  && units[customer].wantedVariants[item] == workStations[slot].variant
                  && units[customer].wantedLanes[item] == workStations[slot].lane) {
                units[customer].wantedCounts[item]--;
                workStations[slot].slotState = SLOT_FREE;
              }
            }
          }
          // remaining[1] is checked even for one-item orders, so it must stay 0 for them. Serving
          // without every unit ready fails the order, and the units already matched stay used.
          if (units[customer].wantedCounts[0] == 0 && units[customer].wantedCounts[1] == 0) {
            serveCustomer(customer);
          } else {
            failCustomer(customer);
          }
        }
      }
      return;
    }
  }

  void handleBoutiqueKey(int key) {
    if (elapsedTicks < 60L) {
      return;
    }
    if (key >= 49 && key <= 54) {
      int index = key - 49;
      if ((actionFlags & 1) == 0) {
        if (units[index].action >= KIND_WARRIOR && units[index].action <= ACTION_SLASH
            && units[index].difficulty == DIR_NONE) {
          if (challengeMode == actorAbsent && countItem(30 + (units[index].wantedVariants[0] - 1) * 5 + gameState.cityIndex) == 0) {
            showMessage(6, false);
            return;
          }
          bannerFrame = -1;
          selectedIndex2 = -1;
          pageOffset = 0;
          // Bit 0 is clear here, so the increment sets exactly bit 0 and marks the quiz as open.
          actionFlags++;
          setOption(EVT_START, false);
        }
        // The pressed customer becomes active even when no quiz opens.
        actionPhase = index;
      } else if (index < 3 && pageOffset == 0 && selectedIndex2 == -1) {
        selectedIndex2 = index;
        actionDelay2 = 2;
        if (units[actionPhase].wantedLanes[0] == index) {
          bannerIds[0] = 0;
          pageOffset = 1;
          setOption(KIND_Q, false);
        } else {
          bannerIds[0] = 1;
          // Setting the kind to 9 on a wrong first answer keeps the second step closed, since that
          // step needs the kind to still be -1.
          bannerFrame = 9;
          setOption(OP_AWAIT_INTERACTION, false);
        }
      } else if (index >= 3 && index < 6 && pageOffset == 1 && bannerFrame == -1) {
        bannerFrame = index - 3;
        actionDelay2 = 2;
        pageOffset = 2;
        // wantKind is 1-based while the selected kind is 0-based.
        if (units[actionPhase].wantedVariants[0] == bannerFrame + 1) {
          bannerIds[0] = 0;
        } else {
          bannerIds[0] = 1;
        }
        // soundWrong is soundRight + 1, so adding the 0/1 result picks the right or wrong sound;
        // the two ids must stay adjacent.
        setOption(KIND_Q + bannerIds[0], false);
      }
    } else if (key >= 55 && key <= 57) {
      // Keys 7-9 map to index 6-8, the extra seats used for moved orders; for a choice question
      // the same keys give answers 0-2.
      int index = key - 49;
      if ((actionFlags & 2) != 0) {
        if (hoverIndex2 == -1) {
          hoverIndex2 = index - 6;
          actionDelay2 = 2;
          if (hoverIndex2 == units[activeSlot].correctAnswers[0]) {
            bannerIds[0] = 0;
            setOption(KIND_Q, false);
          } else {
            bannerIds[0] = 1;
            setOption(OP_AWAIT_INTERACTION, false);
          }
        }
      } else if (units[index].action == STATE_EMPTY && units[actionPhase].action >= ACTION_ATTACK_MIN
          && units[actionPhase].action <= ACTION_SLASH && units[actionPhase].difficulty == DIR_UP) {
        // move the active customer's order to the free seat
        units[index].action = ACTION_REST2;
        units[index].customerKind = units[actionPhase].customerKind;
        units[index].wantedLanes[0] = units[actionPhase].wantedLanes[0];
        units[index].wantedVariants[0] = units[actionPhase].wantedVariants[0];
        // The moved order gets a fresh patience of cookTime and keeps its look, wanted item and
        // bonus. The old seat is freed.
        units[index].patience = battleStats.color;
        units[index].stateTimer = units[index].patience;
        units[index].wantedCounts[0] = units[index].patience;
        units[index].urgent = units[actionPhase].urgent;
        units[actionPhase].action = STATE_EMPTY;
        setOption(ACTION_SWITCH, false);
      } else if (units[index].action == ACTION_REST2) {
        failCustomer(index);
      } else if (units[index].action >= ACTION_ATTACK_MIN && units[index].action <= ACTION_SLASH) {
        if (units[index].difficulty == DIR_DOWN3) {
          // This branch runs only while bit 1 is clear, so adding 2 sets that bit without a carry.
          actionFlags += 2;
          activeSlot = index;
          hoverIndex2 = -1;
          setOption(EVT_START, false);
        } else {
          serveCustomer(index);
        }
      }
    } else if (key == -6) {
      openSubScreen();
    }
  }

  void handleJewelryKey(int key) {
    if (elapsedTicks < 60L) {
      return;
    }
    if (key >= 49 && key <= 51) {
      int lane = key - 49;
      for (int index = 0; index < maxGemDrops; index++) {
        // A drop is caught only if its 16-wide body lies fully inside the lane window 40 + lane *
        // 60 to 76 + lane * 60. For lane 1 that is 100 to 136, so the centre must be between 108
        // and 128.
        if (missiles[index].state == KIND_K && missiles[index].position - 8 >= 40 + lane * 60
            && missiles[index].position + 8 <= 76 + lane * 60) {
          missiles[index].state = KIND_J;
          missiles[index].dropLane = (short) lane;
          missiles[index].dropOffset = 0;
        }
      }
      cooldowns[lane] = 5;
    } else if (key == 52) {
      if (cleanPoints < 2) {
        return;
      }
      // Each column cycles its own band of variants: column 0 uses 3-5, column 1 uses 0-2 and
      // column 2 uses 6-8.
      if (++workStations[0].lane > 5) {
        workStations[0].lane = 3;
      }
      setOption(ACTION_CHOOSE, false);
    } else if (key == 53) {
      if (++workStations[1].lane > 2) {
        workStations[1].lane = 0;
      }
      setOption(ACTION_CHOOSE, false);
    } else if (key == 54) {
      if (cleanPoints < 3) {
        return;
      }
      if (++workStations[2].lane > 8) {
        workStations[2].lane = 6;
      }
      setOption(ACTION_CHOOSE, false);
    } else if (key >= 55 && key <= 57) {
      int column = key - 55;
      if (column == 0 && cleanPoints < 2) {
        return;
      }
      if (column == 2 && cleanPoints < 3) {
        return;
      }
      if (workStations[column + 3].slotState == SLOT_FREE) {
        int stock = workStations[column].lane % 3;
        // Brewing costs 2, 1 or 3 units by column. The stock lane is the selected variant % 3, so
        // variant 4 in column 0 takes 2 from lane 1.
        if (column == 0 && this.stock[stock] < 2 || column == 1 && this.stock[stock] < 1
            || column == 2 && this.stock[stock] < 3) {
          prepare(500);
          setOption(OP_AWAIT_INTERACTION, false);
          return;
        }
        if (column == 0) {
          this.stock[stock] -= 2;
        } else if (column == 1) {
          this.stock[stock]--;
        } else {
          this.stock[stock] -= 3;
        }
        workStations[column + 3].slotState = KIND_K;
        workStations[column + 3].lane = workStations[column].lane;
        workStations[column + 3].period = battleStats.color;
        workStations[column + 3].timer = workStations[column + 3].period;
        setOption(OP_OPEN_SHOP, true);
      } else if (workStations[column + 3].slotState == KIND_K) {
        workStations[column + 3].slotState = KIND_O;
        workStations[column + 3].timer = 10;
        setOption(EVT_UPKEEP, false);
        penalize();
      } else if (workStations[column + 3].slotState == KIND_REPAIR) {
        workStations[column + 3].slotState = KIND_M;
        workStations[column + 3].timer = 10;
        setOption(OP_SET_TUTORIAL_FLAGS, false);
      } else if (workStations[column + 3].slotState == KIND_M) {
        workStations[column + 3].slotState = SLOT_FREE;
      }
    } else if (key != -3 && key != -1 && key != -4) {
      if (key == -6) {
        openSubScreen();
      }
    } else {
      int customer;
      if (key == -3) {
        customer = 0;
      } else if (key == -1) {
        customer = 1;
      } else {
        customer = 2;
      }
      if (units[customer].action >= ACTION_ATTACK_MIN && units[customer].action <= ACTION_SLASH) {
        for (int index = 0; index < 3; index++) {
          // Only the first matching finished drink is handed over, so each press serves at most
          // one unit.
          if (workStations[index + 3].slotState == KIND_M && units[customer].wantedLanes[0] == workStations[index + 3].lane) {
            units[customer].wantedCounts[0]--;
            workStations[index + 3].slotState = SLOT_FREE;
            break;
          }
        }
        if (units[customer].wantedCounts[0] == 0) {
          serveCustomer(customer);
          return;
        }
        failCustomer(customer);
        return;
      }
    }
  }

  void handleFarmKey(int key) {
    if (elapsedTicks < 60L) {
      return;
    }
    // Keys 1-3 are accepted only while actionTarget is 0, and accepting one sets it to 4.
    if (key >= 49 && key <= 51 && activeSlot == 0) {
      int slot = key - 49;
      actionPhase = slot;
      actionSide = 0;
      activeSlot = 4;
      if (workStations[slot].slotState == KIND_K || workStations[slot].slotState == KIND_I) {
        if (workStations[slot].slotState == KIND_K) {
          workStations[slot].slotState = KIND_I;
          workStations[slot].timer = randomRange(40, 50);
          workStations[slot].period = randomRange(20, 30);
        } else {
          workStations[slot].timer += randomRange(40, 50);
        }
      }
      setOption(OP_OPEN_WARDROBE, false);
    } else if (key >= 52 && key <= 54) {
      int slot = key - 52;
      if (workStations[slot].slotState == KIND_K || workStations[slot].slotState == KIND_I) {
        actionPhase = slot;
        actionSide = 1;
        activeSlot = 4;
        if (battleRound < energyMax) {
          battleRound += battleStats.baseDelay;
          if (battleRound > energyMax) {
            battleRound = energyMax;
          }
          // Every refill uses up one charge of the slot; when none are left the slot is spent and
          // counts as a mistake.
          if (--workStations[slot].hits <= 0) {
            workStations[slot].slotState = KIND_TANK;
            workStations[slot].timer = 21;
            penalize();
          }
          setOption(OP_OPEN_INN + ammoCount, false);
        } else {
          setOption(OP_AWAIT_INTERACTION, false);
          prepare(500);
        }
      }
    } else if (key >= 55 && key <= 57) {
      int lane = key - 55;
      if (battleRound > 0) {
        // Each press costs 60 / stockRate water, and stockRate presses make one unit. With
        // stockRate 4 that is 15 per press and 60 per unit. stockRate must not be 0.
        battleRound -= 60 / skillPoints;
        if (battleRound < 0) {
          battleRound = 0;
        }
        cooldowns[lane]++;
        if (cooldowns[lane] >= skillPoints) {
          this.stock[lane]++;
          cooldowns[lane] = 0;
          stats.materialPoints++;
        }
        setOption(ACTION_CHOOSE, false);
      } else {
        setOption(OP_AWAIT_INTERACTION, false);
        prepare(500);
      }
    } else if (key != -3 && key != -1 && key != -4) {
      if (key == -6) {
        openSubScreen();
      }
    } else {
      int customer;
      if (key == -3) {
        customer = 0;
      } else if (key == -1) {
        customer = 1;
      } else {
        customer = 2;
      }
      if (units[customer].action >= ACTION_ATTACK_MIN && units[customer].action <= ACTION_SLASH) {
        // orderKind is used here as the item count, so it must not exceed the two-entry order
        // arrays.
        for (int item = 0; item < units[customer].difficulty; item++) {
          int lane = units[customer].wantedLanes[item];
          if (this.stock[lane] > 0) {
            // Stock is taken even if the order later fails, because partial amounts are subtracted
            // before the completion check.
            if (this.stock[lane] >= units[customer].wantedCounts[item]) {
              this.stock[lane] -= units[customer].wantedCounts[item];
              units[customer].wantedCounts[item] = 0;
            } else {
              units[customer].wantedCounts[item] -= this.stock[lane];
              this.stock[lane] = 0;
            }
          }
        }
        if (units[customer].wantedCounts[0] == 0 && units[customer].wantedCounts[1] == 0) {
          serveCustomer(customer);
        } else {
          failCustomer(customer);
        }
      }
    }
  }

  void handleFashionShowKey(int key) {
    if (elapsedTicks < 60L) {
      return;
    }
    if (key >= 49 && key <= 54) {
      int index = key - 49;
      // This screen checks quizFlags for an exact 1 rather than testing bit 0.
      if (actionFlags == 1) {
        if (index < 3 && pageOffset == 0 && selectedIndex2 == -1) {
          selectedIndex2 = index;
          actionDelay2 = 2;
          if (units[actionPhase].wantedLanes[0] == index) {
            bannerIds[0] = 0;
            pageOffset = 1;
          } else {
            bannerFrame = 9;
            bannerIds[0] = 1;
          }
          setOption(KIND_Q + bannerIds[0], false);
        } else if (index >= 3 && index < 6 && pageOffset == 1 && bannerFrame == -1) {
          bannerFrame = index - 3;
          actionDelay2 = 2;
          pageOffset = 2;
          if (units[actionPhase].wantedVariants[0] == bannerFrame + 1) {
            bannerIds[0] = 0;
          } else {
            bannerIds[0] = 1;
          }
          setOption(KIND_Q + bannerIds[0], false);
        }
      } else if (actionFlags == 0 && index < 3 && units[index].difficulty == DIR_NONE
          && units[index].action >= ACTION_ATTACK_MIN && units[index].action <= ACTION_SLASH) {
        actionPhase = index;
        bannerFrame = -1;
        selectedIndex2 = -1;
        pageOffset = 0;
        actionFlags = 1;
        setOption(EVT_START, false);
      }
    } else if (key >= 55 && key <= 57) {
      int lane = key - 55;
      if (enemies[lane].state == KIND_K) {
        // timing judgement from the distance to the target
        int distance = absValue(enemies[lane].draws - enemies[lane].saves);
        if (distance <= 2) {
          enemies[lane].state = KIND_L;
          enemies[lane].niceCount = 10;
          stats.satisfiedCount++;
          stats.experience += battleStats.experience / 3;
          // Fever grows by (reputation + 150) / 25 per hit and is capped at feverMax; a reputation
          // of 100 gives 10 per hit.
          resultTimer += (gameState.intelligence + 150) / 25;
          if (resultTimer > resultIndex) {
            resultTimer = resultIndex;
          }
          comboCount++;
          popularity = 40;
          if (enemies[lane].urgent == 1) {
            stats.coins += 10;
          }
          checkTasks(enemies[lane].customerKind);
          // A running power-up can turn into a bonus on a perfect hit. Type 3 then marks every
          // waiting customer for a bonus.
          if (petActor.state == faceLeft && chancePercent(5)) {
            petActor.state = dialogWait2;
            petActor.powerUpTimer = 400;
            petActor.frame = 0;
            petActor.powerUpType = (short) (petActor.typeId + 1);
            if (petActor.powerUpType == 3) {
              for (int customer = 0; customer < 9; customer++) {
                if (units[customer].action >= ACTION_ATTACK_MIN && units[customer].action <= ACTION_SLASH) {
                  units[customer].urgent = 1;
                }
              }
            }
          }
          // This is checked after a power-up may have just been started above, so a new type 4
          // power-up already doubles the hit that triggered it.
          if (petActor.powerUpType == 4) {
            // Score is points plus 5 per stage rank above 1 plus param, doubled under power-up
            // type 4; rank 1 adds nothing.
            stats.salesIncome += (stats.unitPrice + (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus) * 2;
          } else {
            stats.salesIncome += stats.unitPrice + (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus;
          }
        } else if (distance > 2 && distance <= 4) {
          enemies[lane].state = KIND_M;
          enemies[lane].niceCount = 10;
          stats.goodCount++;
          stats.experience += battleStats.experience / 15;
          resultTimer += (gameState.intelligence + 150) / 25;
          if (resultTimer > resultIndex) {
            resultTimer = resultIndex;
          }
          // The best combo is only recorded when a combo breaks, so a run that is never broken is
          // not stored here.
          if (comboCount > stats.maxCombo) {
            stats.maxCombo = comboCount;
          }
          comboCount = 0;
          popularity = 0;
          comboActive = false;
          if (petActor.powerUpType == 4) {
            // A good hit halves only the points term; the rank and param terms are kept whole.
            stats.salesIncome += (stats.unitPrice / 2 + (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus) * 2;
          } else {
            stats.salesIncome += stats.unitPrice / 2 + (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus;
          }
        } else if (distance > 3 && distance <= 5) {
          enemies[lane].state = KIND_N;
          enemies[lane].niceCount = 10;
          stats.fairCount++;
          if (comboCount > stats.maxCombo) {
            stats.maxCombo = comboCount;
          }
          comboCount = 0;
          popularity = 0;
          comboActive = false;
        } else {
          enemies[lane].state = KIND_O;
          enemies[lane].niceCount = 10;
          stats.failCount++;
          penalize();
          if (comboCount > stats.maxCombo) {
            stats.maxCombo = comboCount;
          }
          comboCount = 0;
          popularity = 0;
          comboActive = false;
        }
        setOption(OP_SET_TUTORIAL_FLAGS, false);
      }
    } else if (key == -6) {
      openSubScreen();
    }
  }
  void handleExhibitionStudioKey(int key)
  {
    // Digit keys are ignored for the first 60 ticks.
    if (elapsedTicks < 60L) {
      return;
    }
    // keys '1'..'9' pick one of the nine slots
    if ((key >= 49) && (key <= 57))
    {
      int index = key - 49;
      if (enemies[index].state == KIND_K)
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
          enemies[index].state = KIND_L;
          enemies[index].niceCount = 20;
          stats.satisfiedCount += 1;
          stats.experience += battleStats.experience / 3;
          // Energy gain is (recovery + 150) / 25, capped at maxEnergy; recovery 50 gives 8.
          resultTimer += (gameState.intelligence + 150) / 25;
          if (resultTimer > resultIndex) {
            resultTimer = resultIndex;
          }
          comboCount = ((short)(comboCount + 1));
          popularity = 40;
          if (enemies[index].urgent == 1) {
            stats.coins += 10;
          }
          checkTasks(enemies[index].customerKind);
          if ((petActor.state == actorStanding) && (chancePercent(5)))
          {
            petActor.state = petSkillActive;
            petActor.powerUpTimer = 400;
            petActor.frame = 0;
            petActor.powerUpType = ((short)(petActor.typeId + 1));
            // Mode 3 marks every active enemy among the nine slots, values 2 to 5, so its next
            // best hit adds 10 coins.
            if (petActor.powerUpType == 3)
            {
              for (int j = 0; j < 9; j++) {
                if ((enemies[j].state >= ACTION_ATTACK_MIN) && 
                  (enemies[j].state <= ACTION_SLASH)) {
                  enemies[j].urgent = 1;
                }
              }
            }
          }
          // mode 4 doubles the score
          if (petActor.powerUpType == 4) {
            // With perfectCount 10, tool level 3 and experience 4, this adds 10 + 10 + 4 = 24, or
            // 48 in mode 4.
            stats.salesIncome += (stats.unitPrice + (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus) * 2;
          } else {
            stats.salesIncome += stats.unitPrice + (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus;
          }
        }
        else if ((slot == -3) || (slot == -2) || (slot == 2) || (slot == 3))
        {
          enemies[index].state = KIND_M;
          enemies[index].niceCount = 20;
          stats.goodCount += 1;
          stats.experience += battleStats.experience / 15;
          resultTimer += (gameState.intelligence + 150) / 25;
          if (resultTimer > resultIndex) {
            resultTimer = resultIndex;
          }
          if (comboCount > stats.maxCombo) {
            stats.maxCombo = comboCount;
          }
          comboCount = 0;
          popularity = 0;
          comboActive = false;
          if (petActor.powerUpType == 4) {
            stats.salesIncome += (stats.unitPrice / 2 + (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus) * 2;
          } else {
            stats.salesIncome += stats.unitPrice / 2 + (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus;
          }
        }
        else if ((slot == -4) || (slot == -5) || (slot == 4) || (enemies[index].draws == 5))
        {
          enemies[index].state = KIND_N;
          enemies[index].niceCount = 20;
          stats.fairCount += 1;
          if (comboCount > stats.maxCombo) {
            stats.maxCombo = comboCount;
          }
          comboCount = 0;
          popularity = 0;
          comboActive = false;
        }
        else
        {
          enemies[index].state = KIND_O;
          enemies[index].niceCount = 20;
          stats.failCount += 1;
          penalize();
          if (comboCount > stats.maxCombo) {
            stats.maxCombo = comboCount;
          }
          comboCount = 0;
          popularity = 0;
          comboActive = false;
        }
        if (stage == 5) {
          setOption(CMD_LONG, false);
        } else {
          setOption(ACTION_CANCEL, false);
        }
      } else if (enemies[index].state == KIND_TIMER) {
        // Arming a timer slot resets niceCount to saves and records draws in lastDraws.
        enemies[index].state = KIND_K;
        enemies[index].niceCount = enemies[index].saves;
        enemies[index].perfectCount = enemies[index].draws;
        setOption(ACTION_RUN, false);
      }
    } else if (key == -6) {
      openSubScreen();
    }
  }

  void handleSceneKey(int key)
  {
    switch (key)
    {
    // The '#' key skips the script. It stops two steps early for actor kinds 7 and 27, and one
    // step early when the last step is a drop, move or rest, so those steps still run. It is
    // ignored while the intro is showing.
    case 35: 
      if ((scriptOpcode == OP_SPEECH) && (!creditDone))
      {
        if (actorIndex == -1) {
          scriptPos = scriptEnd;
        } else if ((mapEvents[actorIndex].flagId == 7) || 
          (mapEvents[actorIndex].flagId == 27)) {
          scriptPos = (scriptEnd - 2);
        } else if ((scripts[(scriptEnd - 1)].eventType == OP_WARP) || 
          (scripts[(scriptEnd - 1)].eventType == OP_START_TUTORIAL) || 
          (scripts[(scriptEnd - 1)].eventType == OP_FACE)) {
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
      if (scriptOpcode == OP_OFFER_TASK)
      {
        short cell = scripts[scriptPos].params[0];
        if (quests[cell].mainOrSide == 2) {
          choiceIndex = (choiceIndex == 0 ? 1 : 0);
        }
      }
      break;
    case 53: 
    case -5: 
      if ((scriptPos < scriptEnd) && (paused))
      {
        if ((scriptOpcode == OP_SPEECH) || (scriptOpcode == ACTION_SWITCH))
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
        else if ((scriptOpcode == OP_NARRATION) || (scriptOpcode == OP_CHAPTER_NOTICE))
        {
          // Params 2, 5, 757 start the intro. From then on a talk step no longer advances here,
          // while a note step always does.
          if ((scripts[scriptPos].params[0] == 2) && 
            (scripts[scriptPos].params[1] == 5) && 
            (scripts[scriptPos].params[2] == 757)) {
            creditDone = true;
          }
          if (((scriptOpcode == OP_NARRATION) && (!creditDone)) || 
            (scriptOpcode == OP_CHAPTER_NOTICE))
          {
            scriptPos += 1;
            pageOffset = 0;
            paused = false;
          }
        } else if (scriptOpcode == ACTION_CHOOSE)
        {
          scriptPos += 1;
          pageOffset = 0;
          paused = false;
          // actorIndex must not be -1 here.
          if (mapEvents[actorIndex].flagId == 7) {
            gameState.money += 1000;
          }
        }
        else if (scriptOpcode == OP_OFFER_TASK)
        {
          short cell = scripts[scriptPos].params[0];
          if ((quests[cell].mainOrSide == 1) || 
            ((quests[cell].mainOrSide == 2) && (choiceIndex == 0))) {
            // The bag holds 20 items. When it is full, message 5 is shown and scriptPos stays, so
            // the step repeats.
            if (gameState.taskCount == 20)
            {
              screenId = SCREEN_TOWN_MAP;
              showMessage(5, false);
            }
            else
            {
              gameState.taskStates[cell] = 1;
              gameState.taskIds[gameState.taskCount] = cell;
              gameState.taskCount += 1;
              scriptPos += 1;
              checkPurchaseTasks();
              checkLevelTasks();
              checkCollectionTasks();
              if (quests[cell].kind == 2) {
                checkMealTasks();
              }
              paused = false;
              pageOffset = 0;
              screenId = SCREEN_TOWN_MAP;
            }
          } else if ((quests[cell].mainOrSide == 2) && 
            (choiceIndex == 1)) {
            scriptPos += 1;
            paused = false;
            pageOffset = 0;
            screenId = SCREEN_TOWN_MAP;
          }
          // Effect images are released whether or not the item was taken.
          heroImage = null;
          nameBoxImage = null;
          for (int i = 0; i < 48; i++) {
            effectImages[i] = null;
          }
        } else if (scriptOpcode == OP_TASK_REWARD) {
          short cell = scripts[scriptPos].params[0];
          // Items worth more than 50 are refused when slotCount equals barSpacing + endurance /
          // 20; with endurance 40 that is 24 + 2 = 26.
          if ((quests[cell].rewardItemOrCoins > 50) && 
            (gameState.bagCount == baseBagCapacity + gameState.endurance / 20))
          {
            screenId = SCREEN_TOWN_MAP;
            showMessage(36, false);
          }
          else
          {
            gameState.taskStates[cell] = 3;
            gameState.money += quests[cell].moneyReward;
            gameState.experience += quests[cell].expReward;
            checkLevelTasks();
            if ((quests[cell].kind == 8) || (quests[cell].kind == 9)) {
              removeItems(quests[cell].targetId, quests[cell].goal);
            }
            // Experience needed is (level + 3) * level * 40; at level 5 that is 8 * 5 * 40 = 1600.
            // Only one level is gained per grab, the surplus carries over, and level stops at 70.
            int needExp = (gameState.heroLevel + 3) * gameState.heroLevel * 40;
            if ((gameState.experience >= needExp) && (gameState.heroLevel < 70)) {
              gameState.experience -= needExp;
              gameState.heroLevel += 1;
              gameState.stamina += 1;
              gameState.intelligence += 1;
              gameState.charm += 1;
              gameState.endurance += 1;
              gameState.vitality += 1;
              gameState.fame += 1;
              gameState.popularity += 1;
              // maxHealth is 99 + strength - strength / 3; with strength 30 that gives 99 + 30 -
              // 10 = 119.
              gameState.health = (99 + gameState.stamina - gameState.stamina / 3);
              levelImages = loadImages("level", levelImages);
              freezeTicks = 34;
            }
            if (quests[cell].kind == 1) {
              gameState.cityRatings[quests[cell].city] += 1;
            }
            // Category 9 and above add amount to points even when it is negative. Lower categories
            // ignore a negative amount.
            if (quests[cell].kind >= 9)
            {
              gameState.goldCoins += quests[cell].rewardItemOrCoins;
            }
            else if (quests[cell].rewardItemOrCoins >= 0)
            {
              if (quests[cell].kind == 6)
              {
                gameState.bag[gameState.bagCount].itemId = quests[cell].rewardItemOrCoins;
                gameState.bag[gameState.bagCount].count = 3;
                gameState.bagCount += 1;
              }
              else
              {
                addToBag(quests[cell].rewardItemOrCoins, 1);
              }
            }
            // drop the used item from the bag and close the gap
            int slot;
            for (slot = 0; (slot < gameState.taskCount) && (gameState.taskIds[slot] != cell); slot++) {}
                    
            for (int j = slot; j < gameState.taskCount - 1; j++) {
              gameState.taskIds[j] = gameState.taskIds[(j + 1)];
            }
            gameState.taskCount -= 1;
            scriptPos += 1;
            paused = false;
            pageOffset = 0;
            screenId = SCREEN_TOWN_MAP;
            heroImage = null;
            nameBoxImage = null;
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
        clearMessageLines();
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
		/**
		 * Dispatches one key press by menuIndex (0..5) and panelMode (0 is the top bar, 1 a list,
		 * 2 a sub-panel, 3 code entry). Each negative key code shares a branch with a number key,
		 * so both do the same thing.
		 */
		void handleGameMenuKey(int i) {
			
			
			// digit entry on the code input panel
			if (this.menuIndex == 5 && this.cursorIndex == 0&&this.columnIndex==1&&panelMode==3&&i>=48&&i<=57){
				if(this.fadeStep<11){
					damageTable[this.fadeStep]=48+(i-48);
					fadeStep++;
				}
				return;
			}
			// Key 0 on a non-empty stock list shows message 194 and closes the list before the
			// normal key handling runs.
			if(this.menuIndex==4&&panelMode==1&&i==KEY_NUM0&&gameState.taskCount>0){
				showMessage(194, true);
				panelMode=0;
				return;
			}
			System.out.println("m_cursor===="+menuIndex);
			System.out.println("m_more===="+panelMode);
			switch (i) {
			// This key backs out one panel level. Only at the top level (panelMode 0) does it free
			// the menu images and leave for screen 22.
			case -7:
				if(this.menuIndex==0&&this.panelMode==1){
					panelMode=0;
					break;
				}
				if(this.menuIndex==1&&this.panelMode==1){
					panelMode=0;
					break;
				}
				if(this.menuIndex==1&&this.panelMode==2){
					panelMode=1;
					break;
				}
				if(this.menuIndex==2&&this.panelMode==1){
					panelMode=0;
					break;
				}
				if(this.menuIndex==2&&this.panelMode==2){
					panelMode=1;
					break;
				}
				if(this.menuIndex==3&&this.panelMode==2){
					panelMode=1;
					break;
				}
				if(this.menuIndex==3&&this.panelMode==1){
					panelMode=0;
					break;
				}
				// Panel 2 loaded softmenu image 6, so the list's image 4 is reloaded on the way
				// back.
				if(this.menuIndex==4&&this.panelMode==2){
					panelMode=1;
					menuImage=null;
					menuImage=loadImage("softmenu",4);

					break;
				}
				if(this.menuIndex==4&&this.panelMode==1){
					panelMode=0;
					break;
				}
				
				if(this.menuIndex==5&&this.panelMode==1){
					panelMode=0;
					break;
				}
				if(this.menuIndex==5&&this.panelMode>=2){
					panelMode=0;
					break;
				}
				menuImage=null;
				backgroundImage=null;
				frameImage=null;
				cursorImage3=null;
				clearItemImages();
				screenDepth = 0;

				this.screenId = SCREEN_TOWN_MAP;
				// enterMode runs only when a save exists, but onMenuChanged always runs.
				if(config.soundVolume>0){
				   startEffect(TRIGGER_NEAR,true);
				   
				}
				setOption(TRIGGER_NEAR,true);
				break;
			case -5:
			case KEY_NUM5:
				if(this.menuIndex==0){
					if(this.panelMode==0){
						this.panelMode=1;
						this.cursorIndex=0;
						this.messageCount=0;
						wrapTextWidth(this.cursorIndex+14,220);
					}
					break;
				}
				if(this.menuIndex==1){
					if(this.panelMode==0){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						if(gameState.bagCount>0){
							showItemInfo(gameState.bag[this.pageOffset + this.cursorIndex].itemId);
						}else{
							clearMessageLines();
						}
					}else if(this.panelMode==1){
						// Only ids from 160 up, apart from 170, open the use/equip panel.
						if (gameState.bag[this.pageOffset + this.cursorIndex].itemId >= 160&&gameState.bag[this.pageOffset + this.cursorIndex].itemId!=170) {
							this.panelMode = 2;
							this.columnIndex = 0;    			
						}	
					}else if(this.panelMode==2){
						if(this.columnIndex==0){
							// Items 160..169 are used up for money: id 163 gives 10*(3+1) = 40.
							// The total is capped at 99 + maxHealth - maxHealth/3, so maxHealth 90
							// caps money at 159.
							if (gameState.bag[this.cursorIndex + this.pageOffset].itemId >= 160&&gameState.bag[this.pageOffset + this.cursorIndex].itemId<170) {
								int x = gameState.bag[this.cursorIndex + this.pageOffset].itemId - 160;
								gameState.health += (10 * (x+1));
								if(gameState.health>99+gameState.stamina-gameState.stamina/3)gameState.health=99+gameState.stamina-gameState.stamina/3;
								removeItems(gameState.bag[this.cursorIndex + this.pageOffset].itemId, 1);
							}else if(gameState.bag[this.cursorIndex + this.pageOffset].itemId >= 171){
								// defense2 holds a 1-based equipment slot, so subtracting 1 gives
								// the index into equipped.
								int ct = itemTable[gameState.bag[this.cursorIndex + this.pageOffset].itemId].category - 1;
								short action1=-1;
								int id1=-1;
								
								// The old item's bonuses must come off before the new item's are
								// added, or they would stack. Only positive vitalityBonus, fameBonus
								// and popularityBonus values count, both when adding and when removing.
								if(gameState.equipment[ct].itemId>0){
									if(itemTable[gameState.equipment[ct].itemId].vitalityBonus>0)gameState.vitality-=itemTable[gameState.equipment[ct].itemId].vitalityBonus;
									if(itemTable[gameState.equipment[ct].itemId].fameBonus>0)gameState.fame-=itemTable[gameState.equipment[ct].itemId].fameBonus;
									if(itemTable[gameState.equipment[ct].itemId].popularityBonus>0)gameState.popularity-=itemTable[gameState.equipment[ct].itemId].popularityBonus;
									id1=gameState.equipment[ct].itemId;
									action1=gameState.equipment[ct].count;
								}
								gameState.equipment[ct].itemId = gameState.bag[this.pageOffset + this.cursorIndex].itemId;
								gameState.equipment[ct].count = gameState.bag[this.pageOffset + this.cursorIndex].count;
								if(itemTable[gameState.equipment[ct].itemId].vitalityBonus>0)gameState.vitality+=itemTable[gameState.equipment[ct].itemId].vitalityBonus;
								if(itemTable[gameState.equipment[ct].itemId].fameBonus>0)gameState.fame+=itemTable[gameState.equipment[ct].itemId].fameBonus;
								if(itemTable[gameState.equipment[ct].itemId].popularityBonus>0)gameState.popularity+=itemTable[gameState.equipment[ct].itemId].popularityBonus;
								
								// 303/306/309 change the hero's look, 171..175 are pets
								if(gameState.equipment[ct].itemId==303||gameState.equipment[ct].itemId==306||gameState.equipment[ct].itemId==309){
									// Only 303, 306 and 309 reach here, giving hero images 1, 2
									// and 3. Unequipping one resets heroIndex to 0.
									gameState.outfitIndex =(gameState.equipment[ct].itemId-300)/3;
									heroImage2 = null;
									heroImage2 = loadImage("Hero", gameState.outfitIndex);
								}else if(gameState.equipment[ct].itemId>=171&&gameState.equipment[ct].itemId<=175){
									petImage = null;
									petImage = loadImage("Pet", gameState.equipment[ct].itemId - 171);
									// Pets 171..175 map to image and posX 0..4. A newly equipped
									// pet starts at the player's stored pet position and
									// direction.
									petActor.typeId = (short) (gameState.equipment[ct].itemId - 171);
									petActor.x = (short) gameState.posX;
									petActor.y = (short) gameState.posY;
									petActor.dir = (short) gameState.facing;
									petActor.state = actorStanding;
								}else if(id1==303||id1==306||id1==309){
									gameState.outfitIndex=0;
									heroImage2 = null;
									heroImage2 = loadImage("Hero", gameState.outfitIndex);
								}else if(id1>=171&&id1<=175){
									petImage = null;
									petActor.state = actorAbsent;
								}
								// Swap: the item taken off goes into the bag slot just emptied.
								// With nothing to take off, later entries shift left, the last
								// slot is marked -1 and bagCount drops by one.
								if (id1 >0) {
									gameState.bag[this.pageOffset + this.cursorIndex].itemId = (short) id1;
									gameState.bag[this.pageOffset + this.cursorIndex].count = action1;
								} else {
									for (int i1 = this.pageOffset + this.cursorIndex; i1 < gameState.bagCount - 1; i1++) {
										gameState.bag[i1].itemId = gameState.bag[i1 + 1].itemId;
										gameState.bag[i1].count = gameState.bag[i1 + 1].count;
									}
									gameState.bag[gameState.bagCount - 1].itemId = -1;
									gameState.bag[gameState.bagCount - 1].count = 0;
									gameState.bagCount-=1;
								}
								
							}
							// After a shift the cursor may sit on the -1 slot, so show the item
							// only if the id is not negative.
							if(gameState.bag[this.pageOffset + this.cursorIndex].itemId>=0){
								showItemInfo(
										gameState.bag[this.pageOffset + this.cursorIndex].itemId);
							}else{
								clearMessageLines();
							}
							this.panelMode = 1;
						}else{
							showMessage(42, true);
						}
					}
					break;
				}
				if(this.menuIndex==2){
					if(this.panelMode==0){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						if(cardCount>0)showItemInfo(itemOrder[0]);
						else clearMessageLines();
					}
					break;
				}
				if(this.menuIndex==3){
					if(this.panelMode==0){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						this.columnIndex = 0;
						if(gameState.equipment[0].itemId>0)
							showItemInfo(
									gameState.equipment[0].itemId );
						else clearMessageLines();
						filterByKind(1);
					}else if(this.panelMode==1){
						if (gameState.equipment[this.cursorIndex].itemId >0) {
							// bag is full
							if(gameState.bagCount ==baseBagCapacity + gameState.endurance/20){
							   showMessage(22, false);
							   return;
						  }
							int id=gameState.equipment[this.cursorIndex].itemId;
							if(itemTable[id].vitalityBonus>0)gameState.vitality-=itemTable[id].vitalityBonus;
							if(itemTable[id].fameBonus>0)gameState.fame-=itemTable[id].fameBonus;
							if(itemTable[id].popularityBonus>0)gameState.popularity-=itemTable[id].popularityBonus;
							gameState.bag[gameState.bagCount].itemId =
								gameState.equipment[this.cursorIndex].itemId;
							gameState.bag[gameState.bagCount].count =
								gameState.equipment[this.cursorIndex].count;
							gameState.bagCount+=1;
							if(gameState.equipment[this.cursorIndex].itemId==303||gameState.equipment[this.cursorIndex].itemId==306||gameState.equipment[this.cursorIndex].itemId==309){
								gameState.outfitIndex=0;
								heroImage2 = null;
								heroImage2 = loadImage("Hero", gameState.outfitIndex);
							}else if(gameState.equipment[this.cursorIndex].itemId>=171&&gameState.equipment[this.cursorIndex].itemId<=175){
								petImage = null;
								petActor.state = actorAbsent;
							}
							
							gameState.equipment[this.cursorIndex].itemId = -1;
							gameState.equipment[this.cursorIndex].count = 0;
							filterByKind(this.cursorIndex + 1);
						}	
					}else if(this.panelMode==2){
						// In panel 2, pageOffset+columnIndex indexes the filtered list. itemOrder
						// holds the item ids of those entries and actionTargets their bag indices.
						if(this.pageOffset + this.columnIndex<this.cardCount){
							short action2=-1;
							int id2=-1;
							
							if (gameState.equipment[this.cursorIndex].itemId > 0) {
								int id=gameState.equipment[this.cursorIndex].itemId;
								if(itemTable[id].vitalityBonus>0)gameState.vitality-=itemTable[id].vitalityBonus;
								if(itemTable[id].fameBonus>0)gameState.fame-=itemTable[id].fameBonus;
								if(itemTable[id].popularityBonus>0)gameState.popularity-=itemTable[id].popularityBonus;
								
								id2=gameState.equipment[this.cursorIndex].itemId;
								action2=gameState.equipment[this.cursorIndex].count;
								
							}
							int index = this.actionTargets[this.pageOffset + this.columnIndex];
							gameState.equipment[this.cursorIndex].itemId = gameState.bag[index].itemId;
							gameState.equipment[this.cursorIndex].count = gameState.bag[index].count;
							if(itemTable[gameState.bag[index].itemId].vitalityBonus>0)gameState.vitality+=itemTable[gameState.bag[index].itemId].vitalityBonus;
							if(itemTable[gameState.bag[index].itemId].fameBonus>0)gameState.fame+=itemTable[gameState.bag[index].itemId].fameBonus ;
							if(itemTable[gameState.bag[index].itemId].popularityBonus>0)gameState.popularity+=itemTable[gameState.bag[index].itemId].popularityBonus ;
							if(gameState.equipment[this.cursorIndex].itemId==303||gameState.equipment[this.cursorIndex].itemId==306||gameState.equipment[this.cursorIndex].itemId==309){
								gameState.outfitIndex =(gameState.equipment[this.cursorIndex].itemId-300)/3;
								heroImage2 = null;
								heroImage2 = loadImage("Hero", gameState.outfitIndex);
							}else if(gameState.equipment[this.cursorIndex].itemId>=171&&gameState.equipment[this.cursorIndex].itemId<=175){
								petImage = null;
								petImage = loadImage("Pet", gameState.equipment[this.cursorIndex].itemId - 171);
								petActor.typeId = (short) (gameState.equipment[this.cursorIndex].itemId - 171);
								petActor.state = actorStanding;
								
								petActor.x = (short) gameState.posX;
								petActor.y = (short) gameState.posY;
								petActor.dir = (short) gameState.facing;
							}else if(id2==303||id2==306||id2==309){
								gameState.outfitIndex=0;
								heroImage2 = null;
								heroImage2 = loadImage("Hero", gameState.outfitIndex);
							}else if(id2>=171&&id2<=175){
								petImage = null;
								petActor.state = actorAbsent;
							}
							if (id2 >0) {
								gameState.bag[index].itemId = (short) id2;
								gameState.bag[index].count = action2;
							} else {
								for (int i1 = index; i1 < gameState.bagCount - 1; i1++) {
									gameState.bag[i1].itemId = gameState.bag[i1 + 1].itemId;
									gameState.bag[i1].count = gameState.bag[i1 + 1].count;
								}
								gameState.bag[gameState.bagCount - 1].itemId = -1;
								gameState.bagCount-=1;
							}
							
							// Bag indices shift after a swap or removal, so the filter is rebuilt
							// before anything is shown from it.
							filterByKind(this.cursorIndex + 1);
							if (this.pageOffset + this.columnIndex < this.cardCount){
								showItemInfo(itemOrder[pageOffset + columnIndex]);
							}else{
								clearMessageLines();
							}
						}	
					}
					break;
				}
				if(this.menuIndex==4){
					if(this.panelMode==0&&gameState.taskCount>0){
						this.panelMode=1;
						break;
					}
					
					if(this.panelMode==1){
						this.panelMode=2;
						menuImage=null;
						menuImage=loadImage("softmenu",6);

						// cellIndices maps the visible stock row to a quests entry. formatType
						// picks both the message format and which name tables fill it.
						int m_index=gameState.taskIds[this.pageOffset+this.cursorIndex];
						short messageCode2=quests[m_index].kind;
						String s="";
						
						
						if(messageCode2==0){
							// When minLevel is 3 the term comes from termNames starting at 7,
							// offset by affectedStatId, instead of termNames[minLevel].
							if(quests[m_index].workplace==3){
								s=formatMessage(taskTemplates[messageCode2], cityNames2[quests[m_index].city], shopNames[7+quests[m_index].farmType], 
										null, quests[m_index].goal, -99);
							}else{
								s=formatMessage(taskTemplates[messageCode2], cityNames2[quests[m_index].city], shopNames[quests[m_index].workplace], 
										null, quests[m_index].goal, -99);
							}
						}else if(messageCode2==1){
							if(quests[m_index].workplace==3){
								s=formatMessage(taskTemplates[messageCode2], shopNames[7+quests[m_index].farmType], personNames[quests[m_index].targetId], 
										null, quests[m_index].goal, -99);
							}else{
								s=formatMessage(taskTemplates[messageCode2], cityNames2[quests[m_index].city], personNames[quests[m_index].targetId], 
										null, quests[m_index].goal, -99);
							}
						}else if(messageCode2==2){
							s=formatMessage(taskTemplates[messageCode2], shopNames[quests[m_index].workplace], itemTable[quests[m_index].targetId].name, 
									null, -99, -99);
						}else if(messageCode2==3){
							String m_hotel=formatMoney("", quests[m_index].goal);
							s=formatMessage(taskTemplates[messageCode2], m_hotel, null, 
									null, -99, -99);	
						}else if(messageCode2==6||messageCode2==7){
							s=formatMessage(taskTemplates[messageCode2], null, null, 
									null, quests[m_index].goal, -99);
						}else if(messageCode2==4){
							if(quests[m_index].workplace==3){
								s=formatMessage(taskTemplates[messageCode2], cityNames2[quests[m_index].city], shopNames[7+quests[m_index].farmType], 
										null, quests[m_index].goal, -99);
							}else{
								s=formatMessage(taskTemplates[messageCode2], cityNames2[quests[m_index].city], shopNames[quests[m_index].workplace], 
										null, quests[m_index].goal, -99);
							}
						}else if(messageCode2==5){
							if(quests[m_index].workplace==3){
								s=formatMessage(taskTemplates[messageCode2], cityNames2[quests[m_index].city], shopNames[7+quests[m_index].farmType]+personNames[quests[m_index].targetId], 
										null, quests[m_index].goal, -99);
							}else{
								s=formatMessage(taskTemplates[messageCode2], cityNames2[quests[m_index].city], shopNames[quests[m_index].workplace], 
										personNames[quests[m_index].targetId], quests[m_index].goal, -99);
							}
						}else{
							s=formatMessage(taskTemplates[messageCode2], itemTable[quests[m_index].targetId].name, null, 
									null, quests[m_index].goal, -99);	
						}
		
						wrapText(s, 200);
						// Text ids below 1100 are offset by 1000 and the rest by 1090, so 1005
						// gives 5 and 1100 gives 10.
						if(quests[m_index].offerNpc<1100){
							message=getText(quests[m_index].offerNpc-1000, message);
						}else{
							message=getText(quests[m_index].offerNpc-1090, message);
						}
					}
					break;
				}
				if(this.menuIndex==5){
					System.out.println("m_cursor2====="+cursorIndex);
					if(this.cursorIndex==0){
						if(this.panelMode==0){
							pageOffset =0;
							gridCursor = 0;
							
							this.panelMode=2;	
							helpPage=1;
						}else if(this.panelMode==2){
							choiceIndex = 0;
							// dialogState runs from 0 to 18 (gridCursor 0..7 plus pageOffset
							// 0..11). 0..2 load hero images 1..3 and 3..4 load item image 18.
							// 5..14 load pet image (n-5)%5, so 12 loads image 2. Higher values
							// keep the previous portrait.
							dialogState = this.pageOffset + this.gridCursor;
							if(dialogState>=0&&dialogState<3){
								heroPortrait = loadImage("Hero", dialogState+1);
							}else if(dialogState>=3&&dialogState<5){
								heroPortrait = loadImage("item", 18);
							}else if(dialogState>=5&&dialogState<15){
								heroPortrait = loadImage("Pet",(dialogState-5)%5);
							}
							pushScreen(screenId);
							this.screenId = SCREEN_GOLD_SHOP_ITEM;
						}else if(this.panelMode==3){
							this.panelMode=2;	
						}
					}else if(this.cursorIndex==1){
						// Saving happens only when popState(false) returns 22. Any other result
						// shows message 32 and nothing is saved.
						if(popScreen(false)==22){
							saveSlot(gameState.slotIndex);
							showMessage(4, false);	
						}else{
							showMessage(32, false);
						}
					}else if(this.cursorIndex==2){
						pushScreen(screenId);
						loadSaves();
						this.cursorIndex=0;
						this.columnIndex=0;
						buttonImages=loadImages("PopMenu",buttonImages);
						this.screenId = SCREEN_SAVE_SLOTS;
					}else if(this.cursorIndex==3){
						pushScreen(screenId);
						buttonImages=loadImages("PopMenu",buttonImages);
						bgImage=loadImage("key.png");
						this.screenId =SCREEN_KEY_HELP;
					}else if(this.cursorIndex==4){
						this.cursorIndex=0;
						pushScreen(screenId);
						buttonImages=loadImages("PopMenu",buttonImages);
						this.screenId =SCREEN_SETTINGS;
					}else if(this.cursorIndex==5){
						showMessage(34, true);
					}else if(this.cursorIndex==6){
						pushScreen(screenId);
						
						refresh();
						
						this.menuScreen.loadMenuImages();
						this.screenId = SCREEN_EXIT;
					}
				}
				break;
			case -4:
			case KEY_NUM6:
				if(this.panelMode==0){
					// menuIndex wraps around 0..5 in both directions.
					this.menuIndex++;
					if(this.menuIndex>5)this.menuIndex=0;
					initMenu();
				}else if(this.panelMode==1){
					if(this.menuIndex==0){
						if (this.cursorIndex < 6) {
							this.cursorIndex++;
							wrapTextWidth(this.cursorIndex+14,220);
						}
					}else if(this.menuIndex==1){
						// The bag grid shows 18 cells, 6 per row. Stepping onto cell 18 scrolls
						// down one row instead, leaving the cursor at 12 and adding 6 to
						// pageOffset.
						if (this.pageOffset + this.cursorIndex < bagCapacity() - 1) {
							this.cursorIndex++;
							if (this.cursorIndex == 18) {
								this.cursorIndex -= 6;
								this.pageOffset += 6;
							}
							if(gameState.bag[this.pageOffset + this.cursorIndex].itemId >=0 ){
								showItemInfo(
										gameState.bag[this.pageOffset + this.cursorIndex].itemId);
							}else{
								clearMessageLines();
							}
						}
						
					}else if(this.menuIndex==2){
						// The card list stops at index 114 whatever cardCount is. Entries past
						// cardCount clear the info text.
						if (this.pageOffset + this.cursorIndex < 114 ) {
							this.cursorIndex++;
							if (this.cursorIndex == 18) {
								this.cursorIndex -= 6;
								this.pageOffset += 6;
							}
							if(this.pageOffset + this.cursorIndex < this.cardCount){
								showItemInfo(
										itemOrder[this.pageOffset + this.cursorIndex]);
							}else{
								clearMessageLines();
							}
						}
					}else if(this.menuIndex==3&&this.panelMode==1){
						this.pageOffset = 0;
						this.columnIndex = 0;
						this.panelMode=2;
						
						if(this.cardCount>0)showItemInfo(itemOrder[0]);
						else clearMessageLines();
					}
					
				}else if(this.panelMode==2){
					if (this.menuIndex == 3) {
						// The equip picker is a two-column grid of 10 cells (columnIndex 0..9).
						// Past the last cell it scrolls one row, 2 entries, only while more cards
						// follow.
						if (this.columnIndex < 9) {
							this.columnIndex++;
						}else if(this.cardCount>10&&this.pageOffset+10<this.cardCount){
							this.pageOffset += 2;
							
						}
						if(this.pageOffset + this.columnIndex < this.cardCount){
							showItemInfo(itemOrder[this.pageOffset + this.columnIndex]);
						}else{
							clearMessageLines();
						} 
					  
					}
				}
				break;
			case KEY_ARROW_LEFT:
			case KEY_NUM4:
				if(this.panelMode==0){
					this.menuIndex--;
					if(this.menuIndex<0)this.menuIndex=5;
					initMenu();
				}else if(this.panelMode==1){
					if(this.menuIndex==0){
						if (this.cursorIndex > 0) {
							this.cursorIndex--;
							wrapTextWidth(this.cursorIndex+14,220);
						}
					}else if(this.menuIndex==1){
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							if (this.pageOffset - 6 >= 0) {
								this.pageOffset -= 6;
								this.cursorIndex = 5;
							} else {
								this.cursorIndex = 0;
							}
							
						}
						if(this.pageOffset + this.cursorIndex < gameState.bagCount){
							showItemInfo(
									gameState.bag[this.pageOffset + this.cursorIndex].itemId);
						}else{
							clearMessageLines();
						}
					}else if(this.menuIndex==2&& this.cursorIndex + this.pageOffset > 0){
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							if (this.pageOffset - 6 >= 0) {
								this.pageOffset -= 6;
								this.cursorIndex = 5;
							} else {
								this.cursorIndex = 0;
							}
							
						}
						if(this.pageOffset + this.cursorIndex < this.cardCount){
							showItemInfo(
									itemOrder[this.pageOffset + this.cursorIndex]);
						}else{
							clearMessageLines();
						}
					}
				}else if(this.panelMode==2){
					if (this.menuIndex == 3) {
						// An even columnIndex is the left column, so moving left from it goes back
						// to the slot list.
						if (
								this.columnIndex % 2 == 0) {
							this.panelMode = 1;
							if(gameState.equipment[this.cursorIndex].itemId>0){
								showItemInfo(
										gameState.equipment[this.cursorIndex].itemId);
							}else{
								clearMessageLines();
							}
						} else {
							this.columnIndex--;
							if(this.pageOffset + this.columnIndex < this.cardCount){
								showItemInfo(itemOrder[this.pageOffset + this.columnIndex]);
							}else{
								clearMessageLines();
							} 
						  
						}
					}
				}
				break;
			case -2:
			case KEY_NUM8:
				if(this.menuIndex<5&&this.panelMode==0){
					if(this.menuIndex==0){
							this.panelMode=1;
							this.cursorIndex=0;
							this.messageCount=0;
							wrapTextWidth(this.cursorIndex+14,220);
						
					}
					else if(this.menuIndex==1){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						if(gameState.bagCount>0){
							showItemInfo(
									gameState.bag[this.pageOffset + this.cursorIndex].itemId
									);
						}else{
							clearMessageLines();
						}
					}else if(this.menuIndex==2){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						if(this.cardCount>0)showItemInfo(
								itemOrder[0]
								);
						else{
							clearMessageLines();
						}
					}else if(this.menuIndex==3){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						this.columnIndex = 0;
						
						if(gameState.equipment[0].itemId>0)
							showItemInfo(
									gameState.equipment[0].itemId );
						else clearMessageLines();
						filterByKind(1);
					}else if(this.menuIndex==4&&gameState.taskCount>0){
						this.panelMode=1;
					}
				}else if(this.menuIndex==0&&this.panelMode==1){
					// The menu 0 cursor is 0..6 in two columns, so down and up move by 2. Text ids
					// 14..20 follow the cursor.
					if (this.cursorIndex < 5) {
						this.cursorIndex += 2;
						wrapTextWidth(this.cursorIndex+14,220);
					}
				}else if(this.menuIndex==1&&this.panelMode==1){
					if (this.cursorIndex + 6 < 18 && this.pageOffset + this.cursorIndex + 6 < bagCapacity()) {
						this.cursorIndex += 6;
					} else if (this.pageOffset + this.cursorIndex + 6 < bagCapacity()) {
						this.pageOffset += 6;
					}
					if(this.pageOffset + this.cursorIndex < gameState.bagCount){
						showItemInfo(
								gameState.bag[this.pageOffset + this.cursorIndex].itemId
								);
					}else{
						clearMessageLines();
					}
				}else if(this.menuIndex==1&&this.panelMode==2){
					// This sub-panel has just two choices, so up and down both toggle between
					// them.
					this.columnIndex=this.columnIndex==0?1:0;
				}else if(this.menuIndex==2&&this.panelMode==1){
					if (this.cursorIndex + 6 < 18) {
						this.cursorIndex += 6;
					} else if (this.pageOffset + this.cursorIndex + 6 < 114) {
						this.pageOffset += 6;
					}
					if(this.pageOffset + this.cursorIndex < this.cardCount){
						showItemInfo(
								itemOrder[this.pageOffset + this.cursorIndex]
								);
					}else{
						clearMessageLines();
					}
				}else if(this.menuIndex==3&&this.panelMode==1){
					// Equipment slots are 0..3. Each move re-filters the bag for slot
					// cursorIndex+1, the 1-based slot number also stored in defense2.
					if (this.cursorIndex < 3) {
						this.cursorIndex++;
						this.pageOffset = 0;
						this.columnIndex = 0;
						
						if(gameState.equipment[this.cursorIndex].itemId>0)
							showItemInfo(
									gameState.equipment[this.cursorIndex].itemId);
						else clearMessageLines();
						filterByKind(this.cursorIndex + 1);
					}
				}else if(this.menuIndex==3&&this.panelMode==2){
					if (this.columnIndex + 2 < 10) {
						this.columnIndex += 2;
					} else if (this.pageOffset + this.columnIndex + 2 < this.cardCount) {
						this.pageOffset += 2;
					}
					if(this.pageOffset + this.columnIndex < this.cardCount){
						showItemInfo(itemOrder[this.pageOffset + this.columnIndex]);
					}else{
						clearMessageLines();
					}
				}else if (this.menuIndex == 4&&this.panelMode==1) {
					// The stock list shows 9 rows. With fewer entries only the cursor moves.
					// Otherwise the cursor stays at row 8 and pageOffset scrolls, clamped to
					// stockCount-9; 12 entries allow offsets 0..3.
					if(gameState.taskCount<9){
						this.cursorIndex++;
						if (this.cursorIndex > gameState.taskCount - 1) {
							this.cursorIndex = (short) (gameState.taskCount - 1);
						}
					}else{
						this.cursorIndex++;
						if (this.cursorIndex > 8) {
							this.cursorIndex = 8;
							this.pageOffset++;
							if (this.pageOffset > gameState.taskCount - 9) {
								this.pageOffset = (short) (gameState.taskCount - 9);
							}
						}
					}
				}else if(this.menuIndex==5){
					if(this.panelMode==0){
						this.cursorIndex++;
						// The settings cursor wraps around 0..6. Each value picks one action under
						// the select key.
						if (this.cursorIndex > 6) {
							this.cursorIndex = 0;
						}
					}else if(this.panelMode==1){
						this.columnIndex++;
						if (this.columnIndex > 2) {
							this.columnIndex = 0;
						}
					}else if(this.panelMode==2){
						// The help grid shows 8 rows (gridCursor 0..7) and scrolls up to
						// pageOffset 11, for 19 entries in all.
						if(this.gridCursor<7){
							this.gridCursor++;
						}else if(this.pageOffset<11){
							this.pageOffset++;
						}
					}
				}
				break;
			case -1:
			case KEY_NUM2:
				if(this.menuIndex==0&&this.panelMode==1){
					if (this.cursorIndex > 1) {
						this.cursorIndex -= 2;
						wrapTextWidth(this.cursorIndex+14,220);
					}
				}else if(this.menuIndex==1&&this.panelMode==1){
					if (this.cursorIndex - 6 >= 0) {
						this.cursorIndex -= 6;
					} else if (this.pageOffset > 0) {
						this.pageOffset -= 6;
					}	
					if(this.pageOffset + this.cursorIndex < gameState.bagCount){
						showItemInfo(
								gameState.bag[this.pageOffset + this.cursorIndex].itemId
								);
					}else{
						clearMessageLines();
					}
				}else if(this.menuIndex==1&&this.panelMode==2){
					this.columnIndex=this.columnIndex==0?1:0;
				}else if(this.menuIndex==2&&this.panelMode==1){
					if (this.cursorIndex - 6 >= 0) {
						this.cursorIndex -= 6;
					} else if (this.pageOffset > 0) {
						this.pageOffset -= 6;
					}	
					if(this.pageOffset + this.cursorIndex < this.cardCount){
						showItemInfo(
								itemOrder[this.pageOffset + this.cursorIndex]
								);
					}else{
						clearMessageLines();
					}
				}else if(this.menuIndex==3&&this.panelMode==1){
					if (this.cursorIndex > 0) {
						this.cursorIndex--;
						this.pageOffset = 0;
						this.columnIndex = 0;
						
						if(gameState.equipment[this.cursorIndex].itemId>0)
							showItemInfo(
									gameState.equipment[this.cursorIndex].itemId);
						else clearMessageLines();
						filterByKind(this.cursorIndex + 1);
					}
				}else if(this.menuIndex==3&&this.panelMode==2){
					if (this.columnIndex - 2 >= 0) {
						this.columnIndex -= 2;
					} else if (this.pageOffset > 0) {
						this.pageOffset -= 2;
						
					}
					if(this.pageOffset + this.columnIndex < this.cardCount){
						showItemInfo(itemOrder[this.pageOffset + this.columnIndex]);
					}else{
						clearMessageLines();
					}
				}else if (this.menuIndex == 4&&this.panelMode==1) {
					if(gameState.taskCount<9){
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							this.cursorIndex = 0;
						}
					}else{
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							this.cursorIndex = 0;
							this.pageOffset--;
							if (this.pageOffset < 0) {
								this.pageOffset = 0;
							}
						}
					}
				}else if(this.menuIndex==5){
					if(this.panelMode==0){
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							this.cursorIndex = 6;
						}
					}else if(this.panelMode==1){
						this.columnIndex--;
						if (this.columnIndex < 0) {
							this.columnIndex = 2;
						}
					}else if(this.panelMode==2){
						if(this.gridCursor>0){
							this.gridCursor--;
						}else if(this.pageOffset>0){
							this.pageOffset--;
						}
					}
				}
				break;
			case KEY_NUM1:
				if(this.menuIndex==2){
					// filterValue cycles through 0..5 both ways. The list restarts at its first
					// entry because the filtered contents change.
					this.filterValue--;
					if(this.filterValue<0){
						this.filterValue=5;
					}
					this.pageOffset = 0;
					this.cursorIndex = 0;
					if(this.menuIndex==0){
						filterByMode();
					}else{
						filterAll();
					}
					
					if(this.cardCount>0){
						showItemInfo(
								itemOrder[0] 
								);
					}
					else{
						clearMessageLines();
					}
				}
					
				break;
			case KEY_NUM3:
				if(this.menuIndex==2){
					this.filterValue++;
					if(this.filterValue>5){
						this.filterValue=0;
					}
					this.pageOffset = 0;
					this.cursorIndex = 0;
					if(this.menuIndex==0){
						filterByMode();
					}else{
						filterAll();
					}
					
					if(this.cardCount>0){
						showItemInfo(
								itemOrder[0] 
								);
					}
					else{
						clearMessageLines();
					}
				}
					
				break;
				
			default:
				break;
			}

		}	
    void handlePauseMenuKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            // Leaving returns to screen 15 + stage, so stage 3 gives screen 18.
            screenId = 15 + stage;
            screenDepth = 0;
            if (config.soundVolume > 0) {
              startEffect(TRIGGER_NEAR, true);
            }
            break;
          case -5:
          case 53: // '5'
            // Each entry pushes the current screen first so that popState can return to it.
            if (menuIndex == 0) {
              columnIndex = 0;
              pushScreen(screenId);
              buttonImages = loadImages("PopMenu", buttonImages);
              bgImage = loadImage("commonGI", 20);
              screenId = SCREEN_GAME_HELP;
            }
            else if (menuIndex == 1) {
              columnIndex = 0;
              pushScreen(screenId);
              buttonImages = loadImages("PopMenu", buttonImages);
              bgImage = loadImage("key.png");
              screenId = SCREEN_KEY_HELP;
            }
            else if (menuIndex == 2) {
              cursorIndex = 0;
              pushScreen(screenId);
              buttonImages = loadImages("PopMenu", buttonImages);
              screenId = SCREEN_SETTINGS;
            }
            else if (menuIndex == 3) {
              showMessage(33, true);
            } else if (menuIndex == 4) {
              pushScreen(screenId);
              refresh();
              menuScreen.loadMenuImages();
              screenId = SCREEN_EXIT;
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

    void handleShopCounterKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            screenDepth = 0;
            screenId = SCREEN_TOWN_MAP;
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
                heldKey = actionType;
                actionType = 4;
                filterAll();
              }
              loadItemImages();
              panelMode = 0;
              pageOffset = 0;
              cursorIndex = 0;
              pushScreen(screenId);
              screenId = SCREEN_TRADE_GRID;
              // Show the first item's details, or clear the info area when the filter left
              // nothing.
              if (cardCount > 0) {
                showItemInfo(itemOrder[0]);
              }
              else {
                clearMessageLines();
              }
            } else {
              screenDepth = 0;
              screenId = SCREEN_TOWN_MAP;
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
    void handleShopItemListKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            menuImage = null;
            frameImage = null;
            cursorImage3 = null;
            actionType = (short) heldKey;
            screenId = popScreen(true);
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
                if (itemOrder[pageOffset + cursorIndex] >= unsellableItemStart
                    && itemOrder[pageOffset + cursorIndex] < clothingItemStart) {
                  showMessage(48, false);
                  return;
                }
                // Ids from 180 up sell one at a time. Other ids start at the full held count,
                // which savedCount then caps.
                if (itemOrder[pageOffset + cursorIndex] >= clothingItemStart) {
                  fadeStep = 1;
                }
                else {
                  fadeStep = (short) countItem(itemOrder[pageOffset + cursorIndex]);
                }
                savedCount = (short) fadeStep;
              }
              pushScreen(screenId);
              columnIndex = 0;
              screenId = SCREEN_QUANTITY;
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
              clearMessageLines();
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
              clearMessageLines();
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
              clearMessageLines();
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
              clearMessageLines();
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
            screenId = popScreen(true);
            break;

          case -5:
          case 53: // '5'
            if (columnIndex == 0) {
              // A quantity of zero is not accepted.
              if (fadeStep == 0) {
                return;
              }
              if (menuIndex == 0) {
                buyItems();
              }
              else {
                sellItems();
              }
            }
            else {
              screenId = popScreen(true);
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
                ii = gameState.money / itemTable[itemOrder[pageOffset + cursorIndex]].price;
              }
              else {
                ii = gameState.goldCoins / itemTable[itemOrder[pageOffset + cursorIndex]].price;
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
                  (itemOrder[pageOffset + cursorIndex] < foodItemStart ||
                   itemOrder[pageOffset + cursorIndex] >= unsellableItemStart)) {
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
                  (itemOrder[pageOffset + cursorIndex] < foodItemStart ||
                   itemOrder[pageOffset + cursorIndex] >= unsellableItemStart)) {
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
                  (itemOrder[pageOffset + cursorIndex] < foodItemStart ||
                   itemOrder[pageOffset + cursorIndex] >= unsellableItemStart)) {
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
                i = gameState.money / itemTable[itemOrder[pageOffset + cursorIndex]].price;
              }
              else {
                i = gameState.goldCoins / itemTable[itemOrder[pageOffset + cursorIndex]].price;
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
                  (itemOrder[pageOffset + cursorIndex] < foodItemStart ||
                   itemOrder[pageOffset + cursorIndex] >= unsellableItemStart)) {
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
    void handleStorageKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            menuImage = null;
            frameImage = null;
            cursorImage3 = null;
            screenDepth = 0;
            screenId = SCREEN_TOWN_MAP;
            break;
          case -5:
          case 53: // '5'
            if (menuIndex == 0) {
              // When ownedCount equals getBaseHeight(), message 22 is shown and nothing else
              // happens.
              if (gameState.bagCount == bagCapacity()) {
                showMessage(22, false);
                return;
              }
              if (gameState.outfitStates[pageOffset + cursorIndex] == 1) {
                showMessage(25, true);
              }
            }
            else {
              if (pageOffset + cursorIndex < cardCount) {
                // itemOrder entries here must be at least 180, or the ownedFlags index goes
                // negative.
                if (gameState.outfitStates[itemOrder[pageOffset + cursorIndex] - clothingItemStart] == 1) {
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
              if (gameState.outfitStates[pageOffset + cursorIndex] == 1) {
                showItemInfo(clothingItemStart + pageOffset + cursorIndex);
              }
              else {
                clearMessageLines();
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
                clearMessageLines();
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
              if (gameState.outfitStates[pageOffset + cursorIndex] == 1) {
                showItemInfo(clothingItemStart + pageOffset + cursorIndex);
              }
              else {
                clearMessageLines();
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
                clearMessageLines();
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
              if (gameState.outfitStates[pageOffset + cursorIndex] == 1) {
                showItemInfo(clothingItemStart + pageOffset + cursorIndex);
              }
              else {
                clearMessageLines();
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
                clearMessageLines();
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
              if (gameState.outfitStates[pageOffset + cursorIndex] == 1) {
                showItemInfo(clothingItemStart + pageOffset + cursorIndex);
              }
              else {
                clearMessageLines();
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
                clearMessageLines();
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
              if (gameState.outfitStates[0] == 1) {
                showItemInfo(clothingItemStart);
              }
              else {
                clearMessageLines();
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
                clearMessageLines();
              }
            }
            break;
        }
    }

    void handleInnKey(int keyEvent) {
        // upgrade fee for each grade
        int fees[] = new int[] {
            220, 330, 560, 780, 1000};
        switch (keyEvent) {
          case -7:
            screenDepth = 0;
            screenId = SCREEN_TOWN_MAP;
            break;
          case -5:
          case 53: // '5'
            if (menuIndex == 0) {
              screenId = SCREEN_TOWN_MAP;
              // gameState.cityIndex must be in 0..4 to index fees.
              if (gameState.money < fees[gameState.cityIndex]) {
                showMessage(21, false);
                return;
              }
              gameState.money -= fees[gameState.cityIndex];
              // Full hp is 99 + vitality - vitality / 3, so vitality 30 gives 119.
              gameState.health = 99 + gameState.stamina - gameState.stamina / 3;
              // Tasks in state 1 whose cell type is 11 are moved to state 2.
              for (int i1 = 0; i1 < gameState.taskCount; i1++) {
                int taskId = gameState.taskIds[i1];
                if (gameState.taskStates[taskId] == 1) {
                  if (quests[taskId].kind == 11) {
                    gameState.taskStates[taskId] = 2;
                  }
                }
              }
              // The hero restarts on map 100 at (127, 95) facing DIR_DOWN2, with timeLeft 100 *
              // alertTick = 1800.
              gameState.mapId = 100;
              gameState.targetX = 127;
              gameState.targetY = 95;
              gameState.targetFacing = faceDown;
              gameState.moveState = actorStanding;
              gameState.animFrame = 0;
              gameState.clock = 100 * timeUnitsPerHour;
              gameState.day++;
              advanceMonth();
              screenDepth = 0;
              screenId = SCREEN_SLEEPING;
              actionDelay2 = 40;
              refresh();
            }
            else {
              screenDepth = 0;
              screenId = SCREEN_TOWN_MAP;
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

    void handlePromotionKey(int keyEvent) {
        switch (keyEvent) {
          case -5:
          case 53: // '5'
            // Training needs level i = (jobLevel + 1) * 5 and i * i * 3 / 4 credits, with integer
            // division: jobLevel 2 needs level 15 and 168 credits. jobLevel never rises past 14.
            int i = (gameState.jobRank + 1) * 5;
            if (gameState.jobRank < 14) {
              if (gameState.heroLevel >= i) {
                if (gameState.goldCoins >= (i * i * 3) / 4) {
                  gameState.goldCoins -= (i * i * 3) / 4;
                  gameState.jobRank++;
                  // Tasks in state 1 whose cell type is 14 are moved to state 2 by this training.
                  for (int k = 0; k < gameState.taskCount; k++) {
                    int taskId = gameState.taskIds[k];
                    if (gameState.taskStates[taskId] == 1) {
                      if (quests[taskId].kind == 14) {
                        gameState.taskStates[taskId] = 2;
                        message = "已升级到实习员工";
                        messageTimer = 40;
                      }
                    }
                  }

                  screenDepth = 0;
                  screenId = SCREEN_TOWN_MAP;
                  showMessage(1000, false);
                  return;
                }
              }
            }
            // Any unmet requirement returns to screen 22 without a message.
            screenDepth = 0;
            screenId = SCREEN_TOWN_MAP;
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
            if (challengeMode == flagOff) {
              gameState.money += stats.salesIncome + stats.bonusIncome;
              // Bonus exp is expBonus * bonus * 8 / 15, so expBonus 10 with bonus 3 gives 16.
              gameState.experience += stats.experience + ( (stats.maxCombo * battleStats.experience * 8) / 15);
              gameState.goldCoins += stats.coins;
              gameState.health = resultTimer;
              // The next level needs (level + 3) * level * 40 exp, which is 1600 at level 5. At
              // most one level is gained per confirm, the surplus exp is kept, and level stops at
              // 70.
              int i = (gameState.heroLevel + 3) * gameState.heroLevel * 40;
              if (gameState.experience >= i) {
                if (gameState.heroLevel < 70) {
                  gameState.experience -= i;
                  gameState.heroLevel++;
                  gameState.stamina++;
                  gameState.intelligence++;
                  gameState.charm++;
                  gameState.endurance++;
                  gameState.vitality++;
                  gameState.fame++;
                  gameState.popularity++;
                  // Each level raises all seven stats by one and refills hp from the new vitality.
                  gameState.health = 99 + gameState.stamina - gameState.stamina / 3;
                  levelImages = loadImages("level", levelImages);
                  freezeTicks = 34;
                }
              }
              checkLevelTasks();
              // The supply amount is (materialPoints + vitality / 10) / 10, so materialPoints 45
              // with vitality 25 gives 4.
              int j = (stats.materialPoints + gameState.vitality / 10) / 10;
              // Supply ids are offset by cityIndex. Stage 0 grants three kinds, stage 3 grants one
              // kind chosen by ammoCount, and other stages grant none.
              if (stage == 0) {
                addToBag(30 + gameState.cityIndex, j);
                addToBag(35 + gameState.cityIndex, j);
                addToBag(40 + gameState.cityIndex, j);
              }
              else if (stage == 3) {
                if (ammoCount == 0) {
                  addToBag(5 + gameState.cityIndex, j);
                }
                else if (ammoCount == 1) {
                  addToBag(gameState.cityIndex, j);
                }
                else {
                  addToBag(10 + gameState.cityIndex, j);
                }
              }
              screenDepth = 0;
              gameState.facing = faceDown;
              fadeStep = 8;
              screenId = SCREEN_FADE_TO_TOWN;
              checkPurchaseTasks();
              if (challengeMode == flagOff) {
                // When quest slot 3 holds item 171..175 with 50 or fewer remaining, it counts down
                // once per confirm. At 0 it is cleared and the save slot is written.
                if (gameState.equipment[3].itemId >= 171 && gameState.equipment[3].itemId <= 175) {
                  if (gameState.equipment[3].count <= 50) {
                    gameState.equipment[3].count--;
                    if (gameState.equipment[3].count == 0) {
                      petActor.state = actorAbsent;
                      gameState.equipment[3].itemId = -1;
                      saveSlot(gameState.slotIndex);
                    }
                  }
                }
              }
            }
            else if (challengeMode == flagOn && elapsedTicks > 30L) {
              releaseImages();
              for (int i2 = 0; i2 < 18; i2++) {
                uiImages[i2] = null;
              }
              menuImages = loadImages("Menu", menuImages);
              buttonImages = loadImages("PopMenu", buttonImages);
              if (menuIndex == 0) {
                menuIndex = 0;
                screenDepth = 0;
                screenId = SCREEN_CHALLENGE_MENU;
              }
            }
            break;
          case -4:
          case 54: // '6'
            if (challengeMode == flagOff) {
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
            else if (challengeMode == flagOn && elapsedTicks > 30L) {
              menuIndex = 0;
            }
            break;
          case -3:
          case 52: // '4'
            if (challengeMode == flagOff) {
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
            else if (challengeMode == flagOn && elapsedTicks > 30L) {
              menuIndex = 0;
            }
            break;
        }
    }

    void handleGameOverKey(int keyEvent) {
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
              resultTimer = 99 + gameState.stamina - gameState.stamina / 3;
              gameState.health = resultTimer;
              screenId = popScreen(true);
              if (screenId == SCREEN_TOWN_MAP) {
                spriteSheet[25] = null;
                setOption(TRIGGER_NEAR, true);
              }
            }
            else if (menuIndex == 1) {
              releaseImages();
              // Option 1 reloads the current save slot. The loaded position is held in
              // savedX/savedY across loadMapData and written back afterwards. deltaX/deltaY then
              // record the hero's offset from the centre.
              loadSlot(gameState.slotIndex);
              gameState.targetX = gameState.posX;
              gameState.targetY = gameState.posY;
              gameState.targetFacing = gameState.targetFacing;
              heroImage2 = loadImage("Hero", gameState.outfitIndex);
              loadMap();
              gameState.posX = gameState.targetX;
              gameState.posY = gameState.targetY;
              gameState.facing = gameState.targetFacing;
              paused2 = false;
              screenDepth = 0;
              elapsedTicks = 0L;
              deltaX = gameState.posX - centerX;
              deltaY = gameState.posY - screenCenterY;
              enterMapOrEvent();
            }
            else if (menuIndex == 2) {
              // Option 2 drops every image reference before loading the menu images, then resets
              // the menu state for screen 4.
              releaseImages();
              tileSheet = null;
              heroImage2 = null;
              for (int i = 0; i < maxMapActors; i++) {
                npcImages[i] = null;
              }
              for (int j = 0; j < mapObjectImageCount; j++) {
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
              screenDepth = 0;
              menuIndex = 0;
              cursorIndex = 0;
              pageOffset = 0;
              screenId = SCREEN_MAIN_MENU;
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

    void handleRevivePromptKey(int keyEvent) {
        switch (keyEvent) {
          case -7:
            screenId = popScreen(true);
            break;
          case -5:
          case 53: // '5'
            // Option 0 buys levels[22] for its credit price, and grantPurchasedGoods runs before the
            // credits are deducted. Without enough credits the game goes to screen 79 and nothing
            // is charged.
            if (choiceIndex == 0) {
              helpPage = 1;
              dialogState = 22;
              textLine = shopItems[22].id;
              picked = 1;
              selected = -1;
              if (gameState.goldCoins >= shopItems[22].price) {
                grantPurchasedGoods();
                gameState.goldCoins -= shopItems[22].price;
                screenId = SCREEN_PURCHASE_DONE;
              }
              else {
                screenId = SCREEN_NOT_ENOUGH_GOLD;
              }
            }
            else {
              screenId = popScreen(true);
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
    // Keys 49..57 are the digit keys 1..9.
    void handleWorkshopTutorialMakingKey(int key) {
        if (key >= 49 && key <= 51) { final int index = key - 49;
            if (this.workStations[index].slotState == this.SLOT_FREE) {
                // The chosen cell is free itself, so this lets a build start only when all three
                // cells are empty; at most one of them is ever occupied through this handler.
                if (this.workStations[0].slotState > this.SLOT_FREE || this.workStations[1].slotState > this.SLOT_FREE || this.workStations[2].slotState > this.SLOT_FREE) {
                    return;
                }
                this.workStations[index].slotState = this.KIND_K;
                this.workStations[index].variant = this.bannerFrame;
                this.workStations[index].lane = this.selectedIndex2;
                // The timer starts at the full unit cost and counts down elsewhere.
                this.workStations[index].period = this.battleStats.color;
                this.workStations[index].timer = this.workStations[index].period;
                this.setOption(this.ACTION_RUN, true);
            }
            else if (this.workStations[index].slotState == this.KIND_K) {
                this.workStations[index].slotState = this.KIND_O;
                this.workStations[index].timer = 10;
                this.workStations[index].hits = 1;
                this.setOption(this.EVT_WAIT, false);
                this.prepare(500);
            }
            else if (this.workStations[index].slotState == this.KIND_REPAIR) {
                this.workStations[index].slotState = this.KIND_M;
                this.workStations[index].timer = 10;
                this.setOption(this.EVT_DONE, false);
            }
        }
        else if (key == 42) {
            // Cycles 0, 1, 2; a value of -1 left by the selection handlers also becomes 0 on the
            // first press.
            if (++this.bannerFrame > 2) {
                this.bannerFrame = 0;
            }
            this.setOption(this.EVT_TICK, false);
        }
        else if (key == 35) {
            if (++this.selectedIndex2 > 2) {
                this.selectedIndex2 = 0;
            }
            this.setOption(this.EVT_TICK, false);
        }
    }

    void handleWorkshopTutorialDeliveryKey(int key) {
        // This is handleWorkshopTutorialMakingKey without the one-cell limit, plus the key -1 branch that delivers
        // the built cells.
        if (key >= 49 && key <= 51) { final int index = key - 49;
            if (this.workStations[index].slotState == this.SLOT_FREE) {
                this.workStations[index].slotState = this.KIND_K;
                this.workStations[index].variant = this.bannerFrame;
                this.workStations[index].lane = this.selectedIndex2;
                this.workStations[index].period = this.battleStats.color;
                this.workStations[index].timer = this.workStations[index].period;
                this.setOption(this.ACTION_RUN, true);
            }
            else if (this.workStations[index].slotState == this.KIND_K) {
                this.workStations[index].slotState = this.KIND_O;
                this.workStations[index].timer = 10;
                this.workStations[index].hits = 1;
                this.setOption(this.EVT_WAIT, false);
                this.prepare(500);
            }
            else if (this.workStations[index].slotState == this.KIND_REPAIR) {
                this.workStations[index].slotState = this.KIND_M;
                this.workStations[index].timer = 10;
                this.setOption(this.EVT_DONE, false);
            }
        }
        else if (key == 42) {
            if (++this.bannerFrame > 2) {
                this.bannerFrame = 0;
            }
            this.setOption(this.EVT_TICK, false);
        }
        else if (key == 35) {
            if (++this.selectedIndex2 > 2) {
                this.selectedIndex2 = 0;
            }
            this.setOption(this.EVT_TICK, false);
        }
        else if (key == -1) {
            if (this.units[1].action >= this.ACTION_ATTACK_MIN && (this.units[1].action <= this.ACTION_SLASH)) {
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < this.units[1].difficulty; ++j) {
                        // A cell freed for one slot is SLOT_FREE on later passes, so each ready
                        // cell is counted at most once.
                        if (this.workStations[i].slotState == this.KIND_M && this.units[1].wantedCounts[j] > 0 && this.units[1].wantedVariants[j] == this.workStations[i].variant && this.units[1].wantedLanes[j] == this.workStations[i].lane) {
                            final Unit player = this.units[1];
                            --player.wantedCounts[j];
                            this.workStations[i].slotState = this.SLOT_FREE;
                        }
                    }
                }
                // counts[1] is read even for units with a single slot, so counts must hold at
                // least two entries.
                if (this.units[1].wantedCounts[0] == 0 && this.units[1].wantedCounts[1] == 0) {
                    this.units[1].action = this.ACTION_HEAL;
                    this.units[1].stateTimer = 20;
                }
                else {
                    this.units[1].action = this.ACTION_CHARGE;
                    this.units[1].stateTimer = 20;
                }
            }
        }
    }

    void handleBoutiqueTutorialQuizKey(int key) {
        if (key >= 49 && key <= 54) { final int index = key - 49;
            if ((this.actionFlags & 0x1) == 0x0) {
                if (this.units[index].action >= this.KIND_WARRIOR && (this.units[index].action <= this.ACTION_SLASH)) {
                    if (this.units[index].difficulty == this.DIR_NONE) {
                        this.actionPhase = index;
                        this.bannerFrame = -1;
                        this.selectedIndex2 = -1;
                        this.pageOffset = 0;
                        // Bit 0 of actionFlags is clear in this branch, so adding 1 sets exactly
                        // that bit and cannot carry into bit 1.
                        ++this.actionFlags;
                        this.setOption(this.EVT_START, false);
                    }
                    else {
                        this.actionPhase = index;
                    }
                }
            }
            else if (index < 3 && this.pageOffset == 0 && this.selectedIndex2 == -1) {
                this.selectedIndex2 = index;
                this.actionDelay2 = 2;
                if (this.units[this.actionPhase].wantedLanes[0] == index) {
                    this.bannerIds[0] = 0;
                    this.pageOffset = 1;
                    this.setOption(this.EVT_PREP, false);
                }
                else {
                    // A value of 9 fails the bannerFrame == -1 test of the second step, so a wrong
                    // first choice ends the sequence until it is restarted with -1.
                    this.bannerFrame = 9;
                    this.bannerIds[0] = 1;
                    this.setOption(this.EVT_WAIT, false);
                }
            }
            else if (index >= 3 && index < 6 && this.pageOffset == 1 && this.bannerFrame == -1) {
                this.bannerFrame = index - 3;
                this.actionDelay2 = 2;
                this.pageOffset = 2;
                // slotB appears to be one-based against bannerFrame 0..2; for example, key '5'
                // gives bannerFrame 1, which matches slotB[0] == 2.
                if (this.units[this.actionPhase].wantedVariants[0] == this.bannerFrame + 1) {
                    this.bannerIds[0] = 0;
                }
                else {
                    this.bannerIds[0] = 1;
                }
                // EVT_PREP + 1 equals EVT_WAIT (17 + 1 = 18), so bannerIds[0] picks the match or
                // the mismatch event.
                this.setOption(this.EVT_PREP + this.bannerIds[0], false);
            }
        }
    }

    void handleBoutiqueTutorialFittingKey(int key) {
        // key - 49 maps 7..9 to units 6..8; hoverIndex2 then uses 0..2.
        if (key >= 55 && key <= 57) { final int index = key - 49;
            if ((this.actionFlags & 0x2) != 0x0) {
                if (this.hoverIndex2 == -1) {
                    this.hoverIndex2 = index - 6;
                    this.actionDelay2 = 2;
                    if (this.hoverIndex2 == this.units[this.activeSlot].correctAnswers[0]) {
                        this.setOption(this.EVT_PREP, false);
                    }
                    else {
                        this.setOption(this.EVT_WAIT, false);
                    }
                }
            }
            else if (this.units[index].action == this.STATE_EMPTY && this.units[this.actionPhase].action >= this.ACTION_ATTACK_MIN && (this.units[this.actionPhase].action <= this.ACTION_SLASH) && this.units[this.actionPhase].difficulty == this.DIR_UP) {
                this.units[index].action = this.ACTION_REST2;
                this.units[index].customerKind = this.units[this.actionPhase].customerKind;
                this.units[index].wantedLanes[0] = this.units[this.actionPhase].wantedLanes[0];
                this.units[index].wantedVariants[0] = this.units[this.actionPhase].wantedVariants[0];
                this.units[index].patience = this.battleStats.color;
                this.units[index].stateTimer = this.units[index].patience;
                this.units[index].wantedCounts[0] = this.units[index].patience;
                this.units[index].urgent = this.units[this.actionPhase].urgent;
                this.units[this.actionPhase].action = this.STATE_EMPTY;
                this.setOption(this.EVT_LINK, false);
            }
            else if (this.units[index].action == this.ACTION_REST2) {
                this.units[index].action = this.ACTION_CHARGE;
                this.units[index].stateTimer = 20;
            }
            else if (this.units[index].action >= this.ACTION_ATTACK_MIN && (this.units[index].action <= this.ACTION_SLASH)) {
                if (this.units[index].difficulty == this.DIR_DOWN3) {
                    // Bit 1 was clear to reach this branch, so adding 2 sets it without disturbing
                    // bit 0; the next 7..9 press then picks a target instead.
                    this.actionFlags += 2;
                    this.activeSlot = index;
                    this.hoverIndex2 = -1;
                    this.setOption(this.EVT_START, false);
                }
                else {
                    this.units[index].action = this.ACTION_HEAL;
                    this.units[index].stateTimer = 20;
                }
            }
        }
    }

    void handleJewelryTutorialKey(int key) {
        if (key >= 49 && key <= 51) { final int index = key - 49;
            for (int i = 0; i < this.maxGemDrops; ++i) {
                // Each lane window spans 60 pixels per index and the missile's 8-pixel half-width
                // must fit inside it, so in lane 1 the x range is 108..128.
                if (this.missiles[i].state == this.KIND_K && this.missiles[i].position - 8 >= 40 + index * 60 && this.missiles[i].position + 8 <= 76 + index * 60) {
                    this.missiles[i].state = this.KIND_J;
                    this.missiles[i].dropLane = (short)index;
                    this.missiles[i].dropOffset = 0;
                }
            }
            // The lane cooldown resets even when no missile was in the window.
            this.cooldowns[index] = 5;
        }
        else if (key == 53) {
            if (++this.workStations[1].lane > 2) {
                this.workStations[1].lane = 0;
            }
            this.setOption(this.EVT_TICK, false);
        }
        else if (key == 56) {
            if (this.workStations[4].slotState == this.SLOT_FREE) {
                final int index = this.workStations[1].lane % 3;
                // Nothing is consumed or changed when this lane's stock is empty; the press only
                // gives feedback.
                if (this.stock[index] < 1) {
                    this.prepare(500);
                    this.setOption(this.EVT_WAIT, false);
                    return;
                }
                final int[] stock2 = this.stock;
                final int n = index;
                --stock2[n];
                this.workStations[4].slotState = this.KIND_K;
                this.workStations[4].lane = this.workStations[1].lane;
                this.workStations[4].period = this.battleStats.color;
                this.workStations[4].timer = this.workStations[4].period;
                this.setOption(this.EVT_BUILD, true);
            }
            else if (this.workStations[4].slotState == this.KIND_K) {
                this.workStations[4].slotState = this.KIND_O;
                this.workStations[4].timer = 10;
                this.setOption(this.EVT_UPKEEP, false);
                // Finishing the build advances the script by one entry and sets enemyKilled; the
                // repair path below advances by two.
                if (this.scripts[this.scriptPos].params[0] == 5) {
                    ++this.scriptPos;
                    this.paused = false;
                    this.enemyKilled = true;
                }
            }
            else if (this.workStations[4].slotState == this.KIND_REPAIR) {
                this.workStations[4].slotState = this.KIND_M;
                this.workStations[4].timer = 10;
                this.setOption(this.EVT_DONE, false);
                if (this.scripts[this.scriptPos].params[0] == 5) {
                    this.scriptPos += 2;
                    this.paused = false;
                }
            }
            else if (this.workStations[4].slotState == this.KIND_M) {
                this.workStations[4].slotState = this.SLOT_FREE;
            }
        }
        else if (key == -1) {
            if (this.units[1].action >= this.ACTION_ATTACK_MIN && (this.units[1].action <= this.ACTION_SLASH)) {
                for (int i = 0; i < 3; ++i) {
                    if (this.workStations[i + 3].slotState == this.KIND_M && this.units[1].wantedLanes[0] == this.workStations[i + 3].lane) {
                        final Unit player = this.units[1];
                        --player.wantedCounts[0];
                        this.workStations[i + 3].slotState = this.SLOT_FREE;
                        // At most one matching cell in 3..5 is consumed per press.
                        break;
                    }
                }
                if (this.units[1].wantedCounts[0] == 0) {
                    this.units[1].action = this.ACTION_HEAL;
                }
                else {
                    this.units[1].action = this.ACTION_CHARGE;
                }
                this.units[1].stateTimer = 20;
            }
        }
    }

    void handleExhibitionTutorialKey(int key) {
        // Only '5' is handled, so this always targets enemies[4].
        if (key == 53) { final int index = key - 49;
            if (this.enemies[index].state == this.KIND_K) {
                // Integer division truncates toward zero and throws ArithmeticException when total
                // is 0; for example, delay 10, count 3 and total 20 give 30 / 20 = 1.
                final int result = this.enemies[index].niceCount * this.enemies[index].draws / this.enemies[index].saves;
                this.enemies[index].deaths = result;
                if (result == 0) {
                    this.enemies[index].state = this.KIND_L;
                    this.enemies[index].niceCount = 20;
                }
                else if (result == -2 || result == -1 || result == 1 || result == 2) {
                    this.enemies[index].state = this.KIND_M;
                    this.enemies[index].niceCount = 20;
                }
                else if (result == -3 || result == -2 || result == 2 || this.enemies[index].draws == 3) {
                    this.enemies[index].state = this.KIND_N;
                    this.enemies[index].niceCount = 20;
                }
                else {
                    this.enemies[index].state = this.KIND_O;
                    this.enemies[index].niceCount = 20;
                }
                if (this.stage == 5) {
                    this.setOption(this.CMD_LONG, false);
                }
                else {
                    this.setOption(this.ACTION_CANCEL, false);
                }
            }
            else if (this.enemies[index].state == this.KIND_TIMER) {
                this.enemies[index].state = this.KIND_K;
                this.enemies[index].niceCount = this.enemies[index].saves;
                this.enemies[index].perfectCount = this.enemies[index].draws;
                this.setOption(this.ACTION_RUN, false);
            }
        }
    }

    void handleFarmTutorialProducingKey(int key) {
        // activeSlot becomes 4 below, so harvest keys are ignored until it is set back to 0.
        if (key >= 49 && key <= 51 && this.activeSlot == 0) { final int index = key - 49;
            this.actionPhase = index;
            this.actionSide = 0;
            this.activeSlot = 4;
            if (this.workStations[index].slotState == this.KIND_K || this.workStations[index].slotState == this.KIND_I) {
                if (this.workStations[index].slotState == this.KIND_K) {
                    this.workStations[index].slotState = this.KIND_I;
                    this.workStations[index].timer = this.randomRange(40, 50);
                    this.workStations[index].period = this.randomRange(20, 30);
                }
                else {
                    this.workStations[index].timer += this.randomRange(40, 50);
                }
            }
            this.setOption(this.EVT_HARVEST, false);
        }
        else if (key >= 52 && key <= 54) { final int index = key - 52;
            if (this.workStations[index].slotState == this.KIND_K || this.workStations[index].slotState == this.KIND_I) {
                this.actionPhase = index;
                this.actionSide = 1;
                this.activeSlot = 4;
                // Income is added only while under the cap and is then clamped; for example, 95 +
                // 10 against a maximum of 100 gives 100.
                if (this.battleRound < this.energyMax) {
                    this.battleRound += this.battleStats.baseDelay;
                    if (this.battleRound > this.energyMax) {
                        this.battleRound = this.energyMax;
                    }
                    // The cell becomes KIND_TANK as soon as charges reach zero or go below.
                    if (--this.workStations[index].hits <= 0) {
                        this.workStations[index].slotState = this.KIND_TANK;
                        this.workStations[index].timer = 21;
                    }
                    // The event id is offset by ammoCount from EVT_SELL (23).
                    this.setOption(this.EVT_SELL + this.ammoCount, false);
                }
                else {
                    this.setOption(this.EVT_WAIT, false);
                    this.prepare(500);
                }
            }
        }
        else if (key >= 55 && key <= 57) { final int index = key - 55;
            if (this.battleRound > 0) {
                // Each press costs 10 * (7 - bonus) energy, floored at 0; with bonus 3 that is 40.
                this.battleRound -= 10 * (7 - this.skillPoints);
                if (this.battleRound < 0) {
                    this.battleRound = 0;
                }
                // The counter must exceed bonus, so with bonus 3 one stock unit is added on every
                // fourth press.
                if (++this.cooldowns[index] > this.skillPoints) {
                    final int[] stock3 = this.stock;
                    final int n2 = index;
                    ++stock3[n2];
                    this.cooldowns[index] = 0;
                    // Unlike handleFarmTutorialDeliveryKey, producing stock here also advances the script by two
                    // entries.
                    this.scriptPos += 2;
                    this.paused = false;
                }
                this.setOption(this.EVT_TICK, false);
            }
            else {
                this.setOption(this.EVT_WAIT, false);
                this.prepare(500);
            }
        }
    }

    void handleFarmTutorialDeliveryKey(int key) {
        if (key >= 49 && key <= 51 && this.activeSlot == 0) { final int index = key - 49;
            this.actionPhase = index;
            this.actionSide = 0;
            this.activeSlot = 4;
            if (this.workStations[index].slotState == this.KIND_K || this.workStations[index].slotState == this.KIND_I) {
                if (this.workStations[index].slotState == this.KIND_K) {
                    this.workStations[index].slotState = this.KIND_I;
                    this.workStations[index].timer = this.randomRange(40, 50);
                    this.workStations[index].period = this.randomRange(20, 30);
                }
                else {
                    this.workStations[index].timer += this.randomRange(40, 50);
                }
            }
            this.setOption(this.EVT_HARVEST, false);
        }
        else if (key >= 52 && key <= 54) { final int index = key - 52;
            if (this.workStations[index].slotState == this.KIND_K || this.workStations[index].slotState == this.KIND_I) {
                this.actionPhase = index;
                this.actionSide = 1;
                this.activeSlot = 4;
                if (this.battleRound < this.energyMax) {
                    this.battleRound += this.battleStats.baseDelay;
                    if (this.battleRound > this.energyMax) {
                        this.battleRound = this.energyMax;
                    }
                    if (--this.workStations[index].hits <= 0) {
                        this.workStations[index].slotState = this.KIND_TANK;
                        this.workStations[index].timer = 21;
                    }
                    this.setOption(this.EVT_SELL + this.ammoCount, false);
                }
                else {
                    this.setOption(this.EVT_WAIT, false);
                    this.prepare(500);
                }
            }
        }
        else if (key >= 55 && key <= 57) { final int index = key - 55;
            if (this.battleRound > 0) {
                this.battleRound -= 10 * (7 - this.skillPoints);
                if (this.battleRound < 0) {
                    this.battleRound = 0;
                }
                if (++this.cooldowns[index] > this.skillPoints) {
                    final int[] stock4 = this.stock;
                    final int n3 = index;
                    ++stock4[n3];
                    this.cooldowns[index] = 0;
                }
                this.setOption(this.EVT_TICK, false);
            }
            else {
                this.setOption(this.EVT_WAIT, false);
                this.prepare(500);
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
                for (int i = 0; i < this.units[index2].difficulty; ++i) {
                    final int j = this.units[index2].wantedLanes[i];
                    if (this.stock[j] > 0) {
                        // When the stock covers the demand, that slot's count drops to 0;
                        // otherwise it is partly paid, so stock 3 against a count of 5 leaves 2
                        // owed and no stock.
                        if (this.stock[j] >= this.units[index2].wantedCounts[i]) {
                            final int[] stock5 = this.stock;
                            final int n4 = j;
                            stock5[n4] -= this.units[index2].wantedCounts[i];
                            final int[] counts = this.units[index2].wantedCounts;
                            final int n5 = i;
                            // The compound assignment on a short[] narrows implicitly, so values
                            // are assumed to stay within short range.
                            counts[n5] -= this.units[index2].wantedCounts[i];
                        }
                        else {
                            final int[] counts2 = this.units[index2].wantedCounts;
                            final int n6 = i;
                            counts2[n6] -= this.stock[j];
                            this.stock[j] = 0;
                        }
                    }
                }
                if (this.units[index2].wantedCounts[0] == 0 && this.units[index2].wantedCounts[1] == 0) {
                    this.units[index2].action = this.ACTION_HEAL;
                }
                else {
                    this.units[index2].action = this.ACTION_CHARGE;
                }
                this.units[index2].stateTimer = 20;
            }
        }
    }

    void handleShowTutorialQuizKey(int key) {
        if (key >= 49 && key <= 54) { final int index = key - 49;
            if (this.actionFlags == 1) {
                if (index < 3 && this.pageOffset == 0 && this.selectedIndex2 == -1) {
                    this.selectedIndex2 = index;
                    this.actionDelay2 = 2;
                    if (this.units[this.actionPhase].wantedLanes[0] == index) {
                        this.bannerIds[0] = 0;
                        this.pageOffset = 1;
                    }
                    else {
                        this.bannerIds[0] = 1;
                        // Setting 9 makes the bannerFrame == -1 test below fail, so the second
                        // step is blocked after a wrong first pick.
                        this.bannerFrame = 9;
                    }
                    this.setOption(this.EVT_PREP + this.bannerIds[0], false);
                }
                else if (index >= 3 && index < 6 && this.pageOffset == 1 && this.bannerFrame == -1) {
                    this.bannerFrame = index - 3;
                    this.actionDelay2 = 2;
                    this.pageOffset = 2;
                    if (this.units[this.actionPhase].wantedVariants[0] == this.bannerFrame + 1) {
                        this.bannerIds[0] = 0;
                    }
                    else {
                        this.bannerIds[0] = 1;
                    }
                    this.setOption(this.EVT_PREP + this.bannerIds[0], false);
                }
            }
            else if (this.actionFlags == 0 && index < 3 && this.units[index].difficulty == this.DIR_NONE && this.units[index].action >= this.ACTION_ATTACK_MIN && (this.units[index].action <= this.ACTION_SLASH)) {
                this.actionPhase = index;
                this.bannerFrame = -1;
                this.selectedIndex2 = -1;
                this.pageOffset = 0;
                this.actionFlags = 1;
                this.setOption(this.EVT_START, false);
            }
        }
    }

    void handleShowTutorialTimingKey(int key) {
        // Keys 7..9 map to enemies 0..2.
        if (key >= 55 && key <= 57) { final int index = key - 55;
            if (this.enemies[index].state == this.KIND_K) {
                // For example, total 7 and count 3 give 4, which falls in the 4..5 band; each band
                // sets the same delay of 10.
                final int abs = this.absValue(this.enemies[index].saves - this.enemies[index].draws);
                if (abs <= 1) {
                    this.enemies[index].state = this.KIND_L;
                    this.enemies[index].niceCount = 10;
                }
                else if (abs > 1 && abs <= 3) {
                    this.enemies[index].state = this.KIND_M;
                    this.enemies[index].niceCount = 10;
                }
                else if (abs > 3 && abs <= 5) {
                    this.enemies[index].state = this.KIND_N;
                    this.enemies[index].niceCount = 10;
                }
                else {
                    this.enemies[index].state = this.KIND_O;
                    this.enemies[index].niceCount = 10;
                }
                this.setOption(this.EVT_DONE, false);
            }
        }
    }

    void handleTutorialKey(int key) {
        // While scriptOpcode is KIND_Q, the opcode of the current script entry decides which handler
        // gets the key.
        if (this.scriptOpcode == this.KIND_Q) {
            if (this.scripts[this.scriptPos].params[0] == 1) {
                this.handleWorkshopTutorialMakingKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 2) {
                this.handleWorkshopTutorialDeliveryKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 3) {
                this.handleBoutiqueTutorialQuizKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 4) {
                this.handleBoutiqueTutorialFittingKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 5 || this.scripts[this.scriptPos].params[0] == 6) {
                this.handleJewelryTutorialKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 7 || this.scripts[this.scriptPos].params[0] == 12) {
                this.handleExhibitionTutorialKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 8) {
                this.handleFarmTutorialProducingKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 9) {
                this.handleFarmTutorialDeliveryKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 10) {
                this.handleShowTutorialQuizKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 11) {
                this.handleShowTutorialTimingKey(key);
            }
            else if (this.scripts[this.scriptPos].params[0] == 14 && key >= 55 && key <= 57) { final int index = 6 + key - 55;
                this.units[index].action = this.ACTION_REST2;
                this.units[index].customerKind = this.units[this.actionPhase].customerKind;
                this.units[index].wantedLanes[0] = this.units[this.actionPhase].wantedLanes[0];
                this.units[index].wantedVariants[0] = this.units[this.actionPhase].wantedVariants[0];
                this.units[index].patience = this.battleStats.color;
                this.units[index].stateTimer = this.units[index].patience;
                this.units[index].wantedCounts[0] = this.units[index].patience;
                this.units[index].urgent = this.units[this.actionPhase].urgent;
                this.units[this.actionPhase].action = this.STATE_EMPTY;
                this.setOption(this.EVT_LINK, false);
                this.activeSlot = index;
                this.scriptPos += 2;
                this.paused = false;
            }
        }
        else {
            switch (key) {
                case -5:
                case 53: {
                    if (this.scriptOpcode == this.OP_SPEECH) {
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
                            if (this.scripts[this.scriptPos].params[0] == 14) {
                                this.units[1].action = this.ACTION_ATTACK_MIN;
                                // Integer division: 30 points give a first delay of 7.
                                this.units[1].stateTimer = this.units[1].patience / 4;
                                this.units[1].wantedCounts[0] = this.units[1].patience;
                            }
                        }
                        else {
                            this.scriptPos++;
                            this.pageOffset = 0;
                            this.paused = false;
                        }
                    }
                    else if (this.scriptOpcode == this.ACTION_CHOOSE) {
                        this.scriptPos++;
                        this.pageOffset = 0;
                        this.paused = false;
                        if (this.mapEvents[this.actorIndex].flagId == 7) {
                            this.gameState.money += 1000;
                        }
                    }
                    // Reaching the end of the script from either phase starts the battle.
                    if (this.scriptPos >= this.scriptEnd) {
                        this.finishTutorial();
                        break;
                    }
                    break;
                }
                case 35: {
                    // '#' skips the dialogue straight into battle, but only in the OP_SPEECH
                    // phase.
                    if (this.scriptOpcode == this.OP_SPEECH) {
                        this.finishTutorial();
                        break;
                    }
                    break;
                }
            }
        }
    }

    void handleAirportKey(int key) {
        final int[] xs = { 688, 240, 86, 100, 448 };
        final int[] ys = { 448, 656, 352, 448, 816 };
        switch (key) {
            case -7: {
                this.screenDepth = 0;
                this.menuImage = null;
                this.screenId = SCREEN_TOWN_MAP;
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
                if (this.gameState.cityIndex != this.menuIndex) {
                    if (this.gameState.money < 1000) {
                        this.showMessage(21, false);
                        break;
                    }
                    this.gameState.money -= 1000;
                    this.gameState.cityIndex = this.menuIndex;
                    // This ranges from 20 to 40 for menu entries 2 to 4.
                    this.gameState.mapId = this.menuIndex * 10;
                    this.gameState.targetX = xs[this.menuIndex];
                    this.gameState.targetY = ys[this.menuIndex];
                    this.gameState.targetFacing = 3;
                    this.gameState.moveState = this.actorStanding;
                    this.gameState.animFrame = 0;
                    this.loadMap();
                    // Position is copied from the target after loadMapData, so any position that
                    // call sets is overwritten.
                    this.gameState.posX = this.gameState.targetX;
                    this.gameState.posY = this.gameState.targetY;
                    this.gameState.facing = this.gameState.targetFacing;
                    this.paused2 = false;
                    this.screenDepth = 0;
                    this.elapsedTicks = 0L;
                    // These are the hero's offsets from the view centre after the move.
                    this.deltaX = this.gameState.posX - this.centerX;
                    this.deltaY = this.gameState.posY - this.screenCenterY;
                    // The escort is repositioned only while it is alive; the short casts hold here
                    // because the coordinates are at most 816.
                    if (this.petActor.state > this.actorAbsent) {
                        this.petActor.dir = (short)this.gameState.facing;
                        this.petActor.x = (short)this.gameState.posX;
                        this.petActor.y = (short)this.gameState.posY;
                    }
                    this.enterMapOrEvent();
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
		  this.screenId = this.popScreen(true);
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
			if (this.bagCapacity() - gameState.bagCount
					< shopItems[pageOffset + gridCursor].category)
			{
			  this.showMessage(46, false);
			  return;
			}
			
			// Keeps the chosen level index for handleCheckoutKey, which reads its cost.
			dialogState = pageOffset + gridCursor;
			textLine = shopItems[pageOffset + gridCursor].id;
		
			choiceIndex = 0;
			screenId = SCREEN_CHECKOUT;
		  }
		  else
		  {
			screenId = popScreen(true);
		  }
		}
		break;
    	}
    }

    boolean isBlocked() {
        return false;
    }

    void handleCheckoutKey(final int key) {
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
    		
    		   if (this.gameState.goldCoins    >= this.shopItems[this.dialogState].price)
    		   {
    		    // The cost is deducted before grantPurchasedGoods, which saves the slot, so the save holds
    		    // the payment as well as the goods.
    		    this.gameState.goldCoins -= this.shopItems[this.dialogState].price;
    		    this.grantPurchasedGoods();
    		
    		    this.screenId = SCREEN_PURCHASE_DONE;
    		   }
    		   else
    		   {
    		    // This value equals MODE_DENIED.
    		    this.screenId = SCREEN_NOT_ENOUGH_GOLD;
    		   }
    		  }
    		  else
    		  {
    		   this.choiceIndex = 0;
    		   this.screenId = SCREEN_GOLD_SHOP_ITEM;
    		  }
    		 }
    		 break;
    	}
    }

    void setInkColor(int red, int green, int blue) {
        // MIDP Graphics.setColor accepts components 0..255 and throws IllegalArgumentException
        // outside that range.
        this.g.setColor(red, green, blue);
    }
	void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	void drawRectOutline(int x, int y, int width, int height) {
		// Graphics.drawRect already covers width+1 by height+1 pixels, so this outline covers
		// width+2 by height+2.
		g.drawRect(x, y, width + 1, height + 1);
	}

	//半透明黑色矩形
	void fillTranslucentRect(int x, int y, int width, int height, int alpha) {
		// Only the low 8 bits of alpha survive the shift, and the RGB part is black; alpha 128
		// gives 0x80000000, half-transparent black.
		fillColorRect(g, alpha << 24 | 0, x, y, width, height);
	}

	public void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
		// A fresh width*height buffer is allocated on every call; drawRGB with processAlpha true
		// blends it using each pixel's alpha byte.
		int[] pixels = new int[width * height];
		for (int n = 0; n < pixels.length; n++) {
			pixels[n] = color;
		}
		graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

	void drawImage(Image image, int x, int y) {
		g.drawImage(image, x, y, 0);
	}

	//超出屏幕左上方的部分裁掉后再画
	void drawImageClipped(Image image, int x, int y) {
		try {
			int width = image.getWidth();
			int height = image.getHeight();
			int srcX = 0;
			int srcY = 0;
			int clipWidth = width;
			int clipHeight = height;
			// When the image starts left of the screen, the part that is off screen is skipped.
			// For x = -10 and a 40 px image, srcX is 10, the clip is 30 wide, and drawing starts
			// at -10.
			if (x < 0) {
				srcX += absValue(x);
				// Returns only once the offset passes the image width; an offset equal to the
				// width still runs, with a zero-width clip.
				if (srcX > width) {
					return;
				}
				clipWidth += x;
				x = 0;
			}
			if (y < 0) {
				srcY += absValue(y);
				if (srcY > height) {
					return;
				}
				clipHeight += y;
				y = 0;
			}
			g.setClip(x, y, clipWidth, clipHeight);
			g.drawImage(image, x - srcX, y - srcY, 0);
			// Every helper restores the full-screen clip, and later drawing relies on that.
			g.setClip(0, 0, screenWidth, canvasHeight);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("img==").append(image).toString());
		}
	}

	void drawImageOnScreen(Image image, int x, int y, int mode) {
		int width = image.getWidth();
		int height = image.getHeight();
		int srcX = 0;
		int srcY = 0;
		if (x < 0) {
			srcX += absValue(x);
			if (srcX > width) {
				return;
			}
			x = 0;
		}
		if (y < 0) {
			srcY += absValue(y);
			if (srcY > height) {
				return;
			}
			y = 0;
		}
		// The clip uses the full image size, not the visible part.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 0);
		g.setClip(0, 0, screenWidth, canvasHeight);
	}

	void drawImagePart(int x, int y, Image image, int srcX, int srcY, int width, int height) {
		try {
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			if (x < 0) {
				srcX += absValue(x);
				if (srcX > imageWidth) {
					return;
				}
				width += x;
				x = 0;
			}
			if (y < 0) {
				srcY += absValue(y);
				if (srcY > imageHeight) {
					return;
				}
				height += y;
				y = 0;
			}
			// The size is clamped to the image after the off-screen offset has been taken away.
			if (width > imageWidth) {
				width = imageWidth;
			}
			if (height > imageHeight) {
				height = imageHeight;
			}
			g.setClip(x, y, width, height);
			g.drawImage(image, x - srcX, y - srcY, 0);
			g.setClip(0, 0, screenWidth, canvasHeight);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("img==").append(image).toString());
		}
	}

	void drawImageArea(int x, int y, Image image, int srcX, int srcY, int width, int height, int mode) {
		if (image == null) {
			return;
		}
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// Returns early when the target lies wholly off screen or the source origin lies outside
		// the image.
		if (x > screenWidth - 1) {
			return;
		}
		if (x + width < 1) {
			return;
		}
		if (y > canvasHeight - 1) {
			return;
		}
		if (y + height < 1) {
			return;
		}
		if (srcX > imageWidth - 1) {
			return;
		}
		if (srcY > imageHeight - 1) {
			return;
		}
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 0);
		g.setClip(0, 0, screenWidth, canvasHeight);
	}

	void drawImageFlipped(Image image, int x, int y, int mirror, int rotation, int extraX, int extraY) {
		int width = image.getWidth();
		int height = image.getHeight();
		int drawX;
		int srcX;
		int drawWidth;
		// Only the left edge is trimmed here; extraX and extraY are passed on unchanged.
		if (x < 0) {
			drawX = 0;
			srcX = -x;
			drawWidth = width + x;
		} else {
			drawX = x;
			srcX = 0;
			drawWidth = width;
		}
		drawRegionTransformed(drawX, y, image, srcX, 0, drawWidth, height, mirror, rotation, extraX, extraY);
	}

	//mirror:1水平翻转 2垂直翻转 3旋转180; rotation:0~3 每次旋转90度
	void drawRegionTransformed(int x, int y, Image image, int srcX, int srcY, int width, int height, int mirror,
			int rotation, int extraX, int extraY) {
		if (image == null) {
			return;
		}
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		if (x > screenWidth - 1) {
			return;
		}
		if (x + width < 1) {
			return;
		}
		if (y > canvasHeight - 1) {
			return;
		}
		if (y + height < 1) {
			return;
		}
		if (srcX > imageWidth - 1) {
			return;
		}
		if (srcY > imageHeight - 1) {
			return;
		}
		// A negative size is raised to zero, so nothing is drawn.
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}
		if (mirror != 0) {
			g.setClip(x, y, width, height);
			if (mirror == 1) {
				// The transform values are Sprite constants: 2 is TRANS_MIRROR, 1 is
				// TRANS_MIRROR_ROT180 (a vertical flip) and 3 is TRANS_ROT180.
				g.drawRegion(image, srcX, srcY, width, height, 2, x, y, 0);
			} else if (mirror == 2) {
				g.drawRegion(image, srcX, srcY, width, height, 1, x, y, 0);
			} else if (mirror == 3) {
				g.drawRegion(image, srcX, srcY, width, height, 3, x, y, 0);
			}
		} else if (mirror == 0) {
			if (rotation == 0) {
				g.setClip(x, y, width, height);
				g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
			} else if (rotation == 1) {
				// A quarter turn swaps the drawn size, so the clip is height wide and width tall.
				// Value 6 is TRANS_ROT270 and 5 is TRANS_ROT90.
				g.setClip(x, y, height, width);
				g.drawRegion(image, srcX, srcY, width, height, 6, x, y, 0);
			} else if (rotation == 2) {
				g.setClip(x, y, width, height);
				g.drawRegion(image, srcX, srcY, width, height, 3, x, y, 0);
			} else if (rotation == 3) {
				g.setClip(x, y, height, width);
				g.drawRegion(image, srcX, srcY, width, height, 5, x, y, 0);
			}
		}
		// This restores a fixed 240 by 320 clip, not screenWidth by baseBagCapacity.
		g.setClip(0, 0, 240, 320);
	}

	void drawString(String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}

	int stringWidth(String text) {
		return Font.getDefaultFont().stringWidth(text);
	}

	void prepare(int value) {}

	void setOption(int value, boolean flag) {}

	void startEffect(int effectType, boolean effectLoop) {
		// With an amount of zero, any running effect is stopped and no new one starts.
		if (config.soundVolume == 0) {
			stopEffect();
			return;
		}
		//35号特效按1号处理
		if (effectType == 35) {
			effectType = 1;
		}
		// The previous effect is stopped before the new settings are applied to the same
		// effectItem.
		stopEffect();
		this.currentSoundId = effectType;
		soundPlayer.loadSound(effectType);
		soundPlayer.setVolume(config.soundVolume);
		soundPlayer.play(effectLoop);
		soundStarted = true;
		this.soundLoops = effectLoop;
	}

	void refresh() {}

	void stopEffect() {
		soundPlayer.releasePlayer();
		soundStarted = false;
	}

	/**
	 * Names are relative to /image/; returns null if loading fails.
	 */
	Image loadImage(String name) {
		Image image = null;
		try {
			if (image == null) {
				image = Image.createImage(new StringBuffer().append("/image/").append(name).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	void releaseImages() {
		for (int n = 0; n < 26; n++) {
			spriteSheet[n] = null;
		}
		for (int n = 0; n < 14; n++) {
			effectImages2[n] = null;
		}
		for (int n = 0; n < 11; n++) {
			numberImages[n] = null;
		}
		backgroundImage2 = null;
		bottomBackground = null;
		for (int n = 0; n < 12; n++) {
			barImages[n] = null;
		}
		for (int n = 0; n < 48; n++) {
			effectImages[n] = null;
		}
		for (int n = 0; n < 37; n++) {
			iconImages[n] = null;
		}
		petImage = null;
		petImage2 = null;
		miniMapImage = null;
	}

	void releaseDigitImages() {
		for (int n = 0; n < 10; n++) {
			buttonImages[n] = null;
		}
	}

	void releaseImage(Image image) {
		if (image == null) {
			return;
		}
	}

	/**
	 * The buffer is sized from available() and filled with one read call. Any exception, including
	 * a missing resource, returns null.
	 */
	byte[] readResource(String path) {
		byte[] data = null;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			data = new byte[in.available()];
			in.read(data);
			in.close();
		} catch (Exception e) {}
		return data;
	}

	/**
	 * Returns the stream's available() count, or 0 on failure.
	 */
	int resourceSize(String path, int offset) {
		int size = 0;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			size = in.available();
			in.read(new byte[size]);
			in.close();
		} catch (Exception e) {}
		return size;
	}

	//读取当前地图(.smd)及其物件、NPC、触发和事件
	void loadMap() {
		int offset = 0;
		byte[] usedTiles = new byte[400];
		for (int n = 0; n < maxMapObjects; n++) {
			cells[n].state = 0;
		}
		for (int n = 0; n < maxMapActors; n++) {
			npcImages[n] = null;
			actors[n].state = 0;
		}
		byte[] data = readResource(new StringBuffer().append(gameState.mapId).append(".smd").toString());
		int pos = 0;
		// A .smd file holds a short column count and a short row count, then layer A from byte 5,
		// then layer B. After that come a short count with 10-byte cell records, 8-byte actor
		// records and 18-byte trigger records. For a 20x15 map, layer A is bytes 5..304, layer B
		// is 305..604, and the cell count is at 605.
		mapCols = readShort(data, pos);
		mapHeight = readShort(data, pos + 2);
		int titleIndex;
		if (gameState.mapId == 100) {
			titleIndex = 5;
			mapName = "公寓";
		} else if (gameState.mapId == 101) {
			titleIndex = 6;
			mapName = "公寓大厅";
		} else if (gameState.mapId == 102) {
			titleIndex = 7;
			mapName = "购物中心";
		} else if (gameState.mapId == 103) {
			titleIndex = 8;
			mapName = "美达服饰1层";
		} else if (gameState.mapId == 104) {
			titleIndex = 8;
			mapName = "美达服饰2层";
		} else {
			// Other map ids choose a city by their tens digit. For example, 23 gives index 2, 纽约,
			// and that index also picks the title image. Ids must stay below 50.
			titleIndex = gameState.mapId / 10;
			mapName = cityNames[titleIndex];
		}
		this.saveBuffer = new byte[mapCols * mapHeight];
		byte[] layerA = this.saveBuffer;
		for (int n = 0; n < mapCols * mapHeight; n++) {
			this.saveBuffer[n] = data[n + 5];
		}
		recordBuffer = new byte[mapCols * mapHeight];
		byte[] layerB = recordBuffer;
		for (int n = 0; n < mapCols * mapHeight; n++) {
			recordBuffer[n] = data[n + 5];
		}
		pos += 5;
		for (int n = 0; n < mapCols * mapHeight; n++) {
			layerA[n] = data[pos + n];
		}
		// Layer B starts right after layer A; these copies overwrite the ones above.
		int layerBStart = pos + mapCols * mapHeight;
		for (int n = 0; n < mapCols * mapHeight; n++) {
			layerB[n] = data[layerBStart + n];
		}
		int readPos = layerBStart + mapCols * mapHeight;
		// Tiles are 16 px square.
		mapWidthPx = mapCols * 16;
		mapHeightPx = mapHeight * 16;
		eventCount = readShort(data, readPos);
		readPos += 2;
		// Counts must fit the arrays: at most 1024 cells, 32 actors and triggerSlots triggers.
		for (int n = 0; n < eventCount; n++) {
			cells[n].state = actorStanding;
			cells[n].cellTileId = readShort(data, readPos);
			cells[n].x = readShort(data, readPos + 2);
			cells[n].y = readShort(data, readPos + 4);
			cells[n].layer = readShort(data, readPos + 6);
			cells[n].frameCount = readShort(data, readPos + 8);
			cells[n].frame = 0;
			// Tile ids index a 400-byte table; only ids below 356 are used for image loading.
			usedTiles[cells[n].cellTileId] = 1;
			readPos += 10;
		}
		actorCount = readShort(data, readPos);
		readPos += 2;
		for (int n = 0; n < actorCount; n++) {
			actors[n].state = actorStanding;
			actors[n].typeId = readShort(data, readPos);
			actors[n].x = readShort(data, readPos + 2);
			actors[n].y = readShort(data, readPos + 4);
			actors[n].dir = readShort(data, readPos + 6);
			actors[n].targetX = actors[n].x;
			actors[n].targetY = actors[n].y;
			// Actors 1003 and 1006 start in STATE_READY, not STATE_ACT, depending on the player's
			// story flags.
			if (actors[n].typeId == 1003 && gameState.eventFlags[3] == 1 && gameState.eventFlags[4] == 0) {
				actors[n].state = actorHidden;
			} else if (actors[n].typeId == 1006 && gameState.eventFlags[6] == 0) {
				actors[n].state = actorHidden;
			}
			readPos += 8;
		}
		triggerCount = readShort(data, readPos);
		readPos += 2;
		for (int n = 0; n < triggerCount; n++) {
			triggers[n].destMap = readShort(data, readPos);
			triggers[n].triggerType = readShort(data, readPos + 2);
			triggers[n].destX = readShort(data, readPos + 4);
			triggers[n].destY = readShort(data, readPos + 6);
			triggers[n].destFacing = readShort(data, readPos + 8);
			triggers[n].minX = readShort(data, readPos + 10);
			triggers[n].minY = readShort(data, readPos + 12);
			triggers[n].maxX = readShort(data, readPos + 14);
			triggers[n].maxY = readShort(data, readPos + 16);
			readPos += 18;
		}
		tileSheet = null;
		tileSheet = loadImage("Map/title", titleIndex);
		//只保留本地图用到的物件图
		for (int n = 0; n < mapObjectImageCount; n++) {
			if (usedTiles[n] == 1) {
				if (imageCache[n] == null) {
					try {
						imageCache[n] = Image.createImage(new StringBuffer().append("/image/Map/object/map/").append(n)
								.append(".png").toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (imageCache[n] != null) {
				imageCache[n] = null;
			}
		}
		for (int n = 0; n < 26; n++) {
			if (npcImages[n] != null) {
				npcImages[n] = null;
			}
		}
		// npcImages is indexed by actor slot. Types 1116 and 1121 use Npc 114, type 1114 uses Npc
		// 9, types 1115, 1117 and 1119 use 115, types 1118, 1120 and 1122 use 116, and any other
		// type uses typeId-1000 (1003 uses 3).
		for (int n = 0; n < actorCount; n++) {
			if (actors[n].typeId != 1116 && actors[n].typeId != 1121) {
				if (actors[n].typeId == 1114) {
					if (npcImages[n] == null) {
						npcImages[n] = loadImage("Npc", 9);
					}
				} else if (actors[n].typeId != 1115 && actors[n].typeId != 1117 && actors[n].typeId != 1119) {
					if (actors[n].typeId != 1118 && actors[n].typeId != 1120 && actors[n].typeId != 1122) {
						npcImages[n] = loadImage("Npc", actors[n].typeId - 1000);
					} else if (npcImages[n] == null) {
						npcImages[n] = loadImage("Npc", 116);
					}
				} else if (npcImages[n] == null) {
					npcImages[n] = loadImage("Npc", 115);
				}
			} else if (npcImages[n] == null) {
				npcImages[n] = loadImage("Npc", 114);
			}
		}
		//事件记录每条28字节
		byte[] eventData = readResource("event.lst");
		int eventDataSize = resourceSize("event.lst", offset);
		int recordPos = 0;
		eventIndex = 0;
		// The scan keeps records whose first two shorts match the current map and area. mapEvents
		// holds 16, so at most 16 may match.
		for (; recordPos < eventDataSize; recordPos += 28) {
			if (readShort(eventData, recordPos) == gameState.mapId && readShort(eventData, recordPos + 2) == gameState.areaId) {
				mapEvents[eventIndex].reset();
				mapEvents[eventIndex] = readStatBlock(eventData, recordPos);
				eventIndex++;
			}
		}
	}

	void loadEvent() {
		int offset = 0;
		byte[] eventData = readResource("event.lst");
		resourceSize("event.lst", offset);
		// eventIndex is a record number; record 4 starts at byte 112.
		int recordPos = scriptState * 28;
		mapEvents[0].reset();
		mapEvents[0] = readStatBlock(eventData, recordPos);
		byte[] scriptData = readResource("script.lst");
		for (int n = 0; n < mapEvents[0].scriptCount; n++) {
			// Script records are also 28 bytes each. scripts holds 64, so scriptCount must not
			// exceed 64.
			int scriptRecordPos = mapEvents[0].scriptStart * 28 + n * 28;
			scripts[n] = readAnimData(scriptData, scriptRecordPos);
		}
		scriptPos = 0;
		scriptEnd = mapEvents[0].scriptCount;
		paused = false;
	}

	/**
	 * Returns fallback when the index is out of range.
	 */
	String getText(int index, String fallback) {
		try {
			fallback = gameTexts[index];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fallback;
	}

	void loadProfileTexts() {
		try {
			for (int row = 0; row < 24; row++) {
				for (int col = 0; col < 3; col++) {
					// A page is 72 strings, as 24 rows of 3. Page 1, row 0, column 0 reads
					// texts[35+200+72] = texts[307].
					textTable[row * 3 + col] = gameTexts[messageTextStart + customerSpeechOffset + stage * 72 + row * 3 + col];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//按宽度200折行
	void wrapText(int index) {
		try {
			messageCount = 0;
			// Callers pass indices without messageTextStart; 35 is added here.
			String source = gameTexts[index + messageTextStart];
			String rest = source;
			while (true) {
				// The line is cut before the character whose width reaches 200. Past 16 lines the
				// array throws; the exception is caught and the lines so far are kept.
				if (Font.getDefaultFont().stringWidth(rest) <= 200) {
					messageLines[messageCount] = rest;
					messageCount++;
					return;
				}
				int length = rest.length();
				for (int end = 1; end <= length; end++) {
					if (Font.getDefaultFont().substringWidth(rest, 0, end) >= 200) {
						messageLines[messageCount] = rest.substring(0, end - 1);
						messageCount++;
						rest = rest.substring(end - 1, length);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void wrapTextWidth(int index, int maxWidth) {
		try {
			messageCount = 0;
			String source = gameTexts[index + messageTextStart];
			String rest = source;
			while (true) {
				if (Font.getDefaultFont().stringWidth(rest) <= maxWidth) {
					messageLines[messageCount] = rest;
					messageCount++;
					return;
				}
				int length = rest.length();
				for (int end = 1; end <= length; end++) {
					if (Font.getDefaultFont().substringWidth(rest, 0, end) >= maxWidth) {
						messageLines[messageCount] = rest.substring(0, end - 1);
						messageCount++;
						rest = rest.substring(end - 1, length);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//最多折成8行
	void wrapMessage(int index) {
		try {
			choiceCount = 0;
			String source = gameTexts[index + messageTextStart];
			String rest = source;
			// Stops after 8 lines, and any remaining text is dropped.
			while (choiceCount <= 7) {
				if (Font.getDefaultFont().stringWidth(rest) <= 200) {
					infoLines[choiceCount] = rest;
					choiceCount++;
					break;
				}
				int length = rest.length();
				for (int end = 1; end <= length; end++) {
					if (Font.getDefaultFont().substringWidth(rest, 0, end) >= 200) {
						infoLines[choiceCount] = rest.substring(0, end - 1);
						choiceCount++;
						rest = rest.substring(end - 1, length);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void loadItemData() {
		byte[] itemData = readResource("item.dat");
		if (itemNames == null) {
			itemNames = new ItemNames();
		}
		//物品记录每条28字节
		for (int n = 0; n < itemTypeCount; n++) {
			itemTable[n] = readSpriteHeader(itemData, 28 * n);
			// itemFlags needs a value for each of the 312 items.
			itemTable[n].name = itemNames.names[n];
			// Items 306 to 311 get fixed stats that replace the ones read from item.dat.
			switch (n) {
				case 306:
					itemTable[n].vitalityBonus = 40;
					itemTable[n].fameBonus = 60;
					itemTable[n].popularityBonus = 80;
					break;
				case 307:
					itemTable[n].vitalityBonus = 80;
					itemTable[n].fameBonus = 60;
					itemTable[n].popularityBonus = 40;
					break;
				case 308:
					itemTable[n].vitalityBonus = 60;
					itemTable[n].fameBonus = 40;
					itemTable[n].popularityBonus = 80;
					break;
				case 309:
					itemTable[n].vitalityBonus = 99;
					itemTable[n].fameBonus = 99;
					itemTable[n].popularityBonus = 99;
					break;
				case 310:
					itemTable[n].vitalityBonus = 99;
					itemTable[n].fameBonus = 99;
					itemTable[n].popularityBonus = 99;
					break;
				case 311:
					itemTable[n].vitalityBonus = 99;
					itemTable[n].fameBonus = 99;
					itemTable[n].popularityBonus = 99;
					break;
				default:
					break;
			}
		}
		//任务记录每条40字节
		byte[] questData = readResource("quest.dat");
		for (int n = 0; n < questCount; n++) {
			quests[n] = readCounters(questData, 40 * n);
			// Quest 335 always starts with state 0, whatever the file holds.
			if (n == 335) {
				quests[n].mainOrSide = 0;
			}
		}
	}

	void clearMessageLines() {
		for (int n = 0; n < 8; n++) {
			// Lines are set to empty strings, not null.
			infoLines[n] = "";
		}
	}
	void showItemInfo(int slot) {

		if (slot < 0)
			return;

		infoLines[3] = "";

		// Ids are split by range. 0-49 take text entry 26 + category, 50-179 take their own entry
		// and 180-323 build bonus lines.
		if (slot >= 0 && slot < 50) {

			wrapMessage(26 + itemTable[slot].category);

		} else if (slot >= 50 && slot < 180) {

			wrapMessage(slot);

			// Ids 171-175 are the same range loadSlot treats as pets.
			if (slot >= 171 && slot <= 175) {

				infoLines[3] = "[宠物]";

			}

		} else if (slot >= 180 && slot < 324) {

			infoLines[0] = "";

			// Only positive bonuses are listed, always in the order 活, 名, 人. The chain covers
			// every combination.
			if (itemTable[slot].vitalityBonus > 0 && itemTable[slot].fameBonus > 0 && itemTable[slot].popularityBonus > 0) {

				infoLines[0] = "活+" + itemTable[slot].vitalityBonus + ",名+" + itemTable[slot].fameBonus + ",人+"
						+ itemTable[slot].popularityBonus;

			} else if (itemTable[slot].vitalityBonus > 0 && itemTable[slot].fameBonus > 0) {

				infoLines[0] = "活+" + itemTable[slot].vitalityBonus + ",名+" + itemTable[slot].fameBonus;

			} else if (itemTable[slot].vitalityBonus > 0 && itemTable[slot].popularityBonus > 0) {

				infoLines[0] = "活+" + itemTable[slot].vitalityBonus + ",人+" + itemTable[slot].popularityBonus;

			} else if (itemTable[slot].fameBonus > 0 && itemTable[slot].popularityBonus > 0) {

				infoLines[0] = "名+" + itemTable[slot].fameBonus + ",人+" + itemTable[slot].popularityBonus;

			} else if (itemTable[slot].vitalityBonus > 0) {

				infoLines[0] = "活+" + itemTable[slot].vitalityBonus;

			} else if (itemTable[slot].fameBonus > 0) {

				infoLines[0] = "名+" + itemTable[slot].fameBonus;

			} else if (itemTable[slot].popularityBonus > 0) {

				infoLines[0] = "人+" + itemTable[slot].popularityBonus;

			}

			infoLines[1] = "";

			// Only keepType 0, 1 and 2 are matched; any other value shows the 魅 label.
			if (itemTable[slot].charm == 0) {

				infoLines[1] = "保管时：体+" + itemTable[slot].duration;

			} else if (itemTable[slot].charm == 1) {

				infoLines[1] = "保管时：智+" + itemTable[slot].duration;

			} else if (itemTable[slot].charm == 2) {

				infoLines[1] = "保管时：耐+" + itemTable[slot].duration;

			} else {

				infoLines[1] = "保管时：魅+" + itemTable[slot].duration;

			}

			infoLines[3] = "";
			if (itemTable[slot].category == 1) {

				infoLines[3] = "[衣]";

			}
			if (itemTable[slot].category == 2) {

				infoLines[3] = "[包]";

			}
			if (itemTable[slot].category == 3) {

				infoLines[3] = "[鞋]";

			}

			choiceCount = 2;

		}

		infoLines[2] = "";

		// This runs for every range, so slot must be below the itemTable length.
		infoLines[2] = itemTable[slot].name;

	}

	void wrapText(String string, int width) {

		lineCount = 0;

		try {

			int w = width;
			int off = 0;

			String str = string;

			// This is a greedy wrap. It cuts before the first prefix whose width reaches width, so
			// each stored line stays narrower than it. labels2 holds 16 lines; more throws, and
			// the catch leaves lineCount at the lines stored so far.
			while ((Font.getDefaultFont().stringWidth(str)) > w) {

				int len = str.length();

				for (int index = 1; index <= len; index++) {

					if (Font.getDefaultFont().substringWidth(str, off, index) >= w) {

						labels2[lineCount] = str.substring(0, index - 1);
						lineCount++;

						str = str.substring(index - 1, len);

						break;
					}

				}
			}

			labels2[lineCount] = str;
			lineCount++;

			str = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void loadDialog(int id, int width) {


		try {
			byte[] data = readResource("script.res");

			// each entry of the index: 4-byte offset followed by a 2-byte length
			int start = readInt(data, id * 6);

			// Each index entry is 6 bytes, so id 3 reads its offset at byte 18 and its length at
			// byte 22.
			int len = readShort(data, id * 6 + 4);

			byte[] temp2 = new byte[len];

			// Entry 0 alone starts one byte later. After trim it also loses its first two
			// characters and its last one.
			if (id == 0)
				start++;

			System.arraycopy(data, start, temp2, 0, temp2.length);

			lineCount = 0;

			String str5 = new String(temp2, "UTF-8").trim();

			System.out.println("dialogId=="+id);

			if(id == 0)
			     str5=str5.substring(2, str5.length()-1);

			int w = width;
			int off = 0;

			String str = str5;

			while ((Font.getDefaultFont().stringWidth(str)) > w) {

				int len2 = str.length();

				for (int index = 1; index <= len2; index++) {

					if (Font.getDefaultFont().substringWidth(str, off, index) >= w) {

						labels2[lineCount] = str.substring(0, index - 1);
						lineCount++;

						str = str.substring(index - 1, len2);

						break;
					}

				}
			}

			labels2[lineCount] = str;
			lineCount++;

			str = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Image[] loadImages(String name, Image[] list) {

		int n;

		if (list == effectImages2) {

			// The effect list loads only costTable[stage] images, so stage 1 loads 8. stage must
			// be 0-6.
			n = costTable2[stage];

		} else {

			n = list.length;

		}

		for (int i = 0; i < n; ++i) {

			if ((name.equals("GI") && i == 4) || (name.equals("PopMenu") && i == 1))
				; // these images are not loaded

			else {

				try {
					// Images already loaded are kept. A failed load leaves null and the loop goes
					// on.
					if (list[i] == null) {

						list[i] = Image.createImage("/image/" + name + "/" + i + ".png");

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return list;
	}

	Image loadImage(String string, int i) {

		Image ib = null;

		try {

			ib = Image.createImage("/image/" + string + "/" + i + ".png");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ib;
	}

	void loadItemImages() {

		for (int i = 0; i < 20; i++) {

			int itemType = 0;

			for (itemType = 0; itemType < cardCount; itemType++) {

				// Each image sheet serves 15 image groups, so group 37 uses sheet 2. Only sheets
				// needed by itemOrder[0..cardCount) are loaded.
				if (itemTable[itemOrder[itemType]].iconTile / 15 == i)
					break;

			}

			if (itemType < cardCount && itemImages[i] == null) {

				try {
					itemImages[i] = Image.createImage("/image/item/" + i + ".png");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	void loadOwnedItemImages() {

		for (int i = 0; i < 20; i++) {

			if (itemImages[i] == null && hasItemInCategory(i)) {

				try {
					itemImages[i] = Image.createImage("/image/item/" + i + ".png");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * Looks in slots, the four equipped entries (0 means empty), ownedIds and luxury counts.
	 * Returns true at the first item whose sheet matches.
	 */
	boolean hasItemInCategory(int category) {

		for (int i = 0; i < gameState.bagCount; i++) {

			int itemId = gameState.bag[i].itemId;

			if (itemTable[itemId].iconTile / 15 == category) {

				return true;

			}

		}

		for (int i = 0; i < 4; i++) {

			int itemId = gameState.equipment[i].itemId;

			if (itemId > 0 && itemTable[itemId].iconTile / 15 == category) {

				return true;

			}

		}

		for (int i = 0; i < gameState.fittingCount; i++) {

			int itemId = gameState.fittingIds[i];

			if (itemTable[itemId].iconTile / 15 == category) {

				return true;

			}

		}

		for (int i = 0; i < 0 + 135; i++) {

			// 135 counters cover ids luxuryBase through luxuryBase + 134.
			if (gameState.outfitStates[i] > 0 && itemTable[firstClothingItemId + i].iconTile / 15 == category) {

				return true;

			}

		}

		return false;

	}

	void clearItemImages() {

		for (int i = 0; i < 20; i++) {

			itemImages[i] = null;

		}

	}

	void removeItems(int itemId, int amount) {

		while (amount > 0) {

			int j;

			// The scan runs from the last slot down, so shifting later slots left never moves an
			// unscanned slot. The loop has no break, so j always ends at -1 and the outer while
			// makes only one pass. Any amount beyond what is held is dropped.
			for (j = gameState.bagCount - 1; j >= 0; j--) {

				if (gameState.bag[j].itemId == itemId) {

					if (amount >= gameState.bag[j].count) {

						amount -= gameState.bag[j].count;

						for (int k = j; k < gameState.bagCount - 1; k++) {

							gameState.bag[k].itemId = gameState.bag[k + 1].itemId;

							gameState.bag[k].count = gameState.bag[k + 1].count;

						}

						gameState.bag[gameState.bagCount - 1].itemId = -1;

						gameState.bag[gameState.bagCount - 1].count = 0;

						gameState.bagCount--;

					} else {

						// Only part of this stack is taken. amount becomes 0, and the rest of the
						// scan changes nothing.
						gameState.bag[j].count -= amount;

						amount = 0;

					}

				}

			}

			if (j < 0) {

				break;

			}

		}

	}

	int countItem(int itemId) {

		int amount = 0;

		// Ids 50-159 are unique, so they count as 0 or 1. Other ids add up their stack sizes.
		if (itemId >= 50 && itemId < 50 + 110) {

			for (int i = 0; i < gameState.fittingCount; i++) {

				if (gameState.fittingIds[i] == itemId) {

					amount = 1;

					break;

				}

			}

		} else {

			for (int i = 0; i < gameState.bagCount; i++) {

				if (gameState.bag[i].itemId == itemId) {

					amount += gameState.bag[i].count;

				}

			}

			if (itemId >= firstClothingItemId) {

				// A luxury counter of exactly 1 adds one more to the stacks.
				if(gameState.outfitStates[itemId - firstClothingItemId] == 1)
				   amount++;

			}

		}

		return amount;

	}

	/**
	 * The index points into ownedIds for ids 50-159 and into slots otherwise. The caller must know
	 * which array it refers to. Returns -1 when nothing matches.
	 */
	int findItemSlot(int itemId) {

		if (itemId >= 50 && itemId < 50 + 110) {

			for (int i = 0; i < gameState.fittingCount; i++) {

				if (gameState.fittingIds[i] == itemId) {

					return i;

				}

			}

		} else {

			for (int i = 0; i < gameState.bagCount; i++) {

				if (gameState.bag[i].itemId == itemId) {

					return i;

				}

			}

		}

		return -1;

	}

	void filterByKind(int category) {

		cardCount = 0;

		for (int i = 0; i < gameState.bagCount; i++) {

			if (gameState.bag[i].itemId >= 171
					&& itemTable[gameState.bag[i].itemId].category == category) {

				itemOrder[cardCount] = gameState.bag[i].itemId;

				actionTargets[cardCount] = i;

				cardCount++;

			}

		}

	}

	void filterByMode() {

		cardCount = 0;

		// A filterValue of 0 or below turns off the category filter. Type 0 lists ids 50-159 in
		// the zone. Type 1 lists ids i * 5 + zone, so zone 2 gives 2, 7, ... 42. Type 2 lists ids
		// luxuryBase + 3 to luxuryBase + 62. Type 3 lists ids 160-169.
		if (actionType == 0) {

			for (int i = 0; i < 0 + 110; i++) {

				if (gameState.cityIndex == itemTable[50 + i].shopCity
						&& (filterValue <= 0 || itemTable[50 + i].category == filterValue)) {

					itemOrder[cardCount] = 50 + i;

					cardCount++;

				}

			}

		} else if (actionType == 1) {

			for (int i = 0; i < 0 + 9; i++) {

				if ((filterValue <= 0 || filterValue == itemTable[i * 5 + gameState.cityIndex].category)) {

					itemOrder[cardCount] = i * 5 + gameState.cityIndex;

					cardCount++;

				}

			}

		} else if (actionType == 2) {

			for (int i = 0; i < 60; i++) {

				if ((filterValue <= 0 || itemTable[firstClothingItemId + i + 3].category == filterValue)
						&& itemTable[firstClothingItemId + i + 3].shopCity == gameState.cityIndex) {

					itemOrder[cardCount] = firstClothingItemId + i + 3;

					cardCount++;

				}

			}

		} else if (actionType == 3) {

			for (int i = 0; i < 0 + 10; i++) {

				if (itemTable[50 + 110 + i].shopCity == gameState.cityIndex) {

					itemOrder[cardCount] = 50 + 110 + i;

					cardCount++;

				}

			}

		}

	}

	void filterAll() {

		cardCount = 0;

		// These are held-item counterparts of filterByMode. actionTargets keeps the ownedIds index
		// for type 0 and the slots index for the other types.
		if (actionType == 0) {

			for (int i = 0; i < 0 + 110; i++) {

				if (filterValue <= 0 || itemTable[50 + i].category == filterValue) {

					int idx = findItemSlot(50 + i);

					if (idx >= 0) {

						itemOrder[cardCount] = 50 + i;

						actionTargets[cardCount] = idx;

						cardCount++;

					}

				}

			}

		} else if (actionType == 1) {

			for (int i = 0; i < gameState.bagCount; i++) {

				// Below 45 with id % 5 == zone matches the ids filterByMode lists for type 1.
				if (gameState.bag[i].itemId < 45
						&& gameState.bag[i].itemId % 5 == gameState.cityIndex
						&& (filterValue <= 0 || filterValue == itemTable[gameState.bag[i].itemId].category)) {

					itemOrder[cardCount] = gameState.bag[i].itemId;

					actionTargets[cardCount] = i;

					cardCount++;

				}

			}

		} else if (actionType == 2) {

			for (int i = 0; i < gameState.bagCount; i++) {

				if (gameState.bag[i].itemId >= firstClothingItemId
						&& (filterValue <= 0 || filterValue == itemTable[gameState.bag[i].itemId].category)) {

					itemOrder[cardCount] = gameState.bag[i].itemId;

					actionTargets[cardCount] = i;

					cardCount++;

				}

			}

		} else if (actionType == 3) {

			for (int i = 0; i < gameState.bagCount; i++) {

				if (gameState.bag[i].itemId >= 50 + 110 && gameState.bag[i].itemId < 50 + 110 + 10) {

					itemOrder[cardCount] = gameState.bag[i].itemId;

					actionTargets[cardCount] = i;

					cardCount++;

				}

			}

		} else if (actionType == 4) {

			for (int i = 0; i < gameState.bagCount; i++) {

				itemOrder[cardCount] = gameState.bag[i].itemId;

				actionTargets[cardCount] = i;

				cardCount++;

			}

		}

	}

	void loadDayParams() {

		byte[] data = readResource("param.dat");

		// param.dat has 25 records of 24 bytes per stage, so stage 1, day 3 reads at (25 + 3) * 24
		// = 672. customer.dat is indexed by day only.
		battleStats = readTileInfo(data, (stage * 25 + bonusTimer) * 24);

		data = readResource("customer.dat");

		for (int i = 0; i < customerData.length; i++) {

			customerData[i] = data[bonusTimer * 24 + i];

		}

	}

	void loadConfig() {

		boolean fl = false;
		RecordStore rs = null;
		byte[] b = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		int[] data = new int[34];

		try {

			rs = RecordStore.openRecordStore("luxury.cfg", true);

			if (rs.getNumRecords() > 0) {

				b = rs.getRecord(1);

				bais = new ByteArrayInputStream(b);

				dis = new DataInputStream(bais);

				b = new byte[dis.available()];

				dis.read(b, 0, dis.available());

				// The record is 34 big-endian ints (136 bytes), in the order saveConfig writes
				// them. A shorter record throws before any field is assigned, and the catch drops
				// the error silently.
				for (int i = 0; i < 34; i++) {

					byte[] b2 = new byte[4];
					System.arraycopy(b, i * 4, b2, 0, 4);

					int x = bytesToInt(b2);

					data[i] = x;

				}

				config.soundVolume = data[0];

				config.cols = data[1];

				config.frameDelay = data[2];

				config.seed = data[3];

				config.bits = data[4];

				config.cursor = data[5];

				for (int i = 0; i < 7; i++) {

					config.unlockedModes[i] = data[6 + i];

				}

				for (int i = 0; i < 21; i++) {

					config.highScores[i] = data[13 + i];

				}

				dis.close();

				bais.close();

			}
			else {
				// On first run only these fields get defaults; mp, unlocks and flags keep their
				// current values. The save creates record 1 so the next launch reads it back.
				config.soundVolume = 4;

				config.cols = 1;

				config.frameDelay = 50;

				config.cursor = 0;

				config.bits = 0;

				saveConfig();
				fl = true;
			}

			int len = 0;

			len = stringWidth("开发者林晓雨");

			popupWidth = (len / 10);

			len = stringWidth(" !?.05OK  ");

			popupHeight = (len / 10);

		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}

	}

    public byte[] intToBytes(int value) {

        byte[] src = new byte[4];
        // The most significant byte goes first, so 300 becomes {0, 0, 1, 44}.
        src[0] = (byte) ((value>>24) & 0xFF);
        src[1] = (byte) ((value>>16) & 0xFF);
        src[2] = (byte) ((value>>8)  & 0xFF);
        src[3] = (byte) ((value)     & 0xFF);
        return src;

    }

    public int bytesToInt(byte[] src) {

        int value=0;
        // This is big-endian, the inverse of intToBytes. The masks cancel the sign extension of
        // each byte, so {0, 0, 1, 44} gives 300.
        value = ((src[0]  << 24)&0xFF000000)
               |((src[1]  << 16)&0x00FF0000)
               |((src[2]  << 8) &0x0000FF00)
               |((src[3]        &0x000000FF));
        return value;

     }

	void saveConfig() {

		// This order is the record layout. 0-5 are scalars, 6-12 are unlocks[0..6] and 13-33 are
		// flags[0..20]. loadConfig must map the same indices.
		int[] data = new int[] { config.soundVolume, config.cols, config.frameDelay, config.seed, config.bits, config.cursor,
				config.unlockedModes[0], config.unlockedModes[1], config.unlockedModes[2], config.unlockedModes[3], config.unlockedModes[4],
				config.unlockedModes[5], config.unlockedModes[6], config.highScores[0], config.highScores[1], config.highScores[2],
				config.highScores[3], config.highScores[4], config.highScores[5], config.highScores[6], config.highScores[7],
				config.highScores[8], config.highScores[9], config.highScores[10], config.highScores[11], config.highScores[12],
				config.highScores[13], config.highScores[14], config.highScores[15], config.highScores[16], config.highScores[17],
				config.highScores[18], config.highScores[19], config.highScores[20] };

		RecordStore rs = null;

		byte[] b = null;

		byte[] b2 = null;

		try {

			rs = RecordStore.openRecordStore("luxury.cfg", true);

			b = new byte[34 * 4];

			for (int i = 0; i < 34; i++) {

				b2 = new byte[4];

				System.arraycopy(intToBytes(data[i]), 0, b, i * 4, 4);
			}

			// Record 1 is the first record added to a fresh store. Later saves overwrite it
			// instead of appending.
			if (rs.getNumRecords() > 0) {

				rs.setRecord(1, b, 0, b.length);

			} else {

				rs.addRecord(b, 0, b.length);

			}

			rs.closeRecordStore();

		} catch (Exception e) {
		}

	}

	void loadSaves() {

		GameState p2 = new GameState();

		savedCount = 0;

		// There are three slots, luxury0.sav to luxury2.sav. panels[i] must already exist. An
		// empty store sets owner 0 to mark the slot free, and a failing slot is skipped silently.
		for (int i = 0; i < 3; i++) {

			RecordStore rs = null;

			try {

				byte[] b = null;

				ByteArrayInputStream bais = null;

				DataInputStream dis = null;

				rs = RecordStore.openRecordStore("luxury" + i + ".sav", true);

				if (rs.getNumRecords() > 0) {

					b = rs.getRecord(1);

					bais = new ByteArrayInputStream(b);

					dis = new DataInputStream(bais);

					b = new byte[dis.available()];

					dis.read(b, 0, dis.available());

					p2 = readSaveData(b);

					saveSummaries[i].heroLevel = p2.heroLevel;
					saveSummaries[i].cityIndex = p2.cityIndex;
					saveSummaries[i].month = p2.month;
					saveSummaries[i].day = p2.day;
					saveSummaries[i].outfitIndex = p2.outfitIndex;
					saveSummaries[i].goldCoins = p2.goldCoins;

					savedCount++;

					dis.close();

					bais.close();

				} else {

					saveSummaries[i].heroLevel = 0;

				}

			} catch (Exception e) {
			} finally {
				closeStore(rs);
			}

		}

	}

	void loadSlot(int slot) {

		String name = "luxury" + slot + ".sav";

		byte[] b = null;

		ByteArrayInputStream bais = null;

		DataInputStream dis = null;

		RecordStore rs = null;

		try {

			rs = RecordStore.openRecordStore(name, true);

			if (rs.getNumRecords() > 0) {

				b = rs.getRecord(1);

				bais = new ByteArrayInputStream(b);

				dis = new DataInputStream(bais);

				b = new byte[dis.available()];

				dis.read(b, 0, dis.available());

				gameState = readSaveData(b);

				// Equipped slot 3 holding id 171-175 means a pet, with image and posX 0-4.
				if (gameState.equipment[3].itemId >= 171
						&& gameState.equipment[3].itemId <= 171 + 4) {

					petImage = loadImage("Pet", gameState.equipment[3].itemId - 171);

					petActor.state = actorStanding;

					petActor.dir = (short) gameState.facing;

					petActor.frame = 0;

					petActor.typeId = (short) (gameState.equipment[3].itemId - 171);

					petActor.y = (short) gameState.posY;

					// Facing DIR_UP2 or DIR_DOWN2 puts the pet 20 below the hero's x; any other
					// facing puts it 20 above.
					if (gameState.facing == faceRight || gameState.facing == faceDown) {

						petActor.x = (short) (gameState.posX - 20);

					} else {

						petActor.x = (short) (gameState.posX + 20);
					}

				} else {

					petActor.state = actorAbsent;

				}

				dis.close();

				bais.close();

			}

		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}

	}

	void closeStore(RecordStore rs) {
		// A store that failed to open is null. A failed close is ignored, as the loads ignore
		// their own errors.
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	void saveSlot(int slot) {

		String name = "luxury" + slot + ".sav";

		RecordStore rs = null;

		try {

			rs = RecordStore.openRecordStore(name, true);

			itemCount = 0;

			byte[] bs = serializeSave(gameState);

			if (rs.getNumRecords() > 0) {

				rs.setRecord(1, bs, 0, bs.length);

			} else {

				rs.addRecord(bs, 0, bs.length);

			}

			rs.closeRecordStore();

		} catch (Exception e) {
		}

	}

    int max(int a, int b) {
		if (a > b) {
			return a;
		}
		return b;
	}

    int min(int a, int b) {
		if (a > b) {
			return b;
		}
		return a;
	}

    // approximate distance between two points
    int manhattanDistance(int x1, int y1, int x2, int y2) {

		int dx = absValue(x2 - x1);

		int dy = absValue(y2 - y1);

		int mi;

		if (dx > dy) {

			mi = dy;

		} else {

			mi = dx;

		}

		// Scales the smaller leg by about 5/8 (1/2 + 1/4 - 1/8) instead of adding it in full. For
		// dx = 8, dy = 8 that gives 16 - 4 - 2 + 1 = 11, against 16 for the plain sum.
		return dx + dy - mi / 2 - mi / 4 + mi / 8;

	}

    int findTableIndex(int value) {

        for (int i = 0; i < 89; i++) {

            // Returns the first i with growthTable[i] <= value < growthTable[i + 1]. It reads up
            // to growthTable[89]. A value outside every bracket, including one below
            // growthTable[0], returns 90.
            if (value >= growthTable[i] && value < growthTable[i + 1]) {

                return i;

            }

        }

        return 90;

    }
    // angle in degrees from (x1, y1) to (x2, y2), with the y axis pointing down
    int angleBetween(int x1, int y1, int x2, int y2) {
        // Slopes are passed to scaleAngle scaled by 1000 and truncated, so dx 10, dy -10 passes
        // 1000. With y pointing down, a negative dy gives angles between 0 and 180.
        int angle = 0;
        int dx = x2-x1;
        int dy = y2-y1;
        if(dx>0){
            if(dy<0){
				angle = findTableIndex(-1000*dy/dx);
            }
            else if(dy>0){
                angle = 360-findTableIndex(1000*dy/dx);
            }
            else if(dy==0){
                angle = 0;
            }
        }
        else if(dx==0){
            // Coincident points, where dx and dy are both 0, fall to the else branch and give 270.
            if(dy<0)
                angle = 90;
            else
                angle = 270;
        }
        else {
            if (dy<0) {
                angle = 180-findTableIndex(1000*dy/dx );
            }
            else if (dy > 0) {
                angle = 180+findTableIndex(-1000*dy/dx);
            }
            else if (dy==0) {
                angle = 180;
            }
        }


        return angle;
    }

    int quantizeAngle8(int angle) {

        // Adding 360 keeps inputs down to -360 non-negative, and +23 centres sector 0 on 0
        // degrees. For example, 21 maps to 0, 22 maps to 1 and 350 maps to 0. The result is 0..7.
        return (0 + angle + 360 + 23) % 360 / 45;
    }

    int quantizeAngle4(int angle) {

        // The +45 offset makes sector 0 cover 315..44 degrees. The result is 0..3.
        return (0 + angle + 360 + 45) % 360 / 90;
    }

    int oppositeAngle(int angle) {
        return (angle + 180) % 360;
    }

    int cosScaled(int angle, int radius) {
        // Normalises only angles from -360 upward. After this step every easeTable index stays
        // within 0..90. Results are radius * table / 1000 with +500 rounding.
        angle = (angle + 360) % 360;
        if (angle <= 90) {
            return (radius * easeTable[90 - angle] + 500) / 1000;
        } else if (angle <= 180) {
            return -(radius * easeTable[90 - (180 - angle)] + 500) / 1000;
        } else if (angle <= 270) {
            return -(radius * easeTable[90 - (angle - 180)] + 500) / 1000;
        } else {
            return (radius * easeTable[90 - (360 - angle)] + 500) / 1000;
        }
    }

    int sinScaled(int angle, int radius) {
        angle = (angle + 360) % 360;
        if (angle <= 90) {
            // Angles 0..180 yield a negative value, which matches the down-pointing y axis used by
            // angleBetween.
            return -(radius * easeTable[angle] + 500) / 1000;
        } else if (angle <= 180) {
            return -(radius * easeTable[180 - angle] + 500) / 1000;
        } else if (angle <= 270) {
            return (radius * easeTable[angle - 180] + 500) / 1000;
        } else {
            return (radius * easeTable[360 - angle] + 500) / 1000;
        }
    }

    int randomRange(int min, int max) {
        if (min >= max) {
            return min;
        }
        // Both ends are inclusive. An empty or single-value range returns min without consuming a
        // random number.
        return min + nextRandom(max - min + 1);
    }

    boolean chancePercent(int percent) {
        // A percent of 0 or less never succeeds and 100 or more always does.
        if (nextRandom(100) < percent) {
            return true;
        }
        return false;
    }

    // linear congruential generator with a 15-bit output
    int nextRandom(int bound) {
        // A bound of 0 or 1 returns 0 without advancing the seed, so such calls do not shift later
        // random numbers.
        if (bound <= 1) {
            return 0;
        }
        randSeed = 214013L * randSeed + 2531011L;
		// Output is 15 bits (0..32767) reduced modulo bound, so a bound above 32768 can never
		// reach its upper values.
		return (int) ((randSeed >> 16) & 0x7fff) % bound;
    }

    int absValue(int v) {
        if (v < 0) {
            return -v;
        }
        return v;
    }

    int readInt(byte[] bytes, int offset) {
        // Reads four bytes in little-endian order. writeInt is its inverse.
        return (bytes[offset + 3] & 255) << 24 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 1] & 255) << 8 | bytes[offset] & 255;
    }

    short readShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset + 1] & 255) << 8 | bytes[offset] & 255);
    }

    void writeShort(byte[] bytes, int offset, short value) {
        bytes[offset + 1] = (byte) ((value & 65280) >> 8);
        bytes[offset] = (byte) (value & 255);
    }

    void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset + 3] = (byte) ((value & -16777216) >> 24);
        bytes[offset + 2] = (byte) ((value & 16711680) >> 16);
        bytes[offset + 1] = (byte) ((value & 65280) >> 8);
        bytes[offset] = (byte) (value & 255);
    }

    /**
     * Writes in big-endian order, unlike writeInt, so readInt cannot read it back.
     */
    void writeIntBigEndian(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) ((value & -16777216) >> 24);
        bytes[offset + 1] = (byte) ((value & 16711680) >> 16);
        bytes[offset + 2] = (byte) ((value & 65280) >> 8);
        bytes[offset + 3] = (byte) (value & 255);
    }

    void ignoreValues(int a, int b) {
    }

    int tickMod(int bound) {
        if (config.seed == 100 || config.seed == 120) {
            // In modes 100 and 120 the value advances once every three ticks instead of every
            // tick.
            return (int) elapsedTicks / 3 % bound;
        }
        return (int) elapsedTicks % bound;
    }

    int digitCount(int value) {
        // Negative values skip the loop and return 0.
        if (value == 0) {
            return 1;
        }
        int rest = value;
        int count = 0;
        while (rest > 0) {
            rest /= 10;
            count++;
        }
        return count;
    }

    int imageWidth(Image image) {
        return image.getWidth();
    }

    int imageHeight(Image image) {
        return image.getHeight();
    }

	void buyItems() {
        // Closes the quantity prompt before any outcome message pushes the restored screen again.
        screenId = popScreen(true);
		// Total price is the unit price times fadeStep, which holds the quantity here. It is
		// checked against gold when actionType is below 2 and against gems otherwise.
		int price = itemTable[itemOrder[pageOffset + cursorIndex]].price * fadeStep;
        if (actionType < 2 && gameState.money < price) {
            showMessage(21, false);
        } else if (actionType >= 2 && gameState.goldCoins < price) {
            showMessage(23, false);
        } else if (gameState.jobRank < itemTable[itemOrder[pageOffset + cursorIndex]].requiredLevel) {
            showMessage(41, false);
        } else {
            if (actionType >= 1) {
				int discount = 0;
				int discountIndex = -1;
				if (actionType != 2) {
                    // Only the first matching stack below 10 is topped up. When actionType is 2
                    // this merge is skipped and every unit goes into new stacks.
                    for (int idx = 0; idx < gameState.bagCount; idx++) {
						if (itemOrder[pageOffset + cursorIndex] == gameState.bag[idx].itemId && gameState.bag[idx].count < 10) {
                            discount += 10 - gameState.bag[idx].count;
							discountIndex = idx;
                            break;
                        }
                    }
                }
				// Bag capacity is barSpacing plus one slot per 20 capacityBonus. Each free slot
				// holds a stack of 10, and the room left in the first partial stack is added. For
				// example, barSpacing 24, capacityBonus 40 and bagCount 20 give (24 + 2 - 20) * 10
				// = 60 units plus that room.
				int limit = discount + (baseBagCapacity + gameState.endurance / 20 - gameState.bagCount) * 10;
				if (fadeStep > limit) {
                    showMessage(22, false);
                    return;
                }
				if (actionType == 1) {
					gameState.money -= price;
                } else {
					gameState.goldCoins -= price;
                }
				if (discountIndex >= 0) {
					if (fadeStep > 10 - gameState.bag[discountIndex].count) {
						fadeStep -= 10 - gameState.bag[discountIndex].count;
						gameState.bag[discountIndex].count = 10;
                    } else {
						gameState.bag[discountIndex].count += (short) fadeStep;
						fadeStep = 0;
                    }
                }
				while (fadeStep > 0) {
					if (fadeStep >= 10) {
						gameState.bag[gameState.bagCount].itemId = itemOrder[pageOffset + cursorIndex];
						gameState.bag[gameState.bagCount].count = 10;
						gameState.bagCount++;
						fadeStep -= 10;
                    } else {
						gameState.bag[gameState.bagCount].itemId = itemOrder[pageOffset + cursorIndex];
						gameState.bag[gameState.bagCount].count = (short) fadeStep;
						gameState.bagCount++;
						fadeStep = 0;
                        break;
                    }
                }
				// Ids at or above clothingItemStart have an entry in itemFlags at id - clothingItemStart. A flag of 0
				// becomes 2 and is never lowered here.
				if (itemOrder[pageOffset + cursorIndex] >= firstClothingItemId) {
					int index = itemOrder[pageOffset + cursorIndex] - firstClothingItemId;
                    if (gameState.outfitStates[index] == 0) {
                        gameState.outfitStates[index] = 2;
                    }
					int itemId = itemOrder[pageOffset + cursorIndex];
                    checkCollectionTasks();
                }
                checkPurchaseTasks();
            } else {
                // The slot list holds at most 128 entries.
                if (gameState.fittingCount == 128) {
                    showMessage(23, false);
                    return;
                }
				gameState.money -= price;
				gameState.fittingIds[gameState.fittingCount] = itemOrder[pageOffset + cursorIndex];
				gameState.fittingCount++;
                checkMealTasks();
            }
            checkLevelTasks();
            showMessage(47, false);
        }
    }

	void sellItems() {
		// The unit price is halved before multiplying, so an odd price loses the remainder on
		// every unit. For example, 15 / 2 * 3 refunds 21.
		int refund = itemTable[itemOrder[pageOffset + cursorIndex]].price / 2 * fadeStep;
		// Ids below clothingItemStart - 20 refund gold and higher ids refund gems.
		if (itemOrder[pageOffset + cursorIndex] < firstClothingItemId - 20) {
			gameState.money += refund;
        } else {
			gameState.goldCoins += refund;
        }
        checkLevelTasks();
        if (actionType == 0) {
			// Removes the slot at the position recorded for this list entry and shifts the later
			// slots left, then marks the freed last slot with -1.
			for (int j = actionTargets[pageOffset + cursorIndex]; j < gameState.fittingCount - 1; j++) {
				gameState.fittingIds[j] = gameState.fittingIds[j + 1];
            }
			gameState.fittingIds[gameState.fittingCount - 1] = -1;
            gameState.fittingCount--;
            checkMealTasks();
        } else {
			if (itemOrder[pageOffset + cursorIndex] >= firstClothingItemId) {
				int customIdx = itemOrder[pageOffset + cursorIndex] - firstClothingItemId;
                if (gameState.outfitStates[customIdx] == 0) {
                    gameState.outfitStates[customIdx] = 2;
                }
				int itemId = itemOrder[pageOffset + cursorIndex];
                checkCollectionTasks();
            }
			removeItems(itemOrder[pageOffset + cursorIndex], fadeStep);
            checkPurchaseTasks();
        }
        filterAll();
        if (cardCount > 0) {
			showItemInfo(itemOrder[pageOffset + cursorIndex]);
        } else {
            clearMessageLines();
        }
        screenId = popScreen(true);
        showMessage(49, false);
    }

    void finishTutorial() {
        heroImage = null;
        nameBoxImage = null;
        gameState.eventFlags[mapEvents[0].flagId] = 1;
        // Stages 0..6 set a fixed spawn point. Any other stage keeps the current map position.
        if (stage == 0) {
            gameState.posX = 64;
            gameState.posY = 720;
        } else if (stage == 1) {
            gameState.posX = 592;
            gameState.posY = 432;
        } else if (stage == 2) {
            gameState.posX = 160;
            gameState.posY = 736;
        } else if (stage == 3) {
            gameState.posX = 544;
            gameState.posY = 144;
        } else if (stage == 4) {
            gameState.posX = 320;
            gameState.posY = 448;
        } else if (stage == 5) {
            gameState.posX = 182;
            gameState.posY = 176;
        } else if (stage == 6) {
            gameState.posX = 240;
            gameState.posY = 432;
        }
        gameState.facing = 3;
        fadeStep = 8;
        screenId = SCREEN_FADE_TO_TOWN;
    }

    void showMessage(int code, boolean flag) {
        // Saves the current screen so popState can return to it after screen 32 is dismissed.
        pushScreen(screenId);
        highlightedChoice = (short) code;
        if (flag) {
            scrollOffset = 1;
        } else {
            scrollOffset = 0;
        }
        // Codes 1, 33 and 488 open with choice 1 preselected.
        if (highlightedChoice == 1 || highlightedChoice == 33 || highlightedChoice == 488) {
            choiceIndex = 1;
        } else {
            choiceIndex = 0;
        }
        // Code 1000 is the rank-up text built from jobTitles for the current rank. It must have a
        // valid jobTitles index.
        if (code == 1000) {
            messageLines[0] = "祝贺!";
			messageLines[1] = new StringBuffer().append("升到了").append(jobTitles[gameState.jobRank]).toString();
            messageLines[2] = "职位.";
            messageCount = 3;
        } else {
            wrapText(code);
        }
        screenId = SCREEN_MESSAGE;
    }

    void enterMapOrEvent() {
        // Events are tested in table order and the first match loads, so earlier entries take
        // priority.
        for (int i = 0; i < eventIndex; i++) {
            if (gameState.eventFlags[mapEvents[i].flagId] == 0) {
                // For enter triggers triggerX is a prerequisite flag index, where 0 means none.
                // For near triggers it is a map x coordinate.
                if (mapEvents[i].triggerType == TRIGGER_ENTER && (mapEvents[i].flagOrPointX == 0 || mapEvents[i].flagOrPointX > 0 && gameState.eventFlags[mapEvents[i].flagOrPointX] == 1)) {
                    if (mapEvents[i].blackOut == 1) {
                        setInkColor(0, 0, 0);
                        fillRect(0,0,screenWidth, canvasHeight);
                    }
                    startEventScene(i);
                    return;
                } else if (mapEvents[i].triggerType == TRIGGER_NEAR && mapEvents[i].tickOrMinLevel <= gameState.heroLevel && allCellsDone(mapEvents[i].tickOrMinLevel)) {
                    int blocked = 0;
                    // A near trigger also needs every flag below its own flagId to be set, and the
                    // player must stand exactly on its coordinates.
                    for (int k = 0; k < mapEvents[i].flagId; k++) {
                        if (gameState.eventFlags[k] == 0) {
                            blocked = 1;
                            break;
                        }
                    }
                    if (blocked == 0 && mapEvents[i].flagOrPointX > 0 && mapEvents[i].pointY > 0 && mapEvents[i].flagOrPointX == gameState.posX && mapEvents[i].pointY == gameState.posY) {
                        if (mapEvents[i].blackOut == 1) {
                            setInkColor(0, 0, 0);
                            fillRect(0,0,screenWidth, canvasHeight);
                        }
                        startEventScene(i);
                        return;
                    }
                }
            }
        }
        // With no event triggered, control returns to screen 22.
        screenId = SCREEN_TOWN_MAP;
        setOption(DIRECTION_DOWN, true);
    }

    void startEventScene(int index) {
        actorIndex = (short) index;
        byte[] bytes = readResource("script.lst");
        for (int i = 0; i < mapEvents[actorIndex].scriptCount; i++) {
            // Script and event records are 28 bytes each, starting at record (start + i). scripts
            // holds 64 records, which bounds scriptLength.
            int offset = mapEvents[actorIndex].scriptStart * 28 + i * 28;
            scripts[i] = readAnimData(bytes, offset);
        }
        if (mapEvents[actorIndex].setupCount > 0) {
            byte[] eventBytes = readResource("event.cfg");
            for (int i = 0; i < mapEvents[actorIndex].setupCount; i++) {
                AnimData event = readAnimData(eventBytes, mapEvents[actorIndex].setupStart * 28 + 28 * i);
                if (event.eventType == 1) {
                    int actorSlot = findActor(event.params[0]);
                    if (actorSlot >= 0) {
                        actors[actorSlot].state = actorHidden;
                    }
                } else if (event.eventType == 2) {
                    int actorSlot = findActor(event.params[0]);
                    // Spawns the actor at the next free index when it is absent. Its image comes
                    // from the id minus 1000 and is loaded only once per slot.
                    if (actorSlot < 0) {
                        actorSlot = actorCount;
                        actors[actorSlot].typeId = event.params[0];
                        actors[actorSlot].state = actorStanding;
                        actors[actorSlot].frame = 0;
                        if (npcImages[actorSlot] == null) {
                            npcImages[actorSlot] = loadImage("Npc", actors[actorSlot].typeId - 1000);
                        }
                        actorCount++;
                    }
                    actors[actorSlot].x = event.params[1];
                    actors[actorSlot].y = event.params[2];
                    actors[actorSlot].dir = event.params[3];
                } else if (event.eventType == 3) {
                    setOption(event.params[0], true);
                }
            }
        }
        // Any hero action beyond walking is reset to walk at frame 0 before the script runs.
        if (gameState.moveState > actorStanding) {
            gameState.moveState = actorStanding;
            gameState.animFrame = 0;
        }
        scriptPos = 0;
        scriptEnd = mapEvents[actorIndex].scriptCount;
        paused = false;
        paused2 = false;
        screenId = SCREEN_SCRIPT;
    }
	void startWorkplace() {
		int[] baseTargets = { 28, 40, 68, 96, 124 };
		int[] chapterTargets = { 56, 84, 140, 196, 252 };
		if (freezeTicks > 0) {
			freezeTicks = 0;
			for (int i = 0; i < 8; i++) {
				levelImages[i] = null;
			}
		}
		for (int i = 0; i < 9; i++) {
			units[i].reset();
			workStations[i].reset();
		}
		for (int i = 0; i < 30; i++) {
			enemies[i].reset();
		}
		spriteSheet = loadImages("commonGI", spriteSheet);
		backgroundImage2 = loadImage("TBack", stage * 2);
		bottomBackground = loadImage("TBack", stage * 2 + 1);
		effectImages2 = loadImages(new StringBuffer().append("TcGI").append(stage).toString(), effectImages2);
		if (stage == 3) {
			numberImages = loadImages(new StringBuffer().append("TcGI3").append(ammoCount).toString(), numberImages);
		}
		if (stage == 0 || stage == 1 || stage == 4) {
			barImages = loadImages("dress", barImages);
		}
		if (stage != 0 && stage != 2 && stage != 3) {
			iconImages = loadImages("CustomerS", iconImages);
		} else {
			effectImages = loadImages("CustomerL", effectImages);
		}
		// Pet art is loaded only in normal mode with a pet present. For type 1 the indices are 7
		// and 8.
		if (challengeMode == flagOff && petActor.state > actorAbsent) {
			petImage = null;
			petImage2 = null;
			miniMapImage = null;
			petImage = loadImage("Pet", 5 + petActor.typeId * 2);
			petImage2 = loadImage("Pet", 6 + petActor.typeId * 2);
			miniMapImage = loadImage("Pet", 15);
			petActor.state = actorStanding;
			petActor.frame = 0;
		} else {
			petActor.state = actorAbsent;
		}
		petActor.powerUpType = 0;
		if (stage < 4) {
			loadProfileTexts();
		}
		cardCount = 0;
		bannerFrame = 0;
		selectedIndex2 = 0;
		comboCount = 0;
		served = 0;
		actionSide = 0;
		actionFlags = 0;
		comboActive = true;
		needsRedraw = false;
		isBusy = false;
		stats.reset();
		if (challengeMode == flagOff) {
			if (gameState.cityIndex == 0) {
				bonusTimer = gameState.cityRatings[0] - 1;
			} else {
				// Chapters span five steps each. For example, chapter 2 with progress 3 gives 10 -
				// 1 + 3 - 1 = 11, and chapter 0 with progress 1 gives 0.
				bonusTimer = gameState.cityIndex * 5 - 1 + gameState.cityRatings[gameState.cityIndex] - 1;
			}
			if (bonusTimer > 24) {
				bonusTimer = 24;
			}
			resultTimer = gameState.health;
			// Level 1 gives 100, and level 4 gives 99 + 4 - 1 = 102. newGame and the night drain
			// use the same formula.
			resultIndex = 99 + gameState.stamina - gameState.stamina / 3;
			formationIndex = gameState.month - 1;
		} else {
			resultTimer = 100;
			resultIndex = 100;
			formationIndex = nextRandom(12);
		}
		// The item bonuses below are applied on top of what this call leaves in stageStats, so
		// they must run after it.
		loadDayParams();
		if (challengeMode == flagOff) {
			// Bonuses from owned items of this stage type
			int total = 0;
			for (int i = 0; i < 5; i++) {
				// Owned items 125 + stageType * 5 to + 4 add up. For stageType 2 that is items 135
				// to 139.
				if (findItemSlot(125 + stage * 5 + i) >= 0) {
					total += itemTable[125 + stage * 5 + i].duration;
				}
			}
			battleStats.patienceMin += (short) total;
			battleStats.patienceMax += (short) total;
			for (int i = 0; i < 4; i++) {
				// Items 97 + stageType * 4 onward add time. The first gives 24 and each other
				// gives 48, halved for stage types 4 and up.
				if (findItemSlot(97 + stage * 4 + i) >= 0) {
					if (stage < 4) {
						if (i == 0) {
							stats.saleBonus += 24;
						} else {
							stats.saleBonus += 48;
						}
					} else if (i == 0) {
						stats.saleBonus += 12;
					} else {
						stats.saleBonus += 24;
					}
				}
			}
			if (stage == 0) {
				// Scanning downward with a break means only the highest owned item of the range
				// applies. The same holds for the similar loops below.
				for (int i = 58; i >= 54; i--) {
					if (findItemSlot(i) >= 0) {
						battleStats.color -= itemTable[i].duration;
						battleStats.baseDelay -= itemTable[i].charm;
						break;
					}
				}
				if (findItemSlot(63) >= 0) {
					cleanPoints = 9;
				} else if (findItemSlot(62) >= 0) {
					cleanPoints = 7;
				} else if (findItemSlot(61) >= 0) {
					cleanPoints = 6;
				} else if (findItemSlot(60) >= 0) {
					cleanPoints = 5;
				} else if (findItemSlot(59) >= 0) {
					cleanPoints = 4;
				} else {
					cleanPoints = 3;
				}
				if (findItemSlot(53) >= 0) {
					stats.unitPrice = baseTargets[4] * 2;
				} else if (findItemSlot(52) >= 0) {
					stats.unitPrice = baseTargets[3] * 2;
				} else if (findItemSlot(51) >= 0) {
					stats.unitPrice = baseTargets[2] * 2;
				} else if (findItemSlot(50) >= 0) {
					stats.unitPrice = baseTargets[1] * 2;
				} else {
					stats.unitPrice = baseTargets[0] * 2;
				}
			} else if (stage == 1) {
				for (int i = 68; i >= 64; i--) {
					if (findItemSlot(i) >= 0) {
						battleStats.color -= itemTable[i].duration;
						break;
					}
				}
				// Chapter 0 gives 56 + 56 / 6 = 65. gameState.cityIndex must be 0 to 4 to index these
				// arrays.
				stats.unitPrice = chapterTargets[gameState.cityIndex] + chapterTargets[gameState.cityIndex] / 6;
			} else if (stage == 2) {
				if (findItemSlot(91) >= 0) {
					fashionPoints = 3;
				} else if (findItemSlot(90) >= 0) {
					fashionPoints = 2;
				} else {
					fashionPoints = 1;
				}
				if (findItemSlot(89) >= 0) {
					cleanPoints = 3;
				} else if (findItemSlot(88) >= 0) {
					cleanPoints = 2;
				} else {
					cleanPoints = 1;
				}
				for (int i = 96; i >= 92; i--) {
					if (findItemSlot(i) >= 0) {
						battleStats.color -= itemTable[i].duration;
						battleStats.baseDelay -= itemTable[i].charm;
						break;
					}
				}
				stats.unitPrice = baseTargets[gameState.cityIndex] * 2;
			} else if (stage == 3) {
				for (int i = 72; i >= 69; i--) {
					if (findItemSlot(i) >= 0) {
						battleStats.extra -= itemTable[i].duration;
						battleStats.rank -= itemTable[i].duration;
						break;
					}
				}
				for (int i = 77; i >= 73; i--) {
					if (findItemSlot(i) >= 0) {
						battleStats.baseDelay += itemTable[i].duration;
						break;
					}
				}
				for (int i = 82; i >= 78; i--) {
					if (findItemSlot(i) >= 0) {
						battleStats.color += itemTable[i].duration;
						break;
					}
				}
				// Here a better item gives a lower speedLevel, from 6 with none down to 1.
				if (findItemSlot(87) >= 0) {
					skillPoints = 1;
				} else if (findItemSlot(86) >= 0) {
					skillPoints = 2;
				} else if (findItemSlot(85) >= 0) {
					skillPoints = 3;
				} else if (findItemSlot(84) >= 0) {
					skillPoints = 4;
				} else if (findItemSlot(83) >= 0) {
					skillPoints = 5;
				} else {
					skillPoints = 6;
				}
				if (findItemSlot(72) >= 0) {
					stats.unitPrice = baseTargets[4] * 2;
				} else if (findItemSlot(71) >= 0) {
					stats.unitPrice = baseTargets[3] * 2;
				} else if (findItemSlot(70) >= 0) {
					stats.unitPrice = baseTargets[2] * 2;
				} else if (findItemSlot(69) >= 0) {
					stats.unitPrice = baseTargets[1] * 2;
				} else {
					stats.unitPrice = baseTargets[0] * 2;
				}
			} else {
				stats.unitPrice = 20;
			}
		} else {
			applyDayDifficulty();
			// Free mode always starts at full stamina, after the free-mode stats are set.
			resultTimer = resultIndex;
		}
		if (stage == 2) {
			missileIndex = 0;
			for (int i = 0; i < maxGemDrops; i++) {
				missiles[i].state = SLOT_FREE;
			}
			for (int i = 0; i < 3; i++) {
				creditsPending[i] = 0;
			}
			for (int i = 0; i < 3; i++) {
				stock[i] = 0;
				cooldowns[i] = 0;
			}
			fillLanes();
			workStations[0].lane = 3;
			workStations[1].lane = 0;
			workStations[2].lane = 6;
			hungerPoints = 0;
		} else if (stage == 3) {
			energyMax = battleStats.color;
			battleRound = 0;
			for (int i = 0; i < 9; i++) {
				workStations[i].slotState = KIND_K;
				workStations[i].timer = nextRandom(30);
				workStations[i].hits = 5;
			}
			for (int i = 0; i < 3; i++) {
				stock[i] = 0;
				cooldowns[i] = 0;
			}
		}
		idleTicks = 0;
		// Stage types 2 and 3 get 300, and the others get 20.
		if (stage != 2 && stage != 3) {
			actionDelay = 20;
		} else {
			actionDelay = 300;
		}
	}

	// Puts new entries into free lane slots
	void fillLanes() {
		int lane = 0;
		int remaining = 0;
		// Free mode and screen 26 ignore quotas and fill every free slot with a full carryAmount.
		if (challengeMode != flagOn && screenId != SCREEN_TUTORIAL_JEWELRY) {
			for (int i = 0; i < maxGemDrops; i++) {
				if (missiles[i].state == SLOT_FREE) {
					int tries;
					for (tries = 0; tries < 3; tries++) {
						lane = nextLane();
						// Quota left for this lane is the table value minus what is already
						// assigned. For example, lane 2 in chapter 1 reads entry 15 + 10 + 1 = 26.
						remaining = countItem(15 + lane * 5 + gameState.cityIndex) - creditsPending[lane];
						if (remaining > 0) {
							break;
						}
					}
					// Three tries with no quota left stop the whole fill, so this and any later
					// free slots stay free.
					if (tries == 3) {
						return;
					}
					missiles[i].state = KIND_TIMER;
					missiles[i].lane = (short) lane;
					// A slot takes at most carryAmount, or whatever is left, so laneQuota never
					// exceeds the table value.
					if (remaining >= fashionPoints) {
						missiles[i].amount = fashionPoints;
						creditsPending[lane] += fashionPoints;
					} else {
						missiles[i].amount = (short) remaining;
						creditsPending[lane] += (short) remaining;
					}
					missiles[i].position = -8;
					missiles[i].dropOffset = 0;
				}
			}
		} else {
			for (int i = 0; i < maxGemDrops; i++) {
				if (missiles[i].state == SLOT_FREE) {
					missiles[i].state = KIND_TIMER;
					missiles[i].lane = (short) nextLane();
					missiles[i].amount = fashionPoints;
					missiles[i].position = 0;
					missiles[i].dropOffset = 0;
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
		short lane = (new short[][] { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 1, 0 }, { 2, 0, 1 } })[tickCount][frameCounter];
		if (++frameCounter > 2) {
			tickCount = nextRandom(6);
			frameCounter = 0;
		}
		return lane;
	}

	void advanceMonth() {
		// Rolls the date over only once the day has already been advanced past the month's end:
		// day 32 for 31-day months, 31 for 30-day months, 29 for February (so February always has
		// 28 days). December at day 32 wraps to January 1. Any other date is left unchanged.
		if (gameState.month != 1 && gameState.month != 3 && gameState.month != 5 && gameState.month != 7 && gameState.month != 8 && gameState.month != 10 || gameState.day != 32) {
			if (gameState.month != 4 && gameState.month != 6 && gameState.month != 9 && gameState.month != 11 || gameState.day != 31) {
				if (gameState.month == 2 && gameState.day == 29) {
					gameState.month++;
					gameState.day = 1;
				} else if (gameState.month == 12 && gameState.day == 32) {
					gameState.month = 1;
					gameState.day = 1;
				}
			} else {
				gameState.month++;
				gameState.day = 1;
			}
		} else {
			gameState.month++;
			gameState.day = 1;
		}
	}

	void openSoftMenu(int menuIndex) {
		this.menuIndex = menuIndex;
		menuImage = loadImage("softmenu", this.menuIndex);
		backgroundImage = loadImage("softmenu", 7);
		frameImage = loadImage("softmenu", 8);
		cursorImage3 = loadImage("softmenu", 9);
		initMenu();
		fadeStep = 0;
		pageOffset = 0;
		cursorIndex = 0;
		pushScreen(screenId);
		screenId = SCREEN_GAME_MENU;
		resetInput();
	}

	void openSubScreen() {
		resetInput();
		// The stack is cleared first, so the sub screen returns only to the screen pushed here.
		screenDepth = 0;
		fadeStep = 0;
		menuIndex = 0;
		cursorIndex = 0;
		pushScreen(screenId);
		screenId = SCREEN_WORK_PAUSE;
	}

	int findActor(int type) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].typeId == type) {
				return i;
			}
		}
		return -1;
	}

	int bagCapacity() {
		// For example, speed 40 gives 24 + 2 = 26.
		return baseBagCapacity + gameState.endurance / 20;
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
		gameState.reset();
		gameState.mapId = 100;
		gameState.moveState = actorStanding;
		gameState.posX = 124;
		gameState.posY = 88;
		gameState.facing = faceRight;
		gameState.money = 0;
		gameState.goldCoins = 0;
		gameState.experience = 0;
		gameState.stamina = 1;
		gameState.intelligence = 1;
		gameState.charm = 1;
		gameState.endurance = 1;
		gameState.vitality = 1;
		gameState.fame = 1;
		gameState.popularity = 1;
		gameState.heroLevel = 1;
		gameState.jobRank = 0;
		gameState.cityIndex = 0;
		// 18 * 8 * 20 = 2880, which reads as hour 8 in updateField.
		gameState.clock = timeUnitsPerHour * 8 * 20;
		gameState.month = 1;
		gameState.day = 1;
		// 100 at level 1.
		gameState.health = 99 + gameState.stamina - gameState.stamina / 3;
		for (int i = 0; i < 64; i++) {
			gameState.eventFlags[i] = 0;
		}
		gameState.taskCount = 0;
		for (int i = 0; i < 20; i++) {
			gameState.taskIds[i] = -1;
		}
		gameState.waypointIndex = 10;
		gameState.bagCount = 0;
		for (int i = 0; i < bagSlotCount; i++) {
			gameState.bag[i].itemId = -1;
			gameState.bag[i].count = 0;
			gameState.fittingIds[i] = -1;
		}
		for (int i = 0; i < 4; i++) {
			gameState.equipment[i].itemId = -1;
			gameState.equipment[i].count = 0;
		}
		for (int i = 0; i < 5; i++) {
			gameState.cityRatings[i] = 1;
		}
		for (int i = 0; i < 170; i++) {
			gameState.outfitStates[i] = 0;
		}
		for (int i = 0; i < 9; i++) {
			// Starter items are ids 0, 5, ..., 40, ten of each.
			gameState.bag[i].itemId = (short) (i * 5);
			gameState.bag[i].count = 10;
		}
		gameState.bag[9].itemId = 170;
		gameState.bag[9].count = 3;
		gameState.equipment[0].itemId = 180;
		gameState.equipment[0].count = 1;
		gameState.equipment[1].itemId = 182;
		gameState.equipment[1].count = 1;
		gameState.equipment[2].itemId = 181;
		gameState.equipment[2].count = 1;
		gameState.outfitStates[0] = 2;
		gameState.outfitStates[1] = 2;
		gameState.outfitStates[2] = 2;
		// Starting stats are strength 15 and the other four at 6.
		gameState.charm += 14;
		gameState.endurance += 5;
		gameState.vitality += 5;
		gameState.fame += 5;
		gameState.popularity += 5;
	}

	void updateField() {
		deltaX = gameState.posX - centerX;
		deltaY = gameState.posY - screenCenterY;
		// -1 while events are scanned, and 1 once none has started.
		hoverIndex = -1;
		for (int i = 0; i < eventIndex; i++) {
			// Events whose flag is already set are skipped. The first one that fires starts and
			// ends this update.
			if (gameState.eventFlags[mapEvents[i].flagId] == 0) {
				if (mapEvents[i].triggerType == TRIGGER_ENTER && mapEvents[i].tickOrMinLevel == elapsedTicks
						&& (mapEvents[i].flagOrPointX == 0 || mapEvents[i].flagOrPointX > 0 && gameState.eventFlags[mapEvents[i].flagOrPointX] == 1)) {
					startEventScene(i);
					return;
				}
				// Needs enough rank, the area in the time field, all cells done and every lower
				// flag set. It fires only when the hero stands exactly on (condition, amount).
				if (mapEvents[i].triggerType == TRIGGER_NEAR && mapEvents[i].tickOrMinLevel <= gameState.heroLevel && mapEvents[i].pointTick == elapsedTicks && allCellsDone(mapEvents[i].tickOrMinLevel)) {
					int pending = 0;
					for (int j = 0; j < mapEvents[i].flagId; j++) {
						if (gameState.eventFlags[j] == 0) {
							pending = 1;
							break;
						}
					}
					if (pending == 0 && mapEvents[i].flagOrPointX > 0 && mapEvents[i].pointY > 0 && mapEvents[i].flagOrPointX == gameState.posX && mapEvents[i].pointY == gameState.posY) {
						startEventScene(i);
						return;
					}
				}
			}
		}
		hoverIndex = 1;
		if (gameState.moveState == actorStanding) {
			gameState.animFrame = (short) tickMod(2);
		} else if (gameState.moveState == actorWalking) {
			if (petActor.state >= actorStanding) {
				// The hero walks 12 per tick with an active pet, otherwise 8.
				moveHero(12);
			} else {
				moveHero(8);
			}
			if (checkTriggers()) {
				return;
			}
			if (++gameState.animFrame > 3) {
				gameState.animFrame = 0;
			}
		}
		updatePet();
		int near = 0;
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].state == actorStanding) {
				actors[i].frame = (short) tickMod(2);
			}
			// Within 32 units. The name is reloaded only when the nearby actor changes.
			if (actors[i].state >= actorStanding && manhattanDistance(gameState.posX, gameState.posY, actors[i].x, actors[i].y) <= 32) {
				if (mapId != i) {
					mapId = i;
					// For example, type 1005 reads name 5, and type 1100 reads name 10.
					if (actors[i].typeId < 1100) {
						playerName = getText(actors[i].typeId - 1000, playerName);
					} else {
						playerName = getText(actors[i].typeId - 1090, playerName);
					}
				}
				near = 1;
			}
		}
		if (near == 0) {
			mapId = -1;
		}
		// For example, 2880 / 20 / 18 = 8. The drain below applies only on ticks where the clock
		// is a multiple of 20.
		int hour = gameState.clock / 20 / timeUnitsPerHour;
		if (screenId == SCREEN_TOWN_MAP && hour >= 1 && hour < 5 && gameState.clock % 20 == 0) {
			// At level 1 this is 10 per drain from 1 to 5, and 5 per drain from 22 to 1.
			gameState.health -= (99 + gameState.stamina - gameState.stamina / 3) / 10;
		} else if (screenId == SCREEN_TOWN_MAP && (hour >= 22 || hour < 1) && gameState.clock % 20 == 0) {
			gameState.health -= (99 + gameState.stamina - gameState.stamina / 3) / 20;
		}
		if (gameState.health <= 0) {
			spriteSheet[25] = loadImage("commonGI", 25);
			// Fainting clears the screen stack and keeps only the screen it came from.
			screenDepth = 0;
			pushScreen(screenId);
			elapsedTicks = 0L;
			actionDelay2 = 20;
			pageOffset = 0;
			menuIndex = 0;
			screenId = SCREEN_GAME_OVER;
			setOption(MENU_ITEMS, false);
		}
		// Flash images are released when the countdown reaches zero.
		if (freezeTicks > 0) {
			freezeTicks--;
			if (freezeTicks == 0) {
				for (int i = 0; i < 8; i++) {
					levelImages[i] = null;
				}
			}
		}
	}

	// Moves the pet towards its place beside the hero
	void updatePet() {
		int step;
		if (screenId == SCREEN_TOWN_MAP) {
			step = 12;
		} else {
			step = 8;
		}
		if (gameState.moveState != actorStanding && gameState.moveState != actorWaitingToMeet) {
			// The target is 20 units behind the hero, opposite its facing.
			petActor.targetX = (short) (gameState.posX + cosScaled(gameState.facing * 90 + 180, 20));
			petActor.targetY = (short) (gameState.posY + sinScaled(gameState.facing * 90 + 180, 20));
		} else {
			petActor.targetY = (short) gameState.posY;
			if (gameState.facing != faceRight && gameState.facing != faceDown) {
				petActor.targetX = (short) (gameState.posX + 20);
			} else {
				petActor.targetX = (short) (gameState.posX - 20);
			}
			// If the side spot is blocked, seven spots 45 degrees apart are probed. From 0 they
			// are 0, 315, 270, down to 90. If all are blocked, the pet falls back to the spot
			// behind the hero.
			if (!isTileFree(petActor.targetX, petActor.targetY, 8, 4)) {
				int startAngle;
				if (gameState.facing != faceRight && gameState.facing != faceDown) {
					startAngle = 0;
				} else {
					startAngle = 180;
				}
				int tries;
				for (tries = 0; tries < 7; tries++) {
					petActor.targetX = (short) (gameState.posX + cosScaled((startAngle - 45 * tries + 360) % 360, 20));
					petActor.targetY = (short) (gameState.posY + sinScaled((startAngle - 45 * tries + 360) % 360, 20));
					if (isTileFree(petActor.targetX, petActor.targetY, 8, 4)) {
						break;
					}
				}
				if (tries == 7) {
					petActor.targetX = (short) (gameState.posX + cosScaled(gameState.facing * 90 + 180, 20));
					petActor.targetY = (short) (gameState.posY + sinScaled(gameState.facing * 90 + 180, 20));
				}
			}
		}
		if (petActor.state == actorStanding) {
			petActor.frame = (short) tickMod(2);
			// Within one step the pet snaps to the target and stands.
			if (manhattanDistance(petActor.x, petActor.y, petActor.targetX, petActor.targetY) > step) {
				petActor.state = actorWalking;
			}
		} else if (petActor.state == actorWalking) {
			if (manhattanDistance(petActor.x, petActor.y, petActor.targetX, petActor.targetY) > step) {
				int angle = angleBetween(petActor.x, petActor.y, petActor.targetX, petActor.targetY);
				petActor.dir = (short) quantizeAngle4(angle);
				petActor.x += (short) cosScaled(angle, step);
				petActor.y += (short) sinScaled(angle, step);
				if (++petActor.frame > 3) {
					petActor.frame = 0;
				}
			} else {
				petActor.dir = (short) gameState.facing;
				petActor.x = petActor.targetX;
				petActor.y = petActor.targetY;
				petActor.state = actorStanding;
				petActor.frame = 0;
			}
		}
	}

	boolean allCellsDone(int limit) {
		for (int i = 0; i < questCount; i++) {
			// False while any cell below limit with state 1 and kind up to the chapter has a cell
			// state under 3.
			if (quests[i].minLevel < limit && quests[i].mainOrSide == 1 && quests[i].city <= gameState.cityIndex && gameState.taskStates[i] < 3) {
				return false;
			}
		}
		return true;
	}
  /**
   * Runs every time runScript is called, including while a command holds the script paused. That
   * is how blocking walks and waits get to finish.
   */
  void updateActors() {
    int i;
    // While paused2 is set, deltaX/deltaY stay where OP_LOCK_VIEW or OP_CENTER_VIEW left them and no
    // longer follow the hero.
    if (!this.paused2) {
      this.deltaX = gameState.posX - this.centerX;
      this.deltaY = gameState.posY - this.screenCenterY;
    }

    // Hero 更新
    if (gameState.moveState == actorStanding) {
      gameState.animFrame = (short) GameCanvas.this.tickMod(2);
    } else if (gameState.moveState == actorWalking) { // 目的地に近くなったら別の経路に乗り換え
      // The snap radius of 8 matches the scale passed to cosScaled/sinScaled. Landing exactly on
      // the waypoint is what lets other walkers' exact meeting-point checks succeed.
      if (GameCanvas.this.manhattanDistance(gameState.posX, gameState.posY, gameState.targetX,
          gameState.targetY) <= 8) {
        gameState.posX = gameState.targetX;
        gameState.posY = gameState.targetY;
        gameState.waypointIndex++;

        if (gameState.waypointIndex == gameState.waypointCount) {
          gameState.animFrame = 0;
          gameState.moveState = actorStanding;
          // moveFlag 0 means the script is paused on this walk, so finishing it resumes the script
          // at the next command.
          if (gameState.prevY == 0) {

            GameCanvas.this.scriptPos++;
            GameCanvas.this.paused = false;
          }
        } else {
          gameState.targetX = gameState.waypointX[gameState.waypointIndex];
          gameState.targetY = gameState.waypointY[gameState.waypointIndex];
          gameState.heading = GameCanvas.this.angleBetween(gameState.posX, gameState.posY,
              gameState.targetX, gameState.targetY);
          gameState.facing = GameCanvas.this.quantizeAngle4(gameState.heading);
        }
      } else {
        gameState.posX += GameCanvas.this.cosScaled(gameState.heading, 8);
        gameState.posY += GameCanvas.this.sinScaled(gameState.heading, 8);
      }

      // The walk frame cycles 0, 1, 2, 3, then back to 0.
      if (++gameState.animFrame > 3) {
        gameState.animFrame = 0;
      }

    } else if (gameState.moveState == actorWaitingToMeet) {
      gameState.animFrame = (short) GameCanvas.this.tickMod(2);
      // wait until the followed actor reaches the meeting point
      i = gameState.waypointIndex;
      // The comparison is exact, so the meeting point is only reliably reached when it is one of
      // that actor's waypoints.
      if (this.actors[i].x == gameState.waypointX[0]
          && this.actors[i].y == gameState.waypointY[0]) {
        // From the meeting point, walk one leg to targetX/targetY. pathLength 1 ends the walk once
        // pathIndex reaches 1.
        gameState.moveState = actorWalking;
        gameState.animFrame = 0;
        gameState.heading = GameCanvas.this.angleBetween(gameState.posX, gameState.posY,
            gameState.targetX, gameState.targetY);
        gameState.facing = GameCanvas.this.quantizeAngle8(gameState.heading);
        gameState.waypointCount = 1;
        gameState.waypointIndex = 0;
      }
    }

    GameCanvas.this.updatePet();

    // Same path logic as the hero, using the actor fields listed on Actor.
    for (i = 0; i < this.actorCount; i++) {
      if (this.actors[i].state == actorStanding) {
        this.actors[i].frame = (short) GameCanvas.this.tickMod(2);
      } else if (this.actors[i].state == actorWalking) {
        if (GameCanvas.this.manhattanDistance(this.actors[i].x,
            this.actors[i].y, this.actors[i].targetX,
            this.actors[i].targetY) <= 8) {
          this.actors[i].x = this.actors[i].targetX;
          this.actors[i].y = this.actors[i].targetY;
          this.actors[i].pathIndex++;
          if (this.actors[i].pathIndex == this.actors[i].pathLength) {
            this.actors[i].frame = 0;
            this.actors[i].state = actorStanding;
            if (this.actors[i].waitMode == 0) {
              GameCanvas.this.scriptPos++;
              GameCanvas.this.paused = false;
            }
          } else {
            this.actors[i].targetX = this.actors[i].pathX[this.actors[i].pathIndex];
            this.actors[i].targetY = this.actors[i].pathY[this.actors[i].pathIndex];
            this.actors[i].heading = (short) GameCanvas.this.angleBetween(
                this.actors[i].x, this.actors[i].y,
                this.actors[i].targetX, this.actors[i].targetY);
            this.actors[i].dir = (short) GameCanvas.this.quantizeAngle4(this.actors[i].heading);
          }
        } else {
          this.actors[i].x += (short) GameCanvas.this.cosScaled(this.actors[i].heading, 8);
          this.actors[i].y += (short) GameCanvas.this.sinScaled(this.actors[i].heading, 8);
        }

        if (++this.actors[i].frame > 3) {
          this.actors[i].frame = 0;
        }

      } else if (this.actors[i].state == actorWaitingToMeet) {
        this.actors[i].frame = (short) GameCanvas.this.tickMod(2);
        // Waits until the hero stands exactly on animX[0]/animY[0], which only happens reliably if
        // that point is a hero waypoint.
        if (this.actors[i].pathX[0] == gameState.posX
            && this.actors[i].pathY[0] == gameState.posY) {
          this.actors[i].state = actorWalking;
          this.actors[i].frame = 0;
          this.actors[i].pathIndex = 0;
          this.actors[i].pathLength = 1;
          this.actors[i].heading = (short) GameCanvas.this.angleBetween(
              this.actors[i].x, this.actors[i].y,
              this.actors[i].targetX, this.actors[i].targetY);
          this.actors[i].dir = (short) GameCanvas.this.quantizeAngle4(this.actors[i].heading);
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
    // Re-arms only when scriptOpcode is OP_SPEECH, which is also the plain dialog command. The next
    // arming waits 20 plus nextRandom(50) calls.
    if (this.scriptOpcode == OP_SPEECH && this.idleTimer == 0) {
      this.extraCount = 2;
      this.idleTimer = (short) (20 + GameCanvas.this.nextRandom(50));
    }
  }

  /**
   * Builds the text for an ACTION_SWITCH command. Text comes from quests[args[1]], which must be
   * within 0..340. args[2] selects the tips table for ACTION_QUERY and the messages table
   * otherwise.
   */
  void buildDialog() {
    // Cleared first so a speaker without a portrait does not keep the previous speaker's images.
    this.heroImage = null;
    this.nameBoxImage = null;
    // Only actorId below 9 gets a portrait. 0 is the hero, using images heroId+4 and heroId+8.
    // Others use illust actorId and actorId+9, for example actorId 3 loads illust 3 and 12.
    if (this.scripts[this.scriptPos].actorId < 9) {
      if (this.scripts[this.scriptPos].actorId == 0) {
        this.nameBoxImage = this.loadImage("Hero", gameState.outfitIndex + 4);
        this.heroImage = this.loadImage("Hero", gameState.outfitIndex + 8);
      } else {
        this.nameBoxImage = this.loadImage("illust",
            this.scripts[this.scriptPos].actorId);
        this.heroImage = this.loadImage("illust",
            this.scripts[this.scriptPos].actorId + 9);
      }
    }

    this.speakerName = this.getText(this.scripts[this.scriptPos].actorId,
        this.speakerName);

    String string_buffer = "";
    short s = this.scripts[this.scriptPos].params[1];
    short texton = this.quests[s].textId;

    if (this.scripts[this.scriptPos].params[2] == PHASE_LIMIT) {
      if (this.quests[s].kind == 0 || this.quests[s].kind == 5) {
        if (this.quests[s].workplace == 3) {
          // -99 is passed in every numeric slot the message kind does not use. Category 3 takes
          // its wording from personalities[subCategory + 7].
          string_buffer = this.formatMessage(this.tips[texton],
              cityNames[gameState.cityIndex], this.shopNames[this.quests[s].farmType + 7],
              null, this.quests[s].goal, -99);
        } else {
          string_buffer = this.formatMessage(this.tips[texton],
              cityNames[gameState.cityIndex], null, null, this.quests[s].goal, -99);
        }
      } else if (this.quests[s].kind == 1) {
        string_buffer = this.formatMessage(this.tips[texton],
            cityNames[gameState.cityIndex], null, null, this.quests[s].recordByte,
            this.quests[s].goal);
      } else if (this.quests[s].kind == 2) {
        string_buffer = this.formatMessage(this.tips[texton],
            this.itemTable[this.quests[s].targetId].name, null, null, -99,
            -99);
      } else if (this.quests[s].kind == 3) {
        string_buffer = this.formatMessage(this.tips[texton],
            this.formatMoney("", this.quests[s].goal), null, null, -99,
            -99);
      } else if (this.quests[s].kind == 6 || this.quests[s].kind == 7) {
        string_buffer = this.formatMessage(this.tips[texton], null, null,
            null, this.quests[s].goal, -99);
      } else if (this.quests[s].kind == 4) {
        if (this.quests[s].workplace == 3) {
          string_buffer = this.formatMessage(this.tips[texton],
              cityNames[gameState.cityIndex], this.shopNames[this.quests[s].farmType + 7],
              null, -99, -99);
        } else {
          string_buffer = this.formatMessage(this.tips[texton],
              cityNames[gameState.cityIndex], null, null, -99, -99);
        }
      } else {
        string_buffer = this.formatMessage(this.tips[texton],
            this.itemTable[this.quests[s].targetId].name, null, null, this.quests[s].goal,
            -99);
      }
    } else {
      if (this.quests[s].kind == 0) {
        if (this.quests[s].workplace == 3) {
          string_buffer = this.formatMessage(this.messages[texton],
              this.shopNames[this.quests[s].farmType + 7], null, null,
              this.quests[s].goal, -99);
        } else {
          string_buffer = this.formatMessage(this.messages[texton], null,
              null, null, this.quests[s].goal, -99);
        }
      } else if (this.quests[s].kind == 2) {
        string_buffer = this.formatMessage(this.messages[texton],
            this.itemTable[this.quests[s].targetId].name, null, null, -99,
            -99);
      } else if (this.quests[s].kind == 5) {
        if (this.quests[s].workplace == 3) {
          string_buffer = this.formatMessage(this.messages[texton],
              this.shopNames[this.quests[s].farmType + 7], null, null, -99,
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
   * Builds the text for an ACTION_QUERY or OP_TASK_REWARD command from quests[args[0]]. The template
   * is taskTemplates indexed by the cell's kind.
   */
  void buildChoiceDialog() {
    String string_buffer = "";
    short s = this.scripts[this.scriptPos].params[0];
    // Kinds above 7 fall to the last branch, which needs a valid itemTable index in itemId.
    short short_buffer = this.quests[s].kind;

    if (short_buffer == 0) {
      if (this.quests[s].workplace == 3) {
        string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
            this.shopNames[this.quests[s].workplace],
            this.shopNames[7 + this.quests[s].farmType], null,
            this.quests[s].goal, -99);
      } else {
        string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
            cityNames[this.quests[s].city], this.shopNames[this.quests[s].workplace], null,
            this.quests[s].goal, -99);
      }
    } else if (short_buffer == 1) {
      if (this.quests[s].workplace == 3) {
        string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
            this.shopNames[7 + this.quests[s].farmType], this.personNames[this.quests[s].targetId],
            null, this.quests[s].goal, -99);
      } else {
        string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
            cityNames[this.quests[s].city], this.personNames[this.quests[s].targetId],
            null, this.quests[s].goal, -99);
      }
    } else if (short_buffer == 2) {
      string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
          this.shopNames[this.quests[s].workplace],
          this.itemTable[this.quests[s].targetId].name, null, -99,
          -99);
    } else if (short_buffer == 3) {
      string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
          this.formatMoney("", this.quests[s].goal), null, null, -99,
          -99);
    } else if (short_buffer == 6 || short_buffer == 7) {
      string_buffer = this.formatMessage(this.taskTemplates[short_buffer], null,
          null, null, this.quests[s].goal, -99);
    } else if (short_buffer == 4) {
      if (this.quests[s].workplace == 3) {
        string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
            cityNames[this.quests[s].city],
            this.shopNames[7 + this.quests[s].farmType], null, this.quests[s].goal,
            -99);
      } else {
        string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
            cityNames[this.quests[s].city], this.shopNames[this.quests[s].workplace], null,
            this.quests[s].goal, -99);
      }
    } else if (short_buffer == 5) {
      if (this.quests[s].workplace == 3) {
        string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
            cityNames[this.quests[s].city],
            this.shopNames[7 + this.quests[s].farmType],
            this.personNames[this.quests[s].targetId], this.quests[s].goal, -99);
      } else {
        string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
            cityNames[this.quests[s].city], this.shopNames[this.quests[s].workplace],
            this.personNames[this.quests[s].targetId], this.quests[s].goal, -99);
      }
    } else {
      string_buffer = this.formatMessage(this.taskTemplates[short_buffer],
          this.itemTable[this.quests[s].targetId].name, null, null, this.quests[s]
              .goal, -99);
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
      if (this.actorIndex >= 0 && this.mapEvents[this.actorIndex].flagId >= 0) {
        gameState.eventFlags[this.mapEvents[this.actorIndex].flagId] = 1;
      }
      this.screenId = SCREEN_TOWN_MAP;
      this.heroImage = null;
      this.nameBoxImage = null;
      for (i = 0; i < 48; i++) {
        this.effectImages[i] = null;
      }
      return;
    }
    if (!this.paused) {
      // scriptOpcode keeps the current action after this call, and updateActors reads it to arm its idle
      // timer.
      this.scriptOpcode = this.scripts[this.scriptPos].eventType;
      if (this.scriptOpcode == OP_SPEECH) {
        this.loadDialog(this.scripts[this.scriptPos].params[1],
            this.screenWidth - 30);

        this.heroImage = null;
        this.nameBoxImage = null;

        if (this.scripts[this.scriptPos].actorId < 9) {
          if (this.scripts[this.scriptPos].actorId == 0) {
            this.nameBoxImage = this.loadImage("Hero", gameState.outfitIndex + 4);
            this.heroImage = this.loadImage("Hero", gameState.outfitIndex + 8);
          } else {
            this.nameBoxImage = this.loadImage("illust",
                this.scripts[this.scriptPos].actorId);
            this.heroImage = this.loadImage("illust",
                this.scripts[this.scriptPos].actorId + 9);
          }
        }

        this.speakerName = this.getText(this.scripts[this.scriptPos].actorId,
            this.speakerName);


        this.paused = true;
        this.pageOffset = 0;

      } else if (this.scriptOpcode == OP_NARRATION) {
        this.loadDialog(this.scripts[this.scriptPos].params[0],
            this.screenWidth - 30);
        this.paused = true;
        this.pageOffset = 0;
      } else if (this.scriptOpcode == ACTION_CHOOSE) {
        this.loadDialog(this.scripts[this.scriptPos].params[0], 130);
        this.paused = true;
        this.pageOffset = 0;
      } else if (this.scriptOpcode == OP_CHAPTER_NOTICE) {
        // Example: args 3 and 2 give the status line "剧情 3-2".
        this.speakerName = "剧情 "
            + this.scripts[this.scriptPos].params[0] + "-"
            + this.scripts[this.scriptPos].params[1];
        this.loadDialog(this.scripts[this.scriptPos].params[2],
            this.screenWidth - 30);
        this.paused = true;
        this.pageOffset = 0;
      } else if (this.scriptOpcode == ACTION_SWITCH) {
        this.buildDialog();
      } else if (this.scriptOpcode == PHASE_LIMIT
          || this.scriptOpcode == OP_TASK_REWARD) {
        this.buildChoiceDialog();
      } else if (this.scriptOpcode == OP_SET_FLAG) {
        this.setOption(this.scripts[this.scriptPos].params[0], true);
        this.scriptPos++;
      } else if (this.scriptOpcode == OP_WALK_PATH) {
        if (this.scripts[this.scriptPos].actorId == 0) {
          gameState.moveState = actorWalking;
          gameState.prevY = this.scripts[this.scriptPos].waitMode;
          gameState.waypointIndex = 0;
          // args holds argCount waypoints as x,y pairs, so it needs 2*argCount values. The first
          // pair is also the first target. Actor paths hold at most 5 waypoints.
          gameState.waypointCount = this.scripts[this.scriptPos].waypointCount;
          gameState.targetX = this.scripts[this.scriptPos].params[0];
          gameState.targetY = this.scripts[this.scriptPos].params[1];
          for (i = 0; i < this.scripts[this.scriptPos].waypointCount; i++) {
            gameState.waypointX[i] = this.scripts[this.scriptPos].params[i * 2];
            gameState.waypointY[i] = this.scripts[this.scriptPos].params[i * 2 + 1];
          }
          gameState.heading = GameCanvas.this.angleBetween(gameState.posX, gameState.posY,
              gameState.targetX, gameState.targetY);
          gameState.facing = GameCanvas.this.quantizeAngle4(gameState.heading);
          gameState.animFrame = 0;
        } else {
          // Non-hero actors are found by id through findItem. A negative result skips the move.
          i = this.findActor(this.scripts[this.scriptPos].actorId);
          if (i >= 0) {
            this.actors[i].state = actorWalking;
            this.actors[i].waitMode = this.scripts[this.scriptPos].waitMode;
            this.actors[i].pathIndex = 0;
            this.actors[i].pathLength = this.scripts[this.scriptPos].waypointCount;
            this.actors[i].targetX = this.scripts[this.scriptPos].params[0];
            this.actors[i].targetY = this.scripts[this.scriptPos].params[1];
            for (int ii = 0; ii < this.scripts[this.scriptPos].waypointCount; ii++) {
              this.actors[i].pathX[ii] = this.scripts[this.scriptPos].params[ii * 2];
              this.actors[i].pathY[ii] = this.scripts[this.scriptPos].params[ii * 2 + 1];
            }
            this.actors[i].heading = (short) GameCanvas.this.angleBetween(
                this.actors[i].x, this.actors[i].y,
                this.actors[i].targetX, this.actors[i].targetY);
            this.actors[i].dir = (short) GameCanvas.this.quantizeAngle4(this.actors[i].heading);
            this.actors[i].frame = 0;
          }
        }
        // waitMode 1 lets the script continue while the walk runs. Otherwise the script stays
        // paused until the walker with a zero wait flag reaches its last waypoint.
        if (this.scripts[this.scriptPos].waitMode == 1) {
          this.scriptPos++;
        } else {
          this.paused = true;
        }
      } else if (this.scriptOpcode == OP_FACE) {
        if (this.scripts[this.scriptPos].actorId == 0) {
          gameState.moveState = actorStanding;
          gameState.facing = this.scripts[this.scriptPos].params[0];
          gameState.animFrame = 0;
        } else {
          i = this.findActor(this.scripts[this.scriptPos].actorId);
          if (i >= 0) {
            this.actors[i].dir = this.scripts[this.scriptPos].params[0];
          }
        }
        this.scriptPos++;
      } else if (this.scriptOpcode == OP_PLACE) {
        if (this.scripts[this.scriptPos].actorId == 0) {
          gameState.moveState = actorStanding;
          gameState.posX = this.scripts[this.scriptPos].params[0];
          gameState.posY = this.scripts[this.scriptPos].params[1];
          gameState.facing = this.scripts[this.scriptPos].params[2];
        } else {
          i = this.findActor(this.scripts[this.scriptPos].actorId);
          if (i >= 0) {
            this.actors[i].state = actorStanding;
            this.actors[i].x = this.scripts[this.scriptPos].params[0];
            this.actors[i].y = this.scripts[this.scriptPos].params[1];
            this.actors[i].dir = this.scripts[this.scriptPos].params[2];
          }
        }
        this.scriptPos++;
      } else if (this.scriptOpcode == OP_WAIT_NEAR_ACTOR) {
        // The actor id here comes from args[1], not actorId. The command stays current and is
        // rechecked each call until the hero is within Manhattan distance 32.
        i = this.findActor(this.scripts[this.scriptPos].params[1]);
        if (i >= 0) {
          if (GameCanvas.this.manhattanDistance(gameState.posX, gameState.posY,
              this.actors[i].x, this.actors[i].y) <= 32) {
            gameState.moveState = actorStanding;
            gameState.animFrame = 0;
            this.actors[i].state = actorStanding;
            this.actors[i].frame = 0;
            this.scriptPos++;
          }
        }
      } else if (this.scriptOpcode == OP_MEET_THEN_WALK) {
        if (this.scripts[this.scriptPos].actorId == 0) {
          gameState.moveState = actorWaitingToMeet;
          gameState.animFrame = 0;
          // args[0] is a tianbi slot index used directly, without findItem. args[1..2] is the
          // meeting point and args[3..4] the destination.
          gameState.waypointIndex = this.scripts[this.scriptPos].params[0];
          gameState.waypointX[0] = this.scripts[this.scriptPos].params[1];
          gameState.waypointY[0] = this.scripts[this.scriptPos].params[2];
          gameState.targetX = this.scripts[this.scriptPos].params[3];
          gameState.targetY = this.scripts[this.scriptPos].params[4];
          gameState.prevY = 0;
        } else {
          i = this.findActor(this.scripts[this.scriptPos].actorId);
          if (i >= 0) {
            this.actors[i].state = actorWaitingToMeet;
            this.actors[i].frame = 0;
            this.actors[i].pathIndex = this.scripts[this.scriptPos].params[0];
            this.actors[i].pathX[0] = this.scripts[this.scriptPos].params[1];
            this.actors[i].pathY[0] = this.scripts[this.scriptPos].params[2];
            this.actors[i].targetX = this.scripts[this.scriptPos].params[3];
            this.actors[i].targetY = this.scripts[this.scriptPos].params[4];
            this.actors[i].waitMode = 0;
          }
        }
        // moveFlag and flags are 0, so the finished leg resumes the script.
        this.paused = true;
      } else if (this.scriptOpcode == OP_HIDE_ACTOR) {
        i = this.findActor(this.scripts[this.scriptPos].actorId);
        if (i >= 0) {
          // STATE_READY is not one of the states updateActors moves, so this freezes the actor.
          this.actors[i].state = actorHidden;
        }
        this.scriptPos++;
      } else if (this.scriptOpcode == OP_WARP) {
        // Unlike the end-of-script path, this indexes triggers without a range check, so
        // triggerIndex and its flagIndex must be valid here.
        gameState.eventFlags[this.mapEvents[this.actorIndex].flagId] = 1;
        this.refresh();

        gameState.mapId = this.scripts[this.scriptPos].params[0];
        gameState.targetX = this.scripts[this.scriptPos].params[1];
        gameState.targetY = this.scripts[this.scriptPos].params[2];
        gameState.areaId = this.scripts[this.scriptPos].params[3];

        gameState.moveState = actorStanding;
        gameState.animFrame = 0;
        // A present companion is placed at the hero's arrival point with the hero's facing.
        if (petActor.state > actorAbsent) {
          petActor.dir = (short) gameState.facing;
          petActor.x = (short) gameState.targetX;
          petActor.y = (short) gameState.targetY;
        }

        this.fadeStep = 8;
        this.screenId = SCREEN_MAP_CHANGE;

        this.refresh();
        this.heroImage = null;
        this.nameBoxImage = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.scriptOpcode == OP_START_TUTORIAL) {
        gameState.eventFlags[this.mapEvents[this.actorIndex].flagId] = 1;
        this.refresh();

        this.stage = this.scripts[this.scriptPos].params[0];
        this.scriptState = this.scripts[this.scriptPos].params[1];

        this.fadeStep = 8;
        this.elapsedTicks = 100L;
        this.screenId = SCREEN_FADE_TO_TUTORIAL;

        this.heroImage = null;
        this.nameBoxImage = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.scriptOpcode == OP_OPEN_SHOP) {
        this.pageOffset = 0;
        this.menuIndex = 0;
        this.cursorIndex = 0;

        this.actionType = this.scripts[this.scriptPos].params[0];
        // 22 is the same screen id set when the script ends.
        this.pushScreen(22);
        this.screenId = SCREEN_SHOP_COUNTER;

        this.heroImage = null;
        this.nameBoxImage = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.scriptOpcode == OP_OPEN_WARDROBE) {
        this.menuImage = this.loadImage("softmenu", 11);
        this.frameImage = this.loadImage("softmenu", 8);
        this.cursorImage3 = this.loadImage("softmenu", 9);

        this.pageOffset = 0;
        this.menuIndex = 0;
        this.cursorIndex = 0;

        this.loadOwnedItemImages();
        if (gameState.outfitStates[0] == 1) {
          this.showItemInfo(this.firstClothingItemId);
        } else {
          this.clearMessageLines();
        }

        this.pushScreen(22);
        this.screenId = SCREEN_WARDROBE;

        this.heroImage = null;
        this.nameBoxImage = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.scriptOpcode == OP_OPEN_INN) {
        this.menuIndex = 0;
        this.pushScreen(22);
        this.screenId = SCREEN_INN;

        this.heroImage = null;
        this.nameBoxImage = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
        return;
      } else if (this.scriptOpcode == OP_OPEN_PROMOTION) {
        this.menuIndex = 0;
        this.pushScreen(22);
        this.screenId = SCREEN_PROMOTION;

        this.heroImage = null;
        this.nameBoxImage = null;
        for (i = 0; i < 48; i++) {
          this.effectImages[i] = null;
        }
      } else if (this.scriptOpcode == OP_LOCK_VIEW) {
        // Freezes the view at its current offset until paused2 is cleared.
        this.paused2 = true;
        this.scriptPos++;
      } else if (this.scriptOpcode == OP_CENTER_VIEW) {
        this.paused2 = true;
        // Puts the given point at the view center. Example: x 400 with centerX 120 gives deltaX
        // 280.
        this.deltaX = this.scripts[this.scriptPos].params[0]
            - this.centerX;
        this.deltaY = this.scripts[this.scriptPos].params[1]
            - this.screenCenterY;
        this.scriptPos++;
      }
    }
    updateActors();
  }
	// 执行当前脚本事件
	void runTutorialScript() {
		// This countdown runs on every call, even while paused. When actionDelay2 reaches 0, the
		// interaction times out. The selection is cleared and the script moves on, and the next
		// event loads in this same call.
		if (scriptOpcode == eventOpen || scriptOpcode == OP_AWAIT_INTERACTION) {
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
			scriptOpcode = scripts[scriptPos].eventType;

			if (scriptOpcode == OP_SPEECH) { // 对话

				loadDialog(scripts[scriptPos].params[1], screenWidth - 30);

				heroImage = null;
				nameBoxImage = null;
				// endFrame values of 9 or more show no images. 0 uses the hero's images at
				// heroBase + 4 and + 8. Other values use illust endFrame and endFrame + 9.
				if (scripts[scriptPos].actorId < 9) {
					if (scripts[scriptPos].actorId == 0) { // 主角
						nameBoxImage = loadImage("Hero", gameState.outfitIndex + 4); // 立绘
						heroImage = loadImage("Hero", gameState.outfitIndex + 8); // 头像
					} else {
						nameBoxImage = loadImage("illust", scripts[scriptPos].actorId);
						heroImage = loadImage("illust", scripts[scriptPos].actorId + 9); // 头像
					}
				}

				speakerName = getText(scripts[scriptPos].actorId, speakerName);

				paused = true;
				pageOffset = 0;
			}
			// 交互
			else if (scriptOpcode == OP_AWAIT_INTERACTION) {
				blinkTarget = scripts[scriptPos].params[0];
				// This is the timeout that the countdown at the top of runScript consumes.
				// blinkTarget 6 shortens it to 20.
				actionDelay2 = 40;
				paused = true;

				if (blinkTarget == 5) {
					workStations[0].slotState = KIND_K;
					workStations[0].variant = bannerFrame;
					workStations[0].lane = selectedIndex2;
					workStations[0].period = 40;
					workStations[0].timer = 40;
				} else if (blinkTarget == 6) {
					workStations[0].slotState = KIND_REPAIR;
					workStations[0].timer = 20;
					actionDelay2 = 20;
				} else if (blinkTarget == 11) {
					units[1].customerKind = faceRight;
					units[1].action = ACTION_ATTACK_MIN;
					units[1].stateTimer = 20;
					units[1].doBranches = 0;
					units[1].berries = 0;
					units[1].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax);
					units[1].ammo = 0;
					units[1].orderSize = 0;
					units[1].attack = units[1].patience;
					units[1].wantedLanes[0] = nextRandom(3);
					units[1].wantedVariants[0] = 1 + nextRandom(3);
					units[1].wantedCounts[0] = units[1].patience;

					actionDelay2 = 10;
					actionPhase = 1;
				} else if (blinkTarget == 15) {
					actionDelay2 = 10;
					units[activeSlot].patience = actionDelay2;
					units[activeSlot].wantedCounts[0] = actionDelay2;
				} else if (blinkTarget == 19) {
					workStations[4].slotState = KIND_K;
					workStations[4].lane = workStations[1].lane;
					workStations[4].period = actionDelay2;
					workStations[4].timer = workStations[4].period;
				} else if (blinkTarget == 21) { // 创建回合
					actionSide = 0;
					actionPhase = 1;
					activeSlot = 4;
				} else if (blinkTarget == 22) { // 创建回合
					actionSide = 1;
					actionPhase = 4;
					activeSlot = 4;
				} else if (blinkTarget == 25) {
					units[1].customerKind = pickCustomerKind();
					units[1].action = ACTION_ATTACK_MIN;
					units[1].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax);
					units[1].wantedCounts[0] = units[1].patience;
					units[1].stateTimer = units[1].patience / 4;

					units[1].doBranches = 0;

					units[1].difficulty = DIR_NONE;
					units[1].wantedLanes[0] = nextRandom(3);
					units[1].wantedVariants[0] = 1 + nextRandom(3);
					actionPhase = 1;

				}
			}
			else if (scriptOpcode == OP_SET_TUTORIAL_FLAGS) {
				// The flags are stored and the script advances without pausing, so the next event
				// loads on the next call.
				actionFlags = scripts[scriptPos].params[0]; // 标签
				scriptPos += 1;
			} else if (scriptOpcode == ACTION_CHOOSE) {
				loadDialog(scripts[scriptPos].params[0], 200);
				paused = true;
				pageOffset = 0;

			} else if (scriptOpcode == KIND_Q) {
				paused = true;
				enemyKilled = false;
				// Mode 14 keeps the existing cells, units and enemies. It returns before the
				// resets, and that also skips this call's dispatch below.
				if (scripts[scriptPos].params[0] == 14) {
					return;
				}

				for (int i = 0; i < 9; i++) {
					workStations[i].slotState = SLOT_FREE;
				}
				for (int i = 0; i < 9; i++) {
					units[i].action = STATE_EMPTY;
				}
				for (int i = 0; i < 0x1E; i++) {
					enemies[i].state = 0;
				}

				// Modes 8 and 9 arm all 9 cells to appear at staggered random times and clear
				// stock and cooldowns.
				if (scripts[scriptPos].params[0] == 8 || scripts[scriptPos].params[0] == 9) {

					energyMax = battleStats.color;
					battleRound = 0;
					for (int i = 0; i < 9; i++) {
						workStations[i].slotState = KIND_K;
						workStations[i].timer = nextRandom(30); // 出现时间
						workStations[i].hits = 5;
					}
					for (int i = 0; i < 3; i++) {
						stock[i] = 0;
						cooldowns[i] = 0;
					}
				}

				if (scripts[scriptPos].params[0] == 2
						|| scripts[scriptPos].params[0] == 3
						|| scripts[scriptPos].params[0] == 6
						|| scripts[scriptPos].params[0] == 9
						|| scripts[scriptPos].params[0] == 10
				) {

					units[1].customerKind = 0;
					units[1].action = KIND_WARRIOR;
					units[1].stateTimer = 20;
					units[1].doBranches = 0;
					units[1].berries = 0;

					units[1].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax);
					units[1].urgent = 0;

					// In battleMode 1 or 4, slotB gets +1 so it lines up with bannerFrame + 1, and
					// the countdown starts from caseBranches. Other modes start the countdown at
					// 1.
					if (stage != 1 && stage != 4) {
						units[1].difficulty = 1; // 方向
					} else {
						units[1].difficulty = DIR_NONE; // 方向
					}

					units[1].ammo = 0;
					units[1].orderSize = 0;
					units[1].attack = units[1].patience;
					units[1].wantedLanes[0] = nextRandom(3);
					units[1].wantedVariants[0] = nextRandom(3);

					if (stage != 1 && stage != 4) {
						units[1].wantedCounts[0] = 1;
					} else {
						units[1].wantedVariants[0]++;
						units[1].wantedCounts[0] = units[1].patience;
					}

					units[1].wantedCounts[1] = 0;
					setOption(MENU_ROWS, false);

				} else if (scripts[scriptPos].params[0] == 4) {
					units[activeSlot].action = ACTION_ATTACK_MIN;

					units[activeSlot].difficulty = DIR_DOWN3; // 方向
					units[activeSlot].correctAnswers[0] = nextRandom(3);

					units[activeSlot].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax) / 2;
					units[activeSlot].wantedCounts[0] = units[activeSlot].patience;
					units[activeSlot].stateTimer = units[activeSlot].patience / 4;
				} else if (scripts[scriptPos].params[0] == 7 || scripts[scriptPos].params[0] == 12) {
					enemies[4].customerKind = nextRandom(16);
					enemies[4].state = KIND_TIMER;
					enemies[4].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax);
					enemies[4].niceCount = enemies[4].patience;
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
					setOption(MENU_ROWS, false);
				} else if (scripts[scriptPos].params[0] == 11) {
					enemies[1].state = KIND_K;
					enemies[1].customerKind = units[1].customerKind;
					enemies[1].draws = 0;
					enemies[1].saves = 100;
					enemies[1].deaths = battleStats.baseDelay;
					enemies[1].perfectCount = units[1].wantedVariants[0];
					enemies[1].goodCount = units[1].wantedLanes[0];
					enemies[1].losses = 0;
				}
			}
		}

		// 功能事件
		if (scriptOpcode == KIND_Q) {
			// The dispatch runs on every call while the event is KIND_Q, including while paused.
			// The update methods are what unpause and advance scriptPos.
			if (scripts[scriptPos].params[0] == 1) {
				updateWorkshopTutorialMaking();

			} else if (scripts[scriptPos].params[0] == 2) {
				updateWorkshopTutorialDelivery();

			} else if (scripts[scriptPos].params[0] == 3
					|| scripts[scriptPos].params[0] == 14) {
				updateBoutiqueTutorialQuiz();
			} else if (scripts[scriptPos].params[0] == 4) {
				updateBoutiqueTutorialFitting();

			} else if (scripts[scriptPos].params[0] == 5
					|| scripts[scriptPos].params[0] == 6) {
				updateJewelryTutorial();

			} else if (scripts[scriptPos].params[0] == 7 || scripts[scriptPos].params[0] == 12) {
				updateExhibitionTutorial();

			} else if (scripts[scriptPos].params[0] == 8) {
				updateFarmTutorialProducing();
			} else if (scripts[scriptPos].params[0] == 9) {
				updateFarmTutorialDelivery();
			} else if (scripts[scriptPos].params[0] == 10) {
				updateShowTutorialQuiz();
			} else if (scripts[scriptPos].params[0] == 11) {
				updateShowTutorialTiming();
			}

		} else if (scriptOpcode == OP_AWAIT_INTERACTION) // 互动
		{
			if (blinkTarget == 5 || blinkTarget == 6) {
				if (workStations[0].timer > 0) {
					workStations[0].timer--;
				}

			} else if (blinkTarget == 15) { // 回合计时

				if (units[activeSlot].wantedCounts[0] > 0) {
					units[activeSlot].wantedCounts[0]--;
				}
				if (units[activeSlot].wantedCounts[0] == 0) {
					units[activeSlot].action = ACTION_ATTACK_MIN;
					units[activeSlot].difficulty = DIR_DOWN3; // 方向
					units[activeSlot].correctAnswers[0] = nextRandom(3);

					units[activeSlot].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax) / 2;
					units[activeSlot].wantedCounts[0] = units[activeSlot].patience;
					units[activeSlot].stateTimer = units[activeSlot].patience / 4;
				}

			} else if (blinkTarget == 19) {
				if (workStations[4].timer > 0) {
					workStations[4].timer--;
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
		if (scriptOpcode == OP_SPEECH && idleTimer == 0) {
			extraCount = 2;
			idleTimer = (short) (20 + nextRandom(50));
		}

	}

	/**
	 * Drives cells 0..2 through APPEAR, SHOWN (10 calls), VANISH (11 calls) and then FREE. The
	 * timer is decremented in the same call that sets it, so a timer set to n lasts n calls. FREE
	 * advances the script by 1, and TAKEN advances it by 2.
	 */
	void updateWorkshopTutorialMaking() {
		for (int i = 0; i < 3; i++) {
			if (workStations[i].slotState != SLOT_FREE) {
				if (workStations[i].timer == 0) {
					if (workStations[i].slotState == KIND_K) {
						workStations[i].slotState = KIND_REPAIR;
						workStations[i].timer = 10;
					} else if (workStations[i].slotState == KIND_REPAIR) {
						workStations[i].slotState = KIND_O;
						workStations[i].timer = 11;
						setOption(EVT_WAIT, false);
					} else if (workStations[i].slotState == KIND_O) {
						workStations[i].slotState = SLOT_FREE;
						scriptPos++;
						paused = false;
						enemyKilled = true;
					} else if (workStations[i].slotState == KIND_M) {
						scriptPos += 2;
						paused = false;
					}
				}
				// The looping wait sound is started only while soundLooping is false.
				if (workStations[i].slotState == KIND_K && !soundStarted) {
					setOption(ACTION_RUN, true);
				}
				if (workStations[i].timer > 0) {
					workStations[i].timer--;
				}
			}
		}
	}

	/**
	 * Same cell cycle as updateWorkshopTutorialMaking, but the cells do not move the script. Only units[1]
	 * does, through its action sequence.
	 */
	void updateWorkshopTutorialDelivery() {
		for (int i = 0; i < 3; i++) {
			if (workStations[i].slotState != SLOT_FREE) {
				if (workStations[i].timer == 0) {
					if (workStations[i].slotState == KIND_K) {
						workStations[i].slotState = KIND_REPAIR;
						workStations[i].timer = 10;
					} else if (workStations[i].slotState == KIND_REPAIR) {
						workStations[i].slotState = KIND_O;
						workStations[i].timer = 11;
						setOption(EVT_WAIT, false);
					} else if (workStations[i].slotState == KIND_O) {
						workStations[i].slotState = SLOT_FREE;
					}
				}
				if (workStations[i].slotState == KIND_K && !soundStarted) {
					setOption(ACTION_RUN, true);
				}
				if (workStations[i].timer > 0) {
					workStations[i].timer--;
				}
			}
		}
		// 单位动作推进
		if (units[1].stateTimer == 0) {
			// Each approach step lasts caseBranches / 4 calls. For example, caseBranches 80 gives
			// 20 calls per step. Reaching STRIKE without a hit goes straight to MISS.
			if (units[1].action == KIND_WARRIOR) {
				units[1].action = ACTION_ATTACK_MIN;
				units[1].stateTimer = units[1].patience / 4;
			} else if (units[1].action == ACTION_ATTACK_MIN) {
				units[1].action = KIND_C;
				units[1].stateTimer = units[1].patience / 4;
			} else if (units[1].action == KIND_C) {
				units[1].action = STATE_BUILD_4;
				units[1].stateTimer = units[1].patience / 4;
			} else if (units[1].action == STATE_BUILD_4) {
				units[1].action = ACTION_SLASH;
				units[1].stateTimer = units[1].patience / 4;
			} else if (units[1].action == ACTION_SLASH) {
				units[1].action = ACTION_CHARGE;
				units[1].stateTimer = 21;
			} else if (units[1].action >= ACTION_HEAL) {
				// HIT skips the next script event by advancing 2. MISS advances only 1 and sets
				// enemyKilled.
				if (units[1].action == ACTION_HEAL) {
					scriptPos += 2;
					paused = false;
				} else if (units[1].action == ACTION_CHARGE) {
					scriptPos++;
					paused = false;
					enemyKilled = true;
				}
				units[1].action = STATE_EMPTY;
			}
		}
		if (units[1].stateTimer > 0) {
			units[1].stateTimer--;
		}
		if (units[1].action >= ACTION_ATTACK_MIN && units[1].action <= ACTION_SLASH && units[1].attack > 0) {
			units[1].attack--;
		}
		// The sound plays once, when agility counts down to 18, shortly after HIT or MISS is
		// entered. MISS is set to 21 here, so its cue comes one call later than HIT's.
		if (units[1].action == ACTION_HEAL && units[1].stateTimer == 18) {
			if (units[1].customerKind >= npcPeter && units[1].customerKind <= npcMengHaoran || units[1].customerKind == KIND_SHIELD) {
				setOption(COST_HIGH, false);
			} else {
				setOption(COST_MID, false);
			}
		} else if (units[1].action == ACTION_CHARGE && units[1].stateTimer == 18) {
			prepare(500);
			setOption(SOUND_ALERT, false);
		}
	}

	void updateBoutiqueTutorialQuiz() {
		if (units[1].stateTimer == 0) {
			if (units[1].action == KIND_WARRIOR) {
				units[1].action = ACTION_ATTACK_MIN;
				units[1].stateTimer = units[1].patience / 4;
			} else if (units[1].action == ACTION_ATTACK_MIN) {
				units[1].action = KIND_C;
				units[1].stateTimer = units[1].patience / 4;
			} else if (units[1].action == KIND_C) {
				units[1].action = STATE_BUILD_4;
				units[1].stateTimer = units[1].patience / 4;
			} else if (units[1].action == STATE_BUILD_4) {
				units[1].action = ACTION_SLASH;
				units[1].stateTimer = units[1].patience / 4;
			} else if (units[1].action == ACTION_SLASH) {
				// The player did not choose before the strike ended, so the waiting bit is
				// dropped. The decrement clears bit 0 only because that bit is known to be set.
				if ((actionFlags & 1) > 0 && actionPhase == 1) {
					actionFlags--;
				}
				units[1].action = ACTION_CHARGE;
				units[1].stateTimer = 20;
			} else if (units[1].action >= ACTION_HEAL) {
				if (units[1].action == ACTION_HEAL) {
					scriptPos += 2;
					paused = false;
				} else if (units[1].action == ACTION_CHARGE) {
					scriptPos++;
					paused = false;
					enemyKilled = true;
				}
				units[1].action = STATE_EMPTY;
			}
		}
		if (units[1].stateTimer > 0) {
			units[1].stateTimer--;
		}
		if (units[1].action >= ACTION_ATTACK_MIN && units[1].action <= ACTION_SLASH && units[1].attack > 0) {
			units[1].attack--;
		}
		if (units[1].action > KIND_WARRIOR && units[1].wantedCounts[0] > 0) {
			units[1].wantedCounts[0]--;
		}
		if (units[1].action == ACTION_HEAL && units[1].stateTimer == 18) {
			setOption(COST_MID, false);
		} else if (units[1].action == ACTION_CHARGE && units[1].stateTimer == 18) {
			prepare(500);
			setOption(SOUND_ALERT, false);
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
				if (units[1].wantedLanes[0] == selectedIndex2 && units[1].wantedVariants[0] == bannerFrame + 1) {
					units[1].difficulty = DIR_UP;
					scriptPos += 2;
					paused = false;
				} else {
					units[1].action = ACTION_CHARGE;
					units[1].stateTimer = 20;
				}
			}
		}
	}

	void updateBoutiqueTutorialFitting() {
		for (int i = 0; i < 9; i++) {
			if (units[i].action != STATE_EMPTY) {
				if (units[i].stateTimer == 0) {
					// Re-arms the unit with half the random duration and a new dirtyFlags target.
					// This branch must stay ahead of the >= ACTION_HIT branch, because
					// ACTION_RESET is numerically above ACTION_HIT.
					if (units[i].action == ACTION_REST2) {
						units[i].action = ACTION_ATTACK_MIN;
						units[i].difficulty = DIR_DOWN3;
						units[i].correctAnswers[0] = nextRandom(3);
						units[i].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax) / 2;
						units[i].wantedCounts[0] = units[i].patience;
						units[i].stateTimer = units[i].patience / 4;
					} else if (units[i].action == KIND_WARRIOR) {
						units[i].action = ACTION_ATTACK_MIN;
						units[i].stateTimer = units[i].patience / 4;
					} else if (units[i].action == ACTION_ATTACK_MIN) {
						units[i].action = KIND_C;
						units[i].stateTimer = units[i].patience / 4;
					} else if (units[i].action == KIND_C) {
						units[i].action = STATE_BUILD_4;
						units[i].stateTimer = units[i].patience / 4;
					} else if (units[i].action == STATE_BUILD_4) {
						units[i].action = ACTION_SLASH;
						units[i].stateTimer = units[i].patience / 4;
					} else if (units[i].action == ACTION_SLASH) {
						// Units below 6 own bit 0 of actionFlags, but only when their index equals
						// actionPhase. Units 6 and up own bit 1, but only when they are
						// activeSlot. A strike that finishes while the bit is still set clears the
						// bit, so a late choice is never judged.
						if (i < 6 && (actionFlags & 1) > 0 && actionPhase == i) {
							actionFlags--;
						} else if (i >= 6 && (actionFlags & 2) > 0 && activeSlot == i) {
							actionFlags -= 2;
						}
						units[i].action = ACTION_CHARGE;
						units[i].stateTimer = 20;
					} else if (units[i].action >= ACTION_HEAL) {
						if (units[i].action == ACTION_HEAL) {
							scriptPos += 2;
							paused = false;
						} else if (units[i].action == ACTION_CHARGE) {
							scriptPos++;
							paused = false;
							enemyKilled = true;
						}
						units[i].action = STATE_EMPTY;
					}
				}
				if (units[i].stateTimer > 0) {
					units[i].stateTimer--;
				}
				if (units[i].action >= ACTION_ATTACK_MIN && units[i].action <= ACTION_SLASH && units[i].attack > 0) {
					units[i].attack--;
				}
				if (units[i].action > KIND_WARRIOR && units[i].wantedCounts[0] > 0) {
					units[i].wantedCounts[0]--;
				}
				if (units[i].action == ACTION_HEAL && units[i].stateTimer == 18) {
					setOption(COST_MID, false);
				} else if (units[i].action == ACTION_CHARGE && units[i].stateTimer == 18) {
					prepare(500);
					setOption(SOUND_ALERT, false);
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
			if (hoverIndex2 >= 0 && actionDelay2 == 0) {
				actionFlags -= 2;
				if (units[activeSlot].correctAnswers[0] == hoverIndex2) {
					units[activeSlot].action = ACTION_HEAL;
					units[activeSlot].stateTimer = 20;
				} else {
					units[activeSlot].action = ACTION_CHARGE;
					units[activeSlot].stateTimer = 20;
				}
			}
		}
	}
    void updateJewelryTutorial() {
        int i;
        // Round-robin launch. The scan starts at missileIndex and visits each slot at most once.
        // The first slot in state 3 moves to state 4, and missileIndex steps past it so the next
        // scan starts on the following slot.
        if (hungerPoints == 0) {
            for (i = 0; i < maxGemDrops; i++) {
                if (missiles[missileIndex].state == KIND_TIMER) {
                    missiles[missileIndex].state = KIND_K;
                    missileIndex++;
                    if (missileIndex >= maxGemDrops) {
                        missileIndex = 0;
                    }
                    // Decremented below in this same tick, so the next launch comes 80 ticks later
                    // at the earliest.
                    hungerPoints = 80;
                    break;
                }
                missileIndex++;
                if (missileIndex >= maxGemDrops) {
                    missileIndex = 0;
                }
            }
        }
        for (i = 0; i < maxGemDrops; i++) {
            if (missiles[i].state == KIND_K) {
                // Progress climbs by 2 per tick, so from 0 it takes 124 ticks to reach 248 and
                // return the slot to state 3.
                if (missiles[i].position < 248) {
                    missiles[i].position += 2;
                } else {
                    missiles[i].state = KIND_TIMER;
                    missiles[i].position = 0;
                }
            } else if (missiles[i].state == KIND_J) {
                // Offset grows 16 per tick. From 0 the delivery lands on the fourth tick, after 0,
                // 16, 32 and 48.
                if (missiles[i].dropOffset >= 48) {
                    // Only a delivery whose source equals its target adds to stock. Otherwise the
                    // source banner shows for 10 ticks. Either way the target's pending credit is
                    // released.
                    if (missiles[i].dropLane == missiles[i].lane) {
                        stock[missiles[i].lane] += missiles[i].amount;
                        setOption(SOUND_ID_DEATH, false);
                    } else {
                        bannerIds[missiles[i].dropLane] = 10;
                        setOption(EVT_WAIT, false);
                    }
                    creditsPending[missiles[i].lane] -= missiles[i].amount;
                    missiles[i].state = SLOT_FREE;
                    missiles[i].amount = 0;
                } else {
                    missiles[i].dropOffset += 16;
                }
            }
        }
        if (hungerPoints > 0) {
            hungerPoints--;
        }
        fillLanes();
        for (i = 0; i < 3; i++) {
            if (bannerIds[i] > 0) {
                bannerIds[i]--;
            }
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }
        // Slots 3 to 5 run through state 4, then state 5 for battleStats.losses ticks, then state
        // 9 for 11 ticks, then free. Entering state 9 advances the script by one and unpauses.
        for (i = 0; i < 3; i++) {
            if (workStations[i + 3].slotState != SLOT_FREE) {
                if (workStations[i + 3].timer == 0) {
                    if (workStations[i + 3].slotState == KIND_K) {
                        workStations[i + 3].slotState = KIND_REPAIR;
                        workStations[i + 3].timer = battleStats.baseDelay;
                    } else if (workStations[i + 3].slotState == KIND_REPAIR) {
                        workStations[i + 3].slotState = KIND_O;
                        workStations[i + 3].timer = 11;
                        scriptPos++;
                        enemyKilled = true;
                        paused = false;
                        setOption(EVT_UPKEEP, false);
                    } else if (workStations[i + 3].slotState == KIND_O) {
                        workStations[i + 3].slotState = SLOT_FREE;
                    }
                }
                if (workStations[i + 3].timer > 0) {
                    workStations[i + 3].timer--;
                }
            }
        }
        // scriptPos may already have moved earlier in this tick, so this reads the new entry. When
        // its first code is 5, units 0 to 2 are left untouched this tick. scriptPos must stay
        // below 64.
        if (scripts[scriptPos].params[0] == 5) {
            return;
        }
        int tmp;
        for (i = 0; i < 3; i++) {
            if (units[i].action != STATE_EMPTY) {
                // every 40 ticks the bow unit swaps its two positions
                if (units[i].customerKind == npcZhengWenwen && units[i].attack % 40 == 0) {
                    tmp = units[i].wantedLanes[0];
                    units[i].wantedLanes[0] = units[i].wantedLanes[1];
                    units[i].wantedLanes[1] = tmp;
                    tmp = units[i].wantedVariants[0];
                    units[i].wantedVariants[0] = units[i].wantedVariants[1];
                    units[i].wantedVariants[1] = tmp;
                }
                // Actions 1 to 5 each last actionLength / 4 ticks. With actionLength 100 that is
                // 25 ticks per stage and 100 in all, then 20 ticks of ACTION_CHARGE. An
                // actionLength below 4 gives a zero timer, so that stage passes at the next check.
                if (units[i].stateTimer == 0) {
                    if (units[i].action == KIND_WARRIOR) {
                        units[i].action = ACTION_ATTACK_MIN;
                        units[i].stateTimer = units[i].patience / 4;
                    } else if (units[i].action == ACTION_ATTACK_MIN) {
                        units[i].action = KIND_C;
                        units[i].stateTimer = units[i].patience / 4;
                    } else if (units[i].action == KIND_C) {
                        units[i].action = STATE_BUILD_4;
                        units[i].stateTimer = units[i].patience / 4;
                    } else if (units[i].action == STATE_BUILD_4) {
                        units[i].action = ACTION_SLASH;
                        units[i].stateTimer = units[i].patience / 4;
                    } else if (units[i].action == ACTION_SLASH) {
                        units[i].action = ACTION_CHARGE;
                        units[i].stateTimer = 20;
                    } else if (units[i].action >= ACTION_HEAL) {
                        if (units[i].action == ACTION_HEAL) {
                            scriptPos += 2;
                            paused = false;
                        } else {
                            scriptPos++;
                            paused = false;
                            enemyKilled = true;
                        }
                        units[i].action = STATE_EMPTY;
                        idleTicks--;
                    }
                }
                decayCustomer(i);
                if (units[i].action == ACTION_HEAL && units[i].stateTimer == 18) {
                    if (units[i].customerKind >= npcPeter && units[i].customerKind <= npcMengHaoran || units[i].customerKind == npcJack) {
                        setOption(COST_HIGH, false);
                    } else {
                        setOption(COST_MID, false);
                    }
                } else if (units[i].action == ACTION_CHARGE && units[i].stateTimer == 18) {
                    prepare(500);
                    setOption(SOUND_ALERT, false);
                }
            }
        }
    }

    /**
     * Only enemies[4] is driven here. In state 4 the timer falls by speed each tick and is scaled
     * by position / limit, so limit must not be 0. Example: timer -10, position 2 and limit 4 give
     * -5, which ends the run with speed -5.
     */
    void updateExhibitionTutorial() {
        if (enemies[4].state == KIND_K) {
            enemies[4].niceCount -= enemies[4].deaths;
            int plate = enemies[4].niceCount * enemies[4].draws / enemies[4].saves;
            if (plate < -4) {
                enemies[4].state = KIND_O;
                enemies[4].niceCount = 20;
                enemies[4].deaths = plate;
            }
        } else if (enemies[4].state == KIND_TIMER) {
            if (enemies[4].niceCount > 0) {
                enemies[4].niceCount--;
            }
            if (enemies[4].niceCount == 0) {
                enemies[4].state = KIND_O;
                enemies[4].niceCount = 20;
                enemies[4].deaths = enemies[4].draws;
            }
        } else if (enemies[4].state >= KIND_L && enemies[4].state <= KIND_O) {
            if (enemies[4].niceCount > 0) {
                enemies[4].niceCount--;
            }
            if (enemies[4].niceCount == 0) {
                if (enemies[4].state != KIND_L && enemies[4].state != KIND_M) {
                    scriptPos++;
                    paused = false;
                    enemyKilled = true;
                } else {
                    scriptPos += 2;
                    paused = false;
                }
                enemies[4].state = SLOT_FREE;
            }
        }
        if (enemies[4].state == KIND_L && enemies[4].niceCount == 18) {
            setOption(COST_MID, false);
        } else if (enemies[4].state == KIND_O && enemies[4].niceCount == 18) {
            prepare(500);
            setOption(SOUND_ALERT, false);
        }
    }

    /**
     * Covers workStations slots 0 to 2. In state 1 a hit is counted whenever timer % state is 1, so
     * state must be non-zero there, and eleven hits end the slot in state 2. In state 4 one hit is
     * lost per period drawn from randomRange(40, 50), and zero hits end the slot in state 10.
     */
    void updateFarmTutorialProducing() {
        int i;
        for (i = 0; i < 3; i++) {
            if (workStations[i].slotState != SLOT_FREE) {
                if (workStations[i].slotState == KIND_I && workStations[i].timer % workStations[i].period == 1) {
                    workStations[i].hits++;
                    if (workStations[i].hits == 11) {
                        workStations[i].slotState = KIND_J;
                        workStations[i].timer = 21;
                        if (ammoCount == 0) {
                            setOption(SOUND_ID_WIN, false);
                        } else {
                            setOption(SOUND_ID_LOSE, false);
                        }
                    }
                }
                if (workStations[i].timer == 0) {
                    if (workStations[i].slotState == KIND_K) {
                        workStations[i].hits--;
                        if (workStations[i].hits == 0) {
                            workStations[i].slotState = KIND_TANK;
                            workStations[i].timer = 21;
                            setOption(EVT_LINK, false);
                        } else {
                            workStations[i].period = randomRange(40, 50);
                            workStations[i].timer = workStations[i].period;
                        }
                    } else if (workStations[i].slotState == KIND_I) {
                        workStations[i].slotState = KIND_K;
                        workStations[i].period = randomRange(40, 50);
                        workStations[i].timer = workStations[i].period;
                    } else if (workStations[i].slotState == KIND_J || workStations[i].slotState == KIND_TANK) {
                        scriptPos++;
                        paused = false;
                        enemyKilled = true;
                        workStations[i].slotState = SLOT_FREE;
                    }
                }
                if (workStations[i].timer > 0) {
                    workStations[i].timer--;
                }
            }
        }
        if (activeSlot > 0) {
            activeSlot--;
        }
    }

    /**
     * Same slot rules as updateFarmTutorialProducing, except that a finished slot does not advance the script.
     * The script moves on only through the all-free check below.
     */
    void updateFarmTutorialDelivery() {
        int i;
        for (i = 0; i < 3; i++) {
            if (workStations[i].slotState != SLOT_FREE) {
                if (workStations[i].slotState == KIND_I && workStations[i].timer % workStations[i].period == 1) {
                    workStations[i].hits++;
                    if (workStations[i].hits == 11) {
                        workStations[i].slotState = KIND_J;
                        workStations[i].timer = 21;
                        if (ammoCount == 0) {
                            setOption(SOUND_ID_WIN, false);
                        } else {
                            setOption(SOUND_ID_LOSE, false);
                        }
                    }
                }
                if (workStations[i].timer == 0) {
                    if (workStations[i].slotState == KIND_K) {
                        workStations[i].hits--;
                        if (workStations[i].hits == 0) {
                            workStations[i].slotState = KIND_TANK;
                            workStations[i].timer = 21;
                            setOption(EVT_LINK, false);
                        } else {
                            workStations[i].period = randomRange(40, 50);
                            workStations[i].timer = workStations[i].period;
                        }
                    } else if (workStations[i].slotState == KIND_I) {
                        workStations[i].slotState = KIND_K;
                        workStations[i].period = randomRange(40, 50);
                        workStations[i].timer = workStations[i].period;
                    } else if (workStations[i].slotState == KIND_J || workStations[i].slotState == KIND_TANK) {
                        workStations[i].slotState = SLOT_FREE;
                    }
                }
                if (workStations[i].timer > 0) {
                    workStations[i].timer--;
                }
            }
        }
        // Same stage chain as in updateJewelryTutorial, for units[1] only. Here ACTION_CHARGE lasts 21
        // ticks, and actions 7 and 8 end without moving the script.
        if (units[1].stateTimer == 0) {
            if (units[1].action == KIND_WARRIOR) {
                units[1].action = ACTION_ATTACK_MIN;
                units[1].stateTimer = units[1].patience / 4;
            } else if (units[1].action == ACTION_ATTACK_MIN) {
                units[1].action = KIND_C;
                units[1].stateTimer = units[1].patience / 4;
            } else if (units[1].action == KIND_C) {
                units[1].action = STATE_BUILD_4;
                units[1].stateTimer = units[1].patience / 4;
            } else if (units[1].action == STATE_BUILD_4) {
                units[1].action = ACTION_SLASH;
                units[1].stateTimer = units[1].patience / 4;
            } else if (units[1].action == ACTION_SLASH) {
                units[1].action = ACTION_CHARGE;
                units[1].stateTimer = 21;
            } else if (units[1].action >= ACTION_HEAL) {
                if (units[1].action == ACTION_HEAL) {
                    scriptPos += 2;
                    paused = false;
                } else if (units[1].action == ACTION_CHARGE) {
                    scriptPos++;
                    paused = false;
                    enemyKilled = true;
                }
                units[1].action = STATE_EMPTY;
            }
        }
        if (units[1].stateTimer > 0) {
            units[1].stateTimer--;
        }
        if (units[1].action >= ACTION_ATTACK_MIN && units[1].action <= ACTION_SLASH && units[1].attack > 0) {
            units[1].attack--;
        }
        if (units[1].action == ACTION_HEAL && units[1].stateTimer == 18) {
            if (units[1].customerKind >= npcPeter && units[1].customerKind <= npcMengHaoran || units[1].customerKind == npcJack) {
                setOption(COST_HIGH, false);
            } else {
                setOption(COST_MID, false);
            }
        } else if (units[1].action == ACTION_CHARGE && units[1].stateTimer == 18) {
            prepare(500);
            setOption(SOUND_ALERT, false);
        }
        // Evaluated every tick, so scriptPos rises by one on each tick that all three slots are
        // free.
        if (workStations[0].slotState == SLOT_FREE && workStations[1].slotState == SLOT_FREE && workStations[2].slotState == SLOT_FREE) {
            scriptPos++;
            paused = false;
            enemyKilled = true;
        }
        if (activeSlot > 0) {
            activeSlot--;
        }
    }

    void updateShowTutorialQuiz() {
        if (units[1].stateTimer == 0) {
            if (units[1].action == KIND_WARRIOR) {
                units[1].action = ACTION_ATTACK_MIN;
                units[1].stateTimer = units[1].patience / 4;
            } else if (units[1].action == ACTION_ATTACK_MIN) {
                units[1].action = KIND_C;
                units[1].stateTimer = units[1].patience / 4;
            } else if (units[1].action == KIND_C) {
                units[1].action = STATE_BUILD_4;
                units[1].stateTimer = units[1].patience / 4;
            } else if (units[1].action == STATE_BUILD_4) {
                units[1].action = ACTION_SLASH;
                units[1].stateTimer = units[1].patience / 4;
            } else if (units[1].action == ACTION_SLASH) {
                units[1].action = ACTION_CHARGE;
                units[1].stateTimer = 20;
                // Entering the charge while actionPhase is 1 cancels a pending choice.
                if (actionPhase == 1) {
                    actionFlags = 0;
                }
            } else if (units[1].action >= ACTION_HEAL) {
                if (units[1].action == ACTION_HEAL) {
                    scriptPos += 2;
                    paused = false;
                } else if (units[1].action == ACTION_CHARGE) {
                    scriptPos++;
                    paused = false;
                    enemyKilled = true;
                }
                units[1].action = STATE_EMPTY;
            }
        }
        if (units[1].action == ACTION_CHARGE && units[1].stateTimer == 18) {
            prepare(500);
            setOption(SOUND_ALERT, false);
        }
        if (units[1].stateTimer > 0) {
            units[1].stateTimer--;
        }
        if (units[1].wantedCounts[0] > 0) {
            units[1].wantedCounts[0]--;
        }
        // A pending choice resolves once actionDelay2 is 0 and both selectedIndex2 and bannerFrame
        // are non-negative. If units[actionPhase] has row selectedIndex2 and column bannerFrame +
        // 1, two script entries are skipped. Otherwise a 20 tick charge is forced, which later
        // advances one entry and marks enemyKilled.
        if (actionFlags == 1) {
            if (actionDelay2 > 0) {
                actionDelay2--;
            }
            if (selectedIndex2 >= 0 && bannerFrame >= 0 && actionDelay2 == 0) {
                actionFlags = 0;
                if (units[actionPhase].wantedLanes[0] == selectedIndex2 && units[actionPhase].wantedVariants[0] == bannerFrame + 1) {
                    scriptPos += 2;
                    paused = false;
                } else {
                    units[1].action = ACTION_CHARGE;
                    units[1].stateTimer = 20;
                }
            }
        }
    }

    /**
     * Only enemies[1] is driven here. In state 4 it moves by speed and switches to state 9 once
     * position passes limit by at least 7. With limit 100 that means position 107 or more.
     */
    void updateShowTutorialTiming() {
        if (enemies[1].state == KIND_K) {
            enemies[1].draws += enemies[1].deaths;
            if (enemies[1].draws > enemies[1].saves && absValue(enemies[1].draws - enemies[1].saves) >= 7) {
                enemies[1].state = KIND_O;
                enemies[1].niceCount = 10;
            }
            if (++enemies[1].losses > 3) {
                enemies[1].losses = 0;
            }
        } else if (enemies[1].state >= KIND_L && enemies[1].state <= KIND_O) {
            // The zero check comes before the decrement here, and the cues below fire at timer 2
            // rather than 18.
            if (enemies[1].niceCount == 0) {
                if (enemies[1].state != KIND_L && enemies[1].state != KIND_M) {
                    scriptPos++;
                    paused = false;
                    enemyKilled = true;
                } else {
                    scriptPos += 2;
                    paused = false;
                }
                enemies[1].state = SLOT_FREE;
            }
            if (enemies[1].state == KIND_L && enemies[1].niceCount == 2) {
                setOption(COST_MID, false);
            } else if (enemies[1].state == KIND_O && enemies[1].niceCount == 2) {
                prepare(500);
                setOption(SOUND_ALERT, false);
            }
        }
        if (enemies[1].niceCount > 0) {
            enemies[1].niceCount--;
        }
    }

    /**
     * True when a box 2*halfW wide and 2*halfH tall, centred on (x, y), lies inside the map and
     * none of its corner tiles is above 0. Tiles are 16 px, so corners cover every touched tile
     * while halves stay at 8 or below. Example: x 40, y 30 with halves 8 and 4 checks columns 2
     * and 3 of rows 1 and 2.
     */
    boolean isTileFree(int x, int y, int halfW, int halfH) {
        byte[] mapTiles2 = recordBuffer;
        // The bounds test runs first so the divisions below never see a negative coordinate.
        if (x - halfW < 0 || x + halfW > this.mapWidthPx - 1 || y - halfH < 0 || y + halfH > this.mapHeightPx - 1) {
            return false;
        }
        // the four corners of the box must all lie on walkable tiles
        int p00 = (((y - halfH) / 16) * this.mapCols) + ((x - halfW) / 16);
        int p10 = (((y - halfH) / 16) * this.mapCols) + ((x + halfW) / 16);
        int p01 = (((y + halfH) / 16) * this.mapCols) + ((x - halfW) / 16);
        int p11 = (((y + halfH) / 16) * this.mapCols) + ((x + halfW) / 16);
        if (mapTiles2[p00] > 0 || mapTiles2[p10] > 0 || mapTiles2[p01] > 0 || mapTiles2[p11] > 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns a perpendicular direction whose neighbour tile beside the probe is 0, or -1 if there
     * is none.
     */
    int nextDirection(int x, int y, int dir) {
        int tileY;
        int tileX;
        byte[] mapTiles2 = recordBuffer;
        // The probe sits 8 px ahead horizontally or 4 px ahead vertically, matching the box halves
        // that moveHero passes to isTileFree.
        if (dir == this.faceRight) {
            tileX = (x + 8) / 16;
        } else if (dir == this.faceLeft) {
            tileX = (x - 8) / 16;
        } else {
            tileX = x / 16;
        }
        if (dir == this.faceUp) {
            tileY = (y - 4) / 16;
        } else if (dir == this.faceDown) {
            tileY = (y + 4) / 16;
        } else {
            tileY = y / 16;
        }
        // Tiles on the outer ring are refused so the neighbour reads at ±1 stay inside the array.
        if (tileX <= 0 || tileX >= this.mapCols - 1 || tileY <= 0 || tileY >= this.mapHeight - 1) {
            return -1;
        }
        // blocked horizontally: try sliding vertically, and the other way round
        if (dir == this.faceRight || dir == this.faceLeft) {
            // Only a tile value of exactly 0 counts as open here, whereas isTileFree accepts any
            // value up to 0. Code 1 is tried before 3, and 2 before 0 below.
            if (mapTiles2[((tileY - 1) * this.mapCols) + tileX] == 0) {
                return faceUp;
            }
            if (mapTiles2[((tileY + 1) * this.mapCols) + tileX] == 0) {
                return faceDown;
            }
            return -1;
        }
        if (mapTiles2[((tileY * this.mapCols) + tileX) - 1] == 0) {
            return faceLeft;
        }
        if (mapTiles2[(tileY * this.mapCols) + tileX + 1] == 0) {
            return faceRight;
        }
        return -1;
    }

    /**
     * prevX and prevY are saved first so checkTriggers can push the hero back.
     */
    void moveHero(int step) {
        gameState.prevX = gameState.posX;
        gameState.prevY = gameState.posY;
        int newX = gameState.posX + cosScaled(gameState.heading, step);
        int newY = gameState.posY + sinScaled(gameState.heading, step);
        if (isTileFree(newX, newY, 8, 4)) {
            gameState.facing = (short) quantizeAngle4(gameState.heading);
        } else {
            int tmp;
            // Shortens the step one unit at a time. tmp reaches 0 only when no shorter step fits,
            // and then the hero stays put.
            for (tmp = step; tmp > 0; tmp--) {
                newX = gameState.posX + cosScaled(gameState.heading, tmp);
                newY = gameState.posY + sinScaled(gameState.heading, tmp);
                if (isTileFree(newX, newY, 8, 4)) {
                    break;
                }
            }
            if (tmp == 0) {
                newX = gameState.posX;
                newY = gameState.posY;
            }
            // The slide probe looks a full step ahead of the shortened position.
            int d = nextDirection(newX + cosScaled(gameState.heading, step), newY + sinScaled(gameState.heading, step), quantizeAngle4(gameState.heading));
            if (d >= 0) {
                if (d == this.faceRight) {
                    newX += step;
                } else if (d == this.faceUp) {
                    newY -= step;
                } else if (d == this.faceLeft) {
                    newX -= step;
                } else if (d == this.faceDown) {
                    newY += step;
                }
                // A blocked slide discards even the partial advance.
                if (!isTileFree(newX, newY, 8, 4)) {
                    newX = gameState.posX;
                    newY = gameState.posY;
                } else {
                    gameState.facing = (short) d;
                }
            } else {
                gameState.facing = (short) quantizeAngle4(gameState.heading);
            }
        }
        // An actor with alive of 2 or more blocks within Manhattan distance 16 of its point 8
        // above dirY. The move is then dropped, but prevX, prevY and newDir keep their new values.
        for (int i2 = 0; i2 < actorCount; i2++) {
            if (actors[i2].state >= this.actorStanding && manhattanDistance(newX, newY, actors[i2].x, actors[i2].y - 8) < 16) {
                return;
            }
        }
        // Positions are stored as short, so map coordinates must stay within short range.
        gameState.posX = (short) newX;
        gameState.posY = (short) newY;
    }

    /**
     * Handles at most one trigger per call: the first whose area holds the hero. Returns true when
     * a trigger acted, and false when none matched or map 100 refused entry.
     */
    boolean checkTriggers() {
        // One {x, y} row per region. spawn1 serves map 103, spawn2 map 102 and spawn3 map 101.
        int[][] spawn1 = {{528, 736}, {362, 464}, {400, 368}, {656, 176}, {496, 416}};
        int[][] spawn2 = {{266, 736}, {664, 192}, {216, 672}, {72, 192}, {808, 688}};
        int[][] spawn3 = {{304, 192}, {832, 464}, {544, 768}, {1088, 464}, {808, 160}};
        // Example: clock 1800 gives 1800 / 20 / 18 = 5, so map 100 is open from clock 1800 up to
        // but not including 7920.
        int row = gameState.clock / 20 / timeUnitsPerHour;
        for (int i2 = 0; i2 < triggerCount; i2++) {
            if (isInside(gameState.posX, gameState.posY, triggers[i2].minX, triggers[i2].minY, triggers[i2].maxX, triggers[i2].maxY)) {
                // A trigger with agility above 0 pushes the hero back and stops the walk, whether
                // or not it then opens.
                if (triggers[i2].triggerType > 0) {
                    gameState.posX = gameState.prevX;
                    gameState.posY = gameState.prevY;
                    gameState.moveState = actorStanding;
                    gameState.animFrame = 0;
                    boolean allowed = true;
                    // Agility 2 to 7 each need one unlocked flag. Agility 1 and values above 8
                    // need none.
                    if (triggers[i2].triggerType == 2 && gameState.eventFlags[10] == 0) {
                        allowed = false;
                    } else if (triggers[i2].triggerType == 3 && gameState.eventFlags[14] == 0) {
                        allowed = false;
                    } else if (triggers[i2].triggerType == 4 && gameState.eventFlags[20] == 0) {
                        allowed = false;
                    } else if (triggers[i2].triggerType == 5 && gameState.eventFlags[23] == 0) {
                        allowed = false;
                    } else if (triggers[i2].triggerType == 6 && gameState.eventFlags[17] == 0) {
                        allowed = false;
                    } else if (triggers[i2].triggerType == 7 && gameState.eventFlags[26] == 0) {
                        allowed = false;
                    }
                    if (!allowed) {
                        showMessage(37, false);
                        return true;
                    }
                    if (triggers[i2].triggerType == 8) {
                        menuImage = loadImage("softmenu", 13);
                        menuIndex = 0;
                        pushScreen(22);
                        menuIndex = 2;
                        screenId = SCREEN_AIRPORT;
                    } else {
                        // Example: agility 3 gives stage 2 and message 9. ammoCount takes the
                        // trigger kind and later picks the end sound in updateFarmTutorialProducing.
                        stage = triggers[i2].triggerType - 1;
                        ammoCount = triggers[i2].destMap;
                        showMessage(7 + stage, true);
                    }
                } else {
                    // Exits from maps 101 to 103 with kind 0 return to map region * 10. region
                    // must be 0 to 4 to index the five-row tables.
                    if (gameState.mapId == 103 && triggers[i2].destMap == 0) {
                        gameState.targetX = spawn1[gameState.cityIndex][0];
                        gameState.targetY = spawn1[gameState.cityIndex][1];
                        gameState.mapId = gameState.cityIndex * 10;
                    } else if (gameState.mapId == 102 && triggers[i2].destMap == 0) {
                        gameState.targetX = spawn2[gameState.cityIndex][0];
                        gameState.targetY = spawn2[gameState.cityIndex][1];
                        gameState.mapId = gameState.cityIndex * 10;
                    } else if (gameState.mapId == 101 && triggers[i2].destMap == 0) {
                        gameState.targetX = spawn3[gameState.cityIndex][0];
                        gameState.targetY = spawn3[gameState.cityIndex][1];
                        gameState.mapId = gameState.cityIndex * 10;
                    } else {
                        // map 100 can only be entered between 5 and 22
                        if (triggers[i2].destMap == 100 && (row < 5 || row >= 22)) {
                            gameState.posX = gameState.prevX;
                            gameState.posY = gameState.prevY;
                            gameState.moveState = actorStanding;
                            gameState.animFrame = 0;
                            showMessage(188, false);
                            return false;
                        }
                        gameState.targetX = triggers[i2].destX;
                        gameState.targetY = triggers[i2].destY;
                        gameState.mapId = triggers[i2].destMap;
                    }
                    // Every map change ends the walk and starts a fade at step 8 before pausing.
                    gameState.targetFacing = triggers[i2].destFacing;
                    gameState.moveState = actorStanding;
                    gameState.animFrame = 0;
                    fadeStep = 8;
                    screenId = SCREEN_MAP_CHANGE;
                    refresh();
                }
                return true;
            }
        }
        return false;
    }
	/**
	 * Every stage checks one item per group, at index group * 5 + gameState.cityIndex. Stage 0 checks six
	 * groups from 0, stage 1 three from 30, and stage 2 three from 15. For any other stage this
	 * returns true.
	 */
	boolean hasWorkplaceItems() {
		if (stage == 0) {

			for (int i = 0; i < 6; i++) {
				if (findItemSlot(i * 5 + gameState.cityIndex) < 0)
					return false;

			}

		} else if (stage == 1) {
			for (int i = 0; i < 3; i++) {
				if (findItemSlot(30 + (i * 5) + gameState.cityIndex) < 0)
					return false;

			}

		} else if (stage == 2) {
			for (int i = 0; i < 3; i++) {
				if (findItemSlot(15 + (i * 5) + gameState.cityIndex) < 0)
					return false;

			}

		}

		return true;
	}

	boolean isInside(int x, int y, int minX, int minY, int maxX, int maxY) {
		if (x >= minX && x < maxX && y >= minY && y < maxY)
			return true;
		return false;
	}

	/**
	 * Fills a free slot with a new unit and rolls the delay before the next spawn. If no slot is
	 * free it returns before ticksNext is re-rolled, so the countdown stays at or below zero and
	 * another spawn is tried on the next tick.
	 */
	void spawnCustomer() {
		int slot;

		if (stage == 1)
			slot = findFreeCustomer(6);
		else
			slot = findFreeCustomer(3);

		if (slot < 0)
			return;
		units[slot].customerKind = pickCustomerKind();
		units[slot].action = KIND_WARRIOR;
		units[slot].stateTimer = 20;
		units[slot].doBranches = 0;
		units[slot].berries = 0;
		// caseBranches is the unit's patience. The lines below scale it by kind, e.g. 90 becomes
		// 60 at two thirds or 135 at three halves.
		units[slot].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax);

		if (units[slot].customerKind == npcMrsHan || units[slot].customerKind == npcAnnie)
			units[slot].patience = (units[slot].patience * 2) / 3;
		else if (units[slot].customerKind == npcMrsSun || units[slot].customerKind == npcXiaomei)
			units[slot].patience = (units[slot].patience * 3) / 2;
		else if (units[slot].customerKind == npcRobin)
			needsRedraw = true;
		else if (units[slot].customerKind == menuPrevPage)
			isBusy = true;

		// The flag is set with chance (100 + prestige) / 1400, but only while challengeMode is
		// ALERT_NONE. Hero mode 3 forces it on.
		if (nextRandom(1400) < (100 + gameState.popularity) && challengeMode == flagOff)
			units[slot].urgent = 1;
		else
			units[slot].urgent = 0;
		if (petActor.powerUpType == 3)
			units[slot].urgent = 1;

		if (stage == 1)
			units[slot].difficulty = DIR_NONE;
		else if (stage == 0 && battleStats.orderSizeMax > 1 && nextRandom(75) < battleStats.extra)
			units[slot].difficulty = 2;
		else
			units[slot].difficulty = 1;

		units[slot].ammo = 0;
		units[slot].orderSize = 0;

		// attack starts equal to patience, and updateWorkshop swaps a bow unit's two targets whenever
		// attack is a multiple of 40.
		units[slot].attack = units[slot].patience;
		if (stage == 1) {
			units[slot].wantedLanes[0] = nextRandom(3);
			units[slot].wantedVariants[0] = 1 + nextRandom(3);
			units[slot].wantedCounts[0] = units[slot].patience;

		} else {
			if (stage == 0 || stage == 3) {
				units[slot].wantedLanes[0] = nextRandom(3);
				units[slot].wantedVariants[0] = nextRandom(3);
				if (units[slot].customerKind == npcZhengWenwen || units[slot].difficulty == 2) {
					units[slot].wantedLanes[1] = (units[slot].wantedLanes[0] + 1) % 3;
					units[slot].wantedVariants[1] = (units[slot].wantedVariants[0] + 1) % 3;
				}
				if (units[slot].difficulty == 2) {
					// range is raised to at least 2 so that randomRange(1, range - 1) still has a
					// valid upper bound. The second part gets the remainder, so the two parts
					// always add up to range.
					int range = randomRange(battleStats.orderSizeMin, battleStats.orderSizeMax);
					if (range < 2)
						range = 2;
					units[slot].wantedCounts[0] = randomRange(1, range - 1);
					units[slot].wantedCounts[1] = (range - units[slot].wantedCounts[0]);
				} else {
					units[slot].wantedCounts[0] = randomRange(battleStats.orderSizeMin, battleStats.orderSizeMax);
					units[slot].wantedCounts[1] = 0;
				}

			} else {
				// Outside stages 0, 1 and 3, targets come from column selectedIndex2, three cells
				// per column. The column index wraps to 0 after columnCount - 1.
				units[slot].wantedLanes[0] = selectedIndex2 * 3 + nextRandom(3);
				units[slot].wantedCounts[0] = 1;
				selectedIndex2++;
				if (selectedIndex2 > cleanPoints - 1)
					selectedIndex2 = 0;
				if (units[slot].customerKind == npcZhengWenwen) {
					units[slot].wantedLanes[1] = selectedIndex2 * 3 + nextRandom(3);
					units[slot].wantedCounts[1] = 1;
					selectedIndex2++;
					if (selectedIndex2 > cleanPoints - 1)
						selectedIndex2 = 0;
				}

			}
			units[slot].orderSize = units[slot].wantedCounts[0] + units[slot].wantedCounts[1];
		}

		actionDelay = randomRange(battleStats.spawnDelayMin, battleStats.spawnDelayMax);

		// idleTicks counts the live units. updateWorkshop decrements it when a unit leaves, and
		// spawning stops at 3.
		idleTicks++;

		setOption(MENU_ROWS, false);
	}

	void updateClock() {

		if (challengeMode == flagOff) {
			if (blinkTick > 0)
				blinkTick--;
			boolean done = false;

			if (resultTimer == 0)
				done = true;

			else if (stage == 3 && workStations[0].slotState == SLOT_FREE && workStations[1].slotState == SLOT_FREE
					&& workStations[2].slotState == SLOT_FREE)
				done = true;
			else if (blinkTick == 0 && idleTicks == 0) {
				if (stage == 1) {
					if (units[6].action == STATE_EMPTY && units[7].action == STATE_EMPTY
							&& units[8].action == STATE_EMPTY)
						done = true;

				} else if (stage == 4) {
					int k = 0;
					for (k = 0; k < 30; k++) {
						if (enemies[k].state != SLOT_FREE)
							break;

					}
					if (k == 30)
						done = true;

				} else if (stage == 5 || stage == 6) {
					int k = 0;
					for (k = 0; k < 9; k++) {
						if (enemies[k].state != SLOT_FREE)
							break;

					}
					if (k == 9)
						done = true;

				} else
					done = true;

			}

			if (done) {
				if (resultTimer == 0) {
					screenDepth = 0;
					// The current screen is pushed before screenId is replaced, so the old screen
					// can be returned to.
					pushScreen(screenId);

					elapsedTicks = 0;
					actionDelay2 = 20;
					pageOffset = 0;

					menuIndex = 0;

					// Running out of energy leads to screen 31. Every other ending leads to screen
					// 23.
					screenId = SCREEN_GAME_OVER;

					setOption(MENU_ITEMS, false);

				} else {
					if (comboCount > stats.maxCombo)
						stats.maxCombo = comboCount;

					menuIndex = 0;
					pageOffset = 0;
					actionDelay2 = 20;

					stats.bonusIncome = (stats.unitPrice * stats.maxCombo) + ((gameState.cityRatings[gameState.cityIndex] - 1) * 5)
							+ gameState.fame + stats.saleBonus;

					stats.totalIncome = (stats.salesIncome + stats.bonusIncome);

					pushScreen(screenId);

					screenId = SCREEN_WORK_RESULT;

					setOption(MENU_ITEMS, false);
				}

			}

			if (petActor.state == actorStanding) {
				if (petActor.typeId == 0)
					petActor.frame = (short) (tickMod(10));
				else if (petActor.typeId == 1)
					petActor.frame = (short) (tickMod(12));
				else if (petActor.typeId == 2)
					petActor.frame = (short) (tickMod(14));
				else if (petActor.typeId == 3)
					petActor.frame = (short) (tickMod(8));

				else
					petActor.frame = (short) (tickMod(17));

			} else if (petActor.state == petSkillActive) {
				if (petActor.powerUpTimer > 0)
					petActor.powerUpTimer--;
				if (petActor.powerUpTimer == 0) {
					petActor.state = actorStanding;
					petActor.powerUpType = 0;
					petActor.frame = 0;
				} else
					petActor.frame = (short) (tickMod(8));

			}

			// The interval shrinks as days pass: day 0 gives 620 / 16 = 38 ticks, and day 24 gives
			// 140 / 16 = 8.
			int tickInterval = (20 * (31 - bonusTimer)) / 16;
			if (elapsedTicks % tickInterval == 0) {
				// hour is steps / 20 / alertTick, which is steps / 360 with alertTick at 18. Hours
				// 1 to 4 drain a tenth of the maximum energy. Hours 5 to 21 drain 1. All other
				// hours drain a twentieth.
				int hour = gameState.clock / 20 / timeUnitsPerHour;

				if (hour >= 1 && hour < 5)
					resultTimer -= ((99 + gameState.stamina - gameState.stamina / 3) / 10);
				else if (hour < 22 && hour >= 1)
					resultTimer -= 1;
				else
					resultTimer -= ((99 + gameState.stamina - gameState.stamina / 3) / 20);

				if (resultTimer < 0)
					resultTimer = 0;

			}

		} else {
			// A new day starts every 600 ticks, up to day 24. The image reloads on days 4, 9, 14,
			// 19 and 24 line up with the day bands in applyDayDifficulty.
			if (elapsedTicks % 600 == 0 && bonusTimer < 24) {
				bonusTimer++;

				loadDayParams();

				applyDayDifficulty();

				blinkTick = battleStats.shiftLength;

				if (bonusTimer == 4 || bonusTimer == 9 || bonusTimer == 14 || bonusTimer == 19 || bonusTimer == 24) {
					levelImages = loadImages("level", levelImages);
					freezeTicks = 34;
				}

			}
			boolean done = false;
			if (resultTimer == 0)
				done = true;

			else if (stage == 3 && workStations[0].slotState == SLOT_FREE && workStations[1].slotState == SLOT_FREE
					&& workStations[2].slotState == SLOT_FREE)
				done = true;
			if (done) {
				if (comboCount > stats.maxCombo)
					stats.maxCombo = comboCount;

				menuIndex = 0;
				pageOffset = 0;
				actionDelay2 = 20;

				// deaths holds the final score here: wins * 5 + losses * 8 + niceCount.
				stats.score = (stats.satisfiedCount * 5) + (stats.maxCombo * 8) + stats.goodCount;

				// insert the result into this stage's top three scores
				int k = 0;
				// scores holds three entries per stage, at stage * 3 to stage * 3 + 2, in
				// descending order. Lower entries shift down before the new one is written. A
				// score that only equals an entry does not displace it.
				while (k < 3) {
					if (config.highScores[stage * 3 + k] < stats.score) {
						if (k == 0) {
							config.highScores[stage * 3 + 2] = config.highScores[stage * 3 + 1];
							config.highScores[stage * 3 + 1] = config.highScores[stage * 3];

						} else if (k == 1) {
							config.highScores[stage * 3 + 2] = config.highScores[stage * 3 + 1];

						}
						config.highScores[stage * 3 + k] = stats.score;
						break;

					}

					k++;
				}

				pushScreen(screenId);

				elapsedTicks = 0;

				screenId = SCREEN_WORK_RESULT;

				setOption(MENU_ITEMS, false);
			}

			int tickInterval = (20 * (31 - bonusTimer)) / 16;
			if (elapsedTicks % tickInterval == 0) {
				resultTimer -= 1;
			}
		}
	}

	/**
	 * Difficulty grows in day bands. Patience rises by 5, 10, 15, 20 or 25 percent of patienceMin,
	 * e.g. 10 when patienceMin is 200 in the first band of growth. Both bounds rise by the same
	 * step, so their gap is kept.
	 */
	void applyDayDifficulty() {
		if (bonusTimer < 4) {
			if (stage == 0)
				cleanPoints = 3;
			else if (stage == 2) {
				cleanPoints = 1;
				fashionPoints = 1;
			} else if (stage == 3)
				skillPoints = 6;

		} else if (bonusTimer >= 4 && bonusTimer < 9) {
			int step = battleStats.patienceMin * 5 / 100;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				cleanPoints = 4;
				battleStats.color -= itemTable[54].duration;
				System.out.println(" m_itemdb[54].add " + itemTable[54].duration);
				battleStats.baseDelay -= itemTable[54].charm;
				System.out.println(" m_itemdb[54].move " + itemTable[54].charm);
			} else if (stage == 1)
				battleStats.color -= itemTable[64].duration;
			else if (stage == 2) {
				fashionPoints = 1;
				cleanPoints = 2;
				battleStats.color -= itemTable[92].duration;
				battleStats.baseDelay -= itemTable[92].charm;
			} else if (stage == 3) {
				battleStats.extra -= itemTable[69].duration;
				battleStats.rank -= itemTable[69].duration;
				battleStats.baseDelay += itemTable[73].duration;
				battleStats.color += itemTable[78].duration;
				skillPoints = 5;
			}

		} else if (bonusTimer >= 9 && bonusTimer < 14) {
			int step = battleStats.patienceMin / 10;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				cleanPoints = 5;
				battleStats.color -= itemTable[55].duration;
				battleStats.baseDelay -= itemTable[55].charm;
			} else if (stage == 1)
				battleStats.color -= itemTable[65].duration;
			else if (stage == 2) {
				fashionPoints = 2;
				cleanPoints = 2;
				battleStats.color -= itemTable[93].duration;
				battleStats.baseDelay -= itemTable[93].charm;
			} else if (stage == 3) {
				battleStats.extra -= itemTable[70].duration;
				battleStats.rank -= itemTable[70].duration;
				battleStats.baseDelay += itemTable[74].duration;
				battleStats.color += itemTable[79].duration;
				skillPoints = 4;
			}

		} else if (bonusTimer >= 14 && bonusTimer < 19) {
			int step = battleStats.patienceMin * 15 / 100;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				cleanPoints = 6;
				battleStats.color -= itemTable[56].duration;
				battleStats.baseDelay -= itemTable[56].charm;
			} else if (stage == 1)
				battleStats.color -= itemTable[66].duration;
			else if (stage == 2) {
				fashionPoints = 3;
				cleanPoints = 3;
				battleStats.color -= itemTable[94].duration;
				battleStats.baseDelay -= itemTable[94].charm;
			} else if (stage == 3) {
				battleStats.extra -= itemTable[71].duration;
				battleStats.rank -= itemTable[71].duration;
				battleStats.baseDelay += itemTable[75].duration;
				battleStats.color += itemTable[80].duration;
				skillPoints = 3;
			}

		} else if (bonusTimer >= 19 && bonusTimer < 24) {
			int step = battleStats.patienceMin / 5;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				cleanPoints = 7;
				battleStats.color -= itemTable[57].duration;
				battleStats.baseDelay -= itemTable[57].charm;
			} else if (stage == 1)
				battleStats.color -= itemTable[67].duration;
			else if (stage == 2) {
				fashionPoints = 3;
				cleanPoints = 3;
				battleStats.color -= itemTable[95].duration;
				battleStats.baseDelay -= itemTable[95].charm;
			} else if (stage == 3) {
				battleStats.extra -= itemTable[72].duration;
				battleStats.rank -= itemTable[72].duration;
				battleStats.baseDelay += itemTable[76].duration;
				battleStats.color += itemTable[81].duration;
				skillPoints = 2;
			}

		} else if (bonusTimer >= 24) {
			int step = battleStats.patienceMin / 4;
			battleStats.patienceMin += (short) step;
			battleStats.patienceMax += (short) step;
			if (stage == 0) {
				cleanPoints = 9;
				battleStats.color -= itemTable[58].duration;
				battleStats.baseDelay -= itemTable[58].charm;
			} else if (stage == 1)
				battleStats.color -= itemTable[68].duration;
			else if (stage == 2) {
				fashionPoints = 3;
				cleanPoints = 3;
				battleStats.color -= itemTable[96].duration;
				battleStats.baseDelay -= itemTable[96].charm;
			} else if (stage == 3) {
				battleStats.extra -= itemTable[72].duration;
				battleStats.rank -= itemTable[72].duration;
				battleStats.baseDelay += itemTable[77].duration;
				battleStats.color += itemTable[82].duration;
				skillPoints = 1;
			}
		}

		// The bonuses are cleared before they are summed, so calling this more than once does not
		// add them twice.
		gameState.stamina = 0;
		gameState.intelligence = 0;
		gameState.charm = 0;
		gameState.endurance = 0;
		gameState.vitality = 0;
		gameState.fame = 0;
		gameState.popularity = 0;

		// sum the bonuses of every item unlocked by the current day
		for (int i = 3; i < 120; i++) {
			// Scans entries clothingItemStart + 3 to clothingItemStart + 119 and counts those with unlockLevel at most
			// (dayNumber + 1) * 2. The move value chooses which bonus the entry adds to.
			if (itemTable[i + firstClothingItemId].requiredLevel <= (bonusTimer + 1) * 2) {
				if (itemTable[i + firstClothingItemId].charm == 0)
					gameState.stamina += itemTable[i + firstClothingItemId].duration;
				else if (itemTable[i + firstClothingItemId].charm == 1)
					gameState.intelligence += itemTable[i + firstClothingItemId].duration;
				else if (itemTable[i + firstClothingItemId].charm == 2)
					gameState.endurance += itemTable[i + firstClothingItemId].duration;
				else if (itemTable[i + firstClothingItemId].charm == 3)
					gameState.charm += itemTable[i + firstClothingItemId].duration;
			}
		}

		if (gameState.charm > 480)
			gameState.charm = 480;

		// Energy is rescaled to keep its fraction of the maximum, e.g. 50 of 99 becomes 50 * 119 /
		// 99 = 60. maxEnergy must already be nonzero before this runs.
		int oldMaxEnergy = this.resultIndex;
		this.resultIndex = 99 + gameState.stamina - gameState.stamina / 3;
		resultTimer = resultTimer * this.resultIndex / oldMaxEnergy;
	}

	void updateWorkshop() {

		// Nothing advances during the first 60 ticks or while freezeTicks is above zero.
		if (elapsedTicks < 60 || freezeTicks > 0)
			return;

		int k;
		for (k = 0; k < 9; k++) {
			if (workStations[k].slotState == SLOT_FREE)
				continue;
			// Cell states run K, then REPAIR for battleStats.gold ticks, then O for 11 ticks, then
			// free. An N cell with 3 hits skips straight to O. Entering O calls penalize.
			if (workStations[k].timer == 0) {
				if (workStations[k].slotState == KIND_K) {
					workStations[k].slotState = KIND_REPAIR;
					workStations[k].timer = battleStats.baseDelay;

				} else if (workStations[k].slotState == KIND_REPAIR) {
					workStations[k].slotState = KIND_O;
					workStations[k].timer = 11;

					workStations[k].hits = 1;

					penalize();

					setOption(EVT_WAIT, false);

				} else if (workStations[k].slotState == KIND_N && workStations[k].hits == 3) {
					workStations[k].slotState = KIND_O;
					workStations[k].timer = 11;

					penalize();

				} else if (workStations[k].slotState == KIND_O) {
					workStations[k].slotState = SLOT_FREE;
				}

			}

			if (workStations[k].slotState == KIND_K && !soundStarted)
				setOption(ACTION_RUN, true);
			// The timer is decremented after the state check, so a timer just set counts down from
			// the next tick.
			if (workStations[k].timer > 0)
				workStations[k].timer--;
		}

		for (k = 0; k < 3; k++) {
			if (units[k].action == STATE_EMPTY)
				continue;

			if (units[k].customerKind == npcZhengWenwen) {
				if (units[k].attack % 40 == 0) {
					int tmpIf = units[k].wantedLanes[0];
					units[k].wantedLanes[0] = units[k].wantedLanes[1];
					units[k].wantedLanes[1] = tmpIf;

					int tmpNew = units[k].wantedVariants[0];
					units[k].wantedVariants[0] = units[k].wantedVariants[1];
					units[k].wantedVariants[1] = tmpNew;
				}

			}

			// Actions 1 to 5 each last a quarter of the patience. When action 5 runs out the unit
			// fails. Any action from ACTION_HEAL up clears the slot and releases its flag.
			if (units[k].stateTimer == 0) {
				if (units[k].action == KIND_WARRIOR) {
					units[k].action = ACTION_ATTACK_MIN;
					units[k].stateTimer = units[k].patience / 4;

				} else if (units[k].action == ACTION_ATTACK_MIN) {
					units[k].action = KIND_C;
					units[k].stateTimer = units[k].patience / 4;

				} else if (units[k].action == KIND_C) {
					units[k].action = STATE_BUILD_4;
					units[k].stateTimer = units[k].patience / 4;

				} else if (units[k].action == STATE_BUILD_4) {
					units[k].action = ACTION_SLASH;
					units[k].stateTimer = units[k].patience / 4;

				} else if (units[k].action == ACTION_SLASH) {
					failCustomer(k);

				} else if (units[k].action >= ACTION_HEAL) {
					units[k].action = STATE_EMPTY;
					idleTicks--;

					if (units[k].customerKind == npcRobin)
						needsRedraw = false;

					else if (units[k].customerKind == menuPrevPage)
						isBusy = false;
				}

			}
			decayCustomer(k);

			// The sound fires once, when agility is exactly 18.
			if (units[k].action == ACTION_HEAL && units[k].stateTimer == 18) {
				if ((units[k].customerKind >= npcPeter && units[k].customerKind <= npcMengHaoran)
						|| units[k].customerKind == npcJack) {
					setOption(COST_HIGH, false);
				} else {
					setOption(COST_MID, false);
				}

			} else if (units[k].action == ACTION_CHARGE && units[k].stateTimer == 18) {
				prepare(500);
				setOption(SOUND_ALERT, false);

			}
		}

		// A spawn needs blinkTick above zero, an expired countdown and fewer than 3 live units.
		if (blinkTick > 0)
			if (--actionDelay <= 0)
				if (idleTicks < 3)
					spawnCustomer();

		// The clock runs last, so an ending triggered this tick comes after all unit and cell
		// updates.
		updateClock();

	}
  void updateBoutique() {
    // Nothing advances during the first 60 ticks or while frozen, and endTick also runs only after
    // this check passes.
    if (elapsedTicks >= 60L && freezeTicks <= 0) {
      int idx = 0;
      while (idx < 9) {
        if (units[idx].action != STATE_EMPTY) {
          if (units[idx].stateTimer == 0) {
            if (units[idx].action == ACTION_REST2) {
              units[idx].action = ACTION_ATTACK_MIN;
              units[idx].difficulty = DIR_DOWN3;
              units[idx].correctAnswers[0] = nextRandom(3);
              // A slot re-entering from ACTION_REST2 gets half the usual patience. For example, a
              // roll of 120 gives caseBranches 60, which is 15 ticks per stage.
              units[idx].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax) / 2;
              units[idx].wantedCounts[0] = units[idx].patience;
              units[idx].stateTimer = units[idx].patience / 4;
            } else if (units[idx].action == KIND_WARRIOR) {
              units[idx].action = ACTION_ATTACK_MIN;
              // Each stage from 1 to 5 lasts caseBranches / 4 ticks, so a customer not served by
              // the end of stage 5 fails.
              units[idx].stateTimer = units[idx].patience / 4;
            } else if (units[idx].action == ACTION_ATTACK_MIN) {
              units[idx].action = KIND_C;
              units[idx].stateTimer = units[idx].patience / 4;
            } else if (units[idx].action == KIND_C) {
              units[idx].action = STATE_BUILD_4;
              units[idx].stateTimer = units[idx].patience / 4;
            } else if (units[idx].action == STATE_BUILD_4) {
              units[idx].action = ACTION_SLASH;
              units[idx].stateTimer = units[idx].patience / 4;
            } else if (units[idx].action == ACTION_SLASH) {
              // The pending action for this slot is dropped before the slot fails, so the
              // resolution block below never acts on it. Rows 0-5 use bit 1 with actionPhase, rows
              // 6-8 use bit 2 with activeSlot, and each bit is known to be set before it is
              // cleared.
              if (idx < 6 && (actionFlags & 1) > 0 && actionPhase == idx) {
                actionFlags--;
              } else if (idx >= 6 && (actionFlags & 2) > 0 && activeSlot == idx) {
                actionFlags -= 2;
              }
              failCustomer(idx);
            } else if (units[idx].action >= ACTION_HEAL) {
              units[idx].action = STATE_EMPTY;
              idleTicks--;
              if (units[idx].customerKind == npcRobin) {
                needsRedraw = false;
              } else if (units[idx].customerKind == menuPrevPage) {
                isBusy = false;
              }
            }
          }
          decayCustomer(idx);
          // Patience drains by 2 per tick under needsRedraw (clamped at 0), by 1 on even blinkTick
          // under isBusy, and by 1 otherwise.
          if (units[idx].action > KIND_WARRIOR && units[idx].wantedCounts[0] > 0) {
            if (needsRedraw) {
              units[idx].wantedCounts[0] -= 2;
              if (units[idx].wantedCounts[0] < 0) {
                units[idx].wantedCounts[0] = 0;
              }

            } else {
              if (isBusy) {
                if (blinkTick % 2 == 0) {
                  units[idx].wantedCounts[0]--;
                }

              } else {
                units[idx].wantedCounts[0]--;
              }
            }
          }
          // These sounds fire on the tick the exit countdown reads 18. For example, ACTION_CHARGE
          // starts at 20, so the sound comes two decrements later.
          if (units[idx].action == ACTION_HEAL && units[idx].stateTimer == 18) {
            setOption(COST_MID, false);
          } else if (units[idx].action == ACTION_CHARGE && units[idx].stateTimer == 18) {
            prepare(500);
            setOption(SOUND_ALERT, false);
          }
        }
        ++idx;
      }
      if ((actionFlags & 1) != 0) {
        if (actionDelay2 > 0) {
          actionDelay2--;
        }
        if (selectedIndex2 >= 0 && bannerFrame >= 0 && actionDelay2 == 0) {
          actionFlags--;
          if (challengeMode == flagOff && bannerFrame >= 0 && bannerFrame <= 2 && petActor.powerUpType != 5) {
            // The item id is 30 + bannerFrame*5 + baseOffset; for example, bannerFrame 2 with
            // baseOffset 0 gives 40. Items are only removed for bannerFrame 0..2.
            removeItems(30 + bannerFrame * 5 + gameState.cityIndex, 1);
          }
          // SlotB is 1-based (1..3, see line 749) and bannerFrame is 0-based, which is why the
          // match compares against bannerFrame + 1.
          if (units[actionPhase].wantedLanes[0] == selectedIndex2 && units[actionPhase].wantedVariants[0] == bannerFrame + 1) {
            units[actionPhase].difficulty = DIR_UP;
          } else {
            failCustomer(actionPhase);
          }
        }
      }
      if ((actionFlags & 2) != 0) {
        if (actionDelay2 > 0) {
          // ActionDelay2 is shared with the bit-1 block above, so it drops twice per tick when
          // both bits are set.
          actionDelay2--;
        }
        if (hoverIndex2 >= 0 && actionDelay2 == 0) {
          actionFlags -= 2;
          if (units[activeSlot].correctAnswers[0] == hoverIndex2) {
            serveCustomer(activeSlot);
          } else {
            failCustomer(activeSlot);
          }
        }
      }
      // Because of short-circuit evaluation, actionDelay only counts down while blinkTick is
      // positive. When the row is full, actionDelay stays at or below zero and a spawn is tried
      // again on the next tick.
      if (blinkTick > 0 && --actionDelay <= 0 && idleTicks < 9) {
        spawnCustomer();
      }
      updateClock();
    }
  }

  void updateJewelry() {
    if (elapsedTicks >= 60L && freezeTicks <= 0) {
      // The search runs round-robin from missileIndex over at most cellCount3 slots and launches
      // the first waiting missile. After a launch it waits 40 ticks before the next one; if no
      // missile is waiting, the index ends where it began.
      if (hungerPoints == 0) {
        int l = 0;
        while (l < maxGemDrops) {
          if (missiles[missileIndex].state == KIND_TIMER) {
            missiles[missileIndex].state = KIND_K;
            missileIndex++;
            if (missileIndex >= maxGemDrops) {
              missileIndex = 0;
            }
            hungerPoints = 40;
            break;
          } else {
            missileIndex++;
            if (missileIndex >= maxGemDrops) {
              missileIndex = 0;
            }
            ++l;
          }
        }
      }
      int i1 = 0;
      while (i1 < maxGemDrops) {
        if (missiles[i1].state == KIND_K) {
          // The flight takes 124 ticks from endY 0 to 248, after which the missile goes back to
          // waiting.
          if (missiles[i1].position < 248) {
            missiles[i1].position += 2;
          } else {
            missiles[i1].state = KIND_TIMER;
            missiles[i1].position = 0;
          }
        } else if (missiles[i1].state == KIND_J) {
          // MoveStep rises by 16, so a missile from 0 resolves on its fourth tick. StartY and
          // bonus index three-element arrays and must be 0..2.
          if (missiles[i1].dropOffset >= 48) {
            if (missiles[i1].dropLane == missiles[i1].lane) {
              final int i12 = i1;
              // The missile delivers only when bonus matches startY; otherwise a 10-tick banner is
              // shown for bonus. In both cases the items and the pending credits for startY are
              // charged.
              stock[missiles[i12].lane] += missiles[i1].amount;
              setOption(SOUND_ID_DEATH, false);
            } else {
              final int i12 = i1;
              bannerIds[missiles[i12].dropLane] = 10;
              setOption(EVT_WAIT, false);
            }
            removeItems(15 + 5 * missiles[i1].lane + gameState.cityIndex, missiles[i1].amount);
            final int i12 = i1;
            creditsPending[missiles[i12].lane] -= missiles[i1].amount;
            missiles[i1].state = SLOT_FREE;
            missiles[i1].amount = 0;
          } else {
            missiles[i1].dropOffset += 16;
          }
        }
        ++i1;
      }
      if (hungerPoints > 0) {
        hungerPoints--;
      }
      fillLanes();
      int j1 = 0;
      while (j1 < 3) {
        if (bannerIds[j1] > 0) {
          bannerIds[j1]--;
        }
        if (cooldowns[j1] > 0) {
          cooldowns[j1]--;
        }
        ++j1;
      }
      int k1 = 0;
      while (k1 < 3) {
        // Cells 3-5 cycle from ACTIVE to REPAIR (baseDelay ticks) to FAILED (11 ticks, penalized)
        // to FREE.
        if (workStations[k1 + 3].slotState != SLOT_FREE) {
          if (workStations[k1 + 3].timer == 0) {
            if (workStations[k1 + 3].slotState == KIND_K) {
              workStations[k1 + 3].slotState = KIND_REPAIR;
              workStations[k1 + 3].timer = battleStats.baseDelay;
            } else if (workStations[k1 + 3].slotState == KIND_REPAIR) {
              workStations[k1 + 3].slotState = KIND_O;
              workStations[k1 + 3].timer = 11;
              penalize();
              setOption(EVT_UPKEEP, false);
            } else if (workStations[k1 + 3].slotState == KIND_O) {
              workStations[k1 + 3].slotState = SLOT_FREE;
            }
          }
          // While ACTIVE and not busy, EVT_BUILD is requested on every tick, not just once.
          if (workStations[k1 + 3].slotState == KIND_K && !soundStarted) {
            setOption(EVT_BUILD, true);
          }
          if (workStations[k1 + 3].timer > 0) {
            workStations[k1 + 3].timer--;
          }
        }
        ++k1;
      }
      int l1 = 0;
      while (l1 < 3) {
        if (units[l1].action != STATE_EMPTY) {
          // This condition is true on every tick where attack is a multiple of 40, including 0,
          // and each time it swaps the unit's two slot pairs.
          if (units[l1].customerKind == npcZhengWenwen && units[l1].attack % 40 == 0) {
            int i2 = units[l1].wantedLanes[0];
            units[l1].wantedLanes[0] = units[l1].wantedLanes[1];
            units[l1].wantedLanes[1] = i2;
            i2 = units[l1].wantedVariants[0];
            units[l1].wantedVariants[0] = units[l1].wantedVariants[1];
            units[l1].wantedVariants[1] = i2;
          }
          if (units[l1].stateTimer == 0) {
            if (units[l1].action == KIND_WARRIOR) {
              units[l1].action = ACTION_ATTACK_MIN;
              units[l1].stateTimer = units[l1].patience / 4;
            } else if (units[l1].action == ACTION_ATTACK_MIN) {
              units[l1].action = KIND_C;
              units[l1].stateTimer = units[l1].patience / 4;
            } else if (units[l1].action == KIND_C) {
              units[l1].action = STATE_BUILD_4;
              units[l1].stateTimer = units[l1].patience / 4;
            } else if (units[l1].action == STATE_BUILD_4) {
              units[l1].action = ACTION_SLASH;
              units[l1].stateTimer = units[l1].patience / 4;
            } else if (units[l1].action == ACTION_SLASH) {
              failCustomer(l1);
            } else if (units[l1].action >= ACTION_HEAL) {
              units[l1].action = STATE_EMPTY;
              idleTicks--;
              if (units[l1].customerKind == npcRobin) {
                needsRedraw = false;
              } else if (units[l1].customerKind == menuPrevPage) {
                isBusy = false;
              }
            }
          }
          decayCustomer(l1);
          if (units[l1].action == ACTION_HEAL && units[l1].stateTimer == 18) {
            // Kinds 4 to 8 and kind 11 request COST_HIGH; all others request ACTION_SAVE.
            if (units[l1].customerKind >= npcPeter && units[l1].customerKind <= npcMengHaoran || units[l1].customerKind == npcJack) {
              setOption(COST_HIGH, false);
            } else {
              setOption(COST_MID, false);
            }
          } else if (units[l1].action == ACTION_CHARGE && units[l1].stateTimer == 18) {
            prepare(500);
            setOption(SOUND_ALERT, false);
          }
        }
        ++l1;
      }
      if (blinkTick > 0 && --actionDelay <= 0 && idleTicks < 3) {
        spawnCustomer();
      }
      updateClock();
    }
  }

  void updateFarm() {
    if (elapsedTicks >= 60L && freezeTicks <= 0) {
      int cell = 0;
      while (cell < 3) {
        if (workStations[cell].slotState == KIND_I) {
          // The modulo needs hits to be nonzero while the cell is FILLING; a zero value would
          // throw ArithmeticException. The counter rises on each tick where timer % hits is 1, and
          // the cell finishes once it reaches 11.
          if (workStations[cell].timer % workStations[cell].period == 1) {
            workStations[cell].hits++;
            if (workStations[cell].hits == 11) {
              workStations[cell].slotState = KIND_J;
              workStations[cell].timer = 21;
              penalize();
              // The sound depends on whether ammoCount is exactly 1.
              if (ammoCount == 1) {
                setOption(SOUND_ID_WIN, false);
              } else {
                setOption(SOUND_ID_LOSE, false);
              }
            }
          }
        }
        if (workStations[cell].timer == 0) {
          if (workStations[cell].slotState == KIND_K) {
            workStations[cell].hits--;
            if (workStations[cell].hits == 0) {
              workStations[cell].slotState = KIND_TANK;
              workStations[cell].timer = 21;
              penalize();
              setOption(EVT_LINK, false);
            } else {
              workStations[cell].period = randomRange(battleStats.extra, battleStats.rank);
              workStations[cell].timer = workStations[cell].period;
            }
          } else if (workStations[cell].slotState == KIND_I) {
            workStations[cell].slotState = KIND_K;
            workStations[cell].period = randomRange(battleStats.extra, battleStats.rank);
            workStations[cell].timer = workStations[cell].period;
          } else if (workStations[cell].slotState == KIND_J || workStations[cell].slotState == KIND_TANK) {
            workStations[cell].slotState = SLOT_FREE;
            workStations[cell].timer = 100;
          } else if (workStations[cell].slotState == SLOT_FREE) {
            workStations[cell].slotState = KIND_P;
            workStations[cell].hits = 5;
            workStations[cell].timer = 60;
          } else if (workStations[cell].slotState == KIND_P) {
            workStations[cell].slotState = KIND_K;
            workStations[cell].period = randomRange(battleStats.extra, battleStats.rank);
            workStations[cell].timer = workStations[cell].period;
          }
        }
        if (workStations[cell].timer > 0) {
          workStations[cell].timer--;
        }
        ++cell;
      }
      int j1 = 0;
      while (j1 < 3) {
        if (units[j1].action != STATE_EMPTY) {
          if (units[j1].customerKind == npcZhengWenwen && units[j1].attack % 40 == 0) {
            int l1 = units[j1].wantedLanes[0];
            units[j1].wantedLanes[0] = units[j1].wantedLanes[1];
            units[j1].wantedLanes[1] = l1;
            l1 = units[j1].wantedVariants[0];
            units[j1].wantedVariants[0] = units[j1].wantedVariants[1];
            units[j1].wantedVariants[1] = l1;
          }
          if (units[j1].stateTimer == 0) {
            if (units[j1].action == KIND_WARRIOR) {
              units[j1].action = ACTION_ATTACK_MIN;
              units[j1].stateTimer = units[j1].patience / 4;
            } else if (units[j1].action == ACTION_ATTACK_MIN) {
              units[j1].action = KIND_C;
              units[j1].stateTimer = units[j1].patience / 4;
            } else if (units[j1].action == KIND_C) {
              units[j1].action = STATE_BUILD_4;
              units[j1].stateTimer = units[j1].patience / 4;
            } else if (units[j1].action == STATE_BUILD_4) {
              units[j1].action = ACTION_SLASH;
              units[j1].stateTimer = units[j1].patience / 4;
            } else if (units[j1].action == ACTION_SLASH) {
              failCustomer(j1);
            } else if (units[j1].action >= ACTION_HEAL) {
              units[j1].action = STATE_EMPTY;
              idleTicks--;
              if (units[j1].customerKind == npcRobin) {
                needsRedraw = false;
              } else if (units[j1].customerKind == menuPrevPage) {
                isBusy = false;
              }
            }
          }
          decayCustomer(j1);
          if (units[j1].action == ACTION_HEAL && units[j1].stateTimer == 18) {
            if (units[j1].customerKind >= npcPeter && units[j1].customerKind <= npcMengHaoran || units[j1].customerKind == npcJack) {
              setOption(COST_HIGH, false);
            } else {
              setOption(COST_MID, false);
            }
          } else if (units[j1].action == ACTION_CHARGE && units[j1].stateTimer == 18) {
            prepare(500);
            setOption(SOUND_ALERT, false);
          }
        }
        ++j1;
      }
      if (blinkTick > 0 && --actionDelay <= 0 && idleTicks < 3) {
        spawnCustomer();
      }
      // Here activeSlot is stepped down by one per tick until it reaches 0.
      if (activeSlot > 0) {
        activeSlot--;
      }
      updateClock();
    }
  }

  void updateFashionShow() {
    // Per-step advance pattern, one row per speed level
    final int dat[][] =
      {{1, 0, 1, 0, 1}, {1, 0, 1, 0, 1}, {1, 1, 0, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 2, 1, 1},
       {2, 1, 2, 1, 2}};
    if (elapsedTicks >= 60L && freezeTicks <= 0) {
      int i1 = 0;
      while (i1 < 30) {
        if (enemies[i1].state != SLOT_FREE) {
          if (enemies[i1].state == KIND_K) {
            int l1 = tickMod(5);
            // Each Counters row selects its speed pattern by deaths, which comes from
            // battleStats.baseDelay, so that value must stay in 0..5. For example, row 2 adds
            // 1,1,0,1,1, which is 4 units over five steps.
            enemies[i1].draws += dat[enemies[i1].deaths][l1];
            enemies[i1].losses++;
            // Losses cycles 0,1,2,3 and then wraps to 0.
            if (enemies[i1].losses > 3) {
              enemies[i1].losses = 0;
            }
            if (enemies[i1].draws > enemies[i1].saves) {
              // Saves starts at 100 (see line 691), so an entry fails once draws reaches 107 or
              // more.
              if (absValue(enemies[i1].draws - enemies[i1].saves) >= 7) {
                enemies[i1].state = KIND_O;
                enemies[i1].niceCount = 10;
                stats.failCount++;
                penalize();
                // Before a miss resets the combo, the best combo is kept in stats.losses.
                if (comboCount > stats.maxCombo) {
                  stats.maxCombo = comboCount;
                }
                comboCount = 0;
                popularity = 0;
                comboActive = false;
              }
            }
          } else if (enemies[i1].state >= KIND_L && enemies[i1].state <= KIND_O) {
            // Enemies are indexed as lane i % 3 and depth i / 3. Freeing an entry shifts each
            // entry behind it, walking or still counting down, forward by one row in the same lane.
            if (enemies[i1].niceCount == 0) {
              enemies[i1].state = SLOT_FREE;
              // Move the entries behind this one forward in its lane
              int j2 = i1 + 3;
              while (j2 < 30) {
                if (enemies[j2].state != SLOT_FREE) {
                  enemies[j2 - 3].state = enemies[j2].state;
                  enemies[j2 - 3].niceCount = enemies[j2].niceCount;
                  enemies[j2 - 3].customerKind = enemies[j2].customerKind;
                  enemies[j2 - 3].perfectCount = enemies[j2].perfectCount;
                  enemies[j2 - 3].goodCount = enemies[j2].goodCount;
                  enemies[j2 - 3].losses = enemies[j2].losses;
                  enemies[j2 - 3].saves = enemies[j2].saves;
                  enemies[j2 - 3].deaths = enemies[j2].deaths;
                  enemies[j2 - 3].draws = enemies[j2].draws;
                  enemies[j2 - 3].urgent = enemies[j2].urgent;
                  enemies[j2].state = STATE_EMPTY;
                }
                j2 += 3;
              }
            }
            // NiceCount is checked before the decrement below, so a failed entry starting at 10
            // plays its sound at 2 and is freed at 0.
            if (enemies[i1].state == KIND_L && enemies[i1].niceCount == 2) {
              setOption(COST_MID, false);
            } else if (enemies[i1].state == KIND_O && enemies[i1].niceCount == 2) {
              prepare(500);
              setOption(SOUND_ALERT, false);
            }
          }
          if (enemies[i1].niceCount > 0) {
            enemies[i1].niceCount--;
          }
        }
        ++i1;
      }
      int l1 = 0;
      while (l1 < 9) {
        if (units[l1].action != STATE_EMPTY) {
          if (units[l1].stateTimer == 0) {
            if (units[l1].action == KIND_WARRIOR) {
              units[l1].action = ACTION_ATTACK_MIN;
              units[l1].stateTimer = units[l1].patience / 4;
            } else if (units[l1].action == ACTION_ATTACK_MIN) {
              units[l1].action = KIND_C;
              units[l1].stateTimer = units[l1].patience / 4;
            } else if (units[l1].action == KIND_C) {
              units[l1].action = STATE_BUILD_4;
              units[l1].stateTimer = units[l1].patience / 4;
            } else if (units[l1].action == STATE_BUILD_4) {
              units[l1].action = ACTION_SLASH;
              units[l1].stateTimer = units[l1].patience / 4;
            } else if (units[l1].action == ACTION_SLASH) {
              units[l1].action = ACTION_CHARGE;
              units[l1].stateTimer = 20;
              stats.failCount++;
              penalize();
              if (comboCount > stats.maxCombo) {
                stats.maxCombo = comboCount;
              }
              comboCount = 0;
              popularity = 0;
              comboActive = false;
              // A timed-out unit that holds the pending action cancels it, so the resolution below
              // cannot act on a slot that is already leaving.
              if (actionPhase == l1) {
                actionFlags = 0;
              }
            } else if (units[l1].action >= ACTION_HEAL) {
              units[l1].action = STATE_EMPTY;
              idleTicks--;
              // As with enemies, units form three lanes of three rows, and the entries behind a
              // freed slot move up one row.
              int j2 = l1 + 3;
              while (j2 < 9) {
                if (units[j2].action > STATE_EMPTY) {
                  units[j2 - 3].action = units[j2].action;
                  units[j2 - 3].difficulty = units[j2].difficulty;
                  units[j2 - 3].stateTimer = units[j2].stateTimer;
                  units[j2 - 3].customerKind = units[j2].customerKind;
                  units[j2 - 3].patience = units[j2].patience;
                  units[j2 - 3].doBranches = units[j2].doBranches;
                  units[j2 - 3].wantedVariants[0] = units[j2].wantedVariants[0];
                  units[j2 - 3].wantedLanes[0] = units[j2].wantedLanes[0];
                  units[j2 - 3].wantedCounts[0] = units[j2].wantedCounts[0];
                  units[j2 - 3].urgent = units[j2].urgent;
                  units[j2].action = STATE_EMPTY;
                }
                j2 += 3;
              }
            }
          }
          if (units[l1].action == ACTION_CHARGE && units[l1].stateTimer == 18) {
            prepare(500);
            setOption(SOUND_ALERT, false);
          }
          // While player.powerUpType is 1, the countdowns of waiting stages 2 to 5 hold still.
          if (units[l1].action < ACTION_ATTACK_MIN || units[l1].action > ACTION_SLASH || petActor.powerUpType != 1) {
            if (units[l1].stateTimer > 0) {
              units[l1].stateTimer--;
            }
            if (units[l1].wantedCounts[0] > 0) {
              units[l1].wantedCounts[0]--;
            }
          }
        }
        ++l1;
      }
      if (actionFlags == 1) {
        if (actionDelay2 > 0) {
          actionDelay2--;
        }
        if (selectedIndex2 >= 0 && bannerFrame >= 0 && actionDelay2 == 0) {
          actionFlags = 0;
          if (units[actionPhase].wantedLanes[0] == selectedIndex2 && units[actionPhase].wantedVariants[0] == bannerFrame + 1) {
            // First free entry in the same lane
            int i2 = actionPhase;
            // The search starts at actionPhase and steps by 3, so it stays in lane actionPhase %
            // 3. With no free entry at or behind that row the lane is full: the order is not taken
            // and the unit goes on waiting.
            while (i2 < 30 && enemies[i2].state != SLOT_FREE) {
              i2 += 3;
            }
            if (i2 < 30) {
              // A matched order turns the unit into a Counters entry with a 100-point limit and
              // then frees the unit slot.
              enemies[i2].state = KIND_K;
              enemies[i2].customerKind = units[actionPhase].customerKind;
              enemies[i2].draws = 0;
              enemies[i2].saves = 100;
              enemies[i2].deaths = battleStats.baseDelay;
              enemies[i2].perfectCount = units[actionPhase].wantedVariants[0];
              enemies[i2].goodCount = units[actionPhase].wantedLanes[0];
              enemies[i2].losses = 0;
              enemies[i2].urgent = units[actionPhase].urgent;
              units[actionPhase].action = STATE_EMPTY;
              idleTicks--;
              int k2 = actionPhase + 3;
              while (k2 < 9) {
                if (units[k2].action > STATE_EMPTY) {
                  units[k2 - 3].action = units[k2].action;
                  units[k2 - 3].difficulty = units[k2].difficulty;
                  units[k2 - 3].stateTimer = units[k2].stateTimer;
                  units[k2 - 3].customerKind = units[k2].customerKind;
                  units[k2 - 3].patience = units[k2].patience;
                  units[k2 - 3].doBranches = units[k2].doBranches;
                  units[k2 - 3].wantedVariants[0] = units[k2].wantedVariants[0];
                  units[k2 - 3].wantedLanes[0] = units[k2].wantedLanes[0];
                  units[k2 - 3].wantedCounts[0] = units[k2].wantedCounts[0];
                  units[k2 - 3].urgent = units[k2].urgent;
                  units[k2].action = STATE_EMPTY;
                }
                k2 += 3;
              }
            }
          } else {
            units[actionPhase].action = ACTION_CHARGE;
            units[actionPhase].stateTimer = 20;
            stats.failCount++;
            penalize();
            if (comboCount > stats.maxCombo) {
              stats.maxCombo = comboCount;
            }
            comboCount = 0;
            popularity = 0;
            comboActive = false;
          }
        }
      }
      if (blinkTick > 0 && --actionDelay <= 0 && idleTicks < 9) {
        // The spawn picks a random lane and takes its first empty row. If k2 reaches 3 the lane is
        // full, nothing spawns, and the next tick tries again.
        int j2 = nextRandom(3);
        int k2 = 0;
        while (k2 < 3) {
          if (units[j2 + k2 * 3].action == STATE_EMPTY) {
            j2 += k2 * 3;
            break;
          }
          ++k2;
        }
        if (k2 < 3) {
          units[j2].customerKind = pickCustomerKind();
          units[j2].action = ACTION_ATTACK_MIN;
          units[j2].patience = randomRange(battleStats.patienceMin, battleStats.patienceMax);
          units[j2].wantedCounts[0] = units[j2].patience;
          units[j2].stateTimer = units[j2].patience / 4;
          units[j2].doBranches = 0;
          units[j2].difficulty = DIR_NONE;
          units[j2].wantedLanes[0] = nextRandom(3);
          units[j2].wantedVariants[0] = 1 + nextRandom(3);
          // The flag chance is (attack + 100) / 1400; for example, attack 40 gives 140/1400, which
          // is 10%. Mode 3 always sets the flag.
          if (nextRandom(1400) < gameState.popularity + 100 && challengeMode == flagOff) {
            units[j2].urgent = 1;
          } else {
            units[j2].urgent = 0;
          }
          if (petActor.powerUpType == 3) {
            units[j2].urgent = 1;
          }
          actionDelay = randomRange(battleStats.spawnDelayMin, battleStats.spawnDelayMax);
          idleTicks++;
          setOption(MENU_ROWS, false);
        }
      }
      updateClock();
    }
  }
	void updateExhibitionStudio() {
		int i, l;
		// Nothing happens during the first 60 ticks or while freezeTicks is positive.
		if (elapsedTicks < 60 || freezeTicks > 0)
			return;

		for (i = 0; i < 9; i++) {
			if (enemies[i].state == SLOT_FREE)
				continue;

			if (enemies[i].state == KIND_K) {
				enemies[i].niceCount -= enemies[i].deaths;
				// l is the walker's position in scale units. Since span is scale * ratio, l is
				// roughly timer / ratio: with ratio 3, scale 20 and span 60, a timer of -30 gives
				// l = -10, which is past the -5 limit.
				l = enemies[i].niceCount * enemies[i].draws / enemies[i].saves;
				// walked out of reach without being served
				if (l < -5) {
					stats.failCount++;
					enemies[i].state = KIND_O;
					enemies[i].niceCount = 20;
					// Keeps the position where the customer left, for the angry display.
					enemies[i].deaths = l;
					penalize();

					// The best combo is saved before the streak is cleared, so the record is never
					// lost.
					if (comboCount > stats.maxCombo)
						stats.maxCombo = comboCount;
					comboCount = 0;
					popularity = 0;
					comboActive = false;
				}
			} else if (enemies[i].state == KIND_TIMER) {
				// While player mode is 1, waiting customers' timers do not run down.
				if (petActor.powerUpType == 1)
					continue;
				if (enemies[i].niceCount > 0)
					enemies[i].niceCount--;
				if (enemies[i].niceCount == 0) {
					// waited too long
					enemies[i].state = KIND_O;
					enemies[i].niceCount = 20;
					enemies[i].deaths = enemies[i].draws;
					enemies[i].patience = 0;
					stats.failCount++;
					penalize();

					if (comboCount > stats.maxCombo)
						stats.maxCombo = comboCount;
					comboCount = 0;
					popularity = 0;
					comboActive = false;
				}
			} else if (enemies[i].state >= KIND_L
					&& enemies[i].state <= KIND_O) {
				if (enemies[i].niceCount > 0)
					enemies[i].niceCount--;
				if (enemies[i].niceCount == 0) {
					enemies[i].state = SLOT_FREE;
					idleTicks--;
				}
			}

			// Fires once per countdown, on the tick the timer reaches 18 out of the 20 set on
			// entry.
			if (enemies[i].state == KIND_L && enemies[i].niceCount == 18) {
				setOption(COST_MID, false);
			} else if (enemies[i].state == KIND_O && enemies[i].niceCount == 18) {
				prepare(500);
				setOption(SOUND_ALERT, false);
			}
		}

		// spawn a new group once the delay has run out
		if (blinkTick > 0) {
			actionDelay--;
			if (actionDelay <= 0 && idleTicks < 9) {
				l = randomRange(battleStats.orderSizeMin, battleStats.orderSizeMax);
				int count = 0;
				for (i = 0; i < l; i++) {
					// A failed probe just shrinks the group. count tracks how many actually
					// spawned.
					int idx = findFreeSlot(9);
					if (idx >= 0) {
						enemies[idx].customerKind = pickCustomerKind();
						enemies[idx].state = KIND_TIMER;
						enemies[idx].patience = randomRange(battleStats.patienceMin,
								battleStats.patienceMax);
						enemies[idx].niceCount = enemies[idx].patience;

						// Integer division: color - baseDelay = 90 gives ratio 3. Any gap below 30
						// gives 0, and then span is 0.
						int ratio = (battleStats.color - battleStats.baseDelay) / 30;
						enemies[idx].draws = randomRange(10, 30);
						enemies[idx].saves = enemies[idx].draws * ratio;
						// Walking speed grows with the day: day 45 gives 1 + 2 = 3.
						enemies[idx].deaths = 1 + bonusTimer / 20;
						enemies[idx].goodCount = nextRandom(5);
						enemies[idx].losses = 0;

						// The urgent chance is (fame + 100) in 1400. For example, fame 40 gives
						// 140/1400, which is 10%. Mode 3 forces every new customer to be urgent.
						if (nextRandom(1400) < (gameState.popularity + 100)
								&& challengeMode == flagOff)
							enemies[idx].urgent = 1;
						else
							enemies[idx].urgent = 0;
						if (petActor.powerUpType == 3)
							enemies[idx].urgent = 1;
						// spawnTimer2 counts occupied slots. It is decremented when a happy or
						// angry countdown ends, and spawning stops at 9.
						idleTicks++;
						count++;
					}
				}
				// The next delay is drawn even if no customer found a slot.
				actionDelay = randomRange(battleStats.spawnDelayMin,
						battleStats.spawnDelayMax);

				if (count > 0) {
					setOption(MENU_ROWS, false);
				}
			}
		}

		updateClock();
	}

	int pickCustomerKind() {
		int i, idx = 0;
		int n = 0;
		if (challengeMode == flagOff) {
			for (i = 0; i < gameState.taskCount; i++) {
				if (gameState.taskStates[gameState.taskIds[i]] != 1)
					continue;
				if (quests[gameState.taskIds[i]].kind != 1
						&& quests[gameState.taskIds[i]].kind != 5)
					continue;
				if (stage == 3
						&& ammoCount != quests[gameState.taskIds[i]].farmType)
					continue;
				if (quests[gameState.taskIds[i]].workplace != stage)
					continue;
				// Each matching active task has a 25% chance. The first one that wins decides the
				// ingredient.
				if (nextRandom(100) < 25) {
					idx = quests[gameState.taskIds[i]].targetId;
					n = -1;
					break;
				}
			}
		}

		// up to 24 random tries for an ingredient that is in stock
		while (n < 24 && n >= 0) {
			idx = nextRandom(24);

			// Stages 1 and 4 and up never pick indices KIND_FAST..KIND_SHIELD (4 to 11).
			if ((stage == 1 || stage >= 4) && idx >= npcPeter
					&& idx <= npcJack) {
				n++;
				continue;
			}
			if (customerData[idx] > 0)
				break;
			n++;
		}
		return idx;
	}

	void decayCustomer(int aChar) {
		System.out.println("m_customer[i].state " + units[aChar].action);
		// Customers in actions ACTION_ATTACK_MIN..ACTION_SLASH do not decay while player mode is
		// 1.
		if (units[aChar].action >= ACTION_ATTACK_MIN
				&& units[aChar].action <= ACTION_SLASH
				&& petActor.powerUpType == 1) {
			return;
		}
		System.out.println("m_bFast " + needsRedraw);
		// Fast mode drains 2 per call, clamped at 0. Busy mode drains only when spawnTimer is
		// even.
		if (needsRedraw) {
			if (units[aChar].stateTimer > 0)
				units[aChar].stateTimer -= 2;
			if (units[aChar].stateTimer < 0)
				units[aChar].stateTimer = 0;
		} else if (isBusy) {
			if (blinkTick % 2 == 0 && units[aChar].stateTimer > 0)
				units[aChar].stateTimer--;
		} else {
			if (units[aChar].stateTimer > 0)
				units[aChar].stateTimer--;
		}

		if (units[aChar].action >= ACTION_ATTACK_MIN
				&& units[aChar].action <= ACTION_SLASH
				&& units[aChar].attack > 0) {
			units[aChar].attack--;
		}
	}

	void serveCustomer(int aChar) {
		units[aChar].action = ACTION_HEAL;
		units[aChar].stateTimer = 20;

		// Set for waiting customers when mode 3 starts below, so each of them pays 10 extra coins
		// when served.
		if (units[aChar].urgent == 1)
			stats.coins += 10;
		stats.satisfiedCount++;
		stats.experience += battleStats.experience / 3;
		// The energy gain grows with skill: skill 100 gives 250 / 25 = 10, capped at maxEnergy.
		resultTimer += (gameState.intelligence + 150) / 25;
		if (resultTimer > resultIndex)
			resultTimer = resultIndex;

		comboCount++;
		popularity = 40;

		checkTasks(units[aChar].customerKind);

		int n;
		if (stage == 0 || stage == 3)
			n = units[aChar].orderSize;
		else if (stage == 2)
			n = units[aChar].wantedLanes[0] / 3 + 1;
		else
			n = 1;

		// 5% chance per serve while walking to switch the player into a timed mode numbered posX +
		// 1.
		if (petActor.state == actorStanding && chancePercent(5)) {
			petActor.state = petSkillActive;
			petActor.powerUpTimer = 400;
			petActor.frame = 0;
			petActor.powerUpType = (short) (petActor.typeId + 1);
			if (petActor.powerUpType == 3) {
				for (int i = 0; i < 9; i++) {
					if (units[i].action >= ACTION_ATTACK_MIN
							&& units[i].action <= ACTION_SLASH) {
						units[i].urgent = 1;
					}
				}
			}
		}

		// mode 4 doubles the score
		if (petActor.powerUpType == 4) {
			// perfectCount 3, n 2, tier level 2 and experience 4 give 6 + 5 + 4 = 15, or 30 in
			// mode 4.
			stats.salesIncome += (stats.unitPrice * n
					+ (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus) * 2;
		} else {
			stats.salesIncome += stats.unitPrice * n
					+ (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + stats.saleBonus;
		}
	}

	void failCustomer(int aChar) {
		units[aChar].action = ACTION_CHARGE;
		units[aChar].stateTimer = 20;
		stats.failCount++;

		int n;

		// Day 2 with decor 30 costs 3 * 20 + 20 - 30 = 50. The penalty is at least 1, 0 in mode 2,
		// and at most a fifth of maxEnergy.
		n = (bonusTimer + 1) * 20 + 20 - gameState.charm;
		if (n < 1)
			n = 1;
		if (petActor.powerUpType == 2)
			n = 0;
		if (n > (resultIndex / 5))
			n = resultIndex / 5;

		// Failing an ITEM_SWORD customer costs double.
		if (units[aChar].customerKind == npcZhaoJiajia)
			resultTimer -= n * 2;
		else
			resultTimer -= n;
		if (resultTimer < 0)
			resultTimer = 0;

		if (comboCount > stats.maxCombo)
			stats.maxCombo = comboCount;
		comboCount = 0;
		popularity = 0;
		comboActive = false;
	}

	void penalize() {
		// Same base penalty as failCustomer but without the maxEnergy / 5 cap.
		int n = (bonusTimer + 1) * 20 + 20 - gameState.charm;
		if (n < 1)
			n = 1;
		if (petActor.powerUpType == 2)
			n = 0;

		resultTimer -= n;
		if (resultTimer < 0)
			resultTimer = 0;
	}

	/**
	 * Makes only 10 random probes among the first aCount slots, so it can return -1 even when a
	 * slot is free. aCount must not exceed the array length.
	 */
	int findFreeSlot(int aCount) {
		int i = 0;
		while (i < 10) {
			int idx = nextRandom(aCount);
			if (enemies[idx].state == STATE_EMPTY) {
				return idx;
			}
			i++;
		}
		return -1;
	}

	int addToBag(int aItem, int aCount) {
		int n = 0, low = -1;

		// ordinary items stack up to 10 per slot
		if (aItem < firstClothingItemId) {
			// Only the first stack of this kind below 10 is topped up. Other partial stacks are
			// left as they are.
			for (int i = 0; i < gameState.bagCount; i++) {
				if (aItem == gameState.bag[i].itemId
						&& gameState.bag[i].count < 10) {
					n += 10 - gameState.bag[i].count;
					low = i;
					break;
				}
			}
		}
		// Free capacity is 10 per unused slot. With storage 100 and 20 slots used, that is 10 *
		// (24 + 5 - 20) = 90, plus any room left in the first partial stack.
		int n2 = 10 * (baseBagCapacity + gameState.endurance / 20 - gameState.bagCount);
		// Returns 1 and changes nothing when the amount does not fit. Returns 0 on success.
		if (aCount > (n + n2))
			return 1;

		if (aItem < firstClothingItemId && low >= 0) {
			if (aCount <= (10 - gameState.bag[low].count)) {
				gameState.bag[low].count += aCount;
				aCount = 0;
			} else {
				aCount -= 10 - gameState.bag[low].count;
				gameState.bag[low].count = 10;
			}
		}
		while (aCount > 0) {
			if (aCount < 10) {
				gameState.bag[gameState.bagCount].itemId = (short) aItem;
				gameState.bag[gameState.bagCount].count = (short) aCount;
				gameState.bagCount++;
				break;
			} else {
				gameState.bag[gameState.bagCount].itemId = (short) aItem;
				gameState.bag[gameState.bagCount].count = 10;
				gameState.bagCount++;
				aCount -= 10;
			}
		}

		// Items from specialItemStart on never merge with existing stacks. Each one marks its
		// cleared entry so collection tasks can count it.
		if (aItem >= firstClothingItemId) {
			gameState.outfitStates[aItem - firstClothingItemId] = 2;
			checkCollectionTasks();
		}
		return 0;
	}

	int findFreeCustomer(int aCount) {
		int i = 0;
		while (i < 10) {
			int idx = nextRandom(aCount);
			if (units[idx].action == STATE_EMPTY)
				return idx;
			i++;
		}
		return -1;
	}

	void queueEvent(int aType, int aValue, int aDuration) {
		// Events beyond 64 are dropped without notice.
		if (cursor >= 64)
			return;
		effects[cursor].kind = (short) aType;
		effects[cursor].index = (short) aValue;
		effects[cursor].depth = (short) aDuration;
		cursor++;
	}

	void checkTasks(int appleType) {
		int i;
		if (challengeMode == flagOn)
			return;

		// taskState 1 means active and 2 means done. In stage 3, a task only counts when its
		// itemId matches ammoCount.
		for (i = 0; i < gameState.taskCount; i++) {
			int tIdx = gameState.taskIds[i];
			if (gameState.taskStates[tIdx] != 1)
				continue;
			if (stage == 3 && ammoCount != quests[tIdx].farmType)
				continue;

			if (quests[tIdx].kind == 0
					&& quests[tIdx].workplace == stage) {
				gameState.taskProgress[tIdx]++;
				if (quests[tIdx].goal == gameState.taskProgress[tIdx]) {
					gameState.taskStates[tIdx] = 2;
					message = gameTexts[quests[tIdx].textId] + " "
							+ "\u7ed3\u675f";
				} else {
					message = "\u6ee1\u610f" + " "
							+ gameState.taskProgress[tIdx] + "/"
							+ quests[tIdx].goal;
				}
				messageTimer = 40;
			}

			if (quests[tIdx].kind == 1
					&& quests[tIdx].workplace == stage
					&& quests[tIdx].targetId == appleType) {
				gameState.taskProgress[tIdx]++;
				if (quests[tIdx].goal == gameState.taskProgress[tIdx]) {
					gameState.taskStates[tIdx] = 2;
					message = gameTexts[quests[tIdx].textId] + " "
							+ "\u7ed3\u675f";
				} else {
					message = "\u8bc4\u5224" + (" ") + gameState.taskProgress[tIdx] + "/"
							+ quests[tIdx].goal;
				}
				messageTimer = 40;
			}

			// combo task: best combo so far is the progress
			if (quests[tIdx].kind == 4
					&& stage == quests[tIdx].workplace) {
				if (comboCount >= quests[tIdx].goal)
				{
					gameState.taskStates[tIdx] = 2;
					message = "\u8fde\u51fb\u4efb\u52a1\u7ed3\u675f";
					messageTimer = 40;
				}
				if (gameState.taskProgress[tIdx] < comboCount) {
					gameState.taskProgress[tIdx] = comboCount;
				}
			}

			if (quests[tIdx].kind == 5
					&& quests[tIdx].workplace == stage
					&& quests[tIdx].targetId == appleType) {
				gameState.taskProgress[tIdx]++;
				if (quests[tIdx].goal == gameState.taskProgress[tIdx]) {
					gameState.taskStates[tIdx] = 2;
					message = gameTexts[quests[tIdx].textId] + " "
							+ "\u7ed3\u675f";
				} else {
					message = personNames[appleType] + " \u6ee1\u610f " + gameState.taskProgress[tIdx] + "/"
							+ quests[tIdx].goal;
				}
				messageTimer = 40;
			}
		}
	}

	void checkMealTasks() {
		int i;
		if (challengeMode == flagOn)
			return;

		for (i = 0; i < gameState.taskCount; i++) {
			int tIdx = gameState.taskIds[i];
			if (gameState.taskStates[tIdx] != 1)
				continue;

			if (quests[tIdx].kind == 2) {
				int idx = findItemSlot(quests[tIdx].targetId);
				if (idx >= 0) {
					gameState.taskStates[tIdx] = 2;
					message = gameTexts[quests[tIdx].textId] + " "
							+ "\u7ed3\u675f";
					messageTimer = 40;
				}
			}
		}
	}

	void checkLevelTasks() {
		int i;
		if (challengeMode == flagOn)
			return;
		for (i = 0; i < gameState.taskCount; i++) {
			int tIdx = gameState.taskIds[i];
			// these tasks can be completed and cancelled again
			if (quests[tIdx].kind == 3) {
				if (gameState.taskStates[tIdx] == 1
						&& quests[tIdx].goal <= gameState.money) {
					gameState.taskStates[tIdx] = 2;
					message = gameTexts[quests[tIdx].textId] + " "
							+ "\u7ed3\u675f";
					messageTimer = 40;
				} else if (gameState.taskStates[tIdx] == 2
						&& quests[tIdx].goal > gameState.money) {
					gameState.taskStates[tIdx] = 1;
					message = gameTexts[quests[tIdx].textId] + " "
							+ "\u53d6\u6d88";
					messageTimer = 40;
				}
			} else if (quests[tIdx].kind == 7) {
				if (gameState.taskStates[tIdx] == 1
						&& quests[tIdx].goal <= gameState.goldCoins) {
					gameState.taskStates[tIdx] = 2;
					message = gameTexts[quests[tIdx].textId] + " "
							+ "\u7ed3\u675f";
					messageTimer = 40;
				} else if (gameState.taskStates[tIdx] == 2
						&& quests[tIdx].goal > gameState.goldCoins) {
					gameState.taskStates[tIdx] = 1;
					message = gameTexts[quests[tIdx].textId] + " "
							+ "\u53d6\u6d88";
					messageTimer = 40;
				}
			}
		}
	}

	void checkCollectionTasks() {
		int n, n2;
		int i;
		if (challengeMode == flagOn)
			return;

		for (i = 0; i < gameState.taskCount; i++) {
			int tIdx = gameState.taskIds[i];
			if (gameState.taskStates[tIdx] != 1)
				continue;

			// count collected special items of the task's category
			if (quests[tIdx].kind == 6) {
				n = 0;
				// cleared indices 3 to 62 are split by category: 3–11, 12–20, 21–32, 33–47 and
				// 48–62. Any positive entry counts.
				for (n2 = 3; n2 < 63; n2++) {
					if (quests[tIdx].city == 0 && n2 >= 3 && n2 < 12
							&& gameState.outfitStates[n2] > 0)
						n++;
					else if (quests[tIdx].city == 1 && n2 >= 12 && n2 < 21
							&& gameState.outfitStates[n2] > 0)
						n++;
					else if (quests[tIdx].city == 2 && n2 >= 21 && n2 < 33
							&& gameState.outfitStates[n2] > 0)
						n++;
					else if (quests[tIdx].city == 3 && n2 >= 33 && n2 < 48
							&& gameState.outfitStates[n2] > 0)
						n++;
					else if (quests[tIdx].city == 4 && n2 >= 48 && n2 < 63
							&& gameState.outfitStates[n2] > 0)
						n++;
				}
				gameState.taskProgress[tIdx] = n;
			}
			if (quests[tIdx].kind == 6
					&& gameState.taskProgress[tIdx] >= quests[tIdx].goal) {
				gameState.taskStates[tIdx] = 2;
				message = "\u7ed3\u675f\u75af\u72c2\u8d2d\u7269";
				messageTimer = 40;
			}
		}
	}

	void checkPurchaseTasks() {
		int i;
		if (challengeMode == flagOn) {
			return;
		}

		for (i = 0; i < gameState.taskCount; i++) {
			int tIdx = gameState.taskIds[i];
			if (gameState.taskStates[tIdx] != 1) continue;

			if (quests[tIdx].kind == 8) {
				// Progress mirrors the current stock, so it can go down.
				gameState.taskProgress[tIdx] = countItem(quests[tIdx].targetId);
			}

			if (quests[tIdx].kind == 8
					&& countItem(quests[tIdx].targetId) >= quests[tIdx].goal) {
				gameState.taskStates[tIdx] = 2;
				message = "\u7ed3\u675f\u8d2d\u4e70";
				messageTimer = 40;
			}

			if (quests[tIdx].kind == 9
					&& countItem(160) > 0) {
				gameState.taskStates[tIdx] = 2;
				message = "\u7ed3\u675f\u8d2d\u4e70\u725b\u5976";
				messageTimer = 40;
			}

			// at least 15 of each basic ingredient
			if (quests[tIdx].kind == 10) {
				boolean allCollected = (countItem(0) >= 15 && countItem(5) >= 15 && countItem(10) >= 15 &&
						countItem(15) >= 15 && countItem(20) >= 15 && countItem(25) >= 15);
				if (allCollected) {
					gameState.taskStates[tIdx] = 2;
					message = "\u539f\u6750\u6599\u8d2d\u4e70\u7ed3\u675f";
					messageTimer = 40;
				}
			}

			if (quests[tIdx].kind == 12
					&& findItemSlot(183) >= 0) {
				gameState.taskStates[tIdx] = 2;
				message = "\u7ed3\u675f\u90fd\u5e02\u65f6\u5c1a";
				messageTimer = 40;
			}
		}
	}

	String formatMoney(String aPrefix, int aValue) {
		StringBuffer s = new StringBuffer();
		if (aValue <= 0) {
			s.append("0" + "\u5143");
			return s.toString();
		}

		// Splits the value into groups of 10^8 and 10^4: 123456789 gives 1, 2345 and 6789, each
		// followed by its unit string. An exact multiple stops early with the closing unit, and
		// values of 0 or less print zero.
		int a = aValue;
		int b = a / 100000000;
		int c = a % 100000000;
		if (b > 0) {
			if (c == 0) {
				s.append(b + "\u4ebf\u5143");
				return s.toString();
			} else
				s.append(b + "\u4ebf");
		}
		a = c;
		b = a / 10000;
		c = a % 10000;
		if (b > 0) {
			if (c == 0) {
				s.append(b + "\u4e07\u5143");
				return s.toString();
			} else
				s.append(b + "\u4e07");
			s.append( c + "\u5143");
		} else if (c != 0) {
			s.append( c + "\u5143");
		}
		return s.toString();
	}
    // Grants the reward for the current dialog state, then saves the slot.
    void grantPurchasedGoods() {
        // States 0..2 each grant a run of three items; state 2 gives 309, 310 and 311. A state
        // outside 0..21 grants nothing, but the slot is still saved.
        if (this.dialogState >= 0 && this.dialogState < 3) { 
            this.addToBag(303 + this.dialogState * 3, 1);
            this.addToBag(304 + this.dialogState * 3, 1);
            this.addToBag(305 + this.dialogState * 3, 1);
        } else if (this.dialogState == 3) {
            this.addToBag(170, 15);
        } else if (this.dialogState == 4) {
            this.addToBag(170, 40);
        } else if (this.dialogState >= 5 && this.dialogState < 15) {
            
            // Agility cycles through 171..175: states 5 and 10 both give 171, and state 9 gives
            // 175. States 13 and 14 get item 99 instead of 50. Each append needs an existing
            // Record at records[recordCount] and room in the array.
            this.gameState.bag[this.gameState.bagCount].itemId = (short)(171 + (this.dialogState - 5) % 5);
            if (this.dialogState < 13) {
                this.gameState.bag[this.gameState.bagCount].count = 50;
            } else {
                this.gameState.bag[this.gameState.bagCount].count = 99;
            }
            this.gameState.bagCount++;
        } else if (this.dialogState == 15) {
            this.addToBag(170, 40);
            this.gameState.bag[this.gameState.bagCount].itemId = 172;
            this.gameState.bag[this.gameState.bagCount].count = 50;
            this.gameState.bagCount++;
        } else if (this.dialogState == 16) {
           
            this.gameState.bag[this.gameState.bagCount].itemId = 171;
            this.gameState.bag[this.gameState.bagCount].count = 50;
            this.gameState.bagCount++;
            
            this.gameState.bag[this.gameState.bagCount].itemId = 172;
            this.gameState.bag[this.gameState.bagCount].count = 50;
            this.gameState.bagCount++;
            
            this.gameState.bag[this.gameState.bagCount].itemId = 173;
            this.gameState.bag[this.gameState.bagCount].count = 50;
            this.gameState.bagCount++;

        } else if (this.dialogState == 17) {
            
            this.gameState.bag[this.gameState.bagCount].itemId = 173;
            this.gameState.bag[this.gameState.bagCount].count = 50;
            this.gameState.bagCount++;
            
            this.gameState.bag[this.gameState.bagCount].itemId = 174;
            this.gameState.bag[this.gameState.bagCount].count = 50;
            this.gameState.bagCount++;
            
            this.gameState.bag[this.gameState.bagCount].itemId = 175;
            this.gameState.bag[this.gameState.bagCount].count = 50;
            this.gameState.bagCount++;
            
        } else if (this.dialogState == 18) {
            this.addToBag(303, 1);
            this.addToBag(304, 1);
            this.addToBag(305, 1);
            this.addToBag(170, 15);
            
            this.gameState.bag[this.gameState.bagCount].itemId = 174;
            this.gameState.bag[this.gameState.bagCount].count = 50;
            this.gameState.bagCount++;
            
        } else if (this.dialogState == 19) {
            
            this.gameState.goldCoins += 2500;
        } else if (this.dialogState == 20) {
           
            this.gameState.goldCoins += 5000;
        } else if (this.dialogState == 21) {
            this.gameState.goldCoins += 15000;
        } 
        // Saving comes after every branch, so the reward is already applied when the slot is
        // written, and images are reloaded only after that.
        this.saveSlot(this.gameState.slotIndex);
        this.loadOwnedItemImages();
    }

    void drawSplash() {
		this.setInkColor(255, 255, 255);
		this.fillRect(0, 0, this.screenWidth, this.canvasHeight);
		// Each image stays for 20 values of pageOffset: 0-19, 20-39 and 40-59. This method never
		// advances pageOffset, so the caller must, or the splash never ends.
		if (this.pageOffset < 20) {
			this.g.drawImage(this.bgImage, (this.screenWidth - this.bgImage.getWidth()) / 2, (this.canvasHeight - this.bgImage.getHeight()) / 2, 0);
		} else if (this.pageOffset < 40) {
			this.setInkColor(255, 255, 255);
			this.fillRect(0, 0, this.screenWidth, this.canvasHeight);
			this.g.drawImage(this.backBuffer, (this.screenWidth - this.backBuffer.getWidth()) / 2, (this.canvasHeight - this.backBuffer.getHeight()) / 2, 0);
		} else if (this.pageOffset < 60) {
			this.setInkColor(0, 0, 0);
			this.fillRect(0, 0, this.screenWidth, this.canvasHeight);
			this.g.drawImage(this.borderImage, (this.screenWidth - this.borderImage.getWidth()) / 2, (this.canvasHeight - this.borderImage.getHeight()) / 2, 0);
		} else if (this.pageOffset >= 60) {
			// pageOffset and elapsedTicks are reset so the next screen starts its counters from
			// zero.
			this.startEffect(DIRECTION_DOWN, true);
			this.pageOffset = 0;
			this.elapsedTicks = 0L;
			this.screenId = SCREEN_TITLE;
		}
	}

	void drawBackground() {
		// Later draws cover earlier ones, so the order of these calls is the layer order.
		this.g.drawImage(this.backgroundImages[1], 0, 0, 0);
		this.g.drawImage(this.backgroundImages[3], 0, this.scrollY1, 0); 
		this.g.drawImage(this.backgroundImages[3], 0, this.scrollY2, 0);
		++this.scrollY1;
		++this.scrollY2;
		// The two copies stay exactly 320 px apart: when one reaches y=0, the other jumps to -320
		// above it. The == test needs a step of 1, because a larger step could skip 0 and the
		// strips would scroll away. From -320/0, the first reset comes on call 320 and moves
		// scrollY2 from 320 to -320.
		if (this.scrollY1 == 0) {
			this.scrollY2 = -320;
		} else if (this.scrollY2 == 0) {
			this.scrollY1 = -320;
		}

		this.g.drawImage(this.backgroundImages[2], 0, 0, 0);
		this.g.drawImage(this.backgroundImages[6], this.cloudX1, 0, 0);
		this.g.drawImage(this.backgroundImages[6], this.cloudX2, 0, 0);
		--this.cloudX1;
		--this.cloudX2;
		// This is the same scheme moving left with a 263 px period. cloudX2 hits 0 on call 263,
		// when cloudX1 is -263 and gets moved to 263.
		if (this.cloudX1 == 0) {
			this.cloudX2 = 263;
		} else if (this.cloudX2 == 0) {
			this.cloudX1 = 263;
		}

		// The lower strip reuses the cloud offsets, so it moves in step with them.
		this.g.drawImage(this.backgroundImages[7], this.cloudX1, 285, 0);
		this.g.drawImage(this.backgroundImages[7], this.cloudX2, 285, 0);
		this.g.drawImage(this.backgroundImages[0], 0, 0, 0);
		// flashFrame cycles 0..29, and image 4 shows for the first 10 of every 30 frames.
		if (this.creditLine < 10) {
			this.g.drawImage(this.backgroundImages[4], 0, 0, 0);
		}

		// blinkFrame cycles 0..14, and image 5 shows on frames 5-9. Anchor 17 is HCENTER|TOP, so
		// x=120 is the image's horizontal centre.
		if (this.blinkFrame >= 5 && this.blinkFrame < 10) {
			this.g.drawImage(this.backgroundImages[5], 120, 250, 17);
		}

		++this.blinkFrame;
		if (this.blinkFrame >= 15) {
			this.blinkFrame = 0;
		}

		++this.creditLine;
		if (this.creditLine >= 30) {
			this.creditLine = 0;
		}

		// This centres an image assumed to be 185 px wide.
		this.g.drawImage(this.buttonImage, (this.screenWidth - 185) / 2, 15, 0);
	}

    public void drawAlphaImage(Image image, int alpha, int x, int y, int anchor, Graphics g) {
        // Create a temporary image from the original image
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Only fully transparent pixels keep alpha 0. Every other pixel, including partly
            // transparent ones, takes the given alpha. Only the low 8 bits of alpha survive the
            // shift, so 256 gives an invisible pixel; pass 0..255.
            if ((pixels[i] & 0xFF000000) != 0) { // if pixel is not fully transparent
                pixels[i] = (alpha << 24) | (pixels[i] & 0x00FFFFFF); // change alpha value
            }
        }
        Image tempImage = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
        g.drawImage(tempImage, x, y, anchor);
        tempImage = null;
    }

    void drawMainMenu() {
		int menuX = 68;
		int menuY = 100;
		this.drawImagePart(0, 0, this.menuImages[0], 40, 0, this.screenWidth, this.canvasHeight);

		// Rows are 20 px apart, but strip cells are 17 px tall, and the strip order is not the row
		// order: items 3..6 read cells at y 308, 51, 289 and 85. The highlight branches below must
		// use the same mapping. For i==4, menuY+80 equals menuY+i*20.
		for(int i = 0; i < 7; ++i) {
			if (i < 3) {
				this.drawImagePart(menuX, menuY + i * 20, this.menuImages[4], 0, i * 17, 104, 17);
			} else if (i == 3) {
				this.drawImagePart(menuX, menuY + i * 20, this.menuImages[4], 0, 308, 104, 17);
			} else if (i == 4) {
				this.drawImagePart(menuX, menuY + 80, this.menuImages[4], 0, 51, 104, 17);
			} else if (i == 5) {
				this.drawImagePart(menuX, menuY + i * 20, this.menuImages[4], 0, 289, 104, 17);
			} else {
				this.drawImagePart(menuX, menuY + i * 20, this.menuImages[4], 0, 85, 104, 17);
			}
		}

		// pageOffset only loops 0,1 here. The 43 px frame branch runs only after something else
		// sets pageOffset to 2..5; it then plays those four frames once and drops back to 0.
		// drawSplash leaves pageOffset at 0 when it hands over.
		if (this.pageOffset < 2) {
			this.drawImagePart(menuX - 27, menuY - 1 + this.menuIndex * 20, this.menuImages[2], 0, this.pageOffset * 19, 157, 19);
			if (this.menuIndex < 3) {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, this.menuIndex * 17, 104, 17);
			} else if (this.menuIndex == 3) {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 308, 104, 17);
			} else if (this.menuIndex == 4) {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 51, 104, 17);
			} else if (this.menuIndex == 5) {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 289, 104, 17);
			} else {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 85, 104, 17);
			}

			++this.pageOffset;
			if (this.pageOffset == 2) {
				this.pageOffset = 0;
			}
		} else {
			// The 43 px frame is drawn 11 px higher than the 19 px one so it sits around the same
			// row.
			this.drawImagePart(menuX - 27, menuY - 11 + this.menuIndex * 20, this.menuImages[1], 0, (this.pageOffset - 2) * 43, 157, 43);
			if (this.menuIndex < 3) {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, this.menuIndex * 17, 104, 17);
			} else if (this.menuIndex == 3) {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 308, 104, 17);
			} else if (this.menuIndex == 4) {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 51, 104, 17);
			} else if (this.menuIndex == 5) {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 289, 104, 17);
			} else {
				this.drawImagePart(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 85, 104, 17);
			}

			++this.pageOffset;
			if (this.pageOffset == 6) {
				this.pageOffset = 0;
			}
		}
	}

    void drawChallengeModeMenu() {
		int menuX = 68;
		int menuY = 110;
		this.drawImagePart(0, 0, this.menuImages[0], 40, 0, this.screenWidth, this.canvasHeight);
		this.setInkColor(96, 91, 96);
		this.fillRect(menuX, menuY - 33, 106, 37);
		this.drawImagePart(menuX - 10, menuY - 55, this.menuImages[3], 0, 30, 123, 29);

		// The list starts 23 px above menuY, at y 87, just under the panel filled above.
		menuY -= 23;
		// i runs 8..14, so i-8 is row 0..6. Locked rows (unlocked==0) take cell i-8 from
		// menuImages[7], and unlocked ones take cell i from menuImages[4]. config.unlockedModes needs
		// at least 7 entries, and cursorIndex must stay in 0..6.
		for(int i = 8; i < 15; ++i) {
			if (this.config.unlockedModes[i - 8] == 0) {
				this.drawImagePart(menuX, menuY + (i - 8) * 21, this.menuImages[7], 0, (i - 8) * 17, 104, 17);
			} else {
				this.drawImagePart(menuX, menuY + (i - 8) * 21, this.menuImages[4], 0, i * 17, 104, 17);
			}
		}

		// This uses the same cycle as the main menu, driven by animStep. It repeats 0,1, and
		// setting animStep to 2..5 plays the tall frame once.
		if (this.choice < 2) {
			this.drawImagePart(menuX - 27, menuY - 1 + this.cursorIndex * 21, this.menuImages[2], 0, this.choice * 19, 157, 19);
			if (this.config.unlockedModes[this.cursorIndex] == 0) {
				this.drawImagePart(menuX, menuY + this.cursorIndex * 21, this.menuImages[7], 0, this.cursorIndex * 17, 104, 17);
			} else {
				this.drawImagePart(menuX, menuY + this.cursorIndex * 21, this.menuImages[5], 0, (this.cursorIndex + 8) * 17, 104, 17);
			}

			++this.choice;
			if (this.choice == 2) {
				this.choice = 0;
			}
		} else {
			this.drawImagePart(menuX - 27, menuY - 11 + this.cursorIndex * 21, this.menuImages[1], 0, (this.choice - 2) * 43, 157, 43);
			if (this.config.unlockedModes[this.cursorIndex] == 0) {
				this.drawImagePart(menuX, menuY + this.cursorIndex * 21, this.menuImages[7], 0, this.cursorIndex * 17, 104, 17);
			} else {
				this.drawImagePart(menuX, menuY + this.cursorIndex * 21, this.menuImages[5], 0, (this.cursorIndex + 8) * 17, 104, 17);
			}

			++this.choice;
			if (this.choice == 6) {
				this.choice = 0;
			}
		}

		// The 36x13 cell at x 0 of buttonImages[5] is drawn right of centre and the cell at x 36
		// left of it.
		this.drawImagePart(this.centerX + 35, this.screenCenterY + 77, this.buttonImages[5], 0, 0, 36, 13);
		this.drawImagePart(this.centerX - 15, this.screenCenterY + 77, this.buttonImages[5], 36, 0, 36, 13);
	}

    void drawHelpMenu() {
		int menuX = 68;
		int menuY = 110;
		this.drawImagePart(0, 0, this.menuImages[0], 40, 0, this.screenWidth, this.canvasHeight);
		this.drawImagePart(menuX - 10, menuY - 55, this.menuImages[3], 0, 58, 123, 29);

		// There are only two entries, cells 15 and 16, 23 px apart, so cursorIndex must be 0 or 1.
		for(int i = 15; i < 17; ++i) {
			this.drawImagePart(menuX, menuY + (i - 15) * 23, this.menuImages[4], 0, i * 17, 104, 17);
		}

		if (this.choice < 2) {
			this.drawImagePart(menuX - 27, menuY - 1 + this.cursorIndex * 23, this.menuImages[2], 0, this.choice * 19, 157, 19);
			this.drawImagePart(menuX, menuY + this.cursorIndex * 23, this.menuImages[5], 0, (this.cursorIndex + 15) * 17, 104, 17);
			++this.choice;
			if (this.choice == 2) {
				this.choice = 0;
			}
		} else {
			this.drawImagePart(menuX - 27, menuY - 11 + this.cursorIndex * 23, this.menuImages[1], 0, (this.choice - 2) * 43, 157, 43);
			this.drawImagePart(menuX, menuY + this.cursorIndex * 23, this.menuImages[5], 0, (this.cursorIndex + 15) * 17, 104, 17);
			++this.choice;
			if (this.choice == 6) {
				this.choice = 0;
			}
		}

		this.drawImagePart(this.centerX + 35, this.screenCenterY + 77, this.buttonImages[5], 0, 0, 36, 13);
		this.drawImagePart(this.centerX - 15, this.screenCenterY + 77, this.buttonImages[5], 36, 0, 36, 13);
	}

    void drawHelpPage() {
		// This centres a 165x180 panel, and text rows below are lineHeight apart.
		int left = (this.screenWidth - 165) / 2;
		int top = (this.canvasHeight - 180) / 2;
		this.drawImageCentered(this.buttonImages[0]);
		this.drawImageClipped(this.buttonImages[3], left + 17, top + 32);
		this.setInkColor(250, 119, 77);
		this.drawString("★", this.centerX - 50, top + 16 - 2, 20);
		this.drawString("★", this.centerX + 35, top + 16 - 2, 20);
		// columnIndex selects one of six pages, 0..5. Any other value shows only the frame, stars
		// and the n/6 counter.
		if (this.columnIndex == 0) {
			this.setInkColor(123, 40, 19);
			this.drawString("游戏介绍", this.centerX, top + 16 - 2, 17);
			this.drawString("刚刚失业的宋佳燕被", this.centerX, top + 38, 17);
			this.drawString("美达服饰集团聘请，", this.centerX, top + 38 + this.lineHeight, 17);
			this.drawString("踏上了自己的时尚创", this.centerX, top + 38 + this.lineHeight * 2, 17);
			this.drawString("业之路。看天真倔强", this.centerX, top + 38 + this.lineHeight * 3, 17);
			this.drawString("的宋佳燕如何闯出自", this.centerX, top + 38 + this.lineHeight * 4, 17);
			this.drawString("己的天地。", this.centerX, top + 38 + this.lineHeight * 5, 17);
		} else if (this.columnIndex == 1) {
			this.setInkColor(123, 40, 19);
			this.drawString("能力值", this.centerX, top + 16 - 2, 17);
			this.drawString("体力:增加体力上限", left + 11, top + 38, 20);
			this.drawString("智力:增加体力恢复", left + 11, top + 38 + this.lineHeight, 20);
			this.drawString("魅力:减少体力损耗", left + 11, top + 38 + this.lineHeight * 2, 20);
			this.drawString("耐力:增加包的空栏", left + 11, top + 38 + this.lineHeight * 3, 20);
			this.drawString("活力:增加商品产出", left + 11, top + 38 + this.lineHeight * 4, 20);
			this.drawString("名声:增加产品利润", left + 11, top + 38 + this.lineHeight * 5, 20);
		} else if (this.columnIndex == 2) {
			this.setInkColor(123, 40, 19);
			this.drawString("能力值", this.centerX, top + 16 - 2, 17);
			this.drawString("人气:增加金币出", left + 11, top + 38, 20);
			this.drawString("现概率", left + 58, top + 38 + this.lineHeight, 20);
			this.drawString("体力值:体力值变成", left + 11, top + 38 + this.lineHeight * 2, 20);
			this.drawString("0游戏结束", left + 68, top + 38 + this.lineHeight * 3, 20);
		} else if (this.columnIndex == 3) {
			this.setInkColor(123, 40, 19);
			this.drawString("材料物品", this.centerX, top + 16 - 2, 17);
			this.drawString("服装车间:需要布料，", left + 11, top + 38, 20);
			this.drawString("宝石原料", left + 86, top + 38 + this.lineHeight, 20);
			this.drawString("专卖店:需要衣服", left + 11, top + 38 + this.lineHeight * 2, 20);
			this.drawString("珠宝行:需要宝石原", left + 11, top + 38 + this.lineHeight * 3, 20);
			this.drawString("料要使用升", left + 70, top + 38 + this.lineHeight * 4, 20);
			this.drawString("级装备对应", left + 70, top + 38 + this.lineHeight * 5, 20);
			this.drawString("材料等级.", left + 70, top + 38 + this.lineHeight * 6, 20);
        } else if (this.columnIndex == 4) {
            this.setInkColor(123, 40, 19);
            this.drawString("客人属性", this.centerX, top + 16 - 2, 17);
            // Customer icons are 21x20 cells in bgImage, 63 px apart (0, 63 ... 252); page 5 uses
            // the cell at 462.
            this.drawImagePart(left + 11, top + 36, this.bgImage, 0, 0, 21, 20);
            this.drawString("没有耐性的客人", left + 34, top+ 39, 20);
            
            this.drawImagePart(left + 11, top+ 58, this.bgImage, 63, 0, 21, 20);
            this.drawString("时间充裕的客人", left + 34, top + 61, 20);
            
            this.drawImagePart(left + 11, top+ 80, this.bgImage, 126, 0, 21, 20);
            this.drawString("失败时两倍打击", left + 34, top + 83, 20);
            
            this.drawImagePart(left + 11, top+ 102, this.bgImage, 189, 0, 21, 20);
            this.drawString("减少待机时间", left + 34, top + 105, 20);
            
            this.drawImagePart(left + 11, top+ 122, this.bgImage, 252, 0, 21, 20);
            this.drawString("增加待机时间", left + 34, top + 125, 20);
            
        } else if (this.columnIndex == 5) {
            this.setInkColor(123, 40, 19);
            this.drawString("客人属性", this.centerX, top + 16 - 2, 17);
            this.drawImagePart(left + 11, top + 36, this.bgImage, 462, 0, 21, 20);
            this.drawString("改变订单的客人", left + 34, top+ 39, 20);
        }
        
		this.drawString((this.columnIndex + 1) + "/6", this.centerX, top + 143 + 20, 17);
		// The two arrows shift by tickMod(2) in opposite directions, left one leftwards and right
		// one rightwards.
		this.drawImageClipped(this.buttonImages[6], this.centerX - 27 - this.tickMod(2), top + 145 + 20);
		this.drawImageFlipped(this.buttonImages[6], this.centerX + 20 + this.tickMod(2), top + 145 + 20, this.mirrorHorizontal, 0, 0, 0);
		this.drawImagePart(this.centerX + 35, top + 153 + 15, this.buttonImages[5], 0, 0, 36, 13);
	}
    // Help screen: one page per selectedIndex, key icons cut from keyIcons
    void drawKeyHelp() {
        // Panel is 165x180 centred on screen. For example, 240x320 gives left 37, top 70. An odd
        // leftover rounds down.
        int left = (screenWidth - 165) / 2;
        int top = (canvasHeight - 180) / 2;
        drawImageCentered(buttonImages[0]);
        drawImage(buttonImages[3], left + 17, top + 32);
        setInkColor(250, 119, 77);
        // The last drawText argument equals a Graphics anchor sum: 17 is HCENTER|TOP (1+16), 20 is
        // LEFT|TOP (4+16), 24 is RIGHT|TOP (8+16).
        drawString("<<", centerX - 50, top + 16 - 2, 20);
        drawString(">>", centerX + 35, top + 16 - 2, 20);
        setInkColor(123, 40, 19);
        // Page 7 has its own title because titles[7] onward are the farm names used by
        // drawLevelSelect.
        if (columnIndex == 7) {
            drawString("\u5730\u56fe\u79fb\u52a8", centerX, top + 16 - 2, 17);
        } else {
            drawString(shopNames[columnIndex], centerX, top + 16 - 2, 17);
        }
        if (columnIndex == 0) {
            // keyIcons is a strip of 13x13 cells. Cells 156, 169 and 182 form one triple of keys
            // drawn side by side at 16 px spacing.
            drawImagePart(left + 20, top + 42, bgImage, 156, 0, 13, 13);
            drawImagePart(left + 36, top + 42, bgImage, 169, 0, 13, 13);
            drawImagePart(left + 52, top + 42, bgImage, 182, 0, 13, 13);
            drawString("\u4f20\u9001\u5546\u54c1", left + 70, top + 40,
                    20);
            for (int i = 0; i < 3; i++) {
                // Row i takes the three cells starting at 39 * i (3 cells of 13 px). Row 0 is
                // 0/13/26, row 1 is 39/52/65 and row 2 is 78/91/104.
                drawImagePart(left + 20, top + 58 + i * 16, bgImage, 39 * i, 0, 13, 13);
                drawImagePart(left + 36, top + 58 + i * 16, bgImage, 39 * i + 13, 0, 13, 13);
                drawImagePart(left + 52, top + 58 + i * 16, bgImage, 39 * i + 26, 0, 13, 13);
            }
            drawString("\u8863\u670d\u5236\u4f5c\uff0c",
                    left + 70, top + 64, 20);
            drawString("\u505c\u6b62", left + 70, top + 80, 20);
            // Single cells at 117 and 143 sit in the middle column only, under the triples above.
            drawImagePart(left + 36, top + 106, bgImage, 117, 0, 13, 13);
            drawString("\u53d8\u6362\u989c\u8272",
                    left + 70,
                    top + 104, 20);
            drawImagePart(left + 36, top + 122, bgImage, 143, 0, 13, 13);
            drawString("\u53d8\u66f4\u6b3e\u5f0f",
                    left + 70,
                    top + 120, 20);
        } else if (columnIndex == 1) {
            for (int i = 0; i < 2; i++) {
                drawImagePart(left + 20, top + 42 + i * 16, bgImage, 39 * i, 0, 13, 13);
                drawImagePart(left + 36, top + 42 + i * 16, bgImage, 39 * i + 13, 0, 13, 13);
                drawImagePart(left + 52, top + 42 + i * 16, bgImage, 39 * i + 26, 0, 13, 13);
            }
            drawString("\u9009\u62e9\u5ba2\u4eba,",
                    left + 70,
                    top + 40, 20);
            drawString("\u9009\u62e9\u670d\u88c5\u7684", left + 70, top + 56, 20);
            drawString("\u6b3e\u5f0f\u548c\u989c\u8272",
                    left + 70,
                    top + 72, 20);
            drawImagePart(left + 20, top + 90, bgImage, 78, 0, 13, 13);
            drawImagePart(left + 36, top + 90, bgImage, 91, 0, 13, 13);
            drawImagePart(left + 52, top + 90, bgImage, 104, 0, 13, 13);
            drawString("\u9009\u62e9\u66f4\u8863\u5ba4,",
                    left + 70,
                    top + 89, 20);
            drawString("\u548c\u9009\u62e9\u670d\u88c5",
                    left + 70,
                    top + 105, 20);
            drawString("\u7684\u5c3a\u5bf8",
                    left + 70,
                    top + 121, 20);
        } else if (columnIndex == 2) {
            drawImagePart(left + 20, top + 42, bgImage, 156, 0, 13, 13);
            drawImagePart(left + 36, top + 42, bgImage, 169, 0, 13, 13);
            drawImagePart(left + 52, top + 42, bgImage, 182, 0, 13, 13);
            drawString("\u4f20\u9001\u5546\u54c1", left + 70, top + 40,
                    20);
            drawImagePart(left + 20, top + 62, bgImage, 0, 0, 13, 13);
            drawImagePart(left + 36, top + 62, bgImage, 13, 0, 13, 13);
            drawImagePart(left + 52, top + 62, bgImage, 26, 0, 13, 13);
            drawString("\u5b9d\u77f3\u5206\u7c7b",
                    left + 70, top + 60, 20);
            drawImagePart(left + 20, top + 82, bgImage, 39, 0, 13, 13);
            drawImagePart(left + 36, top + 82, bgImage, 52, 0, 13, 13);
            drawImagePart(left + 52, top + 82, bgImage, 65, 0, 13, 13);
            drawString("\u9009\u62e9\u6212\u6307\uff0c",
                    left + 70,
                    top + 81, 20);
            drawString("\u8033\u73af,\u9879\u94fe", left + 70, top + 98, 20);
            drawImagePart(left + 20, top + 116, bgImage, 78, 0, 13, 13);
            drawImagePart(left + 36, top + 116, bgImage, 91, 0, 13, 13);
            drawImagePart(left + 52, top + 116, bgImage, 104, 0, 13, 13);
            drawString("\u5236\u9020\u5546\u54c1", left + 70,
                    top + 116, 20);
        } else if (columnIndex == 3) {
            drawImagePart(left + 20, top + 42, bgImage, 156, 0, 13, 13);
            drawImagePart(left + 36, top + 42, bgImage, 169, 0, 13, 13);
            drawImagePart(left + 52, top + 42, bgImage, 182, 0, 13, 13);
            drawString("\u4f20\u9001\u5546\u54c1", left + 70, top + 40,
                    20);
            drawImagePart(left + 20, top + 62, bgImage, 0, 0, 13, 13);
            drawImagePart(left + 36, top + 62, bgImage, 13, 0, 13, 13);
            drawImagePart(left + 52, top + 62, bgImage, 26, 0, 13, 13);
            drawString("\u5582\u6c34,\u98df\u7269", left + 70, top + 60, 20);
            drawImagePart(left + 20, top + 82, bgImage, 39, 0, 13, 13);
            drawImagePart(left + 36, top + 82, bgImage, 52, 0, 13, 13);
            drawImagePart(left + 52, top + 82, bgImage, 65, 0, 13, 13);
            drawString("\u91c7\u53d6\u539f\u6599", left + 70, top + 80, 20);
            drawImagePart(left + 20, top + 116, bgImage, 78, 0, 13, 13);
            drawImagePart(left + 36, top + 116, bgImage, 91, 0, 13, 13);
            drawImagePart(left + 52, top + 116, bgImage, 104, 0, 13, 13);
            drawString("\u5236\u9020\u5546\u54c1", left + 70,
                    top + 116, 20);
        } else if (columnIndex == 4) {
            for (int i = 0; i < 2; i++) {
                drawImagePart(left + 20, top + 42 + i * 16, bgImage, 39 * i, 0, 13, 13);
                drawImagePart(left + 36, top + 42 + i * 16, bgImage, 39 * i + 13, 0, 13, 13);
                drawImagePart(left + 52, top + 42 + i * 16, bgImage, 39 * i + 26, 0, 13, 13);
            }
            drawString("\u9009\u62e9\u6a21\u7279,", left + 70,
                    top + 40, 20);
            drawString("\u9009\u62e9\u8863\u670d", left + 70,
                    top + 57, 20);
            drawString("\u7684\u6b3e\u5f0f,\u989c\u8272",
                    left + 70,
                    top + 74, 20);
            drawImagePart(left + 20, top + 92, bgImage, 78, 0, 13, 13);
            drawImagePart(left + 36, top + 92, bgImage, 91, 0, 13, 13);
            drawImagePart(left + 52, top + 92, bgImage, 104, 0, 13, 13);
            drawString("\u6a21\u7279\u505c\u6b62", left + 70,
                    top + 92, 20);
        } else if (columnIndex == 5) {
            for (int i = 0; i < 3; i++) {
                drawImagePart(left + 20, top + 42 + i * 17, bgImage, 39 * i, 0, 13, 13);
                drawImagePart(left + 36, top + 42 + i * 17, bgImage, 39 * i + 13, 0, 13, 13);
                drawImagePart(left + 52, top + 42 + i * 17, bgImage, 39 * i + 26, 0, 13, 13);
            }
            drawString("\u9009\u62e9\u6a21\u7279,", left + 70,
                    top + 42, 20);
            drawString("\u5f00\u59cb\u65f6\u88c5\u5c55,",
                    left + 70,
                    top + 58, 20);
            drawString("\u505c\u6b62", left + 70, top + 74, 20);
        } else if (columnIndex == 6) {
            for (int i = 0; i < 3; i++) {
                drawImagePart(left + 20, top + 42 + i * 17, bgImage, 39 * i, 0, 13, 13);
                drawImagePart(left + 36, top + 42 + i * 17, bgImage, 39 * i + 13, 0, 13, 13);
                drawImagePart(left + 52, top + 42 + i * 17, bgImage, 39 * i + 26, 0, 13, 13);
            }
            drawString("\u9009\u62e9\u6a21\u7279,", left + 70,
                    top + 42, 20);
            drawString("\u5f00\u59cb\u6444\u5f71,",
                    left + 70,
                    top + 58, 20);
            drawString("\u505c\u6b62", left + 70, top + 74, 20);
        } else if (columnIndex == 7) {
            drawString("\u79fb\u52a8\uff1a2.4.6.8\u65b9\u5411",
                    left + 20, top + 42, 20);
            drawString("\u952e\u3002", left + 20, top + 58, 20);
            drawString("\u5c0f\u5730\u56fe\uff1a*",
                    left + 20, top + 74, 20);
            drawString("\u4efb\u52a1\uff1a#",
                    left + 20, top + 90, 20);
        }
        // Pages run 0..7, shown 1-based, so selectedIndex must stay below 8. The same value
        // indexes titles for pages 0..6.
        drawString((columnIndex + 1) + "/8", centerX, top + 140, 17);
        // The same arrowOffset(2) is subtracted on the left and added on the right, so the arrows
        // move apart and together symmetrically.
        drawImage(buttonImages[6], centerX - 27 - tickMod(2),
                top + 142);
        drawImageFlipped(buttonImages[6], centerX + 20 + tickMod(2),
                top + 142, faceUp, 0, 0, 0);
        // uiImages[5] holds 36x13 soft-key labels. Offset 0 is drawn at the right and offset 36 at
        // the left.
        drawImagePart(centerX + 35, top + 153, buttonImages[5], 0, 0, 36, 13);
    }

    void drawAbout() {
        int left = (screenWidth - 165) / 2;
        int top = (canvasHeight - 180) / 2;
        drawImage(buttonImages[0], left, top);
        drawImage(buttonImages[3], left + 17, top + 32);
        setInkColor(250, 119, 77);
        drawString("\u2605", centerX - 35, top + 16 - 2, 20);
        drawString("\u2605", centerX + 25, top + 16 - 2, 20);
        setInkColor(123, 40, 19);
        drawString("\u5173\u4e8e", centerX, top + 16 - 2, 17);
        // Four lines per page: page p shows aboutLines[4p .. 4p+3]. Seven pages (0..6) need at
        // least 28 entries.
        for (int i = 0; i < 4; i++) {
            drawString(creditLines[i + animTick * 4], centerX, top + 46 + i * 16, 17);
        }
        drawString((animTick + 1) + "/7", centerX, top + 140, 17);
        drawImagePart(centerX + 35, top + 153, buttonImages[5], 0, 0, 36, 13);
    }

    void drawSettings() {
        int left = (screenWidth - 165) / 2;
        int top = (canvasHeight - 180) / 2;
        drawImageCentered(buttonImages[0]);
        drawImage(buttonImages[3], left + 17, top + 32);
        // Three option rows, 45 px apart. The highlight and arrows follow selectedOption, so it
        // must stay within 0..2.
        drawImage(buttonImages[3], left + 17, top + 32 + 45);
        drawImage(buttonImages[3], left + 17, top + 32 + 90);
        setInkColor(250, 119, 77);
        drawString("\u2605", centerX - 50, top + 16 - 2, 20);
        drawString("\u2605", centerX + 35, top + 16 - 2, 20);
        setInkColor(123, 40, 19);
        drawString("\u73af\u5883\u8bbe\u7f6e", centerX, top + 16 - 2, 17);
        drawImagePart(left + 13, top + 51 + cursorIndex * 45, buttonImages[4], 0, 0, 139, 25);
        setInkColor(0, 0, 0);
        drawString("\u58f0\u97f3:", left + 28, top + 57, 20);
        drawImage(buttonImages[6], left + 70, top + 59 + cursorIndex * 45);
        drawImageFlipped(buttonImages[6], left + 132, top + 59 + cursorIndex * 45, faceUp, 0, 0, 0);
        // uiImages[8] holds two 25x12 states. Sound 0 takes the right half (x 25), anything else
        // the left half.
        if (config.soundVolume == 0) {
            drawImagePart(left + 92, top + 58, buttonImages[8], 25, 0, 25, 12);
        } else {
            drawImagePart(left + 92, top + 58, buttonImages[8], 0, 0, 25, 12);
        }
        drawString("\u901f\u5ea6:", left + 30, top + 102, 20);
        // one bar per 30 units the delay is below 170
        int bars = (170 - config.frameDelay) / 30;
        for (int i = 0; i < bars; i++) {
            drawImage(buttonImages[7], left + 80 + i * 10, top + 104);
        }
        drawImagePart(centerX + 35, top + 153, buttonImages[5], 0, 0, 36, 13);
        drawImagePart(centerX - 15, top + 153, buttonImages[5], 36, 0, 36, 13);
    }

    void drawStartGameMenu() {
        int menuX = 68;
        int menuY = 110;
        // Background is cut from menuImages[0] starting 40 px in, sized to the whole screen.
        drawImagePart(0, 0, menuImages[0], 40, 0, screenWidth, canvasHeight);
        drawImagePart(menuX - 10, menuY - 55, menuImages[3], 0, 0, 123, 29);
        // Item labels are rows 6 and 7 of 17-px strips (source y 102 and 119). The highlighted
        // copy uses the same rows in menuImages[5], so selectedOption must be 0 or 1.
        for (int i = 6; i < 8; i++) {
            drawImagePart(menuX, menuY + (i - 6) * 30, menuImages[4], 0, i * 17, 104, 17);
        }
        // Values 0..1 pick a 19-px cursor frame from menuImages[2]. Values 2..5 pick 43-px frames
        // from menuImages[1], and cursorFrame wraps to 0 after 5.
        if (choice < 2) {
            drawImagePart(menuX - 27, menuY - 1 + cursorIndex * 30, menuImages[2], 0, choice * 19, 157, 19);
            drawImagePart(menuX, menuY + cursorIndex * 30, menuImages[5], 0, (cursorIndex + 6) * 17, 104, 17);
            choice++;
            if (choice == 2) {
                choice = 0;
            }
        } else {
            drawImagePart(menuX - 27, menuY - 11 + cursorIndex * 30, menuImages[1], 0, (choice - 2) * 43, 157, 43);
            drawImagePart(menuX, menuY + cursorIndex * 30, menuImages[5], 0, (cursorIndex + 6) * 17, 104, 17);
            choice++;
            if (choice == 6) {
                choice = 0;
            }
        }
        // Soft keys here are placed from clothingItemStart, because this screen has no 180-px panel top.
        drawImagePart(centerX + 35, screenCenterY + 77, buttonImages[5], 0, 0, 36, 13);
        drawImagePart(centerX - 15, screenCenterY + 77, buttonImages[5], 36, 0, 36, 13);
    }

    void drawLoadMenu() {
        int left = (screenWidth - 165) / 2;
        int top = (canvasHeight - 180) / 2;
        drawImageCentered(buttonImages[0]);
        // Four frames at 38 px spacing, while only three save slots are listed below them.
        for (int i = 0; i < 4; i++) {
            drawImage(buttonImages[3], left + 17, top + 34 + i * 38);
        }
        setInkColor(250, 119, 77);
        drawString("\u2605", centerX - 50, top + 16 - 2, 20);
        drawString("\u2605", centerX + 35, top + 16 - 2, 20);
        setInkColor(123, 40, 19);
        if (cursorIndex == 0) {
            drawString("\u8bfb\u53d6\u6e38\u620f", centerX, top + 16 - 2, 17);
        } else {
            drawString("\u91cd\u65b0\u5f00\u59cb", centerX, top + 16 - 2, 17);
        }
        drawImage(buttonImages[4], left + 13, top + 38 + columnIndex * 38);
        // Slot icons are 41x25 cells: column x 41 for the selected slot, x 0 otherwise, and row i
        // * 25.
        for (int i = 0; i < 3; i++) {
            if (i == columnIndex) {
                drawImagePart(left + 6, top + 44 + i * 38, buttonImages[2], 41, i * 25, 41, 25);
            } else {
                drawImagePart(left + 6, top + 44 + i * 38, buttonImages[2], 0, i * 25, 41, 25);
            }
            // Level 0 marks an empty slot. Only a filled slot's city, month and day are read, so
            // an empty slot's city is never used as an index.
            if (saveSummaries[i].heroLevel == 0) {
                setInkColor(182, 0, 85);
                drawString("\u7a7a\u680f", left + 53, top + 49 + i * 38, 20);
            } else {
                setInkColor(182, 0, 85);
                drawString("\u7b49\u7ea7" + saveSummaries[i].heroLevel, left + 50, top + 40 + i * 38, 20);
                setInkColor(0, 0, 0);
                drawString(cityNames2[saveSummaries[i].cityIndex], left + 110, top + 40 + i * 38, 20);
                drawString(saveSummaries[i].month + "\u6708" + saveSummaries[i].day + "\u65e5", left + 50, top + 56 + i * 38, 20);
            }
        }
        drawImagePart(centerX + 35, top + 153, buttonImages[5], 0, 0, 36, 13);
        drawImagePart(centerX - 15, top + 153, buttonImages[5], 36, 0, 36, 13);
    }

    void drawUnlockModeMenu() {
        int left = (screenWidth - 165) / 2;
        int top = (canvasHeight - 180) / 2;
        drawChallengeModeMenu();
        drawImageCentered(buttonImages[0]);
        setInkColor(123, 40, 19);
        for (int i = 0; i < lineCount; i++) {
            drawString(labels2[i], centerX, top + 18 + i * 16, 17);
        }
        // The highlight is drawn before the slot frames, so the frames are painted over it.
        drawImagePart(left + 13, top + 70 + columnIndex * 28, buttonImages[4], 0, 4, 139, 25);
        for (int i = 0; i < 4; i++) {
            drawImage(buttonImages[3], left + 17, top + 67 + i * 28);
        }
        for (int i = 0; i < 3; i++) {
            if (i == columnIndex) {
                drawImagePart(left + 6, top + 70 + i * 28, buttonImages[2], 41, i * 25, 41, 25);
            } else {
                drawImagePart(left + 6, top + 70 + i * 28, buttonImages[2], 0, i * 25, 41, 25);
            }
            setInkColor(182, 0, 85);
            if (saveSummaries[i].heroLevel == 0) {
                drawString("\u7a7a\u680f", left + 50, top + 76 + i * 28, 20);
            } else {
                drawString(saveSummaries[i].goldCoins + "\u91d1\u5e01", left + 50, top + 76 + i * 28, 20);
            }
        }
        drawImagePart(centerX + 35, top + 154, buttonImages[5], 0, 0, 36, 13);
        drawImagePart(centerX - 15, top + 154, buttonImages[5], 36, 0, 36, 13);
    }

    void drawLevelSelect() {
        int left = (screenWidth - 165) / 2;
        // This panel is centred as 130 px tall, not 180, and the soft keys sit at top + 103 to
        // match.
        int top = (canvasHeight - 130) / 2;
        drawChallengeModeMenu();
        drawImageCentered(buttonImages[0]);
        drawImage(buttonImages[3], left + 17, top + 34);
        setInkColor(250, 119, 77);
        setInkColor(123, 40, 19);
        drawString(shopNames[stage], centerX, top + 16 - 2, 17);
        // Read once so both arrows share the same offset in this frame.
        int offset = tickMod(2);
        drawImage(buttonImages[6], centerX - 7 - offset,
                top + 52 + gridCursor * 20);
        drawImageFlipped(buttonImages[6], centerX + 50 + offset,
                top + 52 + gridCursor * 20, faceUp, 0, 0, 0);
        drawString("\u96be\u5ea6:", centerX - 10, top + 50, 24);
        if (gridCursor == 0) {
            setInkColor(255, 30, 0);
        } else {
            setInkColor(123, 40, 19);
        }
        // Level is shown 1-based.
        drawString("\u7b49\u7ea7 " + (columnIndex + 1), centerX + 25, top + 50, 17);
        // Only mode 3 has the second (farm) row, so selectedRow 1 is meaningful only there.
        if (stage == 3) {
            setInkColor(123, 40, 19);
            drawString("\u9009\u62e9\u519c\u573a:", centerX - 10, top + 70, 24);
            if (gridCursor == 1) {
                setInkColor(255, 128, 0);
            } else {
                setInkColor(123, 40, 19);
            }
            // Shows the first two characters of titles[7 + farmIndex]. That title must have at
            // least 2 characters, or substring throws StringIndexOutOfBoundsException.
            drawString(shopNames[7 + ammoCount].substring(0, 2), centerX + 25, top + 70, 17);
        }
        drawImagePart(centerX + 35, top + 103, buttonImages[5], 0, 0, 36, 13);
        drawImagePart(centerX - 15, top + 103, buttonImages[5], 36, 0, 36, 13);
    }
    void drawHud() {
        // hour of the in-game day
        int hour = gameState.clock / 20 / timeUnitsPerHour;
        // during the tutorial the highlighted element blinks
        if (screenId != SCREEN_TUTORIAL_GARMENT || scriptOpcode != OP_AWAIT_INTERACTION || blinkTarget != 9 || actionDelay2 % 4 <= 1) {
            drawImage(spriteSheet[10], 36, canvasHeight - 27);
            if (challengeMode == flagOff) {
                if (stats.salesIncome != 0) {
                    // Bonus adds rate times count, 5 per shop level above 1, and two flat extras.
                    // With rate 2, count 3, level 4, bonus 1 and extra 0 that is 6+15+1+0 = 22. A
                    // zero base shows a total of 0 whatever the bonus.
                    stats.bonusIncome = stats.unitPrice * stats.maxCombo + (gameState.cityRatings[gameState.cityIndex] - 1) * 5 + gameState.fame + stats.saleBonus;
                    stats.totalIncome = stats.salesIncome + stats.bonusIncome;
                } else {
                    stats.totalIncome = 0;
                }
                drawSmallNumber(94, 306, stats.totalIncome);
                drawSmallNumber(172, 306, stats.score);
            } else {
                drawSmallNumber(94, 306, 0);
                drawSmallNumber(172, 306, 0);
            }
        }
        // Only panel modes 0 to 2 draw the item panel; any other value hides it. In the tutorial
        // step with target 8 the panel is skipped when blinkTimer%4 is 2 or 3, so it blinks at
        // half duty.
        if (stage >= 0 && stage <= 2 && (screenId != SCREEN_TUTORIAL_GARMENT || scriptOpcode != OP_AWAIT_INTERACTION || blinkTarget != 8 || actionDelay2 % 4 <= 1)) {
            if (stage == 1) {
                drawImage(spriteSheet[19], 0, 100);
            } else if (stage == 2) {
                // Mode 2 draws only the lower 95 rows of the panel image, shifted down to y 108,
                // so it fits three slots.
                drawImagePart(0, 108, spriteSheet[11], 0, 95, 29, 95);
            } else {
                drawImage(spriteSheet[11], 0, 100);
            }
            int top;
            if (stage == 2) {
                top = 108;
            } else {
                top = 100;
            }
            if (stage == 0) {
                // Slot items are grouped five apart, one per shop, so the index is slot*5 plus
                // shopIndex. With shopIndex 2, panel 0 reads 2, 7, ... 27, panel 2 reads 17, 22,
                // 27 and panel 1 reads 32, 37, 42.
                for (int slot = 0; slot < 6; slot++) {
                    // In idle mode or with player status 5 every slot is drawn empty, 2 px further
                    // left.
                    if (challengeMode != flagOn && petActor.powerUpType != 5) {
                        drawSmallNumberOrDash(22, top + 19 + slot * 32, countItem(slot * 5 + gameState.cityIndex));
                    } else {
                        drawSmallNumberOrDash(20, top + 19 + slot * 32, -1);
                    }
                }
            } else if (stage == 1) {
                for (int slot = 0; slot < 3; slot++) {
                    if (challengeMode != flagOn && petActor.powerUpType != 5) {
                        drawSmallNumberOrDash(22, top + 19 + slot * 32, countItem(30 + slot * 5 + gameState.cityIndex));
                    } else {
                        drawSmallNumberOrDash(20, top + 19 + slot * 32, -1);
                    }
                }
            } else {
                for (int slot = 0; slot < 3; slot++) {
                    if (challengeMode != flagOn && petActor.powerUpType != 5) {
                        drawSmallNumberOrDash(22, top + 19 + slot * 32, countItem(15 + slot * 5 + gameState.cityIndex));
                    } else {
                        drawSmallNumberOrDash(20, top + 19 + slot * 32, -1);
                    }
                }
            }
        }
        if (screenId != SCREEN_TUTORIAL_GARMENT || scriptOpcode != OP_AWAIT_INTERACTION || blinkTarget != 10 || actionDelay2 % 4 <= 1) {
            drawImage(spriteSheet[7], 215, 130);
            // Night is hour below 5 or from 22 on. With hourLength 18, a clock of 7920 gives
            // 7920/20/18 = 22, which is night.
            if (challengeMode == flagOff && (hour < 5 || hour >= 22)) {
                drawImagePart(211, 276, spriteSheet[8], 29, 0, 29, 20);
            } else {
                drawImagePart(211, 276, spriteSheet[8], 0, 0, 29, 20);
            }
            int barHeight;
            if (challengeMode == flagOff) {
                // The bar is 140 px tall at full stamina, so 30 of 60 gives 70 px. The division
                // needs settings.maxStamina to be nonzero while active.
                barHeight = 140 * blinkTick / battleStats.shiftLength;
            } else {
                barHeight = 140;
            }
            if (barHeight > 0) {
                setInkColor(0, 37, 211);
                // Bars grow upward from a baseline at y 272 and use three colour stripes, 4 px
                // wide in all.
                fillRect(217, 272 - barHeight, 1, barHeight);
                setInkColor(24, 97, 250);
                fillRect(218, 272 - barHeight, 1, barHeight);
                setInkColor(65, 187, 250);
                fillRect(219, 272 - barHeight, 2, barHeight);
            }
            if (petActor.powerUpType == 2) {
                // Status 2 alternates between a full green column and hudImages[15] on each
                // animFrame(2) step.
                if (tickMod(2) != 0) {
                    drawImage(spriteSheet[15], 225, 129);
                } else {
                    setInkColor(0, 18, 170);
                    fillRect(229, 132, 1, 140);
                    setInkColor(0, 248, 47);
                    fillRect(230, 132, 1, 140);
                    setInkColor(182, 255, 170);
                    fillRect(231, 132, 2, 140);
                }
            } else {
                // At night the fatigue column flashes a dark red backdrop on every other animation
                // step, before the fatigue level is drawn over it.
                if (challengeMode == flagOff && (hour < 5 || hour >= 22) && tickMod(2) == 0) {
                    setInkColor(146, 0, 0);
                    fillRect(229, 132, 4, 140);
                }
                // This is scaled like the stamina bar, so maxFatigue must be nonzero.
                int fatigueHeight = 140 * resultTimer / resultIndex;
                if (fatigueHeight > 0) {
                    setInkColor(182, 0, 0);
                    fillRect(229, 272 - fatigueHeight, 1, fatigueHeight);
                    setInkColor(219, 0, 0);
                    fillRect(230, 272 - fatigueHeight, 1, fatigueHeight);
                    setInkColor(255, 36, 0);
                    fillRect(231, 272 - fatigueHeight, 2, fatigueHeight);
                }
            }
        }
        // Work poses come from one horizontal strip per variant, and the frame number picks the
        // strip column. Variant 0 uses column 34 for frames 1, 3 and 5, column 68 for 2, 4 and 6,
        // and column 0 otherwise.
        if (petActor.state == actorStanding) {
            if (petActor.typeId == 0) {
                if (petActor.frame != 1 && petActor.frame != 3 && petActor.frame != 5) {
                    if (petActor.frame != 2 && petActor.frame != 4 && petActor.frame != 6) {
                        drawImagePart(204, 105, petImage, 0, 0, 34, 25);
                    } else {
                        drawImagePart(204, 105, petImage, 68, 0, 34, 25);
                    }
                } else {
                    drawImagePart(204, 105, petImage, 34, 0, 34, 25);
                }
            } else if (petActor.typeId == 1) {
                if (petActor.frame == 0) {
                    drawImagePart(217, 107, petImage, 0, 0, 16, 21);
                } else if (petActor.frame != 1 && petActor.frame != 3 && petActor.frame != 5) {
                    if (petActor.frame != 2 && petActor.frame != 4 && petActor.frame != 6) {
                        if (petActor.frame != 7 && petActor.frame != 9) {
                            drawImagePart(217, 107, petImage, 64, 0, 16, 21);
                        } else {
                            drawImagePart(217, 107, petImage, 48, 0, 16, 21);
                        }
                    } else {
                        drawImagePart(217, 107, petImage, 32, 0, 16, 21);
                    }
                } else {
                    drawImagePart(217, 107, petImage, 16, 0, 16, 21);
                }
            } else if (petActor.typeId == 2) {
                if (petActor.frame == 0) {
                    drawImagePart(214, 107, petImage, 0, 0, 22, 20);
                } else if (petActor.frame != 1 && petActor.frame != 4 && petActor.frame != 7 && petActor.frame != 10 && petActor.frame != 12) {
                    if (petActor.frame != 2 && petActor.frame != 5 && petActor.frame != 8) {
                        if (petActor.frame != 3 && petActor.frame != 6 && petActor.frame != 9) {
                            drawImagePart(214, 107, petImage, 88, 0, 22, 20);
                        } else {
                            drawImagePart(214, 107, petImage, 66, 0, 22, 20);
                        }
                    } else {
                        drawImagePart(214, 107, petImage, 44, 0, 22, 20);
                    }
                } else {
                    drawImagePart(214, 107, petImage, 22, 0, 22, 20);
                }
            } else if (petActor.typeId == 3) {
                if (petActor.frame != 1 && petActor.frame != 2) {
                    if (petActor.frame == 3) {
                        drawImagePart(210, 102, petImage, 54, 0, 27, 24);
                    } else if (petActor.frame == 4) {
                        drawImagePart(210, 102, petImage, 81, 0, 27, 24);
                    } else {
                        drawImagePart(210, 102, petImage, 0, 0, 27, 24);
                    }
                } else {
                    drawImagePart(210, 102, petImage, 27, 0, 27, 24);
                }
            } else if (petActor.frame != 1 && petActor.frame != 3) {
                if (petActor.frame != 4 && petActor.frame != 6 && petActor.frame != 8) {
                    if (petActor.frame != 5 && petActor.frame != 7 && petActor.frame != 9) {
                        if (petActor.frame != 10 && petActor.frame != 12 && petActor.frame != 14) {
                            if (petActor.frame != 11 && petActor.frame != 13 && petActor.frame != 15) {
                                drawImagePart(210, 100, petImage, 0, 0, 28, 29);
                            } else {
                                drawImagePart(210, 100 - (15 - petActor.frame), petImage, 140, 0, 28, 29);
                            }
                        } else {
                            drawImagePart(210, 100 - (15 - petActor.frame), petImage, 112, 0, 28, 29);
                        }
                    } else {
                        drawImagePart(210, 100 - (petActor.frame - 4), petImage, 84, 0, 28, 29);
                    }
                } else {
                    drawImagePart(210, 100 - (petActor.frame - 4), petImage, 56, 0, 28, 29);
                }
            } else {
                drawImagePart(210, 100, petImage, 28, 0, 28, 29);
            }
        } else if (petActor.state == petSkillActive) {
            // Rest frames 0 and 2 use the first pose and all others the second; the effect overlay
            // is chosen separately below.
            if (petActor.frame != 0 && petActor.frame != 2) {
                drawImagePart(205, 95, petImage2, 35, 0, 35, 35);
            } else {
                drawImagePart(205, 95, petImage2, 0, 0, 35, 35);
            }
            if (petActor.frame == 2) {
                drawImagePart(205, 95, miniMapImage, 0, 0, 35, 35);
            } else if (petActor.frame == 3) {
                drawImageArea(205, 95, miniMapImage, 35, 0, 35, 35, 192);
            } else if (petActor.frame == 4) {
                drawImageArea(205, 95, miniMapImage, 70, 0, 35, 35, 192);
            } else if (petActor.frame == 5) {
                drawImagePart(205, 95, miniMapImage, 105, 0, 35, 35);
            } else if (petActor.frame == 5) {
                drawImageArea(205, 95, miniMapImage, 105, 0, 35, 35, 128);
            }
            if (petActor.powerUpType == 3) {
                // Status icons step through frames with animFrame(2), and the status 4 frames
                // start 420 px into their sheet.
                drawImagePart(210, 90, spriteSheet[21], 11 * tickMod(2), 0, 11, 10);
            } else if (petActor.powerUpType == 4) {
                drawImagePart(195, 86, spriteSheet[20], 420 + tickMod(2) * 21, 0, 21, 20);
            }
        }
        if (popularity > 0) {
            drawImage(spriteSheet[6], screenWidth - 51, 296);
            drawDigitNumber(screenWidth - 33, 302, comboCount);
            popularity--;
        }
        // The notice bar takes the top 30 px and suppresses the night effect while it is shown.
        // Both timers count down once per drawHud call.
        if (messageTimer > 0) {
            setInkColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, 30);
            setInkColor(255, 182, 0);
            drawString(message, centerX, 1, 17);
            messageTimer--;
        } else if (challengeMode == flagOff && (hour < 5 || hour >= 22)) {
            drawMarquee();
        }
    }

    void drawIcon(int x, int y, int index, int frame, int width, int height) {
        // Icon sheets hold four equal frames side by side. Frame 0 draws the fourth frame with
        // rotateMode, and frames 1 to 4 draw column frame-1.
        int frameWidth = imageWidth(barImages[index]) / 4;
        int frameHeight = imageHeight(barImages[index]);
        int offsetX;
        if (width > 0) {
            // A positive box size centres the frame inside it; a box of 40 with a 24 px frame
            // gives an offset of 8. A frame wider than the box gives a negative offset.
            offsetX = (width - frameWidth) / 2;
        } else {
            offsetX = 0;
        }
        int offsetY;
        if (height > 0) {
            offsetY = (height - frameHeight) / 2;
        } else {
            offsetY = 0;
        }
        if (frame == 0) {
            drawRegionTransformed(x + offsetX, y + offsetY, barImages[index], 3 * frameWidth, 0, frameWidth, frameHeight, 0, 0, intMax, 0);
        } else {
            drawImagePart(x + offsetX, y + offsetY, barImages[index], (frame - 1) * frameWidth, 0, frameWidth, frameHeight);
        }
    }

    void drawSleeping() {
        // Cycles through one to four trailing dots.
        int frame = tickMod(4);
        setInkColor(0, 0, 0);
        fillRect(0, 0, screenWidth, canvasHeight);
        setInkColor(255, 255, 255);
        if (frame == 0) {
            drawString("Zzz.", centerX - 15, screenCenterY - 10, 20);
        } else if (frame == 1) {
            drawString("Zzz..", centerX - 15, screenCenterY - 10, 20);
        } else if (frame == 2) {
            drawString("Zzz...", centerX - 15, screenCenterY - 10, 20);
        } else {
            drawString("Zzz....", centerX - 15, screenCenterY - 10, 20);
        }
    }

    void drawLoading() {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, canvasHeight);
        g.setColor(16777215);
        // The text is centred horizontally by measuring it with the current font.
        g.drawString("\u52a0\u8f7d\u4e2d\u3002\u3002",
                (screenWidth - g.getFont().stringWidth("\u52a0\u8f7d\u4e2d\u3002\u3002")) / 2, canvasHeight / 2, 0);
    }

    void drawDialog() {
        int[] speakerOffsets = {13, 14, 50, 24, 13, 27, 4, 20, 32, 21};
        // Nothing is drawn once every dialog line is used up; this also keeps dialogs[dialogIndex]
        // in range below.
        if (scriptPos >= scriptEnd) {
            return;
        }
        if (scriptOpcode != SLOT_FREE && scriptOpcode != ACTION_SWITCH) {
            if (scriptOpcode == KIND_I) {
                setInkColor(0, 0, 0);
                fillRect(0, 0, screenWidth, canvasHeight);
                if (!creditDone) {
                    setInkColor(255, 255, 255);
                    for (int i = 0; i < lineCount; i++) {
                        drawString(labels2[i], centerX, screenCenterY - 18 + i * lineHeight, 17);
                    }
                } else {
                    this.creditTimer++;
                    // Hero images are loaded once on first use during the ending and then reused.
                    if (backBuffer == null) {
                        backBuffer = loadImage("Hero", 4);
                    }
                    if (borderImage == null) {
                        borderImage = loadImage("Hero", 8);
                    }
                    setInkColor(255, 255, 255);
                    fillRect(1, 11, screenWidth - 2, 206);
                    g.drawImage(backBuffer, screenWidth / 2, 15, 17);
                    if (this.creditTimer > 100) {
                        drawImagePart(screenWidth / 2 - 40, 15, borderImage, 308, 0, 77, 69);
                    }
                    setInkColor(255, 255, 255);
                    g.setClip(0, 225, screenWidth, 86);
                    for (int i = 0; i < lineCount; i++) {
                        // Line i scrolls up from y 310+20i as creditTimer grows. At scroll 100
                        // line 0 is at 210, above the clip band of 225 to 311, so it is hidden,
                        // and line 5 is at 310.
                        g.drawString(labels2[i], 20, 310 - this.creditTimer + 20 * i, 0);
                    }
                    // Restore the full-screen clip so later drawing is not cut to the credits
                    // band.
                    g.setClip(0, 0, screenWidth, canvasHeight);
                    // the scrolling text has finished: return to the menu
                    if (this.creditTimer > 215) {
                        menuImages = loadImages("Menu", menuImages);
                        buttonImages = loadImages("PopMenu", buttonImages);
                        screenDepth = 0;
                        menuIndex = 0;
                        cursorIndex = 0;
                        pageOffset = 0;
                        creditDone = false;
                        creditTimer = 0;
                        gameState.taskProgress[0] = 0;
                        screenId = SCREEN_MAIN_MENU;
                    }
                }
            } else if (scriptOpcode == OP_CHAPTER_NOTICE) {
                setInkColor(0, 0, 0);
                fillRect(0, 0, screenWidth, canvasHeight);
                // The frame is 168 px wide, built from one 84 px corner piece mirrored four ways.
                // A 240 px screen gives left = 36.
                int left = (screenWidth - 168) / 2;
                int top = screenCenterY - 60;
                // frame corners drawn from one mirrored image
                drawImageFlipped(uiImages[11], left, top, 0, 0, 0, 0);
                drawImageFlipped(uiImages[11], left + 84, top, faceUp, 0, 0, 0);
                setInkColor(255, 255, 255);
                drawString(speakerName, centerX, top + 20, 17);
                drawString(labels2[0], centerX, top + 40, 17);
                drawImageFlipped(uiImages[11], left, top + 60, faceLeft, 0, 0, 0);
                drawImageFlipped(uiImages[11], left + 84, top + 60, faceDown, 0, 0, 0);
            } else if (scriptOpcode == ACTION_CHOOSE) {
                int left = (screenWidth - 165) / 2;
                int top = screenCenterY - 57;
                drawImageCentered(uiImages[3]);
                setInkColor(0, 0, 0);
                for (int i = 0; i < lineCount; i++) {
                    drawString(labels2[i], centerX, top + 20 + i * 16, 17);
                }
                drawImagePart(left + 65, top + 82, uiImages[5], 108, 0, 36, 13);
            } else if (scriptOpcode == OP_OFFER_TASK || scriptOpcode == OP_TASK_REWARD) {
                int left = (screenWidth - 165) / 2;
                int top = (canvasHeight - 158) / 2;
                drawImageCentered(uiImages[3]);
                // params[0] of the current line is the customer index and must be below
                // customerCount.
                short customerId = scripts[scriptPos].params[0];
                setInkColor(255, 30, 0);
                drawString(gameTexts[quests[customerId].textId], centerX, top - 16, 17);
                setInkColor(0, 0, 0);
                for (int i = 0; i < lineCount; i++) {
                    drawString(labels2[i], left + 12, top + i * 16, 20);
                }
                setInkColor(255, 30, 0);
                drawString(menuLabels[6], left + 18, top + 66, 20);
                setInkColor(0, 0, 0);
                drawString(new StringBuffer().append(quests[customerId].moneyReward).append("\u8d44\u91d1").toString(), left + 18, top + 84, 20);
                drawString(new StringBuffer().append("\u7ecf\u9a8c\u503c:").append(quests[customerId].expReward).toString(), left + 18, top + 100,
                        20);
                // Kinds 9 and up show the reward as a number. Lower kinds treat a positive reward
                // as an index into goods, and kind 6 adds a suffix to the name.
                if (quests[customerId].kind >= 9) {
                    drawString(new StringBuffer().append("\u91d1\u5e01: ").append(quests[customerId].rewardItemOrCoins).toString(), left + 18, top + 116,
                            20);
                } else if (quests[customerId].rewardItemOrCoins > 0) {
                    setInkColor(0, 30, 255);
                    if (quests[customerId].kind == 6) {
                        drawString(new StringBuffer().append("\u5ba0\u7269:").append(itemTable[quests[customerId].rewardItemOrCoins].name).append("(3\u56de)")
                                .toString(), left + 18, top + 116, 20);
                    } else {
                        drawString(itemTable[quests[customerId].rewardItemOrCoins].name, left + 18, top + 116, 20);
                    }
                }
                if (quests[customerId].kind == 1 || quests[customerId].kind == 5) {
                    // Portraits 0 to 23 are heads and portrait+24 is the matching body. Both are
                    // loaded together, so checking the head slot is enough.
                    short portrait = quests[customerId].targetId;
                    // head and body images are loaded on first use
                    if (effectImages[portrait] == null) {
                        effectImages[portrait] = loadImage("CustomerL", portrait);
                        effectImages[portrait + 24] = loadImage("CustomerL", portrait + 24);
                    }
                    // Head sheets are three frames wide and only the first is drawn; the body
                    // strip is drawn 12 px high directly under the head.
                    int frameWidth = imageWidth(effectImages[portrait]) / 3;
                    int frameHeight = imageHeight(effectImages[portrait]);
                    drawImagePart(left + 80 + 10 + LEVEL_TABLE[portrait], top + 60, effectImages[portrait], 0, 0, frameWidth, frameHeight);
                    int bodyWidth = imageWidth(effectImages[portrait + 24]);
                    drawImagePart(left + 80 + 10 + customerNameY[portrait], top + 60 + frameHeight, effectImages[portrait + 24], 0, 0, bodyWidth, 12);
                }
                // Accept and reject are offered only for status 2 on the customer screen. Choice 0
                // highlights the left button and choice 1 the right; the info screen shows a
                // single button.
                if (quests[customerId].mainOrSide == 2 && scriptOpcode == OP_OFFER_TASK) {
                    if (choiceIndex == 0) {
                        setInkColor(189, 117, 24);
                        fillRect(centerX - 50, top + 132 + 16, 40, 18);
                        setInkColor(255, 255, 255);
                    } else {
                        setInkColor(133, 133, 133);
                    }
                    drawString("\u63a5\u53d7", centerX - 30, top + 132 + 16, 17);
                    if (choiceIndex == 1) {
                        setInkColor(189, 117, 24);
                        fillRect(centerX + 10, top + 132 + 16, 40, 18);
                        setInkColor(255, 255, 255);
                    } else {
                        setInkColor(127, 127, 127);
                    }
                    drawString("\u62d2\u7edd", centerX + 30, top + 132 + 16, 17);
                } else {
                    drawImagePart(centerX - 17, top + 132 + 16, uiImages[5], 108, 0, 36, 13);
                }
            }
        } else {
            if (nameBoxImage != null) {
                int width = imageWidth(nameBoxImage);
                int height = imageHeight(nameBoxImage);
                int offsetY;
                // On 176 px wide screens the portrait sits 60 px lower.
                if (screenWidth == 176) {
                    offsetY = 60;
                } else {
                    offsetY = 0;
                }
                drawImage(nameBoxImage, screenWidth - width, canvasHeight - height - 44 + offsetY);
            }
            if (heroImage != null) {
                // Face sheets hold five frames. params[0] from 1 to 5 picks frame params[0]-1, and
                // 0 falls back to the first frame only when speakerFlag is set. Placement uses
                // speakerImage's size so the face lines up on the portrait.
                int frameWidth = imageWidth(heroImage) / 5;
                int frameHeight = imageHeight(heroImage);
                int offsetX;
                // Speaker numbers above 0 index speakerOffsets, which has 10 entries; speaker 0
                // means the player, whose offset depends on the avatar.
                if (scripts[scriptPos].actorId > 0) {
                    offsetX = speakerOffsets[scripts[scriptPos].actorId];
                } else if (gameState.outfitIndex == 0) {
                    offsetX = 13;
                } else if (gameState.outfitIndex == 1) {
                    offsetX = 24;
                } else if (gameState.outfitIndex == 2) {
                    offsetX = 18;
                } else {
                    offsetX = 26;
                }
                int offsetY;
                if (screenWidth == 176) {
                    offsetY = 60;
                } else {
                    offsetY = 0;
                }
                if (scripts[scriptPos].params[0] > 0) {
                    drawImagePart(screenWidth - imageWidth(nameBoxImage) + offsetX, canvasHeight - imageHeight(nameBoxImage) - 44 + offsetY, heroImage, (scripts[scriptPos].params[0] - 1) * frameWidth, 0, frameWidth, frameHeight);
                } else if (extraCount > 0) {
                    drawImagePart(screenWidth - imageWidth(nameBoxImage) + offsetX, canvasHeight - imageHeight(nameBoxImage) - 44 + offsetY, heroImage, 0, 0, frameWidth, frameHeight);
                }
            }
            drawImage(uiImages[0], 0, canvasHeight - 44);
            // The box is a 10 px left cap, 10 px tiles and a mirrored right cap. A width of 240
            // gives 22 tiles exactly, and 176 gives 15 tiles plus a 6 px partial tile.
            int tiles = (screenWidth - 20) / 10;
            for (int i = 0; i < tiles; i++) {
                drawImage(uiImages[1], 10 + i * 10, canvasHeight - 44);
            }
            if ((screenWidth - 20) % 10 > 0) {
                drawImagePart(10 + tiles * 10, canvasHeight - 44, uiImages[1], 0, 0, (screenWidth - 20) % 10, 44);
            }
            drawImageFlipped(uiImages[0], screenWidth - 10, canvasHeight - 44, faceUp, 0, 0, 0);
            drawImage(uiImages[2], 0, canvasHeight - 64);
            setInkColor(255, 219, 30);
            drawString(speakerName, 43, canvasHeight - 57, 17);
            setInkColor(255, 255, 255);
            // Two lines show at a time starting at lineIndex; the second is drawn only if it
            // exists.
            drawString(labels2[pageOffset], 15, canvasHeight - 40, 20);
            if (pageOffset + 1 < lineCount) {
                drawString(labels2[pageOffset + 1], 15, canvasHeight - 22, 20);
            }
            // The continue marker shows only on the plain dialog screen and never during the
            // ending.
            if (scriptOpcode == SLOT_FREE && !creditDone) {
                drawImagePart(screenWidth - 35, canvasHeight - 57, uiImages[5], 144, 0, 36, 13);
            }
        }
    }
    void drawResultScreen() {
        if (challengeMode == flagOn) {
            fillTranslucentRect(0, 0, screenWidth, canvasHeight, 192); // 黑色透明背景
            int x;
            // While the clear phase is under 30 ticks old, the banner slides left 2 pixels a tick,
            // from centerX + 12 at tick 0 to centerX - 48 at tick 30. From then on it stays at
            // centerX - 48, so there is no jump.
            if (elapsedTicks < 30) {
                x = centerX + 12 - (int) elapsedTicks * 2;
            } else {
                x = centerX - 48;
            }
            // The source row is picked by tickMod(2) in steps of 21 pixels, so each band of the
            // sheet is 21 pixels tall and 97 wide.
            drawImagePart(x, screenCenterY - 30, spriteSheet[25], 0, tickMod(2) * 21, 97, 21);
            // Until the banner has finished sliding in, nothing else is drawn over the dimmed
            // screen.
            if (elapsedTicks < 30) {
                return;
            }
        }
        // DY is the left offset that centres a 165-pixel-wide panel and DX the top offset for a
        // 178-pixel-tall one. For example, a width of 240 gives DY = (240 - 165) / 2 = 37.
        int DY = (screenWidth - 165) / 2;
        int DX = (canvasHeight - 178) / 2;
        drawImageCentered(uiImages[3]);
        // Summary pages are chosen by menuIndex 0 to 3. Any other phase, including clear once its
        // banner is done, falls through to the score panel below.
        if (challengeMode == flagOff) {
            int id = tickMod(2);
            drawImageClipped(uiImages[8], centerX - 37 - id, DX + 14);
            drawImageFlipped(uiImages[8], centerX + 30 + id, DX + 14, mirrorHorizontal, 0, 0, 0);
            if (menuIndex == 0) {
                setInkColor(123, 40, 19);
                drawString("总结", centerX, DX + 13, 17);
                drawString("卖出:", DY + 20, DX + 50, 20);
                drawString(stats.totalIncome + "元", DY + 145, DX + 50, 24);
                drawString("金币:", DY + 20, DX + 70, 20);
                drawString(stats.coins + " 金币", DY + 145, DX + 70, 24);
                drawString("经验值:", DY + 20, DX + 90, 20);
                // The combo bonus per hit is bonus * 8 / 15 with integer division, the same rate
                // shown on page 2. For example, bonus 10 gives 80 / 15 = 5 experience per combo.
                drawString((stats.experience + stats.maxCombo * (battleStats.experience * 8 / 15)) + " 经验", DY + 145, DX + 90, 24);
                drawString("最大连击:", DY + 20, DX + 110, 20);
                drawString(stats.maxCombo + "", DY + 145, DX + 110, 24);
            } else if (menuIndex == 1) {
                setInkColor(123, 40, 19);
                drawString("记录", centerX, DX + 13, 17);
                drawString("满意: ", DY + 20, DX + 50, 20);
                drawString(stats.satisfiedCount + "个", DY + 145, DX + 50, 24);
                drawString("很好:", DY + 20, DX + 70, 20);
                drawString(stats.goodCount + "个", DY + 145, DX + 70, 24);
                drawString("连击:", DY + 20, DX + 90, 20);
                drawString(stats.maxCombo + "个", DY + 145, DX + 90, 24);

            } else if (menuIndex == 2) {
                setInkColor(123, 40, 19);
                drawString("经验值", centerX, DX + 13, 17);
                drawString("满意:", DY + 20, DX + 50, 20);
                drawString(stats.satisfiedCount + "个x" + (battleStats.experience / 3) + "经验", DY + 145, DX + 50, 24);

                drawString("很好:", DY + 20, DX + 70, 20);
                drawString(stats.goodCount + "个x" + 1 + "经验", DY + 145, DX + 70, 24);
                drawString("连击:", DY + 20, DX + 90, 20);
                drawString(stats.maxCombo + "个x" + (battleStats.experience * 8 / 15) + "经验", DY + 145, DX + 90, 24);
            } else if (menuIndex == 3) {
                setInkColor(123, 40, 19);
                drawString("原材料", centerX, DX + 13, 17);
                // Material count, for example: materials 25 and rating 150 give (25 + 15) / 10 =
                // 4. Anything under 10 in total shows 0.
                int c = (stats.materialPoints + gameState.vitality / 10) / 10;
                if (stage == 0) {
                    // itemTable is grouped in blocks of five, one entry per city, so 30, 35 and 40
                    // plus cityIndex are the three material rows for the current city. cityIndex
                    // must stay in 0..4.
                    drawString("获得" + (itemTable[30 + gameState.cityIndex].name) + c + "个", DY + 2, DX + 50, 20);
                    drawString("获得" + (itemTable[35 + gameState.cityIndex].name) + c + "个", DY + 2, DX + 70, 20);
                    drawString("获得" + (itemTable[40 + gameState.cityIndex].name) + c + "个", DY + 2, DX + 90, 20);
                } else if (stage == 3) {
                    // For stage 3 the block is the farm's material, as handleResultKey grants it:
                    // cotton farm 0 gives 5 + cityIndex, wool farm 1 gives cityIndex, silk farm 2
                    // gives 10 + cityIndex.
                    drawString("获得" + (itemTable[(ammoCount == 0 ? 5 : ammoCount == 1 ? 0 : 10) + gameState.cityIndex].name) + c + "个", DY + 2, DX + 50, 20);
                }

            }
            drawImagePart(centerX - 17, DX + 152, uiImages[5], 108, 00, 36, 13);  // key info button
        } else {
            final int SS = 40;
            setInkColor(250, 119, 77);
            drawString("★", centerX - 35, DX + 14, 20);
            drawString("★", centerX + 25, DX + 14, 20);
            setInkColor(123, 40, 19);
            drawString("结果", centerX, DX + 14, 17);
            drawString("现在分数", DY + 20, DX + 30, 20);
            // Score weights satisfied customers 5, good ones 1 and each max-combo step 8. For
            // example, 10, 4 and 3 give 50 + 4 + 24 = 78.
            int total = stats.satisfiedCount * 5 + stats.goodCount + stats.maxCombo * 8;
            String ss = total + "分 " + stats.maxCombo + "连击";
            setInkColor(250, 119, 77);
            drawString(ss, DY + 150, DX + 46, 24);
            drawImageClipped(uiImages[12], DY + 17, DX + 62);
            setInkColor(123, 40, 19);
            for (int i = 0; i < 3; i++) {
                drawString((i + 1) + "位", DY + 20, DX + 66 + i * 16, 20);
                // highScores holds three entries per stage, best first, so stage * 3 + i must stay
                // inside scores.
                drawString(config.highScores[stage * 3 + i] + "分", DY + 150, DX + 66 + i * 16, 24);
            }
            // Only the confirm button exists here, so menuIndex 0 draws it highlighted and any
            // other value greys it.
            if (menuIndex == 0) {
                setInkColor(189, 117, 24);
                fillRect(centerX - 14, DX + 155, SS, 20);
                setInkColor(255, 255, 255);
            } else {
                setInkColor(133, 133, 133);
            }
            drawString("确定", centerX - (SS / 4), DX + 155, 20);

        }
    }

    void drawTransport() {
        // Marker offsets are indexed by city, parallel to cityNames.
        int[] markerX = {68, 76, 120, 32, 24};
        int[] markerY = {50, 55, 50, 51, 46};
        int DY = (screenWidth - 166) / 2;
        int DX = (canvasHeight - 147) / 2;
        drawImageClipped(menuImage, DY, DX);

        setInkColor(255, 182, 0);
        drawString(cityNames[menuIndex], centerX, DX + 18, 17);
        int id = tickMod(2);
        drawImageClipped(uiImages[8], centerX - 32 - id, DX + 20);
        drawImageFlipped(uiImages[8], centerX + 25 + id, DX + 20, mirrorHorizontal, 0, 0, 0);
        // Only entries 2 to 4 get a marker. The selected one uses the 7x7 sprite at source x 64,
        // the rest the one at x 57.
        for (int i = 2; i < 5; i++) {
            if (i == menuIndex) {
                drawImagePart(DY + markerX[i], DX + markerY[i], uiImages[9], 64, 0, 7, 7);
            } else {
                drawImagePart(DY + markerX[i], DX + markerY[i], uiImages[9], 57, 0, 7, 7);
            }
        }
        setInkColor(0, 0, 0);

        // Staying in the current city costs nothing; any other city shows the 1000 fare.
        if (gameState.cityIndex == menuIndex) {
            drawString("其他费用：没有", DY + 20, DX + 98, 20);
        } else {
            drawString("机票：1000元", DY + 20, DX + 98, 20);
        }

        drawImagePart(centerX + 34, DX + 119, uiImages[5], 00, 00, 36, 13);  // key info button
        drawImagePart(centerX - 17, DX + 119, uiImages[5], 36, 00, 36, 13);  // key info button
    }

    void paintWorld() {
        byte mapCellAtls[] = saveBuffer;
        // Auto-scroll moves nothing on ticks where elapsedTicks % 3 is 0, and 6 pixels on each
        // axis over every three ticks.
        if (mapLoaded) {
            if (elapsedTicks % 3 == 1) {
                deltaX += 2;
                deltaY += 4;
            } else if (elapsedTicks % 3 == 2) {
                deltaX += 4;
                deltaY += 2;
            }
        }
        // The lower bounds are applied before the upper ones. If the map is smaller than the view,
        // the upper clamp wins and the offset can end up negative.
        if (deltaX < 0) {
            deltaX = 0;
        }
        if (deltaY < 0) {
            deltaY = 0;
        }
        if (deltaX > (mapWidthPx - screenWidth - 1)) {
            deltaX = (mapWidthPx - screenWidth - 1);
        }
        // The vertical limit allows 44 extra pixels because the world view ends 44 pixels above
        // the bottom of the screen; see viewBottom below.
        if (deltaY > (mapHeightPx - canvasHeight + 43)) {
            deltaY = (mapHeightPx - canvasHeight + 43);
        }

        this.cameraX = deltaX + screenWidth - 1;
        this.cameraY = deltaY + canvasHeight - 45;
        // Layer 0 draws 16x16 tiles. fixedX and fixedY shift the grid for partial tiles, for
        // example deltaX 37 gives startX 2 and fixedX 32 - 37 = -5.
        if (cameraSpeed == 0) {
            int startX = deltaX / 16;
            int startY = deltaY / 16;
            int endX = cameraX / 16;
            int endY = cameraY / 16;
            int fixedX = (startX) * 16 - deltaX;
            int fixedY = (startY) * 16 - deltaY;
            for (int fy = startY; fy <= endY; fy++) {
                for (int fx = startX; fx <= endX; fx++) {
                    int toGoX, toGoY;
                    // Map bytes are read unsigned and are one-based. The tile sheet is 8 tiles
                    // wide, so byte 10 gives index 9, column 1 and row 1, and source (16, 16).
                    int nowAtlsIndex = (0xff & mapCellAtls[(fy * mapCols) + fx]) - 1;
                    toGoX = nowAtlsIndex % 8;
                    toGoY = nowAtlsIndex / 8;

                    drawImagePart(fixedX + (fx - startX) * 16,
                            fixedY + (fy - startY) * 16, tileSheet, toGoX * 16, toGoY * 16, 16, 16);
                }
            }
        } else if (cameraSpeed == 1) {
            setInkColor(0, 0, 0);
            fillRect(0, 0, screenWidth, canvasHeight);
        } else if (cameraSpeed == 2) {
            setInkColor(244, 0, 0);
            fillRect(0, 0, screenWidth, canvasHeight);
        }

        // Queue the hero (type 0), the pet (2000), visible actors (below 1000) and
        // layered pickups (1000 + image index), then draw them sorted by depth.
        this.cursor = 0;
        queueEvent(0, 0, gameState.posY);

        if (this.petActor.state > actorAbsent) {
            this.queueEvent(2000, 0, this.petActor.y);
        }
        for (int i = 0; i < actorCount; i++) {
            if (this.actors[i].state != actorAbsent) {
                // Actors are culled by a 16-pixel-wide box around x and a 45-pixel-tall box above
                // their feet at y.
                if (this.actors[i].x + 8 > this.deltaX
                        && this.actors[i].x - 8 < this.cameraX
                        && this.actors[i].y > this.deltaY
                        && this.actors[i].y - 45 < this.cameraY) {
                    // Only kinds 1001 to 1999 yield a type that the draw loop handles as an actor.
                    // A kind of 1000 would be drawn as the hero.
                    queueEvent(this.actors[i].typeId - 1000, i, this.actors[i].y);
                }
            }
        }

        for (int i = 0; i < eventCount; i++) {
            if (this.cells[i].state != actorAbsent) {
                int imageWidth = imageWidth(imageCache[cells[i].cellTileId]);
                int imageHeight = imageHeight(imageCache[cells[i].cellTileId]);
                if (this.cells[i].x + imageWidth >= this.deltaX
                        && this.cells[i].x <= this.cameraX
                        && this.cells[i].y + imageHeight >= this.deltaY
                        && this.cells[i].y <= this.cameraY) {
                    // Layer-0 pickups are drawn at once, underneath everything queued. Layer 1
                    // gets depth 9999 so it sorts above every sprite; other layers sort by their
                    // bottom edge.
                    if (cells[i].layer == 0) {
                        int SX = this.cells[i].x - this.deltaX;
                        int SY = this.cells[i].y - this.deltaY;
                        if (cells[i].frameCount > 1) { //动画
                            int frameWidth = imageWidth / cells[i].frameCount;
                            // Image 98 stores its chosen frame in the cell; other animated pickups
                            // pick a new frame on every paint without storing it.
                            if (cells[i].cellTileId == 98) {
                                cells[i].frame = (short) tickMod(4);
                                drawImagePart(SX, SY, imageCache[cells[i].cellTileId], frameWidth * cells[i].frame, 0, frameWidth, imageHeight);
                            } else {
                                drawImagePart(SX, SY, imageCache[cells[i].cellTileId], frameWidth * nextRandom(cells[i].frameCount), 0, frameWidth, imageHeight);
                            }

                        } else {
                            drawImageClipped(imageCache[cells[i].cellTileId], SX, SY);
                        }

                    } else if (cells[i].layer == 1) {
                        this.queueEvent(1000 + cells[i].cellTileId, i, 9999);
                    } else {
                        this.queueEvent(1000 + cells[i].cellTileId, i, this.cells[i].y + imageHeight);
                    }
                }
            }
        }
        // Bubble sort by depth, lowest first, so higher y is drawn later and appears in front. It
        // swaps only on strictly greater depth, so equal depths keep queue order and the hero,
        // queued first, draws behind ties. The fields are swapped instead of the Effect objects.
        for (int i = 0; i < this.cursor - 1; i++) {
            for (int j = this.cursor - 1; j > i; j--) {
                if (this.effects[j - 1].depth > this.effects[j].depth) {
                    int tmp = this.effects[j - 1].depth;
                    this.effects[j - 1].depth = this.effects[j].depth;
                    this.effects[j].depth = (short) tmp;
                    tmp = this.effects[j - 1].index;
                    this.effects[j - 1].index = this.effects[j].index;
                    this.effects[j].index = (short) tmp;
                    tmp = this.effects[j - 1].kind;
                    this.effects[j - 1].kind = this.effects[j].kind;
                    this.effects[j].kind = (short) tmp;
                }
            }
        }
        for (int i = 0; i < this.cursor; i++) {
            if (this.effects[i].kind == 0) {
                // The hero sheet is 12 frames wide and 45 pixels tall, anchored 11 pixels left of
                // and 41 above hero.x, hero.y.
                int heroX = gameState.posX - deltaX - 11;
                int heroY = gameState.posY - deltaY - 41;
                int singleWidth = imageWidth(heroImage2) / 12;
                // When walking, down and up use columns direction * 2 + frame, so frame must be 0
                // or 1. Left reuses columns 0 to 1 with the mirror transform, and any other
                // direction uses 4 to 5.
                if (gameState.moveState == actorStanding || gameState.moveState == actorWaitingToMeet) {
                    if (gameState.facing == faceRight || gameState.facing == this.faceUp) {
                        drawImagePart(heroX, heroY, heroImage2, (gameState.facing * 2 + gameState.animFrame) * singleWidth, 0, singleWidth, 45);
                    } else if (gameState.facing == this.faceLeft) {
                        drawRegionTransformed(heroX, heroY, heroImage2, gameState.animFrame * singleWidth, 0, singleWidth, 45, this.mirrorHorizontal, 0, 0, 0);
                    } else {
                        drawImagePart(heroX, heroY, heroImage2, (4 + gameState.animFrame) * singleWidth, 0, singleWidth, 45);
                    }
                } else if (gameState.moveState == actorWalking) {
                    if (gameState.facing == faceRight || gameState.facing == this.faceUp) {
                        if (gameState.animFrame == 0) {
                            drawImagePart(heroX, heroY, heroImage2, (gameState.facing * 2) * singleWidth, 0, singleWidth, 45);
                        } else if (gameState.animFrame == 1) {
                            drawImagePart(heroX, heroY, heroImage2, (6 + gameState.facing * 2) * singleWidth, 0, singleWidth, 45);
                        } else if (gameState.animFrame == 2) {
                            drawImagePart(heroX, heroY, heroImage2, (gameState.facing * 2 + 1) * singleWidth, 0, singleWidth, 45);
                        } else {
                            drawImagePart(heroX, heroY, heroImage2, (6 + gameState.facing * 2 + 1) * singleWidth, 0, singleWidth, 45);
                        }
                    } else if (gameState.facing == this.faceLeft) {
                        if (gameState.animFrame == 0) {
                            drawRegionTransformed(heroX, heroY, heroImage2, 0, 0, singleWidth, 45, this.mirrorHorizontal, 0, 0, 0);
                        } else if (gameState.animFrame == 1) {
                            drawRegionTransformed(heroX, heroY, heroImage2, 6 * singleWidth, 0, singleWidth, 45, this.mirrorHorizontal, 0, 0, 0);
                        } else if (gameState.animFrame == 2) {
                            drawRegionTransformed(heroX, heroY, heroImage2, singleWidth, 0, singleWidth, 45, this.mirrorHorizontal, 0, 0, 0);
                        } else {
                            drawRegionTransformed(heroX, heroY, heroImage2, 7 * singleWidth, 0, singleWidth, 45, this.mirrorHorizontal, 0, 0, 0);
                        }
                    } else {
                        if (gameState.animFrame == 0) {
                            drawImagePart(heroX, heroY, heroImage2, 4 * singleWidth, 0, singleWidth, 45);
                        } else if (gameState.animFrame == 1) {
                            drawImagePart(heroX, heroY, heroImage2, 10 * singleWidth, 0, singleWidth, 45);
                        } else if (gameState.animFrame == 2) {
                            drawImagePart(heroX, heroY, heroImage2, 5 * singleWidth, 0, singleWidth, 45);
                        } else {
                            drawImagePart(heroX, heroY, heroImage2, 11 * singleWidth, 0, singleWidth, 45);
                        }
                    }
                }
            } else if (effects[i].kind > 0 && effects[i].kind < 1000) {
                short index = effects[i].index;

                int npcX = actors[index].x - this.deltaX;
                // Kinds of 1100 and above are one static image drawn 10 pixels left of x. Lower
                // kinds use a 16-frame sheet centred on x.
                if (actors[index].typeId >= 1100) {
                    int npcY = actors[index].y - this.deltaY - 45;
                    drawImageClipped(npcImages[index], npcX - 10, npcY);
                } else {
                    int npcY = actors[index].y - this.deltaY - 41;
                    int singleWidth = imageWidth(npcImages[index]) / 16;
                    int imgHeight = imageHeight(npcImages[index]);
                    // Actor walking uses direction * 2 + frame for every direction, with no
                    // mirroring, unlike the hero.
                    if (actors[index].state == actorStanding || actors[index].state == actorWaitingToMeet) {
                        drawImagePart(npcX - singleWidth / 2, npcY,
                                npcImages[index], (actors[index].dir * 2 + actors[index].frame) * singleWidth,
                                0, singleWidth, imgHeight);
                    } else if (actors[index].state == actorWalking) {
                        // Frames 0 and 2 share the stand column; frame 1 and the rest use the idle
                        // columns starting at 8.
                        if (actors[index].frame == 0 || actors[index].frame == 2) {
                            drawImagePart(npcX - singleWidth / 2, npcY,
                                    npcImages[index], (actors[index].dir * 2) * singleWidth,
                                    0, singleWidth, imgHeight);
                        } else if (actors[index].frame == 1) {
                            drawImagePart(npcX - singleWidth / 2, npcY,
                                    npcImages[index], (8 + actors[index].dir * 2) * singleWidth,
                                    0, singleWidth, imgHeight);
                        } else {
                            drawImagePart(npcX - singleWidth / 2, npcY,
                                    npcImages[index], (8 + actors[index].dir * 2 + 1) * singleWidth,
                                    0, singleWidth, imgHeight);
                        }
                    }
                }
            } else if (effects[i].kind == 2000) {
                // Pet frame width comes from spriteWidths by pet.typeId, so typeId must be 0 to 4. The
                // image is drawn centred on x with its bottom at y.
                int imageHeight = imageHeight(petImage);
                int npcX = petActor.x - this.deltaX;
                int npcY = petActor.y - this.deltaY - imageHeight;
                // Pet walking uses columns 0-1 down, 2-3 up, mirrored 0-1 left, and 4-5 for any
                // other direction.
                if (petActor.state == actorStanding) {
                    if (petActor.dir == faceRight) {
                        drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * petActor.frame, 0, spriteWidths[petActor.typeId], imageHeight);
                    } else if (petActor.dir == this.faceUp) {
                        drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * (2 + petActor.frame), 0, spriteWidths[petActor.typeId], imageHeight);
                    } else if (petActor.dir == this.faceLeft) {
                        drawRegionTransformed(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * petActor.frame, 0, spriteWidths[petActor.typeId], imageHeight, this.mirrorHorizontal, 0, 0, 0);
                    } else {
                        drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * (4 + petActor.frame), 0, spriteWidths[petActor.typeId], imageHeight);
                    }
                } else if (petActor.state == actorWalking) {
                    // Pet idle alternates an idle column (6 to 11 by direction) with the matching
                    // stand column. Left mirrors the down columns.
                    if (petActor.dir == faceRight) {
                        if (petActor.frame == 0) {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 6, 0, spriteWidths[petActor.typeId], imageHeight);
                        } else if (petActor.frame == 1) {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, 0, 0, spriteWidths[petActor.typeId], imageHeight);
                        } else if (petActor.frame == 2) {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 7, 0, spriteWidths[petActor.typeId], imageHeight);
                        } else {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId], 0, spriteWidths[petActor.typeId], imageHeight);
                        }
                    } else if (petActor.dir == this.faceUp) {
                        if (petActor.frame == 0) {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 8, 0, spriteWidths[petActor.typeId], imageHeight);
                        } else if (petActor.frame == 1) {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 2, 0, spriteWidths[petActor.typeId], imageHeight);
                        } else if (petActor.frame == 2) {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 9, 0, spriteWidths[petActor.typeId], imageHeight);
                        } else {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 3, 0, spriteWidths[petActor.typeId], imageHeight);
                        }
                    } else if (petActor.dir == this.faceLeft) {
                        if (petActor.frame == 0) {
                            drawRegionTransformed(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 6, 0, spriteWidths[petActor.typeId], imageHeight, this.mirrorHorizontal, 0, 0, 0);
                        } else if (petActor.frame == 1) {
                            drawRegionTransformed(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, 0, 0, spriteWidths[petActor.typeId], imageHeight, this.mirrorHorizontal, 0, 0, 0);
                        } else if (petActor.frame == 2) {
                            drawRegionTransformed(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 7, 0, spriteWidths[petActor.typeId], imageHeight, this.mirrorHorizontal, 0, 0, 0);
                        } else {
                            drawRegionTransformed(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId], 0, spriteWidths[petActor.typeId], imageHeight, this.mirrorHorizontal, 0, 0, 0);
                        }
                    } else {
                        if (petActor.frame == 0) {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 10, 0, spriteWidths[petActor.typeId], imageHeight);
                        } else if (petActor.frame == 1) {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 4, 0, spriteWidths[petActor.typeId], imageHeight);
                        } else if (petActor.frame == 2) {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 11, 0, spriteWidths[petActor.typeId], imageHeight);
                        } else {
                            drawImagePart(npcX - spriteWidths[petActor.typeId] / 2, npcY, petImage, spriteWidths[petActor.typeId] * 5, 0, spriteWidths[petActor.typeId], imageHeight);
                        }
                    }
                }
            } else {
                short index = effects[i].index;

                int npcX = cells[index].x - this.deltaX;
                int npcY = cells[index].y - this.deltaY;
                int imageWidth = imageWidth(imageCache[cells[index].cellTileId]);
                int imageHeight = imageHeight(imageCache[cells[index].cellTileId]);
                // Queued animated pickups pick their frame from tickMod each paint; they never use
                // the stored frame.
                if (cells[index].frameCount > 1) { //动画
                    int frameWidth = imageWidth / cells[index].frameCount;

                    drawImagePart(npcX, npcY,
                            imageCache[cells[index].cellTileId], frameWidth * tickMod(cells[index].frameCount),
                            0, frameWidth, imageHeight);
                } else {
                    drawImageClipped(imageCache[cells[index].cellTileId], npcX, npcY);
                }

            }
        }
        // The HUD is painted last so it covers the world view.
        paintHud();
    }
    void paintHud() {
        if (gameState.mapId < 100 && screenId == SCREEN_TOWN_MAP) {
            drawImagePart(0, 0, uiImages[14], 40, 0, 41, 17);
        }
        if (gameState.eventFlags[7] == 1 && screenId != SCREEN_SCRIPT && screenId != SCREEN_MAP_CHANGE && screenId != SCREEN_FADE_TO_TUTORIAL) {
            drawQuestMarkers();
        }
        // Time of day is stored as gameState.clock. Dividing by 20 gives time units, and alertTick (18)
        // of those make one hour. For example, clock = 4500 gives 225 units, which is hour 12, and the
        // 9 units left over make 30 minutes.
        int hour = gameState.clock / 20 / timeUnitsPerHour;
        // The scrolling warning shows from 22:00 up to 05:00. The same test is repeated for the
        // red flash under the health bar.
        if (hour < 5 || hour >= 22) {
            drawMarquee();
        }
        // The map name banner covers only the first 30 ticks. After that the same band shows
        // message2, but only while selectedIndex is 0 or more.
        if (elapsedTicks < 30L) {
            fillTranslucentRect(0, 30, screenWidth, 20, 127);
            setInkColor(255, 255, 255);
            drawString(mapName, centerX, 33, 17);
        } else if (mapId >= 0) {
            fillTranslucentRect(0, 30, screenWidth, 20, 127);
            setInkColor(255, 255, 255);
            drawString(playerName, centerX, 33, 17);
        }

        int baseX = 0;
        int baseY = canvasHeight - 44;
        drawImageClipped(uiImages[10], baseX, baseY);
        // Level is drawn as two 7 px glyphs from one digit strip, tens then ones. Only values 0 to
        // 99 map to valid glyphs.
        int tens = gameState.heroLevel / 10;
        drawImagePart(baseX + 205, baseY + 6, uiImages[7], tens * 7, 0, 7, 7);
        int ones = gameState.heroLevel % 10;
        drawImagePart(baseX + 212, baseY + 6, uiImages[7], ones * 7, 0, 7, 7);

        // Below 10000 the whole amount is drawn right-aligned at x+208. The 12x12 box then paints
        // over where the upper part would sit. At 10000 and above the value is split: for example
        // 123456 draws 3456 with the fixed-width routine and then 12 to its left.
        if (gameState.money < 10000) {
            drawGroupedNumber(baseX + 208, baseY + 19, gameState.money);
            setInkColor(24, 20, 24);
            fillRect(baseX + 165, baseY + 15, 12, 12);
        } else {
            drawPaddedNumber(baseX + 208, baseY + 19, gameState.money % 10000);
            drawGroupedNumber(baseX + 166, baseY + 19, gameState.money / 10000);
        }
        drawGroupedNumber(baseX + 208, baseY + 34, gameState.goldCoins);

        // The red strip sits under the health bar and is drawn first, so the bar covers it. It
        // shows only on frames where tickMod(2) is 0, so at night it flickers.
        if ((hour < 5 || hour >= 22) && (tickMod(2) == 0)) {
            setInkColor(146, 0, 0);
            fillRect(baseX + 96, baseY + 7, 100, 5);
        }

        if (gameState.health > 0) {
            // The bar is 100 px at full health. Max health is 99 + long_ - long_/3, the same value
            // drawStats prints. For example, long_ = 30 gives a max of 119, and H = 60 gives a
            // width of 50.
            int barWidth =
                    100 * gameState.health / (99 + gameState.stamina - gameState.stamina / 3);
            setInkColor(219, 0, 0);
            fillRect(baseX + 96, baseY + 7, barWidth, 1);
            setInkColor(252, 109, 85);
            fillRect(baseX + 96, baseY + 8, barWidth, 1);
            setInkColor(255, 36, 0);
            fillRect(baseX + 96, baseY + 9, barWidth, 1);
            setInkColor(219, 0, 0);
            fillRect(baseX + 96, baseY + 10, barWidth, 1);
            setInkColor(146, 0, 0);
            fillRect(baseX + 96, baseY + 11, barWidth, 1);
        }

        setInkColor(255, 255, 255);
        drawString(new StringBuffer()
                .append(gameState.month)
                .append("月")
                .append(gameState.day)
                .append("日")
                .toString(), baseX + 68, baseY + 3, 24);

        // This is a 12-hour display. Hour 0 stays 0, and hours 12 and 24 become 12.
        int hour12 = hour % 12;
        if (hour12 == 0 && hour != 0) {
            hour12 = 12;
        }
        // Hour 0 and hours 13 and up take the 17 px glyph at x 89. Hours 1 to 12 take the 18 px
        // glyph at x 71, so noon shares the morning glyph.
        if (hour >= 13 || hour12 == 0) {
            drawImagePart(baseX + 16, baseY + 20, uiImages[9], 89, 0, 17,
                    7);
        } else {
            drawImagePart(baseX + 16, baseY + 20, uiImages[9], 71, 0, 18,
                    7);
        }
        drawImagePart(baseX + 33, baseY + 20, uiImages[9],
                hour12 / 10 * 5, 0, 5, 7);
        drawImagePart(baseX + 38, baseY + 20, uiImages[9],
                hour12 % 10 * 5, 0, 5, 7);
        setInkColor(255, 255, 255);
        fillRect(baseX + 44, baseY + 22, 1, 1);
        fillRect(baseX + 44, baseY + 25, 1, 1);
        // Minutes go in steps of ten. The 18 units left in the hour divided by 3 give the tens
        // digit 0 to 5, and the ones digit is always the 0 glyph drawn next.
        drawImagePart(baseX + 46, baseY + 20, uiImages[9],
                gameState.clock / 20 % timeUnitsPerHour / 3 * 5, 0, 5, 7);
        drawImagePart(baseX + 51, baseY + 20, uiImages[9], 0, 0, 5, 7);
        drawImagePart(baseX + 28, baseY + 34, uiImages[7],
                gameState.cityRatings[gameState.cityIndex] * 7, 0, 7, 7);
        setInkColor(255, 182, 0);
        // gameState.cityIndex indexes both cityNames and gameState.cityRatings, so it must stay within 0 to 4.
        drawString(cityNames[gameState.cityIndex], baseX + 34, baseY + 26, 20);
        if (freezeTicks > 0) {
            drawLevelUpBanner();
        }
        // The top message is drawn last so it covers everything else. Its timer drops by one per
        // paint, so messageTimer counts frames shown.
        if (messageTimer > 0) {
            setInkColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, 30);
            setInkColor(255, 182, 0);
            drawString(message, centerX, 1, 17);
            messageTimer--;
        }
    }

    /**
     * Marquee. The text moves 4 px left on every call and restarts at the right edge after passing
     * x = -300, so it only moves while this is being drawn.
     */
    void drawMarquee() {
        fillTranslucentRect(0, 5, screenWidth, 20, 127);
        setInkColor(255, 255, 0);
        drawString(warningText, creditTop, 8, 20);
        creditTop -= 4;
        if (creditTop < -300) {
            creditTop = screenWidth;
        }
    }

    /**
     * Marks each actor whose long_ equals HERO_ACTION_WALK. Three passes are tried in order, and
     * the first cell that matches wins: cells in state 2 (icon at x 16), then cells in state 0
     * whose unlock flag is set (icon at x 32), then cells in state 1 (icon at x 0). Every pass
     * needs the cell to be in the current city and its do_ prerequisite to be absent or at state 3
     * or more.
     */
    void drawQuestMarkers() {
        int monsterIndex = 0;
        while (monsterIndex < actorCount) {
            if (actors[monsterIndex].state == actorStanding) {
                // Screen position is world position minus the camera offset, raised 45 px above
                // the actor. b % 2 adds a one-pixel bob.
                int monsterX = actors[monsterIndex].x - deltaX;
                int monsterY =
                        actors[monsterIndex].y - deltaY - 45
                                + actors[monsterIndex].frame % 2;
                boolean handled = false;
                int cellIndex = 0;
                while (cellIndex < questCount) {
                    if (gameState.taskStates[cellIndex] != 3
                            && gameState.cityIndex == quests[cellIndex].city
                            && (quests[cellIndex].prerequisite < 0 ||
                            gameState.taskStates[quests[cellIndex].prerequisite] >= 3)
                            && quests[cellIndex].handInNpc == actors[monsterIndex].typeId
                            && gameState.taskStates[cellIndex] == 2) {
                        // The icon counts as visible only above the HUD band, which starts at
                        // baseBagCapacity - 45. Otherwise an edge pointer is drawn instead.
                        if (monsterX + 8 > 0
                                && monsterX - 8 < screenWidth
                                && monsterY > 0
                                && monsterY - 16 < canvasHeight - 45) {
                            drawImagePart(monsterX - 8, monsterY - 16,
                                    uiImages[6], 16, 0, 16, 18);
                        } else if (tickMod(2) != 0) {
                            // If the actor is horizontally on screen, the pointer goes on the top
                            // or bottom edge, with x clamped into 0 to screenWidth - 10. Otherwise
                            // it goes on the left or right edge, with y clamped so it stays above
                            // the HUD.
                            if (monsterX >= 0 && monsterX <= screenWidth) {
                                int px;
                                if (monsterX - 5 < 0) {
                                    px = 0;
                                } else if (monsterX + 5 > screenWidth) {
                                    px = screenWidth - 10;
                                } else {
                                    px = monsterX - 5;
                                }
                                if (monsterY < 0) {
                                    drawImageFlipped(uiImages[8], px - 2, 0, 0,
                                            rotateThreeQuarters, 0, 0);
                                    drawImagePart(px, 8, uiImages[15], 8, 0, 9, 11);
                                } else {
                                    drawImageFlipped(uiImages[8], px,
                                            canvasHeight - 52, 0, rotateQuarter, 0, 0);
                                    drawImagePart(px, canvasHeight - 64,
                                            uiImages[15], 8, 0, 9, 11);
                                }
                            } else {
                                int py;
                                if (monsterY < 0) {
                                    py = 0;
                                } else if (monsterY + 10 > canvasHeight - 45) {
                                    py = canvasHeight - 55;
                                } else {
                                    py = monsterY;
                                }
                                if (monsterX < 0) {
                                    drawImageClipped(uiImages[8], 0, py);
                                    drawImagePart(8, py, uiImages[15],
                                            8, 0, 9, 11);
                                } else {
                                    drawImageFlipped(uiImages[8], screenWidth - 7, py, mirrorHorizontal,
                                            0, 0, 0);
                                    drawImagePart(screenWidth - 17, py, uiImages[15],
                                            8, 0, 9, 11);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    cellIndex++;
                }
                if (!handled) {
                    int k = 0;
                    while (k < questCount) {
                        // The region field picks which gameState.eventFlags flag must be non-zero before a
                        // state-0 cell can be marked. A region outside 1 to 6 needs no flag.
                        if (gameState.taskStates[k] != 3
                                && gameState.cityIndex == quests[k].city
                                && gameState.heroLevel >= quests[k].minLevel
                                && (quests[k].region != 1 || gameState.eventFlags[10] != 0)
                                && (quests[k].region != 2 || gameState.eventFlags[14] != 0)
                                && (quests[k].region != 5 || gameState.eventFlags[17] != 0)
                                && (quests[k].region != 3 || gameState.eventFlags[20] != 0)
                                && (quests[k].region != 4 || gameState.eventFlags[23] != 0)
                                && (quests[k].region != 6 || gameState.eventFlags[26] != 0)
                                && (quests[k].prerequisite < 0 ||
                                gameState.taskStates[quests[k].prerequisite] >= 3)
                                && quests[k].offerNpc == actors[monsterIndex].typeId
                                && gameState.taskStates[k] == 0) {
                            if (monsterX + 8 > 0
                                    && monsterX - 8 < screenWidth
                                    && monsterY > 0
                                    && monsterY - 16 < canvasHeight - 45) {
                                drawImagePart(monsterX - 8, monsterY - 16,
                                        uiImages[6], 32, 0, 16, 18);
                            } else if (tickMod(2) != 0) {
                                if (monsterX >= 0 && monsterX <= screenWidth) {
                                    // Despite its name, this holds the clamped x position of the
                                    // pointer.
                                    int py;
                                    if (monsterX - 5 < 0) {
                                        py = 0;
                                    } else if (monsterX + 5 > screenWidth) {
                                        py = screenWidth - 10;
                                    } else {
                                        py = monsterX - 5;
                                    }
                                    if (monsterY < 0) {
                                        drawImageFlipped(uiImages[8], py - 2, 0, 0,
                                                rotateThreeQuarters, 0, 0);
                                        drawImagePart(py, 8, uiImages[15],
                                                0, 0, 8, 11);
                                    } else {
                                        drawImageFlipped(uiImages[8], py,
                                                canvasHeight - 52, 0, rotateQuarter, 0, 0);
                                        drawImagePart(py, canvasHeight - 64,
                                                uiImages[15], 0, 0, 8, 11);
                                    }
                                } else {
                                    int py;
                                    if (monsterY < 0) {
                                        py = 0;
                                    } else if (monsterY + 10 > canvasHeight - 45) {
                                        py = canvasHeight - 55;
                                    } else {
                                        py = monsterY;
                                    }
                                    if (monsterX < 0) {
                                        drawImageClipped(uiImages[8], 0, py);
                                        drawImagePart(8, py, uiImages[15], 0,
                                                0, 8, 11);
                                    } else {
                                        drawImageFlipped(uiImages[8], screenWidth - 7, py, mirrorHorizontal, 0,
                                                0, 0);
                                        drawImagePart(screenWidth - 17, py,
                                                uiImages[15], 0, 0, 8, 11);
                                    }
                                }
                            }
                            handled = true;
                            break;
                        }
                        k++;
                    }
                }
                // State-1 cells get no edge pointer. Their icon is drawn only when on screen, and
                // this test checks against the full baseBagCapacity rather than stopping at the HUD
                // band.
                if (!handled && monsterX + 8 > 0 && monsterX - 8 < screenWidth
                        && monsterY >= 0 && monsterY - 16 < canvasHeight) {
                    int k = 0;
                    while (k < questCount) {
                        if (gameState.taskStates[k] != 3 &&
                                gameState.cityIndex == quests[k].city
                                && gameState.heroLevel >= quests[k].minLevel
                                && (quests[k].prerequisite < 0 || gameState.taskStates[quests[k].prerequisite] >= 3)
                                && quests[k].handInNpc == actors[monsterIndex].typeId
                                && gameState.taskStates[k] == 1) {
                            drawImagePart(monsterX - 8, monsterY - 16, uiImages[6], 0, 0, 16, 18);
                            break;
                        }
                        k++;
                    }
                }
            }
            monsterIndex++;
        }
    }

    /**
     * Train sequence keyed on freezeTicks in two-tick windows from above 28 down to 1. The
     * background slides in from centerX - 270 to centerX - 120. After that, the strip from
     * levelImages[1] is drawn in growing widths while a 28 px frame from levelImages[2] moves
     * right across it.
     */
    void drawLevelUpBanner() {
        if (freezeTicks > 28) {
            drawImageFlipped(levelImages[0], centerX - 270, screenCenterY - 46, 0,
                    0, introTransition, 192);
        } else if (freezeTicks > 26 && freezeTicks <= 28) {
            drawImageFlipped(levelImages[0], centerX - 170, screenCenterY - 46, 0,
                    0, introTransition, 192);
        } else if (freezeTicks > 24 && freezeTicks <= 26) {
            drawImageFlipped(levelImages[0], centerX - 110, screenCenterY - 46, 0,
                    0, introTransition, 192);
        } else if (freezeTicks > 22 && freezeTicks <= 24) {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageClipped(levelImages[3], centerX - 86, screenCenterY - 36);
            drawImagePart(centerX - 35, screenCenterY - 20, levelImages[1], 0,
                    0, 63, 18);
            drawImagePart(centerX + 28, screenCenterY - 20, levelImages[1], 63,
                    0, 27, 18);
        } else if (freezeTicks > 20 && freezeTicks <= 22) {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageClipped(levelImages[3], centerX - 87, screenCenterY - 36);
            drawImagePart(centerX - 41, screenCenterY - 27, levelImages[2], 0,
                    0, 19, 28);
            drawImagePart(centerX - 22, screenCenterY - 20, levelImages[1], 13,
                    0, 77, 18);
        } else if (freezeTicks > 18 && freezeTicks <= 20) {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageClipped(levelImages[7], centerX - 87, screenCenterY - 36);
            drawImagePart(centerX - 41, screenCenterY - 20, levelImages[1], 0,
                    0, 13, 18);
            drawImagePart(centerX - 28, screenCenterY - 27, levelImages[2], 19,
                    0, 19, 28);
            drawImagePart(centerX - 9, screenCenterY - 20, levelImages[1], 25, 0,
                    65, 18);
        } else if (freezeTicks > 16 && freezeTicks <= 18) {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageClipped(levelImages[4], centerX - 87, screenCenterY - 36);
            drawImagePart(centerX - 41, screenCenterY - 20, levelImages[1], 0,
                    0, 25, 18);
            drawImagePart(centerX - 16, screenCenterY - 27, levelImages[2], 38,
                    0, 20, 28);
            drawImagePart(centerX + 4, screenCenterY - 20, levelImages[1], 38, 0,
                    52, 18);
        } else if (freezeTicks > 14 && freezeTicks <= 16) {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageFlipped(levelImages[3], centerX - 88, screenCenterY - 36, mirrorHorizontal,
                    0, 0, 0);
            drawImagePart(centerX - 41, screenCenterY - 20, levelImages[1], 0,
                    0, 38, 18);
            drawImagePart(centerX - 3, screenCenterY - 27, levelImages[2], 58, 0,
                    19, 28);
            drawImagePart(centerX + 16, screenCenterY - 20, levelImages[1], 50,
                    0, 40, 18);
        } else if (freezeTicks > 12 && freezeTicks <= 14) {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageClipped(levelImages[5], centerX - 85, screenCenterY - 27);
            drawImagePart(centerX - 41, screenCenterY - 20, levelImages[1], 0,
                    0, 50, 18);
            drawImagePart(centerX + 9, screenCenterY - 27, levelImages[2], 77, 0,
                    19, 28);
            drawImagePart(centerX + 28, screenCenterY - 20, levelImages[1], 63,
                    0, 27, 18);
        } else if (freezeTicks > 10 && freezeTicks <= 12) {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageClipped(levelImages[6], centerX - 85, screenCenterY - 62);
            drawImagePart(centerX - 41, screenCenterY - 20, levelImages[1], 0,
                    0, 63, 18);
            drawImagePart(centerX + 22, screenCenterY - 27, levelImages[2], 96,
                    0, 23, 28);
            drawImagePart(centerX + 45, screenCenterY - 20, levelImages[1], 78,
                    0, 12, 18);
        } else if (freezeTicks > 8 && freezeTicks <= 10) {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageClipped(levelImages[7], centerX - 87, screenCenterY - 36);
            drawImagePart(centerX - 41, screenCenterY - 20, levelImages[1], 0,
                    0, 78, 18);
            drawImagePart(centerX + 37, screenCenterY - 27, levelImages[2], 119,
                    0, 18, 28);
        } else if (freezeTicks > 6 && freezeTicks <= 8) {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageFlipped(levelImages[3], centerX - 88, screenCenterY - 36, mirrorHorizontal,
                    0, 0, 0);
            drawImageClipped(levelImages[1], centerX - 41, screenCenterY - 20);
            drawImagePart(centerX + 52, screenCenterY - 27, levelImages[2], 137,
                    0, 14, 28);
        } else {
            drawImageFlipped(levelImages[0], centerX - 120, screenCenterY - 46, 0,
                    0, introTransition, 192);
            drawImageFlipped(levelImages[3], centerX - 88, screenCenterY - 36, mirrorHorizontal,
                    0, 0, 0);
            drawImageClipped(levelImages[1], centerX - 41, screenCenterY - 20);
            drawImagePart(centerX + 52, screenCenterY - 27, levelImages[2], 137,
                    0, 14, 28);
            drawImagePart(centerX + 66, screenCenterY - 27, levelImages[2], 137,
                    0, 14, 28);
        }
    }

    void drawStats(int x, int y) {
        setInkColor(0, 0, 0);
        drawString(jobTitles[gameState.jobRank], (x + 52), (y + 21), 20);
        setInkColor(182, 0, 85);
        drawString(new StringBuffer().append("等级").append(gameState.heroLevel).toString(), (x + 52),
                (y + 37), 20);
        drawTinyNumber(x + 118,(y + 58), gameState.health);
        drawTinyNumberLeft(x +125,(y + 58), 99 + gameState.stamina - gameState.stamina
                / 3);
        // The 73 px health gauge uses the same max-health formula as the HUD bar.
        int gaugeA = 73 * gameState.health / (99 + gameState.stamina - gameState.stamina / 3);
        if (gaugeA > 0) {
            setInkColor(255, 30, 0);
            fillRect((x + 85), (y + 66), gaugeA, 2);
        }
        drawTinyNumber((x +118),(y + 71), gameState.experience);
        // The experience cap grows with level: (level + 3) * level * 40. For example, level 5
        // gives 8 * 5 * 40 = 1600.
        int total = (gameState.heroLevel + 3) * gameState.heroLevel * 40;
        drawTinyNumberLeft(x + 125, (y + 71), total);
        int gaugeB = 73 * gameState.experience / total;
        if (gaugeB > 0) {
            setInkColor(30, 255, 255);
            fillRect(x + 85, y + 79, gaugeB, 2);
        }
        // The highlight moves over a 2-column stat grid, 78 px apart, with 18 px rows. Three
        // stacked rectangles of different widths round off the corners.
        if (panelMode == 1) {
            setInkColor(255, 75, 128);
            fillRect(x + 15 + cursorIndex % 2 * 78, y + 86 + cursorIndex / 2
                    * 18, 62, 15);
            fillRect(x + 13 + cursorIndex % 2 * 78, y + 87 + cursorIndex / 2
                    * 18, 66, 13);
            fillRect(x + 12 + cursorIndex % 2 * 78, y + 89 + cursorIndex / 2
                    * 18, 68, 9);
        }
        setInkColor(0, 0, 0);
        drawString("体力", x + 20, y + 84, 20);
        drawTinyNumber((x + 70),(y + 89), gameState.stamina);
        setInkColor(0, 0, 0);
        drawString("智力", (x + 96),y + 84, 20);
        drawTinyNumber((x + 146),(y + 89), gameState.intelligence);
        setInkColor(0, 0, 0);
        drawString("活力",x + 20, (y + 102), 20);
        drawTinyNumber((x + 70),(y + 107), gameState.vitality);
        setInkColor(0, 0, 0);
        drawString("魅力", (x + 96), (y + 102), 20);
        drawTinyNumber((x + 146),(y + 107), gameState.charm);
        setInkColor(0, 0, 0);
        drawString("耐力", x + 20, y + 120, 20);
        drawTinyNumber(x + 70, y + 125, gameState.endurance);
        setInkColor(0, 0, 0);
        drawString("名声", (x + 96), (y + 120), 20);
        drawTinyNumber((x + 146),(y + 125), gameState.fame);
        setInkColor(0, 0, 0);
        drawString("人气", (x + 20),y + 138, 20);
        drawTinyNumber((x + 70),(y + 143), gameState.popularity);
        if (panelMode == 1) {
            drawString(messageLines[0], centerX, (y + 168), 17);
        }
    }

    void drawInventory(int x, int y) {
        setInkColor(0, 0, 0);
        drawString(formatMoney("", gameState.money), x + 32, y + 18, 20);
        drawString(new StringBuffer().append(gameState.goldCoins).append("金币").toString(), x
                + 32, y + 32, 20);
        drawTinyNumber(x + 137, y + 53, gameState.bagCount);
        // Capacity is v / 20 + barSpacing slots. For example, v = 100 gives 5 + 24 = 29.
        drawTinyNumberLeft(x + 145, y + 53, gameState.endurance / 20 + baseBagCapacity);
        // Empty slot frames are drawn only up to capacity on the current page, at most 18 (a 6x3
        // grid with a 22 px pitch).
        for (int slot = 0; slot < gameState.endurance / 20 + baseBagCapacity - pageOffset && slot < 18; slot++) {
            drawImagePart(x + slot % 6 * 22 + 18, y + slot / 6 * 22 + 63,
                    cursorImage3, 0, 0, 21, 21);
        }
        for (int slot = 0; slot < 18 && slot < gameState.bagCount; slot++) {
            if (gameState.bag[pageOffset + slot].itemId >= 0) {
                int itemId = gameState.bag[pageOffset + slot].itemId;
                drawTile(itemTable[itemId].iconTile, x + slot % 6 * 22 + 18, y
                                + slot / 6 * 22 + 63);
                // Stack counts show only for item ids below 50 and for ids 160 to 170.
                if (itemId < 50 || (itemId >= 160 && itemId <= 170)) {
                    drawTinyNumber(x + slot % 6 * 22 + 37,
                            (y + slot / 6 * 22) + 75,
                            gameState.bag[pageOffset + slot].count);
                }
            }
        }
        // scroll bar thumb position over the whole inventory
        int scrollY =
                (52 * ((pageOffset + cursorIndex) / 6) / ((bagCapacity() - 1) / 6));
        drawImageClipped(frameImage, x + 150, y + 64 + scrollY);
        if (panelMode == 1) {
            int variant = tickMod(2);
            drawImagePart(x + cursorIndex % 6 * 22 + 17, y + cursorIndex
                    / 6 * 22 + 62, cursorImage3, 21 + 21 * variant, 0, 21, 21);
            setInkColor(0, 30, 255);
            int selectedItem = gameState.bag[pageOffset + cursorIndex].itemId;
            System.out.println(new StringBuffer().append("inven.item===")
                    .append(selectedItem).toString());
            drawString(infoLines[2], x + 8, y + 141, 20);
            setInkColor(90, 4, 24);
            // Ids at or above clothingItemStart (180) show infoLines[3] on the right. Ids 171 to 175 show a
            // use count instead, or "永久" once the count is above 50.
            if (selectedItem >= firstClothingItemId) {
                drawString(infoLines[3], x + 160, y + 141, 24);
            } else if (selectedItem >= 171 && selectedItem <= 175) {
                String priceText;
                if (gameState.bag[pageOffset + cursorIndex].count > 50) {
                    priceText = "永久";
                } else {
                    priceText = new StringBuffer()
                            .append(gameState.bag[pageOffset + cursorIndex].count)
                            .append("回")
                            .toString();
                }
                drawString(priceText, x + 160, y + 141, 24);
                setInkColor(0, 0, 0);
                // For ids 171 to 175, only the first two description lines fit under the count.
                for (int line = 0; line < choiceCount; line++) {
                    if (line < 2) {
                        drawString(infoLines[line], x + 8, y + 158 + line * 16,
                                20);
                    }
                }
            }
            // Every id outside 171 to 175, including those at clothingItemStart and above, lists all
            // choiceCount description lines.
            if (selectedItem < 171 || selectedItem > 175) {
                setInkColor(0, 0, 0);
                for (int line = 0; line < choiceCount; line++) {
                    drawString(infoLines[line], x + 8, y + 158 + line * 16, 20);
                }
            }
        } else if (panelMode == 2) {
            // The popup opens at the selected slot. Its x is capped at x + 126 so the 42 px box
            // stays inside the panel.
            int cursorX = x + cursorIndex % 6 * 22 + 26;
            int cursorY = y + cursorIndex / 6 * 22 + 76;
            if (cursorX > x + 126) {
                cursorX = x + 126;
            }
            setInkColor(0, 0, 0);
            fillRect(cursorX, cursorY, 42, 37);
            setInkColor(255, 255, 255);
            fillRect(cursorX + 1, cursorY + 1, 40, 35);
            setInkColor(255, 74, 147);
            // columnIndex picks the highlighted row: 0 is use or equip, 1 is discard.
            fillRect(cursorX + 3, cursorY + 2 + columnIndex * 17, 36, 16);
            fillRect(cursorX + 2, cursorY + 3 + columnIndex * 17, 38, 14);
            if (columnIndex == 0) {
                setInkColor(255, 255, 0);
            } else {
                setInkColor(0, 0, 0);
            }
            // Ids 160 to 169 offer "使用" and ids from 170 up offer "装备". Other ids leave the first
            // row without a label.
            if (gameState.bag[pageOffset + cursorIndex].itemId >= 160
                    && gameState.bag[pageOffset + cursorIndex].itemId < 170) {
                drawString("使用", cursorX + 20, cursorY + 1, 17);
            } else if (gameState.bag[pageOffset + cursorIndex].itemId >= 170) {
                drawString("装备", cursorX + 20, cursorY + 1, 17);
            }
            if (columnIndex == 1) {
                setInkColor(255, 255, 0);
            } else {
                setInkColor(0, 0, 0);
            }
            drawString("丢弃", cursorX + 20, cursorY + 18, 17);
        }
    }
    void drawItemCatalogue(int x, int y) {
        setInkColor(255, 255, 255);
        if (filterValue == 0)
            drawString("\u5168\u4f53", x + 89, y + 17, 17);
        else if (filterValue == 1)
            drawString("\u670d\u88c5\u8f66\u95f4", x + 89, y + 17, 17);
        else if (filterValue == 2)
            drawString("\u4e13\u5356\u5e97", x + 89, y + 17, 17);
        else if (filterValue == 3)
            drawString("\u73e0\u5b9d\u884c", x + 89, y + 17, 17);
        else if (filterValue == 4)
            drawString("\u519c\u573a", x + 89, y + 17, 17);
        else
            drawString("\u516c\u7528", x + 89, y + 17, 17);
        // Grid of 6 columns by 3 rows, with 22x21 px cells. For example, i=7 is column 1, row 1,
        // drawn at (x+37, y+58).
        for (int i = 0; i < 18 && pageOffset + i < cardCount; i++)
            drawTile(itemTable[itemOrder[pageOffset + i]].iconTile,
                    x + i % 6 * 22 + 15, y + i / 6 * 21 + 37);
        // Scroll thumb offset from the cursor's row. For example, pageOffset+cursorIndex=30 is row
        // 5, giving 52*5/19 = 13 px.
        int n = 52 * ((pageOffset + cursorIndex) / 6) / 19;

        drawImageClipped(frameImage, x + 149, y + 36 + n);
        if (panelMode == 1) {
            int m = tickMod(2);

            drawImagePart(x + cursorIndex % 6 * 22 + 14, y + cursorIndex / 6 * 21 + 36,
                    cursorImage3, 21 + 21 * m, 0, 21, 21);
            setInkColor(0, 30, 255);
            drawString(infoLines[2], x + 8, y + 105, 20);
            setInkColor(255, 30, 0);
            drawString(infoLines[3], x + 160, y + 105, 24);
            setInkColor(0, 0, 0);
            for (int k = 0; k < choiceCount; k++)
                drawString(infoLines[k], x + 8, y + 122 + k * 16, 20);
        }
    }

    void drawEquipmentPanel(int x, int y) {
        int b = tickMod(4);
        // heroImage2 is 12 equal frames wide. tickMod(4) picks frame 4, 10 or 5 for 0, 1 or 2; any
        // other result picks frame 11.
        int w = imageWidth(heroImage2) / 12;
        if (b == 0)
            drawImagePart(x + 19, y + 42, heroImage2, w * 4, 0, w, 45);
        else if (b == 1)
            drawImagePart(x + 19, y + 42, heroImage2, w * 10, 0, w, 45);
        else if (b == 2)
            drawImagePart(x + 19, y + 42, heroImage2, w * 5, 0, w, 45);
        else
            drawImagePart(x + 19, y + 42, heroImage2, w * 11, 0, w, 45);
        // The pet is drawn only when equipped[3] holds an id from 171 to 175.
        if (gameState.equipment[3].itemId >= 171
                && gameState.equipment[3].itemId <= 175) {
            int q = 4 + tickMod(2);
            int h = imageHeight(petImage);
            // Frame 4 or 5 of a strip whose cell width depends on player.typeId. The sprite is
            // centred in a 32 px box, so h=24 gives a 4 px drop.
            drawImagePart(x + 21, y + 103 + (32 - h) / 2, petImage,
                    spriteWidths[petActor.typeId] * q, 0, spriteWidths[petActor.typeId], h);
        }
        for (int i = 0; i < 4; i++)
            if (gameState.equipment[i].itemId > 0) {
                int t = gameState.equipment[i].itemId;
                // Slot 3 sits 4 px lower than slots 0 to 2.
                if (i == 3)
                    drawTile(itemTable[t].iconTile, x + 68, y + 34 + i * 25);
                else
                    drawTile(itemTable[t].iconTile, x + 68, y + 30 + i * 25);
            }
        if (panelMode == 0) {
            setInkColor(248, 186, 148);
            for (int j = 0; j < 7; j++) {
                fillRect(x + 100, y + 26 + j * 16, 62, 13);
                fillRect(x + 98, y + 27 + j * 16, 66, 11);
                fillRect(x + 97, y + 29 + j * 16, 68, 7);
            }
            int atkBonus = 0;
            int defBonus = 0;
            int spdBonus = 0;
            // Only the first three slots add bonuses, and only positive bonus values are summed.
            for (int i = 0; i < 3; i++)
                if (gameState.equipment[i].itemId > 0) {
                    int t = gameState.equipment[i].itemId;
                    if (itemTable[t].vitalityBonus > 0)
                        atkBonus += itemTable[t].vitalityBonus;
                    if (itemTable[t].fameBonus > 0)
                        defBonus += itemTable[t].fameBonus;
                    if (itemTable[t].popularityBonus > 0)
                        spdBonus += itemTable[t].popularityBonus;
                }
            // Drawn after the highlight rectangles, so those show only where mapImage is
            // transparent.
            g.drawImage(mapImage, x, y, 0);
            setInkColor(0, 0, 0);
            drawTinyNumberLeft(x + 138 - 7, y + 29, gameState.stamina);
            drawTinyNumberLeft(x + 138 - 7, y + 43 + 2, gameState.intelligence);
            // With a bonus, the base value (total minus bonus) is drawn, then a 7x7 marker, then
            // the bonus. The marker moves 5 px per digit. For example, attack 120 with bonus 15
            // draws 105, then the marker at x+146, then 15 at x+153.
            if (atkBonus > 0) {
                drawTinyNumberLeft(x + 138 - 7, y + 57 + 4,
                        gameState.vitality - atkBonus);
                int power = digitCount(gameState.vitality - atkBonus) * 5;
                drawImagePart(x + 138 + power - 7, y + 57 + 4, uiImages[9],
                        50, 0, 7, 7);
                drawTinyNumberLeft(x + 145 + power - 7, y + 57 + 4, atkBonus);
            } else
                drawTinyNumberLeft(x + 138 - 7, y + 57 + 4, gameState.vitality);
            // Defense and speed are always drawn as totals. defBonus is split from magic and
            // spdBonus from luck.
            drawTinyNumberLeft(x + 138 - 7, y + 71 + 6, gameState.charm);
            drawTinyNumberLeft(x + 138 - 7, y + 85 + 8, gameState.endurance);
            if (defBonus > 0) {
                drawTinyNumberLeft(x + 138 - 7, y + 99 + 10,
                        gameState.fame - defBonus);
                int power = digitCount(gameState.fame - defBonus) * 5;
                drawImagePart(x + 138 + power - 7, y + 99 + 10,
                        uiImages[9], 50, 0, 7, 7);
                drawTinyNumberLeft(x + 145 + power - 7, y + 99 + 10, defBonus);
            } else
                drawTinyNumberLeft(x + 138 - 7, y + 99 + 10, gameState.fame);
            if (spdBonus > 0) {
                drawTinyNumberLeft(x + 138 - 7, y + 113 + 12,
                        gameState.popularity - spdBonus);
                int power = digitCount(gameState.popularity - spdBonus) * 5;
                drawImagePart(x + 138 + power - 7, y + 113 + 12,
                        uiImages[9], 50, 0, 7, 7);
                drawTinyNumberLeft(x + 145 + power - 7, y + 113 + 12, spdBonus);
            } else
                drawTinyNumberLeft(x + 138 - 7, y + 113 + 12, gameState.popularity);
        } else {
            // Ten empty slot frames in 2 columns by 5 rows are drawn first, and item icons are
            // drawn over them.
            for (int i = 0; i < 10; i++)
                drawImagePart(x + i % 2 * 22 + 105, y + i / 2 * 22 + 22,
                        cursorImage3, 0, 0, 21, 21);
            for (int i = 0; i < cardCount && i < 10; i++) {
                int t = itemOrder[pageOffset + i];
                drawTile(itemTable[t].iconTile, x + i % 2 * 22 + 105, y
                        + i / 2 * 22 + 22);
            }
            int q = tickMod(2);
            // Modes 1 and 3 put the cursor on an equipped slot. Other modes put it on the grid at
            // columnIndex.
            if (panelMode == 1 || panelMode == 3) {
                if (cursorIndex == 3)
                    drawImagePart(x + 67, y + 33 + cursorIndex * 25,
                            cursorImage3, 21 + 21 * q, 0, 21, 21);
                else
                    drawImagePart(x + 67, y + 29 + cursorIndex * 25,
                            cursorImage3, 21 + 21 * q, 0, 21, 21);
            } else {
                drawImagePart(x + columnIndex % 2 * 22 + 104, y
                        + columnIndex / 2 * 22 + 21, cursorImage3, 21 + 21 * q,
                        0, 21, 21);
            }
            if ((panelMode == 1 && gameState.equipment[cursorIndex].itemId > 0)
                    || (panelMode == 2 && pageOffset + columnIndex < cardCount)) {
                setInkColor(0, 30, 255);
                drawString(infoLines[2], x + 8, y + 145 - 5, 20);
                setInkColor(255, 30, 0);
                drawString(infoLines[3], x + 160, y + 145 - 5, 24);
                setInkColor(0, 0, 0);
                for (int k = 0; k < choiceCount; k++)
                    if (cursorIndex == 3) {
                        if (k < 2)
                            drawString(infoLines[k], x + 8, y + 161 - 5 + k * 16, 20);
                    } else
                        drawString(infoLines[k], x + 8, y + 161 - 5 + k * 16, 20);
            }
            setInkColor(183, 104, 104);
            fillRect(x + 155, y + 22, 3, 108);
            setInkColor(150, 4, 67);
            fillRect(x + 156, y + 23, 1, 106);
            if (cardCount > 10) {
                // cardCount > 10 keeps the divisor at 5 or more, so it is never zero. For example,
                // with 11 cards, index 10 gives row 5 and 98*5/5 = 98 px.
                int n = 98 * ((pageOffset + columnIndex) / 2)
                        / ((cardCount - 1) / 2);
                drawImageClipped(frameImage, x + 150, y + 23 + n);
            }
        }
    }

    void drawTaskList(int x, int y) {
        String s;
        int c;
        if (panelMode < 2) {
            // The count is drawn from a digit strip with 7 px per digit. For example, 37 draws
            // units 7 (source x 49) at x+125 and tens 3 (source x 21) at x+117.
            if (gameState.taskCount < 10)
                drawImagePart(x + 125, y + 26, uiImages[7], gameState.taskCount * 7, 0, 7, 7);
            else {
                drawImagePart(x + 125, y + 26, uiImages[7], gameState.taskCount % 10 * 7, 0, 7, 7);
                drawImagePart(x + 117, y + 26, uiImages[7], gameState.taskCount / 10 * 7, 0, 7, 7);
            }
            for (int i = 0; i < 9 && i < gameState.taskCount; i++) {
                if (panelMode == 1 && i == cursorIndex)
                    drawImageClipped(backgroundImage, x + 6, y + 35 + cursorIndex * 17);
                // Up to 9 rows of 17 px, starting from pageOffset in customerIds.
                int cell = gameState.taskIds[i + pageOffset];
                // The prefix depends on owner. Any value other than 1 gets the second prefix.
                if (quests[cell].mainOrSide == 1)
                    s = new StringBuffer().append("[\u4e3b]")
                            .append(gameTexts[quests[cell].textId])
                            .toString();
                else
                    s = new StringBuffer().append("[\u652f]")
                            .append(gameTexts[quests[cell].textId])
                            .toString();
                // Finished entries are black, and all others are blue.
                if (gameState.taskStates[cell] == 1)
                    setInkColor(0, 0, 0);
                else
                    setInkColor(0, 30, 255);
                drawString(s, x + 10, y + 34 + i * 17, 20);
            }
            if (gameState.taskCount > 9) {
                // customerCount > 9 keeps the divisor at 9 or more. For example, with 20
                // customers, index 19 gives 138 px.
                int n = 138 * (pageOffset + cursorIndex)
                        / (gameState.taskCount - 1);
                drawImageClipped(frameImage, x + 158, y + 36 + n);
            }
        } else {
            c = gameState.taskIds[cursorIndex + pageOffset];
            setInkColor(0, 30, 255);
            drawString(gameTexts[quests[c].textId], x + 10, y + 10, 20);

            System.out.println(new StringBuffer().append("n").append(c)
                    .toString());
            // Progress is shown only for kinds other than 3, 7 and 10 that have a positive
            // maxValue.
            if (quests[c].kind != 10 && quests[c].kind != 3
                    && quests[c].kind != 7 && quests[c].goal > 0) {
                s = new StringBuffer().append(gameState.taskProgress[c]).append("/")
                        .append(quests[c].goal).toString();
                setInkColor(255, 30, 0);
                drawString(s, x + 164, y + 10, 24);
            }
            setInkColor(0, 0, 0);
            for (int k = 0; k < lineCount; k++)
                drawString(labels2[k], x + 10, y + 26 + k * lineHeight, 20);
            setInkColor(0, 30, 255);
            drawString(menuLabels[7], x + 10, y + 82, 20);
            setInkColor(0, 0, 0);
            drawString(message, x + 10, y + 98, 20);
            setInkColor(0, 30, 255);
            drawString(menuLabels[6], x + 10, y + 114, 20);
            setInkColor(0, 0, 0);
            drawString(new StringBuffer().append(quests[c].moneyReward).append("\u8d44\u91d1")
                    .toString(), x + 10, y + 130, 20);
            drawString(new StringBuffer().append("\u7ecf\u9a8c\u503c: ").append(quests[c].expReward)
                    .toString(), x + 10, y + 146, 20);
            // For kind 9 and above, itemRef is printed as a number. Otherwise a positive itemRef
            // indexes itemTable.
            if (quests[c].kind >= 9)
                drawString(new StringBuffer().append("\u91d1\u5e01: ")
                        .append(quests[c].rewardItemOrCoins).toString(), x + 10,
                        y + 162, 20);
            else if (quests[c].rewardItemOrCoins > 0) {
                setInkColor(0, 30, 255);
                if (quests[c].kind == 6)
                    drawString(new StringBuffer()
                            .append(itemTable[quests[c].rewardItemOrCoins].name)
                            .append("(3\u56de)").toString(), x + 10,
                            y + 162, 20);
                else
                    drawString(itemTable[quests[c].rewardItemOrCoins].name, x + 10,
                            y + 162, 20);
            }
            if (quests[c].kind == 1 || quests[c].kind == 5) {
                short v = quests[c].targetId;
                // Both images are loaded together, but only slot v is checked for null. Anything
                // that clears one slot must also clear the other.
                if (effectImages[v] == null) {
                    effectImages[v] = loadImage("CustomerL", v);
                    effectImages[v + 24] = loadImage("CustomerL", v + 24);
                }
                // The upper image is three frames wide, and only the first frame is drawn.
                int w = imageWidth(effectImages[v]) / 3;
                int h = imageHeight(effectImages[v]);
                drawImagePart(x + 90 + LEVEL_TABLE[v], y + 84, effectImages[v],
                        0, 0, w, h);
                w = imageWidth(effectImages[v + 24]);
                // The lower image sits directly under the upper one and is cropped to 16 px tall.
                drawImagePart(x + 90 + customerNameY[v], y + 84 + h, effectImages[v + 24],
                        0, 0, w, 16);
            }
        }
        if (panelMode == 1)
            drawImagePart(x + 14, y + 193, uiImages[5], 180, 0, 36, 13);
    }

    void drawSystemMenu(int x, int y) {
        if (panelMode == 0) {
            for (int i = 0; i < 7; i++) {
                if (i == cursorIndex) {
                    // A highlighted row is a 12 px left cap, nine 8 px middle tiles from source x
                    // 12, and a right cap drawn with transform PHASE_IDLE.
                    drawImageClipped(uiImages[14], centerX - 50, y + 39 + i * 20);
                    for (int k = 0; k < 9; k++)
                        drawImagePart(centerX - 30 + k * 8, y + 39 + i * 20,
                                uiImages[14], 12, 0, 8, 17);
                    drawRegionTransformed(centerX + 38, y + 39 + i * 20,
                            uiImages[14], 0, 0, 12, 17, mirrorHorizontal, 0, 0, 0);
                    if (i == 0)
                        setInkColor(255, 255, 0);
                    else
                        setInkColor(255, 255, 255);
                    // Row 6 (y+159) takes menuLabels[15] and is redrawn on every pass. It ends in
                    // the colour chosen for i=6.
                    if (i < 6)
                        drawString(menuLabels[i], centerX, y + 39 + i * 20, 17);
                    drawString(menuLabels[15], centerX, y + 39 + 120, 17);
                } else {
                    if (i == 0)
                        setInkColor(255, 32, 0);
                    else
                        setInkColor(0, 0, 0);
                    if (i < 6)
                        drawString(menuLabels[i], centerX, y + 39 + i * 20, 17);
                    drawString(menuLabels[15], centerX, y + 39 + 120, 17);
                }
            }
        } else if (cursorIndex == 0 && panelMode == 2) {
            setInkColor(250, 119, 77);
            drawString("\u2605", centerX - 50, y + 26, 20);
            drawString("\u2605", centerX + 35, y + 26, 20);
            setInkColor(123, 40, 19);
            drawString("\u91d1\u5e01\u5546\u5e97", centerX, y + 25, 17);
            drawImageClipped(uiImages[12], centerX - 65, y + 40);
            // Eight visible option rows with an 18 px pitch, starting at pageOffset.
            for (int i = 0; i < 8; i++) {
                if (i == gridCursor) {
                    drawImagePart(centerX - 80, y + 46 + i * 18, uiImages[14], 0, 0,
                            20, 17);
                    for (int k = 0; k < 9; k++)
                        drawImagePart(centerX - 60 + k * 8, y + 46 + i * 18,
                                uiImages[14], 12, 0, 8, 17);
                    drawRegionTransformed(centerX + 8, y + 46 + i * 18, uiImages[14], 0,
                            0, 12, 17, mirrorHorizontal, 0, 0, 0);
                } else {
                    drawImagePart(centerX - 80, y + 46 + i * 18, uiImages[14],
                            20, 0, 20, 17);
                    for (int k = 0; k < 9; k++)
                        drawImagePart(centerX - 60 + k * 8, y + 46 + i * 18,
                                uiImages[14], 32, 0, 8, 17);
                    drawRegionTransformed(centerX + 8, y + 46 + i * 18, uiImages[14],
                            20, 0, 12, 17, mirrorHorizontal, 0, 0, 0);
                }
                setInkColor(255, 255, 255);

                drawString(shopItems[pageOffset + i].name,
                        centerX - 30, y + 46 + i * 18, 17);
                if (i == gridCursor) {
                    drawImagePart(centerX + 20, y + 46 + i * 18, uiImages[14], 0,
                            0, 20, 17);
                    drawImagePart(centerX + 40, y + 46 + i * 18, uiImages[14], 12,
                            0, 8, 17);
                    drawRegionTransformed(centerX + 48, y + 46 + i * 18, uiImages[14], 0,
                            0, 20, 17, mirrorHorizontal, 0, 0, 0);
                } else {
                    drawImagePart(centerX + 20, y + 46 + i * 18, uiImages[14],
                            20, 0, 20, 17);
                    drawImagePart(centerX + 40, y + 46 + i * 18, uiImages[14],
                            32, 0, 8, 17);
                    drawRegionTransformed(centerX + 48, y + 46 + i * 18, uiImages[14],
                            20, 0, 20, 17, mirrorHorizontal, 0, 0, 0);
                }

                // Appending to "" turns the left value into a string.
                String s = new StringBuffer().append("").append(shopItems[pageOffset + i].price).toString();
                setInkColor(255, 255, 0);
                drawString(s, centerX + 66, y + 48 + i * 18, 24);
            }
            setInkColor(183, 143, 104);
            fillRect(x + 161, y + 46, 3, 143);
            setInkColor(150, 4, 67);
            fillRect(x + 162, y + 47, 1, 141);
            // For example, pageOffset+gridCursor=18 gives 130 px, the bottom of the 143 px track.
            int n = 130 * (pageOffset + gridCursor) / 18;
            drawImageClipped(frameImage, x + 156, y + 47 + n);
        }
    }

    void drawGameMenu() {
        // Centres the 174x210 window. On a 240x320 screen this gives x=33 and y=55.
        int x = (screenWidth - 174) / 2;
        int y = (canvasHeight - 210) / 2;
        drawImageClipped(menuImage, x, y);
        // Any menuIndex outside 0..5 draws only the frame and the key labels.
        if (menuIndex == 0)
            drawStats(x, y);
        else if (menuIndex == 1)
            drawInventory(x, y);
        else if (menuIndex == 2)
            drawItemCatalogue(x, y);
        else if (menuIndex == 3)
            drawEquipmentPanel(x, y);
        else if (menuIndex == 4)
            drawTaskList(x, y);
        else if (menuIndex == 5)
            drawSystemMenu(x, y);
        // Key labels are 36x13 cells of uiImages[5], taken at source x 72 and 36.
        drawImagePart(x + 142, y + 193, uiImages[5], 72, 0, 36, 13);
        drawImagePart(centerX - 17, y + 193, uiImages[5], 36, 0, 36, 13);
    }

    void drawPauseMenu() {
        // Centres a 165x180 box. Only y is used for the rows.
        int y = (canvasHeight - 180) / 2;
        drawImageCentered(uiImages[3]);
        for (int i = 0; i < 5; i++) {
            if (i == menuIndex) {
                drawImageClipped(uiImages[14], centerX - 50, y + 39 + i * 20);
                for (int k = 0; k < 9; k++)
                    drawImagePart(centerX - 30 + k * 8, y + 39 + i * 20,
                            uiImages[14], 12, 0, 8, 17);
                drawRegionTransformed(centerX + 38, y + 39 + i * 20,
                        uiImages[14], 0, 0, 12, 17, mirrorHorizontal, 0, 0, 0);
                setInkColor(255, 255, 0);
                // The five entries use menuLabels 11 to 15.
                drawString(menuLabels[i + 11], centerX, y + 39 + i * 20, 17);
            } else {
                setInkColor(0, 0, 0);
                drawString(menuLabels[i + 11], centerX, y + 39 + i * 20, 17);
            }
        }
        drawImagePart(centerX + 37, y + 145, uiImages[5], 72, 0, 36, 13);
        drawImagePart(centerX - 17, y + 145, uiImages[5], 108, 0, 36, 13);
    }

    // Item icons are 17x17 cells, 15 per sheet.
    void drawTile(int tile, int x, int y) {
        // For example, tile 37 is sheet 2, column 7, source x 119. With 20 sheets, tiles run from
        // 0 to 299.
        int idx2 = tile / 15;
        int xx = tile % 15;
        // The icon is drawn 1 px inset, inside the 21 px slot frame.
        drawImagePart(x + 1, y + 1, itemImages[idx2], xx * 17, 0, 17, 17);
    }

    void drawPurchaseResult() {
        int x = (screenWidth - 165) / 2;
        int y = (canvasHeight - 156) / 2;
        drawImageCentered(uiImages[3]);
        setInkColor(0, 0, 0);
        drawString("\u8d2d\u4e70\u6210\u529f", centerX, y + 40, 17);
        drawImagePart(x + 65, y + 128, uiImages[5], 108, 0, 36, 13);
    }

    void drawNotEnoughGold() {
        int x = (screenWidth - 165) / 2;
        int y = (canvasHeight - 156) / 2;
        drawImageCentered(uiImages[3]);
        setInkColor(0, 0, 0);
        drawString("\u91d1\u5e01\u4e0d\u8db3", centerX, y + 40, 17);
        drawImagePart(x + 65, y + 128, uiImages[5], 108, 0, 36, 13);
    }
    void drawGiftPanel() {
        // Centers the 165x188 gift panel. For example, a 240x320 screen gives (37, 66).
        int panelX = (screenWidth - 165) / 2;
        int panelY = (canvasHeight - 188) / 2;
        drawImageCentered(uiImages[3]);
        if (dialogState >= 0 && dialogState < 3) {
            // Outfit sets: clothes, shoes and bag
            int frame = imageWidth(heroPortrait) / 12;
            // Source x is frame * (4 + tickMod(2)), so a strip 240 wide gives frame 20 and x 80 or
            // beyond.
            drawImagePart(panelX + 20, panelY + 16, heroPortrait, frame * (4 + tickMod(2)), 0, frame, 45);
            setInkColor(140, 64, 240);
            drawString(shopItems[dialogState].name, panelX + 50, panelY + 18, 20);
            setInkColor(0, 0, 0);
            if (helpPage == 1) {
                drawString("要购买吗？", panelX + 50, panelY + 35, 20);
            } else {
                drawString("要送礼物吗？", panelX + 50, panelY + 35, 20);
            }
            setInkColor(123, 40, 19);
            drawString("衣服，皮鞋，包，", panelX + 30, panelY + 66, 20);
            drawString("3种成套物品", panelX + 30, panelY + 82, 20);
        } else if (dialogState >= 3 && dialogState < 5) {
            // Revival item
            drawImagePart(panelX + 22, panelY + 22, heroPortrait, 187, 0, 17, 17);
            setInkColor(140, 64, 240);
            drawString(shopItems[dialogState].name, panelX + 42, panelY + 18, 20);
            setInkColor(0, 0, 0);
            if (helpPage == 1) {
                drawString("要购买吗？", panelX + 42, panelY + 35, 20);
            } else {
                drawString("要送礼物吗?", panelX + 42, panelY + 35, 20);
            }
            setInkColor(123, 40, 19);
            drawString("因体力消耗游戏", panelX + 30, panelY + 66, 20);
            drawString("结束时可以复活", panelX + 30, panelY + 82, 20);
            drawString("一次,要购买吗?", panelX + 30, panelY + 98, 20);
        } else if (dialogState >= 5 && dialogState < 15) {
            // Outfit category: dress thumbnail + move-speed message
            int variant = (dialogState - 5) % 5;
            int h = imageHeight(heroPortrait);
            drawImagePart(panelX + 25, panelY + 20, heroPortrait, spriteWidths[variant] * (4 + tickMod(2)), 0, spriteWidths[variant], h);
            setInkColor(140, 64, 240);
            drawString(shopItems[dialogState].name, panelX + 50, panelY + 18, 20);
            setInkColor(0, 0, 0);
            if (helpPage == 1) {
                drawString("要购买吗?", panelX + 50, panelY + 35, 20);
            } else {
                drawString("要送礼物吗?", panelX + 50, panelY + 35, 20);
            }
            setInkColor(123, 40, 19);
            drawString("增加移动速度", panelX + 30, panelY + 55, 20);
            if (variant == 0) {
                drawString("使用特技时客人", panelX + 30, panelY + 71, 20);
                drawString("在待机值上停止", panelX + 30, panelY + 87, 20);
            } else if (variant == 1) {
                drawString("使用特技时无敌", panelX + 30, panelY + 71, 20);
                drawString("状态", panelX + 30, panelY + 87, 20);
            } else if (variant == 2) {
                drawString("使用特技时产生", panelX + 30, panelY + 71, 20);
                drawString("金币", panelX + 30, panelY + 87, 20);
            } else if (variant == 3) {
                drawString("使用特技时卖出", panelX + 30, panelY + 71, 20);
                drawString("2倍", panelX + 30, panelY + 87, 20);
            } else {
                drawString("使用特技时不会", panelX + 30, panelY + 71, 20);
                drawString("消耗材料物品", panelX + 30, panelY + 87, 20);
            }
        } else if (dialogState >= 15) {
            // Item bundles: centered text list
            setInkColor(140, 64, 240);
            // Read as lcdui anchors, 17 is TOP|HCENTER, so these lines center on centerX. The 20
            // used elsewhere is TOP|LEFT.
            drawString(shopItems[dialogState].name, centerX, panelY + 18, 17);
            setInkColor(0, 0, 0);
            if (helpPage == 1) {
                drawString("要购买吗?", centerX, panelY + 35, 17);
            } else {
                drawString("要送礼物吗?", centerX, panelY + 35, 17);
            }
            setInkColor(123, 40, 19);
            if (dialogState == 15) {
                drawString("维生素饮料(40个)+", centerX, panelY + 55, 17);
                drawString("小黄狗(50回)", centerX, panelY + 71, 17);
            } else if (dialogState == 16) {
                drawString("小黄狗(50回)+", centerX, panelY + 55, 17);
                drawString("小浣熊(50回)+", centerX, panelY + 71, 17);
                drawString("小猫咪(50回)", centerX, panelY + 87, 17);
            } else if (dialogState == 17) {
                drawString("小猫咪(50回)+", centerX, panelY + 55, 17);
                drawString("小熊猫(50回)+", centerX, panelY + 71, 17);
                drawString("小企鹅(50回)", centerX, panelY + 87, 17);
            } else {
                drawString("迷人收藏品+", centerX, panelY + 55, 17);
                drawString("维生素饮料(15个)+", centerX, panelY + 71, 17);
                drawString("小熊猫(50回)", centerX, panelY + 87, 17);
            }
        }
        setInkColor(0, 0, 0);
        // choiceIndex 0 highlights the yes button and 1 highlights no. Any other value leaves both
        // grey.
        if (choiceIndex == 0) {
            setInkColor(189, 117, 24);
            fillRect(centerX - 50, panelY + 153, 40, 16);
            setInkColor(255, 255, 255);
        } else {
            setInkColor(133, 133, 133);
        }
        drawString("是", centerX - 36, panelY + 153, 20);
        if (choiceIndex == 1) {
            setInkColor(189, 117, 24);
            fillRect(centerX + 10, panelY + 153, 40, 16);
            setInkColor(255, 255, 255);
        } else {
            setInkColor(127, 127, 127);
        }
        drawString("否", centerX + 14, panelY + 153, 20);
    }

    void drawPriceDialog() {
        int panelX = (screenWidth - 165) / 2;
        int panelY = (canvasHeight - 188) / 2;
        this.drawImageCentered(uiImages[3]);
        this.drawImageClipped(uiImages[12], panelX + 17, panelY + 34);
        this.setInkColor(250, 119, 77);
        this.drawString("\u2605", centerX - 35, panelY + 16 - 2, 20);
        this.drawString("\u2605", centerX + 25, panelY + 16 - 2, 20);
        this.drawString("\u7ed3\u7b97", centerX, panelY + 16 - 2, 17);
        this.setInkColor(0, 0, 0);
        // The price comes from the same levels entry the gift panel uses for dialogState.
        this.drawString("\u82b1\u8d39 " + shopItems[dialogState].price + "金币", centerX, panelY + 40, 17);
        this.drawString("是否购买？", centerX, panelY + 40 + this.lineHeight, 17);
        if (choiceIndex == 0) {
            this.setInkColor(189, 117, 24);
            this.fillRect(centerX - 50, panelY + 152, 40, 16);
            this.setInkColor(255, 255, 255);
        } else {
            this.setInkColor(133, 133, 133);
        }
        this.drawString("是", centerX - 30, panelY + 152, 17);
        if (choiceIndex == 1) {
            this.setInkColor(189, 117, 24);
            this.fillRect(centerX + 10, panelY + 152, 40, 16);
            this.setInkColor(255, 255, 255);
        } else {
            this.setInkColor(127, 127, 127);
        }
        this.drawString("否", centerX + 30, panelY + 152, 17);
    }

    void drawMinimap() {
        // basement shares the saveBuffer array and is read as mapHeight rows of mapCols bytes. It
        // must hold at least mapCols * mapHeight entries.
        byte[] basement = recordBuffer;
        int panelX = (screenWidth - 174) / 2;
        int panelY = (canvasHeight - 210) / 2;
        this.drawImageClipped(this.menuImage, panelX, panelY);
        this.setInkColor(248, 186, 200);
        // Two overlapping fills, offset by one pixel each way, leave the corners empty to give a
        // rounded tab.
        this.fillRect(panelX + 8, panelY + 19, 50, 16);
        this.fillRect(panelX + 7, panelY + 20, 52, 14);
        this.setInkColor(0, 0, 0);
        this.drawString(this.cityNames2[this.gameState.cityIndex], panelX + 33, panelY + 19, 17);
        this.setInkColor(0, 255, 255);
        this.drawString("评判  等级" + this.gameState.cityRatings[this.gameState.cityIndex], panelX + 60, panelY + 21, 20);
        // The minimap is 2 pixels per cell and centered. For example, 60 columns on a 240-wide
        // screen start at x = 60.
        int offsetX = (screenWidth - mapCols * 2) / 2;
        int offsetY = (canvasHeight - mapHeight * 2) / 2;
        for (int r = 0; r < mapHeight; ++r) {
            for (int c = 0; c < mapCols; ++c) {
                // Positive bytes draw the light color. Zero and negative bytes draw the dark one.
                if (basement[r * mapCols + c] > 0) {
                    this.setInkColor(200, 178, 151);
                } else {
                    this.setInkColor(146, 73, 0);
                }
                this.fillRect(offsetX + c * 2, offsetY + r * 2, 2, 2);
            }
        }
        this.setInkColor(54, 24, 113);
        this.fillRect(centerX - 35, panelY + 174, 70, 17);
        this.setInkColor(221, 231, 255);
        this.fillRect(centerX - 34, panelY + 175, 68, 15);
        for (int i = 0; i < triggerCount; i = i + 1) {
            // Minimap x: minX / 8 + (maxX - minX) / 16 is about the midpoint of
            // minX..maxX divided by 8. For example, minX 160 and maxX 224 give 20 + 4 =
            // 24, which is 192 / 8. Integer division truncates both terms.
            int x = (screenWidth - mapCols * 2) / 2 + triggers[i].minX / 8 + (triggers[i].maxX - triggers[i].minX) / 16;
            // The 12-pixel lift places the 16-pixel-high icon above the trigger point rather than
            // on it.
            int y = (canvasHeight - mapHeight * 2) / 2 + triggers[i].minY / 8 - 12;
            // A positive agility picks the icon by agility (1..8). Otherwise kind 101..103 picks
            // it. Any other combination draws nothing. Icon columns in uiImages[13] are 15 wide
            // but not in agility order, and agility 8 uses column 195.
            if (triggers[i].triggerType > 0) {
                if (triggers[i].triggerType == 1) {
                    this.drawImagePart(x - 7, y, uiImages[13], 0, 0, 15, 16);
                    // Each menuIndex from 0 to 12 belongs to one icon. Only the icon that matches
                    // gets the bobbing marker and its name in the bar at panelY + 174.
                    if (menuIndex == 0) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawString("服装车间", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].triggerType == 2) {
                    this.drawImagePart(x - 7, y, uiImages[13], 15, 0, 15, 16);
                    if (menuIndex == 1) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawString("专卖店", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].triggerType == 3) {
                    this.drawImagePart(x - 7, y, uiImages[13], 30, 0, 15, 16);
                    if (menuIndex == 2) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawString("珠宝行", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].triggerType == 4) {
                    // Inside agility 4, kind 0 uses column 60 and kind 1 uses column 45. Every
                    // other kind falls to column 75.
                    if (triggers[i].destMap == 0) {
                        this.drawImagePart(x - 7, y, uiImages[13], 60, 0, 15, 16);
                        if (menuIndex == 3) {
                            this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                            this.setInkColor(54, 24, 113);
                            this.drawString("棉花农场", centerX, panelY + 174, 17);
                        }
                    } else if (triggers[i].destMap == 1) {
                        this.drawImagePart(x - 7, y, uiImages[13], 45, 0, 15, 16);
                        if (menuIndex == 4) {
                            this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                            this.setInkColor(54, 24, 113);
                            this.drawString("毛料农场", centerX, panelY + 174, 17);
                        }
                    } else {
                        this.drawImagePart(x - 7, y, uiImages[13], 75, 0, 15, 16);
                        if (menuIndex == 5) {
                            this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                            this.setInkColor(54, 24, 113);
                            this.drawString("丝绸农场", centerX, panelY + 174, 17);
                        }
                    }
                } else if (triggers[i].triggerType == 5) {
                    this.drawImagePart(x - 7, y, uiImages[13], 90, 0, 15, 16);
                    if (menuIndex == 6) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawString("时装秀", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].triggerType == 6) {
                    this.drawImagePart(x - 7, y, uiImages[13], 105, 0, 15, 16);
                    if (menuIndex == 7) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawString("时装展", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].triggerType == 7) {
                    this.drawImagePart(x - 7, y, uiImages[13], 120, 0, 15, 16);
                    if (menuIndex == 8) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawString("摄影棚", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].triggerType == 8) {
                    this.drawImagePart(x - 7, y, uiImages[13], 195, 0, 15, 16);
                    if (menuIndex == 9) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawString("机场", centerX, panelY + 174, 17);
                    }
                }
            } else if (triggers[i].destMap == 103) {
                this.drawImagePart(x - 7, y, uiImages[13], 135, 0, 15, 16);
                if (menuIndex == 10) {
                    this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                    this.setInkColor(54, 24, 113);
                    this.drawString("美达时尚", centerX, panelY + 174, 17);
                }
            } else if (triggers[i].destMap == 102) {
                this.drawImagePart(x - 7, y, uiImages[13], 150, 0, 15, 16);
                if (menuIndex == 11) {
                    this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                    this.setInkColor(54, 24, 113);
                    this.drawString("购物中心", centerX, panelY + 174, 17);
                }
            } else if (triggers[i].destMap == 101) {
                this.drawImagePart(x - 7, y, uiImages[13], 165, 0, 15, 16);
                if (menuIndex == 12) {
                    this.drawImageFlipped(uiImages[8], x - 5, y - 7 - tickMod(2), 0, rotateQuarter, 0, 0);
                    this.setInkColor(54, 24, 113);
                    this.drawString("公寓", centerX, panelY + 174, 17);
                }
            }
        }
        // The two arrows shift outward together by tickMod(2), and the right one is drawn
        // mirrored.
        int bobOffset = tickMod(2);
        this.drawImageClipped(this.uiImages[8], centerX - 44 - bobOffset, panelY + 177);
        this.drawImageFlipped(this.uiImages[8], centerX + 37 + bobOffset, panelY + 177, this.mirrorHorizontal, 0, 0, 0);
        // This runs after the loop, so for city 0 it overwrites any label for menuIndex 4 or 5. It
        // also shows a label when no matching trigger was drawn.
        if (this.gameState.cityIndex == 0 && menuIndex == 4) {
            this.setInkColor(54, 24, 113);
            this.drawString("棉花农场", centerX, panelY + 174, 17);
        } else if (this.gameState.cityIndex == 0 && menuIndex == 5) {
            this.setInkColor(54, 24, 113);
            this.drawString("养蚕农场 ", centerX, panelY + 174, 17);
        }
        this.drawImagePart(centerX - 17, panelY + 191, this.uiImages[5], 108, 0, 36, 13);
    }

    void drawShopCounter() {
        int panelX = (screenWidth - 100) / 2;
        int panelY = (canvasHeight - 102) / 2;
        fillTranslucentRect(panelX, panelY, 100, 92, 192);
        setInkColor(106, 60, 22);
        // Two nested outlines draw a two-pixel border.
        drawRectOutline(panelX, panelY, 99, 91);
        drawRectOutline(panelX + 1, panelY + 1, 97, 89);
        fillRect(panelX + 2, panelY + 2, 96, 20);
        setInkColor(156, 133, 67);
        // The same one-pixel inset pair gives the header notched corners.
        fillRect(panelX + 3, panelY + 2, 94, 20);
        fillRect(panelX + 2, panelY + 3, 96, 18);
        setInkColor(255, 255, 255);
        // actionType 0..2 name their categories, and every other value shows the recovery title.
        if (actionType == 0) {
            drawString("卖场用物品", centerX, panelY + 3, 17);
        } else if (actionType == 1) {
            drawString("原材料物品", centerX, panelY + 3, 17);
        } else if (actionType == 2) {
            drawString("名品物品", centerX, panelY + 3, 17);
        } else {
            drawString("恢复物品", centerX, panelY + 3, 17);
        }
        setInkColor(137, 115, 190);
        // Highlight rows are 20 pixels apart, matching the text at 28, 48 and 68. menuIndex 0..2
        // means buy, sell, leave.
        fillRect(panelX + 20, panelY + 28 + menuIndex * 20, 60, 18);
        fillRect(panelX + 19, panelY + 29 + menuIndex * 20, 62, 16);
        setInkColor(255, 255, 255);
        drawString("买", centerX, panelY + 28, 17);
        drawString("卖", centerX, panelY + 48, 17);
        drawString("离开", centerX, panelY + 68, 17);
    }

    void drawItemList() {
        String unitString = "";
        int panelX = (screenWidth - 174) / 2;
        int panelY = (canvasHeight - 210) / 2;
        this.drawImageClipped(this.menuImage, panelX, panelY);
        int labelY = panelY + 16 - 2;
        int infoColumnX = panelX + 89;
        this.setInkColor(255, 255, 255);
        if (menuIndex == 0) {
            this.drawString("购买", infoColumnX, labelY, 17);
        } else {
            this.drawString("贩卖", infoColumnX, labelY, 17);
        }
        // 18 slots per page, in 6 columns by 3 rows. The loop stops early on a short last page.
        for (int i = 0; i < 18 && this.pageOffset + i < this.cardCount; ++i) {
            this.drawTile(this.itemTable[this.itemOrder[this.pageOffset + i]].iconTile, panelX + i % 6 * 22 + 15, panelY + i / 6 * 21 + 37);
            // In sell mode, actionTargets maps a list slot to an owned entry, parallel to
            // itemOrder, so its count can be drawn.
            if (menuIndex == 1) {
                int ownedIdx = this.actionTargets[this.pageOffset + i];
                drawTinyNumber(panelX + i % 6 * 22 + 33, panelY + i / 6 * 22 + 48, this.gameState.bag[ownedIdx].count);
            }
        }
        int cursorBob = tickMod(2);
        // The cursor frame column is 21 + 21 * tickMod(2), so it moves in 21-pixel steps along
        // cursorImage3.
        this.drawImagePart(panelX + cursorIndex % 6 * 22 + 14, panelY + cursorIndex / 6 * 21 + 36, this.cursorImage3, 21 + 21 * cursorBob, 0, 21, 21);
        if (this.cardCount > 18) {
            // Scroll-bar offset across a 52-pixel track, by row. The cardCount > 18 guard keeps
            // the divisor at 3 or more. With 19 cards: (19 - 1) / 6 = 3, so the last item, on row
            // 3, gives 52 * 3 / 3 = 52, the bottom of the track.
            int scrollBarY = 52 * ((pageOffset + cursorIndex) / 6) / ((this.cardCount - 1) / 6);
            drawImageClipped(this.frameImage, panelX + 149, panelY + 36 + scrollBarY);
        }
        // Skips the info block when the cursor sits past the last card of a short page.
        if (pageOffset + cursorIndex < cardCount) {
            int wrapCursor;
            int textY = panelY + 102;
            int lineMargin = panelX + 16;
            this.setInkColor(0, 30, 255);
            // infoLines[2] is left-aligned. infoLines[3] uses anchor 24, read as TOP|RIGHT,
            // against panelX + 155.
            this.drawString(this.infoLines[2], panelX + 14, textY, 20);
            this.setInkColor(90, 0, 24);
            this.drawString(this.infoLines[3], panelX + 155, textY, 24);
            this.setInkColor(0, 0, 0);
            // Draws the first choiceCount infoLines, so choiceCount must not exceed 8.
            for (wrapCursor = 0; wrapCursor < choiceCount; ++wrapCursor) {
                this.drawString(this.infoLines[wrapCursor], lineMargin, panelY + 120 + wrapCursor * this.lineHeight, 20);
            }
            // requiredLevel indexes jobTitles and must be inside that array.
            short reqLevel = this.itemTable[this.itemOrder[this.pageOffset + this.cursorIndex]].requiredLevel;
            String levelLine = "要求职位: " + this.jobTitles[reqLevel];
            if (this.gameState.jobRank < this.itemTable[this.itemOrder[this.pageOffset + this.cursorIndex]].requiredLevel) {
                this.setInkColor(255, 30, 0);
            } else {
                this.setInkColor(0, 0, 0);
            }
            this.drawString(levelLine, lineMargin, panelY + 155, 20);
            String priceLabel;
            if (menuIndex == 0) {
                int totalPrice;
                if (actionType < 2) {
                    int base = itemTable[itemOrder[pageOffset + cursorIndex]].price;
                    String baseStr = this.menuIndex == 0
                        ? formatMoney(unitString, base)
                        : formatMoney(unitString, base / 2);
                    priceLabel = "价格:" + baseStr;
                } else if (menuIndex == 0) {
                    totalPrice = itemTable[itemOrder[pageOffset + cursorIndex]].price;
                    priceLabel = "价格:" + totalPrice + "金币";
                } else {
                    totalPrice = itemTable[itemOrder[pageOffset + cursorIndex]].price / 2;
                    priceLabel = "价格:" + totalPrice + "金币";
                }
            } else {
                int ownedIdx = actionTargets[pageOffset + cursorIndex];
                int qty = gameState.bag[ownedIdx].count;
                // The sell price covers the whole owned stack: unit price times count.
                int totalPrice = itemTable[itemOrder[pageOffset + cursorIndex]].price * qty;
                if (itemOrder[pageOffset + cursorIndex] < firstClothingItemId - 20) {
                    String s = this.menuIndex == 0
                        ? formatMoney(unitString, totalPrice)
                        : formatMoney(unitString, totalPrice / 2);
                    priceLabel = "价格:" + s;
                } else if (menuIndex == 0) {
                    priceLabel = "价格:" + totalPrice + "金币";
                } else {
                    priceLabel = "价格:" + totalPrice / 2 + "金币";
                }
            }
            this.setInkColor(0, 0, 0);
            this.drawString(priceLabel, lineMargin, panelY + 174, 20);
        }
        // uiImages[5] is a strip of 36x13 buttons, and the source x of 36, 72 or 108 picks one.
        this.drawImagePart(panelX + 142, panelY + 191, this.uiImages[5], 72, 0, 36, 13);
        this.drawImagePart(centerX - 17, panelY + 191, this.uiImages[5], 36, 0, 36, 13);
    }
   void drawBuyDialog() {
      String priceText = "";
      // The dialog is 165 px wide and centred horizontally.
      int left = (this.screenWidth - 165) / 2;
      int top = this.screenCenterY - 78;
      this.drawImageCentered(this.uiImages[3]);
      this.setInkColor(0, 0, 0);
      if (this.menuIndex == 0) {
         this.drawString("要购买吗？", left + 16, top + 20, 20);
      } else {
         this.drawString("要贩卖吗？", left + 16, top + 20, 20);
      }

      this.setInkColor(0, 30, 255);
      // itemOrder maps a visible position (page start plus cursor) to an itemTable index, so both
      // must stay within the filled part of itemOrder.
      int item = this.itemOrder[this.pageOffset + this.cursorIndex];
      this.drawTile(this.itemTable[item].iconTile, left + 16, top + 40);
      this.drawString(this.itemTable[item].name, left + 38, top + 43, 20);
      this.setInkColor(0, 0, 0);
      // clothingItemStart is 180, so items below index 160 are priced in money and the rest in points. The
      // same test picks the balance shown and the price format.
      if (item < this.firstClothingItemId - 20) {
         this.drawString("所持金额: ", left + 16, top + 62, 20);
         this.drawString("" + this.gameState.money + "元", left + 90, top + 62, 20);
         this.drawString("所持数量: " + this.countItem(item) + "个", left + 16, top + 78, 20);
         if (this.menuIndex == 0) {
            priceText = this.formatMoney(priceText, this.itemTable[item].price * this.fadeStep);
         } else {
            // Selling halves the total here: price 5 with quantity 3 sells for 15 / 2 = 7. The
            // points branch below halves the unit price first instead, giving 5 / 2 * 3 = 6.
            priceText = this.formatMoney(priceText, this.itemTable[item].price * this.fadeStep / 2);
         }

         this.drawString("价格:" + priceText, left + 16, top + 94, 20);
      } else {
         this.drawString("所有金币: " + this.gameState.goldCoins + "金币", left + 16, top + 62, 20);
         this.drawString("所有数量: " + this.countItem(item) + "个", left + 16, top + 78, 20);
         if (this.menuIndex == 0) {
            priceText = "价格: " + this.itemTable[item].price * this.fadeStep + "金币";
         } else {
            priceText = "价格: " + this.itemTable[item].price / 2 * this.fadeStep + "金币";
         }

         this.drawString(priceText, left + 16, top + 94, 20);
      }

      // The quantity spinner appears only when buying with actionType 1 or 3, or when selling an
      // item below 50 or from 160 to 169. The price is still multiplied by fadeStep in every case.
      if (this.menuIndex == 0 && (this.actionType == 1 || this.actionType == 3) || this.menuIndex == 1 && (item < 50 || item >= this.foodItemStart && item < this.foodItemEnd)) {
         this.drawString("数量:", left + 16, top + 110, 20);
         this.setInkColor(106, 60, 22);
         this.fillRect(left + 60, top + 111, 22, 12);
         this.drawTinyNumber(left + 81, top + 113, this.fadeStep);
         this.drawImageFlipped(this.uiImages[8], left + 83, top + 110, 0, this.rotateThreeQuarters, 0, 0);
         this.drawImageFlipped(this.uiImages[8], left + 83, top + 117, 0, this.rotateQuarter, 0, 0);
      }

      this.drawImagePart(this.centerX + 37, top + 130, this.uiImages[5], 72, 0, 36, 13);
      this.drawImagePart(this.centerX - 15, top + 130, this.uiImages[5], 108, 0, 36, 13);
   }

   void drawStorage() {
      int left = (this.screenWidth - 174) / 2;
      int top = (this.canvasHeight - 210) / 2;
      this.drawImageClipped(this.menuImage, left, top);
      int slot;
      int offset;
      if (this.menuIndex == 0) {
         // Pages hold 24 slots, 6 per row, 22 px across and 21 px down. The second bound stops at
         // status entry 131, so the last page may be partial. Status 0 draws a placeholder and 1
         // draws the icon from itemTable starting at index clothingItemStart (180). Any other value leaves
         // the slot empty.
         for(slot = 0; slot < 24 && slot < 132 - this.pageOffset; ++slot) {
            if (this.gameState.outfitStates[this.pageOffset + slot] == 0) {
               this.drawImagePart(left + 15 + slot % 6 * 22, top + 21 + slot / 6 * 21, this.uiImages[6], 16, 0, 16, 18);
            } else if (this.gameState.outfitStates[this.pageOffset + slot] == 1) {
               this.drawTile(this.itemTable[this.firstClothingItemId + this.pageOffset + slot].iconTile, left + 15 + slot % 6 * 22, top + 20 + slot / 6 * 21);
            }
         }
      } else {
         // Only the first cardCount entries of itemOrder are listed.
         for(slot = 0; slot < 24 && this.pageOffset + slot < this.cardCount; ++slot) {
            this.drawTile(this.itemTable[this.itemOrder[this.pageOffset + slot]].iconTile, left + 15 + slot % 6 * 22, top + 20 + slot / 6 * 21);
         }
      }

      // tickMod(2) picks cursor frame 0 or 1, at source x 21 or 42.
      int blink = this.tickMod(2);
      this.drawImagePart(left + this.cursorIndex % 6 * 22 + 14, top + this.cursorIndex / 6 * 21 + 19, this.cursorImage3, 21 + 21 * blink, 0, 21, 21);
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
         this.drawString(this.infoLines[2], left + 14, top + 108, 20);
      }

      this.setInkColor(109, 0, 0);
      if (this.infoLines[3] != null) {
         // Anchor 24 is TOP|RIGHT in MIDP's Graphics constants, against TOP|LEFT (20) elsewhere,
         // so this text ends at left + 150.
         this.drawString(this.infoLines[3], left + 150, top + 108, 24);
      }

      this.setInkColor(0, 0, 0);

      for(offset = 0; offset < this.choiceCount; ++offset) {
         this.drawString(this.infoLines[offset], left + 16, top + 122 + offset * 16, 20);
      }

      this.drawImagePart(left + 142, top + 192, this.uiImages[5], 72, 0, 36, 13);
      this.drawImagePart(this.centerX - 15, top + 192, this.uiImages[5], 108, 0, 36, 13);
   }

   void drawInnDialog() {
      // Indexed by gameState.cityIndex, so cityIndex must stay within 0..4.
      int[] prices = new int[]{220, 330, 560, 780, 1000};
      int left = (this.screenWidth - 165) / 2;
      int top = this.screenCenterY - 57;
      this.drawImageCentered(this.uiImages[3]);
      this.setInkColor(0, 0, 0);
      this.drawString("要休息吗？ ", left + 24, top + 12, 20);
      this.setInkColor(0, 0, 0);
      this.drawString("价格: " + prices[this.gameState.cityIndex] + "元", left + 16, top + 48, 20);
      // menuIndex 0 highlights 是 and 1 highlights 否. The unselected choice is drawn grey.
      if (this.menuIndex == 0) {
         this.setInkColor(189, 117, 24);
         this.fillRect(this.centerX - 50, top + 78, 40, 16);
         this.setInkColor(255, 255, 255);
      } else {
         this.setInkColor(133, 133, 133);
      }

      this.drawString("是", this.centerX - 36, top + 78, 20);
      if (this.menuIndex == 1) {
         this.setInkColor(189, 117, 24);
         this.fillRect(this.centerX + 10, top + 78, 40, 16);
         this.setInkColor(255, 255, 255);
      } else {
         this.setInkColor(127, 127, 127);
      }

      this.drawString("否", this.centerX + 14, top + 78, 20);
   }

   void drawPromotionDialog() {
      String message = "";
      int left = (this.screenWidth - 165) / 2;
      int top = this.screenCenterY - 57;
      this.drawImageCentered(this.uiImages[3]);
      this.setInkColor(0, 0, 0);
      // Each job step needs five more levels and costs requiredLevel squared times 3/4 in points,
      // truncated. For example, jobIndex 2 needs level 15 and 225 * 3 / 4 = 168 points.
      int requiredLevel = (this.gameState.jobRank + 1) * 5;
      // Job 14 is the last one. jobTitles is read at jobIndex + 1 only below 14, so it needs
      // entries up to index 14.
      if (this.gameState.jobRank == 14) {
         // The first line sits one lineHeight above top so the wrapped message can start at top.
         this.drawString("对不起.", left + 24, top - this.lineHeight, 20);
         this.drawString("不能在升职.", left + 24, top, 20);
      } else if (this.gameState.heroLevel < requiredLevel) {
         this.drawString("对不起.", left + 24, top - this.lineHeight, 20);
         message = "以 " + this.jobTitles[this.gameState.jobRank + 1] + " 升职条件，等级不足";
      } else if (this.gameState.goldCoins < requiredLevel * requiredLevel * 3 / 4) {
         this.drawString("对不起.", left + 24, top - this.lineHeight, 20);
         message = "以 " + this.jobTitles[this.gameState.jobRank + 1] + " 升职条件，金币不足";
      } else {
         message = "完成了" + this.jobTitles[this.gameState.jobRank + 1] + " 升职条件？";
      }

      this.wrapText(message, 170);
      int line;
      // Repeats the three checks above, so the requirement lines appear only when the promotion
      // can go ahead.
      if (this.gameState.jobRank < 14 && this.gameState.heroLevel >= requiredLevel && this.gameState.goldCoins >= requiredLevel * requiredLevel * 3 / 4) {
         for(line = 0; line < this.lineCount; ++line) {
            this.drawString(this.labels2[line], left + 24, top + line * this.lineHeight, 20);
         }

         this.setInkColor(0, 30, 255);
         this.drawString("等级: " + requiredLevel + "级", left + 36, top + 20 + this.lineCount * this.lineHeight, 20);
         this.drawString("金币: " + requiredLevel * requiredLevel * 3 / 4 + "金币", left + 36, top + 50 + this.lineCount * this.lineHeight, 20);
      } else {
         for(line = 0; line < this.lineCount; ++line) {
            this.drawString(this.labels2[line], left + 24, top + line * this.lineHeight, 20);
         }
      }

      this.drawImagePart(left + 75, top + 101, this.uiImages[5], 108, 0, 36, 13);
   }

   void drawWorkshop() {
      this.drawImageInOwnClip(this.backgroundImage2, 0, 0);
      this.drawImageInOwnClip(this.bottomBackground, 0, 160);
      this.drawCustomerPanels();

      int cell;
      // Cells form a 3 by 3 grid, 49 px across and 47 px down. Only the first columnCount of the
      // nine are drawn, so columnCount must not exceed 9.
      for(cell = 0; cell < this.cleanPoints; ++cell) {
         if (this.workStations[cell].slotState == this.SLOT_FREE) {
            // actionDelay2 % 4 < 2 shows the marked element on two ticks of every four, which
            // makes it blink. The same test recurs for each blinkTarget.
            if (this.screenId == SCREEN_TUTORIAL_GARMENT && this.scriptOpcode == this.OP_AWAIT_INTERACTION && this.blinkTarget == 4 && this.actionDelay2 % 4 < 2) {
               this.drawImageArea(52 + cell % 3 * 49, 102 + cell / 3 * 47, this.effectImages2[0], 0, 0, 37, 41, 127);
            }
         } else {
            short cellTile = this.gridTiles[this.formationIndex][this.workStations[cell].lane];
            // Each barImages strip holds four equal frames side by side. Frame 3 is the one drawn
            // for ordinary cells.
            int cellWidth = this.imageWidth(this.barImages[cellTile]) / 4;
            int cellHeight = this.imageHeight(this.barImages[cellTile]);
            if (this.workStations[cell].slotState == this.KIND_M) {
               this.drawImagePart(52 + cell % 3 * 49 + (37 - cellWidth) / 2, 102 + cell / 3 * 47 + 5, this.barImages[cellTile], this.workStations[cell].variant * cellWidth, 0, cellWidth, cellHeight);
            } else if (this.workStations[cell].slotState == this.KIND_N) {
               if (this.workStations[cell].hits == 1) {
                  this.drawRegionTransformed(52 + cell % 3 * 49 + (37 - cellWidth) / 2, 102 + cell / 3 * 47 + 5, this.barImages[cellTile], this.workStations[cell].variant * cellWidth, 0, cellWidth, cellHeight, 0, 0, this.dialogWait2, 0);
               } else if (this.workStations[cell].hits > 1) {
                  this.drawRegionTransformed(52 + cell % 3 * 49 + (37 - cellWidth) / 2, 102 + cell / 3 * 47 + 5, this.barImages[cellTile], this.workStations[cell].variant * cellWidth, 0, cellWidth, cellHeight, 0, 0, this.intMin + this.workStations[cell].variant, 0);
               }
            } else {
               this.drawRegionTransformed(52 + cell % 3 * 49 + (37 - cellWidth) / 2, 102 + cell / 3 * 47 + 5, this.barImages[cellTile], 3 * cellWidth, 0, cellWidth, cellHeight, 0, 0, this.intMax, 0);
            }

            if (this.workStations[cell].slotState == this.KIND_K) {
               // The overlay covers the cell from fillTop down, so it shrinks as cellX grows
               // toward cellMetaD, which must be non-zero. cellX 1 of 4 gives fillTop 10 and a 31
               // px overlay.
               int fillTop = 41 * this.workStations[cell].timer / this.workStations[cell].period;
               this.drawImageArea(52 + cell % 3 * 49, 102 + cell / 3 * 47 + fillTop, this.effectImages2[0], this.workStations[cell].variant * 37, fillTop, 37, 41 - fillTop, 127);
            } else if (this.workStations[cell].slotState == this.KIND_REPAIR && this.workStations[cell].timer % 2 == 0) {
               this.drawImageArea(52 + cell % 3 * 49, 102 + cell / 3 * 47, this.effectImages2[0], this.workStations[cell].variant * 37, 0, 37, 41, 127);
            } else if (this.workStations[cell].slotState == this.KIND_M && this.workStations[cell].timer > 0) {
               this.drawImagePart(54 + cell % 3 * 49, 102 + cell / 3 * 47 + 5, this.spriteSheet[14], this.workStations[cell].timer % 3 * 32, 0, 32, 34);
            } else if (this.workStations[cell].slotState == this.KIND_O) {
               // 20 - (10 - cellX) equals 10 + cellX, so cellX 0 draws 10 px down and cellX 10
               // draws 20 px down.
               this.drawImagePart(54 + cell % 3 * 49, 102 + cell / 3 * 47 + 20 - (10 - this.workStations[cell].timer), this.spriteSheet[4], 123, 0, 41, 13);
            }
         }
      }

      // Used cells get 13 px labels from spriteSheet[0] frames 0..8, and the rest get a filler
      // image.
      for(cell = 0; cell < 9; ++cell) {
         if (cell < this.cleanPoints) {
            this.drawImagePart(45 + cell % 3 * 49, 97 + cell / 3 * 48, this.spriteSheet[0], cell * 13, 0, 13, 13);
         } else {
            this.drawImageClipped(this.effectImages2[1], 52 + cell % 3 * 49, 103 + cell / 3 * 48);
         }
      }

      if (this.screenId == SCREEN_TUTORIAL_GARMENT && this.scriptOpcode == this.OP_AWAIT_INTERACTION && this.blinkTarget == 1) {
         if (this.actionDelay2 % 4 < 2) {
            this.drawImagePart(43, 248, this.spriteSheet[0], 117, 0, 13, 13);
            this.drawImagePart(58, 258, this.spriteSheet[13], 23 * this.bannerFrame, 0, 23, 20);
         }

         if (this.actionDelay2 % 4 == 3) {
            // frameCounter cycles 0, 1, 2, stepping once every four ticks and only while this
            // blink is active. The centre strip frame below also reads it.
            ++this.bannerFrame;
            if (this.bannerFrame > 2) {
               this.bannerFrame = 0;
            }
         }
      } else {
         this.drawImagePart(43, 248, this.spriteSheet[0], 117, 0, 13, 13);
         this.drawImagePart(58, 258, this.spriteSheet[13], 23 * this.bannerFrame, 0, 23, 20);
      }

      // tile is read before selectedIndex2 advances below, so a new value shows from the next
      // paint.
      short tile = this.gridTiles[this.formationIndex][this.selectedIndex2];
      int frameWidth = this.imageWidth(this.barImages[tile]) / 4;
      int frameHeight = this.imageHeight(this.barImages[tile]);
      if (this.screenId == SCREEN_TUTORIAL_GARMENT && this.scriptOpcode == this.OP_AWAIT_INTERACTION && this.blinkTarget == 2) {
         if (this.actionDelay2 % 4 < 2) {
            this.drawImagePart(149, 248, this.spriteSheet[0], 143, 0, 13, 13);
            this.drawRegionTransformed(160 + (34 - frameWidth) / 2, 250, this.barImages[tile], 3 * frameWidth, 0, frameWidth, frameHeight, 0, 0, this.intMax, 0);
         }

         if (this.actionDelay2 % 4 == 3) {
            ++this.selectedIndex2;
            if (this.selectedIndex2 > 2) {
               this.selectedIndex2 = 0;
            }
         }
      } else {
         this.drawImagePart(149, 248, this.spriteSheet[0], 143, 0, 13, 13);
         this.drawRegionTransformed(160 + (34 - frameWidth) / 2, 250, this.barImages[tile], 3 * frameWidth, 0, frameWidth, frameHeight, 0, 0, this.intMax, 0);
      }

      if (this.screenId == SCREEN_TUTORIAL_GARMENT && this.scriptOpcode == this.OP_AWAIT_INTERACTION && this.blinkTarget == 3) {
         if (this.actionDelay2 % 4 < 2) {
            this.drawImagePart(97 + (46 - frameWidth) / 2, 253, this.barImages[tile], this.bannerFrame * frameWidth, 0, frameWidth, frameHeight);
         }
      } else {
         this.drawImagePart(97 + (46 - frameWidth) / 2, 253, this.barImages[tile], this.bannerFrame * frameWidth, 0, frameWidth, frameHeight);
      }

      this.drawHud();
      // The selection menu overlays the battle only for the first 40 ticks.
      if (this.elapsedTicks < 40L) {
         this.drawShiftStartBanner();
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
         if (this.units[unit].action == this.KIND_WARRIOR) {
            this.drawPanelTitle(x - 5, y + 30, this.units[unit].customerKind * 3);
         } else if (this.units[unit].action == this.ACTION_HEAL) {
            this.drawPanelTitle(x - 5, y + 30, this.units[unit].customerKind * 3 + 1);
         } else if (this.units[unit].action == this.ACTION_CHARGE) {
            this.drawPanelTitle(x - 5, y + 30, this.units[unit].customerKind * 3 + 2);
         }
      }

      int slot;
      int barWidth;
      if ((this.actionFlags & 1) != 0) {
         this.drawImageClipped(this.effectImages2[0], 35, 83);
         this.drawImageClipped(this.spriteSheet[3], 42, 133);
         // In mode 1 the bar alternates between an image and a full green bar, chosen by
         // tickMod(2).
         if (this.petActor.powerUpType == 1) {
            if (this.tickMod(2) != 0) {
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
            barWidth = 30 - 30 * this.units[this.actionPhase].wantedCounts[0] / this.units[this.actionPhase].patience;
            if (barWidth > 0) {
               this.setInkColor(255, 30, 0);
               this.fillRect(44, 135, barWidth, 2);
               this.setInkColor(219, 0, 0);
               this.fillRect(44, 137, barWidth, 1);
               this.setInkColor(182, 0, 0);
               this.fillRect(44, 138, barWidth, 1);
            }
         }

         // On screenId 25 with scriptOpcode at OP_AWAIT_INTERACTION, blinkTarget 12 blinks the portrait, 13 the
         // top labels and 14 the lower labels. In other states they are always drawn.
         if (this.screenId != SCREEN_TUTORIAL_BOUTIQUE || this.scriptOpcode != this.OP_AWAIT_INTERACTION || this.blinkTarget != 12 || this.actionDelay2 % 4 <= 1) {
            this.drawIcon(42, 95, this.gridTiles[this.formationIndex][this.units[this.actionPhase].wantedLanes[0]], this.units[this.actionPhase].wantedVariants[0], 36, 36);
         }

         this.drawIcon(90, 99, this.gridTiles[this.formationIndex][0], 0, 36, 36);
         this.drawIcon(129, 99, this.gridTiles[this.formationIndex][1], 0, 36, 36);
         this.drawIcon(167, 99, this.gridTiles[this.formationIndex][2], 0, 36, 36);
         if (this.screenId != SCREEN_TUTORIAL_BOUTIQUE || this.scriptOpcode != this.OP_AWAIT_INTERACTION || this.blinkTarget != 13 || this.actionDelay2 % 4 <= 1) {
            this.drawImagePart(88, 90, this.spriteSheet[0], 0, 0, 13, 13);
            this.drawImagePart(127, 90, this.spriteSheet[0], 13, 0, 13, 13);
            this.drawImagePart(165, 90, this.spriteSheet[0], 26, 0, 13, 13);
         }

         if (this.screenId != SCREEN_TUTORIAL_BOUTIQUE || this.scriptOpcode != this.OP_AWAIT_INTERACTION || this.blinkTarget != 14 || this.actionDelay2 % 4 <= 1) {
            this.drawImagePart(88, 135, this.spriteSheet[0], 39, 0, 13, 13);
            this.drawImagePart(127, 135, this.spriteSheet[0], 52, 0, 13, 13);
            this.drawImagePart(165, 135, this.spriteSheet[0], 65, 0, 13, 13);
         }

         // Highlights are suppressed on screenId 25 while actionFlags is positive, unless scriptOpcode
         // equals KIND_Q.
         if (this.screenId != SCREEN_TUTORIAL_BOUTIQUE || this.actionFlags <= 0 || this.scriptOpcode == this.KIND_Q) {
            // pageOffset 1 highlights the top-row choice. pageOffset 2 keeps that choice marked
            // and animates a second highlight over the lower grid, frameCounter % 3 across and
            // frameCounter / 3 rows of 22 px down.
            if (this.pageOffset == 1 && this.selectedIndex2 >= 0) {
               this.drawImagePart(89 + this.selectedIndex2 * 39, 97, this.effectImages2[4], this.bannerIds[0] * 38, 0, 38, 27);
            } else if (this.pageOffset == 2 && this.bannerFrame >= 0) {
               this.drawImagePart(89 + this.selectedIndex2 * 39, 97, this.effectImages2[4], 0, 0, 38, 27);
               this.drawImagePart(89 + this.bannerFrame % 3 * 39, 131 + this.bannerFrame / 3 * 22, this.effectImages2[4], this.bannerIds[0] * 38, 0, 38, 27);
            }
         }
      }

      if ((this.actionFlags & 2) != 0) {
         x = 35;
         y = 217;
         this.drawImageClipped(this.effectImages2[5], x, y);
         this.drawIcon(x + 7, y + 12, this.gridTiles[this.formationIndex][this.units[this.activeSlot].wantedLanes[0]], this.units[this.activeSlot].wantedVariants[0], 36, 36);
         this.drawImagePart(x + 7, y + 37, this.effectImages2[6], this.units[this.activeSlot].correctAnswers[0] * 16, 0, 16, 16);
         this.drawImageClipped(this.spriteSheet[3], x + 7, y + 53);
         if (this.petActor.powerUpType == 1) {
            if (this.tickMod(2) != 0) {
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
            slot = 30 - 30 * this.units[this.activeSlot].wantedCounts[0] / this.units[this.activeSlot].patience;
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
            this.drawIcon(x + 52 + slot * 39, y + 12, this.gridTiles[this.formationIndex][this.units[this.activeSlot].wantedLanes[0]], this.units[this.activeSlot].wantedVariants[0], 36, 36);
            this.drawImagePart(x + 52 + slot * 39, y + 37, this.effectImages2[6], slot * 16, 0, 16, 16);
            if (this.screenId != SCREEN_TUTORIAL_BOUTIQUE || this.scriptOpcode != this.OP_AWAIT_INTERACTION || this.blinkTarget != 16 || this.actionDelay2 % 4 <= 1) {
               this.drawImagePart(x + 52 + slot * 39, y + 7, this.spriteSheet[0], (slot + 6) * 13, 0, 13, 13);
            }
         }

         if (this.screenId != SCREEN_TUTORIAL_BOUTIQUE || this.actionFlags <= 0 || this.scriptOpcode == this.KIND_Q) {
            if (this.hoverIndex2 >= 0) {
               this.drawImagePart(89 + this.hoverIndex2 * 39, y + 14, this.effectImages2[4], this.bannerIds[0] * 38, 0, 38, 28);
            }
         }
      }

   }
	void drawBoutique() {
		// This is indexed by a unit's apples value, so apples must stay in 0..23.
		int[] iconIndex = { 9, 8, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 7, 5, 11, 13, 14, 15, 10, 12 };
		drawImageInOwnClip(backgroundImage2, 0, 0);
		drawImageInOwnClip(bottomBackground, 0, 160);

		int x, y;
		for (int k = 0; k < 6; k++) {
			// Upper slots form a 3x2 grid, 61 px apart across and 80 px down. For k=4: x=92,
			// y=136. The backing is drawn 2 px above the unit.
			drawImagePart(31 + k % 3 * 61, 56 + k / 3 * 80 - 2, effectImages2[1], k % 2 * 27, 0, 27, 80);
		}

		for (int k = 0; k < 6; k++) {
			x = 31 + k % 3 * 61;
			y = 56 + k / 3 * 80;
			if (actionPhase == k) {
				drawImageClipped(spriteSheet[2], x + 36, y - 22 + blinkTick % 2);
			}
			drawImagePart(x, y, spriteSheet[0], k * 13, 0, 13, 13);

			if (units[k].action != STATE_EMPTY) {
				drawImageOnScreen(iconImages[36], x + 25, y + 66, 192);
				drawCustomerFigure(iconIndex[units[k].customerKind], x + 25, y + 66, -1, -1, units[k].action);

				if (units[k].action == ACTION_SLASH && (units[k].difficulty == DIR_NONE || units[k].difficulty == DIR_UP)) {
					drawImagePart(x + 16, y, spriteSheet[18], tickMod(2) * 51, 0, 51, 18);
				} else if (units[k].action == ACTION_CHARGE) {
					// The bar rises as agility falls. Agility 20 puts it at y+9 and agility 0 puts
					// it at y-11.
					drawImagePart(x + 25, y + 9 - (20 - units[k].stateTimer), spriteSheet[4], 123, 0, 41, 13);
				} else if (units[k].action == ACTION_HEAL) {
					drawImagePart(x + 25, y + 9 - (20 - units[k].stateTimer), spriteSheet[4], 0, 0, 41, 13);
				}
				if (units[k].urgent == 1) {
					drawImagePart(x + 48, y + 2, spriteSheet[21], 11 * tickMod(2), 0, 11, 10);
				}
				if (units[k].customerKind == npcMrsHan || units[k].customerKind == npcAnnie) {
					drawImagePart(x + 14, y + 2, spriteSheet[20], tickMod(3) * 21, 0, 21, 20);
				} else if (units[k].customerKind == npcMrsSun || units[k].customerKind == npcXiaomei) {
					drawImagePart(x + 14, y + 2, spriteSheet[20], 63 + tickMod(3) * 21, 0, 21, 20);
				} else if (units[k].customerKind == npcZhaoJiajia) {
					drawImagePart(x + 14, y + 2, spriteSheet[20], 126 + tickMod(3) * 21, 0, 21, 20);
				} else if (units[k].customerKind == npcRobin) {
					drawImagePart(x + 14, y + 2, spriteSheet[20], 189 + tickMod(3) * 21, 0, 21, 20);
				} else if (units[k].customerKind == menuPrevPage) {
					drawImagePart(x + 14, y + 2, spriteSheet[20], 252 + tickMod(3) * 21, 0, 21, 20);
				}

				// Actions 2 through 5 inclusive all count as attacking states.
				if (units[k].action >= ACTION_ATTACK_MIN && units[k].action <= ACTION_SLASH) {
					if (units[k].difficulty == DIR_NONE) {

						// attackIcon
						drawImageClipped(spriteSheet[1], x, y + 30);
						drawIcon(x, y + 33, gridTiles[formationIndex][units[k].wantedLanes[0]], units[k].wantedVariants[0], 36, 36);

					} else if (units[k].difficulty == DIR_UP) {
						// attackIcon
						drawImageClipped(spriteSheet[1], x, y + 30);
						drawImageClipped(effectImages2[3], x + 4, y + 34);
					}

					drawImageClipped(spriteSheet[3], x + 24, y - 6);

					if (petActor.powerUpType == 1) {
						if (tickMod(2) != 0) {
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
						int hpWidth = 30 - 30 * units[k].wantedCounts[0] / units[k].patience;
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
				drawImagePart(x, 217, effectImages2[2], 60, 0, 60, 77);
				// actionbar
				drawImagePart(x + 12, 227 - (20 - units[k].stateTimer), spriteSheet[4], 82, 0, 41, 13);
			} else {
				drawImagePart(x, 217, effectImages2[2], 0, 0, 60, 77);

				if (units[k].action == ACTION_REST2) {
					// bg slot
					drawImageOnScreen(effectImages2[7], x + 12, 223, 127);
					drawImageClipped(spriteSheet[3], x + 13, 220);
					setInkColor(0xa5, 0xff, 0xff);
					fillRect(x + 15, 222, 30, 4);

					// This bar is driven by agility, not charBranches. Agility 15 of 30 gives 15
					// px. caseBranches must not be 0.
					int hpWidth = 30 - 30 * units[k].stateTimer / units[k].patience;
					if (hpWidth > 0) {
						setInkColor(0x41, 0xbb, 0xfa);
						fillRect(x + 15, 222, hpWidth, 2);
						setInkColor(0x18, 0x61, 0xfa);
						fillRect(x + 15, 224, hpWidth, 1);
						setInkColor(0x41, 0xbb, 0xfa);
						fillRect(x + 15, 225, hpWidth, 1);
					}
				} else if (units[k].action >= ACTION_ATTACK_MIN && units[k].action <= ACTION_SLASH) {
					drawCustomerFigure(iconIndex[units[k].customerKind], x + 12, 287, units[k].wantedLanes[0], units[k].wantedVariants[0], units[k].action);

					if (units[k].difficulty == DIR_DOWN3) {
						// attackIcon
						drawImageClipped(spriteSheet[1], x, 252);
						drawIcon(x + 2, 256, gridTiles[formationIndex][units[k].wantedLanes[0]], units[k].wantedVariants[0], 36, 36);

						drawImagePart(x + 2, 270, effectImages2[6], units[k].correctAnswers[0] * 16, 0, 16, 16);
					}

					drawImageClipped(spriteSheet[3], x + 13, 220);

					if (petActor.powerUpType == 1) {
						if (tickMod(2) != 0) {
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
						int hpWidth = 30 - 30 * units[k].wantedCounts[0] / units[k].patience;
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
					drawCustomerFigure(iconIndex[units[k].customerKind], x + 12, 287, units[k].wantedLanes[0], units[k].wantedVariants[0], ACTION_SLASH);

					// actionbar
					drawImagePart(x + 12, 227 - (20 - units[k].stateTimer), spriteSheet[4], 123, 0, 41, 13);
				} else if (units[k].action == ACTION_HEAL) {
					// unit img
					drawCustomerFigure(iconIndex[units[k].customerKind], x + 12, 287, units[k].wantedLanes[0], units[k].wantedVariants[0], ACTION_HEAL);

					// actionbar
					drawImagePart(x + 12, 227 - (20 - units[k].stateTimer), spriteSheet[4], 0, 0, 41, 13);
				} else if (units[k].action != STATE_EMPTY) {
					// bg slot
					drawImageOnScreen(effectImages2[7], x + 12, 223, 127);
				}
			}
			drawImagePart(x, 217, spriteSheet[0], k * 13, 0, 13, 13);
		}

		drawHud();
		drawStatusPanel();

		// This is drawn last so the menu sits on top, and only during the first 40 ticks.
		if (elapsedTicks < 40) {
			drawShiftStartBanner();
		}
	}

	void drawJewelry() {

		drawImageInOwnClip(backgroundImage2, 0, 0);
		drawImageInOwnClip(bottomBackground, 0, 160);

		int x;
		int y;

		drawCustomerPanels();
		if (cleanPoints > 1) {
			drawImageClipped(effectImages2[10], 36, 171);
		}
		if (cleanPoints > 2) {
			drawImageClipped(effectImages2[10], 155, 171);
		}

		for (int k = 0; k < 3; k++) {
			// panels
			drawImagePart(40 + k * 60, 86, effectImages2[11], 0, 0, 34, 17);
		}

		for (int k = 0; k < maxGemDrops; k++) {
			if (missiles[k].state == KIND_K || missiles[k].state == KIND_J) {
				// More copies appear as formationSize grows, each 4 px further left. Size 3 draws
				// three copies, size 2 draws two, and any other size draws one.
				if (fashionPoints == 3) {
					drawImagePart(missiles[k].position - 16, 87 + missiles[k].dropOffset, effectImages2[1], missiles[k].lane * 16, 0, 16, 15);
				}
				if (fashionPoints >= 2) {
					drawImagePart(missiles[k].position - 12, 87 + missiles[k].dropOffset, effectImages2[1], missiles[k].lane * 16, 0, 16, 15);
				}
				drawImagePart(missiles[k].position - 8, 87 + missiles[k].dropOffset, effectImages2[1], missiles[k].lane * 16, 0, 16, 15);
			}
		}

		for (int k = 0; k < 3; k++) {
			if (cooldowns[k] > 0) {
				drawImageClipped(effectImages2[13], 40 + k * 60, 100);
				drawImageClipped(effectImages2[13], 71 + k * 60, 100);
				drawImageArea(40 + k * 60, 86, effectImages2[11], 34 + k * 34, 0, 34, 17, 127);
			} else {
				drawImageClipped(effectImages2[12], 39 + k * 60, 100);
				drawImageArea(40 + k * 60, 86, effectImages2[11], 34 + k * 34, 0, 34, 17, 127);
			}
		}

		// stock
		for (int k = 0; k < 3; k++) {
			// A stock of 10 or more and a stock of 3..9 use different art. A stock of 0..2 gets
			// none, but the digits are always drawn.
			if (stock[k] >= 10) {
				drawImagePart(34 + k * 60, 114, effectImages2[8], k * 46, 0, 46, 39);
			} else if (stock[k] < 10 && stock[k] > 2) {
				drawImagePart(34 + k * 60, 114, effectImages2[7], k * 46, 0, 46, 39);
			}

			drawSmallNumber(76 + k * 60, 140, stock[k]);

			// blinks while this slot is being highlighted
			if (screenId != SCREEN_TUTORIAL_JEWELRY || scriptOpcode != OP_AWAIT_INTERACTION || blinkTarget != 17 || actionDelay2 % 4 <= 1) {
				// The icon is hidden when actionDelay2 % 4 is 2 or 3, so it is off for half of
				// each four-step cycle.
				drawImagePart(28 + k * 60, 114, spriteSheet[0], k * 13, 0, 13, 13);
			}

			if (bannerIds[k] > 0) {
				// bannerIds 4 sits at y 114 and each step lower raises it 1 px, so 1 gives y 111.
				drawImagePart(36 + k * 60, 114 - (4 - bannerIds[k]), spriteSheet[4], 82, 0, 41, 13);
			}

		}

		for (int k = 0; k < 3; k++) {
			// Column 1 is always shown. Column 0 needs columnCount of at least 2 and column 2
			// needs at least 3. The same rule is repeated in the loops below.
			if ((k == 0 && cleanPoints < 2) || (k == 2 && cleanPoints < 3)) {
				continue;
			}

			if (screenId == SCREEN_TUTORIAL_JEWELRY && scriptOpcode == OP_AWAIT_INTERACTION && blinkTarget == 18) {
				drawImagePart(46 + k * 60, 160, effectImages2[3], workStations[k].lane * 28, 0, 28, 29);
				if (actionDelay2 % 4 < 2) {
					drawImagePart(28 + k * 60, 160, spriteSheet[0], (k + 3) * 13, 0, 13, 13);
				}
				// This changes game state inside painting, cycling lane through 0, 1, 2. The cycle
				// speed therefore depends on how often this scene is painted.
				if (actionDelay2 % 4 == 3) {
					workStations[k].lane++;
					if (workStations[k].lane > 2) {
						workStations[k].lane = 0;
					}
				}
			} else {
				drawImagePart(46 + k * 60, 160, effectImages2[3], workStations[k].lane * 28, 0, 28, 29);
				drawImagePart(28 + k * 60, 160, spriteSheet[0], (k + 3) * 13, 0, 13, 13);
			}
		}

		for (int k = 0; k < 2 && cleanPoints > 1; k++) {
			// The stacks are 12 px steps upward: two in column 0, one in column 1, three in column
			// 2.
			drawImagePart(78, 192 - 12 * k, effectImages2[0], workStations[0].lane % 3 * 11, 0, 11, 12);
		}
		for (int k = 0; k < 1; k++) {
			drawImagePart(138, 192 - 12 * k, effectImages2[0], workStations[1].lane % 3 * 11, 0, 11, 12);
		}
		for (int k = 0; k < 3 && cleanPoints > 2; k++) {
			drawImagePart(198, 192 - 12 * k, effectImages2[0], workStations[2].lane % 3 * 11, 0, 11, 12);
		}

		for (int k = 0; k < 3; k++) {
			if (k == 0 && cleanPoints < 2) {
				drawImageClipped(effectImages2[9], 36, 227);
			} else if (k == 2 && cleanPoints < 3) {
				drawImageClipped(effectImages2[9], 156, 227);
			} else {
				if (screenId != SCREEN_TUTORIAL_JEWELRY || scriptOpcode != OP_AWAIT_INTERACTION || blinkTarget != 19 || actionDelay2 % 4 <= 1) {
					drawImagePart(28 + k * 60, 230, spriteSheet[0], (k + 6) * 13, 0, 13, 13);
				}

				// The bottom cells use workStations indices 3..5. Indices 0..2 belong to the middle row
				// above.
				if (workStations[k + 3].slotState != SLOT_FREE) {
					x = 42 + k * 60;
					y = 237;
					if (workStations[k + 3].slotState == KIND_O) {
						// timer must stay in 0..6. Timer 6 shows frame 0, and timer 0 shows the
						// last frame at x offset 210.
						drawImagePart(x - 3, y - 3, effectImages2[6], (6 - workStations[k + 3].timer) * 35, 0, 35, 35);
					} else {
						drawImagePart(x, y, effectImages2[3], workStations[k + 3].lane * 28, 0, 28, 29);

						if (workStations[k + 3].slotState == KIND_K || workStations[k + 3].slotState == KIND_REPAIR) {
							// Steam values 0 and 1 draw puff frames 0 and 1 only. Values 2 and 3
							// add overlay frame 0 or 1 and hold the puff on frame 2.
							int steam = workStations[k + 3].timer % 4;
							if (steam >= 2) {
								drawImagePart(x, y, effectImages2[5], 26 * (steam - 2), 0, 26, 30);
								drawImagePart(x + 20 - 10, y - 10, effectImages2[4], 52, 0, 26, 24);
							} else {
								drawImagePart(x + 20 - 10, y - 10, effectImages2[4], 26 * steam, 0, 26, 24);
							}

							y = 237;
							if (workStations[k + 3].slotState == KIND_K) {

								drawImagePart(x + 38, y, spriteSheet[22], 0, 0, 7, 32);

								// state must not be 0. Timer 3 of 12 gives 28-7 = 21 px, drawn
								// upward from y+30 so the bar shrinks from the top.
								final int boomWidth = 28 - 28 * workStations[k + 3].timer / workStations[k + 3].period;
								setInkColor(0xff, 0x1e, 0);
								fillRect(x + 40, y + 30 - boomWidth, 3, boomWidth);

							} else {
								drawImagePart(x + 38, y, spriteSheet[22], 7 * (workStations[k + 3].timer % 2), 0, 7, 32);

								setInkColor(0xff, 0x1e, 0);
								fillRect(x + 40, y + 2, 3, 28);
							}
						}
					}
				}
			}
		}

		drawHud();

		if (elapsedTicks < 40) {
			drawShiftStartBanner();
		}

	}
  void drawFarm() {
    drawImageInOwnClip(backgroundImage2, 0, 0);
    drawImageInOwnClip(bottomBackground, 0, 160);
    drawCustomerPanels();
    for (int i = 0; i < 3; i++) {
      int x = 40 + 60 * i;

      int y = 100;
      drawImageClipped(numberImages[2], x, y);
      // Blinks while it is the highlighted target.
      if ((this.screenId != SCREEN_TUTORIAL_FARM) || (this.scriptOpcode != STATE_EVENT)
          || (this.blinkTarget != 21)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImagePart(x - 13, y - 5, this.spriteSheet[0], i * 13, 0, 13, 13);
      }

      x = 42 + 60 * i;

      y = 154;
      if (this.workStations[i].slotState == KIND_I) {
        // The timer picks one of five 46-pixel frames, capped at the last. For example, timer 100
        // gives 100 / 40 = 2, so the source x is 92.
        int sec = min(4, this.workStations[i].timer / 40);
        if (this.ammoCount == 0) {
          drawImagePart(x, y + 28, this.numberImages[7], sec * 46, 0, 46, 17);
        }
      }
      if ((this.workStations[i].slotState == KIND_K) || (this.workStations[i].slotState == KIND_I)) {
        // Frame 10 picks row 8 or 9 at random. Other frames are 1-based, so frame n reads the
        // 42-pixel row n - 1.
        if (this.workStations[i].hits == 10) {
          int u = tickMod(2);
          drawImagePart(x, y, this.numberImages[0], 0, (8 + u) * 42, 47, 42);
        } else {
          drawImagePart(x, y, this.numberImages[0], 0, (this.workStations[i].hits - 1) * 42, 47, 42);
        }
      } else if (this.workStations[i].slotState == KIND_P) {
        if (tickMod(2) == 0) {
          drawImageArea(x, y, this.numberImages[0], 0, (this.workStations[i].hits - 1) * 42, 47, 42,
              127);
        }
      } else if (this.workStations[i].slotState == KIND_J) {
        if ((this.ammoCount == 0) || (this.ammoCount == 1)) {
          // While the timer counts down from 20 to 16, sec runs from 0 to 4 (timer 19 gives source
          // x 47). At 15 and 14 the last frame (x 188) is held and drawn through drawImageBounded.
          if (this.workStations[i].timer > 15) {
            int sec = 20 - this.workStations[i].timer;
            drawImagePart(x, y, this.numberImages[1], sec * 47, 0, 47, 42);
          } else if ((this.workStations[i].timer > 13) && (this.workStations[i].timer <= 15)) {
            drawImageArea(x, y, this.numberImages[1], 188, 0, 47, 42, 127);
          }
        } else {
          // In this branch the animation is one step shorter: timer 20 to 17 shows frames 0 to 3,
          // and timer 16 and 15 hold frame 3 (x 141).
          if (this.workStations[i].timer > 16) {
            int sec = 20 - this.workStations[i].timer;
            drawImagePart(x, y, this.numberImages[1], sec * 47, 0, 47, 42);
          } else if ((this.workStations[i].timer > 14) && (this.workStations[i].timer <= 16)) {
            drawImageArea(x, y, this.numberImages[1], 141, 0, 47, 42, 127);
          }
          if (this.workStations[i].timer == 18) {
            drawImagePart(x + 6, y - 6, this.numberImages[4], 0, 0, 36, 41);
          } else if (this.workStations[i].timer == 17) {
            drawImagePart(x + 6, y - 21, this.numberImages[4], 36, 0, 36, 41);
          } else if ((this.workStations[i].timer > 12) && (this.workStations[i].timer < 17)) {
            // For timer 16 down to 13, sec runs from 1 to 4. The sprite moves 4 pixels up and left
            // per step, alternates between its two 36-pixel frames, and the last argument falls
            // from 223 to 127.
            int sec = 17 - this.workStations[i].timer;
            drawImageArea(x + 6 - (sec * 4), y - 21 - (sec * 4), this.numberImages[4], (sec % 2)
                * 36, 0, 36, 41, 255 - (sec * 32));
          }
        }
      }
      if ((this.workStations[i].slotState == KIND_I)) {
        int sec = min(4, this.workStations[i].timer / 40);
        if (this.ammoCount == 1) {
          drawImagePart(x - 20, y + 28, this.numberImages[8], sec * 30, 0, 30, 27);
        } else if (this.ammoCount == 2) {
          drawImagePart(x - 10, y + 28, this.numberImages[10], sec * 34, 0, 34, 18);
        }
      }
      if ((this.screenId != SCREEN_TUTORIAL_FARM) || (this.scriptOpcode != STATE_EVENT)
          || (this.blinkTarget != 22)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImagePart(x - 13, y - 5, this.spriteSheet[0], (i + 3) * 13, 0, 13, 13);
      }
    }
    if (this.actionSide == 0) {
      if (this.ammoCount == 0) {
        int x = 42 + 60 * this.actionPhase;

        int y = 154;
        if (this.activeSlot == 4) {
          drawImageClipped(this.numberImages[4], x + 12, y);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.numberImages[5], x, y);
        } else if ((this.activeSlot == 2) || (this.activeSlot == 1)) {
          drawImageClipped(this.numberImages[6], x, y);
        }
      } else if (this.ammoCount == 1) {
        int x = 22 + 60 * this.actionPhase;

        int y = 100;
        if (this.activeSlot == 4) {
          drawImageClipped(this.numberImages[4], x, y + 5);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.numberImages[5], x, y + 25);
        } else if (this.activeSlot == 2) {
          drawImageClipped(this.numberImages[6], x, y + 45);
        } else if (this.activeSlot == 1) {
          drawImageClipped(this.numberImages[7], x, y + 65);
        }
      } else if (this.ammoCount == 2) {
        int x = 22 + 60 * this.actionPhase;

        int y = 100;
        if (this.activeSlot == 4) {
          drawImageClipped(this.numberImages[6], x, y + 5);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.numberImages[7], x, y + 25);
        } else if (this.activeSlot == 2) {
          drawImageClipped(this.numberImages[8], x, y + 45);
        } else if (this.activeSlot == 1) {
          drawImageClipped(this.numberImages[9], x, y + 65);
        }
      }
    } else if (this.actionSide == 1) {
      if (this.ammoCount == 0) {
        int x = 64 + 60 * this.actionPhase;

        int y = 150;
        if (this.activeSlot == 4) {
          drawImageClipped(this.numberImages[8], x, y);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.numberImages[9], x - 2, y + 2);
        } else if (this.activeSlot == 2) {
          drawImageClipped(this.numberImages[8], x, y);
          drawImageClipped(this.numberImages[10], x, y + 20);
        } else if (this.activeSlot == 1) {
          drawImageClipped(this.numberImages[8], x, y);
          drawImageClipped(this.numberImages[10], x, y + 40);
        }
      } else if (this.ammoCount == 1) {
        int x = 64 + 60 * this.actionPhase;

        int y = 150;
        if (this.activeSlot == 4) {
          drawImageClipped(this.numberImages[9], x, y);
        } else if (this.activeSlot == 3) {
          drawImageClipped(this.numberImages[10], x - 2, y + 2);
        } else if (this.activeSlot == 2) {
          drawImageClipped(this.numberImages[9], x - 4, y + 4);
          drawImageClipped(this.numberImages[3], x, y + 20);
        } else if (this.activeSlot == 1) {
          drawImageClipped(this.numberImages[9], x - 4, y + 4);
          drawImageClipped(this.numberImages[3], x, y + 40);
        }
      } else if (this.ammoCount == 2) {
        int x = 54 + 60 * this.actionPhase;
        int y = 150;
        if (this.activeSlot == 4) {
          drawImagePart(x, y, this.numberImages[5], 0, 0, 43, 39);
        } else if (this.activeSlot == 3) {
          drawImagePart(x, y, this.numberImages[5], 43, 0, 43, 39);
        } else if (this.activeSlot == 2) {
          drawImagePart(x, y, this.numberImages[5], 86, 0, 43, 39);
        } else if (this.activeSlot == 1) {
          drawImagePart(x, y, this.numberImages[5], 129, 0, 43, 39);
        }
      }
    }
    // The energy gauge is hidden only when screen 27, OP_AWAIT_INTERACTION and blinkTarget 23 all hold
    // and actionDelay2 % 4 is 2 or 3. It therefore flashes on a four-tick cycle.
    if ((this.screenId != SCREEN_TUTORIAL_FARM) || (this.scriptOpcode != STATE_EVENT)
        || (this.blinkTarget != 23)
        || ((this.actionDelay2 % 4) <= 1)) {
      drawImagePart(36, 221, this.effectImages2[1], this.ammoCount * 22, 0, 22, 23);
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
      drawImagePart(50 + (i * 54), 254, this.effectImages2[3], i * 30, 0, 30, 30);
      // ammoCount (0 to 2) selects the 19-pixel frame. The same indexing appears wherever
      // ammoCount multiplies a source x.
      drawImagePart(45 + (i * 54), 263, this.effectImages2[4], this.ammoCount * 19, 0, 19, 20);
      drawSmallNumber(70 + (i * 54), 273, this.stock[i]);
      drawImagePart(81 + (i * 54), 253, this.spriteSheet[22], 0, 0, 7, 32);
      // The cooldown bar grows upward from y 283, at most 28 pixels when cooldowns[i] equals
      // bonus. For example, 10 * 28 / 40 = 7. bonus must not be zero.
      int h = this.cooldowns[i] * 28 / this.skillPoints;
      if (h > 0) {
        setInkColor(255, 30, 0);
        fillRect(83 + (i * 54), 283 - h, 3, h);
      }
      if ((this.screenId != SCREEN_TUTORIAL_FARM) || (this.scriptOpcode != STATE_EVENT)
          || (this.blinkTarget != 24)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImagePart(42 + (i * 54), 246, this.spriteSheet[0], (i + 6) * 13, 0, 13, 13);
      }
    }
    drawHud();
    // The selection menu is painted last, over the HUD, and only during the first 40 ticks.
    if (this.elapsedTicks < 40L) {
      drawShiftStartBanner();
    }

  }

  void drawFashionShow() {
    // Maps a unit's icon index to the image used from iconImages.
    int[] iconMap = {
        0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9, 11, 5, 10, 7, 8, 2
    };
    drawImageInOwnClip(this.backgroundImage2, 0, 0);
    drawImageInOwnClip(this.bottomBackground, 0, 160);
    // 3 rows x 3 columns of units, drawn from the last slot to the first.
    for (int col = 8; col >= 0; col--) {
      if (this.units[col].action != this.STATE_EMPTY) {
        int cellX = 31 + (col % 3) * 61;
        int cellY = 64 - (col / 3) * 30;
        drawImageOnScreen(this.iconImages[36], cellX + 25, cellY + 66, 192);
        drawImageClipped(this.iconImages[34], cellX + 28, cellY + 49);
        drawImageClipped(this.iconImages[33], cellX + 26, cellY + 35);
        if ((this.units[col].action == this.ACTION_ATTACK_MIN)
            || (this.units[col].action == this.ACTION_HEAL)
            || (this.units[col].action == this.KIND_F)) {
          drawImagePart(cellX + 29, cellY + 9, this.iconImages[32], 25, 0, 25, 26);
        } else if (this.units[col].action == this.KIND_C) {
          drawImagePart(cellX + 29, cellY + 9, this.iconImages[32], 0, 0, 25, 26);
        } else {
          drawImagePart(cellX + 29, cellY + 9, this.iconImages[32], 50, 0, 25, 26);
        }
        // The mapped icon also indexes badgeOffsetsX and badgeOffsetsY, which nudge each icon into
        // place.
        int icon = iconMap[this.units[col].customerKind];
        drawImageClipped(this.iconImages[icon], cellX + 26 + this.badgeOffsetsX[icon], (cellY
                + 9) + this.badgeOffsetsY[icon]);
        if (this.units[col].urgent == 1) {
          int u = tickMod(2);
          drawImagePart(cellX + 48, cellY + 2, this.spriteSheet[21], u * 11, 0, 11, 10);
        }

        drawImageClipped(this.spriteSheet[1], cellX, cellY + 30);
        int r = this.formationIndex;
        // slots[0] must be 0 to 2. It picks one of the three tiles in the current formation row.
        drawIcon(cellX, cellY + 34, this.gridTiles[r][this.units[col].wantedLanes[0]],
            this.units[col].wantedVariants[0], 36, 36);
        
        if (this.units[col].action == this.ACTION_SLASH) {
          int u = tickMod(2);
            drawImagePart(cellX + 16, cellY + 9, this.spriteSheet[18], u * 51, 0, 51, 18);
        } else if (this.units[col].action == this.ACTION_CHARGE) {
          // The timer counts down from 20, so the label rises one pixel per tick. For example,
          // timer 15 draws it 5 pixels above cellY + 9.
          drawImagePart(cellX + 25, cellY + 9 - (20 - this.units[col].stateTimer), this.spriteSheet[4],
              123, 0, 41, 13);
        } else if (this.units[col].action == this.ACTION_HEAL) {
          drawImagePart(cellX + 25, cellY + 9 - (20 - this.units[col].stateTimer), this.spriteSheet[4],
              0, 0, 41, 13);
        }
          
       
        drawImageClipped(this.spriteSheet[3], cellX + 24, cellY - 6);
        // In mode 1 the health bar is replaced by a flicker between a sprite and a green fill.
        if (this.petActor.powerUpType == 1) {
          int u = tickMod(2);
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
          int hp = 30 - (30 * this.units[col].wantedCounts[0] / this.units[col].patience);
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
      // On screen 28 these markers flash like the ones in drawFarm, keyed by blinkTarget 25
      // to 28.
      if ((this.screenId != SCREEN_TUTORIAL_SHOW) || (this.scriptOpcode != STATE_EVENT)
          || (this.blinkTarget != 25)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImagePart(x, y, this.spriteSheet[0], k * 13, 0, 13, 13);
      }
    }
    for (int k = 0; k < 3; k++) {
      int x = 30 + (k * 61);

      int y = 232;
      if ((this.screenId != SCREEN_TUTORIAL_SHOW) || (this.scriptOpcode != STATE_EVENT)
          || (this.blinkTarget != 28)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImagePart(x, y, this.spriteSheet[0], 78 + (k * 13), 0, 13, 13);
      }
    }
    
    // Enemy slots use only the column from their index. The vertical position comes from offsetY,
    // so up to 30 enemies can share the three columns.
    for (int col = 29; col >= 0; col--) {
      if (this.enemies[col].state != this.SLOT_FREE) {

        int cellX = 31 + (col % 3) * 61;
        int cellY = 74 + this.enemies[col].draws;
        drawImageOnScreen(this.iconImages[36], cellX + 25, cellY + 66, 192);
        // KIND_K enemies get an animated base: 20-pixel frames chosen by animIndex.
        if (this.enemies[col].state == KIND_K) {
          drawImagePart(cellX + 30, cellY + 49, this.iconImages[35], this.enemies[col].losses
              * 20, 0, 20, 25);
        } else {
          drawImageClipped(this.iconImages[34], cellX + 28, cellY + 49);
        }
        drawImageClipped(this.iconImages[33], cellX + 26, cellY + 35);
        if ((this.enemies[col].state == KIND_O) || (this.enemies[col].state == KIND_N)) {
          drawImagePart(cellX + 29, cellY + 9, this.iconImages[32], 50, 0, 25, 26);
        } else {
          drawImagePart(cellX + 29, cellY + 9, this.iconImages[32], 25, 0, 25, 26);
        }

        int icon = iconMap[this.enemies[col].customerKind];
        drawImageClipped(this.iconImages[icon], cellX + 26 + this.badgeOffsetsX[icon], (cellY
                + 9) + this.badgeOffsetsY[icon]);
        if (this.enemies[col].urgent == 1) {
          int u = tickMod(2);
          drawImagePart(cellX + 48, cellY + 2, this.spriteSheet[21], u * 11, 0, 11, 10);
        }

        int x = this.enemies[col].goodCount;
        int add = this.enemies[col].perfectCount;
        // The per-tile dropX and dropY offsets shift the frame so that each tile lines up with the
        // badge.
        drawIcon(cellX + 25 + this.dropX[this.gridTiles[this.formationIndex][x]], (cellY
                + 9) + this.dropY[this.gridTiles[this.formationIndex][x]],
            this.gridTiles[this.formationIndex][x], add, 0, 0);
        if (this.enemies[col].state == KIND_L) {
          drawImagePart(cellX + 25, cellY + 9 - (20 - this.enemies[col].niceCount), this.spriteSheet[4], 0,
              0, 41, 13);
        } else if (this.enemies[col].state == KIND_M) {
          drawImagePart(cellX + 25, cellY + 9 - (20 - this.enemies[col].niceCount), this.spriteSheet[4], 41,
              0, 41, 13);
        } else if (this.enemies[col].state == KIND_N) {
          drawImagePart(cellX + 25, cellY + 9 - (20 - this.enemies[col].niceCount), this.spriteSheet[4], 82,
              0, 41, 13);
        } else if (this.enemies[col].state == KIND_O) {
          drawImagePart(cellX + 25, cellY + 9 - (20 - this.enemies[col].niceCount), this.spriteSheet[4], 123,
              0, 41, 13);
        }

      }
    }
    // This detail panel shows the unit at actionPhase, so actionPhase must be a valid index into
    // units (0 to 8).
    if (this.actionFlags == 1) {
      drawImageClipped(this.effectImages2[0], 35, 83);
      drawImageClipped(this.spriteSheet[3], 42, 133);
      if (this.petActor.powerUpType == 1) {
        int u = tickMod(2);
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
        int hp = 30 - (30 * this.units[this.actionPhase].wantedCounts[0] / this.units[this.actionPhase].patience);
        if (hp > 0) {
          setInkColor(255, 30, 0);
          fillRect(44, 135, hp, 2);
          setInkColor(255, 30, 0);
          fillRect(44, 137, hp, 1);
          setInkColor(255, 30, 0);
          fillRect(44, 138, hp, 1);
        }
      }

      drawIcon(42, 95, this.gridTiles[this.formationIndex][this.units[this.actionPhase].wantedLanes[0]],
          this.units[this.actionPhase].wantedVariants[0], 36, 36);
      // These are the three tiles of the current formation row, drawn at rest (frame 0).
      drawIcon(90, 99, this.gridTiles[this.formationIndex][0], 0, 36, 36);
      drawIcon(129, 99, this.gridTiles[this.formationIndex][1], 0, 36, 36);
      drawIcon(167, 99, this.gridTiles[this.formationIndex][2], 0, 36, 36);
      if ((this.screenId != SCREEN_TUTORIAL_SHOW) || (this.scriptOpcode != STATE_EVENT)
          || (this.blinkTarget != 26)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImagePart(88, 90, this.spriteSheet[0], 0, 0, 13, 13);
        drawImagePart(127, 90, this.spriteSheet[0], 13, 0, 13, 13);
        drawImagePart(165, 90, this.spriteSheet[0], 26, 0, 13, 13);
      }
      if ((this.screenId != SCREEN_TUTORIAL_SHOW) || (this.scriptOpcode != STATE_EVENT)
          || (this.blinkTarget != 27)
          || ((this.actionDelay2 % 4) <= 1)) {
        drawImagePart(88, 135, this.spriteSheet[0], 39, 0, 13, 13);
        drawImagePart(127, 135, this.spriteSheet[0], 52, 0, 13, 13);
        drawImagePart(165, 135, this.spriteSheet[0], 65, 0, 13, 13);
      }
      // Highlights are drawn off screen 28, when actionFlags is not positive, or when scriptOpcode
      // equals KIND_Q.
      if ((this.screenId != SCREEN_TUTORIAL_SHOW) || (this.actionFlags <= 0) || (this.scriptOpcode == this.npcHaruko)) {
        if (this.pageOffset == 1) {
          if (this.selectedIndex2 >= 0) {
            drawImagePart(89 + this.selectedIndex2 * 39, 97, this.effectImages2[1],
                this.bannerIds[0] * 38, 0, 38, 27);
          }
        } else if (this.pageOffset == 2) {
          if (this.bannerFrame >= 0) {
            drawImagePart(89 + this.selectedIndex2 * 39, 97, this.effectImages2[1], 0, 0, 38,
                27);
            // bannerFrame runs across three columns and then down rows 22 pixels apart. For
            // example, 4 gives column 1 (x 128), row 1 (y 153).
            drawImagePart(89 + (this.bannerFrame % 3) * 39, 131 + (this.bannerFrame / 3)
                * 22, this.effectImages2[1], this.bannerIds[0] * 38, 0, 38, 27);
          }
        }
      }
    }
    drawHud();
    if (this.elapsedTicks < 40L) {
      drawShiftStartBanner();
    }

  }
	void drawExhibition(){
		// The map is indexed by enemies[i].sprite, which must be 0 to 23. Its result indexes
		// iconImages and the offset tables.
		int[] spriteMap = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9, 11, 5, 10, 7, 8, 2 };
		drawImageInOwnClip(backgroundImage2, 0, 0);
		drawImageInOwnClip(bottomBackground, 0, 160);
		
		for(int i = 0; i < 9; i++){
			// The nine slots form a 3x3 grid with 65 px columns and 98 px rows. For example, i = 4
			// gives (85, 113). enemies[0..8] must be non-null.
			int ox = 20 + (i % 3) * 65;
			int oy = 15 + (i / 3) * 98;
			// the slot number blinks while this slot is the target
			if(screenId != SCREEN_TUTORIAL_EXHIBITION || scriptOpcode != OP_AWAIT_INTERACTION || blinkTarget != 20 || actionDelay2 % 4 <= 1)
				drawImagePart(ox, oy + 10, spriteSheet[0], 13 * i, 0, 13, 13);
			if(enemies[i].state != SLOT_FREE)
			{
				drawImageOnScreen( iconImages[36], ox + 25, oy + 66, 192);
				drawImageClipped( iconImages[34], ox + 28, oy + 49);
				drawImageClipped( iconImages[33], ox + 26, oy + 35);
				// KIND_O takes the second 25 px frame, at x = 50, of the same strip.
				if(enemies[i].state == KIND_O){
					drawImagePart( ox + 29, oy + 9, iconImages[32], 50, 0, 25, 26);
				}else{
					drawImagePart( ox + 29, oy + 9, iconImages[32], 0, 0, 25, 26);
				}
				
				int sprite = spriteMap[enemies[i].customerKind];
				drawImageClipped(iconImages[sprite], ox + 26 + badgeOffsetsX[sprite], oy + 9 + badgeOffsetsY[sprite]);

				if(enemies[i].urgent == 1)
					drawImagePart( ox + 48, oy - 2, spriteSheet[21], 11 * tickMod(2), 0, 11, 10);
				if(enemies[i].state == KIND_TIMER){
					int frameX = 0;
					// Once current is 20 or less, the frame flips between the first and second 7
					// px frames by tickMod(2).
					if(enemies[i].niceCount <= 20) frameX = tickMod(2) * 7;
					drawImagePart( ox + 54, oy + 9, spriteSheet[22], frameX, 0, 7, 32);
					// Mode 1 replaces the fill gauge with a flashing sprite that alternates with
					// three green stripes.
					if(petActor.powerUpType == 1){
						if(tickMod(2) != 0)
							drawImageClipped(spriteSheet[16], ox + 53, oy + 8);
						else{
							setInkColor(182, 255, 170); fillRect(ox + 56, oy + 11, 1, 28);
							setInkColor(0, 248, 47); fillRect(ox + 57, oy + 11, 1, 28);
							setInkColor(0, 182, 170); fillRect(ox + 58, oy + 11, 1, 28);
						}
					}else{
						// Gauge is 28 px tall and fills from the bottom up, so capacity must be
						// nonzero. For example, current 10 and capacity 40 give 28*10/40 = 7 px,
						// starting at oy+32.
						int filled = 28 * enemies[i].niceCount / enemies[i].patience;
						setInkColor(165, 255, 255); fillRect(ox + 56, oy + 11, 3, 28);
						if(filled > 0){
							setInkColor(0, 37, 211); fillRect(ox + 56, oy + 11 + 28 - filled, 1, filled);
							setInkColor(24, 97, 250); fillRect(ox + 57, oy + 11 + 28 - filled, 1, filled);
							setInkColor(65, 187, 250); fillRect(ox + 58, oy + 11 + 28 - filled, 1, filled);
						}
					}
				}else if(enemies[i].state == KIND_K || enemies[i].state == KIND_REPAIR){
					drawImagePart(ox + 39, oy - 1, effectImages2[1], 30, 0, 10, 8);
					// The strip is full+2 px wide and drawn leftward from ox+39, so it ends
					// against the cap drawn just before it.
					drawImagePart( ox + 39 - enemies[i].draws - 2, oy - 1, effectImages2[1], 0, 0, enemies[i].draws + 2, 8);
					// The red bar grows as current falls, so max must be nonzero. For example,
					// full 30, current 10 and max 40 give 30 - 300/40 = 30 - 7 = 23 px, because of
					// integer division.
					int barLen = enemies[i].draws - enemies[i].niceCount * enemies[i].draws / enemies[i].saves;
					if(barLen > 0){
						setInkColor(255, 30, 0); fillRect(ox + 39 - enemies[i].draws, oy + 1, barLen, 4);
					}
					// A KIND_K slot under 10 flickers its bar cap grey.
					if(enemies[i].state == KIND_K && enemies[i].niceCount < 10 && tickMod(2) == 1) setInkColor(192, 192, 192);
					else setInkColor(54, 24, 113);
					fillRect(ox + 37, oy - 1, 3, 8); setInkColor(255, 255, 255); fillRect(ox + 38, oy, 1, 6);
				}else if(enemies[i].deaths != enemies[i].draws){
					drawImagePart( ox + 39, oy - 1, effectImages2[1], 30, 0, 10, 8);
					drawImagePart( ox + 39 - enemies[i].draws - 2, oy - 1, effectImages2[1], 0, 0, enemies[i].draws + 2, 8);
					int barLen = enemies[i].draws - enemies[i].deaths;
					setInkColor(255, 30, 0); fillRect(ox + 39 - enemies[i].draws, oy + 1, barLen, 4);
					setInkColor(54, 24, 113); fillRect(ox + 37, oy - 1, 3, 8); setInkColor(255, 255, 255); fillRect(ox + 38, oy, 1, 6);
				}

				if(enemies[i].state == KIND_K){
					// The icon slides left by the same current*full/max share that the bar above
					// uses, so both stay in step.
					int offsetX = 26 + iconOffsetsX[sprite] - enemies[i].niceCount * enemies[i].draws / enemies[i].saves;
					drawImageClipped(iconImages[sprite + 16], ox + offsetX, oy + 9 + iconOffsetsY[sprite]);
				}else if(enemies[i].state >= KIND_L && enemies[i].state < KIND_O){
					int offsetX = 26 + iconOffsetsX[sprite] - enemies[i].deaths;
					drawImageClipped(iconImages[sprite + 16], ox + offsetX, oy + 9 + iconOffsetsY[sprite]);
				}else if(enemies[i].state == KIND_O && enemies[i].patience > 0){
					int offsetX = 26 + iconOffsetsX[sprite] - enemies[i].deaths;
					drawImageClipped(iconImages[sprite + 16], ox + offsetX, oy + 9 + iconOffsetsY[sprite]);
				}
				// At current 20 the overlay sits at oy+9, and each unit below 20 lifts it one
				// pixel higher.
				if(enemies[i].state == KIND_L)
					drawImagePart( ox + 25, oy + 9 - (20 - enemies[i].niceCount), spriteSheet[4], 0, 0, 41, 13);
				else if(enemies[i].state == KIND_M)
					drawImagePart( ox + 25, oy + 9 - (20 - enemies[i].niceCount), spriteSheet[4], 41, 0, 41, 13);
				else if(enemies[i].state == KIND_N)
					drawImagePart( ox + 25, oy + 9 - (20 - enemies[i].niceCount), spriteSheet[4], 82, 0, 41, 13);
				else if(enemies[i].state == KIND_O)
					drawImagePart( ox + 25, oy + 9 - (20 - enemies[i].niceCount), spriteSheet[4], 123, 0, 41, 13);
			}
		}
		// HUD is drawn after the slots so it covers them. The selection menu appears only during
		// the first 40 ticks.
		drawHud();
		if(elapsedTicks < 40) drawShiftStartBanner();
	}

	void drawPhotoStudio(){
		int[] spriteMap = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9, 11, 5, 10, 7, 8, 2 };
		drawImageInOwnClip(backgroundImage2, 0, 0);
		drawImageInOwnClip(bottomBackground, 0, 160);
		for(int i = 0; i < 9; i++){
			// The alternate layout uses 85 px rows starting at (5, 30). Here the icon layer is
			// always drawn unshifted, and frames replace the bars.
			int ox = 5 + (i % 3) * 65;
			int oy = 30 + (i / 3) * 85;

			// the slot number blinks while this slot is the target
			if(screenId != SCREEN_TUTORIAL_PHOTO || scriptOpcode != OP_AWAIT_INTERACTION || blinkTarget != 29 || actionDelay2 % 4 <= 1)
				drawImagePart( ox, oy, spriteSheet[0], 13 * i, 0, 13, 13);
			if(enemies[i].state != SLOT_FREE){
				drawImageOnScreen( iconImages[36], ox + 25, oy + 66, 192);
				drawImageClipped( iconImages[34], ox + 28, oy + 49);
				drawImageClipped( iconImages[33], ox + 26, oy + 35);
				if(enemies[i].state == KIND_O){
					drawImagePart( ox + 29, oy + 9, iconImages[32], 50, 0, 25, 26);
				}else{
					drawImagePart( ox + 29, oy + 9, iconImages[32], 0, 0, 25, 26);
				}

				int sprite = spriteMap[enemies[i].customerKind];
				drawImageClipped( iconImages[sprite], ox + 26 + badgeOffsetsX[sprite], oy + 9 + badgeOffsetsY[sprite]);
				drawImageClipped( iconImages[sprite + 16], ox + 26 + iconOffsetsX[sprite], oy + 9 + iconOffsetsY[sprite]);

				if(enemies[i].urgent == 1)
					drawImagePart( ox + 48, oy - 2, spriteSheet[21], 11 * tickMod(2), 0, 11, 10);
				if(enemies[i].state == KIND_TIMER){
					int frameX = 0;
					if(enemies[i].niceCount <= 20) frameX = tickMod(2) * 7;
					drawImagePart( ox + 54, oy + 9, spriteSheet[22], frameX, 0, 7, 32);
					if(petActor.powerUpType == 1){
						if(tickMod(2) != 0)
							drawImageClipped( spriteSheet[16], ox + 53, oy + 8);
						else{
							setInkColor(182, 255, 170); fillRect(ox + 56, oy + 11, 1, 28);
							setInkColor(0, 248, 47); fillRect(ox + 57, oy + 11, 1, 28);
							setInkColor(0, 182, 170); fillRect(ox + 58, oy + 11, 1, 28);
						}
					}else{
						int filled = 28 * enemies[i].niceCount / enemies[i].patience;
						setInkColor(165, 255, 255); fillRect(ox + 56, oy + 11, 3, 28);
						if(filled > 0){
							setInkColor(0, 37, 211); fillRect(ox + 56, oy + 11 + 28 - filled, 1, filled);
							setInkColor(24, 97, 250); fillRect(ox + 57, oy + 11 + 28 - filled, 1, filled);
							setInkColor(65, 187, 250); fillRect(ox + 58, oy + 11 + 28 - filled, 1, filled);
						}
					}
				}else if(enemies[i].state == KIND_K || enemies[i].state == KIND_REPAIR){
					if(enemies[i].state == KIND_K && enemies[i].niceCount < 10 && tickMod(2) == 1)
						setInkColor(230, 230, 230);
					else
						setInkColor(255, 30, 0);
					if(enemies[i].goodCount == 4){
						// Shape 4 widens the outline by full and centres it on the 42 px box. For
						// example, full 20 gives x = ox+11 and a width of 62.
						drawRectOutline(ox + 21 - enemies[i].draws / 2, oy + 9 - enemies[i].draws / 2, 42 + enemies[i].draws, 42 + enemies[i].draws);
						drawRectOutline(ox + 22 - enemies[i].draws / 2, oy + 10 - enemies[i].draws / 2, 40 + enemies[i].draws, 40 + enemies[i].draws);
					}else{
						drawRectOutline(ox + 21, oy + 9, 42, 42);
						drawRectOutline(ox + 22, oy + 10, 40, 40);
					}
					// Shapes 0 to 2 slide the effect image left, up or down by barLen, and shape 3
					// grows the corner frame by barLen.
					int barLen = enemies[i].niceCount * enemies[i].draws / enemies[i].saves;
					if(enemies[i].goodCount == 0)
						drawImageClipped( effectImages2[0], ox + 21 - barLen, oy + 9);
					else if(enemies[i].goodCount == 1)
						drawImageClipped( effectImages2[0], ox + 21, oy + 9 - barLen);
					else if(enemies[i].goodCount == 2)
						drawImageClipped( effectImages2[0], ox + 21, oy + 9 + barLen);
					else if(enemies[i].goodCount == 3){
						drawCornerFrame(ox + 21 - barLen / 2, oy + 9 - barLen / 2, 42 + barLen, 42 + barLen, 0);
					}else if(enemies[i].goodCount == 4){
						// Shape 4 shrinks a centred frame from 42+full down to the plain 42 box as
						// barLen reaches full. For example, full 20 and barLen 5 give a width of
						// 57 at ox+21-7.
						drawCornerFrame(ox + 21 - (enemies[i].draws - barLen) / 2, oy + 9 - (enemies[i].draws -barLen) / 2, 42 + (enemies[i].draws - barLen), 42 + (enemies[i].draws - barLen), 0);
					}
				}else if(enemies[i].deaths != enemies[i].draws){
					setInkColor(255, 30, 0);

					if(enemies[i].goodCount == 4){
						drawRectOutline(ox + 21 - enemies[i].draws / 2, oy + 9 - enemies[i].draws / 2, 42 + enemies[i].draws, 42 + enemies[i].draws);
						drawRectOutline(ox + 22 - enemies[i].draws / 2, oy + 10 - enemies[i].draws / 2, 40 + enemies[i].draws, 40 + enemies[i].draws);
					}else{
						drawRectOutline(ox + 21, oy + 9, 42, 42);
						drawRectOutline(ox + 22, oy + 10, 40, 40);
					}
					int shownWidth = enemies[i].deaths;
					if(enemies[i].goodCount == 0)
						drawImageClipped( effectImages2[0], ox + 21 - shownWidth, oy + 9);
					else if(enemies[i].goodCount == 1)
						drawImageClipped( effectImages2[0], ox + 21, oy + 9 - shownWidth);
					else if(enemies[i].goodCount == 2)
						drawImageClipped( effectImages2[0], ox + 21, oy + 9 + shownWidth);
					else if(enemies[i].goodCount == 3){
						drawCornerFrame(ox + 21 - shownWidth / 2, oy + 9 - shownWidth / 2, 42 + shownWidth, 42 + shownWidth, 0);
					}else if(enemies[i].goodCount == 4){
						drawCornerFrame(ox + 21 - (enemies[i].draws - shownWidth) / 2, oy + 9 - (enemies[i].draws -shownWidth) / 2, 42 + (enemies[i].draws - shownWidth), 42 + (enemies[i].draws - shownWidth), 0);
					}
				}

				if(enemies[i].state == KIND_L)
					drawImagePart( ox + 25, oy + 9 - (20 - enemies[i].niceCount), spriteSheet[4], 0, 0, 41, 13);
				else if(enemies[i].state == KIND_M)
					drawImagePart( ox + 25, oy + 9 - (20 - enemies[i].niceCount), spriteSheet[4], 41, 0, 41, 13);
				else if(enemies[i].state == KIND_N)
					drawImagePart( ox + 25, oy + 9 - (20 - enemies[i].niceCount), spriteSheet[4], 82, 0, 41, 13);
				else if(enemies[i].state == KIND_O)
					drawImagePart( ox + 25, oy + 9 - (20 - enemies[i].niceCount), spriteSheet[4], 123, 0, 41, 13);
			}
		}
		drawHud();
		if(elapsedTicks < 40) drawShiftStartBanner();
	}

	// Draws the four 15x15 corners of a frame from effectImages2[sprite]
	void drawCornerFrame(int x, int y, int w, int h, int sprite){
		drawImagePart( x, y, effectImages2[sprite], 0, 0, 15, 15);
		drawImagePart( x + w - 15, y, effectImages2[sprite], 27, 0, 15, 15);
		drawImagePart( x, y + h - 15, effectImages2[sprite], 0, 27, 15, 15);
		drawImagePart( x + w - 15, y + h - 15, effectImages2[sprite], 27, 27, 15, 15);
	}
    // Menu
    void drawShiftStartBanner() {
        if (screenId >= 15 && screenId <= 21) {
            int frameX;
            // For the first 30 ticks the frame slides right 1 pixel per tick and the title slides
            // left 2 pixels per tick. After that both hold fixed positions.
            if (this.elapsedTicks < 30L) {
                frameX = this.centerX - 113 + (int) this.elapsedTicks;
            } else {
                frameX = this.centerX - 83;
            }

            int frameY = this.screenCenterY - 30;
            drawImageClipped(this.spriteSheet[24], frameX, frameY);
            int titleX;
            if (this.elapsedTicks < 30L) {
                titleX = this.centerX + 29 - (int) this.elapsedTicks * 2;
            } else {
                titleX = this.centerX - 39;
            }

            int titleY = this.screenCenterY - 13;
            if (this.elapsedTicks < 30L) {
                drawImagePart(titleX, titleY, this.spriteSheet[23], 0, 0, 86, 20);
            } else {
                // Once settled, the title alternates between two frames of spriteSheet[23], 86×20
                // and 81×18. The narrower frame is shifted 3 pixels right and 1 pixel down.
                if (tickMod(2) != 0) {
                    drawImagePart(this.centerX - 39, titleY, this.spriteSheet[23], 0, 0, 86, 20);
                } else {
                    drawImagePart(this.centerX - 36, titleY + 1, this.spriteSheet[23], 86, 0, 81, 18);
                }

            }
        }
    }

    void drawCustomerPanels() {
        // Three panels, 80 pixels apart, across the top of the screen.
        for (int index = 0; index < 3; ++index) {
            if (this.units[index].action == STATE_EMPTY) {
                // On screens 24 and 26, when scriptOpcode is OP_AWAIT_INTERACTION and blinkTarget is 7, the
                // empty-slot marker blinks: it draws while actionDelay2 % 4 is 0 or 1 and is
                // skipped for 2 and 3. Everywhere else it always draws.
                if (screenId != SCREEN_TUTORIAL_GARMENT && screenId != SCREEN_TUTORIAL_JEWELRY || scriptOpcode != CHAPTER_FINAL2 || blinkTarget != 7 || actionDelay2 % 4 <= 1) {
                    drawImagePart(40 + index * 80, 74, this.spriteSheet[0], 156 + index * 13, 0, 13, 13);
                }
            } else {
                int kind = this.units[index].customerKind;
                int drawW = imageWidth(this.effectImages[kind]) / 3;
                int drawH = imageHeight(this.effectImages[kind]);
                // kind indexes LEVEL_TABLE, customerNameY and effectImages[kind + 24], and kind *
                // 3 + 2 indexes dialogLines, so kind must stay in 0..23.
                int panelX = 15 + 80 * index + LEVEL_TABLE[kind];
                int drawOffsetX;
                // effectImages[kind] is a strip of three equal frames. KIND_C selects frame 0,
                // ACTION_HEAL, KIND_WARRIOR and ACTION_ATTACK_MIN select frame 1, and every other
                // action selects frame 2.
                if (this.units[index].action == npcMinmin) {
                    drawOffsetX = 0;
                } else {
                    if (this.units[index].action != ACTION_HEAL && this.units[index].action != faceUp && this.units[index].action != ACTION_ATTACK_MIN) {
                        drawOffsetX = drawW * 2;
                    } else {
                        drawOffsetX = drawW;
                    }
                }

                int yOffset;
                int barHeight;
                // The upper frame and the effectImages[kind + 24] image stack vertically. If their
                // combined height is under 74 the stack is bottom-aligned at y 78; otherwise it is
                // pinned to y 4. For example, heights 40 and 30 give 70, so yOffset is 8.
                if (drawH + (barHeight = imageHeight(this.effectImages[kind + 24])) < 74) {
                    yOffset = 78 - (drawH + barHeight);
                } else {
                    yOffset = 4;
                }

                drawImagePart(panelX, yOffset, this.effectImages[kind], drawOffsetX, 0, drawW, drawH);
                if (this.units[index].action == ACTION_SLASH) {
                    if (kind == 9 || kind == 11) {
                        drawImagePart(panelX - 10, yOffset, this.spriteSheet[18], 51 * tickMod(2), 0, 51, 18);
                    } else {
                        drawImagePart(panelX + (drawW - 51) / 2, yOffset, this.spriteSheet[18], 51 * tickMod(2), 0, 51, 18);
                    }
                }

                if (this.units[index].urgent == 1) {
                    drawImagePart(panelX + drawW / 2 - 5, 1, this.spriteSheet[21], 11 * tickMod(2), 0, 11, 10);
                }

                // spriteSheet[20] holds groups of 21-pixel frames. Each kind starts at its own
                // offset (0, 63, 126, 189, 252) and cycles three frames with tickMod(3).
                if (this.units[index].customerKind == npcMrsHan || this.units[index].customerKind == npcAnnie) {
                    drawImagePart(panelX - 11, 1, this.spriteSheet[20], 0 + tickMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].customerKind == MENU_COLS || this.units[index].customerKind == phase4) {
                    drawImagePart(panelX - 11, 1, this.spriteSheet[20], 63 + tickMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].customerKind == OP_CHAPTER_NOTICE) {
                    drawImagePart(panelX - 11, 1, this.spriteSheet[20], 126 + tickMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].customerKind == OP_OPEN_SHOP) {
                    drawImagePart(panelX - 11, 1, this.spriteSheet[20], 189 + tickMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].customerKind == OP_OPEN_WARDROBE) {
                    drawImagePart(panelX - 11, 1, this.spriteSheet[20], 252 + tickMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].customerKind == eventOpen) {
                    // This kind starts at 84 + 378 = 462 and cycles four frames, not three.
                    drawImagePart(panelX - 11, 1, this.spriteSheet[20], 84 + tickMod(4) * 21 + 378, 0, 21, 20);
                }

                if (this.units[index].action >= ACTION_ATTACK_MIN && this.units[index].action <= ACTION_SLASH) {
                    int gaugeFrame = 0;
                    if (this.units[index].action == ACTION_SLASH) {
                        gaugeFrame = tickMod(2) * 7;
                    }

                    drawImagePart(panelX + 40, 8, this.spriteSheet[22], gaugeFrame, 0, 7, 32);
                    // In player mode 1 the gauge is drawn as full and flashes between the sprite
                    // and a green three-column bar, alternating with tickMod(2).
                    if (this.petActor.powerUpType == 1) {
                        if (tickMod(2) != 0) {
                            drawImageClipped(this.spriteSheet[16], panelX + 39, 7);
                        } else {
                            setInkColor(182, 255, 170);
                            fillRect(panelX + 42, 10, 1, 28);
                            setInkColor(0, 248, 47);
                            fillRect(panelX + 43, 10, 1, 28);
                            setInkColor(0, 182, 170);
                            fillRect(panelX + 44, 10, 1, 28);
                        }
                    } else {
                        // Gauge fill in pixels: each step below ACTION_SLASH adds 7, plus
                        // agility's share of 28. With action 4, agility 14 and agilityMax 28 that
                        // is 7 + 14 = 21 pixels, filled upward from the bottom of the 28-pixel
                        // track at y 10. agilityMax must be nonzero here, or the integer division
                        // throws.
                        int gaugeHeight = (ACTION_SLASH - this.units[index].action) * 7 + 28 * this.units[index].stateTimer / this.units[index].patience;
                        if (gaugeHeight > 0) {
                            setInkColor(255, 36, 0);
                            fillRect(panelX + 42, 10 + (28 - gaugeHeight), 1, gaugeHeight);
                            setInkColor(219, 0, 0);
                            fillRect(panelX + 43, 10 + (28 - gaugeHeight), 1, gaugeHeight);
                            setInkColor(182, 0, 0);
                            fillRect(panelX + 44, 10 + (28 - gaugeHeight), 1, gaugeHeight);
                        }
                    }
                }

                if (this.units[index].action == ACTION_CHARGE) {
                    // The label rises as agility drops. With agility 4 it sits 6 pixels above
                    // yOffset, and with agility 10 it sits at yOffset.
                    drawImagePart(panelX + drawW / 2 - 14, yOffset - (10 - this.units[index].stateTimer), this.spriteSheet[4], 123, 0, 29, 13);
                } else if (this.units[index].action == ACTION_DONE) {
                    drawImagePart(panelX + drawW / 2 - 16, yOffset - (10 - this.units[index].stateTimer), this.spriteSheet[4], 82, 0, 32, 13);
                } else if (this.units[index].action == ACTION_HEAL) {
                    drawImagePart(panelX + drawW / 2 - 20, yOffset - (10 - this.units[index].stateTimer), this.spriteSheet[4], 0, 0, 41, 13);
                } else if (this.units[index].action == npcXuJiaojiao) {
                    drawImagePart(panelX + drawW / 2 - 20, yOffset - (10 - this.units[index].stateTimer), this.spriteSheet[4], 41, 0, 41, 13);
                }
                int lineIndicatorWidth = imageWidth(this.effectImages[kind + 24]);

                // The lower image is cut to 74 - drawH rows, so its bottom always lands at yOffset
                // + 74.
                drawImagePart(15 + 80 * index + customerNameY[kind], yOffset + drawH, this.effectImages[kind + 24], 0, 0, lineIndicatorWidth, 74 - drawH);
                drawImagePart(40 + index * 80, 74, this.spriteSheet[0], 156 + index * 13, 0, 13, 13);

                // dialogLines holds three texts per kind (72 = 24 × 3). Offset 0 is used for
                // KIND_WARRIOR, 1 for heal or KIND_F, and 2 for charge or done.
                if (this.units[index].action == faceUp) {
                    drawPanelTitle(index * 80, 44, kind * 3);
                } else if (this.units[index].action == ACTION_CHARGE || this.units[index].action == ACTION_DONE) {
                    drawPanelTitle(index * 80, 44, kind * 3 + 2);
                } else if (this.units[index].action == ACTION_HEAL || this.units[index].action == npcXuJiaojiao) {
                    drawPanelTitle(index * 80, 44, kind * 3 + 1);
                } else {
                    int cellX = 80 * index;
                    int cellY = 46;
                    // Screens 15 and 24 draw slots from barImages through gridTiles, screens 17
                    // and 26 draw a single 28-pixel icon, and screens 18 and 27 draw one or two
                    // 30-pixel icons. When difficulty is 1 only slot 0 is drawn; otherwise both
                    // slots are drawn.
                    if (screenId != SCREEN_GARMENT_WORKSHOP && screenId != SCREEN_TUTORIAL_GARMENT) {
                        if (screenId == SCREEN_JEWELRY || screenId == SCREEN_TUTORIAL_JEWELRY) {
                            drawImageClipped(this.spriteSheet[1], cellX, cellY);

                            drawImagePart(cellX + 4, cellY + 6, this.effectImages2[3], units[index].wantedLanes[0] * 28, 0, 28, 29);
                        } else if (screenId == SCREEN_FARM || screenId == SCREEN_TUTORIAL_FARM) {
                            if (this.units[index].difficulty == 1) {
                                drawImageClipped(this.spriteSheet[1], cellX, cellY);
                                drawImagePart(cellX + 3, cellY + 6, this.effectImages2[3], this.units[index].wantedLanes[0] * 30, 0, 30, 30);
                                drawImagePart(cellX + 3, cellY + 16, this.effectImages2[4], ammoCount * 19, 0, 19, 20);
                                // Only a single 8-pixel glyph is drawn, so slot counts are
                                // expected to be in 0..9.
                                int digit = this.units[index].wantedCounts[0];
                                drawImagePart(cellX + 24, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                            } else {
                                // The two-slot background is built from pieces of spriteSheet[1]:
                                // a 5-pixel left cap, a middle strip repeated at widths 8, 20 and
                                // 20, and a 19-pixel right cap. The total width is 72 pixels.
                                drawImagePart(cellX, cellY, this.spriteSheet[1], 0, 0, 5, 41);
                                drawImagePart(cellX + 5, cellY, this.spriteSheet[1], 5, 0, 8, 41);
                                drawImagePart(cellX + 13, cellY, this.spriteSheet[1], 5, 0, 20, 41);
                                drawImagePart(cellX + 33, cellY, this.spriteSheet[1], 5, 0, 20, 41);
                                drawImagePart(cellX + 53, cellY, this.spriteSheet[1], 23, 0, 19, 41);
                                drawImagePart(cellX + 3, cellY + 6, this.effectImages2[3], this.units[index].wantedLanes[0] * 30, 0, 30, 30);
                                drawImagePart(cellX + 3, cellY + 16, this.effectImages2[4], ammoCount * 19, 0, 19, 20);
                                int digit = this.units[index].wantedCounts[0];
                                drawImagePart(cellX + 24, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                                drawImagePart(cellX + 33, cellY + 6, this.effectImages2[3], this.units[index].wantedLanes[1] * 30, 0, 30, 30);
                                drawImagePart(cellX + 33, cellY + 16, this.effectImages2[4], ammoCount * 19, 0, 19, 20);
                                digit = this.units[index].wantedCounts[1];
                                drawImagePart(cellX + 54, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                            }
                        }
                    } else if (this.units[index].difficulty == 1) {
                        drawImageClipped(this.spriteSheet[1], cellX, cellY);
                        // formationIndex selects a row of gridTiles (0..11) and slotA a column
                        // (0..2). The resulting tile indexes barImages, dropX and dropY, all of
                        // length 12.
                        short tileIndex = gridTiles2[this.formationIndex][this.units[index].wantedLanes[0]];
                        int frameWidth = imageWidth(this.barImages[tileIndex]) / 4;
                        // barImages hold four frames side by side, chosen by slotB, and each frame
                        // is centered in a 30-pixel slot. A 20-pixel frame gives an x offset of 3
                        // + 5 = 8. The frame is also centered vertically within the 41-pixel cell.
                        int imgW = 3 + (30 - frameWidth) / 2;
                        int imgH = imageHeight(this.barImages[tileIndex]);
                        drawImagePart(cellX + imgW, cellY + (41 - imgH) / 2, this.barImages[tileIndex], this.units[index].wantedVariants[0] * frameWidth, 0, frameWidth, imgH);
                        int digit = this.units[index].wantedCounts[0];
                        drawImagePart(cellX + 24, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                    } else {
                        drawImagePart(cellX, cellY, this.spriteSheet[1], 0, 0, 5, 41);
                        drawImagePart(cellX + 5, cellY, this.spriteSheet[1], 5, 0, 8, 41);
                        drawImagePart(cellX + 13, cellY, this.spriteSheet[1], 5, 0, 20, 41);
                        drawImagePart(cellX + 33, cellY, this.spriteSheet[1], 5, 0, 20, 41);
                        drawImagePart(cellX + 53, cellY, this.spriteSheet[1], 23, 0, 19, 41);
                        short tileIndex = gridTiles2[this.formationIndex][this.units[index].wantedLanes[0]];
                        int frameWidth = imageWidth(this.barImages[tileIndex]) / 4;
                        int imgW = 3 + (30 - frameWidth) / 2;
                        int imgH = imageHeight(this.barImages[tileIndex]);
                        drawImagePart(cellX + imgW, cellY + (41 - imgH) / 2, this.barImages[tileIndex], this.units[index].wantedVariants[0] * frameWidth, 0, frameWidth, imgH);
                        tileIndex = gridTiles2[this.formationIndex][this.units[index].wantedLanes[1]];
                        frameWidth = imageWidth(this.barImages[tileIndex]) / 4;
                        imgW = 33 + (30 - frameWidth) / 2;
                        imgH = imageHeight(this.barImages[tileIndex]);
                        drawImagePart(cellX + imgW, cellY + (41 - imgH) / 2, this.barImages[tileIndex], this.units[index].wantedVariants[1] * frameWidth, 0, frameWidth, imgH);
                        int digit = this.units[index].wantedCounts[0];
                        drawImagePart(cellX + 24, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                        digit = this.units[index].wantedCounts[1];
                        drawImagePart(cellX + 54, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                    }
                }
            }
        }
    }

    void drawPanelTitle(int panelX, int panelY, int textIndex) {
        wrapText(this.textTable[textIndex], 90);
        // Centers lineCount rows of 12 pixels in a 36-pixel area: two lines give panelY + 11. The
        // rows themselves are then spaced by lineHeight.
        int adjustY = panelY + 5 + (36 - this.lineCount * 12) / 2;
        drawImageClipped(this.spriteSheet[17], panelX, panelY);
        setInkColor(0, 0, 0);

        // The loop draws whatever labels2 and lineCount hold after drawTextWrapped at width 90.
        // labels2 has room for 16 lines.
        for (int index = 0; index < lineCount; ++index) {
            drawString(this.labels2[index], panelX + 29, adjustY + index * lineHeight - 4, 17);
        }

    }

    void drawGameOverScreen() {
        fillTranslucentRect(0, 0, screenWidth, canvasHeight, 192);
        int carrotX;
        // The title slides left 2 pixels per tick, from centerX + 12 at tick 0, and rests at
        // centerX - 48 from tick 30 on.
        if (elapsedTicks < 30) {
            carrotX = centerX + 12 - (int) elapsedTicks * 2;
        } else {
            carrotX = centerX - 48;
        }

        drawImagePart(carrotX, screenCenterY - 30, this.spriteSheet[25], 0, tickMod(2) * 21, 97, 21);
        // The menu appears only after tick 30, strictly greater, one tick after the slide stops.
        if (this.elapsedTicks > 30L) {
            int modalX = (screenWidth - 165) / 2;
            int modalY = (canvasHeight - 130) / 2;
            drawImageCentered(this.uiImages[3]);
            drawImageClipped(this.uiImages[12], modalX + 17, modalY + 34);
            setInkColor(250, 119, 77);
            drawString("★", centerX - 50, modalY + 16 - 2, 20);
            drawString("★", centerX + 35, modalY + 16 - 2, 20);
            setInkColor(123, 40, 19);
            drawString("游戏结束", centerX, modalY + 16 - 2, 17);

            // Options sit 20 pixels apart starting at modalY + 48. menuIndex 0..2 picks the
            // highlighted one.
            for (int optIndex = 0; optIndex < 3; ++optIndex) {
                if (optIndex == this.menuIndex) {
                    setInkColor(137, 115, 190);
                    // Two overlapping rectangles, offset by one pixel, give the highlight cut
                    // corners.
                    fillRect(centerX - 70, modalY + 48 + this.menuIndex * 20, 137, 17);
                    fillRect(centerX - 71, modalY + 49 + this.menuIndex * 20, 139, 15);
                    setInkColor(255, 255, 255);
                } else {
                    setInkColor(123, 40, 19);
                }

                if (optIndex == 0) {
                    int healCount = countItem(170);
                    drawString("使用维生素(" + healCount + "个)", centerX, modalY + 48, 17);
                } else if (optIndex == 1) {
                    drawString("从保存的地方开始", centerX, modalY + 68, 17);
                } else {
                    drawString("返回主菜单", centerX, modalY + 88, 17);
                }
            }

            drawImagePart(centerX - 15, modalY + 127, this.uiImages[5], 36, 0, 36, 13);
        }
    }

    void drawRevivePrompt() {
        int modalX = (screenWidth - 165) / 2;
        int modalY = (canvasHeight - 178) / 2;
        drawImageCentered(this.uiImages[3]);
        drawImageClipped(this.uiImages[12], modalX + 17, modalY + 34);
        setInkColor(250, 119, 77);
        drawString("★", centerX - 35, modalY + 16 - 2, 20);
        drawString("★", centerX + 25, modalY + 16 - 2, 20);
        setInkColor(123, 40, 19);
        drawString("复活", centerX, modalY + 16 - 2, 17);
        drawString("产生费用100元，不要强行关机", centerX, modalY + 40, 17);
        // choiceIndex 0 highlights the first answer and 1 highlights the second. Any other value
        // leaves both grey.
        if (this.choiceIndex == 0) {
            setInkColor(189, 117, 24);
            fillRect(centerX - 50, modalY + 152, 40, 16);
            setInkColor(255, 255, 255);
        } else {
            setInkColor(133, 133, 133);
        }

        drawString("是", centerX - 36, modalY + 152, 20);
        if (this.choiceIndex == 1) {
            setInkColor(189, 117, 24);
            fillRect(centerX + 10, modalY + 152, 40, 16);
            setInkColor(255, 255, 255);
        } else {
            setInkColor(127, 127, 127);
        }

        drawString("否", centerX + 14, modalY + 152, 20);
    }

    void drawCustomerFigure(int iconIndex, int x, int y, int tileSlot, int frame, int state) {
        drawImageClipped(this.iconImages[34], x + 3, y - 17);
        drawImageClipped(this.iconImages[33], x + 1, y - 31);
        // iconImages[32] is a strip of three 25-pixel frames. KIND_C uses frame 0,
        // ACTION_ATTACK_MIN, ACTION_HEAL, KIND_F and KIND_WARRIOR use frame 1, and everything else
        // uses frame 2.
        if (state != ACTION_ATTACK_MIN && state != ACTION_HEAL && state != npcXuJiaojiao && state != faceUp) {
            if (state == npcMinmin) {
                drawImagePart(x + 4, y - 57, this.iconImages[32], 0, 0, 25, 26);
            } else {
                drawImagePart(x + 4, y - 57, this.iconImages[32], 50, 0, 25, 26);
            }
        } else {
            drawImagePart(x + 4, y - 57, this.iconImages[32], 25, 0, 25, 26);
        }

        // iconIndex must be 0..15 to fit the badge and icon offset tables. The fallback icon is
        // read at iconIndex + 16.
        drawImageClipped(this.iconImages[iconIndex], x + 1 + badgeOffsetsX[iconIndex], y - 57 + badgeOffsetsY[iconIndex]);
        // A tileSlot of -1 draws the unit's own icon. Any other value is a gridTiles column,
        // offset by that tile's dropX and dropY.
        if (tileSlot == -1) {
            drawImageClipped(this.iconImages[iconIndex + 16], x + 1 + iconOffsetsX[iconIndex], y - 57 + iconOffsetsY[iconIndex]);
        } else {
            short tileIndex = gridTiles2[this.formationIndex][tileSlot];
            drawIcon(x + 1 + dropX[tileIndex], y - 57 + dropY[tileIndex], gridTiles2[this.formationIndex][tileSlot], frame, 0, 0);
        }
    }

    // Right-aligned 7x7 digits; -1 draws a separate 13-pixel-wide glyph instead
    void drawSmallNumberOrDash(int rightX, int y, int value) {
        // -1 is the only negative value with a glyph. Other negatives, like in every digit routine
        // here, skip the loop and draw nothing.
        if (value == -1) {
            drawImagePart(rightX - 13, y, this.spriteSheet[12], 70, 0, 13, 7);
            return;
        }
        if (value == 0) {
            drawImagePart(rightX - 7, y, this.spriteSheet[12], 0, 0, 7, 7);
            return;
        }
        int digitX = rightX;
        int rest = value;
        // Digits are emitted least significant first, each one step further left of rightX. For
        // example, 305 occupies rightX - 21 to rightX.
        while (rest > 0) {
            digitX -= 7;
            int digit = rest % 10;
            rest /= 10;
            drawImagePart(digitX, y, this.spriteSheet[12], digit * 7, 0, 7, 7);
        }
    }

    // Right-aligned 7x7 digits
    void drawSmallNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImagePart(rightX - 7, y, this.spriteSheet[12], 0, 0, 7, 7);
            return;
        }
        int digitX = rightX;
        int rest = value;
        while (rest > 0) {
            digitX -= 7;
            int digit = rest % 10;
            rest /= 10;
            drawImagePart(digitX, y, this.spriteSheet[12], digit * 7, 0, 7, 7);
        }
    }

    // Right-aligned 8x10 digits
    void drawDigitNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImagePart(rightX - 8, y, this.spriteSheet[5], 0, 0, 8, 10);
            return;
        }
        int digitX = rightX;
        int rest = value;
        while (rest > 0) {
            digitX -= 8;
            int digit = rest % 10;
            rest /= 10;
            drawImagePart(digitX, y, this.spriteSheet[5], digit * 8, 0, 8, 10);
        }
    }

    // Right-aligned 5x7 digits
    void drawTinyNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImagePart(rightX - 5, y, this.uiImages[9], 0, 0, 5, 7);
            return;
        }
        int digitX = rightX;
        int rest = value;
        while (rest > 0) {
            digitX -= 5;
            int digit = rest % 10;
            rest /= 10;
            drawImagePart(digitX, y, this.uiImages[9], digit * 5, 0, 5, 7);
        }
    }

    // Left-aligned 5x7 digits
    void drawTinyNumberLeft(int leftX, int y, int value) {
        if (value == 0) {
            drawImagePart(leftX, y, this.uiImages[9], 0, 0, 5, 7);
            return;
        }
        // Starts one glyph past the last digit and walks back, so the most significant digit lands
        // at leftX. 305, with three digits, spans leftX to leftX + 15.
        int digitX = leftX + digitCount(value) * 5;
        int rest = value;
        while (rest > 0) {
            digitX -= 5;
            int digit = rest % 10;
            rest /= 10;
            drawImagePart(digitX, y, this.uiImages[9], digit * 5, 0, 5, 7);
        }
    }

    // Right-aligned 7x7 digits with a dot separator every three digits
    void drawGroupedNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImagePart(rightX - 7, y, this.uiImages[7], 0, 0, 7, 7);
            return;
        }
        int digitX = rightX;
        int drawn = 0;
        int rest = value;
        while (rest > 0) {
            // A 3-pixel dot is inserted before every fourth, seventh and later digit. 1234567
            // draws as 1.234.567 and is 7 × 7 + 2 × 3 = 55 pixels wide.
            if (drawn > 0 && drawn % 3 == 0) {
                digitX -= 3;
                setInkColor(73, 0, 0);
                fillRect(digitX, y + 4, 3, 3);
                setInkColor(255, 255, 255);
                fillRect(digitX + 1, y + 5, 1, 1);
            }
            digitX -= 7;
            int digit = rest % 10;
            rest /= 10;
            drawImagePart(digitX, y, this.uiImages[7], digit * 7, 0, 7, 7);
            drawn++;
        }
    }

    // Always four right-aligned 7x7 digits (zero padded), separator after the third
    void drawPaddedNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImagePart(rightX - 7, y, this.uiImages[7], 0, 0, 7, 7);
            return;
        }
        int digitX = rightX;
        int rest = value;
        // Exactly four digits are drawn, with the dot before the fourth. 42 shows as 0.042, and
        // values above 9999 lose their higher digits. Zero is the exception and is drawn as a
        // single digit by the branch above.
        for (int position = 0; position < 4; position++) {
            if (position > 0 && position % 3 == 0) {
                digitX -= 3;
                setInkColor(73, 0, 0);
                fillRect(digitX, y + 4, 3, 3);
                setInkColor(255, 255, 255);
                fillRect(digitX + 1, y + 5, 1, 1);
            }
            digitX -= 7;
            int digit = rest % 10;
            rest /= 10;
            drawImagePart(digitX, y, this.uiImages[7], digit * 7, 0, 7, 7);
        }
    }
    // Runs the painter for each queued command id.
    void paintScreenStack() {
        // Only the first screenDepth entries are painted, so screenDepth must not exceed the queue length of
        // 5. Entries are painted in queue order, so later ones draw over earlier ones. Unknown ids
        // are skipped.
        for (int i = 0; i < this.screenDepth; i++) {
            if (this.screenStack[i] == 4) {
                drawMainMenu();
            } else if (this.screenStack[i] == 22) {
                paintWorld();
            } else if (this.screenStack[i] == 47) {
                drawItemList();
            } else if (this.screenStack[i] == 10) {
                drawStartGameMenu();
            } else if (this.screenStack[i] == 6) {
                drawHelpMenu();
            } else if (this.screenStack[i] == 15) {
                drawWorkshop();
            } else if (this.screenStack[i] == 16) {
                drawBoutique();
            } else if (this.screenStack[i] == 17) {
                drawJewelry();
            } else if (this.screenStack[i] == 18) {
                drawFarm();
            } else if (this.screenStack[i] == 19) {
                drawFashionShow();
            } else if (this.screenStack[i] == 20) {
                drawExhibition();
            } else if (this.screenStack[i] == 21) {
                drawPhotoStudio();
            } else if (this.screenStack[i] == 45) {
                drawGameMenu();
            } else if (this.screenStack[i] == 58) {
                drawPauseMenu();
            } else if (this.screenStack[i] == 11) {
                drawLoadMenu();
            } else if (this.screenStack[i] == 49) {
                drawStorage();
            } else if (this.screenStack[i] == 31) {
                drawGameOverScreen();
            } else if (this.screenStack[i] == 56) {
                drawUnlockModeMenu();
            } else if (this.screenStack[i] == 9) {
                drawAbout();
            }
        }
    }

    /**
     * The box is 165 pixels wide and centred, for example (176 - 165) / 2 = 5 on a 176-pixel
     * screen. Its top is 57 pixels above screenCenterY.
     */
    void drawMessageDialog() {
        int left = (this.screenWidth - 165) / 2;
        int top = this.screenCenterY - 57;
        int state = popScreen(false);

        // States 11, 4 and 56 take their dialog skin from buttonImages. Every other state uses
        // uiImages, and the same split picks the button strip at the bottom.
        if (state == 11 || state == 4 || state == 56) {
            drawImageCentered(buttonImages[0]);
        } else {
            drawImageCentered(uiImages[3]);
        }
        setInkColor(0, 0, 0);
        // Text lines start 30 pixels below the top and are 16 pixels apart. Anchor 17 is
        // Graphics.HCENTER | TOP.
        for (int i = 0; i < this.messageCount; i++) {
            drawString(this.messageLines[i], this.centerX, top + 30 + i * 16, 17);
        }
        // Only dialogKind 1 draws the yes/no pair. The selected choice gets a filled 40x16 box
        // with white text, and the other choice is drawn in grey.
        if (this.scrollOffset == 1) {
            if (this.choiceIndex == 0) {
                setInkColor(189, 117, 24);
                fillRect(this.centerX - 50, top + 78, 40, 16);
                setInkColor(255, 255, 255);
            } else {
                setInkColor(133, 133, 133);
            }
            // When highlightedChoice is 188, the yes label carries a trailing asterisk.
            if (this.highlightedChoice == 188) {
                drawString("是*", this.centerX - 36, top + 78, 20);
            } else {
                drawString("是", this.centerX - 36, top + 78, 20);
            }
            if (this.choiceIndex == 1) {
                setInkColor(189, 117, 24);
                fillRect(this.centerX + 10, top + 78, 40, 16);
                setInkColor(255, 255, 255);
            } else {
                setInkColor(127, 127, 127);
            }
            drawString("否", this.centerX + 14, top + 78, 20);
        } else if (state == 11 || state == 4 || state == 56) {
            // This is a 36x13 piece taken at x = 108 from the button strip and drawn near the
            // bottom of the box.
            drawImagePart(left + 65, top + 82, buttonImages[5], 108, 0, 36, 13);
        } else {
            drawImagePart(left + 65, top + 82, uiImages[5], 108, 0, 36, 13);
        }
    }

    /**
     * Reads a 28-byte block: four shorts followed by ten history shorts starting at offset 8.
     */
    AnimData readAnimData(byte[] bytes, int offset) {
        AnimData data = new AnimData();
        data.eventType = readShort(bytes, offset);
        data.actorId = readShort(bytes, offset + 2);
        data.waitMode = readShort(bytes, offset + 4);

        data.waypointCount = readShort(bytes, offset + 6);
        for (int i = 0; i < 10; i++) {
            data.params[i] = readShort(bytes, offset + 8 + i * 2);
        }
        return data;
    }

    /**
     * Reads fourteen consecutive shorts, 28 bytes in all.
     */
    ShortState readStatBlock(byte[] bytes, int offset) {
        ShortState settings = new ShortState();
        settings.mapId = readShort(bytes, offset);
        settings.areaId = readShort(bytes, offset + 2);
        settings.flagId = readShort(bytes, offset + 4);
        settings.triggerType = readShort(bytes, offset + 6);
        settings.flagOrPointX = readShort(bytes, offset + 8);
        settings.pointY = readShort(bytes, offset + 10);
        settings.tickOrMinLevel = readShort(bytes, offset + 12);
        settings.pointTick = readShort(bytes, offset + 14);
        settings.scriptStart = readShort(bytes, offset + 16);
        settings.scriptCount = readShort(bytes, offset + 18);
        settings.setupStart = readShort(bytes, offset + 20);
        settings.setupCount = readShort(bytes, offset + 22);
        settings.blackOut = readShort(bytes, offset + 24);
        settings.stateByte = readShort(bytes, offset + 26);
        return settings;
    }

    /**
     * Reads a 28-byte block: twelve shorts and then an int at offset 24. If a read throws, the
     * stats are still returned, with the fields read before the failure set and the rest left at
     * zero.
     */
    HeroStats readSpriteHeader(byte[] bytes, int offset) {
        HeroStats stats = new HeroStats();
        try {
            stats.shopCity = readShort(bytes, offset);
            stats.attackPower = readShort(bytes, (1 * 2) + offset);
            stats.agility = readShort(bytes, (2 * 2) + offset);
            stats.category = readShort(bytes, (3 * 2) + offset);
            stats.atkBonus = readShort(bytes, (4 * 2) + offset);
            stats.charm = readShort(bytes, (5 * 2) + offset);
            stats.duration = readShort(bytes, (6 * 2) + offset);
            stats.vitalityBonus = readShort(bytes, (7 * 2) + offset);
            stats.fameBonus = readShort(bytes, (8 * 2) + offset);
            stats.popularityBonus = readShort(bytes, (9 * 2) + offset);
            stats.iconTile = readShort(bytes, (10 * 2) + offset);
            stats.requiredLevel = readShort(bytes, (11 * 2) + offset);
            stats.price = readInt(bytes, (12 * 2) + offset);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stats;
    }

    /**
     * Reads fourteen shorts (28 bytes) and then three ints at 28, 32 and 36, 40 bytes in all.
     */
    RecordData readCounters(byte[] bytes, int offset) {
        RecordData counters = new RecordData();
        counters.mainOrSide = readShort(bytes, offset);
        counters.city = readShort(bytes, offset + 2);
        counters.minLevel = readShort(bytes, offset + 4);
        counters.prerequisite = readShort(bytes, offset + 6);
        counters.offerNpc = readShort(bytes, offset + 8);
        counters.handInNpc = readShort(bytes, offset + 10);
        counters.moneyReward = readShort(bytes, offset + 12);
        counters.region = readShort(bytes, offset + 14);
        counters.kind = readShort(bytes, offset + 16);
        counters.workplace = readShort(bytes, offset + 18);
        counters.farmType = readShort(bytes, offset + 20);
        counters.textId = readShort(bytes, offset + 22);
        counters.targetId = readShort(bytes, offset + 24);
        counters.recordByte = readShort(bytes, offset + 26);
        counters.rewardItemOrCoins = readInt(bytes, offset + 28);
        counters.expReward = readInt(bytes, offset + 32);
        counters.goal = readInt(bytes, offset + 36);
        return counters;
    }

    /**
     * Reads twelve consecutive shorts, 24 bytes in all.
     */
    Settings readTileInfo(byte[] bytes, int offset) {
        Settings tile = new Settings();
        tile.patienceMin = readShort(bytes, offset);
        tile.patienceMax = readShort(bytes, offset + 2);
        tile.spawnDelayMin = readShort(bytes, offset + 4);
        tile.spawnDelayMax = readShort(bytes, offset + 6);
        tile.orderSizeMin = readShort(bytes, offset + 8);
        tile.orderSizeMax = readShort(bytes, offset + 10);
        tile.extra = readShort(bytes, offset + 12);
        tile.rank = readShort(bytes, offset + 14);
        tile.shiftLength = readShort(bytes, offset + 16);
        tile.experience = readShort(bytes, offset + 18);
        tile.baseDelay = readShort(bytes, offset + 20);
        tile.color = readShort(bytes, offset + 22);
        return tile;
    }

    ShopItem newOption(int index, int left, int cellWidth, int cellHeight, String text, String hint) {
        ShopItem option = new ShopItem();
        option.id = index;
        option.price = left;
        option.iconIndex = cellWidth;
        option.category = cellHeight;
        option.name = text;
        option.description = hint;
        return option;
    }

    /**
     * Needs at least 5303 bytes, since the last read covers 5299 to 5302. The layout has 33 ints
     * at 0 to 131, then skills at 188, cells at 268 (188 + 20 * 4) and flags at 1656.
     */
    public GameState readSaveData(byte[] bytes) {
        GameState player = new GameState();
        player.moveState = readInt(bytes, 0);
        player.posX = readInt(bytes, 4);
        player.posY = readInt(bytes, 8);
        player.prevX = readInt(bytes, 12);
        player.prevY = readInt(bytes, 16);
        player.targetX = readInt(bytes, 20);
        player.targetY = readInt(bytes, 24);
        player.facing = readInt(bytes, 28);
        player.targetFacing = readInt(bytes, 32);
        player.animFrame = readInt(bytes, 36);
        player.heading = readInt(bytes, 40);
        player.bagCount = readInt(bytes, 44);
        player.mapId = readInt(bytes, 48);
        player.money = readInt(bytes, 52);
        player.goldCoins = readInt(bytes, 56);
        player.health = readInt(bytes, 60);
        player.experience = readInt(bytes, 64);
        player.stamina = readInt(bytes, 68);
        player.intelligence = readInt(bytes, 72);
        player.charm = readInt(bytes, 76);
        player.endurance = readInt(bytes, 80);
        player.vitality = readInt(bytes, 84);
        player.fame = readInt(bytes, 88);
        player.popularity = readInt(bytes, 92);
        player.heroLevel = readInt(bytes, 96);
        player.jobRank = readInt(bytes, 100);
        player.cityIndex = readInt(bytes, 104);
        player.clock = readInt(bytes, 108);
        player.month = readInt(bytes, 112);
        player.day = readInt(bytes, 116);
        player.outfitIndex = readInt(bytes, 120);
        player.taskCount = readInt(bytes, 124);
        player.slotIndex = readInt(bytes, 128);
        for (int i = 0; i < 5; i++) {
            player.waypointX[i] = readInt(bytes, 132 + i * 8);
            player.waypointY[i] = readInt(bytes, 136 + i * 8);
        }
        player.waypointCount = readInt(bytes, 172);
        player.waypointIndex = readInt(bytes, 176);
        player.fittingCount = readInt(bytes, 180);
        player.areaId = readInt(bytes, 184);
        for (int i = 0; i < 20; i++) {
            player.taskIds[i] = readInt(bytes, 188 + i * 4);
        }

        // 341 entries of 4 bytes each span 268 to 1631, which is why the next block starts at
        // 1632.
        for (int i = 0; i < 341; i++) {
            player.taskProgress[i] = readInt(bytes, 268 + i * 4);
        }
        for (int i = 0; i < 3; i++) {
            player.intBuf[i] = readInt(bytes, 1632 + i * 8);
            player.rows[i] = readInt(bytes, 1636 + i * 8);
        }
        for (int i = 0; i < 341; i++) {
            player.taskStates[i] = readInt(bytes, 1656 + i * 4);
        }
        for (int i = 0; i < 3; i++) {
            player.cityRatings[i] = readInt(bytes, 3020 + i * 4);
        }
        // listA ends at 3032, so seven bytes are skipped before listB at 3039. listB then ends at
        // 3319, where listC begins.
        for (int i = 0; i < 70; i++) {
            player.eventFlags[i] = readInt(bytes, 3039 + i * 4);
        }

        for (int i = 0; i < 170; i++) {
            player.outfitStates[i] = readInt(bytes, 3319 + i * 4);
        }
        // Each record takes 6 bytes, an int followed by a short, so 128 records span 3999 to 4766
        // and records2 starts at 4767.
        for (int i = 0; i < 128; i++) {
            player.bag[i].itemId = readInt(bytes, 3999 + i * 6);
            player.bag[i].count = readShort(bytes, 4003 + i * 6);
        }
        for (int i = 0; i < 4; i++) {
            player.equipment[i].itemId = readInt(bytes, 4767 + i * 6);
            player.equipment[i].count = readShort(bytes, 4771 + i * 6);
        }
        for (int i = 0; i < 128; i++) {
            player.fittingIds[i] = readInt(bytes, 4791 + i * 4);
        }
        return player;
    }

    // Writes the value little-endian at offset and advances writeOffset by four.
    public void writeIntAndAdvance(byte[] bytes, int offset, int value) {
        bytes[offset + 3] = (byte) ((value & 0xFF000000) >> 24);
        bytes[offset + 2] = (byte) ((value & 0x00FF0000) >> 16);
        bytes[offset + 1] = (byte) ((value & 0x0000FF00) >> 8);
        bytes[offset + 0] = (byte) (value & 0x000000FF);
        this.itemCount += 4;
    }

    /**
     * The buffer ends exactly where listD ends: 4791 + 128 * 4 = 5303 bytes. After the first call,
     * every write goes to writeOffset, so the order of calls below fixes the byte layout.
     */
    byte[] serializeSave(GameState player) {
        byte[] bytes = new byte[5303];
        writeIntAndAdvance(bytes, 0, player.moveState);
        writeIntAndAdvance(bytes, this.itemCount, player.posX);
        writeIntAndAdvance(bytes, this.itemCount, player.posY);
        writeIntAndAdvance(bytes, this.itemCount, player.prevX);
        writeIntAndAdvance(bytes, this.itemCount, player.prevY);
        writeIntAndAdvance(bytes, this.itemCount, player.targetX);
        writeIntAndAdvance(bytes, this.itemCount, player.targetY);
        writeIntAndAdvance(bytes, this.itemCount, player.facing);
        writeIntAndAdvance(bytes, this.itemCount, player.targetFacing);
        writeIntAndAdvance(bytes, this.itemCount, player.animFrame);
        writeIntAndAdvance(bytes, this.itemCount, player.heading);
        writeIntAndAdvance(bytes, this.itemCount, player.bagCount);
        writeIntAndAdvance(bytes, this.itemCount, player.mapId);
        writeIntAndAdvance(bytes, this.itemCount, player.money);
        writeIntAndAdvance(bytes, this.itemCount, player.goldCoins);
        writeIntAndAdvance(bytes, this.itemCount, player.health);
        writeIntAndAdvance(bytes, this.itemCount, player.experience);
        writeIntAndAdvance(bytes, this.itemCount, player.stamina);
        writeIntAndAdvance(bytes, this.itemCount, player.intelligence);
        writeIntAndAdvance(bytes, this.itemCount, player.charm);
        writeIntAndAdvance(bytes, this.itemCount, player.endurance);
        writeIntAndAdvance(bytes, this.itemCount, player.vitality);
        writeIntAndAdvance(bytes, this.itemCount, player.fame);
        writeIntAndAdvance(bytes, this.itemCount, player.popularity);
        writeIntAndAdvance(bytes, this.itemCount, player.heroLevel);
        writeIntAndAdvance(bytes, this.itemCount, player.jobRank);
        writeIntAndAdvance(bytes, this.itemCount, player.cityIndex);
        writeIntAndAdvance(bytes, this.itemCount, player.clock);
        writeIntAndAdvance(bytes, this.itemCount, player.month);
        writeIntAndAdvance(bytes, this.itemCount, player.day);
        writeIntAndAdvance(bytes, this.itemCount, player.outfitIndex);
        writeIntAndAdvance(bytes, this.itemCount, player.taskCount);
        writeIntAndAdvance(bytes, this.itemCount, player.slotIndex);
        for (int i = 0; i < 5; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.waypointX[i]);
            writeIntAndAdvance(bytes, this.itemCount, player.waypointY[i]);
        }
        writeIntAndAdvance(bytes, this.itemCount, player.waypointCount);
        writeIntAndAdvance(bytes, this.itemCount, player.waypointIndex);
        writeIntAndAdvance(bytes, this.itemCount, player.fittingCount);
        writeIntAndAdvance(bytes, this.itemCount, player.areaId);
        for (int i = 0; i < 20; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.taskIds[i]);
        }

        for (int i = 0; i < 341; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.taskProgress[i]);
        }
        for (int i = 0; i < 3; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.intBuf[i]);
            writeIntAndAdvance(bytes, this.itemCount, player.rows[i]);
        }
        for (int i = 0; i < 341; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.taskStates[i]);
        }
        for (int i = 0; i < 3; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.cityRatings[i]);
        }
        // 7-byte gap, matching the offset 3039 used when reading
        this.itemCount += 7;
        for (int i = 0; i < 70; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.eventFlags[i]);
        }

        for (int i = 0; i < 170; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.outfitStates[i]);
        }
        // Each record is written as the int followed by its low 16 bits, low byte first, to fill
        // the same 6-byte slot that readSaveData reads.
        for (int i = 0; i < 128; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.bag[i].itemId);
            bytes[this.itemCount] = (byte) (player.bag[i].count & 0xFF);
            bytes[this.itemCount + 1] = (byte) ((player.bag[i].count & 0xFF00) >> 8);
            this.itemCount += 2;
        }
        for (int i = 0; i < 4; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.equipment[i].itemId);
            bytes[this.itemCount] = (byte) (player.equipment[i].count & 0xFF);
            bytes[this.itemCount + 1] = (byte) ((player.equipment[i].count & 0xFF00) >> 8);
            this.itemCount += 2;
        }
        for (int i = 0; i < 128; i++) {
            writeIntAndAdvance(bytes, this.itemCount, player.fittingIds[i]);
        }
        return bytes;

    }

    // that is not -99.
    String formatMessage(String text, String s2, String s3, String s4, int n1, int n2) {
        String piece = "";
        int start = 0;
        int length = text.length();
        // An empty text skips the loop and returns an empty string.
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '%' || text.charAt(i) == '$' || i == length - 1) {
                String part = text.substring(start, i);
                if (text.charAt(i) == '%') {
                    if (s2 != null) {
                        piece = new StringBuffer().append(piece).append(part).append(s2).toString();
                        s2 = null;
                    } else if (s3 != null) {
                        piece = new StringBuffer().append(piece).append(part).append(s3).toString();
                        s3 = null;
                    } else if (s4 != null) {
                        piece = new StringBuffer().append(piece).append(part).append(s4).toString();
                        s4 = null;
                    }
                }
                if (text.charAt(i) == '$') {
                    if (n1 != -99) {
                        piece = new StringBuffer().append(piece).append(part).append(n1).toString();
                        n1 = -99;
                    } else if (n2 != -99) {
                        piece = new StringBuffer().append(piece).append(part).append(n2).toString();
                        n2 = -99;
                    }
                }
                if (i == length - 1) {
                    piece = new StringBuffer().append(piece).append(part).toString();
                }
                // The placeholder character itself is never copied; the next piece starts just
                // after it.
                start = i + 1;
            }
        }
        return piece;
    }

    public void drawImageInOwnClip(Image image, int x, int y) {
        // The clip is narrowed to the image's own rectangle and afterwards reset to the full
        // screen, because later draws rely on an unclipped screen.
        this.g.setClip(x, y, image.getWidth(), image.getHeight());
        this.g.drawImage(image, x, y, 20);
        this.g.setClip(0, 0, this.screenWidth, this.canvasHeight);
    }

    public void drawImageCentered(Image image) {
        // The clip is reset first so that a clip left by an earlier draw cannot cut this image.
        // Anchor 3 is HCENTER | VCENTER, which centres the image on the screen midpoint.
        this.g.setClip(0, 0, this.screenWidth, this.canvasHeight);
        this.g.drawImage(image, this.screenWidth / 2, this.canvasHeight / 2, 3);
    }
	// Заполняет таблицу настроек значениями по умолчанию.
	public GameState createNewGameState() {
	  // The Settings constructor has to allocate every array written below, at least as long as
	  // its highest index here: frameDelays and passable 341, records and exits 128, states 170,
	  // dirFlags 70, tileIds 20, widths and heights 5, and ranks, ratios, lanesX and cells 3. It
	  // also has to fill records and cells with objects, because fields of their elements are set
	  // directly. A null element throws NullPointerException, and a shorter array throws
	  // ArrayIndexOutOfBoundsException.
	  GameState unit=new GameState();
	// Any scalar not assigned here keeps Java's default of zero. offsetX, bonus and offsetY are
	// set to 0 explicitly, so their value is plain at a glance.
	unit.moveState =2; unit.posX=127; unit.posY=95; unit.prevX=264; unit.prevY=196; unit.targetX=127; unit.targetY=95; unit.facing=3; unit.targetFacing=3; unit.animFrame=0; unit.heading=90; unit.bagCount=2; unit.mapId=100; unit.money=370000; unit.goldCoins=1000; unit.health=380; unit.experience=462; unit.stamina=421; unit.intelligence=81; unit.charm=436; unit.endurance=821; unit.vitality=261; unit.fame=261; unit.popularity=261; unit.heroLevel=21; unit.jobRank=4; unit.cityIndex=2; unit.clock=1808; unit.month=6; unit.day=15; unit.outfitIndex=0; unit.taskCount=0; unit.slotIndex=0;
	// Each widths entry equals the heights entry at the same index, giving five square sizes.
	// tileIds is non-negative only at indices 0 to 7; indices 8 to 19 hold -1.
	unit.waypointX[0]=240; unit.waypointY[0]=240; unit.waypointX[1]=256; unit.waypointY[1]=256; unit.waypointX[2]=200; unit.waypointY[2]=200; unit.waypointX[3]=256; unit.waypointY[3]=256; unit.waypointX[4]=200; unit.waypointY[4]=200; unit.waypointCount=3; unit.waypointIndex=3; unit.fittingCount=21; unit.areaId=0; unit.taskIds[0]=35; unit.taskIds[1]=29; unit.taskIds[2]=248;
	unit.taskIds[3]=183; unit.taskIds[4]=245; unit.taskIds[5]=19; unit.taskIds[6]=233; unit.taskIds[7]=6; unit.taskIds[8]=-1; unit.taskIds[9]=-1;
	// Entries 0 to 35 follow 8 + 2*i. For example, index 10 holds 28 and index 35 holds 78.
	// Entries 36 to 99 are zero.
	unit.taskIds[10]=-1; unit.taskIds[11]=-1; unit.taskIds[12]=-1; unit.taskIds[13]=-1; unit.taskIds[14]=-1; unit.taskIds[15]=-1; unit.taskIds[16]=-1; unit.taskIds[17]=-1; unit.taskIds[18]=-1; unit.taskIds[19]=-1; unit.taskProgress[0]=8; unit.taskProgress[1]=10; unit.taskProgress[2]=12; unit.taskProgress[3]=14; unit.taskProgress[4]=16; unit.taskProgress[5]=18; unit.taskProgress[6]=20; unit.taskProgress[7]=22; unit.taskProgress[8]=24; unit.taskProgress[9]=26;
	unit.taskProgress[10]=28; unit.taskProgress[11]=30; unit.taskProgress[12]=32; unit.taskProgress[13]=34; unit.taskProgress[14]=36; unit.taskProgress[15]=38; unit.taskProgress[16]=40; unit.taskProgress[17]=42; unit.taskProgress[18]=44; unit.taskProgress[19]=46; unit.taskProgress[20]=48; unit.taskProgress[21]=50; unit.taskProgress[22]=52; unit.taskProgress[23]=54; unit.taskProgress[24]=56; unit.taskProgress[25]=58; unit.taskProgress[26]=60; unit.taskProgress[27]=62; unit.taskProgress[28]=64; unit.taskProgress[29]=66; unit.taskProgress[30]=68; unit.taskProgress[31]=70; unit.taskProgress[32]=72; unit.taskProgress[33]=74; unit.taskProgress[34]=76; unit.taskProgress[35]=78; unit.taskProgress[36]=0; unit.taskProgress[37]=0; unit.taskProgress[38]=0;
	unit.taskProgress[39]=0; unit.taskProgress[40]=0; unit.taskProgress[41]=0; unit.taskProgress[42]=0; unit.taskProgress[43]=0; unit.taskProgress[44]=0; unit.taskProgress[45]=0; unit.taskProgress[46]=0; unit.taskProgress[47]=0; unit.taskProgress[48]=0; unit.taskProgress[49]=0; unit.taskProgress[50]=0; unit.taskProgress[51]=0; unit.taskProgress[52]=0; unit.taskProgress[53]=0; unit.taskProgress[54]=0; unit.taskProgress[55]=0; unit.taskProgress[56]=0; unit.taskProgress[57]=0; unit.taskProgress[58]=0; unit.taskProgress[59]=0; unit.taskProgress[60]=0; unit.taskProgress[61]=0; unit.taskProgress[62]=0; unit.taskProgress[63]=0; unit.taskProgress[64]=0; unit.taskProgress[65]=0; unit.taskProgress[66]=0; unit.taskProgress[67]=0; unit.taskProgress[68]=0; unit.taskProgress[69]=0; unit.taskProgress[70]=0; unit.taskProgress[71]=0; unit.taskProgress[72]=0; unit.taskProgress[73]=0; unit.taskProgress[74]=0; unit.taskProgress[75]=0; unit.taskProgress[76]=0; unit.taskProgress[77]=0; unit.taskProgress[78]=0; unit.taskProgress[79]=0; unit.taskProgress[80]=0; unit.taskProgress[81]=0; unit.taskProgress[82]=0; unit.taskProgress[83]=0; unit.taskProgress[84]=0; unit.taskProgress[85]=0; unit.taskProgress[86]=0; unit.taskProgress[87]=0; unit.taskProgress[88]=0; unit.taskProgress[89]=0; unit.taskProgress[90]=0; unit.taskProgress[91]=0; unit.taskProgress[92]=0; unit.taskProgress[93]=0; unit.taskProgress[94]=0;
	// Entries 100 to 108 follow 2*(i - 99), so index 100 holds 2 and index 108 holds 18. The run
	// ends at 18; from 109 on the values are zero again.
	unit.taskProgress[95]=0; unit.taskProgress[96]=0; unit.taskProgress[97]=0; unit.taskProgress[98]=0; unit.taskProgress[99]=0; unit.taskProgress[100]=2; unit.taskProgress[101]=4; unit.taskProgress[102]=6; unit.taskProgress[103]=8; unit.taskProgress[104]=10; unit.taskProgress[105]=12; unit.taskProgress[106]=14; unit.taskProgress[107]=16; unit.taskProgress[108]=18; unit.taskProgress[109]=0; unit.taskProgress[110]=0; unit.taskProgress[111]=0; unit.taskProgress[112]=0; unit.taskProgress[113]=0; unit.taskProgress[114]=0; unit.taskProgress[115]=0; unit.taskProgress[116]=0; unit.taskProgress[117]=0; unit.taskProgress[118]=0;unit.taskProgress[119]=0; unit.taskProgress[120]=0; unit.taskProgress[121]=0; unit.taskProgress[122]=0; unit.taskProgress[123]=0; unit.taskProgress[124]=0; unit.taskProgress[125]=0; unit.taskProgress[126]=0; unit.taskProgress[127]=0; unit.taskProgress[128]=0; unit.taskProgress[129]=0; unit.taskProgress[130]=0; unit.taskProgress[131]=0; unit.taskProgress[132]=0; unit.taskProgress[133]=0; unit.taskProgress[134]=0; unit.taskProgress[135]=0; unit.taskProgress[136]=0; unit.taskProgress[137]=0; unit.taskProgress[138]=0; unit.taskProgress[139]=0; unit.taskProgress[140]=0; unit.taskProgress[141]=0; unit.taskProgress[142]=0; unit.taskProgress[143]=0; unit.taskProgress[144]=0; unit.taskProgress[145]=0; unit.taskProgress[146]=0; unit.taskProgress[147]=0; unit.taskProgress[148]=0; unit.taskProgress[149]=0; unit.taskProgress[150]=0; unit.taskProgress[151]=0; unit.taskProgress[152]=0; unit.taskProgress[153]=0; unit.taskProgress[154]=0; unit.taskProgress[155]=0; unit.taskProgress[156]=0; unit.taskProgress[157]=0;
	// Entries 165 to 183 follow 2 + (i - 165) / 3 with integer division, so each value repeats
	// three times. Index 168 gives 3, and index 183 gives 2 + 18/3 = 8 and is the last of the run.
	unit.taskProgress[158]=0; unit.taskProgress[159]=0; unit.taskProgress[160]=0; unit.taskProgress[161]=0; unit.taskProgress[162]=0; unit.taskProgress[163]=0; unit.taskProgress[164]=0; unit.taskProgress[165]=2; unit.taskProgress[166]=2; unit.taskProgress[167]=2; unit.taskProgress[168]=3; unit.taskProgress[169]=3; unit.taskProgress[170]=3; unit.taskProgress[171]=4; unit.taskProgress[172]=4; unit.taskProgress[173]=4;
	unit.taskProgress[174]=5; unit.taskProgress[175]=5; unit.taskProgress[176]=5; unit.taskProgress[177]=6; unit.taskProgress[178]=6; unit.taskProgress[179]=6; unit.taskProgress[180]=7; unit.taskProgress[181]=7; unit.taskProgress[182]=7; unit.taskProgress[183]=8;
	unit.taskProgress[184]=0; unit.taskProgress[185]=0; unit.taskProgress[186]=0; unit.taskProgress[187]=0; unit.taskProgress[188]=0; unit.taskProgress[189]=0; unit.taskProgress[190]=0; unit.taskProgress[191]=0; unit.taskProgress[192]=0; unit.taskProgress[193]=0; unit.taskProgress[194]=0; unit.taskProgress[195]=0; unit.taskProgress[196]=0; unit.taskProgress[197]=0; unit.taskProgress[198]=0; unit.taskProgress[199]=0; unit.taskProgress[200]=0; unit.taskProgress[201]=0; unit.taskProgress[202]=0; unit.taskProgress[203]=0; unit.taskProgress[204]=0; unit.taskProgress[205]=0; unit.taskProgress[206]=0; unit.taskProgress[207]=0; unit.taskProgress[208]=0; unit.taskProgress[209]=0; unit.taskProgress[210]=0;
	// Entries 215 to 250 follow i - 214, so index 215 holds 1 and index 250 holds 36. Entries 184
	// to 214 and from 251 on are zero.
	unit.taskProgress[211]=0; unit.taskProgress[212]=0; unit.taskProgress[213]=0; unit.taskProgress[214]=0; unit.taskProgress[215]=1; unit.taskProgress[216]=2; unit.taskProgress[217]=3; unit.taskProgress[218]=4; unit.taskProgress[219]=5; unit.taskProgress[220]=6; unit.taskProgress[221]=7; unit.taskProgress[222]=8; unit.taskProgress[223]=9; unit.taskProgress[224]=10; unit.taskProgress[225]=11; unit.taskProgress[226]=12; unit.taskProgress[227]=13; unit.taskProgress[228]=14; unit.taskProgress[229]=15; unit.taskProgress[230]=16; unit.taskProgress[231]=17; unit.taskProgress[232]=18; unit.taskProgress[233]=19; unit.taskProgress[234]=20; unit.taskProgress[235]=21; unit.taskProgress[236]=22; unit.taskProgress[237]=23; unit.taskProgress[238]=24; unit.taskProgress[239]=25; unit.taskProgress[240]=26; unit.taskProgress[241]=27; unit.taskProgress[242]=28; unit.taskProgress[243]=29; unit.taskProgress[244]=30; unit.taskProgress[245]=31; unit.taskProgress[246]=32; unit.taskProgress[247]=33; unit.taskProgress[248]=34; unit.taskProgress[249]=35; unit.taskProgress[250]=36; unit.taskProgress[251]=0; unit.taskProgress[252]=0;
	unit.taskProgress[253]=0; unit.taskProgress[254]=0; unit.taskProgress[255]=0; unit.taskProgress[256]=0; unit.taskProgress[257]=0; unit.taskProgress[258]=0; unit.taskProgress[259]=0; unit.taskProgress[260]=0; unit.taskProgress[261]=0; unit.taskProgress[262]=0; unit.taskProgress[263]=0; unit.taskProgress[264]=0; unit.taskProgress[265]=0; unit.taskProgress[266]=0; unit.taskProgress[267]=0; unit.taskProgress[268]=0; unit.taskProgress[269]=0; unit.taskProgress[270]=0; unit.taskProgress[271]=0; unit.taskProgress[272]=0; unit.taskProgress[273]=0; unit.taskProgress[274]=0; unit.taskProgress[275]=0; unit.taskProgress[276]=0; unit.taskProgress[277]=0; unit.taskProgress[278]=0; unit.taskProgress[279]=0; unit.taskProgress[280]=0; unit.taskProgress[281]=0; unit.taskProgress[282]=0; unit.taskProgress[283]=0; unit.taskProgress[284]=0; unit.taskProgress[285]=0; unit.taskProgress[286]=0; unit.taskProgress[287]=0; unit.taskProgress[288]=0; unit.taskProgress[289]=0; unit.taskProgress[290]=0; unit.taskProgress[291]=0; unit.taskProgress[292]=0; unit.taskProgress[293]=0; unit.taskProgress[294]=0; unit.taskProgress[295]=0; unit.taskProgress[296]=0; unit.taskProgress[297]=0; unit.taskProgress[298]=0; unit.taskProgress[299]=0; unit.taskProgress[300]=0;
	unit.taskProgress[301]=0; unit.taskProgress[302]=0; unit.taskProgress[303]=0; unit.taskProgress[304]=0; unit.taskProgress[305]=0; unit.taskProgress[306]=0; unit.taskProgress[307]=0; unit.taskProgress[308]=0; unit.taskProgress[309]=0; unit.taskProgress[310]=0; unit.taskProgress[311]=0; unit.taskProgress[312]=0; unit.taskProgress[313]=0; unit.taskProgress[314]=0; unit.taskProgress[315]=5; unit.taskProgress[316]=6; unit.taskProgress[317]=0; unit.taskProgress[318]=0; unit.taskProgress[319]=0; unit.taskProgress[320]=0; unit.taskProgress[321]=0; unit.taskProgress[322]=0; unit.taskProgress[323]=0;
	// Indices 325 to 328 hold 20, 47, 70 and 80. They follow no step, so each one has to be edited
	// by hand.
	unit.taskProgress[324]=0; unit.taskProgress[325]=20; unit.taskProgress[326]=47; unit.taskProgress[327]=70; unit.taskProgress[328]=80; unit.taskProgress[329]=0; unit.taskProgress[330]=0; unit.taskProgress[331]=0; unit.taskProgress[332]=0; unit.taskProgress[333]=0; unit.taskProgress[334]=0; unit.taskProgress[335]=0; unit.taskProgress[336]=0; unit.taskProgress[337]=0; unit.taskProgress[338]=0; unit.taskProgress[339]=0; unit.taskProgress[340]=0; unit.intBuf[0]=0; unit.rows[0]=0;
	// Every index with a non-zero frameDelays value also has passable set to 3. Passable is 3 at
	// some other indices as well: 125 to 129, 140 to 148, 320 to 321 and 335 to 340. No value
	// other than 0 and 3 is stored in this table.
	unit.intBuf[1]=0; unit.rows[1]=0; unit.intBuf[2]=0; unit.rows[2]=0; unit.taskStates[0]=3; unit.taskStates[1]=3; unit.taskStates[2]=3; unit.taskStates[3]=3; unit.taskStates[4]=3; unit.taskStates[5]=3; unit.taskStates[6]=3; unit.taskStates[7]=3; unit.taskStates[8]=3; unit.taskStates[9]=3; unit.taskStates[10]=3; unit.taskStates[11]=3;
	unit.taskStates[12]=3; unit.taskStates[13]=3; unit.taskStates[14]=3; unit.taskStates[15]=3; unit.taskStates[16]=3; unit.taskStates[17]=3; unit.taskStates[18]=3; unit.taskStates[19]=3; unit.taskStates[20]=3; unit.taskStates[21]=3; unit.taskStates[22]=3; unit.taskStates[23]=3; unit.taskStates[24]=3; unit.taskStates[25]=3; unit.taskStates[26]=3; unit.taskStates[27]=3; unit.taskStates[28]=3; unit.taskStates[29]=3; unit.taskStates[30]=3; unit.taskStates[31]=3; unit.taskStates[32]=3; unit.taskStates[33]=3; unit.taskStates[34]=3; unit.taskStates[35]=3; unit.taskStates[36]=0; unit.taskStates[37]=0; unit.taskStates[38]=0; unit.taskStates[39]=0; unit.taskStates[40]=0; unit.taskStates[41]=0; unit.taskStates[42]=0;
	unit.taskStates[43]=0; unit.taskStates[44]=0; unit.taskStates[45]=0; unit.taskStates[46]=0; unit.taskStates[47]=0; unit.taskStates[48]=0; unit.taskStates[49]=0; unit.taskStates[50]=0; unit.taskStates[51]=0; unit.taskStates[52]=0; unit.taskStates[53]=0; unit.taskStates[54]=0; unit.taskStates[55]=0; unit.taskStates[56]=0; unit.taskStates[57]=0; unit.taskStates[58]=0; unit.taskStates[59]=0; unit.taskStates[60]=0; unit.taskStates[61]=0; unit.taskStates[62]=0; unit.taskStates[63]=0; unit.taskStates[64]=0; unit.taskStates[65]=0; unit.taskStates[66]=0; unit.taskStates[67]=0; unit.taskStates[68]=0; unit.taskStates[69]=0; unit.taskStates[70]=0;
	unit.taskStates[71]=0; unit.taskStates[72]=0; unit.taskStates[73]=0; unit.taskStates[74]=0; unit.taskStates[75]=0; unit.taskStates[76]=0; unit.taskStates[77]=0; unit.taskStates[78]=0; unit.taskStates[79]=0; unit.taskStates[80]=0; unit.taskStates[81]=0; unit.taskStates[82]=0; unit.taskStates[83]=0; unit.taskStates[84]=0; unit.taskStates[85]=0; unit.taskStates[86]=0; unit.taskStates[87]=0; unit.taskStates[88]=0; unit.taskStates[89]=0; unit.taskStates[90]=0; unit.taskStates[91]=0; unit.taskStates[92]=0; unit.taskStates[93]=0; unit.taskStates[94]=0;
	unit.taskStates[95]=0; unit.taskStates[96]=0; unit.taskStates[97]=0; unit.taskStates[98]=0; unit.taskStates[99]=0; unit.taskStates[100]=3; unit.taskStates[101]=3; unit.taskStates[102]=3; unit.taskStates[103]=3; unit.taskStates[104]=3; unit.taskStates[105]=3; unit.taskStates[106]=3; unit.taskStates[107]=3;
	unit.taskStates[108]=3; unit.taskStates[109]=0; unit.taskStates[110]=0; unit.taskStates[111]=0; unit.taskStates[112]=0; unit.taskStates[113]=0; unit.taskStates[114]=0; unit.taskStates[115]=0; unit.taskStates[116]=0; unit.taskStates[117]=0; unit.taskStates[118]=0; unit.taskStates[119]=0; unit.taskStates[120]=0; unit.taskStates[121]=0; unit.taskStates[122]=0; unit.taskStates[123]=0; unit.taskStates[124]=0; unit.taskStates[125]=3; unit.taskStates[126]=3; unit.taskStates[127]=3; unit.taskStates[128]=3; unit.taskStates[129]=3; unit.taskStates[130]=0; unit.taskStates[131]=0;
	unit.taskStates[132]=0; unit.taskStates[133]=0; unit.taskStates[134]=0; unit.taskStates[135]=0; unit.taskStates[136]=0; unit.taskStates[137]=0; unit.taskStates[138]=0; unit.taskStates[139]=0; unit.taskStates[140]=3; unit.taskStates[141]=3; unit.taskStates[142]=3; unit.taskStates[143]=3; unit.taskStates[144]=3; unit.taskStates[145]=3; unit.taskStates[146]=3; unit.taskStates[147]=3;
	unit.taskStates[148]=3; unit.taskStates[149]=0; unit.taskStates[150]=0; unit.taskStates[151]=0; unit.taskStates[152]=0; unit.taskStates[153]=0; unit.taskStates[154]=0; unit.taskStates[155]=0; unit.taskStates[156]=0; unit.taskStates[157]=0; unit.taskStates[158]=0; unit.taskStates[159]=0; unit.taskStates[160]=0; unit.taskStates[161]=0; unit.taskStates[162]=0; unit.taskStates[163]=0; unit.taskStates[164]=0; unit.taskStates[165]=3; unit.taskStates[166]=3; unit.taskStates[167]=3;
	unit.taskStates[168]=3; unit.taskStates[169]=3; unit.taskStates[170]=3; unit.taskStates[171]=3; unit.taskStates[172]=3; unit.taskStates[173]=3; unit.taskStates[174]=3; unit.taskStates[175]=3; unit.taskStates[176]=3; unit.taskStates[177]=3; unit.taskStates[178]=3; unit.taskStates[179]=3; unit.taskStates[180]=3; unit.taskStates[181]=3; unit.taskStates[182]=3; unit.taskStates[183]=3; unit.taskStates[184]=0; unit.taskStates[185]=0; unit.taskStates[186]=0; unit.taskStates[187]=0;
	unit.taskStates[188]=0; unit.taskStates[189]=0; unit.taskStates[190]=0; unit.taskStates[191]=0; unit.taskStates[192]=0; unit.taskStates[193]=0; unit.taskStates[194]=0; unit.taskStates[195]=0; unit.taskStates[196]=0; unit.taskStates[197]=0; unit.taskStates[198]=0; unit.taskStates[199]=0; unit.taskStates[200]=0; unit.taskStates[201]=0; unit.taskStates[202]=0; unit.taskStates[203]=0; unit.taskStates[204]=0; unit.taskStates[205]=0; unit.taskStates[206]=0; unit.taskStates[207]=0; unit.taskStates[208]=0; unit.taskStates[209]=0; unit.taskStates[210]=0;
	unit.taskStates[211]=0; unit.taskStates[212]=0; unit.taskStates[213]=0; unit.taskStates[214]=0; unit.taskStates[215]=3; unit.taskStates[216]=3; unit.taskStates[217]=3; unit.taskStates[218]=3; unit.taskStates[219]=3; unit.taskStates[220]=3; unit.taskStates[221]=3; unit.taskStates[222]=3; unit.taskStates[223]=3; unit.taskStates[224]=3; unit.taskStates[225]=3; unit.taskStates[226]=3; unit.taskStates[227]=3; unit.taskStates[228]=3; unit.taskStates[229]=3; unit.taskStates[230]=3; unit.taskStates[231]=3; unit.taskStates[232]=3; unit.taskStates[233]=3; unit.taskStates[234]=3; unit.taskStates[235]=3; unit.taskStates[236]=3;
	unit.taskStates[237]=3; unit.taskStates[238]=3; unit.taskStates[239]=3; unit.taskStates[240]=3; unit.taskStates[241]=3; unit.taskStates[242]=3; unit.taskStates[243]=3; unit.taskStates[244]=3; unit.taskStates[245]=3; unit.taskStates[246]=3; unit.taskStates[247]=3; unit.taskStates[248]=3; unit.taskStates[249]=3; unit.taskStates[250]=3; unit.taskStates[251]=0; unit.taskStates[252]=0;
	unit.taskStates[253]=0; unit.taskStates[254]=0; unit.taskStates[255]=0; unit.taskStates[256]=0; unit.taskStates[257]=0; unit.taskStates[258]=0; unit.taskStates[259]=0; unit.taskStates[260]=0; unit.taskStates[261]=0; unit.taskStates[262]=0; unit.taskStates[263]=0; unit.taskStates[264]=0; unit.taskStates[265]=0; unit.taskStates[266]=0; unit.taskStates[267]=0; unit.taskStates[268]=0; unit.taskStates[269]=0; unit.taskStates[270]=0; unit.taskStates[271]=0; unit.taskStates[272]=0; unit.taskStates[273]=0; unit.taskStates[274]=0; unit.taskStates[275]=0;
	unit.taskStates[276]=0; unit.taskStates[277]=0; unit.taskStates[278]=0; unit.taskStates[279]=0; unit.taskStates[280]=0; unit.taskStates[281]=0; unit.taskStates[282]=0; unit.taskStates[283]=0; unit.taskStates[284]=0; unit.taskStates[285]=0; unit.taskStates[286]=0; unit.taskStates[287]=0; unit.taskStates[288]=0; unit.taskStates[289]=0; unit.taskStates[290]=0; unit.taskStates[291]=0; unit.taskStates[292]=0; unit.taskStates[293]=0; unit.taskStates[294]=0;
	unit.taskStates[295]=0; unit.taskStates[296]=0; unit.taskStates[297]=0; unit.taskStates[298]=0; unit.taskStates[299]=0; unit.taskStates[300]=0; unit.taskStates[301]=0; unit.taskStates[302]=0; unit.taskStates[303]=0; unit.taskStates[304]=0; unit.taskStates[305]=0; unit.taskStates[306]=0; unit.taskStates[307]=0; unit.taskStates[308]=0; unit.taskStates[309]=0; unit.taskStates[310]=0; unit.taskStates[311]=0; unit.taskStates[312]=0; unit.taskStates[313]=0; unit.taskStates[314]=0; unit.taskStates[315]=3; unit.taskStates[316]=3; unit.taskStates[317]=0; unit.taskStates[318]=0; unit.taskStates[319]=0; unit.taskStates[320]=3; unit.taskStates[321]=3; unit.taskStates[322]=0; unit.taskStates[323]=0; unit.taskStates[324]=0;
	// lanesX gets exactly three entries, in the order 5, 6, 1.
	unit.taskStates[325]=3; unit.taskStates[326]=3; unit.taskStates[327]=3; unit.taskStates[328]=3; unit.taskStates[329]=0; unit.taskStates[330]=0; unit.taskStates[331]=0; unit.taskStates[332]=0; unit.taskStates[333]=0; unit.taskStates[334]=0; unit.taskStates[335]=3; unit.taskStates[336]=3; unit.taskStates[337]=3; unit.taskStates[338]=3; unit.taskStates[339]=3; unit.taskStates[340]=3; unit.cityRatings[0]=5; unit.cityRatings[1]=6; unit.cityRatings[2]=1; 
	// dirFlags is 1 for indices 0 to 41 and 0 for indices 42 to 69.
	unit.eventFlags[0]=1;
	unit.eventFlags[1]=1; unit.eventFlags[2]=1;
	unit.eventFlags[3]=1; unit.eventFlags[4]=1; unit.eventFlags[5]=1; unit.eventFlags[6]=1; unit.eventFlags[7]=1; unit.eventFlags[8]=1; unit.eventFlags[9]=1; unit.eventFlags[10]=1; unit.eventFlags[11]=1; unit.eventFlags[12]=1; unit.eventFlags[13]=1; unit.eventFlags[14]=1; unit.eventFlags[15]=1; unit.eventFlags[16]=1; unit.eventFlags[17]=1; unit.eventFlags[18]=1; unit.eventFlags[19]=1; unit.eventFlags[20]=1;
	unit.eventFlags[21]=1; unit.eventFlags[22]=1; unit.eventFlags[23]=1; unit.eventFlags[24]=1; unit.eventFlags[25]=1; unit.eventFlags[26]=1; unit.eventFlags[27]=1; unit.eventFlags[28]=1; unit.eventFlags[29]=1; unit.eventFlags[30]=1; unit.eventFlags[31]=1; unit.eventFlags[32]=1; unit.eventFlags[33]=1; unit.eventFlags[34]=1; unit.eventFlags[35]=1; unit.eventFlags[36]=1; unit.eventFlags[37]=1; unit.eventFlags[38]=1; unit.eventFlags[39]=1; unit.eventFlags[40]=1; unit.eventFlags[41]=1; unit.eventFlags[42]=0;
	// states holds only 0, 1 and 2. The value 1 appears only at indices 3, 82 and 91.
	unit.eventFlags[43]=0; unit.eventFlags[44]=0; unit.eventFlags[45]=0; unit.eventFlags[46]=0; unit.eventFlags[47]=0; unit.eventFlags[48]=0; unit.eventFlags[49]=0; unit.eventFlags[50]=0; unit.eventFlags[51]=0; unit.eventFlags[52]=0; unit.eventFlags[53]=0; unit.eventFlags[54]=0; unit.eventFlags[55]=0; unit.eventFlags[56]=0; unit.eventFlags[57]=0; unit.eventFlags[58]=0; unit.eventFlags[59]=0; unit.eventFlags[60]=0; unit.eventFlags[61]=0; unit.eventFlags[62]=0; unit.eventFlags[63]=0; unit.eventFlags[64]=0; unit.eventFlags[65]=0; unit.eventFlags[66]=0; unit.eventFlags[67]=0; unit.eventFlags[68]=0; unit.eventFlags[69]=0; unit.outfitStates[0]=2;
	unit.outfitStates[1]=2; unit.outfitStates[2]=2; unit.outfitStates[3]=1; unit.outfitStates[4]=2; unit.outfitStates[5]=0; unit.outfitStates[6]=0; unit.outfitStates[7]=0; unit.outfitStates[8]=0; unit.outfitStates[9]=2;
	unit.outfitStates[10]=2; unit.outfitStates[11]=2; unit.outfitStates[12]=2; unit.outfitStates[13]=2; unit.outfitStates[14]=2; unit.outfitStates[15]=0; unit.outfitStates[16]=0; unit.outfitStates[17]=0;
 unit.outfitStates[18]=2; unit.outfitStates[19]=2; unit.outfitStates[20]=2; unit.outfitStates[21]=0; unit.outfitStates[22]=0; unit.outfitStates[23]=0; unit.outfitStates[24]=0; unit.outfitStates[25]=0; unit.outfitStates[26]=0;
  unit.outfitStates[27]=0; unit.outfitStates[28]=0; unit.outfitStates[29]=0; unit.outfitStates[30]=0; unit.outfitStates[31]=0; unit.outfitStates[32]=0; unit.outfitStates[33]=0; unit.outfitStates[34]=0; unit.outfitStates[35]=0; unit.outfitStates[36]=0; unit.outfitStates[37]=0; unit.outfitStates[38]=0; unit.outfitStates[39]=0; unit.outfitStates[40]=0; unit.outfitStates[41]=0; unit.outfitStates[42]=0; unit.outfitStates[43]=0; unit.outfitStates[44]=0; unit.outfitStates[45]=0; unit.outfitStates[46]=0; unit.outfitStates[47]=0; unit.outfitStates[48]=0; unit.outfitStates[49]=0; unit.outfitStates[50]=0; unit.outfitStates[51]=0; unit.outfitStates[52]=0; unit.outfitStates[53]=0; unit.outfitStates[54]=0; unit.outfitStates[55]=0; unit.outfitStates[56]=0; unit.outfitStates[57]=0; unit.outfitStates[58]=0; unit.outfitStates[59]=0; unit.outfitStates[60]=0; unit.outfitStates[61]=0;
 unit.outfitStates[62]=0; unit.outfitStates[63]=2; unit.outfitStates[64]=2; unit.outfitStates[65]=2; unit.outfitStates[66]=2; unit.outfitStates[67]=2; unit.outfitStates[68]=2; unit.outfitStates[69]=2; unit.outfitStates[70]=2; unit.outfitStates[71]=2; unit.outfitStates[72]=2; unit.outfitStates[73]=2; unit.outfitStates[74]=2; unit.outfitStates[75]=2; unit.outfitStates[76]=2; unit.outfitStates[77]=2; unit.outfitStates[78]=2; unit.outfitStates[79]=2; unit.outfitStates[80]=2; unit.outfitStates[81]=2; unit.outfitStates[82]=1; unit.outfitStates[83]=2; unit.outfitStates[84]=0; unit.outfitStates[85]=0; unit.outfitStates[86]=2; unit.outfitStates[87]=0; unit.outfitStates[88]=0; unit.outfitStates[89]=0; unit.outfitStates[90]=0; unit.outfitStates[91]=1; unit.outfitStates[92]=0; unit.outfitStates[93]=0; unit.outfitStates[94]=0;
 unit.outfitStates[95]=0; unit.outfitStates[96]=0; unit.outfitStates[97]=0; unit.outfitStates[98]=0; unit.outfitStates[99]=0; unit.outfitStates[100]=0; unit.outfitStates[101]=0; unit.outfitStates[102]=0; unit.outfitStates[103]=0; unit.outfitStates[104]=0; unit.outfitStates[105]=0; unit.outfitStates[106]=0; unit.outfitStates[107]=0; unit.outfitStates[108]=0; unit.outfitStates[109]=0; unit.outfitStates[110]=0; unit.outfitStates[111]=0; unit.outfitStates[112]=0; unit.outfitStates[113]=0; unit.outfitStates[114]=0; unit.outfitStates[115]=0; unit.outfitStates[116]=0; unit.outfitStates[117]=0; unit.outfitStates[118]=0; unit.outfitStates[119]=0; unit.outfitStates[120]=0; unit.outfitStates[121]=0; unit.outfitStates[122]=0; unit.outfitStates[123]=2; unit.outfitStates[124]=2; unit.outfitStates[125]=2; unit.outfitStates[126]=2;
  unit.outfitStates[127]=2; unit.outfitStates[128]=2; unit.outfitStates[129]=2; unit.outfitStates[130]=2; unit.outfitStates[131]=2; unit.outfitStates[132]=0; unit.outfitStates[133]=0; unit.outfitStates[134]=0; unit.outfitStates[135]=0; unit.outfitStates[136]=0; unit.outfitStates[137]=0; unit.outfitStates[138]=0; unit.outfitStates[139]=0; unit.outfitStates[140]=0; unit.outfitStates[141]=0; unit.outfitStates[142]=0; unit.outfitStates[143]=0; unit.outfitStates[144]=0; unit.outfitStates[145]=0;
  // Only records 0 and 1 get a non-negative cellIndex and a kind. From index 2 on, only cellIndex
  // is set, to -1, so kind keeps whatever value the Settings constructor gave it.
  unit.outfitStates[146]=0; unit.outfitStates[147]=0; unit.outfitStates[148]=0; unit.outfitStates[149]=0; unit.outfitStates[150]=0; unit.outfitStates[151]=0; unit.outfitStates[152]=0; unit.outfitStates[153]=0; unit.outfitStates[154]=0; unit.outfitStates[155]=0; unit.outfitStates[156]=0; unit.outfitStates[157]=0; unit.outfitStates[158]=0; unit.outfitStates[159]=0; unit.outfitStates[160]=0; unit.outfitStates[161]=0; unit.outfitStates[162]=0; unit.outfitStates[163]=0; unit.outfitStates[164]=0; unit.outfitStates[165]=0; unit.outfitStates[166]=0; unit.outfitStates[167]=0; unit.outfitStates[168]=0; unit.outfitStates[169]=0; unit.bag[0].itemId=170; unit.bag[0].count=3; unit.bag[1].itemId=171;
  unit.bag[1].count=5; unit.bag[2].itemId=-1; unit.bag[3].itemId=-1; unit.bag[4].itemId=-1; unit.bag[5].itemId=-1; unit.bag[6].itemId=-1; unit.bag[7].itemId=-1; unit.bag[8].itemId=-1; unit.bag[9].itemId=-1; unit.bag[10].itemId=-1;
  unit.bag[11].itemId=-1; unit.bag[12].itemId=-1; unit.bag[13].itemId=-1; unit.bag[14].itemId=-1; unit.bag[15].itemId=-1; unit.bag[16].itemId=-1; unit.bag[17].itemId=-1; unit.bag[18].itemId=-1; unit.bag[19].itemId=-1; unit.bag[20].itemId=-1; unit.bag[21].itemId=-1; unit.bag[22].itemId=-1; unit.bag[23].itemId=-1; unit.bag[24].itemId=-1; unit.bag[25].itemId=-1; unit.bag[26].itemId=-1; unit.bag[27].itemId=-1; unit.bag[28].itemId=-1; unit.bag[29].itemId=-1; unit.bag[30].itemId=-1; unit.bag[31].itemId=-1; unit.bag[32].itemId=-1; unit.bag[33].itemId=-1;
  unit.bag[34].itemId=-1; unit.bag[35].itemId=-1; unit.bag[36].itemId=-1; unit.bag[37].itemId=-1; unit.bag[38].itemId=-1; unit.bag[39].itemId=-1; unit.bag[40].itemId=-1; unit.bag[41].itemId=-1; unit.bag[42].itemId=-1;
  unit.bag[43].itemId=-1; unit.bag[44].itemId=-1; unit.bag[45].itemId=-1; unit.bag[46].itemId=-1; unit.bag[47].itemId=-1; unit.bag[48].itemId=-1; unit.bag[49].itemId=-1; unit.bag[50].itemId=-1; unit.bag[51].itemId=-1;
  unit.bag[52].itemId=-1; unit.bag[53].itemId=-1; unit.bag[54].itemId=-1; unit.bag[55].itemId=-1; unit.bag[56].itemId=-1; unit.bag[57].itemId=-1; unit.bag[58].itemId=-1; unit.bag[59].itemId=-1; unit.bag[60].itemId=-1;
  unit.bag[61].itemId=-1; unit.bag[62].itemId=-1; unit.bag[63].itemId=-1; unit.bag[64].itemId=-1; unit.bag[65].itemId=-1; unit.bag[66].itemId=-1; unit.bag[67].itemId=-1; unit.bag[68].itemId=-1; unit.bag[69].itemId=-1;
  unit.bag[70].itemId=-1; unit.bag[71].itemId=-1; unit.bag[72].itemId=-1; unit.bag[73].itemId=-1; unit.bag[74].itemId=-1; unit.bag[75].itemId=-1; unit.bag[76].itemId=-1; unit.bag[77].itemId=-1; unit.bag[78].itemId=-1;
  unit.bag[79].itemId=-1; unit.bag[80].itemId=-1; unit.bag[81].itemId=-1; unit.bag[82].itemId=-1;
unit.bag[83].itemId=-1; unit.bag[84].itemId=-1; unit.bag[85].itemId=-1; unit.bag[86].itemId=-1; unit.bag[87].itemId=-1;
unit.bag[88].itemId=-1; unit.bag[89].itemId=-1; unit.bag[90].itemId=-1; unit.bag[91].itemId=-1;
unit.bag[92].itemId=-1; unit.bag[93].itemId=-1; unit.bag[94].itemId=-1; unit.bag[95].itemId=-1;
unit.bag[96].itemId=-1; unit.bag[97].itemId=-1; unit.bag[98].itemId=-1; unit.bag[99].itemId=-1;
unit.bag[100].itemId=-1; unit.bag[101].itemId=-1; unit.bag[102].itemId=-1; unit.bag[103].itemId=-1;
unit.bag[104].itemId=-1; unit.bag[105].itemId=-1; unit.bag[106].itemId=-1; unit.bag[107].itemId=-1;
unit.bag[108].itemId=-1; unit.bag[109].itemId=-1; unit.bag[110].itemId=-1; unit.bag[111].itemId=-1;
unit.bag[112].itemId=-1; unit.bag[113].itemId=-1; unit.bag[114].itemId=-1; unit.bag[115].itemId=-1;
unit.bag[116].itemId=-1; unit.bag[117].itemId=-1; unit.bag[118].itemId=-1; unit.bag[119].itemId=-1;
unit.bag[120].itemId=-1; unit.bag[121].itemId=-1; unit.bag[122].itemId=-1; unit.bag[123].itemId=-1;
unit.bag[124].itemId=-1; unit.bag[125].itemId=-1; unit.bag[126].itemId=-1; unit.bag[127].itemId=-1;
// The cell indices are stored out of numeric order, as 201, 203, 202. Code that looks cells up by
// position gets that order.
unit.equipment[0].itemId=201; unit.equipment[1].itemId=203; unit.equipment[2].itemId=202;
// Entries 0 to 20 hold non-negative values in no sorted order, and entries 21 to 127 hold -1. A
// loop that stops at the first -1 therefore sees exactly 21 values.
unit.fittingIds[0]=64; unit.fittingIds[1]=54; unit.fittingIds[2]=59; unit.fittingIds[3]=73; unit.fittingIds[4]=78; unit.fittingIds[5]=83; unit.fittingIds[6]=92; unit.fittingIds[7]=125; unit.fittingIds[8]=130;
unit.fittingIds[9]=135; unit.fittingIds[10]=145; unit.fittingIds[11]=50; unit.fittingIds[12]=74; unit.fittingIds[13]=69; unit.fittingIds[14]=65; unit.fittingIds[15]=60; unit.fittingIds[16]=93; unit.fittingIds[17]=105; unit.fittingIds[18]=136; unit.fittingIds[19]=88;
unit.fittingIds[20]=90; unit.fittingIds[21]=-1; unit.fittingIds[22]=-1; unit.fittingIds[23]=-1; unit.fittingIds[24]=-1; unit.fittingIds[25]=-1;
unit.fittingIds[26]=-1; unit.fittingIds[27]=-1; unit.fittingIds[28]=-1; unit.fittingIds[29]=-1;
unit.fittingIds[30]=-1; unit.fittingIds[31]=-1; unit.fittingIds[32]=-1; unit.fittingIds[33]=-1; unit.fittingIds[34]=-1; unit.fittingIds[35]=-1; unit.fittingIds[36]=-1; unit.fittingIds[37]=-1; unit.fittingIds[38]=-1; unit.fittingIds[39]=-1; unit.fittingIds[40]=-1;
unit.fittingIds[41]=-1; unit.fittingIds[42]=-1; unit.fittingIds[43]=-1; unit.fittingIds[44]=-1; unit.fittingIds[45]=-1; unit.fittingIds[46]=-1; unit.fittingIds[47]=-1; unit.fittingIds[48]=-1; unit.fittingIds[49]=-1; unit.fittingIds[50]=-1; unit.fittingIds[51]=-1; unit.fittingIds[52]=-1; unit.fittingIds[53]=-1; unit.fittingIds[54]=-1; unit.fittingIds[55]=-1; unit.fittingIds[56]=-1; unit.fittingIds[57]=-1;
unit.fittingIds[58]=-1; unit.fittingIds[59]=-1; unit.fittingIds[60]=-1; unit.fittingIds[61]=-1; unit.fittingIds[62]=-1; unit.fittingIds[63]=-1; unit.fittingIds[64]=-1; unit.fittingIds[65]=-1; unit.fittingIds[66]=-1;
unit.fittingIds[67]=-1; unit.fittingIds[68]=-1; unit.fittingIds[69]=-1; unit.fittingIds[70]=-1; unit.fittingIds[71]=-1; unit.fittingIds[72]=-1; unit.fittingIds[73]=-1; unit.fittingIds[74]=-1; unit.fittingIds[75]=-1; unit.fittingIds[76]=-1; unit.fittingIds[77]=-1; unit.fittingIds[78]=-1; unit.fittingIds[79]=-1; unit.fittingIds[80]=-1; unit.fittingIds[81]=-1; unit.fittingIds[82]=-1; unit.fittingIds[83]=-1; unit.fittingIds[84]=-1; unit.fittingIds[85]=-1; unit.fittingIds[86]=-1; unit.fittingIds[87]=-1;
unit.fittingIds[88]=-1; unit.fittingIds[89]=-1; unit.fittingIds[90]=-1; unit.fittingIds[91]=-1; unit.fittingIds[92]=-1; unit.fittingIds[93]=-1; unit.fittingIds[94]=-1; unit.fittingIds[95]=-1; unit.fittingIds[96]=-1;
unit.fittingIds[97]=-1; unit.fittingIds[98]=-1; unit.fittingIds[99]=-1;
unit.fittingIds[100]=-1; unit.fittingIds[101]=-1; unit.fittingIds[102]=-1; unit.fittingIds[103]=-1; unit.fittingIds[104]=-1; unit.fittingIds[105]=-1; unit.fittingIds[106]=-1; unit.fittingIds[107]=-1;
unit.fittingIds[108]=-1; unit.fittingIds[109]=-1; unit.fittingIds[110]=-1; unit.fittingIds[111]=-1; unit.fittingIds[112]=-1; unit.fittingIds[113]=-1; unit.fittingIds[114]=-1; unit.fittingIds[115]=-1;
unit.fittingIds[116]=-1; unit.fittingIds[117]=-1; unit.fittingIds[118]=-1; unit.fittingIds[119]=-1; unit.fittingIds[120]=-1; unit.fittingIds[121]=-1; unit.fittingIds[122]=-1; unit.fittingIds[123]=-1; unit.fittingIds[124]=-1;
unit.fittingIds[125]=-1; unit.fittingIds[126]=-1; unit.fittingIds[127]=-1;
					// Each call builds and returns a fresh Settings object, so changes a caller
					// makes to its fields do not carry over to the result of a later call.
					return unit;
}
    // Called by openSoftMenu and openSubScreen. Like keyReleased and hideNotify, it drops the key lock
    // and stops a walking hero, because no key release reaches state 22 later.
    void resetInput() {
        inputLocked = false;
        if (gameState.moveState == actorWalking) {
            gameState.moveState = actorStanding;
            gameState.animFrame = 0;
        }
    }
    /** The one SoundPlayer, created at the end of the constructor; startEffect and stopEffect play through it. */
    SoundPlayer soundPlayer;
    /** Per-task texts that buildDialog formats by the task's text id. The game ships none, so they are blank. */
    String[] tips = blankTexts(341), messages = blankTexts(341);
    String[] blankTexts(int n) { String[] t = new String[n]; for (int i = 0; i < n; i++) t[i] = ""; return t; }
    // An arrow key on the map starts the hero walking; heading = dir * 90 (0 right, 1 up, 2 left, 3 down).
    void walkHero(int dir) {
        gameState.heading = dir * 90;
        gameState.moveState = actorWalking;
    }
}
