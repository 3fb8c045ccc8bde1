import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable{

	byte iconCapacity = 32;

	int cellCount = 341;

	// first id of the luxury goods in itemTable
	int luxuryBase = 180;

	public static final byte MODE_HERO = 8;

	public static final byte MODE_MENU2 = 20;

	public static final byte STATE_MENU = 33;

	public static final byte MODE_HELP = 52;

	byte DIR_UP2 =0 ,DIR_DOWN2=3 ,
			PHASE_NONE=0,HERO_ACTION_WALK=2,DIR_DOWN=1,
			KIND_LIGHT = 1,KIND_BOSS=9,ITEM_TYPE_POTION=10,KIND_WARRIOR=1,KIND_TANK=10,rangeLimit=5,KIND_Q=17,ACTION_ESCAPE = 32;

	Player player2=new Player();

	Actor player=new Actor();

	HighScores player3 = new HighScores();

	SaveInfo[] panels = new SaveInfo[4];

	int frame;

	int shopCursor;

	int choiceCount;

	int lineCount;

	String[] labels2 = new String[16];

	String[] infoLines = new String[8];

	Image bgImage;

	Image[] effectImages2 = new Image[14];

	int state2;

	boolean paused;

	Image[] itemImages = new Image[20];

	Image[] levelImages = new Image[8];

	Image petImage;

	int dayNumber;

	int stage;

	int[] itemOrder = new int[256];

	int[] actionTargets = new int[256];

	short cardCount;

	short actionType = 0;

	short savedCount;

	short filterValue = 0;

	byte[] customerData = new byte[24];

	Settings battleStats = new Settings();

	Cell[] cells3 = new Cell[9];

	ShopItem[] itemTable = new ShopItem[itemCount];

	Image[] buttonImages = new Image[10];

	int[] costTable = new int[] {2,8,14,5,2,2,2};

	Image image;

	Image image2;

	int animTick;

	int writeOffset;

	class Entry {

		short id;

		short type;

		short value;

		short count;

		short[] values = new short[10];

	}

    class Record {

    	 short kind;

    	 short area;

    	 short agility;

    	 short defChange;

    	 short offChange;

    	 short height;

    	 short critRate;

    	 short cost;

    	 short animSpeed;

    }

    class Cell2{

         short row;

         short endFrame;

         short count;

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

		/**
		 * Zeroes every field; each array has length 2.
		 */
		public void reset() {

			apples = 0;

			caseBranches = 0;

			attack = 0;

			action = 0;

			agility = 0;

			doBranches = 0;

			difficulty = 0;

			ammo = 0;

			cooldown = 0;

			flag = 0;

			berries = 0;

			for (int i = 0; i < slotA.length; i++) {

				slotA[i] = 0;

				slotB[i] = 0;

				charBranches[i] = 0;

				dirtyFlags[i] = 0;

			}

		}

	}

    class Settings {

    	//dat表

    	short animFrames;

    	short buyCount;

    	short baseExp;

    	short energy;

    	short acc;

    	short rank;

    	short bonusRate;

    	short bonus;

    	short baseDelay;

    	short color;

    	short limit;

    	short address;

    }

	void showItemInfo(int slot) {

		if (slot < 0)
			return;

		infoLines[3] = "";

		// Ids are split by range. 0-49 take text entry 26 + category, 50-179 take their own entry
		// and 180-323 build bonus lines.
		if (slot >= 0 && slot < 50) {

			wrapOptionLines(26 + itemTable[slot].category);

		} else if (slot >= 50 && slot < 180) {

			wrapOptionLines(slot);

			// Ids 171-175 are the same range loadSlot treats as pets.
			if (slot >= 171 && slot <= 175) {

				infoLines[3] = "[宠物]";

			}

		} else if (slot >= 180 && slot < 324) {

			infoLines[0] = "";

			// Only positive bonuses are listed, always in the order 活, 名, 人. The chain covers
			// every combination.
			if (itemTable[slot].attackBonus > 0 && itemTable[slot].defenseBonus > 0 && itemTable[slot].luckBonus > 0) {

				infoLines[0] = "活+" + itemTable[slot].attackBonus + ",名+" + itemTable[slot].defenseBonus + ",人+"
						+ itemTable[slot].luckBonus;

			} else if (itemTable[slot].attackBonus > 0 && itemTable[slot].defenseBonus > 0) {

				infoLines[0] = "活+" + itemTable[slot].attackBonus + ",名+" + itemTable[slot].defenseBonus;

			} else if (itemTable[slot].attackBonus > 0 && itemTable[slot].luckBonus > 0) {

				infoLines[0] = "活+" + itemTable[slot].attackBonus + ",人+" + itemTable[slot].luckBonus;

			} else if (itemTable[slot].defenseBonus > 0 && itemTable[slot].luckBonus > 0) {

				infoLines[0] = "名+" + itemTable[slot].defenseBonus + ",人+" + itemTable[slot].luckBonus;

			} else if (itemTable[slot].attackBonus > 0) {

				infoLines[0] = "活+" + itemTable[slot].attackBonus;

			} else if (itemTable[slot].defenseBonus > 0) {

				infoLines[0] = "名+" + itemTable[slot].defenseBonus;

			} else if (itemTable[slot].luckBonus > 0) {

				infoLines[0] = "人+" + itemTable[slot].luckBonus;

			}

			infoLines[1] = "";

			// Only keepType 0, 1 and 2 are matched; any other value shows the 魅 label.
			if (itemTable[slot].keepType == 0) {

				infoLines[1] = "保管时：体+" + itemTable[slot].keepValue;

			} else if (itemTable[slot].keepType == 1) {

				infoLines[1] = "保管时：智+" + itemTable[slot].keepValue;

			} else if (itemTable[slot].keepType == 2) {

				infoLines[1] = "保管时：耐+" + itemTable[slot].keepValue;

			} else {

				infoLines[1] = "保管时：魅+" + itemTable[slot].keepValue;

			}

			infoLines[3] = "";
			if (itemTable[slot].category == 1) {

				infoLines[3] = "[衣]";

			}
			if (itemTable[slot].category == 2) {

				infoLines[3] = "[包]";

			}
			if (itemTable[slot].category == 3) {

				infoLines[3] = "[鞋]";

			}

			choiceCount = 2;

		}

		infoLines[2] = "";

		// This runs for every range, so slot must be below the itemTable length.
		infoLines[2] = itemTable[slot].description;

	}

	void wrapText(String string, int width) {

		lineCount = 0;

		try {

			int w = width;
			int off = 0;

			String str = string;

			// This is a greedy wrap. It cuts before the first prefix whose width reaches width, so
			// each stored line stays narrower than it. labels2 holds 16 lines; more throws, and
			// the catch leaves lineCount at the lines stored so far.
			while ((Font.getDefaultFont().stringWidth(str)) > w) {

				int len = str.length();

				for (int index = 1; index <= len; index++) {

					if (Font.getDefaultFont().substringWidth(str, off, index) >= w) {

						labels2[lineCount] = str.substring(0, index - 1);
						lineCount++;

						str = str.substring(index - 1, len);

						break;
					}

				}
			}

			labels2[lineCount] = str;
			lineCount++;

			str = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void loadDialog(int id, int width) {

		byte[] temp = new byte[256];

		try {
			byte[] data = readResource("script.res");

			// each entry of the index: 4-byte offset followed by a 2-byte length
			int start = readInt(data, id * 6);

			// Each index entry is 6 bytes, so id 3 reads its offset at byte 18 and its length at
			// byte 22.
			int len = readShort(data, id * 6 + 4);

			byte[] temp2 = new byte[len];

			// Entry 0 alone starts one byte later. After trim it also loses its first two
			// characters and its last one.
			if (id == 0)
				start++;

			System.arraycopy(data, start, temp2, 0, temp2.length);

			lineCount = 0;

			String str5 = new String(temp2, "UTF-8").trim();

			System.out.println("dialogId=="+id);

			if(id == 0)
			     str5=str5.substring(2, str5.length()-1);

			int w = width;
			int off = 0;

			String str = str5;

			while ((Font.getDefaultFont().stringWidth(str)) > w) {

				int len2 = str.length();

				for (int index = 1; index <= len2; index++) {

					if (Font.getDefaultFont().substringWidth(str, off, index) >= w) {

						labels2[lineCount] = str.substring(0, index - 1);
						lineCount++;

						str = str.substring(index - 1, len2);

						break;
					}

				}
			}

			labels2[lineCount] = str;
			lineCount++;

			str = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Image[] loadImages(String name, Image[] list) {

		int n;

		if (list == effectImages2) {

			// The effect list loads only costTable[stage] images, so stage 1 loads 8. stage must
			// be 0-6.
			n = costTable[stage];

		} else {

			n = list.length;

		}

		for (int i = 0; i < n; ++i) {

			if ((name.equals("GI") && i == 4) || (name.equals("PopMenu") && i == 1))
				; // these images are not loaded

			else {

				try {
					// Images already loaded are kept. A failed load leaves null and the loop goes
					// on.
					if (list[i] == null) {

						list[i] = Image.createImage("/image/" + name + "/" + i + ".png");

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return list;
	}

	Image loadImage(String string, int i) {

		Image ib = null;

		try {

			ib = Image.createImage("/image/" + string + "/" + i + ".png");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ib;
	}

	void loadItemImages() {

		for (int i = 0; i < 20; i++) {

			int itemType = 0;

			for (itemType = 0; itemType < cardCount; itemType++) {

				// Each image sheet serves 15 image groups, so group 37 uses sheet 2. Only sheets
				// needed by itemOrder[0..cardCount) are loaded.
				if (itemTable[itemOrder[itemType]].imageGroup / 15 == i)
					break;

			}

			if (itemType < cardCount && itemImages[i] == null) {

				try {
					itemImages[i] = Image.createImage("/image/item/" + i + ".png");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	void loadOwnedItemImages() {

		for (int i = 0; i < 20; i++) {

			if (itemImages[i] == null && hasItemInCategory(i)) {

				try {
					itemImages[i] = Image.createImage("/image/item/" + i + ".png");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * Looks in slots, the four equipped entries (0 means empty), ownedIds and luxury counts.
	 * Returns true at the first item whose sheet matches.
	 */
	boolean hasItemInCategory(int category) {

		for (int i = 0; i < player2.cardTotal; i++) {

			int itemId = player2.slots[i].endFrame;

			if (itemTable[itemId].imageGroup / 15 == category) {

				return true;

			}

		}

		for (int i = 0; i < 4; i++) {

			int itemId = player2.equipped[i].agility;

			if (itemId > 0 && itemTable[itemId].imageGroup / 15 == category) {

				return true;

			}

		}

		for (int i = 0; i < player2.ownedCount; i++) {

			int itemId = player2.ownedIds[i];

			if (itemTable[itemId].imageGroup / 15 == category) {

				return true;

			}

		}

		for (int i = 0; i < 0 + 135; i++) {

			// 135 counters cover ids luxuryBase through luxuryBase + 134.
			if (player2.counts[i] > 0 && itemTable[luxuryBase + i].imageGroup / 15 == category) {

				return true;

			}

		}

		return false;

	}

	void clearItemImages() {

		for (int i = 0; i < 20; i++) {

			itemImages[i] = null;

		}

	}

	void removeItems(int itemId, int amount) {

		while (amount > 0) {

			int j;

			// The scan runs from the last slot down, so shifting later slots left never moves an
			// unscanned slot. The loop has no break, so j always ends at -1 and the outer while
			// makes only one pass. Any amount beyond what is held is dropped.
			for (j = player2.cardTotal - 1; j >= 0; j--) {

				if (player2.slots[j].endFrame == itemId) {

					if (amount >= player2.slots[j].eventCount) {

						amount -= player2.slots[j].eventCount;

						for (int k = j; k < player2.cardTotal - 1; k++) {

							player2.slots[k].endFrame = player2.slots[k + 1].endFrame;

							player2.slots[k].eventCount = player2.slots[k + 1].eventCount;

						}

						player2.slots[player2.cardTotal - 1].endFrame = -1;

						player2.slots[player2.cardTotal - 1].eventCount = 0;

						player2.cardTotal--;

					} else {

						// Only part of this stack is taken. amount becomes 0, and the rest of the
						// scan changes nothing.
						player2.slots[j].eventCount -= amount;

						amount = 0;

					}

				}

			}

			if (j < 0) {

				break;

			}

		}

	}

	int countItem(int itemId) {

		int amount = 0;

		// Ids 50-159 are unique, so they count as 0 or 1. Other ids add up their stack sizes.
		if (itemId >= 50 && itemId < 50 + 110) {

			for (int i = 0; i < player2.ownedCount; i++) {

				if (player2.ownedIds[i] == itemId) {

					amount = 1;

					break;

				}

			}

		} else {

			for (int i = 0; i < player2.cardTotal; i++) {

				if (player2.slots[i].endFrame == itemId) {

					amount += player2.slots[i].eventCount;

				}

			}

			if (itemId >= luxuryBase) {

				// A luxury counter of exactly 1 adds one more to the stacks.
				if(player2.counts[itemId - luxuryBase] == 1)
				   amount++;

			}

		}

		return amount;

	}

	/**
	 * The index points into ownedIds for ids 50-159 and into slots otherwise. The caller must know
	 * which array it refers to. Returns -1 when nothing matches.
	 */
	int findItemSlot(int itemId) {

		if (itemId >= 50 && itemId < 50 + 110) {

			for (int i = 0; i < player2.ownedCount; i++) {

				if (player2.ownedIds[i] == itemId) {

					return i;

				}

			}

		} else {

			for (int i = 0; i < player2.cardTotal; i++) {

				if (player2.slots[i].endFrame == itemId) {

					return i;

				}

			}

		}

		return -1;

	}

	void filterByKind(int category) {

		cardCount = 0;

		for (int i = 0; i < player2.cardTotal; i++) {

			if (player2.slots[i].endFrame >= 171
					&& itemTable[player2.slots[i].endFrame].category == category) {

				itemOrder[cardCount] = player2.slots[i].endFrame;

				actionTargets[cardCount] = i;

				cardCount++;

			}

		}

	}

	void filterByMode() {

		cardCount = 0;

		// A filterValue of 0 or below turns off the category filter. Type 0 lists ids 50-159 in
		// the zone. Type 1 lists ids i * 5 + zone, so zone 2 gives 2, 7, ... 42. Type 2 lists ids
		// luxuryBase + 3 to luxuryBase + 62. Type 3 lists ids 160-169.
		if (actionType == 0) {

			for (int i = 0; i < 0 + 110; i++) {

				if (player2.zone == itemTable[50 + i].zone
						&& (filterValue <= 0 || itemTable[50 + i].category == filterValue)) {

					itemOrder[cardCount] = 50 + i;

					cardCount++;

				}

			}

		} else if (actionType == 1) {

			for (int i = 0; i < 0 + 9; i++) {

				if ((filterValue <= 0 || filterValue == itemTable[i * 5 + player2.zone].category)) {

					itemOrder[cardCount] = i * 5 + player2.zone;

					cardCount++;

				}

			}

		} else if (actionType == 2) {

			for (int i = 0; i < 60; i++) {

				if ((filterValue <= 0 || itemTable[luxuryBase + i + 3].category == filterValue)
						&& itemTable[luxuryBase + i + 3].zone == player2.zone) {

					itemOrder[cardCount] = luxuryBase + i + 3;

					cardCount++;

				}

			}

		} else if (actionType == 3) {

			for (int i = 0; i < 0 + 10; i++) {

				if (itemTable[50 + 110 + i].zone == player2.zone) {

					itemOrder[cardCount] = 50 + 110 + i;

					cardCount++;

				}

			}

		}

	}

	void filterAll() {

		cardCount = 0;

		// These are held-item counterparts of filterByMode. actionTargets keeps the ownedIds index
		// for type 0 and the slots index for the other types.
		if (actionType == 0) {

			for (int i = 0; i < 0 + 110; i++) {

				if (filterValue <= 0 || itemTable[50 + i].category == filterValue) {

					int idx = findItemSlot(50 + i);

					if (idx >= 0) {

						itemOrder[cardCount] = 50 + i;

						actionTargets[cardCount] = idx;

						cardCount++;

					}

				}

			}

		} else if (actionType == 1) {

			for (int i = 0; i < player2.cardTotal; i++) {

				// Below 45 with id % 5 == zone matches the ids filterByMode lists for type 1.
				if (player2.slots[i].endFrame < 45
						&& player2.slots[i].endFrame % 5 == player2.zone
						&& (filterValue <= 0 || filterValue == itemTable[player2.slots[i].endFrame].category)) {

					itemOrder[cardCount] = player2.slots[i].endFrame;

					actionTargets[cardCount] = i;

					cardCount++;

				}

			}

		} else if (actionType == 2) {

			for (int i = 0; i < player2.cardTotal; i++) {

				if (player2.slots[i].endFrame >= luxuryBase
						&& (filterValue <= 0 || filterValue == itemTable[player2.slots[i].endFrame].category)) {

					itemOrder[cardCount] = player2.slots[i].endFrame;

					actionTargets[cardCount] = i;

					cardCount++;

				}

			}

		} else if (actionType == 3) {

			for (int i = 0; i < player2.cardTotal; i++) {

				if (player2.slots[i].endFrame >= 50 + 110 && player2.slots[i].endFrame < 50 + 110 + 10) {

					itemOrder[cardCount] = player2.slots[i].endFrame;

					actionTargets[cardCount] = i;

					cardCount++;

				}

			}

		} else if (actionType == 4) {

			for (int i = 0; i < player2.cardTotal; i++) {

				itemOrder[cardCount] = player2.slots[i].endFrame;

				actionTargets[cardCount] = i;

				cardCount++;

			}

		}

	}

	void loadCustomer() {

		byte[] data = readResource("param.dat");

		// param.dat has 25 records of 24 bytes per stage, so stage 1, day 3 reads at (25 + 3) * 24
		// = 672. customer.dat is indexed by day only.
		battleStats = readTileInfo(data, (stage * 25 + dayNumber) * 24);

		data = readResource("customer.dat");

		for (int i = 0; i < customerData.length; i++) {

			customerData[i] = data[dayNumber * 24 + i];

		}

	}

	void loadConfig() {

		boolean fl = false;
		RecordStore rs = null;
		byte[] b = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		int[] data = new int[34];

		try {

			rs = RecordStore.openRecordStore("luxury.cfg", true);

			if (rs.getNumRecords() > 0) {

				b = rs.getRecord(1);

				bais = new ByteArrayInputStream(b);

				dis = new DataInputStream(bais);

				b = new byte[dis.available()];

				dis.read(b, 0, dis.available());

				// The record is 34 big-endian ints (136 bytes), in the order saveConfig writes
				// them. A shorter record throws before any field is assigned, and the catch drops
				// the error silently.
				for (int i = 0; i < 34; i++) {

					byte[] b2 = new byte[4];
					System.arraycopy(b, i * 4, b2, 0, 4);

					int x = bytesToInt(b2);

					data[i] = x;

				}

				player3.gold = data[0];

				player3.lives = data[1];

				player3.hp = data[2];

				player3.mp = data[3];

				player3.xp = data[4];

				player3.stage2 = data[5];

				for (int i = 0; i < 7; i++) {

					player3.unlocks[i] = data[6 + i];

				}

				for (int i = 0; i < 21; i++) {

					player3.flags[i] = data[13 + i];

				}

				dis.close();

				bais.close();

				rs.closeRecordStore();

			}
			else {
				// On first run only these fields get defaults; mp, unlocks and flags keep their
				// current values. The save creates record 1 so the next launch reads it back.
				player3.gold = 4;

				player3.lives = 1;

				player3.hp = 50;

				player3.stage2 = 0;

				player3.xp = 0;

				saveConfig();
				fl = true;
			}

			int len = 0;

			len = measureText("开发者林晓雨");

			frame = (len / 10);

			len = measureText(" !?.05OK  ");

			shopCursor = (int) (len / 10);

		} catch (Exception e) {
		}

	}

    public byte[] intToBytes(int value) {

        byte[] src = new byte[4];
        // The most significant byte goes first, so 300 becomes {0, 0, 1, 44}.
        src[0] = (byte) ((value>>24) & 0xFF);
        src[1] = (byte) ((value>>16) & 0xFF);
        src[2] = (byte) ((value>>8)  & 0xFF);
        src[3] = (byte) ((value)     & 0xFF);
        return src;

    }

    public int bytesToInt(byte[] src) {

        int value=0;
        // This is big-endian, the inverse of intToBytes. The masks cancel the sign extension of
        // each byte, so {0, 0, 1, 44} gives 300.
        value = ((src[0]  << 24)&0xFF000000)
               |((src[1]  << 16)&0x00FF0000)
               |((src[2]  << 8) &0x0000FF00)
               |((src[3]        &0x000000FF));
        return value;

     }

	void saveConfig() {

		// This order is the record layout. 0-5 are scalars, 6-12 are unlocks[0..6] and 13-33 are
		// flags[0..20]. loadConfig must map the same indices.
		int[] data = new int[] { player3.gold, player3.lives, player3.hp, player3.mp, player3.xp, player3.stage2,
				player3.unlocks[0], player3.unlocks[1], player3.unlocks[2], player3.unlocks[3], player3.unlocks[4],
				player3.unlocks[5], player3.unlocks[6], player3.flags[0], player3.flags[1], player3.flags[2],
				player3.flags[3], player3.flags[4], player3.flags[5], player3.flags[6], player3.flags[7],
				player3.flags[8], player3.flags[9], player3.flags[10], player3.flags[11], player3.flags[12],
				player3.flags[13], player3.flags[14], player3.flags[15], player3.flags[16], player3.flags[17],
				player3.flags[18], player3.flags[19], player3.flags[20] };

		RecordStore rs = null;

		byte[] b = null;

		byte[] b2 = null;

		try {

			rs = RecordStore.openRecordStore("luxury.cfg", true);

			b = new byte[34 * 4];

			for (int i = 0; i < 34; i++) {

				b2 = new byte[4];

				System.arraycopy(intToBytes(data[i]), 0, b, i * 4, 4);
			}

			// Record 1 is the first record added to a fresh store. Later saves overwrite it
			// instead of appending.
			if (rs.getNumRecords() > 0) {

				rs.setRecord(1, b, 0, b.length);

			} else {

				rs.addRecord(b, 0, b.length);

			}

			rs.closeRecordStore();

		} catch (Exception e) {
		}

	}

	void loadSaves() {

		Player p2 = new Player();

		savedCount = 0;

		// There are three slots, luxury0.sav to luxury2.sav. panels[i] must already exist. An
		// empty store sets owner 0 to mark the slot free, and a failing slot is skipped silently.
		for (int i = 0; i < 3; i++) {

			try {

				byte[] b = null;

				ByteArrayInputStream bais = null;

				DataInputStream dis = null;

				RecordStore rs = null;

				rs = RecordStore.openRecordStore("luxury" + i + ".sav", true);

				if (rs.getNumRecords() > 0) {

					b = rs.getRecord(1);

					bais = new ByteArrayInputStream(b);

					dis = new DataInputStream(bais);

					b = new byte[dis.available()];

					dis.read(b, 0, dis.available());

					p2 = readSaveData(b);

					panels[i].owner = p2.heroId;
					panels[i].zone = p2.zone;
					panels[i].level = p2.level;
					panels[i].slot = p2.slotB;
					panels[i].hero = p2.hero;
					panels[i].branch = p2.branch;

					savedCount++;

					dis.close();

					bais.close();

					rs.closeRecordStore();

				} else {

					panels[i].owner = 0;

				}

			} catch (Exception e) {
			}

		}

	}

	void loadSlot(int slot) {

		String name = "luxury" + slot + ".sav";

		byte[] b = null;

		ByteArrayInputStream bais = null;

		DataInputStream dis = null;

		RecordStore rs = null;

		try {

			rs = RecordStore.openRecordStore(name, true);

			if (rs.getNumRecords() > 0) {

				b = rs.getRecord(1);

				bais = new ByteArrayInputStream(b);

				dis = new DataInputStream(bais);

				b = new byte[dis.available()];

				dis.read(b, 0, dis.available());

				player2 = readSaveData(b);

				// Equipped slot 3 holding id 171-175 means a pet, with image and posX 0-4.
				if (player2.equipped[3].agility >= 171
						&& player2.equipped[3].agility <= 171 + 4) {

					petImage = loadImage("Pet", player2.equipped[3].agility - 171);

					player.alive = HERO_ACTION_WALK;

					player.dir = (short) player2.facing;

					player.bonus = 0;

					player.posX = (short) (player2.equipped[3].agility - 171);

					player.dirY = (short) player2.rowY;

					// Facing DIR_UP2 or DIR_DOWN2 puts the pet 20 below the hero's x; any other
					// facing puts it 20 above.
					if (player2.facing == DIR_UP2 || player2.facing == DIR_DOWN2) {

						player.dirX = (short) (player2.rowX - 20);

					} else {

						player.dirX = (short) (player2.rowX + 20);
					}

				} else {

					player.alive = PHASE_NONE;

				}

				dis.close();

				bais.close();

				rs.closeRecordStore();

			}

		} catch (Exception e) {
		}

	}

	void saveSlot(int slot) {

		String name = "luxury" + slot + ".sav";

		RecordStore rs = null;

		try {

			rs = RecordStore.openRecordStore(name, true);

			byte[] buffer = new byte[5303];
			writeOffset = 0;

			byte[] bs = serializeSave(player2);

			if (rs.getNumRecords() > 0) {

				rs.setRecord(1, bs, 0, bs.length);

			} else {

				rs.addRecord(bs, 0, bs.length);

			}

			rs.closeRecordStore();

		} catch (Exception e) {
		}

	}

    int max(int a, int b) {
		if (a > b) {
			return a;
		}
		return b;
	}

    int min(int a, int b) {
		if (a > b) {
			return b;
		}
		return a;
	}

    // approximate distance between two points
    int manhattanDistance(int x1, int y1, int x2, int y2) {

		int dx = absValue(x2 - x1);

		int dy = absValue(y2 - y1);

		int mi;

		if (dx > dy) {

			mi = dy;

		} else {

			mi = dx;

		}

		// Scales the smaller leg by about 5/8 (1/2 + 1/4 - 1/8) instead of adding it in full. For
		// dx = 8, dy = 8 that gives 16 - 4 - 2 + 1 = 11, against 16 for the plain sum.
		return dx + dy - mi / 2 - mi / 4 + mi / 8;

	}

    int findTableIndex(int value) {

        for (int i = 0; i < 89; i++) {

            // Returns the first i with growthTable[i] <= value < growthTable[i + 1]. It reads up
            // to growthTable[89]. A value outside every bracket, including one below
            // growthTable[0], returns 90.
            if (value >= growthTable[i] && value < growthTable[i + 1]) {

                return i;

            }

        }

        return 90;

    }

}
