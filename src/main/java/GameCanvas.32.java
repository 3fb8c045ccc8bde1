import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    byte KIND_WARRIOR = 1;
    byte KIND_ARCHER = 2;
    byte KIND_C = 3;
    byte KIND_F = 7;
    byte KIND_BOSS = 9;

    // ===== 卡片状态 =====
    byte STATE_EMPTY = 0;
    byte ACTION_ATTACK_MIN = 2;
    byte ACTION_SLASH = 5;
    byte ACTION_HEAL = 6;
    byte ACTION_DONE = 8;
    byte ACTION_CHARGE = 9;
    byte ACTION_END = 10;

    byte ITEM_SWORD = 14;
    byte ITEM_BOW = 15;
    byte ITEM_STAFF = 21;
    byte ITEM_AXE = 22;
    byte ITEM_TYPE_POTION = 10;
    byte phase = 19;

    byte CHAPTER_FINAL = 18;
    byte EVT_PREP = 17;

    public static final byte STATE_MENU = 33;
    public static final byte SCENE_SHOP = 48;
    public static final byte STATE_OVER = 50;

    int cellCount = 341;

    int centerX;
    int centerY2;
    int lineHeight = 18;
    int textOffsetX;

    int menuIndex;
    int choiceIndex;
    boolean gameOver = false;

    int phase3;
    int lineCount;

    String[] labels2 = new String[16];
    String[] dialogLines = new String[72];

    Image[] iconImages = new Image[37];
    Image[] uiImages = new Image[18];

    long elapsedTicks;
    long lastTickTime;

    Actor player = new Actor();
    Unit[] units = new Unit[9];
    Entry[] entries = new Entry[entryCount];

    int formationIndex;


    // Menu
    void drawSelectionMenu() {
        if (screenId >= 15 && screenId <= 21) {
            int frameX;
            // For the first 30 ticks the frame slides right 1 pixel per tick and the title slides
            // left 2 pixels per tick. After that both hold fixed positions.
            if (this.elapsedTicks < 30L) {
                frameX = this.centerX - 113 + (int) this.elapsedTicks;
            } else {
                frameX = this.centerX - 83;
            }

            int frameY = this.centerY2 - 30;
            drawImageClipped(this.spriteSheet[24], frameX, frameY);
            int titleX;
            if (this.elapsedTicks < 30L) {
                titleX = this.centerX + 29 - (int) this.elapsedTicks * 2;
            } else {
                titleX = this.centerX - 39;
            }

            int titleY = this.centerY2 - 13;
            if (this.elapsedTicks < 30L) {
                drawImageSubClipped(titleX, titleY, this.spriteSheet[23], 0, 0, 86, 20);
            } else {
                // Once settled, the title alternates between two frames of spriteSheet[23], 86×20
                // and 81×18. The narrower frame is shifted 3 pixels right and 1 pixel down.
                if (seedMod(2) != 0) {
                    drawImageSubClipped(this.centerX - 39, titleY, this.spriteSheet[23], 0, 0, 86, 20);
                } else {
                    drawImageSubClipped(this.centerX - 36, titleY + 1, this.spriteSheet[23], 86, 0, 81, 18);
                }

            }
        }
    }

    void drawUnitPanels() {
        // Three panels, 80 pixels apart, across the top of the screen.
        for (int index = 0; index < 3; ++index) {
            if (this.units[index].action == STATE_EMPTY) {
                // On screens 24 and 26, when phase3 is CHAPTER_FINAL and blinkTarget is 7, the
                // empty-slot marker blinks: it draws while actionDelay2 % 4 is 0 or 1 and is
                // skipped for 2 and 3. Everywhere else it always draws.
                if (screenId != 24 && screenId != 26 || phase3 != CHAPTER_FINAL || blinkTarget != 7 || actionDelay2 % 4 <= 1) {
                    drawImageSubClipped(40 + index * 80, 74, this.spriteSheet[0], 156 + index * 13, 0, 13, 13);
                }
            } else {
                int kind = this.units[index].apples;
                int drawW = imageWidth(this.effectImages[kind]) / 3;
                int drawH = imageHeight(this.effectImages[kind]);
                // kind indexes LEVEL_TABLE, customerNameY and effectImages[kind + 24], and kind *
                // 3 + 2 indexes dialogLines, so kind must stay in 0..23.
                int panelX = 15 + 80 * index + LEVEL_TABLE[kind];
                int drawOffsetX;
                // effectImages[kind] is a strip of three equal frames. KIND_C selects frame 0,
                // ACTION_HEAL, KIND_WARRIOR and ACTION_ATTACK_MIN select frame 1, and every other
                // action selects frame 2.
                if (this.units[index].action == KIND_C) {
                    drawOffsetX = 0;
                } else {
                    if (this.units[index].action != ACTION_HEAL && this.units[index].action != KIND_WARRIOR && this.units[index].action != ACTION_ATTACK_MIN) {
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

                drawImageSubClipped(panelX, yOffset, this.effectImages[kind], drawOffsetX, 0, drawW, drawH);
                if (this.units[index].action == ACTION_SLASH) {
                    if (kind == 9 || kind == 11) {
                        drawImageSubClipped(panelX - 10, yOffset, this.spriteSheet[18], 51 * seedMod(2), 0, 51, 18);
                    } else {
                        drawImageSubClipped(panelX + (drawW - 51) / 2, yOffset, this.spriteSheet[18], 51 * seedMod(2), 0, 51, 18);
                    }
                }

                if (this.units[index].flag == 1) {
                    drawImageSubClipped(panelX + drawW / 2 - 5, 1, this.spriteSheet[21], 11 * seedMod(2), 0, 11, 10);
                }

                // spriteSheet[20] holds groups of 21-pixel frames. Each kind starts at its own
                // offset (0, 63, 126, 189, 252) and cycles three frames with seedMod(3).
                if (this.units[index].apples == KIND_BOSS || this.units[index].apples == KIND_ARCHER) {
                    drawImageSubClipped(panelX - 11, 1, this.spriteSheet[20], 0 + seedMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].apples == ITEM_TYPE_POTION || this.units[index].apples == phase) {
                    drawImageSubClipped(panelX - 11, 1, this.spriteSheet[20], 63 + seedMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].apples == ITEM_SWORD) {
                    drawImageSubClipped(panelX - 11, 1, this.spriteSheet[20], 126 + seedMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].apples == ITEM_STAFF) {
                    drawImageSubClipped(panelX - 11, 1, this.spriteSheet[20], 189 + seedMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].apples == ITEM_AXE) {
                    drawImageSubClipped(panelX - 11, 1, this.spriteSheet[20], 252 + seedMod(3) * 21, 0, 21, 20);
                } else if (this.units[index].apples == ITEM_BOW) {
                    // This kind starts at 84 + 378 = 462 and cycles four frames, not three.
                    drawImageSubClipped(panelX - 11, 1, this.spriteSheet[20], 84 + seedMod(4) * 21 + 378, 0, 21, 20);
                }

                if (this.units[index].action >= ACTION_ATTACK_MIN && this.units[index].action <= ACTION_SLASH) {
                    int gaugeFrame = 0;
                    if (this.units[index].action == ACTION_SLASH) {
                        gaugeFrame = seedMod(2) * 7;
                    }

                    drawImageSubClipped(panelX + 40, 8, this.spriteSheet[22], gaugeFrame, 0, 7, 32);
                    // In player mode 1 the gauge is drawn as full and flashes between the sprite
                    // and a green three-column bar, alternating with seedMod(2).
                    if (this.player.mode == 1) {
                        if (seedMod(2) != 0) {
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
                        int gaugeHeight = (ACTION_SLASH - this.units[index].action) * 7 + 28 * this.units[index].agility / this.units[index].agilityMax;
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
                    drawImageSubClipped(panelX + drawW / 2 - 14, yOffset - (10 - this.units[index].agility), this.spriteSheet[4], 123, 0, 29, 13);
                } else if (this.units[index].action == ACTION_DONE) {
                    drawImageSubClipped(panelX + drawW / 2 - 16, yOffset - (10 - this.units[index].agility), this.spriteSheet[4], 82, 0, 32, 13);
                } else if (this.units[index].action == ACTION_HEAL) {
                    drawImageSubClipped(panelX + drawW / 2 - 20, yOffset - (10 - this.units[index].agility), this.spriteSheet[4], 0, 0, 41, 13);
                } else if (this.units[index].action == KIND_F) {
                    drawImageSubClipped(panelX + drawW / 2 - 20, yOffset - (10 - this.units[index].agility), this.spriteSheet[4], 41, 0, 41, 13);
                }
                int lineIndicatorWidth = imageWidth(this.effectImages[kind + 24]);

                // The lower image is cut to 74 - drawH rows, so its bottom always lands at yOffset
                // + 74.
                drawImageSubClipped(15 + 80 * index + customerNameY[kind], yOffset + drawH, this.effectImages[kind + 24], 0, 0, lineIndicatorWidth, 74 - drawH);
                drawImageSubClipped(40 + index * 80, 74, this.spriteSheet[0], 156 + index * 13, 0, 13, 13);

                // dialogLines holds three texts per kind (72 = 24 × 3). Offset 0 is used for
                // KIND_WARRIOR, 1 for heal or KIND_F, and 2 for charge or done.
                if (this.units[index].action == KIND_WARRIOR) {
                    drawPanelTitle(index * 80, 44, kind * 3);
                } else if (this.units[index].action == ACTION_CHARGE || this.units[index].action == ACTION_DONE) {
                    drawPanelTitle(index * 80, 44, kind * 3 + 2);
                } else if (this.units[index].action == ACTION_HEAL || this.units[index].action == KIND_F) {
                    drawPanelTitle(index * 80, 44, kind * 3 + 1);
                } else {
                    int cellX = 80 * index;
                    int cellY = 46;
                    // Screens 15 and 24 draw slots from barImages through gridTiles, screens 17
                    // and 26 draw a single 28-pixel icon, and screens 18 and 27 draw one or two
                    // 30-pixel icons. When difficulty is 1 only slot 0 is drawn; otherwise both
                    // slots are drawn.
                    if (screenId != 15 && screenId != 24) {
                        if (screenId == 17 || screenId == 26) {
                            drawImageClipped(this.spriteSheet[1], cellX, cellY);

                            drawImageSubClipped(cellX + 4, cellY + 6, this.effectImages2[3], units[index].slotA[0] * 28, 0, 28, 29);
                        } else if (screenId == 18 || screenId == 27) {
                            if (this.units[index].difficulty == 1) {
                                drawImageClipped(this.spriteSheet[1], cellX, cellY);
                                drawImageSubClipped(cellX + 3, cellY + 6, this.effectImages2[3], this.units[index].slotA[0] * 30, 0, 30, 30);
                                drawImageSubClipped(cellX + 3, cellY + 16, this.effectImages2[4], ammoCount * 19, 0, 19, 20);
                                // Only a single 8-pixel glyph is drawn, so slot counts are
                                // expected to be in 0..9.
                                int digit = this.units[index].slotCounts[0];
                                drawImageSubClipped(cellX + 24, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                            } else {
                                // The two-slot background is built from pieces of spriteSheet[1]:
                                // a 5-pixel left cap, a middle strip repeated at widths 8, 20 and
                                // 20, and a 19-pixel right cap. The total width is 72 pixels.
                                drawImageSubClipped(cellX, cellY, this.spriteSheet[1], 0, 0, 5, 41);
                                drawImageSubClipped(cellX + 5, cellY, this.spriteSheet[1], 5, 0, 8, 41);
                                drawImageSubClipped(cellX + 13, cellY, this.spriteSheet[1], 5, 0, 20, 41);
                                drawImageSubClipped(cellX + 33, cellY, this.spriteSheet[1], 5, 0, 20, 41);
                                drawImageSubClipped(cellX + 53, cellY, this.spriteSheet[1], 23, 0, 19, 41);
                                drawImageSubClipped(cellX + 3, cellY + 6, this.effectImages2[3], this.units[index].slotA[0] * 30, 0, 30, 30);
                                drawImageSubClipped(cellX + 3, cellY + 16, this.effectImages2[4], ammoCount * 19, 0, 19, 20);
                                int digit = this.units[index].slotCounts[0];
                                drawImageSubClipped(cellX + 24, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                                drawImageSubClipped(cellX + 33, cellY + 6, this.effectImages2[3], this.units[index].slotA[1] * 30, 0, 30, 30);
                                drawImageSubClipped(cellX + 33, cellY + 16, this.effectImages2[4], ammoCount * 19, 0, 19, 20);
                                digit = this.units[index].slotCounts[1];
                                drawImageSubClipped(cellX + 54, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                            }
                        }
                    } else if (this.units[index].difficulty == 1) {
                        drawImageClipped(this.spriteSheet[1], cellX, cellY);
                        // formationIndex selects a row of gridTiles (0..11) and slotA a column
                        // (0..2). The resulting tile indexes barImages, dropX and dropY, all of
                        // length 12.
                        short tileIndex = gridTiles[this.formationIndex][this.units[index].slotA[0]];
                        int frameWidth = imageWidth(this.barImages[tileIndex]) / 4;
                        // barImages hold four frames side by side, chosen by slotB, and each frame
                        // is centered in a 30-pixel slot. A 20-pixel frame gives an x offset of 3
                        // + 5 = 8. The frame is also centered vertically within the 41-pixel cell.
                        int imgW = 3 + (30 - frameWidth) / 2;
                        int imgH = imageHeight(this.barImages[tileIndex]);
                        drawImageSubClipped(cellX + imgW, cellY + (41 - imgH) / 2, this.barImages[tileIndex], this.units[index].slotB[0] * frameWidth, 0, frameWidth, imgH);
                        int digit = this.units[index].slotCounts[0];
                        drawImageSubClipped(cellX + 24, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                    } else {
                        drawImageSubClipped(cellX, cellY, this.spriteSheet[1], 0, 0, 5, 41);
                        drawImageSubClipped(cellX + 5, cellY, this.spriteSheet[1], 5, 0, 8, 41);
                        drawImageSubClipped(cellX + 13, cellY, this.spriteSheet[1], 5, 0, 20, 41);
                        drawImageSubClipped(cellX + 33, cellY, this.spriteSheet[1], 5, 0, 20, 41);
                        drawImageSubClipped(cellX + 53, cellY, this.spriteSheet[1], 23, 0, 19, 41);
                        short tileIndex = gridTiles[this.formationIndex][this.units[index].slotA[0]];
                        int frameWidth = imageWidth(this.barImages[tileIndex]) / 4;
                        int imgW = 3 + (30 - frameWidth) / 2;
                        int imgH = imageHeight(this.barImages[tileIndex]);
                        drawImageSubClipped(cellX + imgW, cellY + (41 - imgH) / 2, this.barImages[tileIndex], this.units[index].slotB[0] * frameWidth, 0, frameWidth, imgH);
                        tileIndex = gridTiles[this.formationIndex][this.units[index].slotA[1]];
                        frameWidth = imageWidth(this.barImages[tileIndex]) / 4;
                        imgW = 33 + (30 - frameWidth) / 2;
                        imgH = imageHeight(this.barImages[tileIndex]);
                        drawImageSubClipped(cellX + imgW, cellY + (41 - imgH) / 2, this.barImages[tileIndex], this.units[index].slotB[1] * frameWidth, 0, frameWidth, imgH);
                        int digit = this.units[index].slotCounts[0];
                        drawImageSubClipped(cellX + 24, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                        digit = this.units[index].slotCounts[1];
                        drawImageSubClipped(cellX + 54, cellY + 27, this.spriteSheet[5], digit * 8, 0, 8, 10);
                    }
                }
            }
        }
    }

    void drawPanelTitle(int panelX, int panelY, int textIndex) {
        drawTextWrapped(this.dialogLines[textIndex], 90);
        // Centers lineCount rows of 12 pixels in a 36-pixel area: two lines give panelY + 11. The
        // rows themselves are then spaced by lineHeight.
        int adjustY = panelY + 5 + (36 - this.lineCount * 12) / 2;
        drawImageClipped(this.spriteSheet[17], panelX, panelY);
        setInkColor(0, 0, 0);

        // The loop draws whatever labels2 and lineCount hold after drawTextWrapped at width 90.
        // labels2 has room for 16 lines.
        for (int index = 0; index < lineCount; ++index) {
            drawText(this.labels2[index], panelX + 29, adjustY + index * lineHeight - 4, 17);
        }

    }

    void drawEndScreen() {
        fillAlphaRect(0, 0, screenWidth, screenHeight, 192);
        int carrotX;
        // The title slides left 2 pixels per tick, from centerX + 12 at tick 0, and rests at
        // centerX - 48 from tick 30 on.
        if (elapsedTicks < 30) {
            carrotX = centerX + 12 - (int) elapsedTicks * 2;
        } else {
            carrotX = centerX - 48;
        }

        drawImageSubClipped(carrotX, centerY2 - 30, this.spriteSheet[25], 0, seedMod(2) * 21, 97, 21);
        // The menu appears only after tick 30, strictly greater, one tick after the slide stops.
        if (this.elapsedTicks > 30L) {
            int modalX = (screenWidth - 165) / 2;
            int modalY = (screenHeight - 130) / 2;
            drawImageCentered(this.uiImages[3]);
            drawImageClipped(this.uiImages[12], modalX + 17, modalY + 34);
            setInkColor(250, 119, 77);
            drawText("★", centerX - 50, modalY + 16 - 2, 20);
            drawText("★", centerX + 35, modalY + 16 - 2, 20);
            setInkColor(123, 40, 19);
            drawText("游戏结束", centerX, modalY + 16 - 2, 17);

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
                    drawText("使用维生素(" + healCount + "个)", centerX, modalY + 48, 17);
                } else if (optIndex == 1) {
                    drawText("从保存的地方开始", centerX, modalY + 68, 17);
                } else {
                    drawText("返回主菜单", centerX, modalY + 88, 17);
                }
            }

            drawImageSubClipped(centerX - 15, modalY + 127, this.uiImages[5], 36, 0, 36, 13);
        }
    }

    void drawRevivePrompt() {
        int modalX = (screenWidth - 165) / 2;
        int modalY = (screenHeight - 178) / 2;
        drawImageCentered(this.uiImages[3]);
        drawImageClipped(this.uiImages[12], modalX + 17, modalY + 34);
        setInkColor(250, 119, 77);
        drawText("★", centerX - 35, modalY + 16 - 2, 20);
        drawText("★", centerX + 25, modalY + 16 - 2, 20);
        setInkColor(123, 40, 19);
        drawText("复活", centerX, modalY + 16 - 2, 17);
        drawText("产生费用100元，不要强行关机", centerX, modalY + 40, 17);
        // choiceIndex 0 highlights the first answer and 1 highlights the second. Any other value
        // leaves both grey.
        if (this.choiceIndex == 0) {
            setInkColor(189, 117, 24);
            fillRect(centerX - 50, modalY + 152, 40, 16);
            setInkColor(255, 255, 255);
        } else {
            setInkColor(133, 133, 133);
        }

        drawText("是", centerX - 36, modalY + 152, 20);
        if (this.choiceIndex == 1) {
            setInkColor(189, 117, 24);
            fillRect(centerX + 10, modalY + 152, 40, 16);
            setInkColor(255, 255, 255);
        } else {
            setInkColor(127, 127, 127);
        }

        drawText("否", centerX + 14, modalY + 152, 20);
    }

    void drawUnitInfo(int iconIndex, int x, int y, int tileSlot, int frame, int state) {
        drawImageClipped(this.iconImages[34], x + 3, y - 17);
        drawImageClipped(this.iconImages[33], x + 1, y - 31);
        // iconImages[32] is a strip of three 25-pixel frames. KIND_C uses frame 0,
        // ACTION_ATTACK_MIN, ACTION_HEAL, KIND_F and KIND_WARRIOR use frame 1, and everything else
        // uses frame 2.
        if (state != ACTION_ATTACK_MIN && state != ACTION_HEAL && state != KIND_F && state != KIND_WARRIOR) {
            if (state == KIND_C) {
                drawImageSubClipped(x + 4, y - 57, this.iconImages[32], 0, 0, 25, 26);
            } else {
                drawImageSubClipped(x + 4, y - 57, this.iconImages[32], 50, 0, 25, 26);
            }
        } else {
            drawImageSubClipped(x + 4, y - 57, this.iconImages[32], 25, 0, 25, 26);
        }

        // iconIndex must be 0..15 to fit the badge and icon offset tables. The fallback icon is
        // read at iconIndex + 16.
        drawImageClipped(this.iconImages[iconIndex], x + 1 + badgeOffsetsX[iconIndex], y - 57 + badgeOffsetsY[iconIndex]);
        // A tileSlot of -1 draws the unit's own icon. Any other value is a gridTiles column,
        // offset by that tile's dropX and dropY.
        if (tileSlot == -1) {
            drawImageClipped(this.iconImages[iconIndex + 16], x + 1 + iconOffsetsX[iconIndex], y - 57 + iconOffsetsY[iconIndex]);
        } else {
            short tileIndex = gridTiles[this.formationIndex][tileSlot];
            drawFrameCentered(x + 1 + dropX[tileIndex], y - 57 + dropY[tileIndex], gridTiles[this.formationIndex][tileSlot], frame, 0, 0);
        }
    }

    // Right-aligned 7x7 digits; -1 draws a separate 13-pixel-wide glyph instead
    void drawSmallNumberOrDash(int rightX, int y, int value) {
        // -1 is the only negative value with a glyph. Other negatives, like in every digit routine
        // here, skip the loop and draw nothing.
        if (value == -1) {
            drawImageSubClipped(rightX - 13, y, this.spriteSheet[12], 70, 0, 13, 7);
            return;
        }
        if (value == 0) {
            drawImageSubClipped(rightX - 7, y, this.spriteSheet[12], 0, 0, 7, 7);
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
            drawImageSubClipped(digitX, y, this.spriteSheet[12], digit * 7, 0, 7, 7);
        }
    }

    // Right-aligned 7x7 digits
    void drawSmallNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImageSubClipped(rightX - 7, y, this.spriteSheet[12], 0, 0, 7, 7);
            return;
        }
        int digitX = rightX;
        int rest = value;
        while (rest > 0) {
            digitX -= 7;
            int digit = rest % 10;
            rest /= 10;
            drawImageSubClipped(digitX, y, this.spriteSheet[12], digit * 7, 0, 7, 7);
        }
    }

    // Right-aligned 8x10 digits
    void drawDigitNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImageSubClipped(rightX - 8, y, this.spriteSheet[5], 0, 0, 8, 10);
            return;
        }
        int digitX = rightX;
        int rest = value;
        while (rest > 0) {
            digitX -= 8;
            int digit = rest % 10;
            rest /= 10;
            drawImageSubClipped(digitX, y, this.spriteSheet[5], digit * 8, 0, 8, 10);
        }
    }

    // Right-aligned 5x7 digits
    void drawTinyNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImageSubClipped(rightX - 5, y, this.uiImages[9], 0, 0, 5, 7);
            return;
        }
        int digitX = rightX;
        int rest = value;
        while (rest > 0) {
            digitX -= 5;
            int digit = rest % 10;
            rest /= 10;
            drawImageSubClipped(digitX, y, this.uiImages[9], digit * 5, 0, 5, 7);
        }
    }

    // Left-aligned 5x7 digits
    void drawTinyNumberLeft(int leftX, int y, int value) {
        if (value == 0) {
            drawImageSubClipped(leftX, y, this.uiImages[9], 0, 0, 5, 7);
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
            drawImageSubClipped(digitX, y, this.uiImages[9], digit * 5, 0, 5, 7);
        }
    }

    // Right-aligned 7x7 digits with a dot separator every three digits
    void drawGroupedNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImageSubClipped(rightX - 7, y, this.uiImages[7], 0, 0, 7, 7);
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
            drawImageSubClipped(digitX, y, this.uiImages[7], digit * 7, 0, 7, 7);
            drawn++;
        }
    }

    // Always four right-aligned 7x7 digits (zero padded), separator after the third
    void drawPaddedNumber(int rightX, int y, int value) {
        if (value == 0) {
            drawImageSubClipped(rightX - 7, y, this.uiImages[7], 0, 0, 7, 7);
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
            drawImageSubClipped(digitX, y, this.uiImages[7], digit * 7, 0, 7, 7);
        }
    }

    class Entry {
        short id;
        short x;
        short y;
        short width;
        short height;
        short frame;
        short state;
        short timer;
        short count;
    }

    class Cell {
        short row;
        short column;
        short value;
    }

    // Unit类定义
    class Unit {
        int apples;//类型
        int action;//状态
        int attack;
        int agility;
        int difficulty;
        int ammo;
        int cooldown;

        int stepCount;
        int agilityMax;
        int[] slotA = new int[2];//网格状态
        int[] slotB = new int[2];
        int[] slotCounts = new int[2];
        int flag;
        int[] dirtyFlags = new int[2];
        int berries;

        public void reset() {
            berries = 0;
            apples = 0;
            action = 0;
            attack = 0;
            agility = 0;
            difficulty = 0;
            ammo = 0;
            agilityMax = 0;
            stepCount = 0;
            cooldown = 0;
            flag = 0;
            // The loop bound taken from slotA also clears slotB, slotCounts and dirtyFlags, so all
            // four arrays must keep the same length (2 here).
            for (int i = 0; i < slotA.length; i++) {
                slotA[i] = 0;
                slotB[i] = 0;
                slotCounts[i] = 0;
                dirtyFlags[i] = 0;
            }
        }
    }


    int actionDelay2;

    Image[] spriteSheet = new Image[26];
    int ammoCount;
    Image[] effectImages2 = new Image[14];
    Image[] barImages = new Image[12];
    Image[] effectImages = new Image[48];

    int blinkTarget;//闪烁
    boolean needsRedraw;

    boolean canvasReady;

    class Guest {
        int state2;
        int counter;
        int lane;
        int hits;
        int timer;
        int state;

        public void reset() {
            state2 = 0;
            counter = 0;
            lane = 0;
            hits = 0;
            timer = 0;
            state = 0;
        }
    }

    /**
     * LEVEL_TABLE is the x offset, per kind, of the upper unit image within its 80-pixel panel.
     * customerNameY is read the same way, as the x offset of the lower image. Both hold 24
     * entries.
     */
    short[] LEVEL_TABLE = new short[]{
            13, 12, 14, 15, 17, 15, 16, 16, 16, 10, 9, 9, 12, 17, 11, 12, 11, 16, 17, 15, 12, 14, 3, 11
    };

    short[] customerNameY = new short[]{
            8, 2, 8, 9, 1, 2, 1, 4, 0, 1, 0, 0, 6, 5, 4, 0, 5, 7, 1, 4, 1, 0, 0, 10
    };
    // BuffOffset
    short[] badgeOffsetsX = new short[]{
            1, -5, 1, 2, -1, 3, 1, 2, -1, 1, -2, 3, -1, 0, 0, 2
    };

    /**
     * Paired with badgeOffsetsX, indexed by iconIndex 0..15.
     */
    short[] badgeOffsetsY = new short[]{
            -4, -4, -4, -4, -4, -8, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4
    };
    // IconOffset
    short[] iconOffsetsX = new short[]{
            0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 2, 2, 2
    };

    /**
     * Paired with iconOffsetsX, used only when tileSlot is -1.
     */
    short[] iconOffsetsY = new short[]{
            23, 22, 24, 23, 23, 23, 24, 23, 22, 23, 25, 22, 23, 23, 23, 22
    };

    short[] dropX = new short[]{
            0, -2, 0, -1, -1, 0, 0, 4, 2, -1, 0, 0
    };

    short[] dropY = new short[]{
            21, 22, 22, 23, 21, 22, 23, 28, 24, 20, 23, 23
    };

    /**
     * Each row differs from the row before it in exactly one position, and the last row differs
     * from the first in one position, so stepping formationIndex cyclically changes one tile at a
     * time.
     */
    short[][] gridTiles = new short[][]{
            {0, 1, 2},
            {0, 1, 5},
            {0, 4, 5},
            {3, 4, 5},
            {3, 4, 8},
            {3, 7, 8},
            {6, 7, 8},
            {6, 7, 11},
            {6, 10, 11},
            {9, 10, 11},
            {9, 10, 2},
            {9, 1, 2}
    };

    int screenWidth;
    int screenHeight;

    int screenId;

}
