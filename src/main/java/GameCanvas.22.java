import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the help, about, settings, main-menu, load, save and level-select
 * screens. Most panels are 165 px wide, centred by integer halving of the spare space.
 */
class GameCanvas extends Canvas implements Runnable {

    /**
     * baseCenterX is baseWidth halved with integer division: 341 / 2 = 170.
     */
    int baseWidth = 341;
    int baseCenterX = 170;
    public static final byte SIZE_SMALL = 15;
    public static final byte SIZE_MEDIUM = 33;
    public static final byte SIZE_LARGE = 50;
    /**
     * Passed as the transform for the right-hand arrow only. The left arrow is drawn
     * untransformed, so the pair uses one image.
     */
    byte arrowTransform = 1;
    byte slotLimit = 4;
    /**
     * Indexed by saveSlots[i].city in drawLoadMenu, so a stored city must lie in 0..4.
     */
    String[] cityNames = {
        "\u4e0a\u6d77", "\u4e1c\u4eac", "\u7ebd\u7ea6", "\u7c73\u5170", "\u5df4\u9ece"
    };
    HighScores hs = new HighScores();
    /**
     * Four entries are allocated, but the load and save menus read only 0..2. Those three must be
     * non-null before either menu draws, because .level is read straight away.
     */
    ShopPanel saveSlots[] = new ShopPanel[4];
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int menuState;
    int messageLineCount;
    /**
     * drawSaveMenu prints messageLineCount entries, so that count must stay within 0..16.
     */
    String messageLines[] = new String[16];
    int selectedOption;
    int selectedIndex;
    int selectedRow;
    Image keyIcons;
    boolean active;
    int modeIndex;
    int farmIndex;
    Image menuImages[] = new Image[8];
    Image uiImages[] = new Image[10];
    int cursorFrame;
    int aboutPage;

    class Tile {

        short x;
        short y;
        short width;
        short height;
        short type;
        short frame;
    }

    class Npc {

        short x;
        short y;
        short targetX;
        short targetY;
        short type;
        short state;
        short frame;
        short timer;
        short direction;
    }

    class Marker {

        short x;
        short y;
        short type;
    }

