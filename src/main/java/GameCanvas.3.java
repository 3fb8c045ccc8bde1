import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    /** 当前Graphics */
    Graphics graphics;

    public static final int INVALID_INDEX = -7;
    byte warningTextCount = 35;
    int IMAGE_CAPACITY = 356;
    int CELL_CAPACITY = 1024;
    byte ICON_CAPACITY = 32;
    byte RECORD_CAPACITY = 16;
    int GUEST_CAPACITY = 341;
    int ITEM_CAPACITY = 312;
    int FRAME_BUDGET = 170;
    byte MISSILE_CAPACITY = 16;
    /**
     * Instance fields initialise in textual order. Any array sized by a capacity field must be
     * declared after that field.
     */
    int tileBufferSize = tileUnit * 20 * 24;

    /**
     * 状态常量
     */
    public static final byte STATE_LOGO = 1;
    public static final byte STATE_SHOP_MENU = 8;
    public static final byte STATE_MINIGAME_START = 15;
    public static final byte STATE_BOTTOM_SCENE = 17;
    public static final byte STATE_PHASE_ONE = 18;
    public static final byte STATE_LEVEL = 20;
    public static final byte STATE_MINIGAME_END = 21;
    public static final byte STATE_INTRO = 29;
    public static final byte STATE_MENU = 33;
    public static final byte STATE_BUY_DIALOG = 48;
    public static final byte STATE_INTRO_SCREEN = 55;

    byte HERO_ACTION_STAND = 1;
    byte PHASE_NONE = 0;
    byte HERO_ACTION_WALK = 2;
    /**
     * Must be entered with m_mask of at least 5 so that the load step at 4 runs. Unlike states 54
     * and 40, the decrement here has no guard, so a value of 0 or less never reaches the exit at
     * 0.
     */
    byte ALERT_NONE = 0;
    byte DIR_DOWN = 1;
    byte ALERT_SHOP = 5;
    byte ALERT_MAIL = 6;
    byte ALERT_EVENT = 9;
    byte ALERT_BATTLE = 17;
    byte ALERT_ENDING = 19;
    byte SOUND_NONE = 0;
    byte SOUND_CHAT = 9;
    byte SOUND_ALERT = 11;
    byte PHASE_IDLE = 3;
    byte PHASE_WAIT = 4;
    byte PHASE_HIT = 7;
    byte PHASE_DONE = 10;
    byte PHASE_LIMIT = 20;
    byte DIRECTION_DOWN = 2;
    byte MENU_STATUS = 4;
    byte MENU_ITEMS = 5;
    byte MENU_SHOP = 11;
    byte MENU_MAIL = 16;
    byte MENU_MAP = 22;
    byte MENU_SYSTEM = 32;
    short[] frameCounts = {13, 12, 14, 15, 17, 15, 16, 16, 16, 10, 9, 9, 12, 17, 11, 12, 11, 16, 17, 15, 12, 14, 3, 11};

    class ShopItem {
        int id;
        int price;
        int iconIndex;
        int category;
        String name;
        String description;
    }

    class Attributes {
        short x;
        short y;
        short speedX;
        short speedY;
        short type;
        short life;
    }

    class Stats {
        int level;
        int exp;
        int hp;
        int maxHp;
        int attack;
        int defense;
    }

    class HeroStats {
        String name = "";
        short id;
        short type;
        short price;
        short icon;
        short count;
        short level;
        short attack;
        short defense;
        short speed;
        short charm;
        short weight;
        short flags;
        int value;
    }

    class AnimData {
        short id;
        short frameCount;
        short x;
        short y;
        short[] frames = new short[10];
    }

    class Record {
        short id;
        short type;
        short x;
        short y;
        short width;
        short height;
        short target;
        short param;
        short state;
    }

    class Cell2 {
        short x;
        short y;
        short type;
    }

    class Cell {
        short x;
        short y;
        short tile;
        short layer;
        short flags;
        short collision;
        short event;
        short param;
        short state;
    }

    /**
     * Inner classes are not static, so each instance keeps a reference to its canvas.
     */
    class Actor {
        short posX;
        short posY;
        short dirX;
        short dirY;
        short speed;
        short targetX;
        short targetY;
        short frameIndex;
        short frameTimer;
        short actionType;
        short actionTimer;
        short alive;
        short dir;
        short mode;
        short attackSpeed;
        short damage;
        short ammo;
        short[] pathX = new short[5];
        short[] pathY = new short[5];
        short combo;
        short flags;
    }

    class Counters {
        int kills;
        int hits;
        int misses;
        int combo;
        int score;
        int bonus;
        int time;
        int level;
        int wave;
        int coins;
        int lives;

        public void reset() {
            kills = 0;
            hits = 0;
            misses = 0;
            combo = 0;
            score = 0;
            bonus = 0;
            time = 0;
            level = 0;
            wave = 0;
            coins = 0;
            lives = 0;
        }
    }

    class Guest {
        int id;
        int x;
        int y;
        int state;
        int timer;
        int mood;

        public void reset() {
            id = 0;
            x = 0;
            y = 0;
            state = 0;
            timer = 0;
            mood = 0;
        }
    }

    class Unit {
        int id;
        int type;
        int x;
        int y;
        int hp;
        int maxHp;
        int state;
        int timer;
        int dir;
        int target;
        int level;
        int[] posX = new int[2];
        int[] posY = new int[2];
        int[] speedX = new int[2];
        int[] speedY = new int[2];

        public void reset() {
            id = 0;
            type = 0;
            x = 0;
            y = 0;
            hp = 0;
            maxHp = 0;
            state = 0;
            timer = 0;
            dir = 0;
            target = 0;
            level = 0;
            // The loop bound 2 matches the length of each position and speed array.
            for (int i = 0; i < 2; i++) {
                posX[i] = 0;
                posY[i] = 0;
                speedX[i] = 0;
                speedY[i] = 0;
            }
        }
    }

    class Settings {
        short musicOn;
        short soundOn;
        short vibrateOn;
        short difficulty;
        short language;
        short speed;
        short brightness;
        short level;
        short bonusRate;
        short luck;
        short charm;
        short stamina;
    }

    class BattleState {
        int round;
        int turn;
        int hash;
        int score;
        int combo;
        int timer;
        int[] flags = new int[7];
        int[] values = new int[21];
    }

    ShopItem[] shopItems = {newShopItem(1239, 1000, 3, 3, "粉色套装", ""),
            newShopItem(1240, 2000, 4, 3, "黑色套装", ""), newShopItem(1241, 3000, 5, 3, "紫色套装", ""),
            newShopItem(1242, 1000, 6, 2, "维生素(15瓶)", ""),
            newShopItem(1243, 2000, 7, 4, "维生素(40瓶)", ""),
            newShopItem(1244, 1500, 8, 1, "小浣熊(50回)", ""),
            newShopItem(1245, 1500, 9, 1, "小黄狗(50回)", ""),
            newShopItem(1246, 1500, 10, 1, "小猫咪(50回)", ""),
            newShopItem(1247, 1500, 12, 1, "小熊猫(50回)", ""),
            newShopItem(1248, 1500, 11, 1, "小企鹅(50回)", ""),
            newShopItem(1249, 3000, 13, 1, "小浣熊(永久)", ""),
            newShopItem(1250, 3000, 14, 1, "小黄狗(永久)", ""),
            newShopItem(1251, 3000, 15, 1, "小猫咪(永久)", ""),
            newShopItem(1252, 3000, 17, 1, "小熊猫(永久)", ""),
            newShopItem(1253, 3000, 16, 1, "小企鹅(永久)", ""),
            newShopItem(1254, 2000, 18, 5, "宠物复活包", ""),
            newShopItem(1255, 3000, 19, 3, "宠物时尚包", ""),
            newShopItem(1256, 3000, 20, 3, "宠物华丽包", ""),
            newShopItem(1257, 3000, 21, 6, "超级套装", ""), newShopItem(1236, 1000, 0, 0, "2500金币包", ""),
            newShopItem(1237, 1500, 1, 0, "5000金币包", ""), newShopItem(1238, 3000, 2, 0, "15000金币包", ""),
            newShopItem(1258, 100, 22, 0, "复活", "")};
    int[] imageCounts = {26, 24, 24, 19, 20};
    PlayerState player2 = new PlayerState();
    Actor player = new Actor();
    /**
     * GUEST_CAPACITY is declared above, so it already holds 341 here.
     */
    Guest[] guests = new Guest[GUEST_CAPACITY];
    long randSeed;
    long elapsedTicks;
    long lastTick;
    boolean inputLocked2;
    boolean musicPlaying;
    int loopCount;
    BattleState battleState = new BattleState();
    Stats[] panels = new Stats[4];
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY2;
    int cursorX;
    int cursorY;
    int selectedIndex;
    int pageCount;
    int itemCount;
    int scrollOffset;
    int textLine;
    String[] menuLabels = new String[16];
    int messageCount;
    String[] messageLines = new String[16];
    String dialogText;
    String warningText;
    String[] textTable = new String[72];
    String[] optionLabels = new String[8];
    int[] options = new int[12];
    boolean inputLocked;
    boolean paused2;
    int menuIndex;
    int submenuIndex;
    int listIndex;
    int listCount;
    int pageOffset;
    int m_mask;
    int lastKey;
    int heldKey;

    /** 游戏状态 */
    int m_gameState;

    /** 当前阶段 */
    int phase2;
    int[] statusValues = new int[5];
    int statusCount;
    Image bgImage;
    Image frameImage;
    Image panelImage;
    Image[] iconImages = new Image[26];
    Image[] faceImages = new Image[14];
    Image[] numberImages = new Image[11];
    Image[] arrowImages = new Image[12];
    Image[] itemImages = new Image[48];
    Image[] effectImages = new Image[37];
    Image dialogImage;
    Image boxImage;
    Image shadowImage;
    Image selectImage;
    Image cornerImage;
    int dialogTimer;
    int dialogLine;
    int dialogState;
    String playerName;
    String statusText;
    byte[] saveData;
    byte[] recordBuffer;
    int mapWidth;
    int mapHeight;
    int mapId;
    short tileCount;
    short layerCount;
    short eventCount;
    short npcCount;
    short objectCount;
    boolean mapLoaded;
    int deltaX;
    int deltaY;
    int cameraX;
    int cameraY;
    int cameraSpeed;
    Cell[] cells = new Cell[CELL_CAPACITY];
    Actor[] actors = new Actor[ICON_CAPACITY];
    Record[] triggers = new Record[RECORD_CAPACITY];
    int eventIndex;
    int eventStep;
    int scriptIndex;
    int scriptLine;
    int waitTimer;
    int choiceIndex;
    int choiceCount;
    int scriptState;
    boolean scriptRunning;
    Image talkBoxImage;
    Image nameBoxImage;
    String speakerName;
    Settings[] actors2 = new Settings[16];
    AnimData[] scripts = new AnimData[64];
    Image heroImage2;
    Image tileSheet;
    Image[] imageCache = new Image[IMAGE_CAPACITY];
    Image[] npcImages = new Image[ICON_CAPACITY];
    Image[] uiImages = new Image[18];
    Image[] weatherImages = new Image[20];
    Image[] levelImages = new Image[8];
    Image petImage;
    Image mapImage;
    Image miniMapImage;
    Cell2[] effects = new Cell2[64];
    short effectCount;
    int moneyDisplay;
    int moneyTarget;
    int coinCount;
    int gemCount;
    int scoreValue;
    int highScore;
    int levelValue;
    int expValue;
    int lineOffset;
    int comboCount;
    int bonusTimer;
    int resultTimer;
    int resultIndex;
    int actionDelay2;
    int[] rankScores = new int[3];
    int[] rankLevels = new int[3];
    int rewardId;
    int rewardCount;
    int rewardType;
    int rewardTimer;
    int m_screenType;
    int screenStep;
    int[] resultValues = new int[3];
    short tutorialStep;
    int[] eventFlags = new int[256];
    int[] eventValues = new int[256];
    short charmPoints;
    short beautyPoints;
    short healthPoints;
    short moodPoints;
    short energyPoints;
    short hungerPoints;
    short cleanPoints;
    short skillPoints;
    short fashionPoints;
    short popularity;
    short stamina;
    short freezeTicks;
    boolean tutorialDone;
    boolean musicOn;
    boolean soundOn;
    boolean vibrateOn;
    int[] slotTimes = new int[3];
    int slotIndex;
    byte[] taskFlags = new byte[24];
    Settings settings = new Settings();
    Unit[] units = new Unit[9];
    Guest[] cells3 = new Guest[9];
    Counters[] enemies = new Counters[30];
    Counters currentCounters = new Counters();
    HeroStats[] itemTable = new HeroStats[ITEM_CAPACITY];
    Attributes[] missiles = new Attributes[MISSILE_CAPACITY];
    int selectedItem;
    Image[] digitImages = new Image[10];
    Image[] starImages = new Image[8];

    /** 按钮图片数组 */
    Image[] buttonImages = new Image[10];
    int popupX;
    int popupY;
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

    /** 字体 */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** 帧时间统计 */
    int frameTime;
    int sleepMs;
    boolean gameOver = false;
    int puzzleCountdown;
    int ticksLeft;
    Image buttonImage;

    int[] costTable = {2, 8, 14, 5, 2, 2, 2};

    static int tickCount = 0;
    static int frameCounter = 0;

    int hoverIndex = -1;

    int scrollY1 = -320;
    int scrollY2 = 0;
    int cloudX2 = 263;
    int cloudX1 = 0;
    int blinkFrame = 0;

    Image cursorImage2;
    String[] creditLines = {"开发商:", "示例互动娱乐",
            "软件工作室", "", "网址：", "www.game-studio", ".example", "",
            "客服信箱:", "support@game-studio", ".example", "", "客服电话:", "555-",
            "0100-000", "", "示例互动娱乐",
            "软件工作室", "为时尚48小时-",
            "爱在巴黎_玉品", "的软件著作权人",
            "示例互动娱乐", "软件工作室",
            "同时负责处理本", "游戏运营的相关",
            "客户服务及技术", "支持。", ""};
    int creditScroll;
    Image creditImage;
    Image creditBackground;
    int creditTimer;
    int creditLine;
    boolean creditDone;
    int creditTop = 240;
    Cell selectedCell;
    int cellIndex;
    byte[] dailyFlags = new byte[7];

    public GameCanvas(luxyryMildlet midlet) {

        this.midlet = midlet;

        // The static instance is set before any loading so code called from this constructor can
        // already reach the canvas.
        instance = this;
        setFullScreenMode(true);

        //设置表对象
        for (int i = 0; i < 312; i++) {

            if (i < 4) {
                panels[i] = new Stats();
            }
            if (i < 9) {
                units[i] = new Unit();
                cells3[i] = new Guest();
            }
            if (i < 16) {
                actors2[i] = new Settings();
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
            cells[i] = new Cell();
        }

        cursorImage2 = loadImage("titlename.png");

        // The screen size is fixed at 240x320 rather than read from the canvas, so the centre is
        // always (120, 160). The loading text in state 40 is drawn at that point.
        screenWidth = 240;
        screenHeight = 320;

        centerX = screenWidth / 2;
        centerY2 = screenHeight / 2;
        // The random seed comes from the clock, so each run differs.
        randSeed = System.currentTimeMillis();

        inputLocked = false;
        inputLocked2 = false;
        
        elapsedTicks = 0L;
        pageOffset = 0;
        menuIndex = 0;

        loadConfig();
        loadItemsAndQuests();

        menuScreen = new TitleScreen(this);
        menuScreen.init();
        menuScreen.loadResources();

        // The first frame shows the logo, state 1.
        m_gameState = 1;
        bgImage = loadImage("logo.png");
        backBuffer = loadImage("logo1.png");
        borderImage = loadImage("grade.png");
        buttonImages = loadImages("PopMenu", buttonImages);

        // warningTextCount 35 plus 179 selects text entry 214.
        warningText = getText(warningTextCount + 179, warningText);

        // Loads /title/0.png through /title/7.png. A file that fails to load is skipped and leaves
        // its slot null.
        for (int i = 0; i < 8; i++) {
            try {
                backgroundImages[i] = Image.createImage(new StringBuffer().append("/title/").append(i).append(".png").toString());
            } catch (IOException e) {
            }
        }

        isVisible = true;
        menuController = new HeroStats();
        // The thread starts last so that run sees menuScreen and every table already built.
        new Thread(this).start();
    }

    /**
     * Game loop: update the title screen logic, request a repaint, then sleep. repaint only queues
     * the paint, so paint runs on the UI thread, separately from this loop.
     */
    public void run() {
        while (true) {

            menuScreen.update();
            repaint();
            try {
                // 帧延迟过大时固定休眠，小游戏状态按战斗帧延迟休眠
                if (170 - battleState.hash <= 0) {
                    Thread.sleep(100);
                } else if (m_gameState > 14 && m_gameState < 30) {
                    Thread.sleep(battleState.hash);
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
        graphics = g;

        try {
            graphics.setFont(font);
            lastTick = System.currentTimeMillis();
            // Queued commands run before the state dispatch, so a state they set is drawn in this
            // same frame.
            runCommands();
            System.out.println("m_gameState==" + m_gameState);

            if (m_gameState == 1) {
                menuScreen.paintLogo(graphics);
            } else if (m_gameState == 999)
            {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString("按确定键继续游戏", screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
            } else if (m_gameState == 126) {
                menuScreen.paintNotice(graphics);
            } else if (m_gameState == 3) {
                drawBackground();
            } else if (m_gameState == 4) {
                drawMainMenu();
            } else if (m_gameState == 6) {
                drawSimpleMenu();
            } else if (m_gameState == 7) {
                drawHelpPage();
            } else if (m_gameState == 8) {
                paintShopMenu();
            } else if (m_gameState == 9) {
                paintAbout();
            } else if (m_gameState == 5) {
                paintSettings();
            } else if (m_gameState == 10) {
                paintWalkAnimation();
            } else if (m_gameState == 11) {
                paintSaveSlots();
            } else if (m_gameState == 12) {
                paintDifficulty();
            } else if(m_gameState == 56){
                paintStatusList();
            } else if (m_gameState == 13) {
                // 此状态不绘制
            } else if (m_gameState == 14) {
                drawSelectMenu();
            } else if (m_gameState == 15) {
                updateGame();

                drawBattleScreen();
            } else if (m_gameState == 16) {
                updateTowers();

                paintBattleScene();
            } else if (m_gameState == 17) {
                updateBullets();

                paintBottomScene();
            } else if (m_gameState == 18) {
                updateSpawners();

                paintPhaseOne();
            } else if (m_gameState == 19) {
                updateMonsters();

                paintPlayField();
            } else if (m_gameState == 20) {
                updateCustomers();

                drawLevel();
            } else if (m_gameState == 21) {
                updateCustomers();

                drawLevelAlt();
            } else if (m_gameState == 32) {
                drawTrain();
            } else if (m_gameState == 22) {

                updateGame2();

                paintWorld();

            } else if (m_gameState == 54) {

                // The guard keeps m_mask at 0 or above, so the exit test below still fires if the
                // state is entered at 0.
                if (m_mask > 0) {
                    m_mask--;
                }
                // Entering with m_mask 5, as state 59 does, loads the map on the very first frame
                // (5 to 4). The next frames count down 3, 2, 1, 0 while drawing the world, and at
                // 0 the state switches to 22. If the state is entered at 0, it skips the load and
                // switches at once.
                if (m_mask == 4) {

                    loadMapData();
                    player2.x = player2.startX;
                    player2.y = player2.startY;
                    player2.dir = player2.startDir;
                    paused2 = false;
                    if (player.alive > PHASE_NONE) {
                        player.dir = (short) player2.dir;
                        player.dirX = (short) player2.x;
                        player.dirY = (short) player2.y;
                    }
                    selectStage();
                } else {
                    // While paused2 is set, the camera offset is left where it was and is not
                    // recentred on the player.
                    if (!paused2) {
                        deltaX = player2.x - centerX;
                        deltaY = player2.y - centerY2;
                    }
                    paintWorld();
                    drawLoading();
                    if (m_mask == 0) {
                        elapsedTicks = 0;
                        m_gameState = 22;
                    }
                }
            } else if (m_gameState == 40) {
                if (m_mask > 0) {
                    m_mask--;
                }
                // Values above 4 show a plain loading screen before anything is released. The
                // release and load happen once, at exactly 4.
                if (m_mask > 4) {
                    setInkColor(0, 0, 0);
                    fillRect(0, 0, screenWidth, screenHeight);
                    setInkColor(255, 255, 255);
                    graphics.drawString("载入中。。。", 120, 160, Graphics.TOP | Graphics.HCENTER);
                } else if (m_mask == 4) {
                    releaseMapImages();
                    heroImage2 = loadImage("Hero", player2.heroId);
                    uiImages = loadImages("GI", uiImages);

                    loadMapData();

                } else {
                    setInkColor(0, 0, 0);
                    fillRect(0, 0, screenWidth, screenHeight);
                    if (m_mask == 0) {
                        elapsedTicks = 0;
                        // After a load through state 40, play always resumes in state 41, not 22.
                        m_gameState = 41;
                    }
                }
            } else if (m_gameState == 41) {
                setInkColor(0, 0, 0);

                fillRect(0, 0, screenWidth, screenHeight);

                updateGame2();
            } else if (m_gameState == 42) {

                runScript();

                paintWorld();
                drawCurrentScreen();
            } else if (m_gameState == 44) {

                m_mask--;

                if (m_mask > 4) {

                    if (m_screenType == 0) {
                        drawBattleScreen();
                    } else if (m_screenType == 1) {
                        paintBattleScene();
                    } else if (m_screenType == 2) {
                        paintBottomScene();
                    } else if (m_screenType == 3) {
                        paintPhaseOne();
                    } else if (m_screenType == 4) {
                        paintPlayField();
                    } else if (m_screenType == 5) {
                        drawLevel();
                    } else if (m_screenType == 6) {
                        drawLevelAlt();
                    }

                    drawLoading();
                } else if (m_mask == 4) {
                    releaseImages();
                    heroImage2 = loadImage("Hero", player2.heroId);
                    loadMapData();

                    deltaX = player2.x - centerX;
                    deltaY = player2.y - centerY2;

                    // The pet follows the player and is placed at the hero's stored position and
                    // direction. Only when the pet is present is its image reloaded.
                    if (player.alive > PHASE_NONE) {
                        player.dir = (short) player2.dir;
                        player.dirX = (short) player2.x;
                        player.dirY = (short) player2.y;
                        player.alive = (short) HERO_ACTION_WALK;
                        petImage = loadImage("Pet", player.posX);
                    }
                } else {

                    paintWorld();
                    drawLoading();

                    // On finishing this transition, play returns to the world state 22 with
                    // gameOver set, and the menu is notified.
                    if (m_mask == 0) {
                        elapsedTicks = 0;
                        gameOver = true;
                        m_gameState = 22;
                        onMenuChanged(DIRECTION_DOWN, true);
                    }
                }
            } else if (m_gameState == 43) {

                m_mask--;

                if (m_mask > 4) {
                    paintWorld();
                    drawLoading();
                } else if (m_mask == 4) {

                    tileSheet = null;
                    heroImage2 = null;

                    for (int i = 0; i < ICON_CAPACITY; i++) {
                        npcImages[i] = null;
                    }

                    for (int i = 0; i < IMAGE_CAPACITY; i++) {
                        imageCache[i] = null;
                    }

                    clearSprites();
                    initScreen();
                } else {

                    if (m_screenType == 0) {
                        drawBattleScreen();
                    } else if (m_screenType == 1) {
                        paintBattleScene();
                    } else if (m_screenType == 2) {
                        paintBottomScene();
                    } else if (m_screenType == 3) {
                        paintPhaseOne();
                    } else if (m_screenType == 4) {
                        paintPlayField();
                    } else if (m_screenType == 5) {
                        drawLevel();
                    } else if (m_screenType == 6) {
                        drawLevelAlt();
                    }

                    drawLoading();

                    if (m_mask == 0) {
                        elapsedTicks = 0;
                        settings.bonusRate /= 2;
                        lineOffset = settings.bonusRate;
                        // m_screenType 0..6 maps onto states 24..30, which the range branch
                        // further down handles. For example, screen type 3 resumes as state 27.
                        // bonusRate is a short and halves with truncation, so 7 becomes 3.
                        m_gameState = 24 + m_screenType;
                    }
                }
            } else if (m_gameState == 45) {
                drawNoticeScreen();
            } else if (m_gameState == 57) {

                drawGiftPanel();

            } else if (m_gameState == 73) {

                drawPriceDialog();

            } else if (m_gameState == 46) {
                drawSellMenu();
            } else if (m_gameState == 47) {
                drawItemList();
            } else if (m_gameState == 48) {
                drawBuyDialog();
            } else if (m_gameState == 49) {
                drawBuildScreen();
            } else if (m_gameState == 50) {
                drawWarningScreen();
            } else if (m_gameState == 51) {
                drawHarvestScreen();
            } else if (m_gameState == 55) {
                // This range test comes after every single-value test. States 24..30 reach it only
                // because none of them is matched above.
                drawIntroScreen();
            } else if (m_gameState >= 24 && m_gameState <= 30) {

                // The minigame screen is chosen by m_screenType, not by the state number, so all
                // of 24..30 share one set of painters.
                runScript2();
                if (m_screenType == 0) {
                    drawBattleScreen();
                } else if (m_screenType == 1) {
                    paintBattleScene();
                } else if (m_screenType == 2) {
                    paintBottomScene();
                } else if (m_screenType == 3) {
                    paintPhaseOne();
                } else if (m_screenType == 4) {
                    paintPlayField();
                } else if (m_screenType == 5) {
                    drawLevel();
                } else if (m_screenType == 6) {
                    drawLevelAlt();
                }

                drawCurrentScreen();
            } else if (m_gameState == 23 || m_gameState == 31) {

                // actionDelay2 counts down at most once per frame and stops at 0.
                if (actionDelay2 > 0) {
                    actionDelay2--;
                }
                if (m_gameState == 23) {
                    drawResultScreen();
                } else {
                    drawEndScreen();
                }
            } else if (m_gameState == 76) {
                drawRevivePrompt();
            } else if (m_gameState == 52) {
                drawTransport();
            } else if (m_gameState == 58) {
                drawEndingScreen();
            } else if (m_gameState == 59) {
                drawSleepingZzz();

                if (actionDelay2 > 0) {
                    actionDelay2--;
                }

                // After the delay, the state reloads the map through state 54. m_mask 5 makes the
                // load happen on the next frame.
                if (actionDelay2 == 0) {
                    m_mask = 5;
                    m_gameState = 54;
                }
            } else if (m_gameState == 33) {

                drawInfoPage();
            } else if (m_gameState == 79) {
                drawCollection();
            }

            // The stage overlay counts freezeTicks down once per frame. When the count reaches 0,
            // levelImages is cleared so the overlay images can be reclaimed.
            if (m_gameState >= 15 && m_gameState <= 21 && phase2 == DIR_DOWN && freezeTicks > 0) {
                drawStageOverlay();
                freezeTicks--;
                if (freezeTicks == 0) {
                    for (int i = 0; i < 8; i++) {
                        levelImages[i] = null;
                    }
                }
            }

            // 推进游戏内时间
            if (phase2 == ALERT_NONE && (m_gameState == 22 || (m_gameState >= 15 && m_gameState <= 21))) {

                player2.timeTicks++;

                // The in-game clock advances one tick per painted frame, but only when no phase is
                // active and a play state is on screen. timeTicks rolls over every tileBufferSize
                // frames, which is tileUnit * 480, into one timeUnit.
                if (player2.timeTicks >= tileBufferSize) {
                    player2.timeTicks = 0;
                    player2.timeUnits++;
                }

                advanceLevel();

            }

            // frameTime measures this paint call only, from lastTick set at its start.
            frameTime = (int) (System.currentTimeMillis() - lastTick);

            // sleepMs is never below 20. For example, with battleState.hash 100: a 30 ms frame
            // gives 70, and a 120 ms frame gives 20.
            if (frameTime >= battleState.hash) {
                sleepMs = 20;
            } else {
                sleepMs = max(20, battleState.hash - frameTime);
            }
            // elapsedTicks counts painted frames. Every transition resets it to 0 when it
            // completes.
            elapsedTicks += 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }// end paint

}
