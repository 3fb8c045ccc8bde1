import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game's menu windows: stats, equipment, facility and customer lists, the shop and
 * small dialogs. Drawing relies on the sprite sheets held in the image fields below.
 */
class GameCanvas extends Canvas implements Runnable {
    Graphics graphics;

    public static final byte STATE_MENU = 33;
    public static final byte SCENE_SHOP = 48;
    public static final byte STATE_OVER = 50;

    byte PHASE_IDLE = 1;

    /**
     * Both tables have 24 entries, indexed by a customer's spriteIndex. They add x offsets to x+90
     * for the upper and lower customer images.
     */
    short[] LEVEL_TABLE = {13,12,14,15,17,15,16,16,16,10,9,9,12,17,11,12,11,16,17,15,12,14,3,11};
    short[] customerNameY = {8,2,8,9,1,2,1,4,0,1,0,0,6,5,4,0,5,7,1,4,1,0,0,10};

    /**
     * Indexed by player.posX, so posX must stay in 0..4.
     */
    int[] spriteWidths = {26,24,24,19,20};

    int cellCount = 341;
    Player player2 = new Player();

    Actor player = new Actor();

    Quest[] cells2 = new Quest[cellCount];

    long lastTick;
    int screenWidth;
    int screenHeight;
    int centerX;
    int choiceCount;
    int lineCount;

    String[] labels2 = new String[16];
    String message;
    String[] infoLines = new String[8];

    int menuIndex;
    int cursorIndex;
    int columnIndex;
    int gridCursor;
    int pageOffset;
    int panelMode;

    /**
     * 48 is two images per sprite index. Slot v holds the upper part and slot v+24 the lower part.
     */
    Image[] effectImages = new Image[48];
    Image menuImage;
    Image backgroundImage;
    Image frameImage;
    Image cursorImage3;

    int actorIndex;
    boolean paused;
    Image heroImage2;
    Image[] uiImages = new Image[18];
    Image[] itemImages = new Image[20];
    Image petImage;

    int selectedIndex2;
    int[] itemOrder = new int[256];

    short cardCount;
    short filterValue;

    class Attributes {
        short slotX;
        short startY;
        short endX;
        short endY;
        short value;
        short bonus;
    }

    Quest[] cells3 = new Quest[9];

    class Cell {
        short col;
        short row;
        short count;
    }

    Item[] itemTable = new Item[itemCount];

    int lineHeight = 18;

    Image backBuffer;
    Image mapImage;

    class ShopItem {
        short index;
        short itemId;
        short price;
        short sellPrice;
        short combatValue;
        short weight;
        short requiredLevel;
        short infoOffset;
        short tileIndex;
    }

    int animTick;

    void drawFacilityList(int x, int y) {
        setInkColor(255, 255, 255);
        if (filterValue == 0)
            drawText("\u5168\u4f53", x + 89, y + 17, 17);
        else if (filterValue == 1)
            drawText("\u670d\u88c5\u8f66\u95f4", x + 89, y + 17, 17);
        else if (filterValue == 2)
            drawText("\u4e13\u5356\u5e97", x + 89, y + 17, 17);
        else if (filterValue == 3)
            drawText("\u73e0\u5b9d\u884c", x + 89, y + 17, 17);
        else if (filterValue == 4)
            drawText("\u519c\u573a", x + 89, y + 17, 17);
        else
            drawText("\u516c\u7528", x + 89, y + 17, 17);
        // Grid of 6 columns by 3 rows, with 22x21 px cells. For example, i=7 is column 1, row 1,
        // drawn at (x+37, y+58).
        for (int i = 0; i < 18 && pageOffset + i < cardCount; i++)
            drawTile(itemTable[itemOrder[pageOffset + i]].tileIndex,
                    x + i % 6 * 22 + 15, y + i / 6 * 21 + 37);
        // Scroll thumb offset from the cursor's row. For example, pageOffset+cursorIndex=30 is row
        // 5, giving 52*5/19 = 13 px.
        int n = 52 * ((pageOffset + cursorIndex) / 6) / 19;

        drawImageClipped(frameImage, x + 149, y + 36 + n);
        if (panelMode == 1) {
            int m = seedMod(2);

            drawImageSubClipped(x + cursorIndex % 6 * 22 + 14, y + cursorIndex / 6 * 21 + 36,
                    cursorImage3, 21 + 21 * m, 0, 21, 21);
            setInkColor(0, 30, 255);
            drawText(infoLines[2], x + 8, y + 105, 20);
            setInkColor(255, 30, 0);
            drawText(infoLines[3], x + 160, y + 105, 24);
            setInkColor(0, 0, 0);
            for (int k = 0; k < choiceCount; k++)
                drawText(infoLines[k], x + 8, y + 122 + k * 16, 20);
        }
    }