    // Help screen: one page per selectedIndex, key icons cut from keyIcons
    void drawHelp() {
        // Panel is 165x180 centred on screen. For example, 240x320 gives left 37, top 70. An odd
        // leftover rounds down.
        int left = (screenWidth - 165) / 2;
        int top = (screenHeight - 180) / 2;
        drawCentered(uiImages[0]);
        drawImage(uiImages[3], left + 17, top + 32);
        setColor(250, 119, 77);
        // The last drawText argument equals a Graphics anchor sum: 17 is HCENTER|TOP (1+16), 20 is
        // LEFT|TOP (4+16), 24 is RIGHT|TOP (8+16).
        drawText("<<", centerX - 50, top + 16 - 2, 20);
        drawText(">>", centerX + 35, top + 16 - 2, 20);
        setColor(123, 40, 19);
        // Page 7 has its own title because titles[7] onward are the farm names used by
        // drawLevelSelect.
        if (selectedIndex == 7) {
            drawText("\u5730\u56fe\u79fb\u52a8", centerX, top + 16 - 2, 17);
        } else {
            drawText(titles[selectedIndex], centerX, top + 16 - 2, 17);
        }
        if (selectedIndex == 0) {
            // keyIcons is a strip of 13x13 cells. Cells 156, 169 and 182 form one triple of keys
            // drawn side by side at 16 px spacing.
            drawRegion(left + 20, top + 42, keyIcons, 156, 0, 13, 13);
            drawRegion(left + 36, top + 42, keyIcons, 169, 0, 13, 13);
            drawRegion(left + 52, top + 42, keyIcons, 182, 0, 13, 13);
            drawText("\u4f20\u9001\u5546\u54c1", left + 70, top + 40,
                    20);
            for (int i = 0; i < 3; i++) {
                // Row i takes the three cells starting at 39 * i (3 cells of 13 px). Row 0 is
                // 0/13/26, row 1 is 39/52/65 and row 2 is 78/91/104.
                drawRegion(left + 20, top + 58 + i * 16, keyIcons, 39 * i, 0, 13, 13);
                drawRegion(left + 36, top + 58 + i * 16, keyIcons, 39 * i + 13, 0, 13, 13);
                drawRegion(left + 52, top + 58 + i * 16, keyIcons, 39 * i + 26, 0, 13, 13);
            }
            drawText("\u8863\u670d\u5236\u4f5c\uff0c",
                    left + 70, top + 64, 20);
            drawText("\u505c\u6b62", left + 70, top + 80, 20);
            // Single cells at 117 and 143 sit in the middle column only, under the triples above.
            drawRegion(left + 36, top + 106, keyIcons, 117, 0, 13, 13);
            drawText("\u53d8\u6362\u989c\u8272",
                    left + 70,
                    top + 104, 20);
            drawRegion(left + 36, top + 122, keyIcons, 143, 0, 13, 13);
            drawText("\u53d8\u66f4\u6b3e\u5f0f",
                    left + 70,
                    top + 120, 20);
        } else if (selectedIndex == 1) {
            for (int i = 0; i < 2; i++) {
                drawRegion(left + 20, top + 42 + i * 16, keyIcons, 39 * i, 0, 13, 13);
                drawRegion(left + 36, top + 42 + i * 16, keyIcons, 39 * i + 13, 0, 13, 13);
                drawRegion(left + 52, top + 42 + i * 16, keyIcons, 39 * i + 26, 0, 13, 13);
            }
            drawText("\u9009\u62e9\u5ba2\u4eba,",
                    left + 70,
                    top + 40, 20);
            drawText("\u9009\u62e9\u670d\u88c5\u7684", left + 70, top + 56, 20);
            drawText("\u6b3e\u5f0f\u548c\u989c\u8272",
                    left + 70,
                    top + 72, 20);
            drawRegion(left + 20, top + 90, keyIcons, 78, 0, 13, 13);
            drawRegion(left + 36, top + 90, keyIcons, 91, 0, 13, 13);
            drawRegion(left + 52, top + 90, keyIcons, 104, 0, 13, 13);
            drawText("\u9009\u62e9\u66f4\u8863\u5ba4,",
                    left + 70,
                    top + 89, 20);
            drawText("\u548c\u9009\u62e9\u670d\u88c5",
                    left + 70,
                    top + 105, 20);
            drawText("\u7684\u5c3a\u5bf8",
                    left + 70,
                    top + 121, 20);
        } else if (selectedIndex == 2) {
            drawRegion(left + 20, top + 42, keyIcons, 156, 0, 13, 13);
            drawRegion(left + 36, top + 42, keyIcons, 169, 0, 13, 13);
            drawRegion(left + 52, top + 42, keyIcons, 182, 0, 13, 13);
            drawText("\u4f20\u9001\u5546\u54c1", left + 70, top + 40,
                    20);
            drawRegion(left + 20, top + 62, keyIcons, 0, 0, 13, 13);
            drawRegion(left + 36, top + 62, keyIcons, 13, 0, 13, 13);
            drawRegion(left + 52, top + 62, keyIcons, 26, 0, 13, 13);
            drawText("\u5b9d\u77f3\u5206\u7c7b",
                    left + 70, top + 60, 20);
            drawRegion(left + 20, top + 82, keyIcons, 39, 0, 13, 13);
            drawRegion(left + 36, top + 82, keyIcons, 52, 0, 13, 13);
            drawRegion(left + 52, top + 82, keyIcons, 65, 0, 13, 13);
            drawText("\u9009\u62e9\u6212\u6307\uff0c",
                    left + 70,
                    top + 81, 20);
            drawText("\u8033\u73af,\u9879\u94fe", left + 70, top + 98, 20);
            drawRegion(left + 20, top + 116, keyIcons, 78, 0, 13, 13);
            drawRegion(left + 36, top + 116, keyIcons, 91, 0, 13, 13);
            drawRegion(left + 52, top + 116, keyIcons, 104, 0, 13, 13);
            drawText("\u5236\u9020\u5546\u54c1", left + 70,
                    top + 116, 20);
        } else if (selectedIndex == 3) {
            drawRegion(left + 20, top + 42, keyIcons, 156, 0, 13, 13);
            drawRegion(left + 36, top + 42, keyIcons, 169, 0, 13, 13);
            drawRegion(left + 52, top + 42, keyIcons, 182, 0, 13, 13);
            drawText("\u4f20\u9001\u5546\u54c1", left + 70, top + 40,
                    20);
            drawRegion(left + 20, top + 62, keyIcons, 0, 0, 13, 13);
            drawRegion(left + 36, top + 62, keyIcons, 13, 0, 13, 13);
            drawRegion(left + 52, top + 62, keyIcons, 26, 0, 13, 13);
            drawText("\u5582\u6c34,\u98df\u7269", left + 70, top + 60, 20);
            drawRegion(left + 20, top + 82, keyIcons, 39, 0, 13, 13);
            drawRegion(left + 36, top + 82, keyIcons, 52, 0, 13, 13);
            drawRegion(left + 52, top + 82, keyIcons, 65, 0, 13, 13);
            drawText("\u91c7\u53d6\u539f\u6599", left + 70, top + 80, 20);
            drawRegion(left + 20, top + 116, keyIcons, 78, 0, 13, 13);
            drawRegion(left + 36, top + 116, keyIcons, 91, 0, 13, 13);
            drawRegion(left + 52, top + 116, keyIcons, 104, 0, 13, 13);
            drawText("\u5236\u9020\u5546\u54c1", left + 70,
                    top + 116, 20);
        } else if (selectedIndex == 4) {
            for (int i = 0; i < 2; i++) {
                drawRegion(left + 20, top + 42 + i * 16, keyIcons, 39 * i, 0, 13, 13);
                drawRegion(left + 36, top + 42 + i * 16, keyIcons, 39 * i + 13, 0, 13, 13);
                drawRegion(left + 52, top + 42 + i * 16, keyIcons, 39 * i + 26, 0, 13, 13);
            }
            drawText("\u9009\u62e9\u6a21\u7279,", left + 70,
                    top + 40, 20);
            drawText("\u9009\u62e9\u8863\u670d", left + 70,
                    top + 57, 20);
            drawText("\u7684\u6b3e\u5f0f,\u989c\u8272",
                    left + 70,
                    top + 74, 20);
            drawRegion(left + 20, top + 92, keyIcons, 78, 0, 13, 13);
            drawRegion(left + 36, top + 92, keyIcons, 91, 0, 13, 13);
            drawRegion(left + 52, top + 92, keyIcons, 104, 0, 13, 13);
            drawText("\u6a21\u7279\u505c\u6b62", left + 70,
                    top + 92, 20);
        } else if (selectedIndex == 5) {
            for (int i = 0; i < 3; i++) {
                drawRegion(left + 20, top + 42 + i * 17, keyIcons, 39 * i, 0, 13, 13);
                drawRegion(left + 36, top + 42 + i * 17, keyIcons, 39 * i + 13, 0, 13, 13);
                drawRegion(left + 52, top + 42 + i * 17, keyIcons, 39 * i + 26, 0, 13, 13);
            }
            drawText("\u9009\u62e9\u6a21\u7279,", left + 70,
                    top + 42, 20);
            drawText("\u5f00\u59cb\u65f6\u88c5\u5c55,",
                    left + 70,
                    top + 58, 20);
            drawText("\u505c\u6b62", left + 70, top + 74, 20);
        } else if (selectedIndex == 6) {
            for (int i = 0; i < 3; i++) {
                drawRegion(left + 20, top + 42 + i * 17, keyIcons, 39 * i, 0, 13, 13);
                drawRegion(left + 36, top + 42 + i * 17, keyIcons, 39 * i + 13, 0, 13, 13);
                drawRegion(left + 52, top + 42 + i * 17, keyIcons, 39 * i + 26, 0, 13, 13);
            }
            drawText("\u9009\u62e9\u6a21\u7279,", left + 70,
                    top + 42, 20);
            drawText("\u5f00\u59cb\u6444\u5f71,",
                    left + 70,
                    top + 58, 20);
            drawText("\u505c\u6b62", left + 70, top + 74, 20);
        } else if (selectedIndex == 7) {
            drawText("\u79fb\u52a8\uff1a2.4.6.8\u65b9\u5411",
                    left + 20, top + 42, 20);
            drawText("\u952e\u3002", left + 20, top + 58, 20);
            drawText("\u5c0f\u5730\u56fe\uff1a*",
                    left + 20, top + 74, 20);
            drawText("\u4efb\u52a1\uff1a#",
                    left + 20, top + 90, 20);
        }
        // Pages run 0..7, shown 1-based, so selectedIndex must stay below 8. The same value
        // indexes titles for pages 0..6.
        drawText((selectedIndex + 1) + "/8", centerX, top + 140, 17);
        // The same arrowOffset(2) is subtracted on the left and added on the right, so the arrows
        // move apart and together symmetrically.
        drawImage(uiImages[6], centerX - 27 - arrowOffset(2),
                top + 142);
        drawTransformed(uiImages[6], centerX + 20 + arrowOffset(2),
                top + 142, arrowTransform, 0, 0, 0);
        // uiImages[5] holds 36x13 soft-key labels. Offset 0 is drawn at the right and offset 36 at
        // the left.
        drawRegion(centerX + 35, top + 153, uiImages[5], 0, 0, 36, 13);
    }

