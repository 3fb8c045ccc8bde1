import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Game canvas: dispatches key input to the handler of the current screen state and
// releases or loads the images each screen needs.
class GameCanvas extends Canvas implements Runnable {

	public static final int KEY_BACK = -7;
	int imageCapacity = 356;
	byte iconCapacity = 32;
	int tableSize = 341;
	byte uiImageCapacity = 18;
	public static final byte MODE_HERO = 7;
	public static final byte MODE_PLAY = 8;
	public static final byte STATE_13 = 13;
	public static final byte STATE_16 = 16;
	public static final byte STATE_17 = 17;
	public static final byte STATE_18 = 18;
	public static final byte STATE_19 = 19;
	public static final byte STATE_21 = 21;
	public static final byte STATE_31 = 31;
	public static final byte STATE_RESUME = 33;
	byte dirUp = 0;
	byte dirLeft = 3;
	byte actionNone = 0;
	byte actionStand = 2;
	byte actionWalk = 3;
	byte slotModePlay = 0;
	byte slotModeView = 1;
	byte playMenuScreen = 10;
	byte screen13 = 13;
	byte screen17 = 17;
	byte screen19 = 19;
	byte flagOff = 0;
	byte flagOn = 1;
	byte screenNone = 0;
	byte slotScreen = 11;
	byte titleScreen = 3;
	byte altScreen17 = 17;
	byte screen20 = 20;
	byte soundSelect = 1;
	byte soundMenu = 2;
	byte repeatDelay = 30;
	byte frameDelay = 30;
	byte musicTitle = 12;
	byte musicGame = 18;
	byte musicEnd = 22;
	short[] coordTable = {13, 12, 14, 15, 17, 15, 16, 16, 16, 10, 9, 9, 12, 17, 11, 12, 11, 16, 17, 15, 12, 14, 3, 11};
	Hero hero = new Hero();
	PetState player = new PetState();
	long elapsedTicks;
	boolean busy;
	boolean confirmArmed;
	int confirmTarget;
	Settings player3 = new Settings();
	SaveSlot[] saveSlots = new SaveSlot[4];
	int viewOffsetX;
	int viewOffsetY;
	int tickCounter;
	int[] workValues = new int[12];
	boolean inputLocked;
	boolean paused2;
	int currentLevelIndex;
	int cursorIndex;
	int slotIndex;
	int animState;
	int gameState;
	int slotMode;
	int stepCount;
	Image helpImage;
	Image messageBg;
	Image stageImage;
	Image panelImage;
	Image statusImage;
	byte[] dataBuffer;
	int pendingAction;
	int cameraX;
	int cameraY;
	Image heroImage;
	Image tileImage;
	Image[] npcImages = new Image[imageCapacity];
	Image[] iconImages = new Image[iconCapacity];
	Image[] uiImages = new Image[18];
	Image[] effectImages = new Image[8];
	Image petImage;
	Image cursorImage;
	short frameTick;
	int offsetX;
	int offsetY;
	ItemInfo itemInfo = new ItemInfo();
	Image[] portraitImages = new Image[10];
	Image[] menuImages = new Image[8];
	Image[] buttonImages = new Image[10];
	int animPose;
	Record attackRec;
	SoundPlayer soundPlayer;
	Image[] panels = new Image[8];
	boolean visible;
	Image messageIcon;
	Image optionIcon;
	int previousState;
	int pausedFlag;
	static int sharedCounter = 0;
	int mapListCount = -1;
	Image buttonImage;
	int selectedIndex;
	Image arrowImage;
	Image frameImage;

	class EntityData {
		String name = "";
		short x;
		short y;
		short width;
		short height;
		short type;
		short frame;
		short direction;
		short state;
		short target;
		short speed;
		short imageIndex;
		short timer;
		int flags;
	}

	class ItemData {
		short id;
		short type;
		short x;
		short y;
		short width;
		short height;
		short price;
		short count;
		short flags;
	}

