/*
 * Fits the game's fixed 240x320 drawing area into the real canvas and turns the space around it
 * into an on-screen keypad. applyViewport reads the canvas size, centres the game area by
 * translating the Graphics and lays out one pad below in portrait or two at the sides in
 * landscape; the other methods read what it sets. restoreViewport removes the translation so
 * paintPad can draw borders and pads in canvas coordinates. handlePress maps a touch to a key code
 * through per-pad rectangle tables and marks that row active, releasePress clears its held flag,
 * and paintPad highlights it for a few paints. Size and offsets are static, shared by all
 * instances.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TouchPad {
	public static int screenW, screenH;
	public static int offsetX, offsetY;
	public static int touchCount,touchIndex;
	public static final int KEY_NONE = -1;
	public static final int KEY_CLEAR = -2;
	public static final int KEY_MENU = -3;
	public static final int KEY_BACK = -4;
	public static final int KEY_OK = -5;
	public static final int KEY_LEFT_SOFT = -6;
	public static final int KEY_RIGHT_SOFT = -7;
	public static final int KEY_0 = '0';
	public static final int KEY_1 = '1';
	public static final int KEY_2 = '2';
	public static final int KEY_3 = '3';
	public static final int KEY_4 = '4';
	public static final int KEY_5 = '5';
	public static final int KEY_6 = '6';
	public static final int KEY_7 = '7';
	public static final int KEY_8 = '8';
	public static final int KEY_9 = '9';
	public static final int KEY_STAR = '*';
	public static final int KEY_POUND = '#';
	int touchDirty;
	Image padBottom, padBottomDown;
	Image padLeft, padLeftDown;
	Image padRight, padRightDown;
	Image padWindows;
	int padBottomX, padBottomY;
	int leftX, leftY;
	int rightX, rightY;
	int pressedKey=KEY_NONE;
	static boolean enabled;
	boolean showWindows=true;
	/**
	 * False when the canvas leaves no room for the pads; paintPad then draws no pad and
	 * handlePress returns 0.
	 */
	boolean visible=true;
	//////////////// KEY_LEFT_SOFT, KEY_MENU, KEY_1, KEY_4, KEY_7
	int keyRects[][] = {
			{ 0, 0, 78, 44, KEY_LEFT_SOFT, 0, 0, },
			{ 0, 54 , 78, 44, KEY_MENU, 0, 0, },
			{ 0,108 , 78, 44, KEY_1, 0, 0, },
			{ 0,162 , 78, 44, KEY_4, 0, 0, },
			{ 0,212 , 78, 44, KEY_7, 0, 0, },

			{86, 0, 78, 44, KEY_NONE, 0, 0, },
			{86, 54, 78, 44, KEY_CLEAR, 0, 0, },
			{86, 108 , 78, 44, KEY_2, 0, 0, },
			{86, 162 , 78, 44, KEY_5, 0, 0, },
			{86, 212 , 78, 44, KEY_8, 0, 0, },

			{172, 0, 78, 44, KEY_RIGHT_SOFT, 0, 0, },
			{172, 54, 78, 44, KEY_BACK , 0, 0, },
			{172,108 , 78, 44, KEY_3, 0, 0, },
			{172,162 , 78, 44, KEY_6, 0, 0, },
			{172,212 , 78, 44, KEY_9, 0, 0, },

			{258,  0, 78, 98, KEY_OK, 0, 0, },
			{258,108 , 78, 44, KEY_STAR, 0, 0, },
			{258,162 , 78, 44, KEY_0, 0, 0, },
			{258,212 , 78, 44, KEY_POUND, 0, 0, },
	};

	// column bounds of the bottom pad; the last value is the number of keys in the column
	int bottomRects[][] = {
			{ 0, 0, 81, 260, 5, },
			{84, 0, 83, 260, 5, },
			{170, 0, 83, 260, 5, },
			{256, 0, 80, 260, 4, },
	};

	/**
	 * Same row layout as keyRects: x, y, width and height relative to the pad image, the key code,
	 * a held flag and a paint counter; the last two change at run time.
	 */
	int leftRects[][] = {
			{10, 10, 150, 44, KEY_LEFT_SOFT, 0, 0, },
			{48, 61, 76, 46, KEY_NONE, 0, 0, },
			{4, 113, 78, 45, KEY_MENU, 0, 0, },
			{90, 113, 78, 45, KEY_BACK , 0, 0, },
			{45, 163, 78, 45, KEY_CLEAR, 0, 0, },
			{24, 228, 120, 65, KEY_OK, 0, 0, },
	};

	int rightRects[][] = {
			{13, 10, 146, 42, KEY_RIGHT_SOFT, 0, 0, },
			{ 7, 56, 43, 55, KEY_1, 0, 0, },
			{ 63,55 , 43, 55, KEY_2, 0, 0, },
			{120,55 , 43, 55, KEY_3, 0, 0, },
			{ 7, 128, 43, 55, KEY_4, 0, 0, },
			{56, 115, 59, 81, KEY_5, 0, 0, },
			{120,128 , 43, 55, KEY_6, 0, 0, },
			{ 7, 202, 43, 55, KEY_7, 0, 0, },
			{ 63,202 , 43, 55, KEY_8, 0, 0, },
			{120,202 , 43, 55, KEY_9, 0, 0, },
			{ 7, 261, 43, 55, KEY_STAR, 0, 0, },
			{ 63,261 , 43, 55, KEY_0, 0, 0, },
			{120,261 , 43, 55, KEY_POUND, 0, 0, },
	};

	/**
	 * The row of the last pressed key, or null, shared by handlePress, releasePress and paintPad;
	 * activeX and activeY hold the origin of its landscape pad.
	 */
	int activeRect[];
	int activeX, activeY;
	int backColor = 0;

	public TouchPad() {
		try {
			padBottom = Image.createImage("/n97_touch/Touch_Bottom.png");
			padBottomDown = Image.createImage("/n97_touch/Touch_Bottom_Down.png");
			padLeft = Image.createImage("/n97_touch/Touch_Left.png");
			padLeftDown = Image.createImage("/n97_touch/Touch_Left_Down.png");
			padRight = Image.createImage("/n97_touch/Touch_Right.png");
			padRightDown = Image.createImage("/n97_touch/Touch_Right_Down.png");
			if(showWindows){
				padWindows = Image.createImage("/n97_touch/Touch_windows.png");				
			}
		} catch (IOException e) {
			
		}
	}

	
	
	
	/**
	 * Does nothing for an exact 240x320 canvas. Portrait shows the bottom pad only if 320 plus the
	 * pad height fits and the pad is narrower than the canvas: 360x640 with a 336x300 pad gives
	 * offsetX 60, offsetY 10 and the pad at y 340. Landscape needs width for the game plus both
	 * side pads.
	 */
	public Graphics applyViewport(GameCanvas gc,Graphics g) {
		screenW = gc.getWidth();
		screenH = gc.getHeight();

		if (screenW == 240 && screenH ==320) {
        }else{
			g.setClip(0, 0, screenW, screenH);
		if (screenW < screenH) {// 竖屏
			if ((screenH -(320+padBottom.getHeight()))>=0
					&& (screenW-padBottom.getWidth())>0) {
				offsetX = (screenW - 240) / 2;
				offsetY = (screenH-padBottom.getHeight()-320)/2;
				padBottomX =(screenW-padBottom.getWidth())/2;
				padBottomY = screenH-padBottom.getHeight();
				visible=true;
			} else {
				offsetX = (screenW - 240) / 2;
				offsetY = (screenH - 320) / 2;
				visible=false;
			}
			g.translate(offsetX, offsetY);
		} else if (screenW > screenH) {
			// 横屏
			if ((screenW-(240 +padLeft.getWidth() +padRight.getWidth()))>0) {
				visible=true;
				leftX=0;
				leftY=(screenH-padLeft.getHeight())/2;
				rightX=screenW-padRight.getWidth();
				rightY =(screenH-padRight.getHeight())/2;
			}else{
				visible=false;
			}
			offsetX = (screenW - 240) / 2;
			offsetY = (screenH - 320) / 2;
			g.translate(offsetX, offsetY);
		} else if (screenW == screenH) {
			offsetX = (screenW - 240) / 2;
			offsetY = (screenH -320)/2;
			visible=false;
			g.translate(offsetX, offsetY);
		}
		}
		return g;
	}

	/**
	 * Undoes the translation from applyViewport with the same static offsets, so it must pair with
	 * an earlier applyViewport.
	 */
	public Graphics restoreViewport(Graphics g) {
		if (screenW == 240 && screenH ==320) {
        }else{
		g.translate(-offsetX, -offsetY);
        }
		return g;
	}

	/**
	 * Works in untranslated canvas coordinates: it fills the left, top, right and bottom strips
	 * around the 240x320 area with backColor, clipping each fill, then draws padWindows centred on
	 * that area before the pads.
	 */
	public void paintPad(Graphics g) {
		g.setClip(0, 0, offsetX, screenH);
		g.setColor(backColor);
		g.fillRect(0, 0, offsetX, screenH);
		g.setClip(offsetX, 0, screenW - offsetX, offsetY);
		g.setColor(backColor);
		g.fillRect(offsetX, 0, screenW - offsetX, offsetY);
		g.setClip(offsetX + 240, offsetY, screenW - (offsetX + 240), screenH
				- offsetY);
		g.setColor(backColor);
		g.fillRect(offsetX + 240, offsetY, screenW - (offsetX + 240), screenH
				- offsetY);
		g.setClip(offsetX, offsetY + 320, 240, screenH - (offsetY + 320));
		g.setColor(backColor);
		g.fillRect(offsetX, offsetY + 320, 240, screenH - (offsetY + 320));

		g.setClip(0, 0, screenW, screenH);
		if(showWindows){
		g.drawImage(padWindows, offsetX+120, offsetY+320/2,Graphics.VCENTER | Graphics.HCENTER);
		}
		if(!visible){return;}
		if (screenW == 240 && screenH ==320) {
        }else{	
		if (screenW < screenH) {
			g.drawImage(padBottom, padBottomX, padBottomY, Graphics.TOP| Graphics.LEFT);
			// The pressed key shows by clipping the down image to its rectangle. The counter rises
			// once per paint and the highlight ends only after release and a count above 3, so a
			// tap released before the next paint stays lit for four paints.
			if (activeRect != null) {
				g.setClip(padBottomX + activeRect[0], padBottomY + activeRect[1],
						activeRect[2], activeRect[3]);
				g.drawImage(padBottomDown, padBottomX, padBottomY, Graphics.TOP| Graphics.LEFT);
				activeRect[6]++;
				if (activeRect[6] > 3 && activeRect[5]==0) {
					activeRect=null;
				}
			}
			g.setClip(0, 0, screenW, screenH);
		} else if (screenW > screenH) {
			g.setClip(0, 0, screenW, screenH);
			g.drawImage(padLeft, leftX, leftY, Graphics.TOP| Graphics.LEFT);
			g.drawImage(padRight, rightX, rightY, Graphics.TOP| Graphics.LEFT);

			if (activeRect != null) {
				g.setClip(activeX + activeRect[0], activeY + activeRect[1],
						activeRect[2], activeRect[3]);
				// The landscape layout sets leftX to 0, so an origin of 0 marks a key on the left
				// pad.
				if (activeX == 0) {
					g.drawImage(padLeftDown, leftX, leftY, Graphics.TOP| Graphics.LEFT);
				} else {
					g.drawImage(padRightDown, rightX, rightY, Graphics.TOP| Graphics.LEFT);
				}
				activeRect[6]++;
				if (activeRect[6] > 3 && activeRect[5]==0) {
					activeRect=null;
				}
			}
			g.setClip(0, 0, screenW, screenH);
		} else if (screenW == screenH) {
			// not support
		}
		}
	}

	/**
	 * Takes canvas coordinates and returns the key code under the point, or 0 when nothing is hit
	 * or no pad is shown; a KEY_NONE cell returns -1. The hit row is marked held with its counter
	 * reset.
	 */
	public int handlePress(int x, int y) {
		if(!visible){return 0;}
		if (screenW == 240 && screenH ==320) {
        }else{	
		if (screenW < screenH) {
			int tx = x - padBottomX, ty = y - padBottomY;
			int sum=0;
			// keyRects lists keys column by column, 5, 5, 5 and 4 as each column's last value
			// says; sum skips earlier columns' rows, so a touch in the third column tests
			// keyRects[10] to [14].
			for (int i = 0; i < bottomRects.length; i++) {
				if (containsPoint(tx, ty, bottomRects[i])) {
					for (int j = 0; j < bottomRects[i][4]; j++) {
						if (containsPoint(tx, ty, keyRects[j+sum])) {
							activeRect = keyRects[j+sum];
							activeRect[5]=1;
							activeRect[6]=0;
							return keyRects[j+sum][4];
						}
					}
				}
				sum+=bottomRects[i][4];
			}
		} else if (screenW > screenH) {
			if (inRect(x, y, leftX, leftY, padLeft.getWidth(), padLeft.getHeight())) {
				int tx = x - leftX, ty = y - leftY;
				for (int i = 0; i < leftRects.length; i++) {
					if (containsPoint(tx, ty, leftRects[i])) {
						activeRect = leftRects[i];
						activeRect[5]=1;
						activeRect[6]=0;
						activeX = leftX;
						activeY = leftY;
						return leftRects[i][4];
					}
				}
			} else if (inRect(x, y, rightX, rightY,
					padRight.getWidth(), padRight.getHeight())) {
				int tx = x - rightX, ty = y - rightY;
				for (int i = 0; i < rightRects.length; i++) {
					if (containsPoint(tx, ty, rightRects[i])) {
						activeRect = rightRects[i];
						activeRect[5]=1;
						activeRect[6]=0;
						activeX = rightX;
						activeY = rightY;
						return rightRects[i][4];
					}
				}
			}
		} else if (screenW == screenH) {
			// not support
		}
        }
		return 0;
	}
    
	
	/**
	 * Clears only the held flag; paintPad drops the highlight once the counter passes 3.
	 */
	public void releasePress() {
		if (activeRect != null) {
			activeRect[5]=0;
		}
	}

	boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
		if (rx < x && (rx + rw) > x && ry < y && (ry + rh) > y) {
			return true;
		}
		return false;
	}
	
	/**
	 * Edges are excluded: for a rectangle at x 0 with width 78, only x 1 to 77 count.
	 */
	boolean containsPoint(int x, int y, int[] rect){
		if(rect[0]<x && (rect[0]+rect[2])>x &&
			rect[1]<y && (rect[1]+rect[3])>y){
			return true;
		}
		return false;
	}

	int toLocalX(int screenX) {
		return screenX - offsetX;
	}

	int toLocalY(int screenY) {
		return screenY - offsetY;
	}

}
