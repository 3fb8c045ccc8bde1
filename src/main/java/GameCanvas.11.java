import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏画布
class GameCanvas extends Canvas implements Runnable {

	Graphics g;

	byte textOffset = 35; //静态文字偏移
	int profileTextBase = 200; //属性文字的起始偏移
	int IMAGE_CAPACITY = 356; //地图物件图数量
	int cellCount2 = 1024;
	byte ICON_CAPACITY = 32; //引物数量
	int questCount = 341;
	int itemTypeCount = 312;
	int tileBufferSize = tileScale * 20 * 24;
	public static final byte MODE_MENU = 33; //标题菜单模式
	byte STATE_READY = 1;
	byte STATE_ACT = 2;
	byte STATE_EQUIP = 6;
	byte STATE_EMPTY = 0;
	byte STATE_WAIT = 3;
	byte STATE_DONE = 5;
	byte STATE_EVENT = 18;
	byte STATE_MENU = 33;
	String[] cityNames = { "上海", "东京", "纽约", "米兰", "巴黎" };
	Player player = new Player(); //玩家状态
	/**
	 * Field initializers run in order, so the count fields must stay above the arrays sized from
	 * them, or those arrays get length 0.
	 */
	Quest[] quests = new Quest[questCount];
	long lastTick;
	boolean effectActive;
	boolean effectLoop;
	int effectType;
	KeyState KeyState = new KeyState();
	Stats[] panels = new Stats[4];
	int screenWidth;
	int screenHeight;
	int viewY;
	int lineCount;
	int messageLineCount;
	String[] wrappedLines = new String[16]; //折行后的文字
	String[] extraLines = new String[16];
	String[] profileTexts = new String[72];
	String[] messageLines = new String[8];
	Image titleImage;
	Image frameImage;
	Image[] spriteSheet = new Image[26];
	Image[] statusImages = new Image[14];
	Image[] iconImages = new Image[11];
	Image[] barImages = new Image[12];
	Image[] effectImages = new Image[48];
	Image[] menuImages = new Image[37];
	String mapName; //地图名
	byte[] mapLayerA;
	byte[] mapLayerB;
	int mapWidthPx; //地图宽(像素)
	int mapHeightPx; //地图高(像素)
	short mapCols; //地图列数
	short mapHeight; //地图行数
	short cellRecordCount;
	short actorCount; //NPC数量
	short triggerCount; //触发数量
	Cell[] cells = new Cell[cellCount2];
	Actor[] actors = new Actor[ICON_CAPACITY];
	Record[] triggers = new Record[triggerSlots];
	int eventCount; //事件数量
	int eventIndex; //当前事件NO.
	int scriptPos; //脚本指针
	int scriptEnd; //脚本结束指针
	boolean paused;
	Counter[] actors2 = new Counter[16];
	Scene[] scripts = new Scene[64];
	Image tileSheet; //地图标题图
	Image[] imageCache = new Image[IMAGE_CAPACITY]; //地图物件图
	Image[] npcImages = new Image[ICON_CAPACITY]; //引物图像
	Image petImage;
	Image backgroundImage;
	Image backgroundImage2;
	int profilePage;
	int[] itemOrder = new int[256];
	Item[] items = new Item[itemTypeCount];
	int cursor;
	Image[] digitImages = new Image[10];
	Item effectItem;
	Image heroImage;
	ItemFlags itemFlags;

	class Stats {
		int cellX;
		int cellY;
		int cellWidth;
		int amountDone;
		int cellIndex;
		int cellFlag;
	}

	class Record {
		short id;
		short x;
		short y;
		short width;
		short height;
		short destMap;
		short destX;
		short destY;
		short destDir;
	}

	class Cell2 {
		short col;
		short row;
		short count;
	}

	class Cell {
		short cellTileId;
		short cellFlags;
		short cellType;
		short cellX;
		short cellY;
		short cellMetaA;
		short cellMetaB;
		short base;
		short cellMetaD;
	}

	void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	void drawRectOutline(int x, int y, int width, int height) {
		// Graphics.drawRect already covers width+1 by height+1 pixels, so this outline covers
		// width+2 by height+2.
		g.drawRect(x, y, width + 1, height + 1);
	}

	//半透明黑色矩形
	void fillTranslucentRect(int x, int y, int width, int height, int alpha) {
		// Only the low 8 bits of alpha survive the shift, and the RGB part is black; alpha 128
		// gives 0x80000000, half-transparent black.
		fillColorRect(g, alpha << 24 | 0, x, y, width, height);
	}