    void drawAbout() {
        int left = (screenWidth - 165) / 2;
        int top = (screenHeight - 180) / 2;
        drawImage(uiImages[0], left, top);
        drawImage(uiImages[3], left + 17, top + 32);
        setColor(250, 119, 77);
        drawText("\u2605", centerX - 35, top + 16 - 2, 20);
        drawText("\u2605", centerX + 25, top + 16 - 2, 20);
        setColor(123, 40, 19);
        drawText("\u5173\u4e8e", centerX, top + 16 - 2, 17);
        // Four lines per page: page p shows aboutLines[4p .. 4p+3]. Seven pages (0..6) need at
        // least 28 entries.
        for (int i = 0; i < 4; i++) {
            drawText(aboutLines[i + aboutPage * 4], centerX, top + 46 + i * 16, 17);
        }
        drawText((aboutPage + 1) + "/7", centerX, top + 140, 17);
        drawRegion(centerX + 35, top + 153, uiImages[5], 0, 0, 36, 13);
    }

    void drawSettings() {
        int left = (screenWidth - 165) / 2;
        int top = (screenHeight - 180) / 2;
        drawCentered(uiImages[0]);
        drawImage(uiImages[3], left + 17, top + 32);
        // Three option rows, 45 px apart. The highlight and arrows follow selectedOption, so it
        // must stay within 0..2.
        drawImage(uiImages[3], left + 17, top + 32 + 45);
        drawImage(uiImages[3], left + 17, top + 32 + 90);
        setColor(250, 119, 77);
        drawText("\u2605", centerX - 50, top + 16 - 2, 20);
        drawText("\u2605", centerX + 35, top + 16 - 2, 20);
        setColor(123, 40, 19);
        drawText("\u73af\u5883\u8bbe\u7f6e", centerX, top + 16 - 2, 17);
        drawRegion(left + 13, top + 51 + selectedOption * 45, uiImages[4], 0, 0, 139, 25);
        setColor(0, 0, 0);
        drawText("\u58f0\u97f3:", left + 28, top + 57, 20);
        drawImage(uiImages[6], left + 70, top + 59 + selectedOption * 45);
        drawTransformed(uiImages[6], left + 132, top + 59 + selectedOption * 45, arrowTransform, 0, 0, 0);
        // uiImages[8] holds two 25x12 states. Sound 0 takes the right half (x 25), anything else
        // the left half.
        if (hs.sound == 0) {
            drawRegion(left + 92, top + 58, uiImages[8], 25, 0, 25, 12);
        } else {
            drawRegion(left + 92, top + 58, uiImages[8], 0, 0, 25, 12);
        }
        drawText("\u901f\u5ea6:", left + 30, top + 102, 20);
        // one bar per 30 units the delay is below 170
        int bars = (170 - hs.frameDelay) / 30;
        for (int i = 0; i < bars; i++) {
            drawImage(uiImages[7], left + 80 + i * 10, top + 104);
        }
        drawRegion(centerX + 35, top + 153, uiImages[5], 0, 0, 36, 13);
        drawRegion(centerX - 15, top + 153, uiImages[5], 36, 0, 36, 13);
    }

