import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Game canvas: draws the result screen, the transport screen and the world view.
class GameCanvas extends Canvas implements Runnable {

    int cellCount = 341;

    public static final byte STATE_MENU = 33;
    public static final byte STATE_RESULT = 48;
    public static final byte STATE_WORLD = 50;
    public static final byte stateTransport = 55;

    byte dirDown = 0;
    byte dirUp = 1;
    byte dirLeft = 2;
    byte mirror = 1;
    byte PHASE_NONE = 0;
    byte HERO_ACTION_WALK = 2;
    byte HERO_ACTION_IDLE = 3;
    byte PHASE_SIT = 4;
    byte PHASE_SUMMARY = 0;
    byte PHASE_CLEAR = 1;
    byte stepLimit = 10;

    String[] cityNames
            = {"上海", "东京", "纽约", "米兰", "巴黎"};

    int[] spriteWidths = {26, 24, 24, 19, 20};

    Player hero = new Player();
    Actor pet = new Actor();
    long elapsedTicks;
    long startTime;
    HighScores highScores = new HighScores();
    ShopPanel[] panels = new ShopPanel[4];
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int menuIndex;
    int phase;
    Image[] gameImages = new Image[26];
    Image menuImage;
    Image hudImage;
    byte[] mapLayerA;
    int mapWidthPx;
    int mapHeightPx;
    short mapCols;
    short mapHeight;
    short pickupCount;
    short actorCount;
    boolean autoScroll;
    int deltaX;
    int deltaY;
    int viewRight;
    int viewBottom;
    int mapLayer;
    Pickup[] cells = new Pickup[cellCapacity];
    Actor[] actors = new Actor[actorCapacity];
    int frameCounter;
    boolean paused;
    Image heroImage;
    Image tileSheet;
    Image[] imageCache = new Image[IMAGE_CAPACITY];
    Image[] npcImages = new Image[actorCapacity];
    Image[] uiImages = new Image[18];
    Image petImage;
    Effect[] effects = new Effect[64];
    short queueCount;
    int stage;
    int materialKind;
    Settings settings = new Settings();
    Counters stats = new Counters();
    ShopItem[] itemTable = new ShopItem[itemCount];
    int selectedItem;

    class Area {
        short x;
        short y;
        short width;
        short height;
        short kind;
        short state;
    }

    class Slot {
        short id;
        short x;
        short y;
        short width;
        short height;
        short kind;
        short state;
        short count;
        short flags;
    }

    class Counters {
        int served;
        int hits;
        int misses;
        int perfectCount;
        int deaths;
        int combo;
        int goodCount;
        int maxCombo;
        int sales;
        int saves;
        int coins;
        int experience;
        int satisfied;
        int materials;

        public void reset() {
            served = 0;
            hits = 0;
            misses = 0;
            perfectCount = 0;
            deaths = 0;
            combo = 0;
            goodCount = 0;
            maxCombo = 0;
            sales = 0;
            saves = 0;
            coins = 0;
        }
    }

    class Settings {
        short rank;
        short accuracy;
        short energy;
        short baseExp;
        short power;
        short luck;
        short bonusRate;
        short color;
        short buyCount;
        short bonus;
        short animFrames;
        short baseDelay;
    }