	public void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
		// A fresh width*height buffer is allocated on every call; drawRGB with processAlpha true
		// blends it using each pixel's alpha byte.
		int[] pixels = new int[width * height];
		for (int n = 0; n < pixels.length; n++) {
			pixels[n] = color;
		}
		graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

	void drawImage(Image image, int x, int y) {
		g.drawImage(image, x, y, 0);
	}

	//超出屏幕左上方的部分裁掉后再画
	void drawImageClipped(Image image, int x, int y) {
		try {
			int width = image.getWidth();
			int height = image.getHeight();
			int srcX = 0;
			int srcY = 0;
			int clipWidth = width;
			int clipHeight = height;
			// When the image starts left of the screen, the part that is off screen is skipped.
			// For x = -10 and a 40 px image, srcX is 10, the clip is 30 wide, and drawing starts
			// at -10.
			if (x < 0) {
				srcX += abs(x);
				// Returns only once the offset passes the image width; an offset equal to the
				// width still runs, with a zero-width clip.
				if (srcX > width) {
					return;
				}
				clipWidth += x;
				x = 0;
			}
			if (y < 0) {
				srcY += abs(y);
				if (srcY > height) {
					return;
				}
				clipHeight += y;
				y = 0;
			}
			g.setClip(x, y, clipWidth, clipHeight);
			g.drawImage(image, x - srcX, y - srcY, 0);
			// Every helper restores the full-screen clip, and later drawing relies on that.
			g.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("img==").append(image).toString());
		}
	}

	void drawImageOnScreen(Image image, int x, int y, int mode) {
		int width = image.getWidth();
		int height = image.getHeight();
		int srcX = 0;
		int srcY = 0;
		int clipWidth = width;
		int clipHeight = height;
		if (x < 0) {
			srcX += abs(x);
			if (srcX > width) {
				return;
			}
			int visibleWidth = clipWidth + x;
			x = 0;
		}
		if (y < 0) {
			srcY += abs(y);
			if (srcY > height) {
				return;
			}
			int visibleHeight = clipHeight + y;
			y = 0;
		}
		// The clip uses the full image size, not the visible part.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	void drawImagePart(int x, int y, Image image, int srcX, int srcY, int width, int height) {
		try {
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			if (x < 0) {
				srcX += abs(x);
				if (srcX > imageWidth) {
					return;
				}
				width += x;
				x = 0;
			}
			if (y < 0) {
				srcY += abs(y);
				if (srcY > imageHeight) {
					return;
				}
				height += y;
				y = 0;
			}
			// The size is clamped to the image after the off-screen offset has been taken away.
			if (width > imageWidth) {
				width = imageWidth;
			}
			if (height > imageHeight) {
				height = imageHeight;
			}
			g.setClip(x, y, width, height);
			g.drawImage(image, x - srcX, y - srcY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("img==").append(image).toString());
		}
	}

	void drawImageArea(int x, int y, Image image, int srcX, int srcY, int width, int height, int mode) {
		int requestedWidth = width;
		int requestedHeight = height;
		if (image == null) {
			return;
		}
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// Returns early when the target lies wholly off screen or the source origin lies outside
		// the image.
		if (x > screenWidth - 1) {
			return;
		}
		if (x + width < 1) {
			return;
		}
		if (y > screenHeight - 1) {
			return;
		}
		if (y + height < 1) {
			return;
		}
		if (srcX > imageWidth - 1) {
			return;
		}
		if (srcY > imageHeight - 1) {
			return;
		}
		if (requestedWidth > imageWidth) {
			int clampedWidth = imageWidth;
		}
		if (requestedHeight > imageHeight) {
			int clampedHeight = imageHeight;
		}
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	void drawImageFlipped(Image image, int x, int y, int mirror, int rotation, int extraX, int extraY) {
		int width = image.getWidth();
		int height = image.getHeight();
		int drawX;
		int srcX;
		int drawWidth;
		// Only the left edge is trimmed here; extraX and extraY are passed on unchanged.
		if (x < 0) {
			drawX = 0;
			srcX = -x;
			drawWidth = width + x;
		} else {
			drawX = x;
			srcX = 0;
			drawWidth = width;
		}
		drawRegionTransformed(drawX, y, image, srcX, 0, drawWidth, height, mirror, rotation, extraX, extraY);
	}

	//mirror:1水平翻转 2垂直翻转 3旋转180; rotation:0~3 每次旋转90度
	void drawRegionTransformed(int x, int y, Image image, int srcX, int srcY, int width, int height, int mirror,
			int rotation, int extraX, int extraY) {
		if (image == null) {
			return;
		}
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		if (x > screenWidth - 1) {
			return;
		}
		if (x + width < 1) {
			return;
		}
		if (y > screenHeight - 1) {
			return;
		}
		if (y + height < 1) {
			return;
		}
		if (srcX > imageWidth - 1) {
			return;
		}
		if (srcY > imageHeight - 1) {
			return;
		}
		// A negative size is raised to zero, so nothing is drawn.
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}
		if (mirror != 0) {
			g.setClip(x, y, width, height);
			if (mirror == 1) {
				// The transform values are Sprite constants: 2 is TRANS_MIRROR, 1 is
				// TRANS_MIRROR_ROT180 (a vertical flip) and 3 is TRANS_ROT180.
				g.drawRegion(image, srcX, srcY, width, height, 2, x, y, 0);
			} else if (mirror == 2) {
				g.drawRegion(image, srcX, srcY, width, height, 1, x, y, 0);
			} else if (mirror == 3) {
				g.drawRegion(image, srcX, srcY, width, height, 3, x, y, 0);
			}
		} else if (mirror == 0) {
			if (rotation == 0) {
				g.setClip(x, y, width, height);
				g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
			} else if (rotation == 1) {
				// A quarter turn swaps the drawn size, so the clip is height wide and width tall.
				// Value 6 is TRANS_ROT270 and 5 is TRANS_ROT90.
				g.setClip(x, y, height, width);
				g.drawRegion(image, srcX, srcY, width, height, 6, x, y, 0);
			} else if (rotation == 2) {
				g.setClip(x, y, width, height);
				g.drawRegion(image, srcX, srcY, width, height, 3, x, y, 0);
			} else if (rotation == 3) {
				g.setClip(x, y, height, width);
				g.drawRegion(image, srcX, srcY, width, height, 5, x, y, 0);
			}
		}
		// This restores a fixed 240 by 320 clip, not screenWidth by screenHeight.
		g.setClip(0, 0, 240, 320);
	}

	void drawString(String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}

	int stringWidth(String text) {
		return Font.getDefaultFont().stringWidth(text);
	}

	void prepare(int value) {}

	void setOption(int value, boolean flag) {}

	void startEffect(int effectType, boolean effectLoop) {
		// With an amount of zero, any running effect is stopped and no new one starts.
		if (KeyState.amount == 0) {
			stopEffect();
			return;
		}
		//35号特效按1号处理
		if (effectType == 35) {
			effectType = 1;
		}
		// The previous effect is stopped before the new settings are applied to the same
		// effectItem.
		stopEffect();
		this.effectType = effectType;
		effectItem.setType(effectType);
		effectItem.setAmount(KeyState.amount);
		effectItem.setLoop(effectLoop);
		effectActive = true;
		this.effectLoop = effectLoop;
	}

	void refresh() {}

	void stopEffect() {
		effectItem.stop();
		effectActive = false;
	}

	/**
	 * Names are relative to /image/; returns null if loading fails.
	 */
	Image loadImage(String name) {
		Image image = null;
		try {
			if (image == null) {
				image = Image.createImage(new StringBuffer().append("/image/").append(name).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	void releaseImages() {
		for (int n = 0; n < 26; n++) {
			spriteSheet[n] = null;
		}
		for (int n = 0; n < 14; n++) {
			statusImages[n] = null;
		}
		for (int n = 0; n < 11; n++) {
			iconImages[n] = null;
		}
		titleImage = null;
		frameImage = null;
		for (int n = 0; n < 12; n++) {
			barImages[n] = null;
		}
		for (int n = 0; n < 48; n++) {
			effectImages[n] = null;
		}
		for (int n = 0; n < 37; n++) {
			menuImages[n] = null;
		}
		petImage = null;
		backgroundImage = null;
		backgroundImage2 = null;
	}

	void releaseDigitImages() {
		for (int n = 0; n < 10; n++) {
			digitImages[n] = null;
		}
	}

	void releaseImage(Image image) {
		if (image == null) {
			return;
		}
	}

	/**
	 * The buffer is sized from available() and filled with one read call. Any exception, including
	 * a missing resource, returns null.
	 */
	byte[] readResource(String path) {
		byte[] data = null;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			data = new byte[in.available()];
			in.read(data);
			in.close();
		} catch (Exception e) {}
		return data;
	}

	/**
	 * Returns the stream's available() count, or 0 on failure.
	 */
	int resourceSize(String path, int offset) {
		int size = 0;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			size = in.available();
			in.read(new byte[size]);
			in.close();
		} catch (Exception e) {}
		return size;
	}

	//读取当前地图(.smd)及其物件、NPC、触发和事件
	void loadMap() {
		int offset = 0;
		byte[] layerBuffer = new byte[mapCols * mapHeight];
		byte[] layerBuffer2 = new byte[mapCols * mapHeight];
		byte[] usedTiles = new byte[400];
		for (int n = 0; n < cellCount2; n++) {
			cells[n].cellType = 0;
		}
		for (int n = 0; n < ICON_CAPACITY; n++) {
			npcImages[n] = null;
			actors[n].state = 0;
		}
		byte[] data = readResource(new StringBuffer().append(player.mapId).append(".smd").toString());
		int pos = 0;
		// A .smd file holds a short column count and a short row count, then layer A from byte 5,
		// then layer B. After that come a short count with 10-byte cell records, 8-byte actor
		// records and 18-byte trigger records. For a 20x15 map, layer A is bytes 5..304, layer B
		// is 305..604, and the cell count is at 605.
		mapCols = readShort(data, pos);
		mapHeight = readShort(data, pos + 2);
		int titleIndex;
		if (player.mapId == 100) {
			titleIndex = 5;
			mapName = "公寓";
		} else if (player.mapId == 101) {
			titleIndex = 6;
			mapName = "公寓大厅";
		} else if (player.mapId == 102) {
			titleIndex = 7;
			mapName = "购物中心";
		} else if (player.mapId == 103) {
			titleIndex = 8;
			mapName = "美达服饰1层";
		} else if (player.mapId == 104) {
			titleIndex = 8;
			mapName = "美达服饰2层";
		} else {
			// Other map ids choose a city by their tens digit. For example, 23 gives index 2, 纽约,
			// and that index also picks the title image. Ids must stay below 50.
			titleIndex = player.mapId / 10;
			mapName = cityNames[titleIndex];
		}
		this.mapLayerA = new byte[mapCols * mapHeight];
		byte[] layerA = this.mapLayerA;
		for (int n = 0; n < mapCols * mapHeight; n++) {
			this.mapLayerA[n] = data[n + 5];
		}
		mapLayerB = new byte[mapCols * mapHeight];
		byte[] layerB = mapLayerB;
		for (int n = 0; n < mapCols * mapHeight; n++) {
			mapLayerB[n] = data[n + 5];
		}
		pos += 5;
		for (int n = 0; n < mapCols * mapHeight; n++) {
			layerA[n] = data[pos + n];
		}
		// Layer B starts right after layer A; these copies overwrite the ones above.
		int layerBStart = pos + mapCols * mapHeight;
		for (int n = 0; n < mapCols * mapHeight; n++) {
			layerB[n] = data[layerBStart + n];
		}
		int readPos = layerBStart + mapCols * mapHeight;
		// Tiles are 16 px square.
		mapWidthPx = mapCols * 16;
		mapHeightPx = mapHeight * 16;
		cellRecordCount = readShort(data, readPos);
		readPos += 2;
		// Counts must fit the arrays: at most 1024 cells, 32 actors and triggerSlots triggers.
		for (int n = 0; n < cellRecordCount; n++) {
			cells[n].cellType = (short) STATE_ACT;
			cells[n].cellTileId = readShort(data, readPos);
			cells[n].cellMetaB = readShort(data, readPos + 2);
			cells[n].base = readShort(data, readPos + 4);
			cells[n].cellMetaA = readShort(data, readPos + 6);
			cells[n].cellMetaD = readShort(data, readPos + 8);
			cells[n].cellY = 0;
			// Tile ids index a 400-byte table; only ids below 356 are used for image loading.
			usedTiles[cells[n].cellTileId] = 1;
			readPos += 10;
		}
		actorCount = readShort(data, readPos);
		readPos += 2;
		for (int n = 0; n < actorCount; n++) {
			actors[n].state = (short) STATE_ACT;
			actors[n].typeId = readShort(data, readPos);
			actors[n].x = readShort(data, readPos + 2);
			actors[n].y = readShort(data, readPos + 4);
			actors[n].dir = readShort(data, readPos + 6);
			actors[n].originX = actors[n].x;
			actors[n].originY = actors[n].y;
			// Actors 1003 and 1006 start in STATE_READY, not STATE_ACT, depending on the player's
			// story flags.
			if (actors[n].typeId == 1003 && player.flags[3] == 1 && player.flags[4] == 0) {
				actors[n].state = (short) STATE_READY;
			} else if (actors[n].typeId == 1006 && player.flags[6] == 0) {
				actors[n].state = (short) STATE_READY;
			}
			readPos += 8;
		}
		triggerCount = readShort(data, readPos);
		readPos += 2;
		for (int n = 0; n < triggerCount; n++) {
			triggers[n].id = readShort(data, readPos);
			triggers[n].x = readShort(data, readPos + 2);
			triggers[n].y = readShort(data, readPos + 4);
			triggers[n].width = readShort(data, readPos + 6);
			triggers[n].height = readShort(data, readPos + 8);
			triggers[n].destMap = readShort(data, readPos + 10);
			triggers[n].destX = readShort(data, readPos + 12);
			triggers[n].destY = readShort(data, readPos + 14);
			triggers[n].destDir = readShort(data, readPos + 16);
			readPos += 18;
		}
		tileSheet = null;
		tileSheet = loadIndexedImage("Map/title", titleIndex);
		//只保留本地图用到的物件图
		for (int n = 0; n < IMAGE_CAPACITY; n++) {
			if (usedTiles[n] == 1) {
				if (imageCache[n] == null) {
					try {
						imageCache[n] = Image.createImage(new StringBuffer().append("/image/Map/object/map/").append(n)
								.append(".png").toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (imageCache[n] != null) {
				imageCache[n] = null;
			}
		}
		for (int n = 0; n < 26; n++) {
			if (npcImages[n] != null) {
				npcImages[n] = null;
			}
		}
		// npcImages is indexed by actor slot. Types 1116 and 1121 use Npc 114, type 1114 uses Npc
		// 9, types 1115, 1117 and 1119 use 115, types 1118, 1120 and 1122 use 116, and any other
		// type uses typeId-1000 (1003 uses 3).
		for (int n = 0; n < actorCount; n++) {
			if (actors[n].typeId != 1116 && actors[n].typeId != 1121) {
				if (actors[n].typeId == 1114) {
					if (npcImages[n] == null) {
						npcImages[n] = loadIndexedImage("Npc", 9);
					}
				} else if (actors[n].typeId != 1115 && actors[n].typeId != 1117 && actors[n].typeId != 1119) {
					if (actors[n].typeId != 1118 && actors[n].typeId != 1120 && actors[n].typeId != 1122) {
						npcImages[n] = loadIndexedImage("Npc", actors[n].typeId - 1000);
					} else if (npcImages[n] == null) {
						npcImages[n] = loadIndexedImage("Npc", 116);
					}
				} else if (npcImages[n] == null) {
					npcImages[n] = loadIndexedImage("Npc", 115);
				}
			} else if (npcImages[n] == null) {
				npcImages[n] = loadIndexedImage("Npc", 114);
			}
		}
		//事件记录每条28字节
		byte[] eventData = readResource("event.lst");
		int eventDataSize = resourceSize("event.lst", offset);
		int recordPos = 0;
		eventCount = 0;
		// The scan keeps records whose first two shorts match the current map and area. actors2
		// holds 16, so at most 16 may match.
		for (; recordPos < eventDataSize; recordPos += 28) {
			if (readShort(eventData, recordPos) == player.mapId && readShort(eventData, recordPos + 2) == player.areaId) {
				actors2[eventCount].reset();
				actors2[eventCount] = readEvent(eventData, recordPos);
				eventCount++;
			}
		}
	}

	void loadEvent() {
		int offset = 0;
		byte[] eventData = readResource("event.lst");
		resourceSize("event.lst", offset);
		// eventIndex is a record number; record 4 starts at byte 112.
		int recordPos = eventIndex * 28;
		actors2[0].reset();
		actors2[0] = readEvent(eventData, recordPos);
		byte[] scriptData = readResource("script.lst");
		for (int n = 0; n < actors2[0].scriptCount; n++) {
			// Script records are also 28 bytes each. scripts holds 64, so scriptCount must not
			// exceed 64.
			int scriptRecordPos = actors2[0].scriptStart * 28 + n * 28;
			scripts[n] = readScript(scriptData, scriptRecordPos);
		}
		scriptPos = 0;
		scriptEnd = actors2[0].scriptCount;
		paused = false;
	}

	/**
	 * Returns fallback when the index is out of range.
	 */
	String getText(int index, String fallback) {
		try {
			fallback = texts[index];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fallback;
	}

	void loadProfileTexts() {
		try {
			for (int row = 0; row < 24; row++) {
				for (int col = 0; col < 3; col++) {
					// A page is 72 strings, as 24 rows of 3. Page 1, row 0, column 0 reads
					// texts[35+200+72] = texts[307].
					profileTexts[row * 3 + col] = texts[textOffset + profileTextBase + profilePage * 72 + row * 3 + col];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//按宽度200折行
	void wrapText(int index) {
		try {
			lineCount = 0;
			// Callers pass indices without textOffset; 35 is added here.
			String source = texts[index + textOffset];
			String rest = source;
			while (true) {
				// The line is cut before the character whose width reaches 200. Past 16 lines the
				// array throws; the exception is caught and the lines so far are kept.
				if (Font.getDefaultFont().stringWidth(rest) <= 200) {
					wrappedLines[lineCount] = rest;
					lineCount++;
					return;
				}
				int length = rest.length();
				for (int end = 1; end <= length; end++) {
					if (Font.getDefaultFont().substringWidth(rest, 0, end) >= 200) {
						wrappedLines[lineCount] = rest.substring(0, end - 1);
						lineCount++;
						rest = rest.substring(end - 1, length);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void wrapTextWidth(int index, int maxWidth) {
		try {
			lineCount = 0;
			String source = texts[index + textOffset];
			String rest = source;
			while (true) {
				if (Font.getDefaultFont().stringWidth(rest) <= maxWidth) {
					wrappedLines[lineCount] = rest;
					lineCount++;
					return;
				}
				int length = rest.length();
				for (int end = 1; end <= length; end++) {
					if (Font.getDefaultFont().substringWidth(rest, 0, end) >= maxWidth) {
						wrappedLines[lineCount] = rest.substring(0, end - 1);
						lineCount++;
						rest = rest.substring(end - 1, length);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//最多折成8行
	void wrapMessage(int index) {
		try {
			messageLineCount = 0;
			String source = texts[index + textOffset];
			String rest = source;
			// Stops after 8 lines, and any remaining text is dropped.
			while (messageLineCount <= 7) {
				if (Font.getDefaultFont().stringWidth(rest) <= 200) {
					messageLines[messageLineCount] = rest;
					messageLineCount++;
					break;
				}
				int length = rest.length();
				for (int end = 1; end <= length; end++) {
					if (Font.getDefaultFont().substringWidth(rest, 0, end) >= 200) {
						messageLines[messageLineCount] = rest.substring(0, end - 1);
						messageLineCount++;
						rest = rest.substring(end - 1, length);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void loadItemData() {
		byte[] itemData = readResource("item.dat");
		if (itemFlags == null) {
			itemFlags = new ItemFlags();
		}
		//物品记录每条28字节
		for (int n = 0; n < itemTypeCount; n++) {
			items[n] = readItem(itemData, 28 * n);
			// itemFlags needs a value for each of the 312 items.
			items[n].flag = itemFlags.values[n];
			// Items 306 to 311 get fixed stats that replace the ones read from item.dat.
			switch (n) {
				case 306:
					items[n].attack = 40;
					items[n].defense = 60;
					items[n].charm = 80;
					break;
				case 307:
					items[n].attack = 80;
					items[n].defense = 60;
					items[n].charm = 40;
					break;
				case 308:
					items[n].attack = 60;
					items[n].defense = 40;
					items[n].charm = 80;
					break;
				case 309:
					items[n].attack = 99;
					items[n].defense = 99;
					items[n].charm = 99;
					break;
				case 310:
					items[n].attack = 99;
					items[n].defense = 99;
					items[n].charm = 99;
					break;
				case 311:
					items[n].attack = 99;
					items[n].defense = 99;
					items[n].charm = 99;
					break;
				default:
					break;
			}
		}
		//任务记录每条40字节
		byte[] questData = readResource("quest.dat");
		for (int n = 0; n < questCount; n++) {
			quests[n] = readQuest(questData, 40 * n);
			// Quest 335 always starts with state 0, whatever the file holds.
			if (n == 335) {
				quests[n].state = 0;
			}
		}
	}

	void clearMessageLines() {
		for (int n = 0; n < 8; n++) {
			// Lines are set to empty strings, not null.
			messageLines[n] = "";
		}
	}
}