    void drawStatsPanel(int x, int y) {
        int b = seedMod(4);
        // heroImage2 is 12 equal frames wide. seedMod(4) picks frame 4, 10 or 5 for 0, 1 or 2; any
        // other result picks frame 11.
        int w = imageWidth(heroImage2) / 12;
        if (b == 0)
            drawImageSubClipped(x + 19, y + 42, heroImage2, w * 4, 0, w, 45);
        else if (b == 1)
            drawImageSubClipped(x + 19, y + 42, heroImage2, w * 10, 0, w, 45);
        else if (b == 2)
            drawImageSubClipped(x + 19, y + 42, heroImage2, w * 5, 0, w, 45);
        else
            drawImageSubClipped(x + 19, y + 42, heroImage2, w * 11, 0, w, 45);
        // The pet is drawn only when equipped[3] holds an id from 171 to 175.
        if (player2.equipped[3].slotA >= 171
                && player2.equipped[3].slotA <= 175) {
            int q = 4 + seedMod(2);
            int h = imageHeight(petImage);
            // Frame 4 or 5 of a strip whose cell width depends on player.posX. The sprite is
            // centred in a 32 px box, so h=24 gives a 4 px drop.
            drawImageSubClipped(x + 21, y + 103 + (32 - h) / 2, petImage,
                    spriteWidths[player.posX] * q, 0, spriteWidths[player.posX], h);
        }
        for (int i = 0; i < 4; i++)
            if (player2.equipped[i].slotA > 0) {
                int t = player2.equipped[i].slotA;
                // Slot 3 sits 4 px lower than slots 0 to 2.
                if (i == 3)
                    drawTile(itemTable[t].tileIndex, x + 68, y + 34 + i * 25);
                else
                    drawTile(itemTable[t].tileIndex, x + 68, y + 30 + i * 25);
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
                if (player2.equipped[i].slotA > 0) {
                    int t = player2.equipped[i].slotA;
                    if (itemTable[t].atkBonus > 0)
                        atkBonus += itemTable[t].atkBonus;
                    if (itemTable[t].defBonus > 0)
                        defBonus += itemTable[t].defBonus;
                    if (itemTable[t].spdBonus > 0)
                        spdBonus += itemTable[t].spdBonus;
                }
            // Drawn after the highlight rectangles, so those show only where mapImage is
            // transparent.
            graphics.drawImage(mapImage, x, y, 0);
            setInkColor(0, 0, 0);
            drawDigitsCentered(x + 138 - 7, y + 29, player2.gold);
            drawDigitsCentered(x + 138 - 7, y + 43 + 2, player2.level);
            // With a bonus, the base value (total minus bonus) is drawn, then a 7x7 marker, then
            // the bonus. The marker moves 5 px per digit. For example, attack 120 with bonus 15
            // draws 105, then the marker at x+146, then 15 at x+153.
            if (atkBonus > 0) {
                drawDigitsCentered(x + 138 - 7, y + 57 + 4,
                        player2.attack - atkBonus);
                int power = digitCount(player2.attack - atkBonus) * 5;
                drawImageSubClipped(x + 138 + power - 7, y + 57 + 4, uiImages[9],
                        50, 0, 7, 7);
                drawDigitsCentered(x + 145 + power - 7, y + 57 + 4, atkBonus);
            } else
                drawDigitsCentered(x + 138 - 7, y + 57 + 4, player2.attack);
            // Defense and speed are always drawn as totals. defBonus is split from magic and
            // spdBonus from luck.
            drawDigitsCentered(x + 138 - 7, y + 71 + 6, player2.defense);
            drawDigitsCentered(x + 138 - 7, y + 85 + 8, player2.speed);
            if (defBonus > 0) {
                drawDigitsCentered(x + 138 - 7, y + 99 + 10,
                        player2.magic - defBonus);
                int power = digitCount(player2.magic - defBonus) * 5;
                drawImageSubClipped(x + 138 + power - 7, y + 99 + 10,
                        uiImages[9], 50, 0, 7, 7);
                drawDigitsCentered(x + 145 + power - 7, y + 99 + 10, defBonus);
            } else
                drawDigitsCentered(x + 138 - 7, y + 99 + 10, player2.magic);
            if (spdBonus > 0) {
                drawDigitsCentered(x + 138 - 7, y + 113 + 12,
                        player2.luck - spdBonus);
                int power = digitCount(player2.luck - spdBonus) * 5;
                drawImageSubClipped(x + 138 + power - 7, y + 113 + 12,
                        uiImages[9], 50, 0, 7, 7);
                drawDigitsCentered(x + 145 + power - 7, y + 113 + 12, spdBonus);
            } else
                drawDigitsCentered(x + 138 - 7, y + 113 + 12, player2.luck);
        } else {
            // Ten empty slot frames in 2 columns by 5 rows are drawn first, and item icons are
            // drawn over them.
            for (int i = 0; i < 10; i++)
                drawImageSubClipped(x + i % 2 * 22 + 105, y + i / 2 * 22 + 22,
                        cursorImage3, 0, 0, 21, 21);
            for (int i = 0; i < cardCount && i < 10; i++) {
                int t = itemOrder[pageOffset + i];
                drawTile(itemTable[t].tileIndex, x + i % 2 * 22 + 105, y
                        + i / 2 * 22 + 22);
            }
            int q = seedMod(2);
            // Modes 1 and 3 put the cursor on an equipped slot. Other modes put it on the grid at
            // columnIndex.
            if (panelMode == 1 || panelMode == 3) {
                if (cursorIndex == 3)
                    drawImageSubClipped(x + 67, y + 33 + cursorIndex * 25,
                            cursorImage3, 21 + 21 * q, 0, 21, 21);
                else
                    drawImageSubClipped(x + 67, y + 29 + cursorIndex * 25,
                            cursorImage3, 21 + 21 * q, 0, 21, 21);
            } else {
                drawImageSubClipped(x + columnIndex % 2 * 22 + 104, y
                        + columnIndex / 2 * 22 + 21, cursorImage3, 21 + 21 * q,
                        0, 21, 21);
            }
            if ((panelMode == 1 && player2.equipped[cursorIndex].slotA > 0)
                    || (panelMode == 2 && pageOffset + columnIndex < cardCount)) {
                setInkColor(0, 30, 255);
                drawText(infoLines[2], x + 8, y + 145 - 5, 20);
                setInkColor(255, 30, 0);
                drawText(infoLines[3], x + 160, y + 145 - 5, 24);
                setInkColor(0, 0, 0);
                for (int k = 0; k < choiceCount; k++)
                    if (cursorIndex == 3) {
                        if (k < 2)
                            drawText(infoLines[k], x + 8, y + 161 - 5 + k * 16, 20);
                    } else
                        drawText(infoLines[k], x + 8, y + 161 - 5 + k * 16, 20);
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

    void drawCustomerList(int x, int y) {
        String s;
        int c;
        if (panelMode < 2) {
            // The count is drawn from a digit strip with 7 px per digit. For example, 37 draws
            // units 7 (source x 49) at x+125 and tens 3 (source x 21) at x+117.
            if (player2.customerCount < 10)
                drawImageSubClipped(x + 125, y + 26, uiImages[7], player2.customerCount * 7, 0, 7, 7);
            else {
                drawImageSubClipped(x + 125, y + 26, uiImages[7], player2.customerCount % 10 * 7, 0, 7, 7);
                drawImageSubClipped(x + 117, y + 26, uiImages[7], player2.customerCount / 10 * 7, 0, 7, 7);
            }
            for (int i = 0; i < 9 && i < player2.customerCount; i++) {
                if (panelMode == 1 && i == cursorIndex)
                    drawImageClipped(backgroundImage, x + 6, y + 35 + cursorIndex * 17);
                // Up to 9 rows of 17 px, starting from pageOffset in customerIds.
                int cell = player2.customerIds[i + pageOffset];
                // The prefix depends on owner. Any value other than 1 gets the second prefix.
                if (cells2[cell].owner == 1)
                    s = new StringBuffer().append("[\u4e3b]")
                            .append(labels[cells2[cell].nameIndex])
                            .toString();
                else
                    s = new StringBuffer().append("[\u652f]")
                            .append(labels[cells2[cell].nameIndex])
                            .toString();
                // Finished entries are black, and all others are blue.
                if (player2.finished[cell] == 1)
                    setInkColor(0, 0, 0);
                else
                    setInkColor(0, 30, 255);
                drawText(s, x + 10, y + 34 + i * 17, 20);
            }
            if (player2.customerCount > 9) {
                // customerCount > 9 keeps the divisor at 9 or more. For example, with 20
                // customers, index 19 gives 138 px.
                int n = 138 * (pageOffset + cursorIndex)
                        / (player2.customerCount - 1);
                drawImageClipped(frameImage, x + 158, y + 36 + n);
            }
        } else {
            c = player2.customerIds[cursorIndex + pageOffset];
            setInkColor(0, 30, 255);
            drawText(labels[cells2[c].nameIndex], x + 10, y + 10, 20);

            System.out.println(new StringBuffer().append("n").append(c)
                    .toString());
            // Progress is shown only for kinds other than 3, 7 and 10 that have a positive
            // maxValue.
            if (cells2[c].kind != 10 && cells2[c].kind != 3
                    && cells2[c].kind != 7 && cells2[c].maxValue > 0) {
                s = new StringBuffer().append(player2.progress[c]).append("/")
                        .append(cells2[c].maxValue).toString();
                setInkColor(255, 30, 0);
                drawText(s, x + 164, y + 10, 24);
            }
            setInkColor(0, 0, 0);
            for (int k = 0; k < lineCount; k++)
                drawText(labels2[k], x + 10, y + 26 + k * lineHeight, 20);
            setInkColor(0, 30, 255);
            drawText(menuLabels[7], x + 10, y + 82, 20);
            setInkColor(0, 0, 0);
            drawText(message, x + 10, y + 98, 20);
            setInkColor(0, 30, 255);
            drawText(menuLabels[6], x + 10, y + 114, 20);
            setInkColor(0, 0, 0);
            drawText(new StringBuffer().append(cells2[c].money).append("\u8d44\u91d1")
                    .toString(), x + 10, y + 130, 20);
            drawText(new StringBuffer().append("\u7ecf\u9a8c\u503c: ").append(cells2[c].exp)
                    .toString(), x + 10, y + 146, 20);
            // For kind 9 and above, itemRef is printed as a number. Otherwise a positive itemRef
            // indexes itemTable.
            if (cells2[c].kind >= 9)
                drawText(new StringBuffer().append("\u91d1\u5e01: ")
                        .append(cells2[c].itemRef).toString(), x + 10,
                        y + 162, 20);
            else if (cells2[c].itemRef > 0) {
                setInkColor(0, 30, 255);
                if (cells2[c].kind == 6)
                    drawText(new StringBuffer()
                            .append(itemTable[cells2[c].itemRef].name)
                            .append("(3\u56de)").toString(), x + 10,
                            y + 162, 20);
                else
                    drawText(itemTable[cells2[c].itemRef].name, x + 10,
                            y + 162, 20);
            }
            if (cells2[c].kind == 1 || cells2[c].kind == 5) {
                short v = cells2[c].spriteIndex;
                // Both images are loaded together, but only slot v is checked for null. Anything
                // that clears one slot must also clear the other.
                if (effectImages[v] == null) {
                    effectImages[v] = loadImage("CustomerL", v);
                    effectImages[v + 24] = loadImage("CustomerL", v + 24);
                }
                // The upper image is three frames wide, and only the first frame is drawn.
                int w = imageWidth(effectImages[v]) / 3;
                int h = imageHeight(effectImages[v]);
                drawImageSubClipped(x + 90 + LEVEL_TABLE[v], y + 84, effectImages[v],
                        0, 0, w, h);
                w = imageWidth(effectImages[v + 24]);
                // The lower image sits directly under the upper one and is cropped to 16 px tall.
                drawImageSubClipped(x + 90 + customerNameY[v], y + 84 + h, effectImages[v + 24],
                        0, 0, w, 16);
            }
        }
        if (panelMode == 1)
            drawImageSubClipped(x + 14, y + 193, uiImages[5], 180, 0, 36, 13);
    }

    void drawMenuScreen(int x, int y) {
        if (panelMode == 0) {
            for (int i = 0; i < 7; i++) {
                if (i == cursorIndex) {
                    // A highlighted row is a 12 px left cap, nine 8 px middle tiles from source x
                    // 12, and a right cap drawn with transform PHASE_IDLE.
                    drawImageClipped(uiImages[14], centerX - 50, y + 39 + i * 20);
                    for (int k = 0; k < 9; k++)
                        drawImageSubClipped(centerX - 30 + k * 8, y + 39 + i * 20,
                                uiImages[14], 12, 0, 8, 17);
                    drawImageTransformed(centerX + 38, y + 39 + i * 20,
                            uiImages[14], 0, 0, 12, 17, PHASE_IDLE, 0, 0, 0);
                    if (i == 0)
                        setInkColor(255, 255, 0);
                    else
                        setInkColor(255, 255, 255);
                    // Row 6 (y+159) takes menuLabels[15] and is redrawn on every pass. It ends in
                    // the colour chosen for i=6.
                    if (i < 6)
                        drawText(menuLabels[i], centerX, y + 39 + i * 20, 17);
                    drawText(menuLabels[15], centerX, y + 39 + 120, 17);
                } else {
                    if (i == 0)
                        setInkColor(255, 32, 0);
                    else
                        setInkColor(0, 0, 0);
                    if (i < 6)
                        drawText(menuLabels[i], centerX, y + 39 + i * 20, 17);
                    drawText(menuLabels[15], centerX, y + 39 + 120, 17);
                }
            }
        } else if (cursorIndex == 0 && panelMode == 2) {
            setInkColor(250, 119, 77);
            drawText("\u2605", centerX - 50, y + 26, 20);
            drawText("\u2605", centerX + 35, y + 26, 20);
            setInkColor(123, 40, 19);
            drawText("\u91d1\u5e01\u5546\u5e97", centerX, y + 25, 17);
            drawImageClipped(uiImages[12], centerX - 65, y + 40);
            // Eight visible option rows with an 18 px pitch, starting at pageOffset.
            for (int i = 0; i < 8; i++) {
                if (i == gridCursor) {
                    drawImageSubClipped(centerX - 80, y + 46 + i * 18, uiImages[14], 0, 0,
                            20, 17);
                    for (int k = 0; k < 9; k++)
                        drawImageSubClipped(centerX - 60 + k * 8, y + 46 + i * 18,
                                uiImages[14], 12, 0, 8, 17);
                    drawImageTransformed(centerX + 8, y + 46 + i * 18, uiImages[14], 0,
                            0, 12, 17, PHASE_IDLE, 0, 0, 0);
                } else {
                    drawImageSubClipped(centerX - 80, y + 46 + i * 18, uiImages[14],
                            20, 0, 20, 17);
                    for (int k = 0; k < 9; k++)
                        drawImageSubClipped(centerX - 60 + k * 8, y + 46 + i * 18,
                                uiImages[14], 32, 0, 8, 17);
                    drawImageTransformed(centerX + 8, y + 46 + i * 18, uiImages[14],
                            20, 0, 12, 17, PHASE_IDLE, 0, 0, 0);
                }
                setInkColor(255, 255, 255);

                drawText(options[pageOffset + i].text,
                        centerX - 30, y + 46 + i * 18, 17);
                if (i == gridCursor) {
                    drawImageSubClipped(centerX + 20, y + 46 + i * 18, uiImages[14], 0,
                            0, 20, 17);
                    drawImageSubClipped(centerX + 40, y + 46 + i * 18, uiImages[14], 12,
                            0, 8, 17);
                    drawImageTransformed(centerX + 48, y + 46 + i * 18, uiImages[14], 0,
                            0, 20, 17, PHASE_IDLE, 0, 0, 0);
                } else {
                    drawImageSubClipped(centerX + 20, y + 46 + i * 18, uiImages[14],
                            20, 0, 20, 17);
                    drawImageSubClipped(centerX + 40, y + 46 + i * 18, uiImages[14],
                            32, 0, 8, 17);
                    drawImageTransformed(centerX + 48, y + 46 + i * 18, uiImages[14],
                            20, 0, 20, 17, PHASE_IDLE, 0, 0, 0);
                }

                // Appending to "" turns the left value into a string.
                String s = new StringBuffer().append("").append(options[pageOffset + i].left).toString();
                setInkColor(255, 255, 0);
                drawText(s, centerX + 66, y + 48 + i * 18, 24);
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

    void drawWindow() {
        // Centres the 174x210 window. On a 240x320 screen this gives x=33 and y=55.
        int x = (screenWidth - 174) / 2;
        int y = (screenHeight - 210) / 2;
        drawImageClipped(menuImage, x, y);
        // Any menuIndex outside 0..5 draws only the frame and the key labels.
        if (menuIndex == 0)
            drawStats(x, y);
        else if (menuIndex == 1)
            drawInventory(x, y);
        else if (menuIndex == 2)
            drawFacilityList(x, y);
        else if (menuIndex == 3)
            drawStatsPanel(x, y);
        else if (menuIndex == 4)
            drawCustomerList(x, y);
        else if (menuIndex == 5)
            drawMenuScreen(x, y);
        // Key labels are 36x13 cells of uiImages[5], taken at source x 72 and 36.
        drawImageSubClipped(x + 142, y + 193, uiImages[5], 72, 0, 36, 13);
        drawImageSubClipped(centerX - 17, y + 193, uiImages[5], 36, 0, 36, 13);
    }

    void drawOptionMenu() {
        // Centres a 165x180 box. Only y is used for the rows.
        int x = (screenWidth - 165) / 2;
        int y = (screenHeight - 180) / 2;
        drawImageCentered(uiImages[3]);
        for (int i = 0; i < 5; i++) {
            if (i == menuIndex) {
                drawImageClipped(uiImages[14], centerX - 50, y + 39 + i * 20);
                for (int k = 0; k < 9; k++)
                    drawImageSubClipped(centerX - 30 + k * 8, y + 39 + i * 20,
                            uiImages[14], 12, 0, 8, 17);
                drawImageTransformed(centerX + 38, y + 39 + i * 20,
                        uiImages[14], 0, 0, 12, 17, PHASE_IDLE, 0, 0, 0);
                setInkColor(255, 255, 0);
                // The five entries use menuLabels 11 to 15.
                drawText(menuLabels[i + 11], centerX, y + 39 + i * 20, 17);
            } else {
                setInkColor(0, 0, 0);
                drawText(menuLabels[i + 11], centerX, y + 39 + i * 20, 17);
            }
        }
        drawImageSubClipped(centerX + 37, y + 145, uiImages[5], 72, 0, 36, 13);
        drawImageSubClipped(centerX - 17, y + 145, uiImages[5], 108, 0, 36, 13);
    }

    // Item icons are 17x17 cells, 15 per sheet.
    void drawTile(int tile, int x, int y) {
        // For example, tile 37 is sheet 2, column 7, source x 119. With 20 sheets, tiles run from
        // 0 to 299.
        int idx2 = tile / 15;
        int xx = tile % 15;
        // The icon is drawn 1 px inset, inside the 21 px slot frame.
        drawImageSubClipped(x + 1, y + 1, itemImages[idx2], xx * 17, 0, 17, 17);
    }

    void drawPurchaseResult() {
        int x = (screenWidth - 165) / 2;
        int y = (screenHeight - 156) / 2;
        drawImageCentered(uiImages[3]);
        setInkColor(0, 0, 0);
        drawText("\u8d2d\u4e70\u6210\u529f", centerX, y + 40, 17);
        drawImageSubClipped(x + 65, y + 128, uiImages[5], 108, 0, 36, 13);
    }

    void drawNotEnoughGold() {
        int x = (screenWidth - 165) / 2;
        int y = (screenHeight - 156) / 2;
        drawImageCentered(uiImages[3]);
        setInkColor(0, 0, 0);
        drawText("\u91d1\u5e01\u4e0d\u8db3", centerX, y + 40, 17);
        drawImageSubClipped(x + 65, y + 128, uiImages[5], 108, 0, 36, 13);
    }
}
