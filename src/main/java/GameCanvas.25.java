import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. This part draws the in-game HUD, the markers over walking actors, the train
 * animation and the stats and inventory panels. Every draw goes through the shared helpers and the
 * current ink colour, so each block sets its colour right before drawing.
 */
class GameCanvas extends Canvas implements Runnable {
    Graphics cvg;
    public static final int KEY_UP = -3;
    int cellCount = 341;
    byte barSpacing = 24;
    int centerY = 180;
    byte alertTick = 18;
    public static final byte LEFT_ALIGN = 19;
    public static final byte STATE_MENU = 33;
    public static final byte STATE_OVER = 50;
    byte PHASE_IDLE = 1;
    byte bottomDigit = 1;
    byte spin = 3;
    byte width = 7;
    byte HERO_ACTION_WALK = 2;
    byte DIR_DOWN = 1;
    String[] cityNames = {"上海", "东京", "纽约", "米兰", "巴黎"};
    Player player2 = new Player();
    Cell[] cells2 = new Cell[cellCount];
    long elapsedTicks;
    long lastTick;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY2;
    int choiceCount;
    String[] drawBattleScreen = new String[16];
    String message;
    String warningText;
    String[] infoLines = new String[8];
    boolean inputLocked;
    int cursorIndex;
    int columnIndex;
    int pageOffset;
    int panelMode;
    int screenId;
    Image frameImage;
    Image cursorImage3;
    String message2;
    String mapName;
    int selectedIndex;
    short actorCount;
    int deltaX;
    int deltaY;
    Actor[] actors = new Actor[ICON_CAPACITY];
    boolean paused;
    Image[] uiImages = new Image[18];
    Image[] levelImages = new Image[8];
    short messageTimer;
    short freezeTicks;
    ShopItem[] itemTable = new ShopItem[itemCount];
    int scrollX = 240;