    void drawMainMenu() {
        int menuX = 68;
        int menuY = 110;
        // Background is cut from menuImages[0] starting 40 px in, sized to the whole screen.
        drawRegion(0, 0, menuImages[0], 40, 0, screenWidth, screenHeight);
        drawRegion(menuX - 10, menuY - 55, menuImages[3], 0, 0, 123, 29);
        // Item labels are rows 6 and 7 of 17-px strips (source y 102 and 119). The highlighted
        // copy uses the same rows in menuImages[5], so selectedOption must be 0 or 1.
        for (int i = 6; i < 8; i++) {
            drawRegion(menuX, menuY + (i - 6) * 30, menuImages[4], 0, i * 17, 104, 17);
        }
        // Values 0..1 pick a 19-px cursor frame from menuImages[2]. Values 2..5 pick 43-px frames
        // from menuImages[1], and cursorFrame wraps to 0 after 5.
        if (cursorFrame < 2) {
            drawRegion(menuX - 27, menuY - 1 + selectedOption * 30, menuImages[2], 0, cursorFrame * 19, 157, 19);
            drawRegion(menuX, menuY + selectedOption * 30, menuImages[5], 0, (selectedOption + 6) * 17, 104, 17);
            cursorFrame++;
            if (cursorFrame == 2) {
                cursorFrame = 0;
            }
        } else {
            drawRegion(menuX - 27, menuY - 11 + selectedOption * 30, menuImages[1], 0, (cursorFrame - 2) * 43, 157, 43);
            drawRegion(menuX, menuY + selectedOption * 30, menuImages[5], 0, (selectedOption + 6) * 17, 104, 17);
            cursorFrame++;
            if (cursorFrame == 6) {
                cursorFrame = 0;
            }
        }
        // Soft keys here are placed from centerY, because this screen has no 180-px panel top.
        drawRegion(centerX + 35, centerY + 77, uiImages[5], 0, 0, 36, 13);
        drawRegion(centerX - 15, centerY + 77, uiImages[5], 36, 0, 36, 13);
    }

