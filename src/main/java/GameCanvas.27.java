import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    int maxCount = 341;
    int centerY = 180;
    public static final byte MODE_INTRO = 1;
    public static final byte MODE_MAIN = 33;
    public static final byte MODE_MENU = 50;
    byte PHASE_IDLE = 1;
    byte bottomDigit = 1;
    byte pathIndex = 6;
    /**
     * Indexed by player2.cityIndex, so the index must stay within these five entries.
     */
    String[] cityNames = {"\u4e0a\u6d77", "\u4e1c\u4eac", "\u7ebd\u7ea6", "\u7c73\u5170", "\u5df4\u9ece"};
    /**
     * Indexed by the outfit variant 0..4 in drawGiftPanel.
     */
    int[] spriteWidths = {26, 24, 24, 19, 20};
    Player player2 = new Player();
    long lastTick;
    ShopPanel[] panels = new ShopPanel[4];
    int screenWidth;
    int screenHeight;
    int centerX;
    int choiceIndex;
    int choiceCount;
    String[] infoLines = new String[8];
    int menuIndex;
    int cursorIndex;
    int pageOffset;
    Image menuImage;
    Image frameImage;
    Image cursorImage3;
    Image heroPortrait;
    int helpPage;
    byte[] saveBuffer;
    short mapCols;
    short mapHeight;
    short triggerCount;
    Record[] triggers = new Record[maxTriggers];
    boolean paused;
    Image[] uiImages = new Image[18];
    /**
     * itemOrder and actionTargets are indexed by pageOffset + slot, which caps cardCount at 256.
     */
    int[] itemOrder = new int[256];
    int[] actionTargets = new int[256];
    short cardCount;
    short actionType;
    Counter battleStats = new Counter();
    ShopItem[] itemTable = new ShopItem[itemTableSize];
    int dialogState;
    int lineHeight = 18;
    static int frameCounter = 0;
    int frameHeight;

    class Site {
        short width;
        short agility;
        short fame;
        short kind;
        short cost;
        short area;
    }

    class Record {
        short kind, agility;
        short caseId;
        short cost;
        short width, animSpeed, critChance, area, fame;
    }

    class Cell {
        short cellTileId, cellFlags, cellType, cellX, cellY, cellMetaA, cellMetaB;
        short base;
        short cellMetaD;
    }

    void drawGiftPanel() {
        // Centers the 165x188 gift panel. For example, a 240x320 screen gives (37, 66).
        int panelX = (screenWidth - 165) / 2;
        int panelY = (screenHeight - 188) / 2;
        drawImageCentered(uiImages[3]);
        if (dialogState >= 0 && dialogState < 3) {
            // Outfit sets: clothes, shoes and bag
            int frame = imageWidth(heroPortrait) / 12;
            // Source x is frame * (4 + seedMod(2)), so a strip 240 wide gives frame 20 and x 80 or
            // beyond.
            drawImageSubClipped(panelX + 20, panelY + 16, heroPortrait, frame * (4 + seedMod(2)), 0, frame, 45);
            setInkColor(140, 64, 240);
            drawText(levels[dialogState].text, panelX + 50, panelY + 18, 20);
            setInkColor(0, 0, 0);
            if (helpPage == 1) {
                drawText("要购买吗？", panelX + 50, panelY + 35, 20);
            } else {
                drawText("要送礼物吗？", panelX + 50, panelY + 35, 20);
            }
            setInkColor(123, 40, 19);
            drawText("衣服，皮鞋，包，", panelX + 30, panelY + 66, 20);
            drawText("3种成套物品", panelX + 30, panelY + 82, 20);
        } else if (dialogState >= 3 && dialogState < 5) {
            // Revival item
            drawImageSubClipped(panelX + 22, panelY + 22, heroPortrait, 187, 0, 17, 17);
            setInkColor(140, 64, 240);
            drawText(levels[dialogState].text, panelX + 42, panelY + 18, 20);
            setInkColor(0, 0, 0);
            if (helpPage == 1) {
                drawText("要购买吗？", panelX + 42, panelY + 35, 20);
            } else {
                drawText("要送礼物吗?", panelX + 42, panelY + 35, 20);
            }
            setInkColor(123, 40, 19);
            drawText("因体力消耗游戏", panelX + 30, panelY + 66, 20);
            drawText("结束时可以复活", panelX + 30, panelY + 82, 20);
            drawText("一次,要购买吗?", panelX + 30, panelY + 98, 20);
        } else if (dialogState >= 5 && dialogState < 15) {
            // Outfit category: dress thumbnail + move-speed message
            int variant = (dialogState - 5) % 5;
            int h = imageHeight(heroPortrait);
            drawImageSubClipped(panelX + 25, panelY + 20, heroPortrait, spriteWidths[variant] * (4 + seedMod(2)), 0, spriteWidths[variant], h);
            setInkColor(140, 64, 240);
            drawText(levels[dialogState].text, panelX + 50, panelY + 18, 20);
            setInkColor(0, 0, 0);
            if (helpPage == 1) {
                drawText("要购买吗?", panelX + 50, panelY + 35, 20);
            } else {
                drawText("要送礼物吗?", panelX + 50, panelY + 35, 20);
            }
            setInkColor(123, 40, 19);
            drawText("增加移动速度", panelX + 30, panelY + 55, 20);
            if (variant == 0) {
                drawText("使用特技时客人", panelX + 30, panelY + 71, 20);
                drawText("在待机值上停止", panelX + 30, panelY + 87, 20);
            } else if (variant == 1) {
                drawText("使用特技时无敌", panelX + 30, panelY + 71, 20);
                drawText("状态", panelX + 30, panelY + 87, 20);
            } else if (variant == 2) {
                drawText("使用特技时产生", panelX + 30, panelY + 71, 20);
                drawText("金币", panelX + 30, panelY + 87, 20);
            } else if (variant == 3) {
                drawText("使用特技时卖出", panelX + 30, panelY + 71, 20);
                drawText("2倍", panelX + 30, panelY + 87, 20);
            } else {
                drawText("使用特技时不会", panelX + 30, panelY + 71, 20);
                drawText("消耗材料物品", panelX + 30, panelY + 87, 20);
            }
        } else if (dialogState >= 15) {
            // Item bundles: centered text list
            setInkColor(140, 64, 240);
            // Read as lcdui anchors, 17 is TOP|HCENTER, so these lines center on centerX. The 20
            // used elsewhere is TOP|LEFT.
            drawText(levels[dialogState].text, centerX, panelY + 18, 17);
            setInkColor(0, 0, 0);
            if (helpPage == 1) {
                drawText("要购买吗?", centerX, panelY + 35, 17);
            } else {
                drawText("要送礼物吗?", centerX, panelY + 35, 17);
            }
            setInkColor(123, 40, 19);
            if (dialogState == 15) {
                drawText("维生素饮料(40个)+", centerX, panelY + 55, 17);
                drawText("小黄狗(50回)", centerX, panelY + 71, 17);
            } else if (dialogState == 16) {
                drawText("小黄狗(50回)+", centerX, panelY + 55, 17);
                drawText("小浣熊(50回)+", centerX, panelY + 71, 17);
                drawText("小猫咪(50回)", centerX, panelY + 87, 17);
            } else if (dialogState == 17) {
                drawText("小猫咪(50回)+", centerX, panelY + 55, 17);
                drawText("小熊猫(50回)+", centerX, panelY + 71, 17);
                drawText("小企鹅(50回)", centerX, panelY + 87, 17);
            } else {
                drawText("迷人收藏品+", centerX, panelY + 55, 17);
                drawText("维生素饮料(15个)+", centerX, panelY + 71, 17);
                drawText("小熊猫(50回)", centerX, panelY + 87, 17);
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
        drawText("是", centerX - 36, panelY + 153, 20);
        if (choiceIndex == 1) {
            setInkColor(189, 117, 24);
            fillRect(centerX + 10, panelY + 153, 40, 16);
            setInkColor(255, 255, 255);
        } else {
            setInkColor(127, 127, 127);
        }
        drawText("否", centerX + 14, panelY + 153, 20);
    }

    void drawPriceDialog() {
        int panelX = (screenWidth - 165) / 2;
        int panelY = (screenHeight - 188) / 2;
        this.drawImageCentered(uiImages[3]);
        this.drawImageClipped(uiImages[12], panelX + 17, panelY + 34);
        this.setInkColor(250, 119, 77);
        this.drawText("\u2605", centerX - 35, panelY + 16 - 2, 20);
        this.drawText("\u2605", centerX + 25, panelY + 16 - 2, 20);
        this.drawText("\u7ed3\u7b97", centerX, panelY + 16 - 2, 17);
        this.setInkColor(0, 0, 0);
        // The price comes from the same levels entry the gift panel uses for dialogState.
        this.drawText("\u82b1\u8d39 " + levels[dialogState].price + "金币", centerX, panelY + 40, 17);
        this.drawText("是否购买？", centerX, panelY + 40 + this.lineHeight, 17);
        if (choiceIndex == 0) {
            this.setInkColor(189, 117, 24);
            this.fillRect(centerX - 50, panelY + 152, 40, 16);
            this.setInkColor(255, 255, 255);
        } else {
            this.setInkColor(133, 133, 133);
        }
        this.drawText("是", centerX - 30, panelY + 152, 17);
        if (choiceIndex == 1) {
            this.setInkColor(189, 117, 24);
            this.fillRect(centerX + 10, panelY + 152, 40, 16);
            this.setInkColor(255, 255, 255);
        } else {
            this.setInkColor(127, 127, 127);
        }
        this.drawText("否", centerX + 30, panelY + 152, 17);
    }

    void drawShopFloor() {
        byte[] buffer = new byte[mapCols * mapHeight];
        // basement shares the saveBuffer array and is read as mapHeight rows of mapCols bytes. It
        // must hold at least mapCols * mapHeight entries.
        byte[] basement = saveBuffer;
        int panelX = (screenWidth - 174) / 2;
        int panelY = (screenHeight - 210) / 2;
        this.drawImageClipped(this.menuImage, panelX, panelY);
        this.setInkColor(248, 186, 200);
        // Two overlapping fills, offset by one pixel each way, leave the corners empty to give a
        // rounded tab.
        this.fillRect(panelX + 8, panelY + 19, 50, 16);
        this.fillRect(panelX + 7, panelY + 20, 52, 14);
        this.setInkColor(0, 0, 0);
        this.drawText(this.cityNames[this.player2.cityIndex], panelX + 33, panelY + 19, 17);
        this.setInkColor(0, 255, 255);
        this.drawText("评判  等级" + this.player2.ratings[this.player2.cityIndex], panelX + 60, panelY + 21, 20);
        // The minimap is 2 pixels per cell and centered. For example, 60 columns on a 240-wide
        // screen start at x = 60.
        int offsetX = (screenWidth - mapCols * 2) / 2;
        int offsetY = (screenHeight - mapHeight * 2) / 2;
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
            // Minimap x: animSpeed / 8 + (area - animSpeed) / 16 is about the midpoint of
            // animSpeed..area divided by 8. For example, animSpeed 160 and area 224 give 20 + 4 =
            // 24, which is 192 / 8. Integer division truncates both terms.
            int x = (screenWidth - mapCols * 2) / 2 + triggers[i].animSpeed / 8 + (triggers[i].area - triggers[i].animSpeed) / 16;
            // The 12-pixel lift places the 16-pixel-high icon above the trigger point rather than
            // on it.
            int y = (screenHeight - mapHeight * 2) / 2 + triggers[i].critChance / 8 - 12;
            // A positive agility picks the icon by agility (1..8). Otherwise kind 101..103 picks
            // it. Any other combination draws nothing. Icon columns in uiImages[13] are 15 wide
            // but not in agility order, and agility 8 uses column 195.
            if (triggers[i].agility > 0) {
                if (triggers[i].agility == 1) {
                    this.drawImageSubClipped(x - 7, y, uiImages[13], 0, 0, 15, 16);
                    // Each menuIndex from 0 to 12 belongs to one icon. Only the icon that matches
                    // gets the bobbing marker and its name in the bar at panelY + 174.
                    if (menuIndex == 0) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawText("服装车间", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].agility == 2) {
                    this.drawImageSubClipped(x - 7, y, uiImages[13], 15, 0, 15, 16);
                    if (menuIndex == 1) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawText("专卖店", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].agility == 3) {
                    this.drawImageSubClipped(x - 7, y, uiImages[13], 30, 0, 15, 16);
                    if (menuIndex == 2) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawText("珠宝行", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].agility == 4) {
                    // Inside agility 4, kind 0 uses column 60 and kind 1 uses column 45. Every
                    // other kind falls to column 75.
                    if (triggers[i].kind == 0) {
                        this.drawImageSubClipped(x - 7, y, uiImages[13], 60, 0, 15, 16);
                        if (menuIndex == 3) {
                            this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                            this.setInkColor(54, 24, 113);
                            this.drawText("棉花农场", centerX, panelY + 174, 17);
                        }
                    } else if (triggers[i].kind == 1) {
                        this.drawImageSubClipped(x - 7, y, uiImages[13], 45, 0, 15, 16);
                        if (menuIndex == 4) {
                            this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                            this.setInkColor(54, 24, 113);
                            this.drawText("毛料农场", centerX, panelY + 174, 17);
                        }
                    } else {
                        this.drawImageSubClipped(x - 7, y, uiImages[13], 75, 0, 15, 16);
                        if (menuIndex == 5) {
                            this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                            this.setInkColor(54, 24, 113);
                            this.drawText("丝绸农场", centerX, panelY + 174, 17);
                        }
                    }
                } else if (triggers[i].agility == 5) {
                    this.drawImageSubClipped(x - 7, y, uiImages[13], 90, 0, 15, 16);
                    if (menuIndex == 6) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawText("时装秀", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].agility == 6) {
                    this.drawImageSubClipped(x - 7, y, uiImages[13], 105, 0, 15, 16);
                    if (menuIndex == 7) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawText("时装展", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].agility == 7) {
                    this.drawImageSubClipped(x - 7, y, uiImages[13], 120, 0, 15, 16);
                    if (menuIndex == 8) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawText("摄影棚", centerX, panelY + 174, 17);
                    }
                } else if (triggers[i].agility == 8) {
                    this.drawImageSubClipped(x - 7, y, uiImages[13], 195, 0, 15, 16);
                    if (menuIndex == 9) {
                        this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                        this.setInkColor(54, 24, 113);
                        this.drawText("机场", centerX, panelY + 174, 17);
                    }
                }
            } else if (triggers[i].kind == 103) {
                this.drawImageSubClipped(x - 7, y, uiImages[13], 135, 0, 15, 16);
                if (menuIndex == 10) {
                    this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                    this.setInkColor(54, 24, 113);
                    this.drawText("美达时尚", centerX, panelY + 174, 17);
                }
            } else if (triggers[i].kind == 102) {
                this.drawImageSubClipped(x - 7, y, uiImages[13], 150, 0, 15, 16);
                if (menuIndex == 11) {
                    this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                    this.setInkColor(54, 24, 113);
                    this.drawText("购物中心", centerX, panelY + 174, 17);
                }
            } else if (triggers[i].kind == 101) {
                this.drawImageSubClipped(x - 7, y, uiImages[13], 165, 0, 15, 16);
                if (menuIndex == 12) {
                    this.drawImageFlipped(uiImages[8], x - 5, y - 7 - seedMod(2), 0, bottomDigit, 0, 0);
                    this.setInkColor(54, 24, 113);
                    this.drawText("公寓", centerX, panelY + 174, 17);
                }
            }
        }
        // The two arrows shift outward together by seedMod(2), and the right one is drawn
        // mirrored.
        int bobOffset = seedMod(2);
        this.drawImageClipped(this.uiImages[8], centerX - 44 - bobOffset, panelY + 177);
        this.drawImageFlipped(this.uiImages[8], centerX + 37 + bobOffset, panelY + 177, this.PHASE_IDLE, 0, 0, 0);
        // This runs after the loop, so for city 0 it overwrites any label for menuIndex 4 or 5. It
        // also shows a label when no matching trigger was drawn.
        if (this.player2.cityIndex == 0 && menuIndex == 4) {
            this.setInkColor(54, 24, 113);
            this.drawText("棉花农场", centerX, panelY + 174, 17);
        } else if (this.player2.cityIndex == 0 && menuIndex == 5) {
            this.setInkColor(54, 24, 113);
            this.drawText("养蚕农场 ", centerX, panelY + 174, 17);
        }
        this.drawImageSubClipped(centerX - 17, panelY + 191, this.uiImages[5], 108, 0, 36, 13);
    }

    void drawSellMenu() {
        int panelX = (screenWidth - 100) / 2;
        int panelY = (screenHeight - 102) / 2;
        fillAlphaRect(panelX, panelY, 100, 92, 192);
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
            drawText("卖场用物品", centerX, panelY + 3, 17);
        } else if (actionType == 1) {
            drawText("原材料物品", centerX, panelY + 3, 17);
        } else if (actionType == 2) {
            drawText("名品物品", centerX, panelY + 3, 17);
        } else {
            drawText("恢复物品", centerX, panelY + 3, 17);
        }
        setInkColor(137, 115, 190);
        // Highlight rows are 20 pixels apart, matching the text at 28, 48 and 68. menuIndex 0..2
        // means buy, sell, leave.
        fillRect(panelX + 20, panelY + 28 + menuIndex * 20, 60, 18);
        fillRect(panelX + 19, panelY + 29 + menuIndex * 20, 62, 16);
        setInkColor(255, 255, 255);
        drawText("买", centerX, panelY + 28, 17);
        drawText("卖", centerX, panelY + 48, 17);
        drawText("离开", centerX, panelY + 68, 17);
    }

    void drawItemList() {
        String spr = "";
        String unitString = "";
        int panelX = (screenWidth - 174) / 2;
        int panelY = (screenHeight - 210) / 2;
        this.drawImageClipped(this.menuImage, panelX, panelY);
        int labelY = panelY + 16 - 2;
        int infoColumnX = panelX + 89;
        this.setInkColor(255, 255, 255);
        if (menuIndex == 0) {
            this.drawText("购买", infoColumnX, labelY, 17);
        } else {
            this.drawText("贩卖", infoColumnX, labelY, 17);
        }
        // 18 slots per page, in 6 columns by 3 rows. The loop stops early on a short last page.
        for (int i = 0; i < 18 && this.pageOffset + i < this.cardCount; ++i) {
            this.drawTile(this.itemTable[this.itemOrder[this.pageOffset + i]].tileId, panelX + i % 6 * 22 + 15, panelY + i / 6 * 21 + 37);
            // In sell mode, actionTargets maps a list slot to an owned entry, parallel to
            // itemOrder, so its count can be drawn.
            if (menuIndex == 1) {
                int ownedIdx = this.actionTargets[this.pageOffset + i];
                drawDigitsTiny(panelX + i % 6 * 22 + 33, panelY + i / 6 * 22 + 48, this.player2.owned[ownedIdx].count);
            }
        }
        int cursorBob = seedMod(2);
        // The cursor frame column is 21 + 21 * seedMod(2), so it moves in 21-pixel steps along
        // cursorImage3.
        this.drawImageSubClipped(panelX + cursorIndex % 6 * 22 + 14, panelY + cursorIndex / 6 * 21 + 36, this.cursorImage3, 21 + 21 * cursorBob, 0, 21, 21);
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
            this.drawText(this.infoLines[2], panelX + 14, textY, 20);
            this.setInkColor(90, 0, 24);
            this.drawText(this.infoLines[3], panelX + 155, textY, 24);
            this.setInkColor(0, 0, 0);
            // Draws the first choiceCount infoLines, so choiceCount must not exceed 8.
            for (wrapCursor = 0; wrapCursor < choiceCount; ++wrapCursor) {
                this.drawText(this.infoLines[wrapCursor], lineMargin, panelY + 120 + wrapCursor * this.lineHeight, 20);
            }
            // requiredLevel indexes jobTitles and must be inside that array.
            short reqLevel = this.itemTable[this.itemOrder[this.pageOffset + this.cursorIndex]].requiredLevel;
            String levelLine = "要求职位: " + this.jobTitles[reqLevel];
            if (this.player2.money < this.itemTable[this.itemOrder[this.pageOffset + this.cursorIndex]].requiredLevel) {
                this.setInkColor(255, 30, 0);
            } else {
                this.setInkColor(0, 0, 0);
            }
            this.drawText(levelLine, lineMargin, panelY + 155, 20);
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
                int qty = player2.owned[ownedIdx].count;
                // The sell price covers the whole owned stack: unit price times count.
                int totalPrice = itemTable[itemOrder[pageOffset + cursorIndex]].price * qty;
                if (itemOrder[pageOffset + cursorIndex] < centerY - 20) {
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
            this.drawText(priceLabel, lineMargin, panelY + 174, 20);
        }
        // uiImages[5] is a strip of 36x13 buttons, and the source x of 36, 72 or 108 picks one.
        this.drawImageSubClipped(panelX + 142, panelY + 191, this.uiImages[5], 72, 0, 36, 13);
        this.drawImageSubClipped(centerX - 17, panelY + 191, this.uiImages[5], 36, 0, 36, 13);
    }
}
