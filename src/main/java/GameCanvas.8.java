import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
		public final static int KEY_UP = -3;
		int cellCapacity = 341;
		byte maxParts = 24;
		public final static byte Mode_hero = 8;
		public final static byte Mode_info = 33;
		public final static byte Mode_help = 52;
		byte PHASE_NONE = 0;
		byte PHASE_GET2 = 2;
		byte ITEM_TYPE_POTION = 10;
		byte ITEM_TYPE_ARMOR = 17;
		byte ACTION_SWITCH = 19;
		byte HERO_ACTION_WALK = 2;
		byte ACTION_ESCAPE = 32;

		String cityNames[] = {"\u4e0a\u6d77", "\u4e1c\u4eac", "\u7ebd\u7ea6", "\u7c73\u5170", "\u5df4\u9ece"};

		Player player2 = new Player();
		Pet pet = new Pet();
		/**
		 * cellCapacity must stay declared above this line, because instance field initializers run
		 * in textual order and an earlier array would get length 0.
		 */
		Cell[] cells2 = new Cell[cellCapacity];
		HighScores hs = new HighScores();
		int frame;
		int lineCount2;
		int choiceIndex;
		String item_xx;
		int damageTable[] = new int[12];
		int menuIndex;
		int cursorIndex;
		int columnIndex;
		int gridCursor;
		int pageOffset;
		int fadeStep;
		int panelMode;
		int screenId;
		int frame2;
		Image bgImage;
		Image menuImage;
		Image backgroundImage;
		Image frameImage;
		Image cursorImage3;
		Image heroPortrait;
		int helpPage;
		int m_frame;
		int lineCount;
		boolean paused;
		Image heroImage2;
		Image petImage;
		int[] itemOrder = new int[256];
		int[] actionTargets = new int[256];
		short cardCount;
		short filterValue;
		HeroStats[] itemTable = new HeroStats[itemCount];
		int animFrame;
		Image[] buttonImages = new Image[10];
		int dialogState;
		Actor menuScreen;
		Image buttonImage;
		int animTick;

		class Stats
		{
			int amountDone;
			int cellIndex;
			int cellFlag;
			int cellX;
			int cellY;
			int cellWidth;
		}

		/**
		 * Item table entry. level, ammo and dodgeRate add to the health, speed and luck bonuses
		 * while the item is equipped, and defense2 is its 1-based equipment slot.
		 */
		class HeroStats
		{
			String name = "";
			short typeCode;
			short attack;
			short defense;
			short defense2;
			short price;
			short weight;
			short stock;
			short level;
			short ammo;
			short dodgeRate;
			short rarity;
			short iconIndex;
			int flags;
		}

		class Actor
		{
			short dir;
			short posX;
			short posY;
			short att;
			short dirX;
			short dirY;
			short currentFrameIndex;
			short updateCount;
			short alive;
		}

		/**
		 * Dispatches one key press by menuIndex (0..5) and panelMode (0 is the top bar, 1 a list,
		 * 2 a sub-panel, 3 code entry). Each negative key code shares a branch with a number key,
		 * so both do the same thing.
		 */
		void handleKey2(int i) {
			
			String s1="";
			String s2="";
			
			// digit entry on the code input panel
			if (this.menuIndex == 5 && this.cursorIndex == 0&&this.columnIndex==1&&panelMode==3&&i>=48&&i<=57){
				if(this.fadeStep<11){
					damageTable[this.fadeStep]=48+(i-48);
					fadeStep++;
				}
				return;
			}
			// Key 0 on a non-empty stock list shows message 194 and closes the list before the
			// normal key handling runs.
			if(this.menuIndex==4&&panelMode==1&&i==KEY_NUM0&&player2.stockCount>0){
				showMessage(194, true);
				panelMode=0;
				return;
			}
			System.out.println("m_cursor===="+menuIndex);
			System.out.println("m_more===="+panelMode);
			switch (i) {
			// This key backs out one panel level. Only at the top level (panelMode 0) does it free
			// the menu images and leave for screen 22.
			case -7:
				if(this.menuIndex==0&&this.panelMode==1){
					panelMode=0;
					break;
				}
				if(this.menuIndex==1&&this.panelMode==1){
					panelMode=0;
					break;
				}
				if(this.menuIndex==1&&this.panelMode==2){
					panelMode=1;
					break;
				}
				if(this.menuIndex==2&&this.panelMode==1){
					panelMode=0;
					break;
				}
				if(this.menuIndex==2&&this.panelMode==2){
					panelMode=1;
					break;
				}
				if(this.menuIndex==3&&this.panelMode==2){
					panelMode=1;
					break;
				}
				if(this.menuIndex==3&&this.panelMode==1){
					panelMode=0;
					break;
				}
				// Panel 2 loaded softmenu image 6, so the list's image 4 is reloaded on the way
				// back.
				if(this.menuIndex==4&&this.panelMode==2){
					panelMode=1;
					menuImage=null;
					menuImage=loadImage("softmenu",4);

					break;
				}
				if(this.menuIndex==4&&this.panelMode==1){
					panelMode=0;
					break;
				}
				
				if(this.menuIndex==5&&this.panelMode==1){
					panelMode=0;
					break;
				}
				if(this.menuIndex==5&&this.panelMode>=2){
					panelMode=0;
					break;
				}
				menuImage=null;
				backgroundImage=null;
				frameImage=null;
				cursorImage3=null;
				unloadMenu();
				frame2 = 0;

				this.screenId = 22;
				// enterMode runs only when a save exists, but onMenuChanged always runs.
				if(hs.saveCount>0){
				   enterMode(HERO_ACTION_WALK,true);
				   
				}
				onMenuChanged(HERO_ACTION_WALK,true);
				break;
			case -5:
			case KEY_NUM5:
				if(this.menuIndex==0){
					if(this.panelMode==0){
						this.panelMode=1;
						this.cursorIndex=0;
						this.lineCount2=0;
						wrapDialogWidth(this.cursorIndex+14,220);
					}
					break;
				}
				if(this.menuIndex==1){
					if(this.panelMode==0){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						if(player2.bagCount>0){
							showItemInfo(player2.bag[this.pageOffset + this.cursorIndex].slotA);
						}else{
							clearWrapLines();
						}
					}else if(this.panelMode==1){
						// Only ids from 160 up, apart from 170, open the use/equip panel.
						if (player2.bag[this.pageOffset + this.cursorIndex].slotA >= 160&&player2.bag[this.pageOffset + this.cursorIndex].slotA!=170) {
							this.panelMode = 2;
							this.columnIndex = 0;    			
						}	
					}else if(this.panelMode==2){
						if(this.columnIndex==0){
							// Items 160..169 are used up for money: id 163 gives 10*(3+1) = 40.
							// The total is capped at 99 + maxHealth - maxHealth/3, so maxHealth 90
							// caps money at 159.
							if (player2.bag[this.cursorIndex + this.pageOffset].slotA >= 160&&player2.bag[this.pageOffset + this.cursorIndex].slotA<170) {
								int x = player2.bag[this.cursorIndex + this.pageOffset].slotA - 160;
								player2.money += (10 * (x+1));
								if(player2.money>99+player2.maxHealth-player2.maxHealth/3)player2.money=99+player2.maxHealth-player2.maxHealth/3;
								removeItems(player2.bag[this.cursorIndex + this.pageOffset].slotA, 1);
							}else if(player2.bag[this.cursorIndex + this.pageOffset].slotA >= 171){
								// defense2 holds a 1-based equipment slot, so subtracting 1 gives
								// the index into equipped.
								int ct = itemTable[player2.bag[this.cursorIndex + this.pageOffset].slotA].defense2 - 1;
								short action1=-1;
								int id1=-1;
								
								// The old item's bonuses must come off before the new item's are
								// added, or they would stack. Only positive level, ammo and
								// dodgeRate values count, both when adding and when removing.
								if(player2.equipped[ct].slotA>0){
									if(itemTable[player2.equipped[ct].slotA].level>0)player2.healthBonus-=itemTable[player2.equipped[ct].slotA].level;
									if(itemTable[player2.equipped[ct].slotA].ammo>0)player2.speedBonus-=itemTable[player2.equipped[ct].slotA].ammo;
									if(itemTable[player2.equipped[ct].slotA].dodgeRate>0)player2.luckBonus-=itemTable[player2.equipped[ct].slotA].dodgeRate;
									id1=player2.equipped[ct].slotA;
									action1=player2.equipped[ct].action;
								}
								player2.equipped[ct].slotA = player2.bag[this.pageOffset + this.cursorIndex].slotA;
								player2.equipped[ct].action = player2.bag[this.pageOffset + this.cursorIndex].action;
								if(itemTable[player2.equipped[ct].slotA].level>0)player2.healthBonus+=itemTable[player2.equipped[ct].slotA].level;
								if(itemTable[player2.equipped[ct].slotA].ammo>0)player2.speedBonus+=itemTable[player2.equipped[ct].slotA].ammo;
								if(itemTable[player2.equipped[ct].slotA].dodgeRate>0)player2.luckBonus+=itemTable[player2.equipped[ct].slotA].dodgeRate;
								
								// 303/306/309 change the hero's look, 171..175 are pets
								if(player2.equipped[ct].slotA==303||player2.equipped[ct].slotA==306||player2.equipped[ct].slotA==309){
									// Only 303, 306 and 309 reach here, giving hero images 1, 2
									// and 3. Unequipping one resets heroIndex to 0.
									player2.heroIndex =(player2.equipped[ct].slotA-300)/3;
									heroImage2 = null;
									heroImage2 = loadImage("Hero", player2.heroIndex);
								}else if(player2.equipped[ct].slotA>=171&&player2.equipped[ct].slotA<=175){
									petImage = null;
									petImage = loadImage("Pet", player2.equipped[ct].slotA - 171);
									// Pets 171..175 map to image and posX 0..4. A newly equipped
									// pet starts at the player's stored pet position and
									// direction.
									pet.posX = (short) (player2.equipped[ct].slotA - 171);
									pet.dirX = (short) player2.petX;
									pet.dirY = (short) player2.petY;
									pet.dir = (short) player2.petDir;
									pet.alive = (short) PHASE_GET2;
								}else if(id1==303||id1==306||id1==309){
									player2.heroIndex=0;
									heroImage2 = null;
									heroImage2 = loadImage("Hero", player2.heroIndex);
								}else if(id1>=171&&id1<=175){
									petImage = null;
									pet.alive = (short) PHASE_NONE;
								}
								// Swap: the item taken off goes into the bag slot just emptied.
								// With nothing to take off, later entries shift left, the last
								// slot is marked -1 and bagCount drops by one.
								if (id1 >0) {
									player2.bag[this.pageOffset + this.cursorIndex].slotA = (short) id1;
									player2.bag[this.pageOffset + this.cursorIndex].action = (short) action1;
								} else {
									for (int i1 = this.pageOffset + this.cursorIndex; i1 < player2.bagCount - 1; i1++) {
										player2.bag[i1].slotA = player2.bag[i1 + 1].slotA;
										player2.bag[i1].action = player2.bag[i1 + 1].action;
									}
									player2.bag[player2.bagCount - 1].slotA = -1;
									player2.bag[player2.bagCount - 1].action = 0;
									player2.bagCount-=1;
								}
								
							}
							// After a shift the cursor may sit on the -1 slot, so show the item
							// only if the id is not negative.
							if(player2.bag[this.pageOffset + this.cursorIndex].slotA>=0){
								showItemInfo(
										player2.bag[this.pageOffset + this.cursorIndex].slotA);
							}else{
								clearWrapLines();
							}
							this.panelMode = 1;
						}else{
							showMessage(42, true);
						}
					}
					break;
				}
				if(this.menuIndex==2){
					if(this.panelMode==0){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						if(cardCount>0)showItemInfo(itemOrder[0]);
						else clearWrapLines();
					}
					break;
				}
				if(this.menuIndex==3){
					if(this.panelMode==0){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						this.columnIndex = 0;
						if(player2.equipped[0].slotA>0)
							showItemInfo(
									player2.equipped[0].slotA );
						else clearWrapLines();
						filterByKind(1);
					}else if(this.panelMode==1){
						if (player2.equipped[this.cursorIndex].slotA >0) {
							// bag is full
							if(player2.bagCount ==maxParts + player2.bagPoints/20){
							   showMessage(22, false);
							   return;
						  }
							int id=player2.equipped[this.cursorIndex].slotA;
							if(itemTable[id].level>0)player2.healthBonus-=itemTable[id].level;
							if(itemTable[id].ammo>0)player2.speedBonus-=itemTable[id].ammo;
							if(itemTable[id].dodgeRate>0)player2.luckBonus-=itemTable[id].dodgeRate;
							player2.bag[player2.bagCount].slotA =
								player2.equipped[this.cursorIndex].slotA;
							player2.bag[player2.bagCount].action =
								player2.equipped[this.cursorIndex].action;
							player2.bagCount+=1;
							if(player2.equipped[this.cursorIndex].slotA==303||player2.equipped[this.cursorIndex].slotA==306||player2.equipped[this.cursorIndex].slotA==309){
								player2.heroIndex=0;
								heroImage2 = null;
								heroImage2 = loadImage("Hero", player2.heroIndex);
							}else if(player2.equipped[this.cursorIndex].slotA>=171&&player2.equipped[this.cursorIndex].slotA<=175){
								petImage = null;
								pet.alive = (short) PHASE_NONE;
							}
							
							player2.equipped[this.cursorIndex].slotA = -1;
							player2.equipped[this.cursorIndex].action = 0;
							filterByKind(this.cursorIndex + 1);
						}	
					}else if(this.panelMode==2){
						// In panel 2, pageOffset+columnIndex indexes the filtered list. itemOrder
						// holds the item ids of those entries and actionTargets their bag indices.
						if(this.pageOffset + this.columnIndex<this.cardCount){
							short action2=-1;
							int id2=-1;
							
							if (player2.equipped[this.cursorIndex].slotA > 0) {
								int id=player2.equipped[this.cursorIndex].slotA;
								if(itemTable[id].level>0)player2.healthBonus-=itemTable[id].level;
								if(itemTable[id].ammo>0)player2.speedBonus-=itemTable[id].ammo;
								if(itemTable[id].dodgeRate>0)player2.luckBonus-=itemTable[id].dodgeRate;
								
								id2=player2.equipped[this.cursorIndex].slotA;
								action2=player2.equipped[this.cursorIndex].action;
								
							}
							int index = this.actionTargets[this.pageOffset + this.columnIndex];
							player2.equipped[this.cursorIndex].slotA = player2.bag[index].slotA;
							player2.equipped[this.cursorIndex].action = player2.bag[index].action;
							if(itemTable[player2.bag[index].slotA].level>0)player2.healthBonus+=itemTable[player2.bag[index].slotA].level;
							if(itemTable[player2.bag[index].slotA].ammo>0)player2.speedBonus+=itemTable[player2.bag[index].slotA].ammo ;
							if(itemTable[player2.bag[index].slotA].dodgeRate>0)player2.luckBonus+=itemTable[player2.bag[index].slotA].dodgeRate ;
							if(player2.equipped[this.cursorIndex].slotA==303||player2.equipped[this.cursorIndex].slotA==306||player2.equipped[this.cursorIndex].slotA==309){
								player2.heroIndex =(player2.equipped[this.cursorIndex].slotA-300)/3;
								heroImage2 = null;
								heroImage2 = loadImage("Hero", player2.heroIndex);
							}else if(player2.equipped[this.cursorIndex].slotA>=171&&player2.equipped[this.cursorIndex].slotA<=175){
								petImage = null;
								petImage = loadImage("Pet", player2.equipped[this.cursorIndex].slotA - 171);
								pet.posX = (short) (player2.equipped[this.cursorIndex].slotA - 171);
								pet.alive = (short) PHASE_GET2;
								
								pet.dirX = (short) player2.petX;
								pet.dirY = (short) player2.petY;
								pet.dir = (short) player2.petDir;
							}else if(id2==303||id2==306||id2==309){
								player2.heroIndex=0;
								heroImage2 = null;
								heroImage2 = loadImage("Hero", player2.heroIndex);
							}else if(id2>=171&&id2<=175){
								petImage = null;
								player2.petState = PHASE_NONE;
							}
							if (id2 >0) {
								player2.bag[index].slotA = (short) id2;
								player2.bag[index].action = (short) action2;
							} else {
								for (int i1 = index; i1 < player2.bagCount - 1; i1++) {
									player2.bag[i1].slotA = player2.bag[i1 + 1].slotA;
									player2.bag[i1].action = player2.bag[i1 + 1].action;
								}
								player2.bag[player2.bagCount - 1].slotA = -1;
								player2.bagCount-=1;
							}
							
							// Bag indices shift after a swap or removal, so the filter is rebuilt
							// before anything is shown from it.
							filterByKind(this.cursorIndex + 1);
							if (this.pageOffset + this.columnIndex < this.cardCount){
								showItemInfo(itemOrder[pageOffset + columnIndex]);
							}else{
								clearWrapLines();
							}
						}	
					}
					break;
				}
				if(this.menuIndex==4){
					if(this.panelMode==0&&player2.stockCount>0){
						this.panelMode=1;
						break;
					}
					
					if(this.panelMode==1){
						this.panelMode=2;
						menuImage=null;
						menuImage=loadImage("softmenu",6);

						// cellIndices maps the visible stock row to a cells2 entry. formatType
						// picks both the message format and which name tables fill it.
						int m_index=player2.cellIndices[this.pageOffset+this.cursorIndex];
						short messageCode2=cells2[m_index].formatType;
						String s="";
						
						
						if(messageCode2==0){
							// When minLevel is 3 the term comes from termNames starting at 7,
							// offset by affectedStatId, instead of termNames[minLevel].
							if(cells2[m_index].minLevel==3){
								s=formatMessage(messageFormats[messageCode2], cityNames[cells2[m_index].targetItemId], termNames[7+cells2[m_index].affectedStatId], 
										null, cells2[m_index].magnitude, -99);
							}else{
								s=formatMessage(messageFormats[messageCode2], cityNames[cells2[m_index].targetItemId], termNames[cells2[m_index].minLevel], 
										null, cells2[m_index].magnitude, -99);
							}
						}else if(messageCode2==1){
							if(cells2[m_index].minLevel==3){
								s=formatMessage(messageFormats[messageCode2], termNames[7+cells2[m_index].affectedStatId], personNames[cells2[m_index].rewardItemId], 
										null, cells2[m_index].magnitude, -99);
							}else{
								s=formatMessage(messageFormats[messageCode2], cityNames[cells2[m_index].targetItemId], personNames[cells2[m_index].rewardItemId], 
										null, cells2[m_index].magnitude, -99);
							}
						}else if(messageCode2==2){
							s=formatMessage(messageFormats[messageCode2], termNames[cells2[m_index].minLevel], itemTable[cells2[m_index].rewardItemId].name, 
									null, -99, -99);
						}else if(messageCode2==3){
							String m_hotel=formatMoney("", cells2[m_index].magnitude);
							s=formatMessage(messageFormats[messageCode2], m_hotel, null, 
									null, -99, -99);	
						}else if(messageCode2==6||messageCode2==7){
							s=formatMessage(messageFormats[messageCode2], null, null, 
									null, cells2[m_index].magnitude, -99);
						}else if(messageCode2==4){
							if(cells2[m_index].minLevel==3){
								s=formatMessage(messageFormats[messageCode2], cityNames[cells2[m_index].targetItemId], termNames[7+cells2[m_index].affectedStatId], 
										null, cells2[m_index].magnitude, -99);
							}else{
								s=formatMessage(messageFormats[messageCode2], cityNames[cells2[m_index].targetItemId], termNames[cells2[m_index].minLevel], 
										null, cells2[m_index].magnitude, -99);
							}
						}else if(messageCode2==5){
							if(cells2[m_index].minLevel==3){
								s=formatMessage(messageFormats[messageCode2], cityNames[cells2[m_index].targetItemId], termNames[7+cells2[m_index].affectedStatId]+personNames[cells2[m_index].rewardItemId], 
										null, cells2[m_index].magnitude, -99);
							}else{
								s=formatMessage(messageFormats[messageCode2], cityNames[cells2[m_index].targetItemId], termNames[cells2[m_index].minLevel], 
										personNames[cells2[m_index].rewardItemId], cells2[m_index].magnitude, -99);
							}
						}else{
							s=formatMessage(messageFormats[messageCode2], itemTable[cells2[m_index].rewardItemId].name, null, 
									null, cells2[m_index].magnitude, -99);	
						}
		
						wrapText(s, 200);
						// Text ids below 1100 are offset by 1000 and the rest by 1090, so 1005
						// gives 5 and 1100 gives 10.
						if(cells2[m_index].itemIndex<1100){
							item_xx=getText(cells2[m_index].itemIndex-1000, item_xx);
						}else{
							item_xx=getText(cells2[m_index].itemIndex-1090, item_xx);
						}
					}
					break;
				}
				if(this.menuIndex==5){
					System.out.println("m_cursor2====="+cursorIndex);
					if(this.cursorIndex==0){
						if(this.panelMode==0){
							pageOffset =0;
							gridCursor = 0;
							
							this.panelMode=2;	
							helpPage=1;
						}else if(this.panelMode==2){
							choiceIndex = 0;
							// dialogState runs from 0 to 18 (gridCursor 0..7 plus pageOffset
							// 0..11). 0..2 load hero images 1..3 and 3..4 load item image 18.
							// 5..14 load pet image (n-5)%5, so 12 loads image 2. Higher values
							// keep the previous portrait.
							dialogState = this.pageOffset + this.gridCursor;
							if(dialogState>=0&&dialogState<3){
								heroPortrait = loadImage("Hero", dialogState+1);
							}else if(dialogState>=3&&dialogState<5){
								heroPortrait = loadImage("item", 18);
							}else if(dialogState>=5&&dialogState<15){
								heroPortrait = loadImage("Pet",(dialogState-5)%5);
							}
							pushState(screenId);
							this.screenId = 57;
						}else if(this.panelMode==3){
							this.panelMode=2;	
						}
					}else if(this.cursorIndex==1){
						// Saving happens only when popState(false) returns 22. Any other result
						// shows message 32 and nothing is saved.
						if(popState(false)==22){
							saveSlot(player2.saveIndex);
							showMessage(4, false);	
						}else{
							showMessage(32, false);
						}
					}else if(this.cursorIndex==2){
						pushState(screenId);
						loadSaves();
						this.cursorIndex=0;
						this.columnIndex=0;
						buttonImages=loadImages("PopMenu",buttonImages);
						this.screenId = 11;
					}else if(this.cursorIndex==3){
						pushState(screenId);
						buttonImages=loadImages("PopMenu",buttonImages);
						bgImage=loadImageFile("key.png");
						this.screenId =Mode_hero;
					}else if(this.cursorIndex==4){
						this.cursorIndex=0;
						pushState(screenId);
						buttonImages=loadImages("PopMenu",buttonImages);
						this.screenId =5;
					}else if(this.cursorIndex==5){
						showMessage(34, true);
					}else if(this.cursorIndex==6){
						pushState(screenId);
						
						onPause();
						
						this.menuScreen.reset();
						this.screenId = 126;
					}
				}
				break;
			case -4:
			case KEY_NUM6:
				if(this.panelMode==0){
					// menuIndex wraps around 0..5 in both directions.
					this.menuIndex++;
					if(this.menuIndex>5)this.menuIndex=0;
					initMenu();
				}else if(this.panelMode==1){
					if(this.menuIndex==0){
						if (this.cursorIndex < 6) {
							this.cursorIndex++;
							wrapDialogWidth(this.cursorIndex+14,220);
						}
					}else if(this.menuIndex==1){
						// The bag grid shows 18 cells, 6 per row. Stepping onto cell 18 scrolls
						// down one row instead, leaving the cursor at 12 and adding 6 to
						// pageOffset.
						if (this.pageOffset + this.cursorIndex < getBaseHeight() - 1) {
							this.cursorIndex++;
							if (this.cursorIndex == 18) {
								this.cursorIndex -= 6;
								this.pageOffset += 6;
							}
							if(player2.bag[this.pageOffset + this.cursorIndex].slotA >=0 ){
								showItemInfo(
										player2.bag[this.pageOffset + this.cursorIndex].slotA);
							}else{
								clearWrapLines();
							}
						}
						
					}else if(this.menuIndex==2){
						// The card list stops at index 114 whatever cardCount is. Entries past
						// cardCount clear the info text.
						if (this.pageOffset + this.cursorIndex < 114 ) {
							this.cursorIndex++;
							if (this.cursorIndex == 18) {
								this.cursorIndex -= 6;
								this.pageOffset += 6;
							}
							if(this.pageOffset + this.cursorIndex < this.cardCount){
								showItemInfo(
										itemOrder[this.pageOffset + this.cursorIndex]);
							}else{
								clearWrapLines();
							}
						}
					}else if(this.menuIndex==3&&this.panelMode==1){
						this.pageOffset = 0;
						this.columnIndex = 0;
						this.panelMode=2;
						
						if(this.cardCount>0)showItemInfo(itemOrder[0]);
						else clearWrapLines();
					}
					
				}else if(this.panelMode==2){
					if (this.menuIndex == 3) {
						// The equip picker is a two-column grid of 10 cells (columnIndex 0..9).
						// Past the last cell it scrolls one row, 2 entries, only while more cards
						// follow.
						if (this.columnIndex < 9) {
							this.columnIndex++;
						}else if(this.cardCount>10&&this.pageOffset+2<this.cardCount){
							this.pageOffset += 2;
							
						}
						if(this.pageOffset + this.columnIndex < this.cardCount){
							showItemInfo(itemOrder[this.pageOffset + this.columnIndex]);
						}else{
							clearWrapLines();
						} 
					  
					}
				}
				break;
			case KEY_UP:
			case KEY_NUM4:
				if(this.panelMode==0){
					this.menuIndex--;
					if(this.menuIndex<0)this.menuIndex=5;
					initMenu();
				}else if(this.panelMode==1){
					if(this.menuIndex==0){
						if (this.cursorIndex > 0) {
							this.cursorIndex--;
							wrapDialogWidth(this.cursorIndex+14,220);
						}
					}else if(this.menuIndex==1){
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							if (this.pageOffset - 6 >= 0) {
								this.pageOffset -= 6;
								this.cursorIndex = 5;
							} else {
								this.cursorIndex = 0;
							}
							
						}
						if(this.pageOffset + this.cursorIndex < player2.bagCount){
							showItemInfo(
									player2.bag[this.pageOffset + this.cursorIndex].slotA);
						}else{
							clearWrapLines();
						}
					}else if(this.menuIndex==2&& this.cursorIndex + this.pageOffset > 0){
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							if (this.pageOffset - 6 >= 0) {
								this.pageOffset -= 6;
								this.cursorIndex = 5;
							} else {
								this.cursorIndex = 0;
							}
							
						}
						if(this.pageOffset + this.cursorIndex < this.cardCount){
							showItemInfo(
									itemOrder[this.pageOffset + this.cursorIndex]);
						}else{
							clearWrapLines();
						}
					}
				}else if(this.panelMode==2){
					if (this.menuIndex == 3) {
						// An even columnIndex is the left column, so moving left from it goes back
						// to the slot list.
						if (
								this.columnIndex % 2 == 0) {
							this.panelMode = 1;
							if(player2.equipped[this.cursorIndex].slotA>0){
								showItemInfo(
										player2.equipped[this.cursorIndex].slotA);
							}else{
								clearWrapLines();
							}
						} else {
							this.columnIndex--;
							if(this.pageOffset + this.columnIndex < this.cardCount){
								showItemInfo(itemOrder[this.pageOffset + this.columnIndex]);
							}else{
								clearWrapLines();
							} 
						  
						}
					}
				}
				break;
			case -2:
			case KEY_NUM8:
				if(this.menuIndex<5&&this.panelMode==0){
					if(this.menuIndex==0){
							this.panelMode=1;
							this.cursorIndex=0;
							this.lineCount2=0;
							wrapDialogWidth(this.cursorIndex+14,220);
						
					}
					else if(this.menuIndex==1){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						if(player2.bagCount>0){
							showItemInfo(
									player2.bag[this.pageOffset + this.cursorIndex].slotA
									);
						}else{
							clearWrapLines();
						}
					}else if(this.menuIndex==2){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						if(this.cardCount>0)showItemInfo(
								itemOrder[0]
								);
						else{
							clearWrapLines();
						}
					}else if(this.menuIndex==3){
						this.panelMode=1;
						this.pageOffset = 0;
						this.cursorIndex = 0;
						this.columnIndex = 0;
						
						if(player2.equipped[0].slotA>0)
							showItemInfo(
									player2.equipped[0].slotA );
						else clearWrapLines();
						filterByKind(1);
					}else if(this.menuIndex==4&&player2.stockCount>0){
						this.panelMode=1;
					}
				}else if(this.menuIndex==0&&this.panelMode==1){
					// The menu 0 cursor is 0..6 in two columns, so down and up move by 2. Text ids
					// 14..20 follow the cursor.
					if (this.cursorIndex < 5) {
						this.cursorIndex += 2;
						wrapDialogWidth(this.cursorIndex+14,220);
					}
				}else if(this.menuIndex==1&&this.panelMode==1){
					if (this.cursorIndex + 6 < 18 && this.pageOffset + this.cursorIndex + 6 < getBaseHeight()) {
						this.cursorIndex += 6;
					} else if (this.pageOffset + this.cursorIndex + 6 < getBaseHeight()) {
						this.pageOffset += 6;
					}
					if(this.pageOffset + this.cursorIndex < player2.bagCount){
						showItemInfo(
								player2.bag[this.pageOffset + this.cursorIndex].slotA
								);
					}else{
						clearWrapLines();
					}
				}else if(this.menuIndex==1&&this.panelMode==2){
					// This sub-panel has just two choices, so up and down both toggle between
					// them.
					this.columnIndex=this.columnIndex==0?1:0;
				}else if(this.menuIndex==2&&this.panelMode==1){
					if (this.cursorIndex + 6 < 18) {
						this.cursorIndex += 6;
					} else if (this.pageOffset + this.cursorIndex + 6 < 114) {
						this.pageOffset += 6;
					}
					if(this.pageOffset + this.cursorIndex < this.cardCount){
						showItemInfo(
								itemOrder[this.pageOffset + this.cursorIndex]
								);
					}else{
						clearWrapLines();
					}
				}else if(this.menuIndex==3&&this.panelMode==1){
					// Equipment slots are 0..3. Each move re-filters the bag for slot
					// cursorIndex+1, the 1-based slot number also stored in defense2.
					if (this.cursorIndex < 3) {
						this.cursorIndex++;
						this.pageOffset = 0;
						this.columnIndex = 0;
						
						if(player2.equipped[this.cursorIndex].slotA>0)
							showItemInfo(
									player2.equipped[this.cursorIndex].slotA);
						else clearWrapLines();
						filterByKind(this.cursorIndex + 1);
					}
				}else if(this.menuIndex==3&&this.panelMode==2){
					if (this.columnIndex + 2 < 10) {
						this.columnIndex += 2;
					} else if (this.pageOffset + this.columnIndex + 2 < this.cardCount) {
						this.pageOffset += 2;
					}
					if(this.pageOffset + this.columnIndex < this.cardCount){
						showItemInfo(itemOrder[this.pageOffset + this.columnIndex]);
					}else{
						clearWrapLines();
					}
				}else if (this.menuIndex == 4&&this.panelMode==1) {
					// The stock list shows 9 rows. With fewer entries only the cursor moves.
					// Otherwise the cursor stays at row 8 and pageOffset scrolls, clamped to
					// stockCount-9; 12 entries allow offsets 0..3.
					if(player2.stockCount<9){
						this.cursorIndex++;
						if (this.cursorIndex > player2.stockCount - 1) {
							this.cursorIndex = (short) (player2.stockCount - 1);
						}
					}else{
						this.cursorIndex++;
						if (this.cursorIndex > 8) {
							this.cursorIndex = 8;
							this.pageOffset++;
							if (this.pageOffset > player2.stockCount - 9) {
								this.pageOffset = (short) (player2.stockCount - 9);
							}
						}
					}
				}else if(this.menuIndex==5){
					if(this.panelMode==0){
						this.cursorIndex++;
						// The settings cursor wraps around 0..6. Each value picks one action under
						// the select key.
						if (this.cursorIndex > 6) {
							this.cursorIndex = 0;
						}
					}else if(this.panelMode==1){
						this.columnIndex++;
						if (this.columnIndex > 2) {
							this.columnIndex = 0;
						}
					}else if(this.panelMode==2){
						// The help grid shows 8 rows (gridCursor 0..7) and scrolls up to
						// pageOffset 11, for 19 entries in all.
						if(this.gridCursor<7){
							this.gridCursor++;
						}else if(this.pageOffset<11){
							this.pageOffset++;
						}
					}
				}
				break;
			case -1:
			case KEY_NUM2:
				if(this.menuIndex==0&&this.panelMode==1){
					if (this.cursorIndex > 1) {
						this.cursorIndex -= 2;
						wrapDialogWidth(this.cursorIndex+14,220);
					}
				}else if(this.menuIndex==1&&this.panelMode==1){
					if (this.cursorIndex - 6 >= 0) {
						this.cursorIndex -= 6;
					} else if (this.pageOffset > 0) {
						this.pageOffset -= 6;
					}	
					if(this.pageOffset + this.cursorIndex < player2.bagCount){
						showItemInfo(
								player2.bag[this.pageOffset + this.cursorIndex].slotA
								);
					}else{
						clearWrapLines();
					}
				}else if(this.menuIndex==1&&this.panelMode==2){
					this.columnIndex=this.columnIndex==0?1:0;
				}else if(this.menuIndex==2&&this.panelMode==1){
					if (this.cursorIndex - 6 >= 0) {
						this.cursorIndex -= 6;
					} else if (this.pageOffset > 0) {
						this.pageOffset -= 6;
					}	
					if(this.pageOffset + this.cursorIndex < this.cardCount){
						showItemInfo(
								itemOrder[this.pageOffset + this.cursorIndex]
								);
					}else{
						clearWrapLines();
					}
				}else if(this.menuIndex==3&&this.panelMode==1){
					if (this.cursorIndex > 0) {
						this.cursorIndex--;
						this.pageOffset = 0;
						this.columnIndex = 0;
						
						if(player2.equipped[this.cursorIndex].slotA>0)
							showItemInfo(
									player2.equipped[this.cursorIndex].slotA);
						else clearWrapLines();
						filterByKind(this.cursorIndex + 1);
					}
				}else if(this.menuIndex==3&&this.panelMode==2){
					if (this.columnIndex - 2 >= 0) {
						this.columnIndex -= 2;
					} else if (this.pageOffset > 0) {
						this.pageOffset -= 2;
						
					}
					if(this.pageOffset + this.columnIndex < this.cardCount){
						showItemInfo(itemOrder[this.pageOffset + this.columnIndex]);
					}else{
						clearWrapLines();
					}
				}else if (this.menuIndex == 4&&this.panelMode==1) {
					if(player2.stockCount<9){
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							this.cursorIndex = 0;
						}
					}else{
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							this.cursorIndex = 0;
							this.pageOffset--;
							if (this.pageOffset < 0) {
								this.pageOffset = 0;
							}
						}
					}
				}else if(this.menuIndex==5){
					if(this.panelMode==0){
						this.cursorIndex--;
						if (this.cursorIndex < 0) {
							this.cursorIndex = 6;
						}
					}else if(this.panelMode==1){
						this.columnIndex--;
						if (this.columnIndex < 0) {
							this.columnIndex = 2;
						}
					}else if(this.panelMode==2){
						if(this.gridCursor>0){
							this.gridCursor--;
						}else if(this.pageOffset>0){
							this.pageOffset--;
						}
					}
				}
				break;
			case KEY_NUM1:
				if(this.menuIndex==2){
					// filterValue cycles through 0..5 both ways. The list restarts at its first
					// entry because the filtered contents change.
					this.filterValue--;
					if(this.filterValue<0){
						this.filterValue=5;
					}
					this.pageOffset = 0;
					this.cursorIndex = 0;
					if(this.menuIndex==0){
						filterByMode();
					}else{
						filterAll();
					}
					
					if(this.cardCount>0){
						showItemInfo(
								itemOrder[0] 
								);
					}
					else{
						clearWrapLines();
					}
				}
					
				break;
			case KEY_NUM3:
				if(this.menuIndex==2){
					this.filterValue++;
					if(this.filterValue>5){
						this.filterValue=0;
					}
					this.pageOffset = 0;
					this.cursorIndex = 0;
					if(this.menuIndex==0){
						filterByMode();
					}else{
						filterAll();
					}
					
					if(this.cardCount>0){
						showItemInfo(
								itemOrder[0] 
								);
					}
					else{
						clearWrapLines();
					}
				}
					
				break;
				
			default:
				break;
			}

		}	
	
	}