	class EnemyData {
		short id;
		short type;
		short x;
		short y;
		short width;
		short height;
		short health;
		short damage;
		short speed;
	}

	class Counters {
		int score;
		int coins;
		int kills;
		int jumps;
		int steps;
		int bonus;
		int time;
		int combo;
		int lives;
		int level;
		int stars;

		public void reset() {
			score = 0;
			coins = 0;
			kills = 0;
			jumps = 0;
			steps = 0;
			bonus = 0;
			time = 0;
			combo = 0;
			lives = 0;
			level = 0;
			stars = 0;
		}
	}

	class Totals {
		int wins;
		int losses;
		int draws;
		int played;
		int best;
		int last;

		public void reset() {
			wins = 0;
			losses = 0;
			draws = 0;
			played = 0;
			best = 0;
			last = 0;
		}
	}

	class ItemInfo {
		short id;
		short type;
		short x;
		short y;
		short width;
		short height;
		short frame;
		short count;
		short value;
		short state;
		short timer;
		short flags;
	}

	class Settings {
		int soundLevel;
		int vibrationLevel;
		int speed;
		int language;
		int difficulty;
		int brightness;
		int[] unlocked = new int[7];
		int[] records = new int[21];
	}

	protected void keyPressed(int keyCode) {
		// Any key handled outside state 22 resets this counter to -1, so the first press after
		// coming back to state 22 is always dropped.
		if (gameState != 22)
			mapListCount = -1;
		switch (gameState) {
		case 1:
			attackRec.handleKey(keyCode);
			break;
		case 3:
			handleHeroSelect(keyCode);
			break;
		case 4:
			handleMainMenu(keyCode);
			break;
		case 5:
			handleOptions(keyCode);
			break;
		case 6:
			handleNewGame(keyCode);
			break;
		case 7:
			handleSlotPick(keyCode);
			break;
		case 8:
			handleItemSelect(keyCode);
			break;
		case 9:
			handlePetSelect(keyCode);
			break;
		case 10:
			handleBattleStart(keyCode);
			break;
		case 11:
			handleBattleAction(keyCode);
			break;
		case 12:
			handleScreen12Key(keyCode);
			break;
		case 13:
			handleScreen13Key(keyCode);
			break;
		case 14:
			handleScreen14Key(keyCode);
			break;
		case 15:
			handleScreen15Key(keyCode);
			break;
		case 16:
			handleScreen16Key(keyCode);
			break;
		case 17:
			handleHarvestKey(keyCode);
			break;
		case 18:
			handleScreen18Key(keyCode);
			break;
		case 19:
			handleScreen19Key(keyCode);
			break;
		case 20:
		case 21:
			onDigitKey(keyCode);
			break;
		case 22:
			// the first press after entering this screen is ignored
			if (++mapListCount < 1)
				return;
			handlePlayState(keyCode);
			break;
		case 23:
			handleScreen23Key(keyCode);
			break;
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			handleScriptKey(keyCode);
			break;
		case 31:
			handleRecipeKey(keyCode);
			break;
		case 32:
			handleActionKey(keyCode);
			break;
		case 33:
		case 79:
			switch (keyCode) {
			case -5:
			case 53:
				gameState = popState(true);
				return;
			default:
				return;
			}
		case 42:
			onKeyAction(keyCode);
			break;
		case 45:
			handleKey2(keyCode);
			break;
		case 46:
			handleZoneKey(keyCode);
			break;
		case 47:
			handleSkipKey(keyCode);
			break;
		case 48:
			handleTrainKey(keyCode);
			break;
		case 49:
			handleDirKey(keyCode);
			break;
		case 50:
			handleSetKey(keyCode);
			break;
		case 51:
			handleWeaponKey(keyCode);
			break;
		case 52:
			handleMenuKey2(keyCode);
			break;
		case 55:
			handleItemKey(keyCode);
			break;
		case 56:
			handleScreen56Key(keyCode);
			break;
		case 57:
			handleConfirmKey(keyCode);
			break;
		case 58:
			handleScreen58Key(keyCode);
			break;
		case 73:
			handleScreen73Key(keyCode);
			break;
		case 76:
			handleScreen76Key(keyCode);
			break;
		case 126:
			attackRec.handleOptionKey(keyCode);
			break;
		case 999:
			// resume after the application was hidden
			if (keyCode == -5) {
				gameState = previousState;
				// A pending confirmation is replayed through enterMode and busy stays set.
				// Otherwise busy is cleared.
				if (busy && confirmArmed) {
					enterMode(confirmTarget, true);
					break;
				}
				busy = false;
			}
			break;
		default:
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		inputLocked = false;
		// Releasing any key ends the walk animation on the play screen (22).
		if (gameState == 22 && hero.action == actionWalk) {
			hero.action = actionStand;
			hero.frame = 0;
		}
	}

	protected void hideNotify() {
		// Returning early keeps a second hide from overwriting previousState with 999. Without it,
		// resume would lead back to the resume screen.
		if (gameState == 999)
			return;
		pausedFlag = 1;
		previousState = gameState;
		// A failure while pausing sound is caught so the rest of the hide bookkeeping always runs.
		try {
			soundPlayer.pause();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		inputLocked = false;
		// No key release arrives while hidden, so a walking hero is put back to standing here.
		if (gameState == 22 && hero.action == actionWalk) {
			hero.action = actionStand;
			hero.frame = 0;
		}
		visible = false;
	}

	protected void showNotify() {
		// States 33 and 79 are popped first. If the canvas was hidden, the resume state 999 then
		// replaces whatever was popped.
		if (gameState == 33 || gameState == 79) {
			gameState = popState(true);
		}
		if (pausedFlag == 1) {
			gameState = 999;
			pausedFlag = 0;
		}
		visible = true;
	}

	void handleHeroSelect(int keyCode) {
		// Only FIRE leaves this screen. Afterwards panels is null, not just emptied, so any later
		// use of it needs a new array.
		if (keyCode == -5) {
			for (int i = 0; i < 6; i++)
				panels[i] = null;
			panels = null;
			for (int i = 0; i < 10; i++)
				portraitImages[i] = null;
			buttonImage = null;
			menuImages = loadImages("Menu", menuImages);
			animPose = 0;
			animState = 0;
			currentLevelIndex = 0;
			gameState = 4;
			onMenuChanged(musicTitle, false);
			if (helpImage != null)
				helpImage = null;
			if (messageIcon != null)
				messageIcon = null;
			if (optionIcon != null)
				optionIcon = null;
		}
	}

	void handleMainMenu(int keyCode) {
		switch (keyCode) {
		case -2: // DOWN
		case 56: // 8
			// The menu has seven entries, 0..6, and wraps at both ends.
			currentLevelIndex++;
			if (currentLevelIndex > 6)
				currentLevelIndex = 0;
			animState = 2;
			break;
		case -1: // UP
		case 50: // 2
			currentLevelIndex--;
			if (currentLevelIndex < 0)
				currentLevelIndex = 6;
			animState = 2;
			break;
		case -5: // FIRE
		case 53: // 5
			if (currentLevelIndex == 0) {
				animPose = 0;
				cursorIndex = 0;
				animState = 0;
				slotMode = slotModePlay;
				gameState = 10;
			} else if (currentLevelIndex == 1) {
				loadSaves();
				animPose = 0;
				animState = 0;
				cursorIndex = 0;
				gameState = 14;
				slotMode = slotModeView;
			} else if (currentLevelIndex == 2) {
				animPose = 0;
				cursorIndex = 0;
				gameState = 6;
			} else if (currentLevelIndex == 3) {
				// Entry 3 stops attackRec by clearing its running flag.
				attackRec.running = false;
			} else if (currentLevelIndex == 4) {
				cursorIndex = 0;
				// Entries 4, 5 and 6 push the menu state so their Back key can pop straight back
				// to it.
				pushState(gameState);
				gameState = 5;
			} else if (currentLevelIndex == 5) {
				pushState(gameState);
				gameState = 9;
			} else if (currentLevelIndex == 6) {
				pushState(gameState);
				selectStage();
				attackRec.open();
				gameState = 126;
			}
			break;
		}
	}

	void handleNewGame(int keyCode) {
		switch (keyCode) {
		// Back goes directly to the main menu (4) without popping the state stack.
		case -7: // LSK
			gameState = 4;
			break;
		case -5: // FIRE
		case 53: // 5
			if (cursorIndex == 0) {
				slotIndex = 0;
				helpImage = loadImage("commonGI", 20);
				pushState(gameState);
				gameState = 7;
			} else if (cursorIndex == 1) {
				slotIndex = 0;
				helpImage = loadImage("key.png");
				pushState(gameState);
				gameState = 8;
			}
			break;
		case -2: // DOWN
		case 56: // 8
			cursorIndex++;
			if (cursorIndex > 1)
				cursorIndex = 0;
			animPose = 2;
			break;
		case -1: // UP
		case 50: // 2
			cursorIndex--;
			if (cursorIndex < 0)
				cursorIndex = 1;
			animPose = 2;
			break;
		}
	}

	void handleSlotPick(int keyCode) {
		switch (keyCode) {
		case -7: // Back / RSK
			gameState = popState(true);
			helpImage = null;
			if (gameState == 45 || gameState == 58) {
				for (int i = 0; i < 10; i++)
					buttonImages[i] = null;
			}
			break;
		case -4: // Right
		case 54: // 6
			// Six slots, 0..5, wrapping at both ends.
			slotIndex++;
			if (slotIndex > 5)
				slotIndex = 0;
			break;
		case -3: // Left
		case 52: // 4
			slotIndex--;
			if (slotIndex < 0)
				slotIndex = 5;
			break;
		}
	}

	void handleItemSelect(int keyCode) {
		switch (keyCode) {
		case -7: // Back
			helpImage = null;
			gameState = popState(true);
			if (gameState == 45 || gameState == 58) {
				releaseMapImages();
			}
			break;
		case -4: // Right
		case 54: // 6
			// Eight entries, 0..7, wrapping at both ends.
			slotIndex++;
			if (slotIndex > 7)
				slotIndex = 0;
			break;
		case -3: // Left
		case 52: // 4
			slotIndex--;
			if (slotIndex < 0)
				slotIndex = 7;
			break;
		}
	}

	void handlePetSelect(int keyCode) {
		switch (keyCode) {
		case -3: // Left
		case 52: // 4
			// Seven entries, 0..6, wrapping at both ends.
			selectedIndex--;
			if (selectedIndex < 0)
				selectedIndex = 6;
			break;
		case -4: // Right
		case 54: // 6
			selectedIndex++;
			if (selectedIndex > 6)
				selectedIndex = 0;
			break;
		case -7: // Back
			selectedIndex = 0;
			gameState = popState(true);
			break;
		}
	}

	void handleOptions(int keyCode) {
		switch (keyCode) {
		case -7: // Back
			// Settings are saved before the state is popped, so every exit path saves them.
			saveConfig();
			gameState = popState(true);
			// Coming back to state 45 or 58 releases map images and puts the cursor on that
			// screen's options entry (4 or 2).
			if (gameState == 45) {
				releaseMapImages();
				cursorIndex = 4;
			} else if (gameState == 58) {
				releaseMapImages();
				cursorIndex = 2;
			} else {
				if (player3.soundLevel > 0)
					enterMode(soundMenu, true);
			}
			break;
		case -5: // FIRE
		case -4: // Right
		case 53: // 5
		case 54: // 6
			if (cursorIndex == 0) {
				// Sound only toggles between 0 and 4. Left and right do the same thing here.
				if (player3.soundLevel == 4)
					player3.soundLevel = 0;
				else
					player3.soundLevel = 4;
				if (player3.soundLevel > 0) {
					// Music restarts through enterMode when popState(false) returns the main menu
					// (4), and through onMenuChanged otherwise.
					if (popState(false) == 4) {
						enterMode(soundMenu, true);
					} else {
						onMenuChanged(musicTitle, false);
					}
				} else {
					exitMode();
				}
			} else if (cursorIndex == 1) {
				// Right steps speed down by 30 and wraps below 20 to 140. Starting at 140, presses
				// give 110, 80, 50, 20, then 140 again.
				player3.speed -= 30;
				if (player3.speed < 20)
					player3.speed = 140;
			}
			break;
		case -3: // Left
		case 52: // 4
			if (cursorIndex == 0) {
				if (player3.soundLevel == 4)
					player3.soundLevel = 0;
				else
					player3.soundLevel = 4;
				if (player3.soundLevel > 0) {
					if (popState(false) == 4) {
						enterMode(soundMenu, true);
					} else {
						onMenuChanged(musicTitle, false);
					}
				} else {
					exitMode();
				}
			} else if (cursorIndex == 1) {
				// Left steps up by 30 and wraps above 140 to 20. For example, 140 becomes 170,
				// which wraps to 20.
				player3.speed += 30;
				if (player3.speed > 140)
					player3.speed = 20;
			}
			break;
		case -2: // Down
		case 56: // 8
			cursorIndex++;
			if (cursorIndex > 1)
				cursorIndex = 0;
			break;
		case -1: // Up
		case 50: // 2
			cursorIndex--;
			if (cursorIndex < 0)
				cursorIndex = 1;
			break;
		}
	}

	void handleBattleStart(int keyCode) {
		switch (keyCode) {
		case -7: // Back
			gameState = 4;
			break;
		case -5: // Select
		case 53: // 5
			pushState(gameState);
			loadSaves();
			// When slot 0 is uninitialized, the state is pushed a second time and the saves are
			// reloaded. The stack then holds two entries for this screen.
			if (saveSlots[0].initialized == 0) {
				loadHeroData();
				pushState(gameState);
				loadSaves();
			}
			slotIndex = 0;
			gameState = 11;
			break;
		case -2: // Down
		case 56:
			cursorIndex++;
			if (cursorIndex > 1)
				cursorIndex = 0;
			animPose = 2;
			break;
		case -1: // Up
		case 50:
			cursorIndex--;
			if (cursorIndex < 0)
				cursorIndex = 1;
			animPose = 2;
			break;
		}
	}

	void loadHeroData() {
		hero = createSettings();
		// item ids 171..175 in the fourth item slot are pets
		if (hero.items[3].id >= 171 && hero.items[3].id <= 175) {
			petImage = loadImage("Pet", hero.items[3].id - 171);
			player.mode = (short) actionStand;
			player.direction = (short) hero.direction;
			player.frame = 0;
			player.kind = (short) (hero.items[3].id - 171);
			player.y = (short) hero.y;
			// The pet is placed 20 pixels beside the hero: to the left when facing up or left, to
			// the right otherwise. For example, hero.x 100 facing left gives pet x 80.
			if (hero.direction != dirUp && hero.direction != dirLeft)
				player.x = (short) (hero.x + 20);
			else
				player.x = (short) (hero.x - 20);
		} else
			player.mode = (short) actionNone;
	}

	void handleBattleAction(int keyCode) {
		switch (keyCode) {
		case -7: // Back
			gameState = popState(true);
			break;
		case -5: // Select
		case 53:
			pendingAction = -1;
			// Cursor 1 starts a new game. An already saved slot is never overwritten; message 1 is
			// shown instead.
			if (cursorIndex == 1) {
				if (saveSlots[slotIndex].saved > 0) {
					showMessage(1, true);
					break;
				}
				if (slotMode == slotModePlay) {
					for (int i = 0; i < 8; i++)
						menuImages[i] = null;
					releaseMapImages();
					// Coming from state 45, every play-screen image is released before the new
					// game's images are loaded.
					if (popState(false) == 45) {
						tileImage = null;
						heroImage = null;
						for (int i = 0; i < iconCapacity; i++)
							iconImages[i] = null;
						for (int i = 0; i < imageCapacity; i++)
							npcImages[i] = null;
						for (int i = 0; i < 18; i++)
							uiImages[i] = null;
						messageBg = null;
						stageImage = null;
						panelImage = null;
						statusImage = null;
						clearItemImages();
					}
					loadHeroData();
					hero.slot = slotIndex;
					// Position and direction are stored before loadMapData and written back after
					// it. The hero therefore starts where loadHeroData put it, whatever map
					// loading does.
					hero.savedX = hero.x;
					hero.savedY = hero.y;
					hero.savedDirection = hero.savedDirection;
					hero.energy = 380;
					heroImage = loadImage("Hero", hero.imageIndex);
					uiImages = loadImages("GI", uiImages);
					loadMapData();
					hero.x = hero.savedX;
					hero.y = hero.savedY;
					hero.direction = hero.savedDirection;
					paused2 = false;
					stepCount = 0;
					elapsedTicks = 0L;
					// The camera is offset from the hero by the view offset. For example, hero.x
					// 200 with viewOffsetX 88 gives cameraX 112.
					cameraX = hero.x - viewOffsetX;
					cameraY = hero.y - viewOffsetY;
					// Energy is set again after map loading so the level always starts at 380.
					hero.energy = 380;
					startLevel();
					initSlot(hero.slot);
				}
				break;
			}
			// An empty slot cannot be loaded. Play mode reached from state 10 shows message 2,
			// view mode shows message 40, and any other case does nothing.
			if (saveSlots[slotIndex].saved == 0) {
				if (slotMode == slotModePlay && popState(false) == 10) {
					showMessage(2, true);
					break;
				}
				if (slotMode == slotModeView)
					showMessage(40, false);
				break;
			}
			if (slotMode == slotModePlay) {
				for (int i = 0; i < 8; i++)
					menuImages[i] = null;
				releaseMapImages();
				if (popState(false) == 45) {
					tileImage = null;
					heroImage = null;
					for (int i = 0; i < iconCapacity; i++)
						iconImages[i] = null;
					for (int i = 0; i < imageCapacity; i++)
						npcImages[i] = null;
					for (int i = 0; i < 18; i++)
						uiImages[i] = null;
					messageBg = null;
					stageImage = null;
					panelImage = null;
					statusImage = null;
					clearItemImages();
				}
				// Loading a saved slot sets no energy or slot initialization here, unlike the
				// new-game path above.
				loadSlot(slotIndex);
				hero.slot = slotIndex;
				hero.savedX = hero.x;
				hero.savedY = hero.y;
				hero.savedDirection = hero.savedDirection;
				heroImage = loadImage("Hero", hero.imageIndex);
				uiImages = loadImages("GI", uiImages);
				loadMapData();
				hero.x = hero.savedX;
				hero.y = hero.savedY;
				hero.direction = hero.savedDirection;
				paused2 = false;
				stepCount = 0;
				elapsedTicks = 0L;
				cameraX = hero.x - viewOffsetX;
				cameraY = hero.y - viewOffsetY;
				startLevel();
			}
			break;
		case -2: // Down
		case 56:
			slotIndex++;
			// Only three slots, 0..2, are reachable here, even though saveSlots holds four.
			if (slotIndex > 2)
				slotIndex = 0;
			break;
		case -1: // Up
		case 50:
			slotIndex--;
			if (slotIndex < 0)
				slotIndex = 2;
			break;
		}
	}
}
