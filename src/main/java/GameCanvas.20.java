import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	int cellCount = 341;
	byte baseStorage = 24;
	int specialItemStart = 180;
	byte lineHeight = 18;
	public static final byte SCENE_LOGO = 1;
	public static final byte SCENE_SHOP = 18;
	public static final byte SCENE_KITCHEN = 20;
	public static final byte SCENE_RESULT = 30;
	public static final byte SCENE_RANKING = 31;
	public static final byte SCENE_END = 33;
	byte HERO_ACTION_WALK = 2;
	byte STATE_BUSY = 5;
	byte ALERT_NONE = 0;
	byte DIR_DOWN = 1;
	byte ALERT_SHOWN = 1;
	byte KIND_FAST = 4;
	byte KIND_MIDDLE = 9;
	byte KIND_SHIELD = 11;
	byte ITEM_SWORD = 14;
	byte ITEM_LAST = 19;
	byte SLOT_FREE = 0;
	byte ACTION_ATTACK_MIN = 2;
	byte ACTION_SLASH = 5;
	byte ACTION_HEAL = 6;
	byte ACTION_CHARGE = 9;
	byte KIND_EMPTY = 0;
	byte KIND_TIMER = 3;
	byte KIND_WALKING = 4;
	byte KIND_HAPPY = 6;
	byte KIND_ANGRY = 9;
	byte KIND_DONE = 10;
	byte LEVEL_MID = 5;
	byte LEVEL_HIGH = 7;
	byte LEVEL_LOW = 1;
	byte ACTION_SAVE = 30;
	byte SOUND_ALERT = 9;
	byte MENU_ROWS = 12;
	byte SOUND_END = 33;

	Player player2 = new Player();
	Actor player = new Actor();
	Cell[] cells2 = new Cell[cellCount];

	long elapsedTicks, lastTick;
	String message;
	int[] damageTable = new int[12];

	boolean paused2;
	int phase2;

	Actor[] actors = new Actor[ICON_CAPACITY];
	int actorIndex;
	boolean paused;
	Image backgroundImage3;
	Effect[] effects = new Effect[64];

	short cursor;

	int dayNumber;
	int energy, maxEnergy, spawnTimer, spawnTimer2, actionDelay;
	int stage, ammoCount;
	short comboCount, flashTimer, messageTimer;
	short freezeTicks;
	boolean comboActive;
	boolean needsRedraw, isBusy;

	byte[] customerData = new byte[24];

	Settings battleStats = new Settings();

	Unit[] units = new Unit[9];
	Cell[] cells3 = new Cell[9];

	Enemy[] enemies = new Enemy[30];
	Counters stats = new Counters();

	class Enemy {
		int ingredient;
		int duration;
		int state;
		int price;
		int variant;
		int offset;
		int timer;
		int bonus;
		int scale;
		int span;
		int urgent;

		/**
		 * State 0 is both KIND_EMPTY and SLOT_FREE, so a reset enemy is a free slot.
		 */
		public void reset() {
			this.ingredient = 0;
			this.duration = 0;
			this.state = 0;
			this.price = 0;
			this.variant = 0;
			this.offset = 0;
			this.timer = 0;
			this.bonus = 0;
			this.scale = 0;
			this.span = 0;
			this.urgent = 0;
		}
	}

	class Settings {
		short buyCount, baseExp;
		short address, animFrames;
		short energy, acc;
		short extraValue;
		short rank, bonusRate, bonus;
		short baseDelay, color;
	}

	class Record {
		short kind, agility, cost;
		short fame, height;
		short animSpeed, critChance;
		short area, height2;
	}

	class Guest {
		int state2, counter;
		int lane, hits;
		int timer, state;

		public void reset() {
			this.state2 = 0;
			this.counter = 0;
			this.lane = 0;
			this.hits = 0;
			this.timer = 0;
			this.state = 0;
		}
	}

	class Unit {
		int apples, counter;
		int attack, action, agility;
		int bonus, difficulty;
		int ammo, cooldown, flag, berries;
		int[] slotA = new int[2];
		int[] slotB = new int[2];
		int[] slotC = new int[2];
		int[] dirtyFlags = new int[2];

		/**
		 * action 0 equals SLOT_FREE, so a reset unit can be claimed by findFreeCustomer.
		 */
		public void reset() {
			this.apples = 0;
			this.counter = 0;
			this.attack = 0;
			this.action = 0;
			this.agility = 0;
			this.bonus = 0;
			this.difficulty = 0;
			this.ammo = 0;
			this.cooldown = 0;
			this.flag = 0;
			this.berries = 0;

			for (int i = 0; i < 2; i++) {
				slotA[i] = 0;
				slotB[i] = 0;
				slotC[i] = 0;
				dirtyFlags[i] = 0;
			}
		}
	}

	class Actor {
		short posX, mode, dirX, dirY;
		short armor, animTimer, damage;
		short ammo, attackSpeed;
		short level, cooldown;
		short alive, dir;
		short bonus, delay;
		short combo, flags;
		short[] animX = new short[5];
		short[] animY = new short[5];
		short anim, endTile;
	}

	class AnimData {
		short eventType;
		short endFrame;
		short eventCount;
		short count;
		short[] history = new short[10];
	}

	// ---------- customer system ----------

	void updateCustomers() {
		int i, l;
		// Nothing happens during the first 60 ticks or while freezeTicks is positive.
		if (elapsedTicks < 60 || freezeTicks > 0)
			return;

		for (i = 0; i < 9; i++) {
			if (enemies[i].state == KIND_EMPTY)
				continue;

			if (enemies[i].state == KIND_WALKING) {
				enemies[i].timer -= enemies[i].offset;
				// l is the walker's position in scale units. Since span is scale * ratio, l is
				// roughly timer / ratio: with ratio 3, scale 20 and span 60, a timer of -30 gives
				// l = -10, which is past the -5 limit.
				l = enemies[i].timer * enemies[i].scale / enemies[i].span;
				// walked out of reach without being served
				if (l < -5) {
					stats.goodCount++;
					enemies[i].state = KIND_ANGRY;
					enemies[i].timer = 20;
					// Keeps the position where the customer left, for the angry display.
					enemies[i].offset = l;
					penalize();

					// The best combo is saved before the streak is cleared, so the record is never
					// lost.
					if (comboCount > stats.losses)
						stats.losses = comboCount;
					comboCount = 0;
					flashTimer = 0;
					comboActive = false;
				}
			} else if (enemies[i].state == KIND_TIMER) {
				// While player mode is 1, waiting customers' timers do not run down.
				if (player.mode == 1)
					continue;
				if (enemies[i].timer > 0)
					enemies[i].timer--;
				if (enemies[i].timer == 0) {
					// waited too long
					enemies[i].state = KIND_ANGRY;
					enemies[i].timer = 20;
					enemies[i].offset = enemies[i].scale;
					enemies[i].duration = 0;
					stats.goodCount++;
					penalize();

					if (comboCount > stats.losses)
						stats.losses = comboCount;
					comboCount = 0;
					flashTimer = 0;
					comboActive = false;
				}
			} else if (enemies[i].state >= KIND_HAPPY
					&& enemies[i].state <= KIND_ANGRY) {
				if (enemies[i].timer > 0)
					enemies[i].timer--;
				if (enemies[i].timer == 0) {
					enemies[i].state = KIND_EMPTY;
					spawnTimer2--;
				}
			}

			// Fires once per countdown, on the tick the timer reaches 18 out of the 20 set on
			// entry.
			if (enemies[i].state == KIND_HAPPY && enemies[i].timer == 18) {
				onMenuChanged(ACTION_SAVE, false);
			} else if (enemies[i].state == KIND_ANGRY && enemies[i].timer == 18) {
				onTick(500);
				onMenuChanged(SOUND_ALERT, false);
			}
		}

		// spawn a new group once the delay has run out
		if (spawnTimer > 0) {
			actionDelay--;
			if (actionDelay <= 0 && spawnTimer2 < 9) {
				l = randomRange(battleStats.energy, battleStats.acc);
				int count = 0;
				for (i = 0; i < l; i++) {
					// A failed probe just shrinks the group. count tracks how many actually
					// spawned.
					int idx = findFreeSlot(9);
					if (idx >= 0) {
						enemies[idx].ingredient = pickIngredient();
						enemies[idx].state = KIND_TIMER;
						enemies[idx].duration = randomRange(battleStats.buyCount,
								battleStats.baseExp);
						enemies[idx].timer = enemies[idx].duration;

						// Integer division: color - baseDelay = 90 gives ratio 3. Any gap below 30
						// gives 0, and then span is 0.
						int ratio = (battleStats.color - battleStats.baseDelay) / 30;
						enemies[idx].scale = randomRange(10, 30);
						enemies[idx].span = enemies[idx].scale * ratio;
						// Walking speed grows with the day: day 45 gives 1 + 2 = 3.
						enemies[idx].offset = 1 + dayNumber / 20;
						enemies[idx].variant = nextRandom(5);
						enemies[idx].bonus = 0;

						// The urgent chance is (fame + 100) in 1400. For example, fame 40 gives
						// 140/1400, which is 10%. Mode 3 forces every new customer to be urgent.
						if (nextRandom(1400) < (player2.fame + 100)
								&& phase2 == ALERT_NONE)
							enemies[idx].urgent = 1;
						else
							enemies[idx].urgent = 0;
						if (player.mode == 3)
							enemies[idx].urgent = 1;
						// spawnTimer2 counts occupied slots. It is decremented when a happy or
						// angry countdown ends, and spawning stops at 9.
						spawnTimer2++;
						count++;
					}
				}
				// The next delay is drawn even if no customer found a slot.
				actionDelay = randomRange(battleStats.address,
						battleStats.animFrames);

				if (count > 0) {
					onMenuChanged(MENU_ROWS, false);
				}
			}
		}

		refreshAll();
	}

	int pickIngredient() {
		int i, idx = 0;
		int n = 0;
		if (phase2 == ALERT_NONE) {
			for (i = 0; i < player2.taskCount; i++) {
				if (player2.taskState[player2.taskIds[i]] != 1)
					continue;
				if (cells2[player2.taskIds[i]].taskType != 1
						&& cells2[player2.taskIds[i]].taskType != 5)
					continue;
				if (stage == 3
						&& ammoCount != cells2[player2.taskIds[i]].itemId)
					continue;
				if (cells2[player2.taskIds[i]].stage != stage)
					continue;
				// Each matching active task has a 25% chance. The first one that wins decides the
				// ingredient.
				if (nextRandom(100) < 25) {
					idx = cells2[player2.taskIds[i]].targetId;
					n = -1;
					break;
				}
			}
		}

		// up to 24 random tries for an ingredient that is in stock
		while (n < 24 && n >= 0) {
			idx = nextRandom(24);

			// Stages 1 and 4 and up never pick indices KIND_FAST..KIND_SHIELD (4 to 11).
			if ((stage == 1 || stage >= 4) && idx >= KIND_FAST
					&& idx <= KIND_SHIELD) {
				n++;
				continue;
			}
			if (customerData[idx] > 0)
				break;
			n++;
		}
		return idx;
	}

	void decayCustomer(int aChar) {
		System.out.println("m_customer[i].state " + units[aChar].action);
		// Customers in actions ACTION_ATTACK_MIN..ACTION_SLASH do not decay while player mode is
		// 1.
		if (units[aChar].action >= ACTION_ATTACK_MIN
				&& units[aChar].action <= ACTION_SLASH
				&& player.mode == 1) {
			return;
		}
		System.out.println("m_bFast " + needsRedraw);
		// Fast mode drains 2 per call, clamped at 0. Busy mode drains only when spawnTimer is
		// even.
		if (needsRedraw) {
			if (units[aChar].agility > 0)
				units[aChar].agility -= 2;
			if (units[aChar].agility < 0)
				units[aChar].agility = 0;
		} else if (isBusy) {
			if (spawnTimer % 2 == 0 && units[aChar].agility > 0)
				units[aChar].agility--;
		} else {
			if (units[aChar].agility > 0)
				units[aChar].agility--;
		}

		if (units[aChar].action >= ACTION_ATTACK_MIN
				&& units[aChar].action <= ACTION_SLASH
				&& units[aChar].attack > 0) {
			units[aChar].attack--;
		}
	}

	void serveCustomer(int aChar) {
		units[aChar].action = ACTION_HEAL;
		units[aChar].agility = 20;

		// Set for waiting customers when mode 3 starts below, so each of them pays 10 extra coins
		// when served.
		if (units[aChar].flag == 1)
			stats.coins += 10;
		stats.served++;
		stats.score += battleStats.bonus / 3;
		// The energy gain grows with skill: skill 100 gives 250 / 25 = 10, capped at maxEnergy.
		energy += (player2.skill + 150) / 25;
		if (energy > maxEnergy)
			energy = maxEnergy;

		comboCount++;
		flashTimer = 40;

		checkTasks(units[aChar].apples);

		int n;
		if (stage == 0 || stage == 3)
			n = units[aChar].cooldown;
		else if (stage == 2)
			n = units[aChar].slotA[0] / 3 + 1;
		else
			n = 1;

		// 5% chance per serve while walking to switch the player into a timed mode numbered posX +
		// 1.
		if (player.alive == HERO_ACTION_WALK && chancePercent(5)) {
			player.alive = STATE_BUSY;
			player.delay = 400;
			player.bonus = 0;
			player.mode = (short) (player.posX + 1);
			if (player.mode == 3) {
				for (int i = 0; i < 9; i++) {
					if (units[i].action >= ACTION_ATTACK_MIN
							&& units[i].action <= ACTION_SLASH) {
						units[i].flag = 1;
					}
				}
			}
		}

		// mode 4 doubles the score
		if (player.mode == 4) {
			// perfectCount 3, n 2, tier level 2 and experience 4 give 6 + 5 + 4 = 15, or 30 in
			// mode 4.
			stats.kills += (stats.perfectCount * n
					+ (player2.tierLevels[player2.tier] - 1) * 5 + stats.experience) * 2;
		} else {
			stats.kills += stats.perfectCount * n
					+ (player2.tierLevels[player2.tier] - 1) * 5 + stats.experience;
		}
	}

	void failCustomer(int aChar) {
		units[aChar].action = ACTION_CHARGE;
		units[aChar].agility = 20;
		stats.goodCount++;

		int n;

		// Day 2 with decor 30 costs 3 * 20 + 20 - 30 = 50. The penalty is at least 1, 0 in mode 2,
		// and at most a fifth of maxEnergy.
		n = (dayNumber + 1) * 20 + 20 - player2.decor;
		if (n < 1)
			n = 1;
		if (player.mode == 2)
			n = 0;
		if (n > (maxEnergy / 5))
			n = maxEnergy / 5;

		// Failing an ITEM_SWORD customer costs double.
		if (units[aChar].apples == ITEM_SWORD)
			energy -= n * 2;
		else
			energy -= n;
		if (energy < 0)
			energy = 0;

		if (comboCount > stats.losses)
			stats.losses = comboCount;
		comboCount = 0;
		flashTimer = 0;
		comboActive = false;
	}

	void penalize() {
		// Same base penalty as failCustomer but without the maxEnergy / 5 cap.
		int n = (dayNumber + 1) * 20 + 20 - player2.decor;
		if (n < 1)
			n = 1;
		if (player.mode == 2)
			n = 0;

		energy -= n;
		if (energy < 0)
			energy = 0;
	}

	/**
	 * Makes only 10 random probes among the first aCount slots, so it can return -1 even when a
	 * slot is free. aCount must not exceed the array length.
	 */
	int findFreeSlot(int aCount) {
		int i = 0;
		while (i < 10) {
			int idx = nextRandom(aCount);
			if (enemies[idx].state == SLOT_FREE) {
				return idx;
			}
			i++;
		}
		return -1;
	}

	int addSupply(int aItem, int aCount) {
		int n = 0, low = -1;

		// ordinary items stack up to 10 per slot
		if (aItem < specialItemStart) {
			// Only the first stack of this kind below 10 is topped up. Other partial stacks are
			// left as they are.
			for (int i = 0; i < player2.itemCount; i++) {
				if (aItem == player2.items[i].kind
						&& player2.items[i].amount < 10) {
					n += 10 - player2.items[i].amount;
					low = i;
					break;
				}
			}
		}
		// Free capacity is 10 per unused slot. With storage 100 and 20 slots used, that is 10 *
		// (24 + 5 - 20) = 90, plus any room left in the first partial stack.
		int n2 = 10 * (baseStorage + player2.storage / 20 - player2.itemCount);
		// Returns 1 and changes nothing when the amount does not fit. Returns 0 on success.
		if (aCount > (n + n2))
			return 1;

		if (aItem < specialItemStart && low >= 0) {
			if (aCount <= (10 - player2.items[low].amount)) {
				player2.items[low].amount += aCount;
				aCount = 0;
			} else {
				aCount -= 10 - player2.items[low].amount;
				player2.items[low].amount = 10;
			}
		}
		while (aCount > 0) {
			if (aCount < 10) {
				player2.items[player2.itemCount].kind = (short) aItem;
				player2.items[player2.itemCount].amount = (short) aCount;
				player2.itemCount++;
				break;
			} else {
				player2.items[player2.itemCount].kind = (short) aItem;
				player2.items[player2.itemCount].amount = 10;
				player2.itemCount++;
				aCount -= 10;
			}
		}

		// Items from specialItemStart on never merge with existing stacks. Each one marks its
		// cleared entry so collection tasks can count it.
		if (aItem >= specialItemStart) {
			player2.cleared[aItem - specialItemStart] = 2;
			checkCollectionTasks();
		}
		return 0;
	}

	int findFreeCustomer(int aCount) {
		int i = 0;
		while (i < 10) {
			int idx = nextRandom(aCount);
			if (units[idx].action == SLOT_FREE)
				return idx;
			i++;
		}
		return -1;
	}

	void queueEvent(int aType, int aValue, int aDuration) {
		// Events beyond 64 are dropped without notice.
		if (cursor >= 64)
			return;
		effects[cursor].type = (short) aType;
		effects[cursor].value = (short) aValue;
		effects[cursor].ticks = (short) aDuration;
		cursor++;
	}

	void checkTasks(int appleType) {
		int i;
		if (phase2 == DIR_DOWN)
			return;

		// taskState 1 means active and 2 means done. In stage 3, a task only counts when its
		// itemId matches ammoCount.
		for (i = 0; i < player2.taskCount; i++) {
			int tIdx = player2.taskIds[i];
			if (player2.taskState[tIdx] != 1)
				continue;
			if (stage == 3 && ammoCount != cells2[tIdx].itemId)
				continue;

			if (cells2[tIdx].taskType == 0
					&& cells2[tIdx].stage == stage) {
				player2.taskProgress[tIdx]++;
				if (cells2[tIdx].goal == player2.taskProgress[tIdx]) {
					player2.taskState[tIdx] = 2;
					message = labels[cells2[tIdx].labelIndex] + " "
							+ "\u7ed3\u675f";
				} else {
					message = "\u6ee1\u610f" + " "
							+ player2.taskProgress[tIdx] + "/"
							+ cells2[tIdx].goal;
				}
				messageTimer = 40;
			}

			if (cells2[tIdx].taskType == 1
					&& cells2[tIdx].stage == stage
					&& cells2[tIdx].targetId == appleType) {
				player2.taskProgress[tIdx]++;
				if (cells2[tIdx].goal == player2.taskProgress[tIdx]) {
					player2.taskState[tIdx] = 2;
					message = labels[cells2[tIdx].labelIndex] + " "
							+ "\u7ed3\u675f";
				} else {
					message = "\u8bc4\u5224" + (" ") + player2.taskProgress[tIdx] + "/"
							+ cells2[tIdx].goal;
				}
				messageTimer = 40;
			}

			// combo task: best combo so far is the progress
			if (cells2[tIdx].taskType == 4
					&& stage == cells2[tIdx].stage) {
				if (comboCount >= cells2[tIdx].goal)
				{
					player2.taskState[tIdx] = 2;
					message = "\u8fde\u51fb\u4efb\u52a1\u7ed3\u675f";
					messageTimer = 40;
				}
				if (player2.taskProgress[tIdx] < comboCount) {
					player2.taskProgress[tIdx] = comboCount;
				}
			}

			if (cells2[tIdx].taskType == 5
					&& cells2[tIdx].stage == stage
					&& cells2[tIdx].targetId == appleType) {
				player2.taskProgress[tIdx]++;
				if (cells2[tIdx].goal == player2.taskProgress[tIdx]) {
					player2.taskState[tIdx] = 2;
					message = labels[cells2[tIdx].labelIndex] + " "
							+ "\u7ed3\u675f";
				} else {
					message = personNames[appleType] + " \u6ee1\u610f " + player2.taskProgress[tIdx] + "/"
							+ cells2[tIdx].goal;
				}
				messageTimer = 40;
			}
		}
	}

	void checkMealTasks() {
		int i;
		if (phase2 == DIR_DOWN)
			return;

		for (i = 0; i < player2.taskCount; i++) {
			int tIdx = player2.taskIds[i];
			if (player2.taskState[tIdx] != 1)
				continue;

			if (cells2[tIdx].taskType == 2) {
				int idx = findItemSlot(cells2[tIdx].targetId);
				if (idx >= 0) {
					player2.taskState[tIdx] = 2;
					message = labels[cells2[tIdx].labelIndex] + " "
							+ "\u7ed3\u675f";
					messageTimer = 40;
				}
			}
		}
	}

	void checkLevelTasks() {
		int i;
		if (phase2 == DIR_DOWN)
			return;
		for (i = 0; i < player2.taskCount; i++) {
			int tIdx = player2.taskIds[i];
			// these tasks can be completed and cancelled again
			if (cells2[tIdx].taskType == 3) {
				if (player2.taskState[tIdx] == 1
						&& cells2[tIdx].goal <= player2.ingredients) {
					player2.taskState[tIdx] = 2;
					message = labels[cells2[tIdx].labelIndex] + " "
							+ "\u7ed3\u675f";
					messageTimer = 40;
				} else if (player2.taskState[tIdx] == 2
						&& cells2[tIdx].goal > player2.ingredients) {
					player2.taskState[tIdx] = 1;
					message = labels[cells2[tIdx].labelIndex] + " "
							+ "\u53d6\u6d88";
					messageTimer = 40;
				}
			} else if (cells2[tIdx].taskType == 7) {
				if (player2.taskState[tIdx] == 1
						&& cells2[tIdx].goal <= player2.dishCount) {
					player2.taskState[tIdx] = 2;
					message = labels[cells2[tIdx].labelIndex] + " "
							+ "\u7ed3\u675f";
					messageTimer = 40;
				} else if (player2.taskState[tIdx] == 2
						&& cells2[tIdx].goal > player2.dishCount) {
					player2.taskState[tIdx] = 1;
					message = labels[cells2[tIdx].labelIndex] + " "
							+ "\u53d6\u6d88";
					messageTimer = 40;
				}
			}
		}
	}

	void checkCollectionTasks() {
		int n, n2;
		int i;
		if (phase2 == DIR_DOWN)
			return;

		for (i = 0; i < player2.taskCount; i++) {
			int tIdx = player2.taskIds[i];
			if (player2.taskState[tIdx] != 1)
				continue;

			// count collected special items of the task's category
			if (cells2[tIdx].taskType == 6) {
				n = 0;
				// cleared indices 3 to 62 are split by category: 3–11, 12–20, 21–32, 33–47 and
				// 48–62. Any positive entry counts.
				for (n2 = 3; n2 < 63; n2++) {
					if (cells2[tIdx].category == 0 && n2 >= 3 && n2 < 12
							&& player2.cleared[n2] > 0)
						n++;
					else if (cells2[tIdx].category == 1 && n2 >= 12 && n2 < 21
							&& player2.cleared[n2] > 0)
						n++;
					else if (cells2[tIdx].category == 2 && n2 >= 21 && n2 < 33
							&& player2.cleared[n2] > 0)
						n++;
					else if (cells2[tIdx].category == 3 && n2 >= 33 && n2 < 48
							&& player2.cleared[n2] > 0)
						n++;
					else if (cells2[tIdx].category == 4 && n2 >= 48 && n2 < 63
							&& player2.cleared[n2] > 0)
						n++;
				}
				player2.taskProgress[tIdx] = n;
			}
			if (cells2[tIdx].taskType == 6
					&& player2.taskProgress[tIdx] >= cells2[tIdx].goal) {
				player2.taskState[tIdx] = 2;
				message = "\u7ed3\u675f\u75af\u72c2\u8d2d\u7269";
				messageTimer = 40;
			}
		}
	}

	void checkPurchaseTasks() {
		int i;
		if (phase2 == DIR_DOWN) {
			return;
		}

		for (i = 0; i < player2.taskCount; i++) {
			int tIdx = player2.taskIds[i];
			if (player2.taskState[tIdx] != 1) continue;

			if (cells2[tIdx].taskType == 8) {
				// Progress mirrors the current stock, so it can go down.
				player2.taskProgress[tIdx] = countItem(cells2[tIdx].targetId);
			}

			if (cells2[tIdx].taskType == 8
					&& countItem(cells2[tIdx].targetId) >= cells2[tIdx].goal) {
				player2.taskState[tIdx] = 2;
				message = "\u7ed3\u675f\u8d2d\u4e70";
				messageTimer = 40;
			}

			if (cells2[tIdx].taskType == 9
					&& countItem(160) > 0) {
				player2.taskState[tIdx] = 2;
				message = "\u7ed3\u675f\u8d2d\u4e70\u725b\u5976";
				messageTimer = 40;
			}

			// at least 15 of each basic ingredient
			if (cells2[tIdx].taskType == 10) {
				boolean allCollected = (countItem(0) >= 15 && countItem(5) >= 15 && countItem(10) >= 15 &&
						countItem(15) >= 15 && countItem(20) >= 15 && countItem(25) >= 15);
				if (allCollected) {
					player2.taskState[tIdx] = 2;
					message = "\u539f\u6750\u6599\u8d2d\u4e70\u7ed3\u675f";
					messageTimer = 40;
				}
			}

			if (cells2[tIdx].taskType == 12
					&& findItemSlot(183) >= 0) {
				player2.taskState[tIdx] = 2;
				message = "\u7ed3\u675f\u90fd\u5e02\u65f6\u5c1a";
				messageTimer = 40;
			}
		}
	}

	String formatMoney(String aPrefix, int aValue) {
		StringBuffer s = new StringBuffer();
		if (aValue <= 0) {
			s.append("0" + "\u5143");
			return s.toString();
		}

		// Splits the value into groups of 10^8 and 10^4: 123456789 gives 1, 2345 and 6789, each
		// followed by its unit string. An exact multiple stops early with the closing unit, and
		// values of 0 or less print zero.
		int a = aValue;
		int b = a / 100000000;
		int c = a % 100000000;
		if (b > 0) {
			if (c == 0) {
				s.append(b + "\u4ebf\u5143");
				return s.toString();
			} else
				s.append(b + "\u4ebf");
		}
		a = c;
		b = a / 10000;
		c = a % 10000;
		if (b > 0) {
			if (c == 0) {
				s.append(b + "\u4e07\u5143");
				return s.toString();
			} else
				s.append(b + "\u4e07");
			s.append( c + "\u5143");
		} else if (c != 0) {
			s.append( c + "\u5143");
		}
		return s.toString();
	}
}
