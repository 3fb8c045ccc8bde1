import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the HUD, dialog boxes, story and credits screens, and the loading and sleeping
 * screens.
 */
class GameCanvas extends Canvas implements Runnable {
    Graphics graphics;
    int customerCount = 341;
    byte hourLength = 18;
    public static final byte STATE_17 = 17;
    public static final byte STATE_19 = 19;
    public static final byte STATE_31 = 31;
    public static final byte STATE_33 = 33;
    public static final byte STATE_50 = 50;
    byte flipHorizontal = 1;
    byte flipVertical = 2;
    byte flipBoth = 3;
    byte rotateMode = 4;
    byte actionWork = 2;
    byte actionRest = 5;
    byte modeActive = 0;
    byte modeIdle = 1;
    byte code19 = 19;
    byte code23 = 23;
    byte code10 = 10;
    byte screenDialog = 0;
    byte screenStory = 1;
    byte screenNotice = 13;
    byte screenMessage = 14;
    byte screenTutorial = 18;
    byte screenDialogAlt = 19;
    byte screenCustomer = 20;
    byte screenCustomerInfo = 25;
    byte code1 = 1;
    byte code15 = 15;
    byte code16 = 16;
    /**
     * Per-portrait x offsets, 24 entries each, for the head and body drawn in the customer panel.
     */
    short[] headOffsets = {13, 12, 14, 15, 17, 15, 16, 16, 16, 10, 9, 9, 12, 17, 11, 12, 11, 16, 17, 15, 12, 14, 3, 11};
    short[] bodyOffsets = {8, 2, 8, 9, 1, 2, 1, 4, 0, 1, 0, 0, 6, 5, 4, 0, 5, 7, 1, 4, 1, 0, 0, 10};
    GameData gameData = new GameData();
    PlayerState player = new PlayerState();
    /**
     * The array length is fixed here from customerCount; changing customerCount later does not
     * resize it.
     */
    Customer[] customers = new Customer[customerCount];
    long lastTick;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int choice;
    int lineCount;
    String[] lines = new String[16];
    String notice;
    boolean ready;
    int menuCursor;
    int menuOffset;
    int lineIndex;
    int loadProgress;
    int gameStage;
    int playMode;
    int menuIndex;
    Image[] hudImages = new Image[26];
    Image[] iconImages = new Image[12];
    /**
     * Slots 0 to 23 hold heads and 24 to 47 the matching bodies.
     */
    Image[] customerImages = new Image[48];
    int dialogIndex;
    int dialogCount;
    int screenState;
    int speakerFlag;
    boolean redraw;
    Image faceImage;
    Image speakerImage;
    String speakerName;
    DialogLine[] dialogs = new DialogLine[64];
    Image[] uiImages = new Image[18];
    Image workImage;
    Image restImage;
    Image effectImage;
    int fatigue;
    int maxFatigue;
    int stamina;
    int blinkTimer;
    int panelMode;
    short gainAmount;
    short gainTimer;
    short noticeTimer;
    int tutorialTarget;
    Settings settings = new Settings();
    Cell[] cells = new Cell[9];
    Income income = new Income();
    Goods[] goods = new Goods[goodsCount];
    Image[] menuImages = new Image[8];
    Image[] popMenuImages = new Image[10];
    int lineHeight = 18;
    Image heroImage;
    Image heroSheet;
    int creditsScroll;
    boolean endingMode;

    class Attributes {
        short power;
        short wisdom;
        short charm;
        short endurance;
        short luck;
        short speed;
    }

    class ItemRecord {
        short id;
        short type;
        short price;
        short level;
        short count;
        short time;
        short cost;
        short reward;
        short flags;
    }

    class Slot {
        short id;
        short x;
        short y;
    }

    class Cell {
        int id;
        int x;
        int y;
        int state;
        int timer;
        int value;

        /**
         * Zeroes every field so the cell can be reused.
         */
        public void reset() {
            id = 0;
            x = 0;
            y = 0;
            state = 0;
            timer = 0;
            value = 0;
        }
    }

    class Settings {
        short level;
        short experience;
        short money;
        short gold;
        short day;
        short hour;
        short health;
        short mood;
        short maxStamina;
        short fame;
        short rank;
        short luck;
    }