    void paintHud() {
        if (player2.j < 100 && screenId == 22) {
            drawImageSubClipped(0, 0, uiImages[14], 40, 0, 41, 17);
        }
        if (player2.m[7] == 1 && screenId != 42 && screenId != 54 && screenId != 43) {
            drawMonsters();
        }
        // Time of day is stored as player2.o. Dividing by 20 gives time units, and alertTick (18)
        // of those make one hour. For example, o = 4500 gives 225 units, which is hour 12, and the
        // 9 units left over make 30 minutes.
        int hour = player2.o / 20 / alertTick;
        // The scrolling warning shows from 22:00 up to 05:00. The same test is repeated for the
        // red flash under the health bar.
        if (hour < 5 || hour >= 22) {
            drawWarning();
        }
        // The map name banner covers only the first 30 ticks. After that the same band shows
        // message2, but only while selectedIndex is 0 or more.
        if (elapsedTicks < 30L) {
            fillAlphaRect(0, 30, screenWidth, 20, 127);
            setInkColor(255, 255, 255);
            drawText(mapName, centerX, 33, 17);
        } else if (selectedIndex >= 0) {
            fillAlphaRect(0, 30, screenWidth, 20, 127);
            setInkColor(255, 255, 255);
            drawText(message2, centerX, 33, 17);
        }

        int baseX = 0;
        int baseY = screenHeight - 44;
        drawImageClipped(uiImages[10], baseX, baseY);
        // Level is drawn as two 7 px glyphs from one digit strip, tens then ones. Only values 0 to
        // 99 map to valid glyphs.
        int tens = player2.char_ / 10;
        drawImageSubClipped(baseX + 205, baseY + 6, uiImages[7], tens * 7, 0, 7, 7);
        int ones = player2.char_ % 10;
        drawImageSubClipped(baseX + 212, baseY + 6, uiImages[7], ones * 7, 0, 7, 7);

        // Below 10000 the whole amount is drawn right-aligned at x+208. The 12x12 box then paints
        // over where the upper part would sit. At 10000 and above the value is split: for example
        // 123456 draws 3456 with the fixed-width routine and then 12 to its left.
        if (player2.w < 10000) {
            drawDigitsComma(baseX + 208, baseY + 19, player2.w);
            setInkColor(24, 20, 24);
            fillRect(baseX + 165, baseY + 15, 12, 12);
        } else {
            drawDigitsCommaFixed(baseX + 208, baseY + 19, player2.w % 10000);
            drawDigitsComma(baseX + 166, baseY + 19, player2.w / 10000);
        }
        drawDigitsComma(baseX + 208, baseY + 34, player2.case_);

        // The red strip sits under the health bar and is drawn first, so the bar covers it. It
        // shows only on frames where seedMod(2) is 0, so at night it flickers.
        if ((hour < 5 || hour >= 22) && (seedMod(2) == 0)) {
            setInkColor(146, 0, 0);
            fillRect(baseX + 96, baseY + 7, 100, 5);
        }

        if (player2.H > 0) {
            // The bar is 100 px at full health. Max health is 99 + long_ - long_/3, the same value
            // drawStats prints. For example, long_ = 30 gives a max of 119, and H = 60 gives a
            // width of 50.
            int barWidth =
                    100 * player2.H / (99 + player2.long_ - player2.long_ / 3);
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
        drawText(new StringBuffer()
                .append(player2.new_)
                .append("月")
                .append(player2.h)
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
            drawImageSubClipped(baseX + 16, baseY + 20, uiImages[9], 89, 0, 17,
                    7);
        } else {
            drawImageSubClipped(baseX + 16, baseY + 20, uiImages[9], 71, 0, 18,
                    7);
        }
        drawImageSubClipped(baseX + 33, baseY + 20, uiImages[9],
                hour12 / 10 * 5, 0, 5, 7);
        drawImageSubClipped(baseX + 38, baseY + 20, uiImages[9],
                hour12 % 10 * 5, 0, 5, 7);
        setInkColor(255, 255, 255);
        fillRect(baseX + 44, baseY + 22, 1, 1);
        fillRect(baseX + 44, baseY + 25, 1, 1);
        // Minutes go in steps of ten. The 18 units left in the hour divided by 3 give the tens
        // digit 0 to 5, and the ones digit is always the 0 glyph drawn next.
        drawImageSubClipped(baseX + 46, baseY + 20, uiImages[9],
                player2.o / 20 % alertTick / 3 * 5, 0, 5, 7);
        drawImageSubClipped(baseX + 51, baseY + 20, uiImages[9], 0, 0, 5, 7);
        drawImageSubClipped(baseX + 28, baseY + 34, uiImages[7],
                player2.J[player2.c] * 7, 0, 7, 7);
        setInkColor(255, 182, 0);
        // player2.c indexes both cityNames and player2.J, so it must stay within 0 to 4.
        drawText(cityNames[player2.c], baseX + 34, baseY + 26, 20);
        if (freezeTicks > 0) {
            drawTrain();
        }
        // The top message is drawn last so it covers everything else. Its timer drops by one per
        // paint, so messageTimer counts frames shown.
        if (messageTimer > 0) {
            setInkColor(0, 0, 0);
            cvg.fillRect(0, 0, screenWidth, 30);
            setInkColor(255, 182, 0);
            drawText(message, centerX, 1, 17);
            messageTimer--;
        }
    }

    /**
     * Marquee. The text moves 4 px left on every call and restarts at the right edge after passing
     * x = -300, so it only moves while this is being drawn.
     */
    void drawWarning() {
        fillAlphaRect(0, 5, screenWidth, 20, 127);
        setInkColor(255, 255, 0);
        drawText(warningText, scrollX, 8, 20);
        scrollX -= 4;
        if (scrollX < -300) {
            scrollX = screenWidth;
        }
    }

    /**
     * Marks each actor whose long_ equals HERO_ACTION_WALK. Three passes are tried in order, and
     * the first cell that matches wins: cells in state 2 (icon at x 16), then cells in state 0
     * whose unlock flag is set (icon at x 32), then cells in state 1 (icon at x 0). Every pass
     * needs the cell to be in the current city and its do_ prerequisite to be absent or at state 3
     * or more.
     */
    void drawMonsters() {
        int monsterIndex = 0;
        while (monsterIndex < actorCount) {
            if (actors[monsterIndex].long_ == HERO_ACTION_WALK) {
                // Screen position is world position minus the camera offset, raised 45 px above
                // the actor. b % 2 adds a one-pixel bob.
                int monsterX = actors[monsterIndex].char_ - deltaX;
                int monsterY =
                        actors[monsterIndex].byte_ - deltaY - 45
                                + actors[monsterIndex].b % 2;
                boolean handled = false;
                int cellIndex = 0;
                while (cellIndex < cellCount) {
                    if (player2.p[cellIndex] != 3
                            && player2.c == cells2[cellIndex].int_
                            && (cells2[cellIndex].do_ < 0 ||
                            player2.p[cells2[cellIndex].do_] >= 3)
                            && cells2[cellIndex].else_ == actors[monsterIndex].if_
                            && player2.p[cellIndex] == 2) {
                        // The icon counts as visible only above the HUD band, which starts at
                        // screenHeight - 45. Otherwise an edge pointer is drawn instead.
                        if (monsterX + 8 > 0
                                && monsterX - 8 < screenWidth
                                && monsterY > 0
                                && monsterY - 16 < screenHeight - 45) {
                            drawImageSubClipped(monsterX - 8, monsterY - 16,
                                    uiImages[6], 16, 0, 16, 18);
                        } else if (seedMod(2) != 0) {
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
                                            spin, 0, 0);
                                    drawImageSubClipped(px, 8, uiImages[15], 8, 0, 9, 11);
                                } else {
                                    drawImageFlipped(uiImages[8], px,
                                            screenHeight - 52, 0, bottomDigit, 0, 0);
                                    drawImageSubClipped(px, screenHeight - 64,
                                            uiImages[15], 8, 0, 9, 11);
                                }
                            } else {
                                int py;
                                if (monsterY < 0) {
                                    py = 0;
                                } else if (monsterY + 10 > screenHeight - 45) {
                                    py = screenHeight - 55;
                                } else {
                                    py = monsterY;
                                }
                                if (monsterX < 0) {
                                    drawImageClipped(uiImages[8], 0, py);
                                    drawImageSubClipped(8, py, uiImages[15],
                                            8, 0, 9, 11);
                                } else {
                                    drawImageFlipped(uiImages[8], screenWidth - 7, py, PHASE_IDLE,
                                            0, 0, 0);
                                    drawImageSubClipped(screenWidth - 17, py, uiImages[15],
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
                    while (k < cellCount) {
                        // The b field picks which player2.m flag must be non-zero before a state-0
                        // cell can be marked. A b value outside 1 to 6 needs no flag.
                        if (player2.p[k] != 3
                                && player2.c == cells2[k].int_
                                && player2.char_ >= cells2[k].if_
                                && (cells2[k].b != 1 || player2.m[10] != 0)
                                && (cells2[k].b != 2 || player2.m[14] != 0)
                                && (cells2[k].b != 5 || player2.m[17] != 0)
                                && (cells2[k].b != 3 || player2.m[20] != 0)
                                && (cells2[k].b != 4 || player2.m[23] != 0)
                                && (cells2[k].b != 6 || player2.m[26] != 0)
                                && (cells2[k].do_ < 0 ||
                                player2.p[cells2[k].do_] >= 3)
                                && cells2[k].try_ == actors[monsterIndex].if_
                                && player2.p[k] == 0) {
                            if (monsterX + 8 > 0
                                    && monsterX - 8 < screenWidth
                                    && monsterY > 0
                                    && monsterY - 16 < screenHeight - 45) {
                                drawImageSubClipped(monsterX - 8, monsterY - 16,
                                        uiImages[6], 32, 0, 16, 18);
                            } else if (seedMod(2) != 0) {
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
                                                spin, 0, 0);
                                        drawImageSubClipped(py, 8, uiImages[15],
                                                0, 0, 8, 11);
                                    } else {
                                        drawImageFlipped(uiImages[8], py,
                                                screenHeight - 52, 0, bottomDigit, 0, 0);
                                        drawImageSubClipped(py, screenHeight - 64,
                                                uiImages[15], 0, 0, 8, 11);
                                    }
                                } else {
                                    int py;
                                    if (monsterY < 0) {
                                        py = 0;
                                    } else if (monsterY + 10 > screenHeight - 45) {
                                        py = screenHeight - 55;
                                    } else {
                                        py = monsterY;
                                    }
                                    if (monsterX < 0) {
                                        drawImageClipped(uiImages[8], 0, py);
                                        drawImageSubClipped(8, py, uiImages[15], 0,
                                                0, 8, 11);
                                    } else {
                                        drawImageFlipped(uiImages[8], screenWidth - 7, py, PHASE_IDLE, 0,
                                                0, 0);
                                        drawImageSubClipped(screenWidth - 17, py,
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
                // this test checks against the full screenHeight rather than stopping at the HUD
                // band.
                if (!handled && monsterX + 8 > 0 && monsterX - 8 < screenWidth
                        && monsterY >= 0 && monsterY - 16 < screenHeight) {
                    int k = 0;
                    while (k < cellCount) {
                        if (player2.p[k] != 3 &&
                                player2.c == cells2[k].int_
                                && player2.char_ >= cells2[k].if_
                                && (cells2[k].do_ < 0 || player2.p[cells2[k].do_] >= 3)
                                && cells2[k].else_ == actors[monsterIndex].if_
                                && player2.p[k] == 1) {
                            drawImageSubClipped(monsterX - 8, monsterY - 16, uiImages[6], 0, 0, 16, 18);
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
    void drawTrain() {
        if (freezeTicks > 28) {
            drawImageFlipped(levelImages[0], centerX - 270, centerY2 - 46, 0,
                    0, width, 192);
        } else if (freezeTicks > 26 && freezeTicks <= 28) {
            drawImageFlipped(levelImages[0], centerX - 170, centerY2 - 46, 0,
                    0, width, 192);
        } else if (freezeTicks > 24 && freezeTicks <= 26) {
            drawImageFlipped(levelImages[0], centerX - 110, centerY2 - 46, 0,
                    0, width, 192);
        } else if (freezeTicks > 22 && freezeTicks <= 24) {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageClipped(levelImages[3], centerX - 86, centerY2 - 36);
            drawImageSubClipped(centerX - 35, centerY2 - 20, levelImages[1], 0,
                    0, 63, 18);
            drawImageSubClipped(centerX + 28, centerY2 - 20, levelImages[1], 63,
                    0, 27, 18);
        } else if (freezeTicks > 20 && freezeTicks <= 22) {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageClipped(levelImages[3], centerX - 87, centerY2 - 36);
            drawImageSubClipped(centerX - 41, centerY2 - 27, levelImages[2], 0,
                    0, 19, 28);
            drawImageSubClipped(centerX - 22, centerY2 - 20, levelImages[1], 13,
                    0, 77, 18);
        } else if (freezeTicks > 18 && freezeTicks <= 20) {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageClipped(levelImages[7], centerX - 87, centerY2 - 36);
            drawImageSubClipped(centerX - 41, centerY2 - 20, levelImages[1], 0,
                    0, 13, 18);
            drawImageSubClipped(centerX - 28, centerY2 - 27, levelImages[2], 19,
                    0, 19, 28);
            drawImageSubClipped(centerX - 9, centerY2 - 20, levelImages[1], 25, 0,
                    65, 18);
        } else if (freezeTicks > 16 && freezeTicks <= 18) {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageClipped(levelImages[4], centerX - 87, centerY2 - 36);
            drawImageSubClipped(centerX - 41, centerY2 - 20, levelImages[1], 0,
                    0, 25, 18);
            drawImageSubClipped(centerX - 16, centerY2 - 27, levelImages[2], 38,
                    0, 20, 28);
            drawImageSubClipped(centerX + 4, centerY2 - 20, levelImages[1], 38, 0,
                    52, 18);
        } else if (freezeTicks > 14 && freezeTicks <= 16) {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageFlipped(levelImages[3], centerX - 88, centerY2 - 36, PHASE_IDLE,
                    0, 0, 0);
            drawImageSubClipped(centerX - 41, centerY2 - 20, levelImages[1], 0,
                    0, 38, 18);
            drawImageSubClipped(centerX - 3, centerY2 - 27, levelImages[2], 58, 0,
                    19, 28);
            drawImageSubClipped(centerX + 16, centerY2 - 20, levelImages[1], 50,
                    0, 40, 18);
        } else if (freezeTicks > 12 && freezeTicks <= 14) {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageClipped(levelImages[5], centerX - 85, centerY2 - 27);
            drawImageSubClipped(centerX - 41, centerY2 - 20, levelImages[1], 0,
                    0, 50, 18);
            drawImageSubClipped(centerX + 9, centerY2 - 27, levelImages[2], 77, 0,
                    19, 28);
            drawImageSubClipped(centerX + 28, centerY2 - 20, levelImages[1], 63,
                    0, 27, 18);
        } else if (freezeTicks > 10 && freezeTicks <= 12) {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageClipped(levelImages[6], centerX - 85, centerY2 - 62);
            drawImageSubClipped(centerX - 41, centerY2 - 20, levelImages[1], 0,
                    0, 63, 18);
            drawImageSubClipped(centerX + 22, centerY2 - 27, levelImages[2], 96,
                    0, 23, 28);
            drawImageSubClipped(centerX + 45, centerY2 - 20, levelImages[1], 78,
                    0, 12, 18);
        } else if (freezeTicks > 8 && freezeTicks <= 10) {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageClipped(levelImages[7], centerX - 87, centerY2 - 36);
            drawImageSubClipped(centerX - 41, centerY2 - 20, levelImages[1], 0,
                    0, 78, 18);
            drawImageSubClipped(centerX + 37, centerY2 - 27, levelImages[2], 119,
                    0, 18, 28);
        } else if (freezeTicks > 6 && freezeTicks <= 8) {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageFlipped(levelImages[3], centerX - 88, centerY2 - 36, PHASE_IDLE,
                    0, 0, 0);
            drawImageClipped(levelImages[1], centerX - 41, centerY2 - 20);
            drawImageSubClipped(centerX + 52, centerY2 - 27, levelImages[2], 137,
                    0, 14, 28);
        } else {
            drawImageFlipped(levelImages[0], centerX - 120, centerY2 - 46, 0,
                    0, width, 192);
            drawImageFlipped(levelImages[3], centerX - 88, centerY2 - 36, PHASE_IDLE,
                    0, 0, 0);
            drawImageClipped(levelImages[1], centerX - 41, centerY2 - 20);
            drawImageSubClipped(centerX + 52, centerY2 - 27, levelImages[2], 137,
                    0, 14, 28);
            drawImageSubClipped(centerX + 66, centerY2 - 27, levelImages[2], 137,
                    0, 14, 28);
        }
    }

    void drawStats(int x, int y) {
        String label = "";
        setInkColor(0, 0, 0);
        drawText(jobTitles[player2.q], (x + 52), (y + 21), 20);
        setInkColor(182, 0, 85);
        drawText(new StringBuffer().append("等级").append(player2.char_).toString(), (x + 52),
                (y + 37), 20);
        drawDigitsTiny(x + 118,(y + 58), player2.H);
        drawDigitsCentered(x +125,(y + 58), 99 + player2.long_ - player2.long_
                / 3);
        // The 73 px health gauge uses the same max-health formula as the HUD bar.
        int gaugeA = 73 * player2.H / (99 + player2.long_ - player2.long_ / 3);
        if (gaugeA > 0) {
            setInkColor(255, 30, 0);
            fillRect((x + 85), (y + 66), gaugeA, 2);
        }
        drawDigitsTiny((x +118),(y + 71), player2.B);
        // The experience cap grows with level: (level + 3) * level * 40. For example, level 5
        // gives 8 * 5 * 40 = 1600.
        int total = (player2.char_ + 3) * player2.char_ * 40;
        drawDigitsCentered(x + 125, (y + 71), total);
        int gaugeB = 73 * player2.B / total;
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
        drawText("体力", x + 20, y + 84, 20);
        drawDigitsTiny((x + 70),(y + 89), player2.long_);
        setInkColor(0, 0, 0);
        drawText("智力", (x + 96),y + 84, 20);
        drawDigitsTiny((x + 146),(y + 89), player2.A);
        setInkColor(0, 0, 0);
        drawText("活力",x + 20, (y + 102), 20);
        drawDigitsTiny((x + 70),(y + 107), player2.e);
        setInkColor(0, 0, 0);
        drawText("魅力", (x + 96), (y + 102), 20);
        drawDigitsTiny((x + 146),(y + 107), player2.do_);
        setInkColor(0, 0, 0);
        drawText("耐力", x + 20, y + 120, 20);
        drawDigitsTiny(x + 70, y + 125, player2.v);
        setInkColor(0, 0, 0);
        drawText("名声", (x + 96), (y + 120), 20);
        drawDigitsTiny((x + 146),(y + 125), player2.a);
        setInkColor(0, 0, 0);
        drawText("人气", (x + 20),y + 138, 20);
        drawDigitsTiny((x + 70),(y + 143), player2.null_);
        if (panelMode == 1) {
            drawText(drawBattleScreen[0], centerX, (y + 168), 17);
        }
    }

    void drawInventory(int x, int y) {
        setInkColor(0, 0, 0);
        drawText(formatMoney("", player2.w), x + 32, y + 18, 20);
        String label = "";
        drawText(new StringBuffer().append(player2.case_).append("金币").toString(), x
                + 32, y + 32, 20);
        drawDigitsTiny(x + 137, y + 53, player2.goto_);
        // Capacity is v / 20 + barSpacing slots. For example, v = 100 gives 5 + 24 = 29.
        drawDigitsCentered(x + 145, y + 53, player2.v / 20 + barSpacing);
        // Empty slot frames are drawn only up to capacity on the current page, at most 18 (a 6x3
        // grid with a 22 px pitch).
        for (int slot = 0; slot < player2.v / 20 + barSpacing - pageOffset && slot < 18; slot++) {
            drawImageSubClipped(x + slot % 6 * 22 + 18, y + slot / 6 * 22 + 63,
                    cursorImage3, 0, 0, 21, 21);
        }
        for (int slot = 0; slot < 18 && slot < player2.goto_; slot++) {
            if (player2.n[pageOffset + slot].if_ >= 0) {
                int itemId = player2.n[pageOffset + slot].if_;
                drawTile(itemTable[itemId].goto_, x + slot % 6 * 22 + 18, y
                                + slot / 6 * 22 + 63);
                // Stack counts show only for item ids below 50 and for ids 160 to 170.
                if (itemId < 50 || (itemId >= 160 && itemId <= 170)) {
                    drawDigitsTiny(x + slot % 6 * 22 + 37,
                            (y + slot / 6 * 22) + 75,
                            player2.n[pageOffset + slot].a);
                }
            }
        }
        // scroll bar thumb position over the whole inventory
        int scrollY =
                (52 * ((pageOffset + cursorIndex) / 6) / ((slotCapacity() - 1) / 6));
        drawImageClipped(frameImage, x + 150, y + 64 + scrollY);
        if (panelMode == 1) {
            int variant = seedMod(2);
            drawImageSubClipped(x + cursorIndex % 6 * 22 + 17, y + cursorIndex
                    / 6 * 22 + 62, cursorImage3, 21 + 21 * variant, 0, 21, 21);
            setInkColor(0, 30, 255);
            int selectedItem = player2.n[pageOffset + cursorIndex].if_;
            System.out.println(new StringBuffer().append("inven.item===")
                    .append(selectedItem).toString());
            drawText(infoLines[2], x + 8, y + 141, 20);
            setInkColor(90, 4, 24);
            // Ids at or above centerY (180) show infoLines[3] on the right. Ids 171 to 175 show a
            // use count instead, or "永久" once the count is above 50.
            if (selectedItem >= centerY) {
                drawText(infoLines[3], x + 160, y + 141, 24);
            } else if (selectedItem >= 171 && selectedItem <= 175) {
                String priceText;
                if (player2.n[pageOffset + cursorIndex].a > 50) {
                    priceText = "永久";
                } else {
                    priceText = new StringBuffer()
                            .append(player2.n[pageOffset + cursorIndex].a)
                            .append("回")
                            .toString();
                }
                drawText(priceText, x + 160, y + 141, 24);
                setInkColor(0, 0, 0);
                // For ids 171 to 175, only the first two description lines fit under the count.
                for (int line = 0; line < choiceCount; line++) {
                    if (line < 2) {
                        drawText(infoLines[line], x + 8, y + 158 + line * 16,
                                20);
                    }
                }
            }
            // Every id outside 171 to 175, including those at centerY and above, lists all
            // choiceCount description lines.
            if (selectedItem < 171 || selectedItem > 175) {
                setInkColor(0, 0, 0);
                for (int line = 0; line < choiceCount; line++) {
                    drawText(infoLines[line], x + 8, y + 158 + line * 16, 20);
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
            if (player2.n[pageOffset + cursorIndex].if_ >= 160
                    && player2.n[pageOffset + cursorIndex].if_ < 170) {
                drawText("使用", cursorX + 20, cursorY + 1, 17);
            } else if (player2.n[pageOffset + cursorIndex].if_ >= 170) {
                drawText("装备", cursorX + 20, cursorY + 1, 17);
            }
            if (columnIndex == 1) {
                setInkColor(255, 255, 0);
            } else {
                setInkColor(0, 0, 0);
            }
            drawText("丢弃", cursorX + 20, cursorY + 18, 17);
        }
    }

    class Attributes {
        short slotX;
        short startY;
        short endX;
        short endY;
        short extra;
        short bonus;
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

    class Settings {
        short buyCount;
        short baseExp;
        short address;
        short animFrames;
        short energy;
        short acc;
        short extra;
        short rank;
        short bonusRate;
        short bonus;
        short baseDelay;
        short color;
    }
}
