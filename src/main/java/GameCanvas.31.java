import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
	int tickLimit = 341;

	public static final byte STATE_MENU = 33;
	public static final byte STATE_OVER = 50;

	class Record
	{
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

	byte KIND_GOLEM = 23;
	byte SLOT_FREE = 0;
	byte KIND_TIMER = 3;
	byte KIND_K = 4;
	byte KIND_REPAIR = 5;
	byte KIND_L = 6;
	byte KIND_M = 7;
	byte KIND_N = 8;
	byte KIND_O = 9;
	byte CHAPTER_FINAL = 18;
	byte ACTION_ESCAPE = 32;
	
	/**
	 * Badge offsets are indexed by the mapped sprite value.
	 */
	short[] badgeOffsetsX = { 1, -5, 1, 2, -1, 3, 1, 2, -1, 1, -2, 3, -1, 0, 0, 2 };
	short[] badgeOffsetsY = { -4, -4, -4, -4, -4, -8, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4 };
	/**
	 * Icon offsets apply to the iconImages[sprite + 16] layer.
	 */
	short[] iconOffsetsX = { 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 2, 2, 2 };
	short[] iconOffsetsY = { 23, 22, 24, 23, 23, 23, 24, 23, 22, 23, 25, 22, 23, 23, 23, 22 };
	Actor player = new Actor();
	long elapsedTicks;
	long lastTick;
	int screenId;

	Image backgroundImage2;
	Image bottomBackground;
	Image[] spriteSheet = new Image[26];
	Image[] effectImages2 = new Image[14];
	Image[] iconImages = new Image[37];

	int scriptEnd;
	int phase3;
	boolean paused;
	int actionDelay2;

	int blinkTarget;

	Counter battleStats = new Counter();
	Enemy[] enemies = new Enemy[30];

	void drawLevel(){
		// The map is indexed by enemies[i].sprite, which must be 0 to 23. Its result indexes
		// iconImages and the offset tables.
		int[] spriteMap = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9, 11, 5, 10, 7, 8, 2 };
		drawImageAt(backgroundImage2, 0, 0);
		drawImageAt(bottomBackground, 0, 160);
		
		for(int i = 0; i < 9; i++){
			// The nine slots form a 3x3 grid with 65 px columns and 98 px rows. For example, i = 4
			// gives (85, 113). enemies[0..8] must be non-null.
			int ox = 20 + (i % 3) * 65;
			int oy = 15 + (i / 3) * 98;
			// the slot number blinks while this slot is the target
			if(screenId != 29 || phase3 != CHAPTER_FINAL || blinkTarget != 20 || actionDelay2 % 4 <= 1)
				drawImageSubClipped(ox, oy + 10, spriteSheet[0], 13 * i, 0, 13, 13);
			if(enemies[i].kind != SLOT_FREE)
			{
				drawImageClippedSized( iconImages[36], ox + 25, oy + 66, 192);
				drawImageClipped( iconImages[34], ox + 28, oy + 49);
				drawImageClipped( iconImages[33], ox + 26, oy + 35);
				// KIND_O takes the second 25 px frame, at x = 50, of the same strip.
				if(enemies[i].kind == KIND_O){
					drawImageSubClipped( ox + 29, oy + 9, iconImages[32], 50, 0, 25, 26);
				}else{
					drawImageSubClipped( ox + 29, oy + 9, iconImages[32], 0, 0, 25, 26);
				}
				
				int sprite = spriteMap[enemies[i].sprite];
				drawImageClipped(iconImages[sprite], ox + 26 + badgeOffsetsX[sprite], oy + 9 + badgeOffsetsY[sprite]);

				if(enemies[i].marked == 1)
					drawImageSubClipped( ox + 48, oy - 2, spriteSheet[21], 11 * seedMod(2), 0, 11, 10);
				if(enemies[i].kind == KIND_TIMER){
					int frameX = 0;
					// Once current is 20 or less, the frame flips between the first and second 7
					// px frames by seedMod(2).
					if(enemies[i].current <= 20) frameX = seedMod(2) * 7;
					drawImageSubClipped( ox + 54, oy + 9, spriteSheet[22], frameX, 0, 7, 32);
					// Mode 1 replaces the fill gauge with a flashing sprite that alternates with
					// three green stripes.
					if(player.mode == 1){
						if(seedMod(2) != 0)
							drawImageClipped(spriteSheet[16], ox + 53, oy + 8);
						else{
							setInkColor(182, 255, 170); fillRect(ox + 56, oy + 11, 1, 28);
							setInkColor(0, 248, 47); fillRect(ox + 57, oy + 11, 1, 28);
							setInkColor(0, 182, 170); fillRect(ox + 58, oy + 11, 1, 28);
						}
					}else{
						// Gauge is 28 px tall and fills from the bottom up, so capacity must be
						// nonzero. For example, current 10 and capacity 40 give 28*10/40 = 7 px,
						// starting at oy+32.
						int filled = 28 * enemies[i].current / enemies[i].capacity;
						setInkColor(165, 255, 255); fillRect(ox + 56, oy + 11, 3, 28);
						if(filled > 0){
							setInkColor(0, 37, 211); fillRect(ox + 56, oy + 11 + 28 - filled, 1, filled);
							setInkColor(24, 97, 250); fillRect(ox + 57, oy + 11 + 28 - filled, 1, filled);
							setInkColor(65, 187, 250); fillRect(ox + 58, oy + 11 + 28 - filled, 1, filled);
						}
					}
				}else if(enemies[i].kind == KIND_K || enemies[i].kind == KIND_REPAIR){
					drawImageSubClipped(ox + 39, oy - 1, effectImages2[1], 30, 0, 10, 8);
					// The strip is full+2 px wide and drawn leftward from ox+39, so it ends
					// against the cap drawn just before it.
					drawImageSubClipped( ox + 39 - enemies[i].full - 2, oy - 1, effectImages2[1], 0, 0, enemies[i].full + 2, 8);
					// The red bar grows as current falls, so max must be nonzero. For example,
					// full 30, current 10 and max 40 give 30 - 300/40 = 30 - 7 = 23 px, because of
					// integer division.
					int barLen = enemies[i].full - enemies[i].current * enemies[i].full / enemies[i].max;
					if(barLen > 0){
						setInkColor(255, 30, 0); fillRect(ox + 39 - enemies[i].full, oy + 1, barLen, 4);
					}
					// A KIND_K slot under 10 flickers its bar cap grey.
					if(enemies[i].kind == KIND_K && enemies[i].current < 10 && seedMod(2) == 1) setInkColor(192, 192, 192);
					else setInkColor(54, 24, 113);
					fillRect(ox + 37, oy - 1, 3, 8); setInkColor(255, 255, 255); fillRect(ox + 38, oy, 1, 6);
				}else if(enemies[i].shown != enemies[i].full){
					drawImageSubClipped( ox + 39, oy - 1, effectImages2[1], 30, 0, 10, 8);
					drawImageSubClipped( ox + 39 - enemies[i].full - 2, oy - 1, effectImages2[1], 0, 0, enemies[i].full + 2, 8);
					int barLen = enemies[i].full - enemies[i].shown;
					setInkColor(255, 30, 0); fillRect(ox + 39 - enemies[i].full, oy + 1, barLen, 4);
					setInkColor(54, 24, 113); fillRect(ox + 37, oy - 1, 3, 8); setInkColor(255, 255, 255); fillRect(ox + 38, oy, 1, 6);
				}

				if(enemies[i].kind == KIND_K){
					// The icon slides left by the same current*full/max share that the bar above
					// uses, so both stay in step.
					int offsetX = 26 + iconOffsetsX[sprite] - enemies[i].current * enemies[i].full / enemies[i].max;
					drawImageClipped(iconImages[sprite + 16], ox + offsetX, oy + 9 + iconOffsetsY[sprite]);
				}else if(enemies[i].kind >= KIND_L && enemies[i].kind < KIND_O){
					int offsetX = 26 + iconOffsetsX[sprite] - enemies[i].shown;
					drawImageClipped(iconImages[sprite + 16], ox + offsetX, oy + 9 + iconOffsetsY[sprite]);
				}else if(enemies[i].kind == KIND_O && enemies[i].capacity > 0){
					int offsetX = 26 + iconOffsetsX[sprite] - enemies[i].shown;
					drawImageClipped(iconImages[sprite + 16], ox + offsetX, oy + 9 + iconOffsetsY[sprite]);
				}
				// At current 20 the overlay sits at oy+9, and each unit below 20 lifts it one
				// pixel higher.
				if(enemies[i].kind == KIND_L)
					drawImageSubClipped( ox + 25, oy + 9 - (20 - enemies[i].current), spriteSheet[4], 0, 0, 41, 13);
				else if(enemies[i].kind == KIND_M)
					drawImageSubClipped( ox + 25, oy + 9 - (20 - enemies[i].current), spriteSheet[4], 41, 0, 41, 13);
				else if(enemies[i].kind == KIND_N)
					drawImageSubClipped( ox + 25, oy + 9 - (20 - enemies[i].current), spriteSheet[4], 82, 0, 41, 13);
				else if(enemies[i].kind == KIND_O)
					drawImageSubClipped( ox + 25, oy + 9 - (20 - enemies[i].current), spriteSheet[4], 123, 0, 41, 13);
			}
		}
		// HUD is drawn after the slots so it covers them. The selection menu appears only during
		// the first 40 ticks.
		drawHud();
		if(elapsedTicks < 40) drawSelectionMenu();
	}

	void drawLevelAlt(){
		int[] spriteMap = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9, 11, 5, 10, 7, 8, 2 };
		drawImageAt(backgroundImage2, 0, 0);
		drawImageAt(bottomBackground, 0, 160);
		for(int i = 0; i < 9; i++){
			// The alternate layout uses 85 px rows starting at (5, 30). Here the icon layer is
			// always drawn unshifted, and frames replace the bars.
			int ox = 5 + (i % 3) * 65;
			int oy = 30 + (i / 3) * 85;

			// the slot number blinks while this slot is the target
			if(screenId != 30 || phase3 != CHAPTER_FINAL || blinkTarget != 29 || actionDelay2 % 4 <= 1)
				drawImageSubClipped( ox, oy, spriteSheet[0], 13 * i, 0, 13, 13);
			if(enemies[i].kind != SLOT_FREE){
				drawImageClippedSized( iconImages[36], ox + 25, oy + 66, 192);
				drawImageClipped( iconImages[34], ox + 28, oy + 49);
				drawImageClipped( iconImages[33], ox + 26, oy + 35);
				if(enemies[i].kind == KIND_O){
					drawImageSubClipped( ox + 29, oy + 9, iconImages[32], 50, 0, 25, 26);
				}else{
					drawImageSubClipped( ox + 29, oy + 9, iconImages[32], 0, 0, 25, 26);
				}

				int sprite = spriteMap[enemies[i].sprite];
				drawImageClipped( iconImages[sprite], ox + 26 + badgeOffsetsX[sprite], oy + 9 + badgeOffsetsY[sprite]);
				drawImageClipped( iconImages[sprite + 16], ox + 26 + iconOffsetsX[sprite], oy + 9 + iconOffsetsY[sprite]);

				if(enemies[i].marked == 1)
					drawImageSubClipped( ox + 48, oy - 2, spriteSheet[21], 11 * seedMod(2), 0, 11, 10);
				if(enemies[i].kind == KIND_TIMER){
					int frameX = 0;
					if(enemies[i].current <= 20) frameX = seedMod(2) * 7;
					drawImageSubClipped( ox + 54, oy + 9, spriteSheet[22], frameX, 0, 7, 32);
					if(player.mode == 1){
						if(seedMod(2) != 0)
							drawImageClipped( spriteSheet[16], ox + 53, oy + 8);
						else{
							setInkColor(182, 255, 170); fillRect(ox + 56, oy + 11, 1, 28);
							setInkColor(0, 248, 47); fillRect(ox + 57, oy + 11, 1, 28);
							setInkColor(0, 182, 170); fillRect(ox + 58, oy + 11, 1, 28);
						}
					}else{
						int filled = 28 * enemies[i].current / enemies[i].capacity;
						setInkColor(165, 255, 255); fillRect(ox + 56, oy + 11, 3, 28);
						if(filled > 0){
							setInkColor(0, 37, 211); fillRect(ox + 56, oy + 11 + 28 - filled, 1, filled);
							setInkColor(24, 97, 250); fillRect(ox + 57, oy + 11 + 28 - filled, 1, filled);
							setInkColor(65, 187, 250); fillRect(ox + 58, oy + 11 + 28 - filled, 1, filled);
						}
					}
				}else if(enemies[i].kind == KIND_K || enemies[i].kind == KIND_REPAIR){
					if(enemies[i].kind == KIND_K && enemies[i].current < 10 && seedMod(2) == 1)
						setInkColor(230, 230, 230);
					else
						setInkColor(255, 30, 0);
					if(enemies[i].shape == 4){
						// Shape 4 widens the outline by full and centres it on the 42 px box. For
						// example, full 20 gives x = ox+11 and a width of 62.
						drawRectOutline(ox + 21 - enemies[i].full / 2, oy + 9 - enemies[i].full / 2, 42 + enemies[i].full, 42 + enemies[i].full);
						drawRectOutline(ox + 22 - enemies[i].full / 2, oy + 10 - enemies[i].full / 2, 40 + enemies[i].full, 40 + enemies[i].full);
					}else{
						drawRectOutline(ox + 21, oy + 9, 42, 42);
						drawRectOutline(ox + 22, oy + 10, 40, 40);
					}
					// Shapes 0 to 2 slide the effect image left, up or down by barLen, and shape 3
					// grows the corner frame by barLen.
					int barLen = enemies[i].current * enemies[i].full / enemies[i].max;
					if(enemies[i].shape == 0)
						drawImageClipped( effectImages2[0], ox + 21 - barLen, oy + 9);
					else if(enemies[i].shape == 1)
						drawImageClipped( effectImages2[0], ox + 21, oy + 9 - barLen);
					else if(enemies[i].shape == 2)
						drawImageClipped( effectImages2[0], ox + 21, oy + 9 + barLen);
					else if(enemies[i].shape == 3){
						drawCornerFrame(ox + 21 - barLen / 2, oy + 9 - barLen / 2, 42 + barLen, 42 + barLen, 0);
					}else if(enemies[i].shape == 4){
						// Shape 4 shrinks a centred frame from 42+full down to the plain 42 box as
						// barLen reaches full. For example, full 20 and barLen 5 give a width of
						// 57 at ox+21-7.
						drawCornerFrame(ox + 21 - (enemies[i].full - barLen) / 2, oy + 9 - (enemies[i].full -barLen) / 2, 42 + (enemies[i].full - barLen), 42 + (enemies[i].full - barLen), 0);
					}
				}else if(enemies[i].shown != enemies[i].full){
					setInkColor(255, 30, 0);

					if(enemies[i].shape == 4){
						drawRectOutline(ox + 21 - enemies[i].full / 2, oy + 9 - enemies[i].full / 2, 42 + enemies[i].full, 42 + enemies[i].full);
						drawRectOutline(ox + 22 - enemies[i].full / 2, oy + 10 - enemies[i].full / 2, 40 + enemies[i].full, 40 + enemies[i].full);
					}else{
						drawRectOutline(ox + 21, oy + 9, 42, 42);
						drawRectOutline(ox + 22, oy + 10, 40, 40);
					}
					int shownWidth = enemies[i].shown;
					if(enemies[i].shape == 0)
						drawImageClipped( effectImages2[0], ox + 21 - shownWidth, oy + 9);
					else if(enemies[i].shape == 1)
						drawImageClipped( effectImages2[0], ox + 21, oy + 9 - shownWidth);
					else if(enemies[i].shape == 2)
						drawImageClipped( effectImages2[0], ox + 21, oy + 9 + shownWidth);
					else if(enemies[i].shape == 3){
						drawCornerFrame(ox + 21 - shownWidth / 2, oy + 9 - shownWidth / 2, 42 + shownWidth, 42 + shownWidth, 0);
					}else if(enemies[i].shape == 4){
						drawCornerFrame(ox + 21 - (enemies[i].full - shownWidth) / 2, oy + 9 - (enemies[i].full -shownWidth) / 2, 42 + (enemies[i].full - shownWidth), 42 + (enemies[i].full - shownWidth), 0);
					}
				}

				if(enemies[i].kind == KIND_L)
					drawImageSubClipped( ox + 25, oy + 9 - (20 - enemies[i].current), spriteSheet[4], 0, 0, 41, 13);
				else if(enemies[i].kind == KIND_M)
					drawImageSubClipped( ox + 25, oy + 9 - (20 - enemies[i].current), spriteSheet[4], 41, 0, 41, 13);
				else if(enemies[i].kind == KIND_N)
					drawImageSubClipped( ox + 25, oy + 9 - (20 - enemies[i].current), spriteSheet[4], 82, 0, 41, 13);
				else if(enemies[i].kind == KIND_O)
					drawImageSubClipped( ox + 25, oy + 9 - (20 - enemies[i].current), spriteSheet[4], 123, 0, 41, 13);
			}
		}
		drawHud();
		if(elapsedTicks < 40) drawSelectionMenu();
	}

	// Draws the four 15x15 corners of a frame from effectImages2[sprite]
	void drawCornerFrame(int x, int y, int w, int h, int sprite){
		drawImageSubClipped( x, y, effectImages2[sprite], 0, 0, 15, 15);
		drawImageSubClipped( x + w - 15, y, effectImages2[sprite], 27, 0, 15, 15);
		drawImageSubClipped( x, y + h - 15, effectImages2[sprite], 0, 27, 15, 15);
		drawImageSubClipped( x + w - 15, y + h - 15, effectImages2[sprite], 27, 27, 15, 15);
	}
}