    void drawLoadMenu() {
        int left = (screenWidth - 165) / 2;
        int top = (screenHeight - 180) / 2;
        drawCentered(uiImages[0]);
        // Four frames at 38 px spacing, while only three save slots are listed below them.
        for (int i = 0; i < 4; i++) {
            drawImage(uiImages[3], left + 17, top + 34 + i * 38);
        }
        setColor(250, 119, 77);
        drawText("\u2605", centerX - 50, top + 16 - 2, 20);
        drawText("\u2605", centerX + 35, top + 16 - 2, 20);
        setColor(123, 40, 19);
        if (selectedOption == 0) {
            drawText("\u8bfb\u53d6\u6e38\u620f", centerX, top + 16 - 2, 17);
        } else {
            drawText("\u91cd\u65b0\u5f00\u59cb", centerX, top + 16 - 2, 17);
        }
        drawImage(uiImages[4], left + 13, top + 38 + selectedIndex * 38);
        // Slot icons are 41x25 cells: column x 41 for the selected slot, x 0 otherwise, and row i
        // * 25.
        for (int i = 0; i < 3; i++) {
            if (i == selectedIndex) {
                drawRegion(left + 6, top + 44 + i * 38, uiImages[2], 41, i * 25, 41, 25);
            } else {
                drawRegion(left + 6, top + 44 + i * 38, uiImages[2], 0, i * 25, 41, 25);
            }
            // Level 0 marks an empty slot. Only a filled slot's city, month and day are read, so
            // an empty slot's city is never used as an index.
            if (saveSlots[i].level == 0) {
                setColor(182, 0, 85);
                drawText("\u7a7a\u680f", left + 53, top + 49 + i * 38, 20);
            } else {
                setColor(182, 0, 85);
                drawText("\u7b49\u7ea7" + saveSlots[i].level, left + 50, top + 40 + i * 38, 20);
                setColor(0, 0, 0);
                drawText(cityNames[saveSlots[i].city], left + 110, top + 40 + i * 38, 20);
                drawText(saveSlots[i].month + "\u6708" + saveSlots[i].day + "\u65e5", left + 50, top + 56 + i * 38, 20);
            }
        }
        drawRegion(centerX + 35, top + 153, uiImages[5], 0, 0, 36, 13);
        drawRegion(centerX - 15, top + 153, uiImages[5], 36, 0, 36, 13);
    }

