import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas
extends Canvas
implements Runnable {

	Graphics graphics;
    public static final int INVALID_INDEX = -7;
    int cellCount = 341;
    int baseHeight = 170;
    public static final byte STATE_PAUSE = 8;
    public static final byte STATE_HELP = 18;
    public static final byte STATE_MENU = 33;
    public static final byte STATE_OVER = 50;
    byte PHASE_IDLE = 1;
    byte backgroundState = 5;
    byte DIRECTION_DOWN = 2;

    Player player2 = new Player();

	long elapsedTicks;
	long lastTick;

	HighScores player3 = new HighScores();
	int screenWidth;
	int screenHeight;
    int centerX;
    int centerY2;

	int animStep;

	int menuIndex;

	int columnIndex;

	int cursorIndex;

    int pageOffset;

	int screenId;
	Image bgImage;
    Actor[] actors = new Actor[ICON_CAPACITY];
    boolean paused;
    Image[] levelImages = new Image[8];
    Image[] menuImages = new Image[8];
    Image[] buttonImages = new Image[10];
    int flashFrame;
    int dialogState;

    int lineHeight = 18;

    Image[] backgroundImages = new Image[8];

    Image backBuffer;

    Image borderImage;

    int[] costTable = new int[] {2, 8, 14, 5, 2, 2, 2};

    /**
     * scrollY1 and scrollY2 must start 320 apart, and cloudX1 and cloudX2 263 apart;
     * drawBackground only preserves these gaps, it never sets them.
     */
    int scrollY1 = -320;
    int scrollY2 = 0;
    int cloudX2 = 263;
    int cloudX1 = 0;
    int blinkFrame = 0;
    Image cursorImage2;

    class Attributes {
        short face;
        short pattern;
        short pattern2;
        short x;
        short y;
        short facing;
    }

    class HeroStats {
        String name = "";
        short level;
        short color;
        short speed;
        short physique;
        short intelligence;
        short money;
        short size;
        short shop;
        short experience;
        short wallet;
        short fame;
        short vitality;
        int colorKey;
    }

    class Record {
        short item;
        short agility;
        short cost;
        short attr;
        short quantity;
        short count;
        short chara_num;
        short is_Exhibition;
        short type;
    }

    // Grants the reward for the current dialog state, then saves the slot.
    void buildStage() {
        // States 0..2 each grant a run of three items; state 2 gives 309, 310 and 311. A state
        // outside 0..21 grants nothing, but the slot is still saved.
        if (this.dialogState >= 0 && this.dialogState < 3) { 
            this.addSupply(303 + this.dialogState * 3, 1);
            this.addSupply(304 + this.dialogState * 3, 1);
            this.addSupply(305 + this.dialogState * 3, 1);
        } else if (this.dialogState == 3) {
            this.addSupply(170, 15);
        } else if (this.dialogState == 4) {
            this.addSupply(170, 40);
        } else if (this.dialogState >= 5 && this.dialogState < 15) {
            
            // Agility cycles through 171..175: states 5 and 10 both give 171, and state 9 gives
            // 175. States 13 and 14 get item 99 instead of 50. Each append needs an existing
            // Record at records[recordCount] and room in the array.
            this.player2.records[this.player2.recordCount].agility = (short)(171 + (this.dialogState - 5) % 5);
            if (this.dialogState < 13) {
                this.player2.records[this.player2.recordCount].item = 50;
            } else {
                this.player2.records[this.player2.recordCount].item = 99;
            }
            this.player2.recordCount++;
        } else if (this.dialogState == 15) {
            this.addSupply(170, 40);
            this.player2.records[this.player2.recordCount].agility = 172;
            this.player2.records[this.player2.recordCount].item = 50;
            this.player2.recordCount++;
        } else if (this.dialogState == 16) {
           
            this.player2.records[this.player2.recordCount].agility = 171;
            this.player2.records[this.player2.recordCount].item = 50;
            this.player2.recordCount++;
            
            this.player2.records[this.player2.recordCount].agility = 172;
            this.player2.records[this.player2.recordCount].item = 50;
            this.player2.recordCount++;
            
            this.player2.records[this.player2.recordCount].agility = 173;
            this.player2.records[this.player2.recordCount].item = 50;
            this.player2.recordCount++;

        } else if (this.dialogState == 17) {
            
            this.player2.records[this.player2.recordCount].agility = 173;
            this.player2.records[this.player2.recordCount].item = 50;
            this.player2.recordCount++;
            
            this.player2.records[this.player2.recordCount].agility = 174;
            this.player2.records[this.player2.recordCount].item = 50;
            this.player2.recordCount++;
            
            this.player2.records[this.player2.recordCount].agility = 175;
            this.player2.records[this.player2.recordCount].item = 50;
            this.player2.recordCount++;
            
        } else if (this.dialogState == 18) {
            this.addSupply(303, 1);
            this.addSupply(304, 1);
            this.addSupply(305, 1);
            this.addSupply(170, 15);
            
            this.player2.records[this.player2.recordCount].agility = 174;
            this.player2.records[this.player2.recordCount].item = 50;
            this.player2.recordCount++;
            
        } else if (this.dialogState == 19) {
            
            this.player2.gold += 2500;
        } else if (this.dialogState == 20) {
           
            this.player2.gold += 5000;
        } else if (this.dialogState == 21) {
            this.player2.gold += 15000;
        } 
        // Saving comes after every branch, so the reward is already applied when the slot is
        // written, and images are reloaded only after that.
        this.saveSlot(this.player2.slot);
        this.loadOwnedItemImages();
    }
    
    void drawSplash() {
		this.setInkColor(255, 255, 255);
		this.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// Each image stays for 20 values of pageOffset: 0-19, 20-39 and 40-59. This method never
		// advances pageOffset, so the caller must, or the splash never ends.
		if (this.pageOffset < 20) {
			this.graphics.drawImage(this.bgImage, (this.screenWidth - this.bgImage.getWidth()) / 2, (this.screenHeight - this.bgImage.getHeight()) / 2, 0);
		} else if (this.pageOffset < 40) {
			this.setInkColor(255, 255, 255);
			this.fillRect(0, 0, this.screenWidth, this.screenHeight);
			this.graphics.drawImage(this.backBuffer, (this.screenWidth - this.backBuffer.getWidth()) / 2, (this.screenHeight - this.backBuffer.getHeight()) / 2, 0);
		} else if (this.pageOffset < 60) {
			this.setInkColor(0, 0, 0);
			this.fillRect(0, 0, this.screenWidth, this.screenHeight);
			this.graphics.drawImage(this.borderImage, (this.screenWidth - this.borderImage.getWidth()) / 2, (this.screenHeight - this.borderImage.getHeight()) / 2, 0);
		} else if (this.pageOffset >= 60) {
			// pageOffset and elapsedTicks are reset so the next screen starts its counters from
			// zero.
			this.enterMode(DIRECTION_DOWN, true);
			this.pageOffset = 0;
			this.elapsedTicks = 0L;
			this.screenId = 3;
		}
	}
    
	
	void drawBackground() {
		// Later draws cover earlier ones, so the order of these calls is the layer order.
		this.graphics.drawImage(this.backgroundImages[1], 0, 0, 0);
		this.graphics.drawImage(this.backgroundImages[3], 0, this.scrollY1, 0); 
		this.graphics.drawImage(this.backgroundImages[3], 0, this.scrollY2, 0);
		++this.scrollY1;
		++this.scrollY2;
		// The two copies stay exactly 320 px apart: when one reaches y=0, the other jumps to -320
		// above it. The == test needs a step of 1, because a larger step could skip 0 and the
		// strips would scroll away. From -320/0, the first reset comes on call 320 and moves
		// scrollY2 from 320 to -320.
		if (this.scrollY1 == 0) {
			this.scrollY2 = -320;
		} else if (this.scrollY2 == 0) {
			this.scrollY1 = -320;
		}

		this.graphics.drawImage(this.backgroundImages[2], 0, 0, 0);
		this.graphics.drawImage(this.backgroundImages[6], this.cloudX1, 0, 0);
		this.graphics.drawImage(this.backgroundImages[6], this.cloudX2, 0, 0);
		--this.cloudX1;
		--this.cloudX2;
		// This is the same scheme moving left with a 263 px period. cloudX2 hits 0 on call 263,
		// when cloudX1 is -263 and gets moved to 263.
		if (this.cloudX1 == 0) {
			this.cloudX2 = 263;
		} else if (this.cloudX2 == 0) {
			this.cloudX1 = 263;
		}

		// The lower strip reuses the cloud offsets, so it moves in step with them.
		this.graphics.drawImage(this.backgroundImages[7], this.cloudX1, 285, 0);
		this.graphics.drawImage(this.backgroundImages[7], this.cloudX2, 285, 0);
		this.graphics.drawImage(this.backgroundImages[0], 0, 0, 0);
		// flashFrame cycles 0..29, and image 4 shows for the first 10 of every 30 frames.
		if (this.flashFrame < 10) {
			this.graphics.drawImage(this.backgroundImages[4], 0, 0, 0);
		}

		// blinkFrame cycles 0..14, and image 5 shows on frames 5-9. Anchor 17 is HCENTER|TOP, so
		// x=120 is the image's horizontal centre.
		if (this.blinkFrame >= 5 && this.blinkFrame < 10) {
			this.graphics.drawImage(this.backgroundImages[5], 120, 250, 17);
		}

		++this.blinkFrame;
		if (this.blinkFrame >= 15) {
			this.blinkFrame = 0;
		}

		++this.flashFrame;
		if (this.flashFrame >= 30) {
			this.flashFrame = 0;
		}

		// This centres an image assumed to be 185 px wide.
		this.graphics.drawImage(this.cursorImage2, (this.screenWidth - 185) / 2, 15, 0);
	}

    public void drawAlphaImage(Image image, int alpha, int x, int y, int anchor, Graphics g) {
        // Create a temporary image from the original image
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Only fully transparent pixels keep alpha 0. Every other pixel, including partly
            // transparent ones, takes the given alpha. Only the low 8 bits of alpha survive the
            // shift, so 256 gives an invisible pixel; pass 0..255.
            if ((pixels[i] & 0xFF000000) != 0) { // if pixel is not fully transparent
                pixels[i] = (alpha << 24) | (pixels[i] & 0x00FFFFFF); // change alpha value
            }
        }
        Image tempImage = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
        g.drawImage(tempImage, x, y, anchor);
        tempImage = null;
    }
    

    void drawMainMenu() {
		int menuX = 68;
		int menuY = 100;
		this.drawImageSubClipped(0, 0, this.menuImages[0], 40, 0, this.screenWidth, this.screenHeight);

		// Rows are 20 px apart, but strip cells are 17 px tall, and the strip order is not the row
		// order: items 3..6 read cells at y 308, 51, 289 and 85. The highlight branches below must
		// use the same mapping. For i==4, menuY+80 equals menuY+i*20.
		for(int i = 0; i < 7; ++i) {
			if (i < 3) {
				this.drawImageSubClipped(menuX, menuY + i * 20, this.menuImages[4], 0, i * 17, 104, 17);
			} else if (i == 3) {
				this.drawImageSubClipped(menuX, menuY + i * 20, this.menuImages[4], 0, 308, 104, 17);
			} else if (i == 4) {
				this.drawImageSubClipped(menuX, menuY + 80, this.menuImages[4], 0, 51, 104, 17);
			} else if (i == 5) {
				this.drawImageSubClipped(menuX, menuY + i * 20, this.menuImages[4], 0, 289, 104, 17);
			} else {
				this.drawImageSubClipped(menuX, menuY + i * 20, this.menuImages[4], 0, 85, 104, 17);
			}
		}

		// pageOffset only loops 0,1 here. The 43 px frame branch runs only after something else
		// sets pageOffset to 2..5; it then plays those four frames once and drops back to 0.
		// drawSplash leaves pageOffset at 0 when it hands over.
		if (this.pageOffset < 2) {
			this.drawImageSubClipped(menuX - 27, menuY - 1 + this.menuIndex * 20, this.menuImages[2], 0, this.pageOffset * 19, 157, 19);
			if (this.menuIndex < 3) {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, this.menuIndex * 17, 104, 17);
			} else if (this.menuIndex == 3) {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 308, 104, 17);
			} else if (this.menuIndex == 4) {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 51, 104, 17);
			} else if (this.menuIndex == 5) {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 289, 104, 17);
			} else {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 85, 104, 17);
			}

			++this.pageOffset;
			if (this.pageOffset == 2) {
				this.pageOffset = 0;
			}
		} else {
			// The 43 px frame is drawn 11 px higher than the 19 px one so it sits around the same
			// row.
			this.drawImageSubClipped(menuX - 27, menuY - 11 + this.menuIndex * 20, this.menuImages[1], 0, (this.pageOffset - 2) * 43, 157, 43);
			if (this.menuIndex < 3) {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, this.menuIndex * 17, 104, 17);
			} else if (this.menuIndex == 3) {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 308, 104, 17);
			} else if (this.menuIndex == 4) {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 51, 104, 17);
			} else if (this.menuIndex == 5) {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 289, 104, 17);
			} else {
				this.drawImageSubClipped(menuX, menuY + this.menuIndex * 20, this.menuImages[5], 0, 85, 104, 17);
			}

			++this.pageOffset;
			if (this.pageOffset == 6) {
				this.pageOffset = 0;
			}
		}
	}
    
    void drawSelectMenu() {
		int menuX = 68;
		int menuY = 110;
		this.drawImageSubClipped(0, 0, this.menuImages[0], 40, 0, this.screenWidth, this.screenHeight);
		this.setInkColor(96, 91, 96);
		this.fillRect(menuX, menuY - 33, 106, 37);
		this.drawImageSubClipped(menuX - 10, menuY - 55, this.menuImages[3], 0, 30, 123, 29);

		// The list starts 23 px above menuY, at y 87, just under the panel filled above.
		menuY -= 23;
		// i runs 8..14, so i-8 is row 0..6. Locked rows (unlocked==0) take cell i-8 from
		// menuImages[7], and unlocked ones take cell i from menuImages[4]. player3.unlocked needs
		// at least 7 entries, and cursorIndex must stay in 0..6.
		for(int i = 8; i < 15; ++i) {
			if (this.player3.unlocked[i - 8] == 0) {
				this.drawImageSubClipped(menuX, menuY + (i - 8) * 21, this.menuImages[7], 0, (i - 8) * 17, 104, 17);
			} else {
				this.drawImageSubClipped(menuX, menuY + (i - 8) * 21, this.menuImages[4], 0, i * 17, 104, 17);
			}
		}

		// This uses the same cycle as the main menu, driven by animStep. It repeats 0,1, and
		// setting animStep to 2..5 plays the tall frame once.
		if (this.animStep < 2) {
			this.drawImageSubClipped(menuX - 27, menuY - 1 + this.cursorIndex * 21, this.menuImages[2], 0, this.animStep * 19, 157, 19);
			if (this.player3.unlocked[this.cursorIndex] == 0) {
				this.drawImageSubClipped(menuX, menuY + this.cursorIndex * 21, this.menuImages[7], 0, this.cursorIndex * 17, 104, 17);
			} else {
				this.drawImageSubClipped(menuX, menuY + this.cursorIndex * 21, this.menuImages[5], 0, (this.cursorIndex + 8) * 17, 104, 17);
			}

			++this.animStep;
			if (this.animStep == 2) {
				this.animStep = 0;
			}
		} else {
			this.drawImageSubClipped(menuX - 27, menuY - 11 + this.cursorIndex * 21, this.menuImages[1], 0, (this.animStep - 2) * 43, 157, 43);
			if (this.player3.unlocked[this.cursorIndex] == 0) {
				this.drawImageSubClipped(menuX, menuY + this.cursorIndex * 21, this.menuImages[7], 0, this.cursorIndex * 17, 104, 17);
			} else {
				this.drawImageSubClipped(menuX, menuY + this.cursorIndex * 21, this.menuImages[5], 0, (this.cursorIndex + 8) * 17, 104, 17);
			}

			++this.animStep;
			if (this.animStep == 6) {
				this.animStep = 0;
			}
		}

		// The 36x13 cell at x 0 of buttonImages[5] is drawn right of centre and the cell at x 36
		// left of it.
		this.drawImageSubClipped(this.centerX + 35, this.centerY2 + 77, this.buttonImages[5], 0, 0, 36, 13);
		this.drawImageSubClipped(this.centerX - 15, this.centerY2 + 77, this.buttonImages[5], 36, 0, 36, 13);
	}
    
    void drawSimpleMenu() {
		int menuX = 68;
		int menuY = 110;
		this.drawImageSubClipped(0, 0, this.menuImages[0], 40, 0, this.screenWidth, this.screenHeight);
		this.drawImageSubClipped(menuX - 10, menuY - 55, this.menuImages[3], 0, 58, 123, 29);

		// There are only two entries, cells 15 and 16, 23 px apart, so cursorIndex must be 0 or 1.
		for(int i = 15; i < 17; ++i) {
			this.drawImageSubClipped(menuX, menuY + (i - 15) * 23, this.menuImages[4], 0, i * 17, 104, 17);
		}

		if (this.animStep < 2) {
			this.drawImageSubClipped(menuX - 27, menuY - 1 + this.cursorIndex * 23, this.menuImages[2], 0, this.animStep * 19, 157, 19);
			this.drawImageSubClipped(menuX, menuY + this.cursorIndex * 23, this.menuImages[5], 0, (this.cursorIndex + 15) * 17, 104, 17);
			++this.animStep;
			if (this.animStep == 2) {
				this.animStep = 0;
			}
		} else {
			this.drawImageSubClipped(menuX - 27, menuY - 11 + this.cursorIndex * 23, this.menuImages[1], 0, (this.animStep - 2) * 43, 157, 43);
			this.drawImageSubClipped(menuX, menuY + this.cursorIndex * 23, this.menuImages[5], 0, (this.cursorIndex + 15) * 17, 104, 17);
			++this.animStep;
			if (this.animStep == 6) {
				this.animStep = 0;
			}
		}

		this.drawImageSubClipped(this.centerX + 35, this.centerY2 + 77, this.buttonImages[5], 0, 0, 36, 13);
		this.drawImageSubClipped(this.centerX - 15, this.centerY2 + 77, this.buttonImages[5], 36, 0, 36, 13);
	}

    void drawHelpPage() {
		// This centres a 165x180 panel, and text rows below are lineHeight apart.
		int left = (this.screenWidth - 165) / 2;
		int top = (this.screenHeight - 180) / 2;
		this.drawImageCentered(this.buttonImages[0]);
		this.drawImageClipped(this.buttonImages[3], left + 17, top + 32);
		this.setInkColor(250, 119, 77);
		this.drawText("★", this.centerX - 50, top + 16 - 2, 20);
		this.drawText("★", this.centerX + 35, top + 16 - 2, 20);
		// columnIndex selects one of six pages, 0..5. Any other value shows only the frame, stars
		// and the n/6 counter.
		if (this.columnIndex == 0) {
			this.setInkColor(123, 40, 19);
			this.drawText("游戏介绍", this.centerX, top + 16 - 2, 17);
			this.drawText("刚刚失业的宋佳燕被", this.centerX, top + 38, 17);
			this.drawText("美达服饰集团聘请，", this.centerX, top + 38 + this.lineHeight, 17);
			this.drawText("踏上了自己的时尚创", this.centerX, top + 38 + this.lineHeight * 2, 17);
			this.drawText("业之路。看天真倔强", this.centerX, top + 38 + this.lineHeight * 3, 17);
			this.drawText("的宋佳燕如何闯出自", this.centerX, top + 38 + this.lineHeight * 4, 17);
			this.drawText("己的天地。", this.centerX, top + 38 + this.lineHeight * 5, 17);
		} else if (this.columnIndex == 1) {
			this.setInkColor(123, 40, 19);
			this.drawText("能力值", this.centerX, top + 16 - 2, 17);
			this.drawText("体力:增加体力上限", left + 11, top + 38, 20);
			this.drawText("智力:增加体力恢复", left + 11, top + 38 + this.lineHeight, 20);
			this.drawText("魅力:减少体力损耗", left + 11, top + 38 + this.lineHeight * 2, 20);
			this.drawText("耐力:增加包的空栏", left + 11, top + 38 + this.lineHeight * 3, 20);
			this.drawText("活力:增加商品产出", left + 11, top + 38 + this.lineHeight * 4, 20);
			this.drawText("名声:增加产品利润", left + 11, top + 38 + this.lineHeight * 5, 20);
		} else if (this.columnIndex == 2) {
			this.setInkColor(123, 40, 19);
			this.drawText("能力值", this.centerX, top + 16 - 2, 17);
			this.drawText("人气:增加金币出", left + 11, top + 38, 20);
			this.drawText("现概率", left + 58, top + 38 + this.lineHeight, 20);
			this.drawText("体力值:体力值变成", left + 11, top + 38 + this.lineHeight * 2, 20);
			this.drawText("0游戏结束", left + 68, top + 38 + this.lineHeight * 3, 20);
		} else if (this.columnIndex == 3) {
			this.setInkColor(123, 40, 19);
			this.drawText("材料物品", this.centerX, top + 16 - 2, 17);
			this.drawText("服装车间:需要布料，", left + 11, top + 38, 20);
			this.drawText("宝石原料", left + 86, top + 38 + this.lineHeight, 20);
			this.drawText("专卖店:需要衣服", left + 11, top + 38 + this.lineHeight * 2, 20);
			this.drawText("珠宝行:需要宝石原", left + 11, top + 38 + this.lineHeight * 3, 20);
			this.drawText("料要使用升", left + 70, top + 38 + this.lineHeight * 4, 20);
			this.drawText("级装备对应", left + 70, top + 38 + this.lineHeight * 5, 20);
			this.drawText("材料等级.", left + 70, top + 38 + this.lineHeight * 6, 20);
        } else if (this.columnIndex == 4) {
            this.setInkColor(123, 40, 19);
            this.drawText("客人属性", this.centerX, top + 16 - 2, 17);
            // Customer icons are 21x20 cells in bgImage, 63 px apart (0, 63 ... 252); page 5 uses
            // the cell at 462.
            this.drawImageSubClipped(left + 11, top + 36, this.bgImage, 0, 0, 21, 20);
            this.drawText("没有耐性的客人", left + 34, top+ 39, 20);
            
            this.drawImageSubClipped(left + 11, top+ 58, this.bgImage, 63, 0, 21, 20);
            this.drawText("时间充裕的客人", left + 34, top + 61, 20);
            
            this.drawImageSubClipped(left + 11, top+ 80, this.bgImage, 126, 0, 21, 20);
            this.drawText("失败时两倍打击", left + 34, top + 83, 20);
            
            this.drawImageSubClipped(left + 11, top+ 102, this.bgImage, 189, 0, 21, 20);
            this.drawText("减少待机时间", left + 34, top + 105, 20);
            
            this.drawImageSubClipped(left + 11, top+ 122, this.bgImage, 252, 0, 21, 20);
            this.drawText("增加待机时间", left + 34, top + 125, 20);
            
        } else if (this.columnIndex == 5) {
            this.setInkColor(123, 40, 19);
            this.drawText("客人属性", this.centerX, top + 16 - 2, 17);
            this.drawImageSubClipped(left + 11, top + 36, this.bgImage, 462, 0, 21, 20);
            this.drawText("改变订单的客人", left + 34, top+ 39, 20);
        }
        
		this.drawText((this.columnIndex + 1) + "/6", this.centerX, top + 143 + 20, 17);
		// The two arrows shift by seedMod(2) in opposite directions, left one leftwards and right
		// one rightwards.
		this.drawImageClipped(this.buttonImages[6], this.centerX - 27 - this.seedMod(2), top + 145 + 20);
		this.drawImageFlipped(this.buttonImages[6], this.centerX + 20 + this.seedMod(2), top + 145 + 20, this.PHASE_IDLE, 0, 0, 0);
		this.drawImageSubClipped(this.centerX + 35, top + 153 + 15, this.buttonImages[5], 0, 0, 36, 13);
	}


}