    void drawHud() {
        // hour of the in-game day
        int hour = gameData.clock / 20 / hourLength;
        // during the tutorial the highlighted element blinks
        if (gameStage != 24 || screenState != screenTutorial || tutorialTarget != 9 || blinkTimer % 4 <= 1) {
            drawImage(hudImages[10], 36, screenHeight - 27);
            if (playMode == modeActive) {
                if (income.base != 0) {
                    // Bonus adds rate times count, 5 per shop level above 1, and two flat extras.
                    // With rate 2, count 3, level 4, bonus 1 and extra 0 that is 6+15+1+0 = 22. A
                    // zero base shows a total of 0 whatever the bonus.
                    income.bonus = income.rate * income.count + (gameData.shopLevels[gameData.shopIndex] - 1) * 5 + gameData.bonus + income.extra;
                    income.total = income.base + income.bonus;
                } else {
                    income.total = 0;
                }
                drawValue(94, 306, income.total);
                drawValue(172, 306, income.expense);
            } else {
                drawValue(94, 306, 0);
                drawValue(172, 306, 0);
            }
        }
        // Only panel modes 0 to 2 draw the item panel; any other value hides it. In the tutorial
        // step with target 8 the panel is skipped when blinkTimer%4 is 2 or 3, so it blinks at
        // half duty.
        if (panelMode >= 0 && panelMode <= 2 && (gameStage != 24 || screenState != screenTutorial || tutorialTarget != 8 || blinkTimer % 4 <= 1)) {
            if (panelMode == 1) {
                drawImage(hudImages[19], 0, 100);
            } else if (panelMode == 2) {
                // Mode 2 draws only the lower 95 rows of the panel image, shifted down to y 108,
                // so it fits three slots.
                drawRegion(0, 108, hudImages[11], 0, 95, 29, 95);
            } else {
                drawImage(hudImages[11], 0, 100);
            }
            int top;
            if (panelMode == 2) {
                top = 108;
            } else {
                top = 100;
            }
            if (panelMode == 0) {
                // Slot items are grouped five apart, one per shop, so the index is slot*5 plus
                // shopIndex. With shopIndex 2, panel 0 reads 2, 7, ... 27, panel 2 reads 17, 22,
                // 27 and panel 1 reads 32, 37, 42.
                for (int slot = 0; slot < 6; slot++) {
                    // In idle mode or with player status 5 every slot is drawn empty, 2 px further
                    // left.
                    if (playMode != modeIdle && player.status != 5) {
                        drawItemSlot(22, top + 19 + slot * 32, getSlotItem(slot * 5 + gameData.shopIndex));
                    } else {
                        drawItemSlot(20, top + 19 + slot * 32, -1);
                    }
                }
            } else if (panelMode == 1) {
                for (int slot = 0; slot < 3; slot++) {
                    if (playMode != modeIdle && player.status != 5) {
                        drawItemSlot(22, top + 19 + slot * 32, getSlotItem(30 + slot * 5 + gameData.shopIndex));
                    } else {
                        drawItemSlot(20, top + 19 + slot * 32, -1);
                    }
                }
            } else {
                for (int slot = 0; slot < 3; slot++) {
                    if (playMode != modeIdle && player.status != 5) {
                        drawItemSlot(22, top + 19 + slot * 32, getSlotItem(15 + slot * 5 + gameData.shopIndex));
                    } else {
                        drawItemSlot(20, top + 19 + slot * 32, -1);
                    }
                }
            }
        }
        if (gameStage != 24 || screenState != screenTutorial || tutorialTarget != 10 || blinkTimer % 4 <= 1) {
            drawImage(hudImages[7], 215, 130);
            // Night is hour below 5 or from 22 on. With hourLength 18, a clock of 7920 gives
            // 7920/20/18 = 22, which is night.
            if (playMode == modeActive && (hour < 5 || hour >= 22)) {
                drawRegion(211, 276, hudImages[8], 29, 0, 29, 20);
            } else {
                drawRegion(211, 276, hudImages[8], 0, 0, 29, 20);
            }
            int barHeight;
            if (playMode == modeActive) {
                // The bar is 140 px tall at full stamina, so 30 of 60 gives 70 px. The division
                // needs settings.maxStamina to be nonzero while active.
                barHeight = 140 * stamina / settings.maxStamina;
            } else {
                barHeight = 140;
            }
            if (barHeight > 0) {
                setColor(0, 37, 211);
                // Bars grow upward from a baseline at y 272 and use three colour stripes, 4 px
                // wide in all.
                fillRect(217, 272 - barHeight, 1, barHeight);
                setColor(24, 97, 250);
                fillRect(218, 272 - barHeight, 1, barHeight);
                setColor(65, 187, 250);
                fillRect(219, 272 - barHeight, 2, barHeight);
            }
            if (player.status == 2) {
                // Status 2 alternates between a full green column and hudImages[15] on each
                // animFrame(2) step.
                if (animFrame(2) != 0) {
                    drawImage(hudImages[15], 225, 129);
                } else {
                    setColor(0, 18, 170);
                    fillRect(229, 132, 1, 140);
                    setColor(0, 248, 47);
                    fillRect(230, 132, 1, 140);
                    setColor(182, 255, 170);
                    fillRect(231, 132, 2, 140);
                }
            } else {
                // At night the fatigue column flashes a dark red backdrop on every other animation
                // step, before the fatigue level is drawn over it.
                if (playMode == modeActive && (hour < 5 || hour >= 22) && animFrame(2) == 0) {
                    setColor(146, 0, 0);
                    fillRect(229, 132, 4, 140);
                }
                // This is scaled like the stamina bar, so maxFatigue must be nonzero.
                int fatigueHeight = 140 * fatigue / maxFatigue;
                if (fatigueHeight > 0) {
                    setColor(182, 0, 0);
                    fillRect(229, 272 - fatigueHeight, 1, fatigueHeight);
                    setColor(219, 0, 0);
                    fillRect(230, 272 - fatigueHeight, 1, fatigueHeight);
                    setColor(255, 36, 0);
                    fillRect(231, 272 - fatigueHeight, 2, fatigueHeight);
                }
            }
        }
        // Work poses come from one horizontal strip per variant, and the frame number picks the
        // strip column. Variant 0 uses column 34 for frames 1, 3 and 5, column 68 for 2, 4 and 6,
        // and column 0 otherwise.
        if (player.action == actionWork) {
            if (player.variant == 0) {
                if (player.frame != 1 && player.frame != 3 && player.frame != 5) {
                    if (player.frame != 2 && player.frame != 4 && player.frame != 6) {
                        drawRegion(204, 105, workImage, 0, 0, 34, 25);
                    } else {
                        drawRegion(204, 105, workImage, 68, 0, 34, 25);
                    }
                } else {
                    drawRegion(204, 105, workImage, 34, 0, 34, 25);
                }
            } else if (player.variant == 1) {
                if (player.frame == 0) {
                    drawRegion(217, 107, workImage, 0, 0, 16, 21);
                } else if (player.frame != 1 && player.frame != 3 && player.frame != 5) {
                    if (player.frame != 2 && player.frame != 4 && player.frame != 6) {
                        if (player.frame != 7 && player.frame != 9) {
                            drawRegion(217, 107, workImage, 64, 0, 16, 21);
                        } else {
                            drawRegion(217, 107, workImage, 48, 0, 16, 21);
                        }
                    } else {
                        drawRegion(217, 107, workImage, 32, 0, 16, 21);
                    }
                } else {
                    drawRegion(217, 107, workImage, 16, 0, 16, 21);
                }
            } else if (player.variant == 2) {
                if (player.frame == 0) {
                    drawRegion(214, 107, workImage, 0, 0, 22, 20);
                } else if (player.frame != 1 && player.frame != 4 && player.frame != 7 && player.frame != 10 && player.frame != 12) {
                    if (player.frame != 2 && player.frame != 5 && player.frame != 8) {
                        if (player.frame != 3 && player.frame != 6 && player.frame != 9) {
                            drawRegion(214, 107, workImage, 88, 0, 22, 20);
                        } else {
                            drawRegion(214, 107, workImage, 66, 0, 22, 20);
                        }
                    } else {
                        drawRegion(214, 107, workImage, 44, 0, 22, 20);
                    }
                } else {
                    drawRegion(214, 107, workImage, 22, 0, 22, 20);
                }
            } else if (player.variant == 3) {
                if (player.frame != 1 && player.frame != 2) {
                    if (player.frame == 3) {
                        drawRegion(210, 102, workImage, 54, 0, 27, 24);
                    } else if (player.frame == 4) {
                        drawRegion(210, 102, workImage, 81, 0, 27, 24);
                    } else {
                        drawRegion(210, 102, workImage, 0, 0, 27, 24);
                    }
                } else {
                    drawRegion(210, 102, workImage, 27, 0, 27, 24);
                }
            } else if (player.frame != 1 && player.frame != 3) {
                if (player.frame != 4 && player.frame != 6 && player.frame != 8) {
                    if (player.frame != 5 && player.frame != 7 && player.frame != 9) {
                        if (player.frame != 10 && player.frame != 12 && player.frame != 14) {
                            if (player.frame != 11 && player.frame != 13 && player.frame != 15) {
                                drawRegion(210, 100, workImage, 0, 0, 28, 29);
                            } else {
                                drawRegion(210, 100 - (15 - player.frame), workImage, 140, 0, 28, 29);
                            }
                        } else {
                            drawRegion(210, 100 - (15 - player.frame), workImage, 112, 0, 28, 29);
                        }
                    } else {
                        drawRegion(210, 100 - (player.frame - 4), workImage, 84, 0, 28, 29);
                    }
                } else {
                    drawRegion(210, 100 - (player.frame - 4), workImage, 56, 0, 28, 29);
                }
            } else {
                drawRegion(210, 100, workImage, 28, 0, 28, 29);
            }
        } else if (player.action == actionRest) {
            // Rest frames 0 and 2 use the first pose and all others the second; the effect overlay
            // is chosen separately below.
            if (player.frame != 0 && player.frame != 2) {
                drawRegion(205, 95, restImage, 35, 0, 35, 35);
            } else {
                drawRegion(205, 95, restImage, 0, 0, 35, 35);
            }
            if (player.frame == 2) {
                drawRegion(205, 95, effectImage, 0, 0, 35, 35);
            } else if (player.frame == 3) {
                drawRegionTransformed(205, 95, effectImage, 35, 0, 35, 35, 192);
            } else if (player.frame == 4) {
                drawRegionTransformed(205, 95, effectImage, 70, 0, 35, 35, 192);
            } else if (player.frame == 5) {
                drawRegion(205, 95, effectImage, 105, 0, 35, 35);
            } else if (player.frame == 5) {
                drawRegionTransformed(205, 95, effectImage, 105, 0, 35, 35, 128);
            }
            if (player.status == 3) {
                // Status icons step through frames with animFrame(2), and the status 4 frames
                // start 420 px into their sheet.
                drawRegion(210, 90, hudImages[21], 11 * animFrame(2), 0, 11, 10);
            } else if (player.status == 4) {
                drawRegion(195, 86, hudImages[20], 420 + animFrame(2) * 21, 0, 21, 20);
            }
        }
        if (gainTimer > 0) {
            drawImage(hudImages[6], screenWidth - 51, 296);
            drawNumber(screenWidth - 33, 302, gainAmount);
            gainTimer--;
        }
        // The notice bar takes the top 30 px and suppresses the night effect while it is shown.
        // Both timers count down once per drawHud call.
        if (noticeTimer > 0) {
            setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, 30);
            setColor(255, 182, 0);
            drawString(notice, centerX, 1, 17);
            noticeTimer--;
        } else if (playMode == modeActive && (hour < 5 || hour >= 22)) {
            drawNightEffect();
        }
    }

    void drawIcon(int x, int y, int index, int frame, int width, int height) {
        // Icon sheets hold four equal frames side by side. Frame 0 draws the fourth frame with
        // rotateMode, and frames 1 to 4 draw column frame-1.
        int frameWidth = imageWidth(iconImages[index]) / 4;
        int frameHeight = imageHeight(iconImages[index]);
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
            drawRegionFull(x + offsetX, y + offsetY, iconImages[index], 3 * frameWidth, 0, frameWidth, frameHeight, 0, 0, rotateMode, 0);
        } else {
            drawRegion(x + offsetX, y + offsetY, iconImages[index], (frame - 1) * frameWidth, 0, frameWidth, frameHeight);
        }
    }

    void drawSleeping() {
        // Cycles through one to four trailing dots.
        int frame = animFrame(4);
        setColor(0, 0, 0);
        fillRect(0, 0, screenWidth, screenHeight);
        setColor(255, 255, 255);
        if (frame == 0) {
            drawString("Zzz.", centerX - 15, centerY - 10, 20);
        } else if (frame == 1) {
            drawString("Zzz..", centerX - 15, centerY - 10, 20);
        } else if (frame == 2) {
            drawString("Zzz...", centerX - 15, centerY - 10, 20);
        } else {
            drawString("Zzz....", centerX - 15, centerY - 10, 20);
        }
    }

    void drawLoading() {
        if (loadProgress > 4) {
            if ((8 - loadProgress) * 64 > 255) {
                int alpha = 255;
            }
        } else if (loadProgress * 64 - 1 < 0) {
            int alpha = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // The text is centred horizontally by measuring it with the current font.
        graphics.drawString("\u52a0\u8f7d\u4e2d\u3002\u3002",
                (screenWidth - graphics.getFont().stringWidth("\u52a0\u8f7d\u4e2d\u3002\u3002")) / 2, screenHeight / 2, 0);
    }

    void drawDialog() {
        int[] speakerOffsets = {13, 14, 50, 24, 13, 27, 4, 20, 32, 21};
        // Nothing is drawn once every dialog line is used up; this also keeps dialogs[dialogIndex]
        // in range below.
        if (dialogIndex >= dialogCount) {
            return;
        }
        if (screenState != screenDialog && screenState != screenDialogAlt) {
            if (screenState == screenStory) {
                setColor(0, 0, 0);
                fillRect(0, 0, screenWidth, screenHeight);
                if (!endingMode) {
                    setColor(255, 255, 255);
                    for (int i = 0; i < lineCount; i++) {
                        drawString(lines[i], centerX, centerY - 18 + i * lineHeight, 17);
                    }
                } else {
                    this.creditsScroll++;
                    // Hero images are loaded once on first use during the ending and then reused.
                    if (heroImage == null) {
                        heroImage = loadImage("Hero", 4);
                    }
                    if (heroSheet == null) {
                        heroSheet = loadImage("Hero", 8);
                    }
                    setColor(255, 255, 255);
                    fillRect(1, 11, screenWidth - 2, 206);
                    graphics.drawImage(heroImage, screenWidth / 2, 15, 17);
                    if (this.creditsScroll > 100) {
                        drawRegion(screenWidth / 2 - 40, 15, heroSheet, 308, 0, 77, 69);
                    }
                    setColor(255, 255, 255);
                    graphics.setClip(0, 225, screenWidth, 86);
                    for (int i = 0; i < lineCount; i++) {
                        // Line i scrolls up from y 310+20i as creditsScroll grows. At scroll 100
                        // line 0 is at 210, above the clip band of 225 to 311, so it is hidden,
                        // and line 5 is at 310.
                        graphics.drawString(lines[i], 20, 310 - this.creditsScroll + 20 * i, 0);
                    }
                    // Restore the full-screen clip so later drawing is not cut to the credits
                    // band.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // the scrolling text has finished: return to the menu
                    if (this.creditsScroll > 215) {
                        menuImages = loadImages("Menu", menuImages);
                        popMenuImages = loadImages("PopMenu", popMenuImages);
                        menuIndex = 0;
                        menuCursor = 0;
                        menuOffset = 0;
                        lineIndex = 0;
                        endingMode = false;
                        gameData.progress[0] = 0;
                        gameStage = 4;
                    }
                }
            } else if (screenState == screenMessage) {
                setColor(0, 0, 0);
                fillRect(0, 0, screenWidth, screenHeight);
                // The frame is 168 px wide, built from one 84 px corner piece mirrored four ways.
                // A 240 px screen gives left = 36.
                int left = (screenWidth - 168) / 2;
                int top = centerY - 60;
                // frame corners drawn from one mirrored image
                drawTransformed(uiImages[11], left, top, 0, 0, 0, 0);
                drawTransformed(uiImages[11], left + 84, top, flipHorizontal, 0, 0, 0);
                setColor(255, 255, 255);
                drawString(speakerName, centerX, top + 20, 17);
                drawString(lines[0], centerX, top + 40, 17);
                drawTransformed(uiImages[11], left, top + 60, flipVertical, 0, 0, 0);
                drawTransformed(uiImages[11], left + 84, top + 60, flipBoth, 0, 0, 0);
            } else if (screenState == screenNotice) {
                int left = (screenWidth - 165) / 2;
                int top = centerY - 57;
                drawCentered(uiImages[3]);
                setColor(0, 0, 0);
                for (int i = 0; i < lineCount; i++) {
                    drawString(lines[i], centerX, top + 20 + i * 16, 17);
                }
                drawRegion(left + 65, top + 82, uiImages[5], 108, 0, 36, 13);
            } else if (screenState == screenCustomer || screenState == screenCustomerInfo) {
                int left = (screenWidth - 165) / 2;
                int top = (screenHeight - 158) / 2;
                drawCentered(uiImages[3]);
                // params[0] of the current line is the customer index and must be below
                // customerCount.
                short customerId = dialogs[dialogIndex].params[0];
                setColor(255, 30, 0);
                drawString(customerNames[customers[customerId].nameIndex], centerX, top - 16, 17);
                setColor(0, 0, 0);
                for (int i = 0; i < lineCount; i++) {
                    drawString(lines[i], left + 12, top + i * 16, 20);
                }
                setColor(255, 30, 0);
                drawString(labels[6], left + 18, top + 66, 20);
                setColor(0, 0, 0);
                drawString(new StringBuffer().append(customers[customerId].money).append("\u8d44\u91d1").toString(), left + 18, top + 84, 20);
                drawString(new StringBuffer().append("\u7ecf\u9a8c\u503c:").append(customers[customerId].experience).toString(), left + 18, top + 100,
                        20);
                // Kinds 9 and up show the reward as a number. Lower kinds treat a positive reward
                // as an index into goods, and kind 6 adds a suffix to the name.
                if (customers[customerId].kind >= 9) {
                    drawString(new StringBuffer().append("\u91d1\u5e01: ").append(customers[customerId].reward).toString(), left + 18, top + 116,
                            20);
                } else if (customers[customerId].reward > 0) {
                    setColor(0, 30, 255);
                    if (customers[customerId].kind == 6) {
                        drawString(new StringBuffer().append("\u5ba0\u7269:").append(goods[customers[customerId].reward].name).append("(3\u56de)")
                                .toString(), left + 18, top + 116, 20);
                    } else {
                        drawString(goods[customers[customerId].reward].name, left + 18, top + 116, 20);
                    }
                }
                if (customers[customerId].kind == 1 || customers[customerId].kind == 5) {
                    // Portraits 0 to 23 are heads and portrait+24 is the matching body. Both are
                    // loaded together, so checking the head slot is enough.
                    short portrait = customers[customerId].portrait;
                    // head and body images are loaded on first use
                    if (customerImages[portrait] == null) {
                        customerImages[portrait] = loadImage("CustomerL", portrait);
                        customerImages[portrait + 24] = loadImage("CustomerL", portrait + 24);
                    }
                    // Head sheets are three frames wide and only the first is drawn; the body
                    // strip is drawn 12 px high directly under the head.
                    int frameWidth = imageWidth(customerImages[portrait]) / 3;
                    int frameHeight = imageHeight(customerImages[portrait]);
                    drawRegion(left + 80 + 10 + headOffsets[portrait], top + 60, customerImages[portrait], 0, 0, frameWidth, frameHeight);
                    int bodyWidth = imageWidth(customerImages[portrait + 24]);
                    if (bodyWidth > 60) {
                        int margin = (bodyWidth - 60) / 2;
                    } else {
                        int margin = 0;
                    }
                    drawRegion(left + 80 + 10 + bodyOffsets[portrait], top + 60 + frameHeight, customerImages[portrait + 24], 0, 0, bodyWidth, 12);
                }
                // Accept and reject are offered only for status 2 on the customer screen. Choice 0
                // highlights the left button and choice 1 the right; the info screen shows a
                // single button.
                if (customers[customerId].status == 2 && screenState == screenCustomer) {
                    if (choice == 0) {
                        setColor(189, 117, 24);
                        fillRect(centerX - 50, top + 132 + 16, 40, 18);
                        setColor(255, 255, 255);
                    } else {
                        setColor(133, 133, 133);
                    }
                    drawString("\u63a5\u53d7", centerX - 30, top + 132 + 16, 17);
                    if (choice == 1) {
                        setColor(189, 117, 24);
                        fillRect(centerX + 10, top + 132 + 16, 40, 18);
                        setColor(255, 255, 255);
                    } else {
                        setColor(127, 127, 127);
                    }
                    drawString("\u62d2\u7edd", centerX + 30, top + 132 + 16, 17);
                } else {
                    drawRegion(centerX - 17, top + 132 + 16, uiImages[5], 108, 0, 36, 13);
                }
            }
        } else {
            if (speakerImage != null) {
                int width = imageWidth(speakerImage);
                int height = imageHeight(speakerImage);
                int offsetY;
                // On 176 px wide screens the portrait sits 60 px lower.
                if (screenWidth == 176) {
                    offsetY = 60;
                } else {
                    offsetY = 0;
                }
                drawImage(speakerImage, screenWidth - width, screenHeight - height - 44 + offsetY);
            }
            if (faceImage != null) {
                // Face sheets hold five frames. params[0] from 1 to 5 picks frame params[0]-1, and
                // 0 falls back to the first frame only when speakerFlag is set. Placement uses
                // speakerImage's size so the face lines up on the portrait.
                int frameWidth = imageWidth(faceImage) / 5;
                int frameHeight = imageHeight(faceImage);
                int offsetX;
                // Speaker numbers above 0 index speakerOffsets, which has 10 entries; speaker 0
                // means the player, whose offset depends on the avatar.
                if (dialogs[dialogIndex].speaker > 0) {
                    offsetX = speakerOffsets[dialogs[dialogIndex].speaker];
                } else if (gameData.avatar == 0) {
                    offsetX = 13;
                } else if (gameData.avatar == 1) {
                    offsetX = 24;
                } else if (gameData.avatar == 2) {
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
                if (dialogs[dialogIndex].params[0] > 0) {
                    drawRegion(screenWidth - imageWidth(speakerImage) + offsetX, screenHeight - imageHeight(speakerImage) - 44 + offsetY, faceImage, (dialogs[dialogIndex].params[0] - 1) * frameWidth, 0, frameWidth, frameHeight);
                } else if (speakerFlag > 0) {
                    drawRegion(screenWidth - imageWidth(speakerImage) + offsetX, screenHeight - imageHeight(speakerImage) - 44 + offsetY, faceImage, 0, 0, frameWidth, frameHeight);
                }
            }
            drawImage(uiImages[0], 0, screenHeight - 44);
            // The box is a 10 px left cap, 10 px tiles and a mirrored right cap. A width of 240
            // gives 22 tiles exactly, and 176 gives 15 tiles plus a 6 px partial tile.
            int tiles = (screenWidth - 20) / 10;
            for (int i = 0; i < tiles; i++) {
                drawImage(uiImages[1], 10 + i * 10, screenHeight - 44);
            }
            if ((screenWidth - 20) % 10 > 0) {
                drawRegion(10 + tiles * 10, screenHeight - 44, uiImages[1], 0, 0, (screenWidth - 20) % 10, 44);
            }
            drawTransformed(uiImages[0], screenWidth - 10, screenHeight - 44, flipHorizontal, 0, 0, 0);
            drawImage(uiImages[2], 0, screenHeight - 64);
            setColor(255, 219, 30);
            drawString(speakerName, 43, screenHeight - 57, 17);
            setColor(255, 255, 255);
            // Two lines show at a time starting at lineIndex; the second is drawn only if it
            // exists.
            drawString(lines[lineIndex], 15, screenHeight - 40, 20);
            if (lineIndex + 1 < lineCount) {
                drawString(lines[lineIndex + 1], 15, screenHeight - 22, 20);
            }
            // The continue marker shows only on the plain dialog screen and never during the
            // ending.
            if (screenState == screenDialog && !endingMode) {
                drawRegion(screenWidth - 35, screenHeight - 57, uiImages[5], 144, 0, 36, 13);
            }
        }
    }
}