    void drawSaveMenu() {
        int left = (screenWidth - 165) / 2;
        int top = (screenHeight - 180) / 2;
        prepareFrame();
        drawCentered(uiImages[0]);
        setColor(123, 40, 19);
        for (int i = 0; i < messageLineCount; i++) {
            drawText(messageLines[i], centerX, top + 18 + i * 16, 17);
        }
        // The highlight is drawn before the slot frames, so the frames are painted over it.
        drawRegion(left + 13, top + 70 + selectedIndex * 28, uiImages[4], 0, 4, 139, 25);
        for (int i = 0; i < 4; i++) {
            drawImage(uiImages[3], left + 17, top + 67 + i * 28);
        }
        for (int i = 0; i < 3; i++) {
            if (i == selectedIndex) {
                drawRegion(left + 6, top + 70 + i * 28, uiImages[2], 41, i * 25, 41, 25);
            } else {
                drawRegion(left + 6, top + 70 + i * 28, uiImages[2], 0, i * 25, 41, 25);
            }
            setColor(182, 0, 85);
            if (saveSlots[i].level == 0) {
                drawText("\u7a7a\u680f", left + 50, top + 76 + i * 28, 20);
            } else {
                drawText(saveSlots[i].gold + "\u91d1\u5e01", left + 50, top + 76 + i * 28, 20);
            }
        }
        drawRegion(centerX + 35, top + 154, uiImages[5], 0, 0, 36, 13);
        drawRegion(centerX - 15, top + 154, uiImages[5], 36, 0, 36, 13);
    }

    void drawLevelSelect() {
        int left = (screenWidth - 165) / 2;
        // This panel is centred as 130 px tall, not 180, and the soft keys sit at top + 103 to
        // match.
        int top = (screenHeight - 130) / 2;
        prepareFrame();
        drawCentered(uiImages[0]);
        drawImage(uiImages[3], left + 17, top + 34);
        setColor(250, 119, 77);
        setColor(123, 40, 19);
        drawText(titles[modeIndex], centerX, top + 16 - 2, 17);
        // Read once so both arrows share the same offset in this frame.
        int offset = arrowOffset(2);
        drawImage(uiImages[6], centerX - 7 - offset,
                top + 52 + selectedRow * 20);
        drawTransformed(uiImages[6], centerX + 50 + offset,
                top + 52 + selectedRow * 20, arrowTransform, 0, 0, 0);
        drawText("\u96be\u5ea6:", centerX - 10, top + 50, 24);
        if (selectedRow == 0) {
            setColor(255, 30, 0);
        } else {
            setColor(123, 40, 19);
        }
        // Level is shown 1-based.
        drawText("\u7b49\u7ea7 " + (selectedIndex + 1), centerX + 25, top + 50, 17);
        // Only mode 3 has the second (farm) row, so selectedRow 1 is meaningful only there.
        if (modeIndex == 3) {
            setColor(123, 40, 19);
            drawText("\u9009\u62e9\u519c\u573a:", centerX - 10, top + 70, 24);
            if (selectedRow == 1) {
                setColor(255, 128, 0);
            } else {
                setColor(123, 40, 19);
            }
            // Shows the first two characters of titles[7 + farmIndex]. That title must have at
            // least 2 characters, or substring throws StringIndexOutOfBoundsException.
            drawText(titles[7 + farmIndex].substring(0, 2), centerX + 25, top + 70, 17);
        }
        drawRegion(centerX + 35, top + 103, uiImages[5], 0, 0, 36, 13);
        drawRegion(centerX - 15, top + 103, uiImages[5], 36, 0, 36, 13);
    }
}
