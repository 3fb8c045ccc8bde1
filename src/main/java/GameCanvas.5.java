import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Also bounds the loops that release imageCache.
	 */
	int IMAGE_CAPACITY = 356;
	byte ICON_CAPACITY = 32;
	int cellCount = 341;
	int baseHeight = 170;
	int centerY = 180;
	public static final byte SCREEN_HERO = 8;
	public static final byte SCREEN_MESSAGE = 13;
	public static final byte SCREEN_BATTLE_02 = 16;
	public static final byte SCREEN_BATTLE_03 = 17;
	public static final byte SCREEN_HELP = 33;
	public static final byte SCREEN_RESULT_12 = 52;
	byte dirRight = 0;
	byte dirUp = 1;
	byte dirLeft = 2;
	byte dirDown = 3;
	byte heldNone = 0;
	byte heroTalking = 2;
	byte modeStory = 0;
	byte modeChallenge = 1;
	byte stageCount = 6;
	byte menuRows = 9;
	byte speedWalk = 1;
	byte speedRun = 3;
	byte cmdTalk = 0;
	byte cmdEvent = 17;
	byte cmdTaskTalk = 19;
	byte cmdAcceptTask = 20;
	byte cmdShop = 21;
	byte cmdStorage = 22;
	byte cmdTraining = 23;
	byte cmdUpgrade = 24;
	byte cmdFinishTask = 25;
	byte musicGame = 1;
	byte musicMenu = 2;
	byte modeBattle = 10;
	byte tileSize = 32;
	short[] LEVEL_TABLE = {
		13, 12, 14, 15, 17, 15,
		16, 16, 16, 10, 9,	9,
		12, 17, 11, 12, 11, 16,
		17, 15, 12, 14, 3,	11,
	};
	Player player2 = new Player();
	MapActor player = new MapActor();
	/**
	 * Task loops use the same index for cells2 and player2.taskStates, so taskStates needs at
	 * least cellCount entries.
	 */
	Stage cells2[] = new Stage[cellCount];
	long elapsedTicks;
	long lastTick;
	Session player3 = new Session();
	Stats panels[] = new Stats[4];
	int centerX;
	int centerY2;
	int frame;
	int dialogOpen;
	int choiceIndex;
	int dialogKind;
	String message;
	int damageTable[] = new int[12];
	boolean heroMoving;
	int menuIndex;
	int cursorIndex;
	int columnIndex;
	int gridCursor;
	int pageOffset;
	int fadeStep;
	int panelMode;
	int screenId;
	int phase2;
	int frame2;
	Image menuImage;
	Image backgroundImage;
	Image frameImage;
	Image cursorImage3;
	int selectedIndex;
	int deltaX;
	int deltaY;
	MapActor actors[] = new MapActor[ICON_CAPACITY];
	int actorIndex;
	int scriptPos;
	int scriptEnd;
	boolean paused;
	Script scripts[] = new Script[64];
	Image heroImage2;
	Image tileSheet;
	Image[] imageCache = new Image[IMAGE_CAPACITY];
	Image[] npcImages = new Image[ICON_CAPACITY];
	Image[] uiImages = new Image[18];
	Image petImage;
	short cursor;
	int dayNumber;
	int energy;
	int blinkTick;
	int actionDelay;
	int stage;
	int ammoCount;
	/**
	 * Filled per list position: itemOrder holds item ids (from centerY up), and actionTargets
	 * holds places in the items list.
	 */
	int itemOrder[] = new int[256];
	int actionTargets[] = new int[256];
	short cardCount;
	short messageTimer;
	Counter battleStats = new Counter();
	Counters stats = new Counters();
	HeroStats itemTable[] = new HeroStats[itemCount];
	int missileIndex;
	Image menuImages[] = new Image[8];
	Image buttonImages[] = new Image[10];
	int animStep;
	luxyryMildlet midlet;
	Image heroImage;
	Image buttonImage;

	class Stats
	{
		int cellX;
		int cellY;
		int cellWidth;
		int amountDone;
		int cellIndex;
		int cellFlag;
	}

	class HeroStats
	{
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
		short consume;
		short defense;
		int colorKey;
	}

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

	/**
	 * Per-battle tallies. Dialog 33 adds kills and coins to the hero.
	 */
	class Counters
	{
		int experience;
		int hits;
		int kills;
		int perfectCount;
		int goodCount;
		int deaths;
		int niceCount;
		int losses;
		int draws;
		int saves;
		int coins;

		public void reset()
		{
			experience = 0;
			hits = 0;
			kills = 0;
			perfectCount = 0;
			goodCount = 0;
			deaths = 0;
			niceCount = 0;
			losses = 0;
			draws = 0;
			saves = 0;
			coins = 0;
		}
	}

	class Unit
	{
		int level;
		int hp;
		int action;
		int agility;
		int center;
		int defense;
		int speed;
		int range;
		int posX;
		int posY;
		int state;
		int[] targets = new int[2];
		int[] offsets = new int[2];
		int[] timers = new int[2];
		int[] flags = new int[2];

		public void reset()
		{
			level = 0;
			hp = 0;
			action = 0;
			agility = 0;
			center = 0;
			defense = 0;
			speed = 0;
			range = 0;
			posX = 0;
			posY = 0;
			state = 0;
			for (int i = 0; i < 2; i++)
			{
				targets[i] = 0;
				offsets[i] = 0;
				timers[i] = 0;
				flags[i] = 0;
			}
		}
	}

	// Confirm or toggle the yes/no choice of the open popup dialog.
	void handleDialogKey(int keyCode)
	{
		switch (keyCode)
		{
			case -5:
			case 53:
				if (dialogOpen == 1)
				{
					if (choiceIndex == 0)
					{
						if (dialogKind == 0)
						{
							dialogKind = 1;
							break;
						}
						if (dialogKind != 1 && dialogKind != 2)
						{
							if (dialogKind == 3)
							{
								saveSlot(player2.slotIndex);
								dialogKind = 4;
								dialogOpen = 0;
								// Each chained dialog clears dialogOpen before openDialog is
								// called.
								openDialog(4);
								break;
							}
							if (dialogKind >= 7 && dialogKind <= 13)
							{
								// Only from chapter 1 on: stage 0 needs item 50+chapter-1 and
								// stage 3 needs item 69+chapter-1. In chapter 2, a missing item 51
								// opens dialog 183 instead of the battle.
								if (stage == 0 && player2.chapter > 0 && findItemSlot(50 + player2.chapter - 1) < 0)
								{
									dialogKind = 181 + player2.chapter;
									dialogOpen = 0;
									openDialog(dialogKind);
									break;
								}
								if (stage == 3 && player2.chapter > 0 && findItemSlot(69 + player2.chapter - 1) < 0)
								{
									dialogKind = 189 + player2.chapter;
									dialogOpen = 0;
									openDialog(dialogKind);
									break;
								}
								if (!checkSlots())
								{
									dialogKind = 31;
									dialogOpen = 0;
									openDialog(31);
									break;
								}
								// Map graphics are dropped before the battle mode is entered.
								frame2 = 0;
								tileSheet = null;
								heroImage2 = null;
								for (int i = 0; i < ICON_CAPACITY; i++)
								{
									npcImages[i] = null;
								}
								for (int i = 0; i < IMAGE_CAPACITY; i++)
								{
									imageCache[i] = null;
								}
								enterMode(modeBattle, false);
								initBattle();
								elapsedTicks = 0L;
								// Read after initBattle, so it takes the value that call leaves
								// behind.
								blinkTick = battleStats.value;
								// Stage 1 gives screen 16 (SCREEN_BATTLE_02) and stage 2 gives
								// screen 17 (SCREEN_BATTLE_03).
								screenId = 15 + stage;
								break;
							}
							if (dialogKind == 25)
							{
								player2.itemStates[pageOffset + cursorIndex] = 2;
								// New item ids are centerY plus the list position, so position 0
								// on the first page becomes id 180. Line 325 subtracts centerY
								// again to reach the same itemStates entry.
								player2.items[player2.itemCount].itemId = (short) (centerY + pageOffset + cursorIndex);
								player2.items[player2.itemCount].amount = 1;
								int pos = 0;
								int itemId = player2.items[player2.itemCount].itemId;
								// This stat change must mirror dialog 26, which adds back the same
								// duration for the same charm. A charm outside 0 to 3 changes no
								// stat.
								if (itemTable[itemId].charm == 0)
								{
									player2.strength -= itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 1)
								{
									player2.defense -= itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 2)
								{
									player2.agility -= itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 3)
								{
									player2.spirit -= itemTable[itemId].duration;
								}
								player2.itemCount++;
								clearItemInfo();
								screenId = previousScreen(true);
								break;
							}
							if (dialogKind == 26)
							{
								player2.itemStates[itemOrder[pageOffset + cursorIndex] - centerY] = 1;
								// actionTargets gives the entry's place in the items list. Later
								// entries shift down one place and the freed last entry is marked
								// empty with id -1.
								for (int i = actionTargets[pageOffset + cursorIndex]; i < player2.itemCount - 1; i++)
								{
									player2.items[i].itemId = player2.items[i + 1].itemId;
									player2.items[i].amount = player2.items[i + 1].amount;
								}
								player2.items[player2.itemCount - 1].itemId = -1;
								player2.items[player2.itemCount - 1].amount = 0;
								player2.itemCount--;
								int pos = 0;
								int itemId = itemOrder[pageOffset + cursorIndex];
								// This reverses the subtraction made by dialog 25 when the item
								// was taken out.
								if (itemTable[itemId].charm == 0)
								{
									player2.strength += itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 1)
								{
									player2.defense += itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 2)
								{
									player2.agility += itemTable[itemId].duration;
								}
								else if (itemTable[itemId].charm == 3)
								{
									player2.spirit += itemTable[itemId].duration;
								}
								// Taking an item out completes every accepted task whose cell kind
								// is 13, shown by a message for 40 ticks.
								for (int i = 0; i < player2.taskCount; i++)
								{
									int task = player2.taskIds[i];
									if (player2.taskStates[task] == 1 && cells2[task].kind == 13)
									{
										player2.taskStates[task] = 2;
										message = "\u8863\u67dc\u4efb\u52a1\u5b8c\u6210";
										messageTimer = 40;
									}
								}
								sortTasks();
								// After removal the same position may now be past the last card,
								// and then the info panel is cleared.
								if (pageOffset + cursorIndex < cardCount)
								{
									showItemInfo(itemOrder[pageOffset + cursorIndex]);
								}
								else
								{
									clearItemInfo();
								}
								screenId = previousScreen(true);
								break;
							}
							if (dialogKind == 33)
							{
								frame2 = 0;
								if (phase2 == modeStory)
								{
									player2.facing = dirDown;
									// Equipment slot 3 holding item 171 to 175 with at most 50
									// uses loses one use per story battle. At zero uses the slot
									// is emptied and saved at once.
									if (phase2 == modeStory && player2.equipment[3].itemId >= 171 && player2.equipment[3].itemId <= 175 && player2.equipment[3].amount <= 50)
									{
										player2.equipment[3].amount--;
										if (player2.equipment[3].amount == 0)
										{
											player.heldItem = (short) heldNone;
											player2.equipment[3].itemId = -1;
											saveSlot(player2.slotIndex);
										}
									}
									// The battle's kills and coins are added to the hero only when
									// a story battle closes here.
									player2.totalKills += stats.kills;
									player2.money += stats.coins;
									player2.stamina = energy;
									fadeStep = 8;
									screenId = 44;
									break;
								}
								releaseMapImages();
								for (int i = 0; i < 18; i++)
								{
									uiImages[i] = null;
								}
								menuImages = loadImages("Menu", menuImages);
								buttonImages = loadImages("PopMenu", buttonImages);
								menuIndex = 0;
								pageOffset = 0;
								screenId = 4;
								break;
							}
							if (dialogKind == 34)
							{
								tileSheet = null;
								heroImage2 = null;
								petImage = null;
								for (int i = 0; i < ICON_CAPACITY; i++)
								{
									npcImages[i] = null;
								}
								for (int i = 0; i < IMAGE_CAPACITY; i++)
								{
									imageCache[i] = null;
								}
								for (int i = 0; i < 18; i++)
								{
									uiImages[i] = null;
								}
								menuImage = null;
								backgroundImage = null;
								frameImage = null;
								cursorImage3 = null;
								releaseImages();
								menuImages = loadImages("Menu", menuImages);
								buttonImages = loadImages("PopMenu", buttonImages);
								frame2 = 0;
								menuIndex = 0;
								cursorIndex = 0;
								pageOffset = 0;
								screenId = 4;
								if (player3.volume > 0)
								{
									playMusic(musicMenu, true);
								}
								break;
							}
							if (dialogKind == 488)
							{
								stopMusic();
								midlet.destroyApp(true);
								break;
							}
							if (dialogKind == 42)
							{
								for (int i = pageOffset + cursorIndex; i < player2.itemCount - 1; i++)
								{
									player2.items[i].itemId = player2.items[i + 1].itemId;
									player2.items[i].amount = player2.items[i + 1].amount;
								}
								player2.items[player2.itemCount - 1].itemId = -1;
								player2.items[player2.itemCount - 1].amount = 0;
								player2.itemCount--;
								panelMode = 1;
								// After the shift this position holds the next item, or -1 if the
								// removed item was last.
								if (player2.items[pageOffset + cursorIndex].itemId >= 0)
								{
									showItemInfo(player2.items[pageOffset + cursorIndex].itemId);
								}
								else
								{
									clearItemInfo();
								}
								screenId = previousScreen(true);
								break;
							}
							if (dialogKind == 194)
							{
								int task = player2.taskIds[pageOffset + cursorIndex];
								// State 0 lets the task be offered again by its giver in
								// handleMapKey.
								player2.taskStates[task] = 0;
								for (int i = pageOffset + cursorIndex; i < player2.taskCount - 1; i++)
								{
									player2.taskIds[i] = player2.taskIds[i + 1];
								}
								player2.taskIds[player2.taskCount - 1] = 0;
								player2.taskCount--;
								screenId = previousScreen(true);
							}
							break;
						}
						// Dialogs 1 and 2 restore the story game from the chosen slot.
						if (phase2 == modeStory)
						{
							for (int i = 0; i < 8; i++)
							{
								menuImages[i] = null;
							}
							releaseMenuImages();
							if (previousScreen(false) == 45)
							{
								tileSheet = null;
								heroImage2 = null;
								for (int i = 0; i < ICON_CAPACITY; i++)
								{
									npcImages[i] = null;
								}
								for (int i = 0; i < IMAGE_CAPACITY; i++)
								{
									imageCache[i] = null;
								}
								for (int i = 0; i < 18; i++)
								{
									uiImages[i] = null;
								}
								menuImage = null;
								backgroundImage = null;
								frameImage = null;
								cursorImage3 = null;
								releaseImages();
							}
							loadHeroData();
							player2.slotIndex = columnIndex;
							// The loaded position is kept aside and put back after loadMapData, so
							// these coordinates win over any that loadMapData sets.
							player2.savedX = player2.x;
							player2.savedY = player2.y;
							player2.savedFacing = player2.savedFacing;
							player2.stamina = 380;
							heroImage2 = loadImage("Hero", player2.heroSprite);
							uiImages = loadImages("GI", uiImages);
							loadMapData();
							player2.x = player2.savedX;
							player2.y = player2.savedY;
							player2.facing = player2.savedFacing;
							heroMoving = false;
							frame2 = 0;
							elapsedTicks = 0L;
							deltaX = player2.x - centerX;
							deltaY = player2.y - centerY2;
							// Set again after loadMapData, so the hero always starts a restored
							// game with 380 stamina.
							player2.stamina = 380;
							resetView();
							saveSlot(player2.slotIndex);
						}
						break;
					}
					screenId = previousScreen(true);
					break;
				}
				if (dialogOpen == 0)
				{
					screenId = previousScreen(true);
				}
				break;
			case -4:
			case -3:
			case 52:
			case 54:
				// Left and right flip choiceIndex between 0 and 1. Only choice 0 runs the dialog's
				// action; any other choice goes back to the previous screen.
				if (++choiceIndex > 1)
				{
					choiceIndex = 0;
				}
				break;
			default:
				break;
		}
	}

	void handlePauseKey(int keyCode)
	{
		switch (keyCode)
		{
			case 35:
				stopMusic();
				// The pound key stops the music and moves to screen 40 with a fade step of 16.
				fadeStep = 16;
				screenId = 40;
				break;
			default:
				break;
		}
	}

	// Challenge mode list: a locked mode asks for the unlock price first.
	void handleModeSelectKey(int keyCode)
	{
		String text = "";
		switch (keyCode)
		{
			case -7:
				screenId = 4;
				break;
			case -5:
			case 53:
				stage = cursorIndex;
				ammoCount = 0;
				columnIndex = 0;
				gridCursor = 0;
				if (player3.unlockedModes[stage] == 0)
				{
					int unlocked = 1;
					for (int i = 0; i < 7; i++)
					{
						if (player3.unlockedModes[i] == 1)
						{
							unlocked++;
						}
					}
					// unlocked starts at 1 plus the modes already open, so the price grows as a
					// cube with each unlock.
					showNotice(new StringBuffer().append("\u6253\u5f00\u6311\u6218\u6a21\u5f0f ").append(unlocked * unlocked * unlocked * 20)
							.append("\u91d1\u5e01\u3002\u9009\u62e9\u4fdd\u5b58\u8fdb\u5ea6").toString(), 180);
					screenId = 56;
					break;
				}
				screenId = 12;
				break;
			case -2:
			case 56:
				// The cursor covers modes 0 to 6, the same seven entries counted for the price.
				if (cursorIndex < 6)
				{
					cursorIndex++;
				}
				animStep = 2;
				break;
			case -1:
			case 50:
				if (cursorIndex > 0)
				{
					cursorIndex--;
				}
				animStep = 2;
				break;
			default:
				break;
		}
	}

	// Pays the unlock price of the chosen mode from a save slot.
	void handleUnlockKey(int keyCode)
	{
		int unlocked = 1;
		for (int i = 0; i < 7; i++)
		{
			if (player3.unlockedModes[i] == 1)
			{
				unlocked++;
			}
		}
		// Must match the price shown in handleModeSelectKey. With no modes unlocked the cost is
		// 1*1*1*20 = 20; with two unlocked it is 3*3*3*20 = 540.
		int cost = unlocked * unlocked * unlocked * 20;
		switch (keyCode)
		{
			case -7:
				screenId = 14;
				break;
			case -5:
			case 53:
				// A slot whose cellX is 0 is refused before its money is checked.
				if (panels[columnIndex].cellX == 0)
				{
					showMessage(44, false);
					break;
				}
				if (panels[columnIndex].cellFlag < cost)
				{
					showMessage(23, false);
					break;
				}
				player3.unlockedModes[stage] = 1;
				saveConfig();
				// loadSlot replaces player2 with the chosen slot, so the price is charged to that
				// slot's money before it is saved back. loadSaves then refreshes the panels shown
				// for the slots.
				loadSlot(columnIndex);
				player2.money -= cost;
				saveSlot(columnIndex);
				columnIndex = 0;
				gridCursor = 0;
				loadSaves();
				screenId = 14;
				break;
			case -2:
			case 56:
				// Save slots 0 to 2 wrap in both directions.
				if (++columnIndex > 2)
				{
					columnIndex = 0;
				}
				break;
			case -1:
			case 50:
				if (--columnIndex < 0)
				{
					columnIndex = 2;
				}
				break;
			default:
				break;
		}
	}

	void handleStageSelectKey(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				screenId = 14;
				break;
			case -5:
			case 53:
				for (int i = 0; i < 8; i++)
				{
					menuImages[i] = null;
				}
				releaseMenuImages();
				uiImages = loadImages("GI", uiImages);
				if (columnIndex == 0)
				{
					// Columns 0 to 5 start on days 0, 4, 9, 14, 19 and 24, so column 3 starts on
					// day 14.
					dayNumber = 0;
				}
				else if (columnIndex == 1)
				{
					dayNumber = 4;
				}
				else if (columnIndex == 2)
				{
					dayNumber = 9;
				}
				else if (columnIndex == 3)
				{
					dayNumber = 14;
				}
				else if (columnIndex == 4)
				{
					dayNumber = 19;
				}
				else if (columnIndex == 5)
				{
					dayNumber = 24;
				}
				enterMode(modeBattle, false);
				initBattle();
				elapsedTicks = 0L;
				frame2 = 0;
				blinkTick = battleStats.value;
				screenId = 15 + stage;
				break;
			case -4:
			case 54:
				if (gridCursor == 0)
				{
					if (++columnIndex > 5)
					{
						columnIndex = 0;
					}
					break;
				}
				// ammoCount wraps within 0 to 2.
				if (++ammoCount > 2)
				{
					ammoCount = 0;
				}
				break;
			case -3:
			case 52:
				if (gridCursor == 0)
				{
					if (--columnIndex < 0)
					{
						columnIndex = 5;
					}
					break;
				}
				if (--ammoCount < 0)
				{
					ammoCount = 2;
				}
				break;
			case -2:
			case -1:
			case 50:
			case 56:
				// Only stage 3 lets the cursor reach the second row, so ammoCount can change only
				// there.
				if (stage == 3)
				{
					gridCursor = gridCursor == 0 ? 1 : 0;
				}
				break;
			default:
				break;
		}
	}

	// Map keys: talking to the selected NPC builds a short script of commands.
	void handleMapKey(int keyCode)
	{
		switch (keyCode)
		{
			case -8:
				showMessage(3, true);
				break;
			case -6:
				openMenu(0);
				break;
			case -5:
			case 53:
				if (selectedIndex >= 0)
				{
					// A finished task is handed in to its NPC first.
					for (int i = 0; i < cellCount; i++)
					{
						if (cells2[i].finishNpc == actors[selectedIndex].id && player2.taskStates[i] == 2)
						{
							player2.state = heroTalking;
							player2.stateTimer = 0;
							actorIndex = -1;
							scriptPos = 0;
							scriptEnd = 2;
							paused = false;
							scripts[0].command = (short) cmdTaskTalk;
							if (actors[selectedIndex].id < 1100)
							{
								// NPC ids below 1100 give text id id-1000 and later ids give
								// id-1090, so 1005 gives 5 and 1105 gives 15.
								scripts[0].textId = (short) (actors[selectedIndex].id - 1000);
							}
							else
							{
								scripts[0].textId = (short) (actors[selectedIndex].id - 1090);
							}
							scripts[0].params[0] = 0;
							scripts[0].params[1] = (short) i;
							// params[2] names the command that scripts[1] runs after the talk.
							// scriptEnd is 2 because two entries are used.
							scripts[0].params[2] = (short) cmdFinishTask;
							scripts[1].command = (short) cmdFinishTask;
							scripts[1].params[0] = (short) i;
							screenId = 42;
							return;
						}
					}
					// Then a new task that this NPC offers.
					for (int i = 0; i < cellCount; i++)
					{
						if (player2.taskStates[i] != 3 && player2.chapter == cells2[i].chapter && player2.level >= cells2[i].minLevel)
						{
							short prerequisite = cells2[i].prerequisite;
							// A task with a prerequisite needs that task at state 3 or more.
							// Regions 1, 2, 5, 3, 4 and 6 also need flags 10, 14, 17, 20, 23 and
							// 26.
							if ((prerequisite < 0 || player2.taskStates[prerequisite] >= 3) && (cells2[i].region != 1 || player2.flags[10] != 0)
									&& (cells2[i].region != 2 || player2.flags[14] != 0) && (cells2[i].region != 5 || player2.flags[17] != 0)
									&& (cells2[i].region != 3 || player2.flags[20] != 0) && (cells2[i].region != 4 || player2.flags[23] != 0)
									&& (cells2[i].region != 6 || player2.flags[26] != 0) && cells2[i].giverNpc == actors[selectedIndex].id && player2.taskStates[i] == 0)
							{
								actorIndex = -1;
								scriptPos = 0;
								scriptEnd = 2;
								paused = false;
								scripts[0].command = (short) cmdTaskTalk;
								if (actors[selectedIndex].id < 1100)
								{
									scripts[0].textId = (short) (actors[selectedIndex].id - 1000);
								}
								else
								{
									scripts[0].textId = (short) (actors[selectedIndex].id - 1090);
								}
								scripts[0].params[0] = 0;
								scripts[0].params[1] = (short) i;
								scripts[0].params[2] = (short) cmdAcceptTask;
								scripts[1].command = (short) cmdAcceptTask;
								scripts[1].params[0] = (short) i;
								player2.state = heroTalking;
								player2.stateTimer = 0;
								screenId = 42;
								return;
							}
						}
					}
					paused = false;
					if (actors[selectedIndex].id < 1114)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 1;
						scripts[0].command = (short) cmdTalk;
						if (actors[selectedIndex].id < 1100)
						{
							scripts[0].textId = (short) (actors[selectedIndex].id - 1000);
						}
						else
						{
							scripts[0].textId = (short) (actors[selectedIndex].id - 1090);
						}
						scripts[0].params[0] = 0;
						// Half the time the line depends on the chapter: chapter 2 with text id 5
						// gives line 65.
						if (chancePercent(50))
						{
							scripts[0].params[1] = (short) (player2.chapter * 30 + scripts[0].textId);
						}
						else if (actors[selectedIndex].id < 1100)
						{
							scripts[0].params[1] = (short) (150 + 10 * nextRandom(3) + scripts[0].textId);
						}
						else
						{
							scripts[0].params[1] = (short) (170 + scripts[0].textId);
						}
						player2.state = heroTalking;
						player2.stateTimer = 0;
						screenId = 42;
						break;
					}
					if (actors[selectedIndex].id == 1114)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].command = (short) cmdTalk;
						scripts[0].textId = 24;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 8;
						// params[0] picks the shop. Ids 1114, 1116, 1118 and 1119 open shops 0 to
						// 3.
						scripts[1].command = (short) cmdShop;
						scripts[1].params[0] = 0;
						player2.state = heroTalking;
						player2.stateTimer = 0;
						screenId = 42;
						break;
					}
					// At rank 13 or more this NPC does nothing, as do id 1117 and ids past 1122.
					if (actors[selectedIndex].id == 1115 && player2.rank < 13)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].command = (short) cmdTalk;
						scripts[0].textId = 25;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 9;
						scripts[1].command = (short) cmdUpgrade;
						player2.state = heroTalking;
						player2.stateTimer = 0;
						screenId = 42;
						break;
					}
					if (actors[selectedIndex].id == 1116)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].command = (short) cmdTalk;
						scripts[0].textId = 26;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 24;
						scripts[1].command = (short) cmdShop;
						scripts[1].params[0] = 1;
						player2.state = heroTalking;
						player2.stateTimer = 0;
						screenId = 42;
						break;
					}
					if (actors[selectedIndex].id == 1118)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].command = (short) cmdTalk;
						scripts[0].textId = 28;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 26;
						scripts[1].command = (short) cmdShop;
						scripts[1].params[0] = 2;
						player2.state = heroTalking;
						player2.stateTimer = 0;
						screenId = 42;
						break;
					}
					if (actors[selectedIndex].id == 1119)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].command = (short) cmdTalk;
						scripts[0].textId = 29;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 27;
						scripts[1].command = (short) cmdShop;
						scripts[1].params[0] = 3;
						player2.state = heroTalking;
						player2.stateTimer = 0;
						screenId = 42;
						break;
					}
					if (actors[selectedIndex].id == 1120)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].command = (short) cmdTalk;
						scripts[0].textId = 30;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 28;
						scripts[1].command = (short) cmdStorage;
						player2.state = heroTalking;
						player2.stateTimer = 0;
						screenId = 42;
						break;
					}
					if (actors[selectedIndex].id == 1121)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 2;
						scripts[0].command = (short) cmdTalk;
						scripts[0].textId = 31;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 29;
						scripts[1].command = (short) cmdTraining;
						scripts[1].params[0] = 0;
						player2.state = heroTalking;
						player2.stateTimer = 0;
						screenId = 42;
						break;
					}
					if (actors[selectedIndex].id == 1122)
					{
						actorIndex = -1;
						scriptPos = 0;
						scriptEnd = 1;
						scripts[0].command = (short) cmdTalk;
						scripts[0].textId = 32;
						scripts[0].params[0] = 0;
						scripts[0].params[1] = 0;
						player2.state = heroTalking;
						player2.stateTimer = 0;
						screenId = 42;
					}
				}
				break;
			case -4:
			case 54:
				moveHero(dirRight);
				break;
			case -3:
			case 52:
				moveHero(dirLeft);
				break;
			case -2:
			case 56:
				moveHero(dirDown);
				break;
			case -1:
			case 50:
				moveHero(dirUp);
				break;
			case 35:
				openMenu(4);
				break;
			case 42:
				// The star key works only while eventStep is below 100.
				if (player2.eventStep < 100)
				{
					menuIndex = 0;
					pushState(22);
					menuImage = loadImage("softmenu", 14);
					screenId = 55;
				}
				break;
			default:
				break;
		}
	}
}
