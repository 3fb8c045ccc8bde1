import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    Graphics graphics;
    public static final int INVALID_INDEX = -7;
    int cellCount = 341;
    public static final byte MODE_MENU2 = 20;
    public static final byte STATE_INTRO = 29;
    public static final byte STATE_MENU = 33;

    byte DIR_DOWN = 1;
    byte KIND_BOSS = 9;
    byte phase = 19;
    byte KIND_P = 11;
    byte ACTION_MOVE = 10;
    byte DIRECTION_DOWN = 2;
    byte SCREEN_END = 11;
    byte EVT_HARVEST = 22;
    byte ACTION_ESCAPE = 32;
    long lastTick;
    ShopPanel[] panels = new ShopPanel[4];
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY2;
    int lineCount2;
    int dialogKind;
    int choiceIndex;
    int highlightedChoice;
    String[] labels1 = new String[16];
    String[] labels2 = new String[16];
    int[] commandQueue = new int[5];
    int frame2;
    byte[] saveBuffer;
    int scriptEnd;
    Image[] uiImages = new Image[18];
    int[] bannerIds = new int[3];
    Image[] buttonImages = new Image[10];
    Image backBuffer;
    boolean gameOver = false;
    int writeOffset;

    class MenuOption {
        int index;
        int left;
        int cellWidth;
        int cellHeight;
        String text;
        String hint;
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

    class AnimData {

        short eventType;
        short endFrame;
        short eventCount;

        short count;
        short[] history = new short[10];

    }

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

    class Cell2 {
        short endFrame;
        short row;
        short count;
    }


    class Cell {
        short cellTileId;
        short cellFlags;
        short cellType;
        short cellX;
        short cellMetaD;
        short cellMetaA;
        short cellMetaB;
        short base;
        short cellY;
    }


    class Guest {
        int state2;
        int counter;
        int lane;
        int hits;
        int timer;
        int state;

        public void reset() {
            this.state2 = 0;
            this.counter = 0;
            this.lane = 0;
            this.hits = 0;
            this.timer = 0;
            this.state = 0;
        }
    }

    class Unit {
        int apples;
        int caseBranches;
        int attack;
        int action;
        int agility;
        int doBranches;
        int difficulty;
        int ammo;
        int cooldown;
        int flag;
        int berries;

        int[] slotA = new int[2];
        int[] slotB = new int[2];
        int[] charBranches = new int[2];
        int[] dirtyFlags = new int[2];

        public void reset() {
            this.apples = 0;
            this.caseBranches = 0;
            this.attack = 0;
            this.action = 0;
            this.agility = 0;
            this.doBranches = 0;
            this.difficulty = 0;
            this.ammo = 0;
            this.cooldown = 0;
            this.flag = 0;
            this.berries = 0;

            for (int i = 0; i < 2; i++) {

                this.slotA[i] = 0;
                this.slotB[i] = 0;
                this.charBranches[i] = 0;
                this.dirtyFlags[i] = 0;
            }


        }
    }

    class TileInfo {
        short state;
        short lane;
        short timer;
        short hits;
        short state2;
        short acc;
        short style;
        short bonus;
        short bonusRate;
        short energy;
        short baseDelay;
        short color;
    }

    // Runs the painter for each queued command id.
    void runCommands() {
        // Only the first frame2 entries are painted, so frame2 must not exceed the queue length of
        // 5. Entries are painted in queue order, so later ones draw over earlier ones. Unknown ids
        // are skipped.
        for (int i = 0; i < this.frame2; i++) {
            if (this.commandQueue[i] == 4) {
                drawMainMenu();
            } else if (this.commandQueue[i] == 22) {
                paintWorld();
            } else if (this.commandQueue[i] == 47) {
                drawItemList();
            } else if (this.commandQueue[i] == 10) {
                paintWalkAnimation();
            } else if (this.commandQueue[i] == 6) {
                drawSimpleMenu();
            } else if (this.commandQueue[i] == 15) {
                drawBattleScreen();
            } else if (this.commandQueue[i] == 16) {
                paintBattleScene();
            } else if (this.commandQueue[i] == 17) {
                paintBottomScene();
            } else if (this.commandQueue[i] == 18) {
                paintPhaseOne();
            } else if (this.commandQueue[i] == 19) {
                paintPlayField();
            } else if (this.commandQueue[i] == 20) {
                drawLevel();
            } else if (this.commandQueue[i] == 21) {
                drawLevelAlt();
            } else if (this.commandQueue[i] == 45) {
                drawOverlay();
            } else if (this.commandQueue[i] == 58) {
                paintBackdrop();
            } else if (this.commandQueue[i] == 11) {
                paintSaveSlots();
            } else if (this.commandQueue[i] == 49) {
                drawBanners();
            } else if (this.commandQueue[i] == 31) {
                drawEndScreen();
            } else if (this.commandQueue[i] == 56) {
                paintStatusList();
            } else if (this.commandQueue[i] == 9) {
                paintAbout();
            }
        }
    }

    /**
     * The box is 165 pixels wide and centred, for example (176 - 165) / 2 = 5 on a 176-pixel
     * screen. Its top is 57 pixels above centerY2.
     */
    void drawDialog() {
        int left = (this.screenWidth - 165) / 2;
        int top = this.centerY2 - 57;
        int state = popState(false);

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
        for (int i = 0; i < this.lineCount2; i++) {
            drawText(this.labels1[i], this.centerX, top + 30 + i * 16, 17);
        }
        // Only dialogKind 1 draws the yes/no pair. The selected choice gets a filled 40x16 box
        // with white text, and the other choice is drawn in grey.
        if (this.dialogKind == 1) {
            if (this.choiceIndex == 0) {
                setInkColor(189, 117, 24);
                fillRect(this.centerX - 50, top + 78, 40, 16);
                setInkColor(255, 255, 255);
            } else {
                setInkColor(133, 133, 133);
            }
            // When highlightedChoice is 188, the yes label carries a trailing asterisk.
            if (this.highlightedChoice == 188) {
                drawText("是*", this.centerX - 36, top + 78, 20);
            } else {
                drawText("是", this.centerX - 36, top + 78, 20);
            }
            if (this.choiceIndex == 1) {
                setInkColor(189, 117, 24);
                fillRect(this.centerX + 10, top + 78, 40, 16);
                setInkColor(255, 255, 255);
            } else {
                setInkColor(127, 127, 127);
            }
            drawText("否", this.centerX + 14, top + 78, 20);
        } else if (state == 11 || state == 4 || state == 56) {
            // This is a 36x13 piece taken at x = 108 from the button strip and drawn near the
            // bottom of the box.
            drawImageSubClipped(left + 65, top + 82, buttonImages[5], 108, 0, 36, 13);
        } else {
            drawImageSubClipped(left + 65, top + 82, uiImages[5], 108, 0, 36, 13);
        }
    }


    /**
     * Reads a 28-byte block: four shorts followed by ten history shorts starting at offset 8.
     */
    AnimData readAnimData(byte[] bytes, int offset) {
        AnimData data = new AnimData();
        data.eventType = readShort(bytes, offset);
        data.endFrame = readShort(bytes, offset + 2);
        data.eventCount = readShort(bytes, offset + 4);

        data.count = readShort(bytes, offset + 6);
        for (int i = 0; i < 10; i++) {
            data.history[i] = readShort(bytes, offset + 8 + i * 2);
        }
        return data;
    }

    /**
     * Reads fourteen consecutive shorts, 28 bytes in all.
     */
    Settings readStatBlock(byte[] bytes, int offset) {
        Settings settings = new Settings();
        settings.baseValue = readShort(bytes, offset);
        settings.bonus = readShort(bytes, offset + 2);
        settings.bonusRate = readShort(bytes, offset + 4);
        settings.address = readShort(bytes, offset + 6);
        settings.energy = readShort(bytes, offset + 8);
        settings.rank = readShort(bytes, offset + 10);
        settings.buyCount = readShort(bytes, offset + 12);
        settings.acc = readShort(bytes, offset + 14);
        settings.animFrames = readShort(bytes, offset + 16);
        settings.baseDelay = readShort(bytes, offset + 18);
        settings.baseExp = readShort(bytes, offset + 20);
        settings.limit = readShort(bytes, offset + 22);
        settings.color = readShort(bytes, offset + 24);
        settings.style = readShort(bytes, offset + 26);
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
            stats.buyPrice = readShort(bytes, offset);
            stats.attackPower = readShort(bytes, (1 * 2) + offset);
            stats.agility = readShort(bytes, (2 * 2) + offset);
            stats.defense2 = readShort(bytes, (3 * 2) + offset);
            stats.atkBonus = readShort(bytes, (4 * 2) + offset);
            stats.charm = readShort(bytes, (5 * 2) + offset);
            stats.duration = readShort(bytes, (6 * 2) + offset);
            stats.level = readShort(bytes, (7 * 2) + offset);
            stats.ammo = readShort(bytes, (8 * 2) + offset);
            stats.dodgeRate = readShort(bytes, (9 * 2) + offset);
            stats.angle = readShort(bytes, (10 * 2) + offset);
            stats.defense = readShort(bytes, (11 * 2) + offset);
            stats.colorKey = readInt(bytes, (12 * 2) + offset);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stats;
    }

    /**
     * Reads fourteen shorts (28 bytes) and then three ints at 28, 32 and 36, 40 bytes in all.
     */
    Counters readCounters(byte[] bytes, int offset) {
        Counters counters = new Counters();
        counters.state = readShort(bytes, offset);
        counters.state2 = readShort(bytes, offset + 2);
        counters.lane = readShort(bytes, offset + 4);
        counters.timer = readShort(bytes, offset + 6);
        counters.hits = readShort(bytes, offset + 8);
        counters.agility = readShort(bytes, offset + 10);
        counters.counter = readShort(bytes, offset + 12);
        counters.rank = readShort(bytes, offset + 14);
        counters.range = readShort(bytes, offset + 16);
        counters.power = readShort(bytes, offset + 18);
        counters.reward = readShort(bytes, offset + 20);
        counters.cost = readShort(bytes, offset + 22);
        counters.duration = readShort(bytes, offset + 24);
        counters.kind = readShort(bytes, offset + 26);
        counters.total = readInt(bytes, offset + 28);
        counters.bonus = readInt(bytes, offset + 32);
        counters.score = readInt(bytes, offset + 36);
        return counters;
    }

    /**
     * Reads twelve consecutive shorts, 24 bytes in all.
     */
    TileInfo readTileInfo(byte[] bytes, int offset) {
        TileInfo tile = new TileInfo();
        tile.state = readShort(bytes, offset);
        tile.lane = readShort(bytes, offset + 2);
        tile.timer = readShort(bytes, offset + 4);
        tile.hits = readShort(bytes, offset + 6);
        tile.state2 = readShort(bytes, offset + 8);
        tile.acc = readShort(bytes, offset + 10);
        tile.style = readShort(bytes, offset + 12);
        tile.bonus = readShort(bytes, offset + 14);
        tile.bonusRate = readShort(bytes, offset + 16);
        tile.energy = readShort(bytes, offset + 18);
        tile.baseDelay = readShort(bytes, offset + 20);
        tile.color = readShort(bytes, offset + 22);
        return tile;
    }

    MenuOption newOption(int index, int left, int cellWidth, int cellHeight, String text, String hint) {
        MenuOption option = new MenuOption();
        option.index = index;
        option.left = left;
        option.cellWidth = cellWidth;
        option.cellHeight = cellHeight;
        option.text = text;
        option.hint = hint;
        return option;
    }

    /**
     * Needs at least 5303 bytes, since the last read covers 5299 to 5302. The layout has 33 ints
     * at 0 to 131, then skills at 188, cells at 268 (188 + 20 * 4) and flags at 1656.
     */
    public Player readSaveData(byte[] bytes) {
        Player player = new Player();
        player.seed = readInt(bytes, 0);
        player.gold = readInt(bytes, 4);
        player.wood = readInt(bytes, 8);
        player.food = readInt(bytes, 12);
        player.stone = readInt(bytes, 16);
        player.iron = readInt(bytes, 20);
        player.hp = readInt(bytes, 24);
        player.maxHp = readInt(bytes, 28);
        player.mp = readInt(bytes, 32);
        player.maxMp = readInt(bytes, 36);
        player.xp = readInt(bytes, 40);
        player.strength = readInt(bytes, 44);
        player.wisdom = readInt(bytes, 48);
        player.speed = readInt(bytes, 52);
        player.luck = readInt(bytes, 56);
        player.magic = readInt(bytes, 60);
        player.defense = readInt(bytes, 64);
        player.charm = readInt(bytes, 68);
        player.bonusA = readInt(bytes, 72);
        player.score = readInt(bytes, 76);
        player.bonusB = readInt(bytes, 80);
        player.bonusC = readInt(bytes, 84);
        player.bonusD = readInt(bytes, 88);
        player.energy2 = readInt(bytes, 92);
        player.mana2 = readInt(bytes, 96);
        player.bonusE = readInt(bytes, 100);
        player.bonusF = readInt(bytes, 104);
        player.bonusG = readInt(bytes, 108);
        player.bonusH = readInt(bytes, 112);
        player.bonusI = readInt(bytes, 116);
        player.bonusJ = readInt(bytes, 120);
        player.bonusK = readInt(bytes, 124);
        player.bonusL = readInt(bytes, 128);
        for (int i = 0; i < 5; i++) {
            player.pairA[i] = readInt(bytes, 132 + i * 4);
            player.pairB[i] = readInt(bytes, 152 + i * 4);
        }
        player.extraA = readInt(bytes, 172);
        player.extraB = readInt(bytes, 176);
        player.extraC = readInt(bytes, 180);
        player.extraD = readInt(bytes, 184);
        for (int i = 0; i < 20; i++) {
            player.skills[i] = readInt(bytes, 188 + i * 4);
        }

        // 341 entries of 4 bytes each span 268 to 1631, which is why the next block starts at
        // 1632.
        for (int i = 0; i < 341; i++) {
            player.cells[i] = readInt(bytes, 268 + i * 4);
        }
        for (int i = 0; i < 3; i++) {
            player.historyA[i] = readInt(bytes, 1632 + i * 4);
            player.historyB[i] = readInt(bytes, 1644 + i * 4);
        }
        for (int i = 0; i < 341; i++) {
            player.flags[i] = readInt(bytes, 1656 + i * 4);
        }
        for (int i = 0; i < 3; i++) {
            player.listA[i] = readInt(bytes, 3020 + i * 4);
        }
        // listA ends at 3032, so seven bytes are skipped before listB at 3039. listB then ends at
        // 3319, where listC begins.
        for (int i = 0; i < 70; i++) {
            player.listB[i] = readInt(bytes, 3039 + i * 4);
        }

        for (int i = 0; i < 170; i++) {
            player.listC[i] = readInt(bytes, 3319 + i * 4);
        }
        // Each record takes 6 bytes, an int followed by a short, so 128 records span 3999 to 4766
        // and records2 starts at 4767.
        for (int i = 0; i < 128; i++) {
            player.records[i].endFrame = readInt(bytes, 3999 + i * 6);
            player.records[i].eventCount = readShort(bytes, 4003 + i * 6);
        }
        for (int i = 0; i < 4; i++) {
            player.records2[i].endFrame = readInt(bytes, 4767 + i * 6);
            player.records2[i].eventCount = readShort(bytes, 4771 + i * 6);
        }
        for (int i = 0; i < 128; i++) {
            player.listD[i] = readInt(bytes, 4791 + i * 4);
        }
        return player;
    }

    // Writes the value little-endian at offset and advances writeOffset by four.
    public void writeInt2(byte[] bytes, int offset, int value) {
        bytes[offset + 3] = (byte) ((value & 0xFF000000) >> 24);
        bytes[offset + 2] = (byte) ((value & 0x00FF0000) >> 16);
        bytes[offset + 1] = (byte) ((value & 0x0000FF00) >> 8);
        bytes[offset + 0] = (byte) (value & 0x000000FF);
        this.writeOffset += 4;
    }

    /**
     * The buffer ends exactly where listD ends: 4791 + 128 * 4 = 5303 bytes. After the first call,
     * every write goes to writeOffset, so the order of calls below fixes the byte layout.
     */
    byte[] serializeSave(Player player) {
        byte[] bytes = new byte[5303];
        writeInt2(bytes, 0, player.seed);
        writeInt2(bytes, this.writeOffset, player.gold);
        writeInt2(bytes, this.writeOffset, player.wood);
        writeInt2(bytes, this.writeOffset, player.food);
        writeInt2(bytes, this.writeOffset, player.stone);
        writeInt2(bytes, this.writeOffset, player.iron);
        writeInt2(bytes, this.writeOffset, player.hp);
        writeInt2(bytes, this.writeOffset, player.maxHp);
        writeInt2(bytes, this.writeOffset, player.mp);
        writeInt2(bytes, this.writeOffset, player.maxMp);
        writeInt2(bytes, this.writeOffset, player.xp);
        writeInt2(bytes, this.writeOffset, player.strength);
        writeInt2(bytes, this.writeOffset, player.wisdom);
        writeInt2(bytes, this.writeOffset, player.speed);
        writeInt2(bytes, this.writeOffset, player.luck);
        writeInt2(bytes, this.writeOffset, player.magic);
        writeInt2(bytes, this.writeOffset, player.defense);
        writeInt2(bytes, this.writeOffset, player.charm);
        writeInt2(bytes, this.writeOffset, player.bonusA);
        writeInt2(bytes, this.writeOffset, player.score);
        writeInt2(bytes, this.writeOffset, player.bonusB);
        writeInt2(bytes, this.writeOffset, player.bonusC);
        writeInt2(bytes, this.writeOffset, player.bonusD);
        writeInt2(bytes, this.writeOffset, player.energy2);
        writeInt2(bytes, this.writeOffset, player.mana2);
        writeInt2(bytes, this.writeOffset, player.bonusE);
        writeInt2(bytes, this.writeOffset, player.bonusF);
        writeInt2(bytes, this.writeOffset, player.bonusG);
        writeInt2(bytes, this.writeOffset, player.bonusH);
        writeInt2(bytes, this.writeOffset, player.bonusI);
        writeInt2(bytes, this.writeOffset, player.bonusJ);
        writeInt2(bytes, this.writeOffset, player.bonusK);
        writeInt2(bytes, this.writeOffset, player.bonusL);
        for (int i = 0; i < 5; i++) {
            writeInt2(bytes, this.writeOffset, player.pairA[i]);
            writeInt2(bytes, this.writeOffset, player.pairB[i]);
        }
        writeInt2(bytes, this.writeOffset, player.extraA);
        writeInt2(bytes, this.writeOffset, player.extraB);
        writeInt2(bytes, this.writeOffset, player.extraC);
        writeInt2(bytes, this.writeOffset, player.extraD);
        for (int i = 0; i < 20; i++) {
            writeInt2(bytes, this.writeOffset, player.skills[i]);
        }

        for (int i = 0; i < 341; i++) {
            writeInt2(bytes, this.writeOffset, player.cells[i]);
        }
        for (int i = 0; i < 3; i++) {
            writeInt2(bytes, this.writeOffset, player.historyA[i]);
            writeInt2(bytes, this.writeOffset, player.historyB[i]);
        }
        for (int i = 0; i < 341; i++) {
            writeInt2(bytes, this.writeOffset, player.flags[i]);
        }
        for (int i = 0; i < 3; i++) {
            writeInt2(bytes, this.writeOffset, player.listA[i]);
        }
        // 7-byte gap, matching the offset 3039 used when reading
        this.writeOffset += 7;
        for (int i = 0; i < 70; i++) {
            writeInt2(bytes, this.writeOffset, player.listB[i]);
        }

        for (int i = 0; i < 170; i++) {
            writeInt2(bytes, this.writeOffset, player.listC[i]);
        }
        // Each record is written as the int followed by its low 16 bits, low byte first, to fill
        // the same 6-byte slot that readSaveData reads.
        for (int i = 0; i < 128; i++) {
            writeInt2(bytes, this.writeOffset, player.records[i].endFrame);
            bytes[this.writeOffset] = (byte) (player.records[i].eventCount & 0xFF);
            bytes[this.writeOffset + 1] = (byte) ((player.records[i].eventCount & 0xFF00) >> 8);
            this.writeOffset += 2;
        }
        for (int i = 0; i < 4; i++) {
            writeInt2(bytes, this.writeOffset, player.records2[i].endFrame);
            bytes[this.writeOffset] = (byte) (player.records2[i].eventCount & 0xFF);
            bytes[this.writeOffset + 1] = (byte) ((player.records2[i].eventCount & 0xFF00) >> 8);
            this.writeOffset += 2;
        }
        for (int i = 0; i < 128; i++) {
            writeInt2(bytes, this.writeOffset, player.listD[i]);
        }
        return bytes;

    }

    // Replaces each '%' with the next non-null string and each '$' with the next number
    // that is not -99.
    String formatMessage(String text, String s2, String s3, String s4, int n1, int n2) {
        String result = "";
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

    public void drawImageAt2(Image image, int x, int y) {
        // The clip is narrowed to the image's own rectangle and afterwards reset to the full
        // screen, because later draws rely on an unclipped screen.
        this.graphics.setClip(x, y, image.getWidth(), image.getHeight());
        this.graphics.drawImage(image, x, y, 20);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawImageCentered(Image image) {
        // The clip is reset first so that a clip left by an earlier draw cannot cut this image.
        // Anchor 3 is HCENTER | VCENTER, which centres the image on the screen midpoint.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(image, this.screenWidth / 2, this.screenHeight / 2, 3);
    }
}