    void drawResultScreen() {
        if (phase == PHASE_CLEAR) {
            fillAlphaRect(0, 0, screenWidth, screenHeight, 192); // 黑色透明背景
            int x;
            // While the clear phase is under 30 ticks old, the banner slides left 2 pixels a tick,
            // from centerX + 12 at tick 0 to centerX - 48 at tick 30. From then on it stays at
            // centerX - 48, so there is no jump.
            if (elapsedTicks < 30) {
                x = centerX + 12 - (int) elapsedTicks * 2;
            } else {
                x = centerX - 48;
            }
            // The source row is picked by seedMod(2) in steps of 21 pixels, so each band of the
            // sheet is 21 pixels tall and 97 wide.
            drawImageSubClipped(x, centerY - 30, gameImages[25], 0, seedMod(2) * 21, 97, 21);
            // Until the banner has finished sliding in, nothing else is drawn over the dimmed
            // screen.
            if (elapsedTicks < 30) {
                return;
            }
        }
        // DY is the left offset that centres a 165-pixel-wide panel and DX the top offset for a
        // 178-pixel-tall one. For example, a width of 240 gives DY = (240 - 165) / 2 = 37.
        int DY = (screenWidth - 165) / 2;
        int DX = (screenHeight - 178) / 2;
        drawImageCentered(uiImages[3]);
        // Summary pages are chosen by menuIndex 0 to 3. Any other phase, including clear once its
        // banner is done, falls through to the score panel below.
        if (phase == PHASE_SUMMARY) {
            int id = seedMod(2);
            drawImageClipped(uiImages[8], centerX - 37 - id, DX + 14);
            drawImageFlipped(uiImages[8], centerX + 30 + id, DX + 14, mirror, 0, 0, 0);
            if (menuIndex == 0) {
                setInkColor(123, 40, 19);
                drawText("总结", centerX, DX + 13, 17);
                drawText("卖出:", DY + 20, DX + 50, 20);
                drawText(stats.sales + "元", DY + 145, DX + 50, 24);
                drawText("金币:", DY + 20, DX + 70, 20);
                drawText(stats.coins + " 金币", DY + 145, DX + 70, 24);
                drawText("经验值:", DY + 20, DX + 90, 20);
                // The combo bonus per hit is bonus * 8 / 15 with integer division, the same rate
                // shown on page 2. For example, bonus 10 gives 80 / 15 = 5 experience per combo.
                drawText((stats.experience + stats.maxCombo * (settings.bonus * 8 / 15)) + " 经验", DY + 145, DX + 90, 24);
                drawText("最大连击:", DY + 20, DX + 110, 20);
                drawText(stats.maxCombo + "", DY + 145, DX + 110, 24);
            } else if (menuIndex == 1) {
                setInkColor(123, 40, 19);
                drawText("记录", centerX, DX + 13, 17);
                drawText("满意: ", DY + 20, DX + 50, 20);
                drawText(stats.satisfied + "个", DY + 145, DX + 50, 24);
                int point = 20 + hero.cityIndex * 5;
                drawText("很好:", DY + 20, DX + 70, 20);
                drawText(stats.goodCount + "个", DY + 145, DX + 70, 24);
                int connect = point * (point - (point / 5)) * hero.level / 10;
                drawText("连击:", DY + 20, DX + 90, 20);
                drawText(stats.maxCombo + "个", DY + 145, DX + 90, 24);

            } else if (menuIndex == 2) {
                setInkColor(123, 40, 19);
                drawText("经验值", centerX, DX + 13, 17);
                drawText("满意:", DY + 20, DX + 50, 20);
                drawText(stats.satisfied + "个x" + (settings.bonus / 3) + "经验", DY + 145, DX + 50, 24);

                drawText("很好:", DY + 20, DX + 70, 20);
                drawText(stats.goodCount + "个x" + 1 + "经验", DY + 145, DX + 70, 24);
                drawText("连击:", DY + 20, DX + 90, 20);
                drawText(stats.maxCombo + "个x" + (settings.bonus * 8 / 15) + "经验", DY + 145, DX + 90, 24);
            } else if (menuIndex == 3) {
                setInkColor(123, 40, 19);
                drawText("原材料", centerX, DX + 13, 17);
                // Material count, for example: materials 25 and rating 150 give (25 + 15) / 10 =
                // 4. Anything under 10 in total shows 0.
                int c = (stats.materials + hero.rating / 10) / 10;
                if (stage == 0) {
                    // itemTable is grouped in blocks of five, one entry per city, so 30, 35 and 40
                    // plus cityIndex are the three material rows for the current city. cityIndex
                    // must stay in 0..4.
                    drawText("获得" + (itemTable[30 + hero.cityIndex].name) + c + "个", DY + 2, DX + 50, 20);
                    drawText("获得" + (itemTable[35 + hero.cityIndex].name) + c + "个", DY + 2, DX + 70, 20);
                    drawText("获得" + (itemTable[40 + hero.cityIndex].name) + c + "个", DY + 2, DX + 90, 20);
                } else if (stage == 3) {
                    // For stage 3 the block is chosen by materialKind, so materialKind * 5 +
                    // cityIndex must stay inside itemTable.
                    drawText("获得" + (itemTable[materialKind * 5 + hero.cityIndex].name) + c + "个", DY + 2, DX + 50, 20);
                }

            }
            drawImageSubClipped(centerX - 17, DX + 152, uiImages[5], 108, 00, 36, 13);  // key info button
        } else {
            final int SS = 40;
            setInkColor(250, 119, 77);
            drawText("★", centerX - 35, DX + 14, 20);
            drawText("★", centerX + 25, DX + 14, 20);
            setInkColor(123, 40, 19);
            drawText("结果", centerX, DX + 14, 17);
            drawText("现在分数", DY + 20, DX + 30, 20);
            // Score weights satisfied customers 5, good ones 1 and each max-combo step 8. For
            // example, 10, 4 and 3 give 50 + 4 + 24 = 78.
            int total = stats.satisfied * 5 + stats.goodCount + stats.maxCombo * 8;
            String ss = total + "分 " + stats.maxCombo + "连击";
            setInkColor(250, 119, 77);
            drawText(ss, DY + 150, DX + 46, 24);
            drawImageClipped(uiImages[12], DY + 17, DX + 62);
            setInkColor(123, 40, 19);
            for (int i = 0; i < 3; i++) {
                drawText((i + 1) + "位", DY + 20, DX + 66 + i * 16, 20);
                // highScores holds three entries per stage, best first, so stage * 3 + i must stay
                // inside scores.
                drawText(highScores.scores[stage * 3 + i] + "分", DY + 150, DX + 66 + i * 16, 24);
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
            drawText("确定", centerX - (SS / 4), DX + 155, 20);

        }
    }

    void drawTransport() {
        // Marker offsets are indexed by city, parallel to cityNames.
        int[] markerX = {68, 76, 120, 32, 24};
        int[] markerY = {50, 55, 50, 51, 46};
        int DY = (screenWidth - 166) / 2;
        int DX = (screenHeight - 147) / 2;
        drawImageClipped(menuImage, DY, DX);

        setInkColor(255, 182, 0);
        drawText(cityNames[menuIndex], centerX, DX + 18, 17);
        int id = seedMod(2);
        drawImageClipped(uiImages[8], centerX - 32 - id, DX + 20);
        drawImageFlipped(uiImages[8], centerX + 25 + id, DX + 20, mirror, 0, 0, 0);
        // Only entries 2 to 4 get a marker. The selected one uses the 7x7 sprite at source x 64,
        // the rest the one at x 57.
        for (int i = 2; i < 5; i++) {
            if (i == menuIndex) {
                drawImageSubClipped(DY + markerX[i], DX + markerY[i], uiImages[9], 64, 0, 7, 7);
            } else {
                drawImageSubClipped(DY + markerX[i], DX + markerY[i], uiImages[9], 57, 0, 7, 7);
            }
        }
        setInkColor(0, 0, 0);

        // Staying in the current city costs nothing; any other city shows the 1000 fare.
        if (hero.cityIndex == menuIndex) {
            drawText("其他费用：没有", DY + 20, DX + 98, 20);
        } else {
            drawText("机票：1000元", DY + 20, DX + 98, 20);
        }

        drawImageSubClipped(centerX + 34, DX + 119, uiImages[5], 00, 00, 36, 13);  // key info button
        drawImageSubClipped(centerX - 17, DX + 119, uiImages[5], 36, 00, 36, 13);  // key info button
    }

    void paintWorld() {
        byte mapCellData[] = new byte[(mapCols * mapHeight)];
        byte mapCellAtls[] = mapLayerA;
        // Auto-scroll moves nothing on ticks where elapsedTicks % 3 is 0, and 6 pixels on each
        // axis over every three ticks.
        if (autoScroll) {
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
        if (deltaY > (mapHeightPx - screenHeight + 43)) {
            deltaY = (mapHeightPx - screenHeight + 43);
        }

        this.viewRight = deltaX + screenWidth - 1;
        this.viewBottom = deltaY + screenHeight - 45;
        // Layer 0 draws 16x16 tiles. fixedX and fixedY shift the grid for partial tiles, for
        // example deltaX 37 gives startX 2 and fixedX 32 - 37 = -5.
        if (mapLayer == 0) {
            int startX = deltaX / 16;
            int startY = deltaY / 16;
            int endX = viewRight / 16;
            int endY = viewBottom / 16;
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

                    drawImageSubClipped(fixedX + (fx - startX) * 16,
                            fixedY + (fy - startY) * 16, tileSheet, toGoX * 16, toGoY * 16, 16, 16);
                }
            }
        } else if (mapLayer == 1) {
            setInkColor(0, 0, 0);
            fillRect(0, 0, screenWidth, screenHeight);
        } else if (mapLayer == 2) {
            setInkColor(244, 0, 0);
            fillRect(0, 0, screenWidth, screenHeight);
        }

        // Queue the hero (type 0), the pet (2000), visible actors (below 1000) and
        // layered pickups (1000 + image index), then draw them sorted by depth.
        this.queueCount = 0;
        queueEvent(0, 0, hero.y);

        if (this.pet.action > PHASE_NONE) {
            this.queueEvent(2000, 0, this.pet.y);
        }
        for (int i = 0; i < actorCount; i++) {
            if (this.actors[i].action != PHASE_NONE) {
                // Actors are culled by a 16-pixel-wide box around x and a 45-pixel-tall box above
                // their feet at y.
                if (this.actors[i].x + 8 > this.deltaX
                        && this.actors[i].x - 8 < this.viewRight
                        && this.actors[i].y > this.deltaY
                        && this.actors[i].y - 45 < this.viewBottom) {
                    // Only kinds 1001 to 1999 yield a type that the draw loop handles as an actor.
                    // A kind of 1000 would be drawn as the hero.
                    queueEvent(this.actors[i].kind - 1000, i, this.actors[i].y);
                }
            }
        }

        for (int i = 0; i < pickupCount; i++) {
            if (this.cells[i].active != PHASE_NONE) {
                int imageWidth = imageWidth(imageCache[cells[i].imageIndex]);
                int imageHeight = imageHeight(imageCache[cells[i].imageIndex]);
                if (this.cells[i].x + imageWidth >= this.deltaX
                        && this.cells[i].x <= this.viewRight
                        && this.cells[i].y + imageHeight >= this.deltaY
                        && this.cells[i].y <= this.viewBottom) {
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
                            if (cells[i].imageIndex == 98) {
                                cells[i].frame = (short) seedMod(4);
                                drawImageSubClipped(SX, SY, imageCache[cells[i].imageIndex], frameWidth * cells[i].frame, 0, frameWidth, imageHeight);
                            } else {
                                drawImageSubClipped(SX, SY, imageCache[cells[i].imageIndex], frameWidth * nextRandom(cells[i].frameCount), 0, frameWidth, imageHeight);
                            }

                        } else {
                            drawImageClipped(imageCache[cells[i].imageIndex], SX, SY);
                        }

                    } else if (cells[i].layer == 1) {
                        this.queueEvent(1000 + cells[i].imageIndex, i, 9999);
                    } else {
                        this.queueEvent(1000 + cells[i].imageIndex, i, this.cells[i].y + imageHeight);
                    }
                }
            }
        }
        // Bubble sort by depth, lowest first, so higher y is drawn later and appears in front. It
        // swaps only on strictly greater depth, so equal depths keep queue order and the hero,
        // queued first, draws behind ties. The fields are swapped instead of the Effect objects.
        for (int i = 0; i < this.queueCount - 1; i++) {
            for (int j = this.queueCount - 1; j > i; j--) {
                if (this.effects[j - 1].depth > this.effects[j].depth) {
                    int tmp = this.effects[j - 1].depth;
                    this.effects[j - 1].depth = this.effects[j].depth;
                    this.effects[j].depth = (short) tmp;
                    tmp = this.effects[j - 1].index;
                    this.effects[j - 1].index = this.effects[j].index;
                    this.effects[j].index = (short) tmp;
                    tmp = this.effects[j - 1].type;
                    this.effects[j - 1].type = this.effects[j].type;
                    this.effects[j].type = (short) tmp;
                }
            }
        }
        for (int i = 0; i < this.queueCount; i++) {
            if (this.effects[i].type == 0) {
                // The hero sheet is 12 frames wide and 45 pixels tall, anchored 11 pixels left of
                // and 41 above hero.x, hero.y.
                int heroX = hero.x - deltaX - 11;
                int heroY = hero.y - deltaY - 41;
                int singleWidth = imageWidth(heroImage) / 12;
                // When walking, down and up use columns direction * 2 + frame, so frame must be 0
                // or 1. Left reuses columns 0 to 1 with the mirror transform, and any other
                // direction uses 4 to 5.
                if (hero.action == HERO_ACTION_WALK || hero.action == PHASE_SIT) {
                    if (hero.direction == dirDown || hero.direction == this.dirUp) {
                        drawImageSubClipped(heroX, heroY, heroImage, (hero.direction * 2 + hero.frame) * singleWidth, 0, singleWidth, 45);
                    } else if (hero.direction == this.dirLeft) {
                        drawImageTransformed(heroX, heroY, heroImage, hero.frame * singleWidth, 0, singleWidth, 45, this.mirror, 0, 0, 0);
                    } else {
                        drawImageSubClipped(heroX, heroY, heroImage, (4 + hero.frame) * singleWidth, 0, singleWidth, 45);
                    }
                } else if (hero.action == HERO_ACTION_IDLE) {
                    if (hero.direction == dirDown || hero.direction == this.dirUp) {
                        if (hero.frame == 0) {
                            drawImageSubClipped(heroX, heroY, heroImage, (hero.direction * 2) * singleWidth, 0, singleWidth, 45);
                        } else if (hero.frame == 1) {
                            drawImageSubClipped(heroX, heroY, heroImage, (6 + hero.direction * 2) * singleWidth, 0, singleWidth, 45);
                        } else if (hero.frame == 2) {
                            drawImageSubClipped(heroX, heroY, heroImage, (hero.direction * 2 + 1) * singleWidth, 0, singleWidth, 45);
                        } else {
                            drawImageSubClipped(heroX, heroY, heroImage, (6 + hero.direction * 2 + 1) * singleWidth, 0, singleWidth, 45);
                        }
                    } else if (hero.direction == this.dirLeft) {
                        if (hero.frame == 0) {
                            drawImageTransformed(heroX, heroY, heroImage, 0, 0, singleWidth, 45, this.mirror, 0, 0, 0);
                        } else if (hero.frame == 1) {
                            drawImageTransformed(heroX, heroY, heroImage, 6 * singleWidth, 0, singleWidth, 45, this.mirror, 0, 0, 0);
                        } else if (hero.frame == 2) {
                            drawImageTransformed(heroX, heroY, heroImage, singleWidth, 0, singleWidth, 45, this.mirror, 0, 0, 0);
                        } else {
                            drawImageTransformed(heroX, heroY, heroImage, 7 * singleWidth, 0, singleWidth, 45, this.mirror, 0, 0, 0);
                        }
                    } else {
                        if (hero.frame == 0) {
                            drawImageSubClipped(heroX, heroY, heroImage, 4 * singleWidth, 0, singleWidth, 45);
                        } else if (hero.frame == 1) {
                            drawImageSubClipped(heroX, heroY, heroImage, 10 * singleWidth, 0, singleWidth, 45);
                        } else if (hero.frame == 2) {
                            drawImageSubClipped(heroX, heroY, heroImage, 5 * singleWidth, 0, singleWidth, 45);
                        } else {
                            drawImageSubClipped(heroX, heroY, heroImage, 11 * singleWidth, 0, singleWidth, 45);
                        }
                    }
                }
            } else if (effects[i].type > 0 && effects[i].type < 1000) {
                short index = effects[i].index;

                int npcX = actors[index].x - this.deltaX;
                // Kinds of 1100 and above are one static image drawn 10 pixels left of x. Lower
                // kinds use a 16-frame sheet centred on x.
                if (actors[index].kind >= 1100) {
                    int npcY = actors[index].y - this.deltaY - 45;
                    drawImageClipped(npcImages[index], npcX - 10, npcY);
                } else {
                    int npcY = actors[index].y - this.deltaY - 41;
                    int singleWidth = imageWidth(npcImages[index]) / 16;
                    int imgHeight = imageHeight(npcImages[index]);
                    // Actor walking uses direction * 2 + frame for every direction, with no
                    // mirroring, unlike the hero.
                    if (actors[index].action == HERO_ACTION_WALK || actors[index].action == PHASE_SIT) {
                        drawImageSubClipped(npcX - singleWidth / 2, npcY,
                                npcImages[index], (actors[index].direction * 2 + actors[index].frame) * singleWidth,
                                0, singleWidth, imgHeight);
                    } else if (actors[index].action == HERO_ACTION_IDLE) {
                        // Frames 0 and 2 share the stand column; frame 1 and the rest use the idle
                        // columns starting at 8.
                        if (actors[index].frame == 0 || actors[index].frame == 2) {
                            drawImageSubClipped(npcX - singleWidth / 2, npcY,
                                    npcImages[index], (actors[index].direction * 2) * singleWidth,
                                    0, singleWidth, imgHeight);
                        } else if (actors[index].frame == 1) {
                            drawImageSubClipped(npcX - singleWidth / 2, npcY,
                                    npcImages[index], (8 + actors[index].direction * 2) * singleWidth,
                                    0, singleWidth, imgHeight);
                        } else {
                            drawImageSubClipped(npcX - singleWidth / 2, npcY,
                                    npcImages[index], (8 + actors[index].direction * 2 + 1) * singleWidth,
                                    0, singleWidth, imgHeight);
                        }
                    }
                }
            } else if (effects[i].type == 2000) {
                // Pet frame width comes from spriteWidths by pet.kind, so kind must be 0 to 4. The
                // image is drawn centred on x with its bottom at y.
                int imageHeight = imageHeight(petImage);
                int npcX = pet.x - this.deltaX;
                int npcY = pet.y - this.deltaY - imageHeight;
                // Pet walking uses columns 0-1 down, 2-3 up, mirrored 0-1 left, and 4-5 for any
                // other direction.
                if (pet.action == HERO_ACTION_WALK) {
                    if (pet.direction == dirDown) {
                        drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * pet.frame, 0, spriteWidths[pet.kind], imageHeight);
                    } else if (pet.direction == this.dirUp) {
                        drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * (2 + pet.frame), 0, spriteWidths[pet.kind], imageHeight);
                    } else if (pet.direction == this.dirLeft) {
                        drawImageTransformed(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * pet.frame, 0, spriteWidths[pet.kind], imageHeight, this.mirror, 0, 0, 0);
                    } else {
                        drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * (4 + pet.frame), 0, spriteWidths[pet.kind], imageHeight);
                    }
                } else if (pet.action == HERO_ACTION_IDLE) {
                    // Pet idle alternates an idle column (6 to 11 by direction) with the matching
                    // stand column. Left mirrors the down columns.
                    if (pet.direction == dirDown) {
                        if (pet.frame == 0) {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 6, 0, spriteWidths[pet.kind], imageHeight);
                        } else if (pet.frame == 1) {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, 0, 0, spriteWidths[pet.kind], imageHeight);
                        } else if (pet.frame == 2) {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 7, 0, spriteWidths[pet.kind], imageHeight);
                        } else {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind], 0, spriteWidths[pet.kind], imageHeight);
                        }
                    } else if (pet.direction == this.dirUp) {
                        if (pet.frame == 0) {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 8, 0, spriteWidths[pet.kind], imageHeight);
                        } else if (pet.frame == 1) {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 2, 0, spriteWidths[pet.kind], imageHeight);
                        } else if (pet.frame == 2) {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 9, 0, spriteWidths[pet.kind], imageHeight);
                        } else {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 3, 0, spriteWidths[pet.kind], imageHeight);
                        }
                    } else if (pet.direction == this.dirLeft) {
                        if (pet.frame == 0) {
                            drawImageTransformed(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 6, 0, spriteWidths[pet.kind], imageHeight, this.mirror, 0, 0, 0);
                        } else if (pet.frame == 1) {
                            drawImageTransformed(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, 0, 0, spriteWidths[pet.kind], imageHeight, this.mirror, 0, 0, 0);
                        } else if (pet.frame == 2) {
                            drawImageTransformed(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 7, 0, spriteWidths[pet.kind], imageHeight, this.mirror, 0, 0, 0);
                        } else {
                            drawImageTransformed(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind], 0, spriteWidths[pet.kind], imageHeight, this.mirror, 0, 0, 0);
                        }
                    } else {
                        if (pet.frame == 0) {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 10, 0, spriteWidths[pet.kind], imageHeight);
                        } else if (pet.frame == 1) {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 4, 0, spriteWidths[pet.kind], imageHeight);
                        } else if (pet.frame == 2) {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 11, 0, spriteWidths[pet.kind], imageHeight);
                        } else {
                            drawImageSubClipped(npcX - spriteWidths[pet.kind] / 2, npcY, petImage, spriteWidths[pet.kind] * 5, 0, spriteWidths[pet.kind], imageHeight);
                        }
                    }
                }
            } else {
                short index = effects[i].index;

                int npcX = cells[index].x - this.deltaX;
                int npcY = cells[index].y - this.deltaY;
                int imageWidth = imageWidth(imageCache[cells[index].imageIndex]);
                int imageHeight = imageHeight(imageCache[cells[index].imageIndex]);
                // Queued animated pickups pick their frame from seedMod each paint; they never use
                // the stored frame.
                if (cells[index].frameCount > 1) { //动画
                    int frameWidth = imageWidth / cells[index].frameCount;

                    drawImageSubClipped(npcX, npcY,
                            imageCache[cells[index].imageIndex], frameWidth * seedMod(cells[index].frameCount),
                            0, frameWidth, imageHeight);
                } else {
                    drawImageClipped(imageCache[cells[index].imageIndex], npcX, npcY);
                }

            }
        }
        // The HUD is painted last so it covers the world view.
        paintHud();
    }
}
