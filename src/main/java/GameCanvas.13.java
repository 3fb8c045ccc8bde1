import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    int cellCount = 341;
    byte barSpacing = 24;
    int centerY = 180;

	public static final byte MODE_MENU2 = 20;
	public static final byte MODE_MENU = 30;

	public static final byte STATE_MENU = 33;
	public static final byte SCENE_SHOP = 48;
	public static final byte STATE_OVER = 50;
	public static final byte MODE_HELP = 52;

	byte PHASE_IDLE = 1;
	byte STATE_READY = 1;
	byte HERO_ACTION_WALK = 2;
	byte KIND_LIGHT = 1;
	byte pathIndex = 6;

	byte KIND_GOLEM = 23;
	byte SLOT_FREE = 0;
	byte rowLimit = 5;
	byte TRIGGER_ENTER = 1;
	byte TRIGGER_NEAR = 2;

	byte DIRECTION_DOWN = 2;

	byte CMD_LONG = 15;
	byte EVT_WAIT = 18;
	byte ACTION_ESCAPE = 32;



	class Attributes{
        short slotX;
        short startY;
        short endX;
        short endY;
        short offset;
        short bonus;
    }
    class Stats {

        int cellX;

        int cellY;

        int cellWidth;

        int amountDone;

        int cellIndex;

        int cellFlag;
    }

    Player player2 = new Player();
    long randSeed;
	long elapsedTicks;
	long lastTick;
    HighScores player3 = new HighScores();
    Stats[] panels = new Stats[4];
    int screenWidth;

    int screenHeight;

    int lineCount2;

    int dialogKind;

    int choiceIndex;

    int highlightedChoice;

    String[] drawBattleScreen = new String[16];

    String[] labels2 = new String[16];

    boolean paused2;

    int cursorIndex;

    int pageOffset;

    int fadeStep;

    int screenId;

    short actorCount;

	Actor[] actors = new Actor[ICON_CAPACITY];

	int eventCount;

	int actorIndex;

    int scriptPos;

    int scriptEnd;

    boolean paused;

    Image bannerImage;

    Image overlayImage;

    Counter[] actors2 = new Counter[16];

    AnimData[] scripts = new AnimData[64];

    Image[] npcImages = new Image[ICON_CAPACITY];

    Image backgroundImage3;

    int actionDelay;

    int stage;

	int[] itemOrder = new int[256];

	int[] actionTargets = new int[256];

    short cardCount;

    short actionType;

    ShopItem[] itemTable = new ShopItem[itemCount];
	int missileIndex;

    class ShopItem {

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

		short startFrame;

		short count;

        short[] history = new short[10];
    }

    class Record {

		short kind;

		short dexterity;

		short cost;

        short height2;

        short height;

        short animSpeed;

        short critChance;

        short area;

        short fame;
    }
	class Cell2 {

		short row;

        short size;

        short col;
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
				angle = scaleAngle(-1000*dy/dx);
            }
            else if(dy>0){
                angle = 360-scaleAngle(1000*dy/dx);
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
                angle = 180-scaleAngle(1000*dy/dx );
            }
            else if (dy > 0) {
                angle = 180+scaleAngle(-1000*dy/dx);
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
        int x = a;
        int y = b;
        int z = x;
    }
    int seedMod(int bound) {
        if (player3.mode == 100 || player3.mode == 120) {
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

	void performAction() {
        // Closes the quantity prompt before any outcome message pushes the restored screen again.
        screenId = popState(true);
		// Total price is the unit price times fadeStep, which holds the quantity here. It is
		// checked against gold when actionType is below 2 and against gems otherwise.
		int price = itemTable[itemOrder[pageOffset + cursorIndex]].colorKey * fadeStep;
        if (actionType < 2 && player2.gold < price) {
            showMessage(21, false);
        } else if (actionType >= 2 && player2.gems < price) {
            showMessage(23, false);
        } else if (player2.rank < itemTable[itemOrder[pageOffset + cursorIndex]].defense) {
            showMessage(41, false);
        } else {
            if (actionType >= 1) {
				int discount = 0;
				int discountIndex = -1;
				if (actionType != 2) {
                    // Only the first matching stack below 10 is topped up. When actionType is 2
                    // this merge is skipped and every unit goes into new stacks.
                    for (int idx = 0; idx < player2.bagCount; idx++) {
						if (itemOrder[pageOffset + cursorIndex] == player2.bag[idx].itemId && player2.bag[idx].amount < 10) {
                            discount += 10 - player2.bag[idx].amount;
							discountIndex = idx;
                            break;
                        }
                    }
                }
				// Bag capacity is barSpacing plus one slot per 20 capacityBonus. Each free slot
				// holds a stack of 10, and the room left in the first partial stack is added. For
				// example, barSpacing 24, capacityBonus 40 and bagCount 20 give (24 + 2 - 20) * 10
				// = 60 units plus that room.
				int limit = discount + (barSpacing + player2.capacityBonus / 20 - player2.bagCount) * 10;
				if (fadeStep > limit) {
                    showMessage(22, false);
                    return;
                }
				if (actionType == 1) {
					player2.gold -= price;
                } else {
					player2.gems -= price;
                }
				if (discountIndex >= 0) {
					if (fadeStep > 10 - player2.bag[discountIndex].amount) {
						fadeStep -= 10 - player2.bag[discountIndex].amount;
						player2.bag[discountIndex].amount = 10;
                    } else {
						player2.bag[discountIndex].amount += (short) fadeStep;
						fadeStep = 0;
                    }
                }
				while (fadeStep > 0) {
					if (fadeStep >= 10) {
						player2.bag[player2.bagCount].itemId = itemOrder[pageOffset + cursorIndex];
						player2.bag[player2.bagCount].amount = 10;
						player2.bagCount++;
						fadeStep -= 10;
                    } else {
						player2.bag[player2.bagCount].itemId = itemOrder[pageOffset + cursorIndex];
						player2.bag[player2.bagCount].amount = (short) fadeStep;
						player2.bagCount++;
						fadeStep = 0;
                        break;
                    }
                }
				// Ids at or above centerY have an entry in itemFlags at id - centerY. A flag of 0
				// becomes 2 and is never lowered here.
				if (itemOrder[pageOffset + cursorIndex] >= centerY) {
					int index = itemOrder[pageOffset + cursorIndex] - centerY;
                    if (player2.itemFlags[index] == 0) {
                        player2.itemFlags[index] = 2;
                    }
					int itemId = itemOrder[pageOffset + cursorIndex];
                    updateItemFlags();
                }
                refreshBag();
            } else {
                // The slot list holds at most 128 entries.
                if (player2.slotCount == 128) {
                    showMessage(23, false);
                    return;
                }
				player2.gold -= price;
				player2.slots[player2.slotCount] = itemOrder[pageOffset + cursorIndex];
				player2.slotCount++;
                refreshSlots();
            }
            refreshHud();
            showMessage(47, false);
        }
    }

	void undoAction() {
		// The unit price is halved before multiplying, so an odd price loses the remainder on
		// every unit. For example, 15 / 2 * 3 refunds 21.
		int refund = itemTable[itemOrder[pageOffset + cursorIndex]].colorKey / 2 * fadeStep;
		// Ids below centerY - 20 refund gold and higher ids refund gems.
		if (itemOrder[pageOffset + cursorIndex] < centerY - 20) {
			player2.gold += refund;
        } else {
			player2.gems += refund;
        }
        refreshHud();
        if (actionType == 0) {
			// Removes the slot at the position recorded for this list entry and shifts the later
			// slots left, then marks the freed last slot with -1.
			for (int j = actionTargets[pageOffset + cursorIndex]; j < player2.slotCount - 1; j++) {
				player2.slots[j] = player2.slots[j + 1];
            }
			player2.slots[player2.slotCount - 1] = -1;
            player2.slotCount--;
            refreshSlots();
        } else {
			if (itemOrder[pageOffset + cursorIndex] >= centerY) {
				int customIdx = itemOrder[pageOffset + cursorIndex] - centerY;
                if (player2.itemFlags[customIdx] == 0) {
                    player2.itemFlags[customIdx] = 2;
                }
				int itemId = itemOrder[pageOffset + cursorIndex];
                updateItemFlags();
            }
			removeFromBag(itemOrder[pageOffset + cursorIndex], fadeStep);
            refreshBag();
        }
        rebuildItemList();
        if (cardCount > 0) {
			showItemInfo(itemOrder[pageOffset + cursorIndex]);
        } else {
            clearWrapLines();
        }
        screenId = popState(true);
        showMessage(49, false);
    }

    void initBattle() {
        bannerImage = null;
        overlayImage = null;
        player2.flags[actors2[0].flagId] = 1;
        // Stages 0..6 set a fixed spawn point. Any other stage keeps the current map position.
        if (stage == 0) {
            player2.mapX = 64;
            player2.mapY = 720;
        } else if (stage == 1) {
            player2.mapX = 592;
            player2.mapY = 432;
        } else if (stage == 2) {
            player2.mapX = 160;
            player2.mapY = 736;
        } else if (stage == 3) {
            player2.mapX = 544;
            player2.mapY = 144;
        } else if (stage == 4) {
            player2.mapX = 320;
            player2.mapY = 448;
        } else if (stage == 5) {
            player2.mapX = 182;
            player2.mapY = 176;
        } else if (stage == 6) {
            player2.mapX = 240;
            player2.mapY = 432;
        }
        player2.direction = 3;
        fadeStep = 8;
        screenId = 44;
    }

    void showMessage(int code, boolean flag) {
        // Saves the current screen so popState can return to it after screen 32 is dismissed.
        pushState(screenId);
        highlightedChoice = (short) code;
        if (flag) {
            dialogKind = 1;
        } else {
            dialogKind = 0;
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
            drawBattleScreen[0] = "祝贺!";
			drawBattleScreen[1] = new StringBuffer().append("升到了").append(jobTitles[player2.rank]).toString();
            drawBattleScreen[2] = "职位.";
            lineCount2 = 3;
        } else {
            wrapDialog(code);
        }
        screenId = 32;
    }

    void selectStage() {
        // Events are tested in table order and the first match loads, so earlier entries take
        // priority.
        for (int i = 0; i < eventCount; i++) {
            if (player2.flags[actors2[i].flagId] == 0) {
                // For enter triggers triggerX is a prerequisite flag index, where 0 means none.
                // For near triggers it is a map x coordinate.
                if (actors2[i].triggerType == TRIGGER_ENTER && (actors2[i].triggerX == 0 || actors2[i].triggerX > 0 && player2.flags[actors2[i].triggerX] == 1)) {
                    if (actors2[i].fadeOut == 1) {
                        setInkColor(0, 0, 0);
                        fillRect(0,0,screenWidth, screenHeight);
                    }
                    loadStage(i);
                    return;
                } else if (actors2[i].triggerType == TRIGGER_NEAR && actors2[i].minProgress <= player2.progress && isSlotFree(actors2[i].minProgress)) {
                    int blocked = 0;
                    // A near trigger also needs every flag below its own flagId to be set, and the
                    // player must stand exactly on its coordinates.
                    for (int k = 0; k < actors2[i].flagId; k++) {
                        if (player2.flags[k] == 0) {
                            blocked = 1;
                            break;
                        }
                    }
                    if (blocked == 0 && actors2[i].triggerX > 0 && actors2[i].triggerY > 0 && actors2[i].triggerX == player2.mapX && actors2[i].triggerY == player2.mapY) {
                        if (actors2[i].fadeOut == 1) {
                            setInkColor(0, 0, 0);
                            fillRect(0,0,screenWidth, screenHeight);
                        }
                        loadStage(i);
                        return;
                    }
                }
            }
        }
        // With no event triggered, control returns to screen 22.
        screenId = 22;
        onMenuChanged(DIRECTION_DOWN, true);
    }

    void loadStage(int index) {
        actorIndex = (short) index;
        byte[] bytes = readResource("script.lst");
        for (int i = 0; i < actors2[actorIndex].scriptLength; i++) {
            // Script and event records are 28 bytes each, starting at record (start + i). scripts
            // holds 64 records, which bounds scriptLength.
            int offset = actors2[actorIndex].scriptStart * 28 + i * 28;
            scripts[i] = readAnimData(bytes, offset);
        }
        if (actors2[actorIndex].eventLength > 0) {
            byte[] eventBytes = readResource("event.cfg");
            for (int i = 0; i < actors2[actorIndex].eventLength; i++) {
                AnimData event = readAnimData(eventBytes, actors2[actorIndex].eventStart * 28 + 28 * i);
                if (event.eventType == 1) {
                    int actorSlot = findItem(event.history[0]);
                    if (actorSlot >= 0) {
                        actors[actorSlot].alive = (short) STATE_READY;
                    }
                } else if (event.eventType == 2) {
                    int actorSlot = findItem(event.history[0]);
                    // Spawns the actor at the next free index when it is absent. Its image comes
                    // from the id minus 1000 and is loaded only once per slot.
                    if (actorSlot < 0) {
                        actorSlot = actorCount;
                        actors[actorSlot].posX = event.history[0];
                        actors[actorSlot].alive = (short) HERO_ACTION_WALK;
                        actors[actorSlot].animFrame = 0;
                        if (npcImages[actorSlot] == null) {
                            npcImages[actorSlot] = loadImage("Npc", actors[actorSlot].posX - 1000);
                        }
                        actorCount++;
                    }
                    actors[actorSlot].dirX = event.history[1];
                    actors[actorSlot].dirY = event.history[2];
                    actors[actorSlot].facing = event.history[3];
                } else if (event.eventType == 3) {
                    onMenuChanged(event.history[0], true);
                }
            }
        }
        // Any hero action beyond walking is reset to walk at frame 0 before the script runs.
        if (player2.action > HERO_ACTION_WALK) {
            player2.action = HERO_ACTION_WALK;
            player2.actionFrame = 0;
        }
        scriptPos = 0;
        scriptEnd = actors2[actorIndex].scriptLength;
        paused = false;
        paused2 = false;
        screenId = 42;
    }
}
