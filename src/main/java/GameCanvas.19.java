import javax.microedition.lcdui.Canvas;

class GameCanvas extends Canvas implements Runnable {
  int areaHeight = 341;
  byte cellCount3 = 16;
  byte alertTick = 18;
  public static final byte MODE_MENU2 = 20;
  public static final byte KEY_FIRE = 31;
  public static final byte STATE_MENU = 33;
  byte ALERT_NONE = 0;
  byte KIND_FAST = 4;
  byte KIND_FLYING = 8;
  byte KIND_SHIELD = 11;
  byte ITEM_BOW = 15;
  byte phase = 19;
  byte ITEM_STAFF = 21;
  byte ITEM_AXE = 22;
  byte STATE_EMPTY = 0;
  byte KIND_WARRIOR = 1;
  byte ACTION_ATTACK_MIN = 2;
  byte STAGE_THREE = 3;
  byte STATE_BUILD_4 = 4;
  byte ACTION_SLASH = 5;
  byte ACTION_HEAL = 6;
  byte ACTION_CHARGE = 9;
  byte ACTION_REST2 = 10;
  byte SLOT_FREE = 0;
  byte SLOT_FILLING = 1;
  byte SLOT_DONE = 2;
  byte KIND_TIMER = 3;
  byte SLOT_ACTIVE = 4;
  byte KIND_REPAIR = 5;
  byte SLOT_CLEARED = 6;
  byte SLOT_FAILED = 9;
  byte KIND_TANK = 10;
  byte SLOT_RESTOCK = 11;
  byte DIR_NONE = 0;
  byte DIR_UP = 2;
  byte DIR_DOWN3 = 3;
  byte DIR_RIGHT = 5;
  byte ACTION_ATTACK = 7;
  byte ACTION_MOVE2 = 1;
  byte COST_HIGH = 30;
  byte ACTION_SAVE = 30;
  byte SOUND_ALERT = 9;
  byte MENU_ROWS = 12;
  byte EVT_WAIT = 18;
  byte EVT_LINK = 19;
  byte SOUND_ID_DEATH = 20;
  byte EVT_BUILD = 21;
  byte SOUND_ID_WIN = 26;
  byte SOUND_ID_LOSE = 27;
  byte EVT_UPKEEP = 31;
  byte EVT_CHECK = 33;
  Unit player2 = new Unit();
  Actor player = new Actor();
  long elapsedTicks;
  long lastTick;
  boolean busy;
  String[] labels2 = new String[16];
  boolean paused2;
  int phase2;
  Actor[] actors = new Actor[actorCount];
  int eventIndex;
  int actorIndex;
  boolean paused;
  int bannerFrame;
  int selectedIndex2;
  int hoverIndex2;
  int blinkTick;
  int idleTicks;
  int actionDelay;
  int actionFlags;
  int actionPhase;
  int actionDelay2;
  int[] cooldowns = new int[3];
  int[] stock = new int[3];
  int activeSlot;
  int ammoCount;
  int[] bannerIds = new int[3];
  short comboCount;
  short missileDelay;
  short flashTimer;
  short freezeTicks;
  boolean comboActive;
  boolean needsRedraw;
  boolean isBusy;
  int[] creditsPending = new int[3];
  Settings battleStats = new Settings();
  Unit[] units = new Unit[9];
  Guest[] cells3 = new Guest[9];
  Counters[] enemies = new Counters[30];
  Counters stats = new Counters();
  Attributes[] missiles = new Attributes[cellCount3];
  int missileIndex;
  luxyryMildlet midlet;

  class Stats {
    int cellX;
    int cellY;
    int cellWidth;
    int amountDone;
    int cellIndex;
    int cellFlag;
  }

  class AnimData {
    short eventType;
    short endFrame;
    short eventCount;
    short count;
    short[] history = new short[10];
  }

  class Record {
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

  class Cell2 {
    short col;
    short row;
    short count;
  }

  class Actor {
    short posX;
    short mode;
    short dirX;
    short dirY;
    short armor;
    short animTimer;
    short damage;
    short ammo;
    short attackSpeed;
    short level;
    short cooldown;
    short alive;
    short dir;
    short bonus;
    short delay;
    short combo;
    short flags;
    short[] animX = new short[5];
    short[] animY = new short[5];
    short anim;
    short endTile;
  }

  class Guest {
    int state2;
    int position;
    int lane;
    int counter;
    int timer;
    int hits;

    public void reset() {
      state2 = 0;
      position = 0;
      lane = 0;
      counter = 0;
      timer = 0;
      hits = 0;
    }
  }


  void updateTowers() {
    // Nothing advances during the first 60 ticks or while frozen, and endTick also runs only after
    // this check passes.
    if (elapsedTicks >= 60L && freezeTicks <= 0) {
      int idx = 0;
      while (idx < 9) {
        if (units[idx].action != STATE_EMPTY) {
          if (units[idx].agility == 0) {
            if (units[idx].action == ACTION_REST2) {
              units[idx].action = ACTION_ATTACK_MIN;
              units[idx].difficulty = DIR_DOWN3;
              units[idx].dirtyFlags[0] = nextRandom(3);
              // A slot re-entering from ACTION_REST2 gets half the usual patience. For example, a
              // roll of 120 gives caseBranches 60, which is 15 ticks per stage.
              units[idx].caseBranches = randomRange(battleStats.buyCount, battleStats.baseExp) / 2;
              units[idx].charBranches[0] = units[idx].caseBranches;
              units[idx].agility = units[idx].caseBranches / 4;
            } else if (units[idx].action == KIND_WARRIOR) {
              units[idx].action = ACTION_ATTACK_MIN;
              // Each stage from 1 to 5 lasts caseBranches / 4 ticks, so a customer not served by
              // the end of stage 5 fails.
              units[idx].agility = units[idx].caseBranches / 4;
            } else if (units[idx].action == ACTION_ATTACK_MIN) {
              units[idx].action = STAGE_THREE;
              units[idx].agility = units[idx].caseBranches / 4;
            } else if (units[idx].action == STAGE_THREE) {
              units[idx].action = STATE_BUILD_4;
              units[idx].agility = units[idx].caseBranches / 4;
            } else if (units[idx].action == STATE_BUILD_4) {
              units[idx].action = ACTION_SLASH;
              units[idx].agility = units[idx].caseBranches / 4;
            } else if (units[idx].action == ACTION_SLASH) {
              // The pending action for this slot is dropped before the slot fails, so the
              // resolution block below never acts on it. Rows 0-5 use bit 1 with actionPhase, rows
              // 6-8 use bit 2 with activeSlot, and each bit is known to be set before it is
              // cleared.
              if (idx < 6 && (actionFlags & 1) > 0 && actionPhase == idx) {
                actionFlags--;
              } else if (idx >= 6 && (actionFlags & 2) > 0 && activeSlot == idx) {
                actionFlags -= 2;
              }
              failCustomer(idx);
            } else if (units[idx].action >= ACTION_HEAL) {
              units[idx].action = STATE_EMPTY;
              idleTicks--;
              if (units[idx].kind == ITEM_STAFF) {
                needsRedraw = false;
              } else if (units[idx].kind == ITEM_AXE) {
                isBusy = false;
              }
            }
          }
          decayCustomer(idx);
          // Patience drains by 2 per tick under needsRedraw (clamped at 0), by 1 on even blinkTick
          // under isBusy, and by 1 otherwise.
          if (units[idx].action > KIND_WARRIOR && units[idx].charBranches[0] > 0) {
            if (needsRedraw) {
              units[idx].charBranches[0] -= 2;
              if (units[idx].charBranches[0] < 0) {
                units[idx].charBranches[0] = 0;
              }

            } else {
              if (isBusy) {
                if (blinkTick % 2 == 0) {
                  units[idx].charBranches[0]--;
                }

              } else {
                units[idx].charBranches[0]--;
              }
            }
          }
          // These sounds fire on the tick the exit countdown reads 18. For example, ACTION_CHARGE
          // starts at 20, so the sound comes two decrements later.
          if (units[idx].action == ACTION_HEAL && units[idx].agility == 18) {
            onMenuChanged(ACTION_SAVE, false);
          } else if (units[idx].action == ACTION_CHARGE && units[idx].agility == 18) {
            onTick(500);
            onMenuChanged(SOUND_ALERT, false);
          }
        }
        ++idx;
      }
      if ((actionFlags & 1) != 0) {
        if (actionDelay2 > 0) {
          actionDelay2--;
        }
        if (selectedIndex2 >= 0 && bannerFrame >= 0 && actionDelay2 == 0) {
          actionFlags--;
          if (phase2 == ALERT_NONE && bannerFrame >= 0 && bannerFrame <= 2 && player.mode != 5) {
            // The item id is 30 + bannerFrame*5 + baseOffset; for example, bannerFrame 2 with
            // baseOffset 0 gives 40. Items are only removed for bannerFrame 0..2.
            removeItems(30 + bannerFrame * 5 + player2.baseOffset, 1);
          }
          // SlotB is 1-based (1..3, see line 749) and bannerFrame is 0-based, which is why the
          // match compares against bannerFrame + 1.
          if (units[actionPhase].slotA[0] == selectedIndex2 && units[actionPhase].slotB[0] == bannerFrame + 1) {
            units[actionPhase].difficulty = DIR_UP;
          } else {
            failCustomer(actionPhase);
          }
        }
      }
      if ((actionFlags & 2) != 0) {
        if (actionDelay2 > 0) {
          // ActionDelay2 is shared with the bit-1 block above, so it drops twice per tick when
          // both bits are set.
          actionDelay2--;
        }
        if (hoverIndex2 >= 0 && actionDelay2 == 0) {
          actionFlags -= 2;
          if (units[activeSlot].dirtyFlags[0] == hoverIndex2) {
            serveCustomer(activeSlot);
          } else {
            failCustomer(activeSlot);
          }
        }
      }
      // Because of short-circuit evaluation, actionDelay only counts down while blinkTick is
      // positive. When the row is full, actionDelay stays at or below zero and a spawn is tried
      // again on the next tick.
      if (blinkTick > 0 && --actionDelay <= 0 && idleTicks < 9) {
        spawnUnit();
      }
      endTick();
    }
  }

  void updateBullets() {
    if (elapsedTicks >= 60L && freezeTicks <= 0) {
      // The search runs round-robin from missileIndex over at most cellCount3 slots and launches
      // the first waiting missile. After a launch it waits 40 ticks before the next one; if no
      // missile is waiting, the index ends where it began.
      if (missileDelay == 0) {
        int l = 0;
        while (l < cellCount3) {
          if (missiles[missileIndex].slotX == KIND_TIMER) {
            missiles[missileIndex].slotX = (short) SLOT_ACTIVE;
            missileIndex++;
            if (missileIndex >= cellCount3) {
              missileIndex = 0;
            }
            missileDelay = 40;
            break;
          } else {
            missileIndex++;
            if (missileIndex >= cellCount3) {
              missileIndex = 0;
            }
            ++l;
          }
        }
      }
      int i1 = 0;
      while (i1 < cellCount3) {
        if (missiles[i1].slotX == SLOT_ACTIVE) {
          // The flight takes 124 ticks from endY 0 to 248, after which the missile goes back to
          // waiting.
          if (missiles[i1].endY < 248) {
            missiles[i1].endY += 2;
          } else {
            missiles[i1].slotX = (short) KIND_TIMER;
            missiles[i1].endY = 0;
          }
        } else if (missiles[i1].slotX == SLOT_DONE) {
          // MoveStep rises by 16, so a missile from 0 resolves on its fourth tick. StartY and
          // bonus index three-element arrays and must be 0..2.
          if (missiles[i1].moveStep >= 48) {
            if (missiles[i1].bonus == missiles[i1].startY) {
              final int i12 = i1;
              // The missile delivers only when bonus matches startY; otherwise a 10-tick banner is
              // shown for bonus. In both cases the items and the pending credits for startY are
              // charged.
              stock[missiles[i12].startY] += missiles[i1].endX;
              onMenuChanged(SOUND_ID_DEATH, false);
            } else {
              final int i12 = i1;
              bannerIds[missiles[i12].bonus] = 10;
              onMenuChanged(EVT_WAIT, false);
            }
            removeItems(15 + 5 * missiles[i1].startY + player2.baseOffset, missiles[i1].endX);
            final int i12 = i1;
            creditsPending[missiles[i12].startY] -= missiles[i1].endX;
            missiles[i1].slotX = (short) SLOT_FREE;
            missiles[i1].endX = 0;
          } else {
            missiles[i1].moveStep += 16;
          }
        }
        ++i1;
      }
      if (missileDelay > 0) {
        missileDelay--;
      }
      assignSlots();
      int j1 = 0;
      while (j1 < 3) {
        if (bannerIds[j1] > 0) {
          bannerIds[j1]--;
        }
        if (cooldowns[j1] > 0) {
          cooldowns[j1]--;
        }
        ++j1;
      }
      int k1 = 0;
      while (k1 < 3) {
        // Cells 3-5 cycle from ACTIVE to REPAIR (baseDelay ticks) to FAILED (11 ticks, penalized)
        // to FREE.
        if (cells3[k1 + 3].state2 != SLOT_FREE) {
          if (cells3[k1 + 3].timer == 0) {
            if (cells3[k1 + 3].state2 == SLOT_ACTIVE) {
              cells3[k1 + 3].state2 = KIND_REPAIR;
              cells3[k1 + 3].timer = battleStats.baseDelay;
            } else if (cells3[k1 + 3].state2 == KIND_REPAIR) {
              cells3[k1 + 3].state2 = SLOT_FAILED;
              cells3[k1 + 3].timer = 11;
              penalize();
              onMenuChanged(EVT_UPKEEP, false);
            } else if (cells3[k1 + 3].state2 == SLOT_FAILED) {
              cells3[k1 + 3].state2 = SLOT_FREE;
            }
          }
          // While ACTIVE and not busy, EVT_BUILD is requested on every tick, not just once.
          if (cells3[k1 + 3].state2 == SLOT_ACTIVE && !busy) {
            onMenuChanged(EVT_BUILD, true);
          }
          if (cells3[k1 + 3].timer > 0) {
            cells3[k1 + 3].timer--;
          }
        }
        ++k1;
      }
      int l1 = 0;
      while (l1 < 3) {
        if (units[l1].action != STATE_EMPTY) {
          // This condition is true on every tick where attack is a multiple of 40, including 0,
          // and each time it swaps the unit's two slot pairs.
          if (units[l1].kind == ITEM_BOW && units[l1].attack % 40 == 0) {
            int i2 = units[l1].slotA[0];
            units[l1].slotA[0] = units[l1].slotA[1];
            units[l1].slotA[1] = i2;
            i2 = units[l1].slotB[0];
            units[l1].slotB[0] = units[l1].slotB[1];
            units[l1].slotB[1] = i2;
          }
          if (units[l1].agility == 0) {
            if (units[l1].action == KIND_WARRIOR) {
              units[l1].action = ACTION_ATTACK_MIN;
              units[l1].agility = units[l1].caseBranches / 4;
            } else if (units[l1].action == ACTION_ATTACK_MIN) {
              units[l1].action = STAGE_THREE;
              units[l1].agility = units[l1].caseBranches / 4;
            } else if (units[l1].action == STAGE_THREE) {
              units[l1].action = STATE_BUILD_4;
              units[l1].agility = units[l1].caseBranches / 4;
            } else if (units[l1].action == STATE_BUILD_4) {
              units[l1].action = ACTION_SLASH;
              units[l1].agility = units[l1].caseBranches / 4;
            } else if (units[l1].action == ACTION_SLASH) {
              failCustomer(l1);
            } else if (units[l1].action >= ACTION_HEAL) {
              units[l1].action = STATE_EMPTY;
              idleTicks--;
              if (units[l1].kind == ITEM_STAFF) {
                needsRedraw = false;
              } else if (units[l1].kind == ITEM_AXE) {
                isBusy = false;
              }
            }
          }
          decayCustomer(l1);
          if (units[l1].action == ACTION_HEAL && units[l1].agility == 18) {
            // Kinds 4 to 8 and kind 11 request COST_HIGH; all others request ACTION_SAVE.
            if (units[l1].kind >= KIND_FAST && units[l1].kind <= KIND_FLYING || units[l1].kind == KIND_SHIELD) {
              onMenuChanged(COST_HIGH, false);
            } else {
              onMenuChanged(ACTION_SAVE, false);
            }
          } else if (units[l1].action == ACTION_CHARGE && units[l1].agility == 18) {
            onTick(500);
            onMenuChanged(SOUND_ALERT, false);
          }
        }
        ++l1;
      }
      if (blinkTick > 0 && --actionDelay <= 0 && idleTicks < 3) {
        spawnUnit();
      }
      endTick();
    }
  }

  void updateSpawners() {
    if (elapsedTicks >= 60L && freezeTicks <= 0) {
      int cell = 0;
      while (cell < 3) {
        if (cells3[cell].state2 == SLOT_FILLING) {
          // The modulo needs hits to be nonzero while the cell is FILLING; a zero value would
          // throw ArithmeticException. The counter rises on each tick where timer % hits is 1, and
          // the cell finishes once it reaches 11.
          if (cells3[cell].timer % cells3[cell].hits == 1) {
            cells3[cell].counter++;
            if (cells3[cell].counter == 11) {
              cells3[cell].state2 = SLOT_DONE;
              cells3[cell].timer = 21;
              penalize();
              // The sound depends on whether ammoCount is exactly 1.
              if (ammoCount == 1) {
                onMenuChanged(SOUND_ID_WIN, false);
              } else {
                onMenuChanged(SOUND_ID_LOSE, false);
              }
            }
          }
        }
        if (cells3[cell].timer == 0) {
          if (cells3[cell].state2 == SLOT_ACTIVE) {
            cells3[cell].counter--;
            if (cells3[cell].counter == 0) {
              cells3[cell].state2 = KIND_TANK;
              cells3[cell].timer = 21;
              penalize();
              onMenuChanged(EVT_LINK, false);
            } else {
              cells3[cell].hits = randomRange(battleStats.rankBase, battleStats.rank);
              cells3[cell].timer = cells3[cell].hits;
            }
          } else if (cells3[cell].state2 == SLOT_FILLING) {
            cells3[cell].state2 = SLOT_ACTIVE;
            cells3[cell].hits = randomRange(battleStats.rankBase, battleStats.rank);
            cells3[cell].timer = cells3[cell].hits;
          } else if (cells3[cell].state2 == SLOT_DONE || cells3[cell].state2 == KIND_TANK) {
            cells3[cell].state2 = SLOT_FREE;
            cells3[cell].timer = 100;
          } else if (cells3[cell].state2 == SLOT_FREE) {
            cells3[cell].state2 = SLOT_RESTOCK;
            cells3[cell].counter = 5;
            cells3[cell].timer = 60;
          } else if (cells3[cell].state2 == SLOT_RESTOCK) {
            cells3[cell].state2 = SLOT_ACTIVE;
            cells3[cell].hits = randomRange(battleStats.rankBase, battleStats.rank);
            cells3[cell].timer = cells3[cell].hits;
          }
        }
        if (cells3[cell].timer > 0) {
          cells3[cell].timer--;
        }
        ++cell;
      }
      int j1 = 0;
      while (j1 < 3) {
        if (units[j1].action != STATE_EMPTY) {
          if (units[j1].kind == ITEM_BOW && units[j1].attack % 40 == 0) {
            int l1 = units[j1].slotA[0];
            units[j1].slotA[0] = units[j1].slotA[1];
            units[j1].slotA[1] = l1;
            l1 = units[j1].slotB[0];
            units[j1].slotB[0] = units[j1].slotB[1];
            units[j1].slotB[1] = l1;
          }
          if (units[j1].agility == 0) {
            if (units[j1].action == KIND_WARRIOR) {
              units[j1].action = ACTION_ATTACK_MIN;
              units[j1].agility = units[j1].caseBranches / 4;
            } else if (units[j1].action == ACTION_ATTACK_MIN) {
              units[j1].action = STAGE_THREE;
              units[j1].agility = units[j1].caseBranches / 4;
            } else if (units[j1].action == STAGE_THREE) {
              units[j1].action = STATE_BUILD_4;
              units[j1].agility = units[j1].caseBranches / 4;
            } else if (units[j1].action == STATE_BUILD_4) {
              units[j1].action = ACTION_SLASH;
              units[j1].agility = units[j1].caseBranches / 4;
            } else if (units[j1].action == ACTION_SLASH) {
              failCustomer(j1);
            } else if (units[j1].action >= ACTION_HEAL) {
              units[j1].action = STATE_EMPTY;
              idleTicks--;
              if (units[j1].kind == ITEM_STAFF) {
                needsRedraw = false;
              } else if (units[j1].kind == ITEM_AXE) {
                isBusy = false;
              }
            }
          }
          decayCustomer(j1);
          if (units[j1].action == ACTION_HEAL && units[j1].agility == 18) {
            if (units[j1].kind >= KIND_FAST && units[j1].kind <= KIND_FLYING || units[j1].kind == KIND_SHIELD) {
              onMenuChanged(COST_HIGH, false);
            } else {
              onMenuChanged(ACTION_SAVE, false);
            }
          } else if (units[j1].action == ACTION_CHARGE && units[j1].agility == 18) {
            onTick(500);
            onMenuChanged(SOUND_ALERT, false);
          }
        }
        ++j1;
      }
      if (blinkTick > 0 && --actionDelay <= 0 && idleTicks < 3) {
        spawnUnit();
      }
      // Here activeSlot is stepped down by one per tick until it reaches 0.
      if (activeSlot > 0) {
        activeSlot--;
      }
      endTick();
    }
  }

  void updateMonsters() {
    // Per-step advance pattern, one row per speed level
    final int dat[][] =
      {{1, 0, 1, 0, 1}, {1, 0, 1, 0, 1}, {1, 1, 0, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 2, 1, 1},
       {2, 1, 2, 1, 2}};
    if (elapsedTicks >= 60L && freezeTicks <= 0) {
      int i1 = 0;
      while (i1 < 30) {
        if (enemies[i1].state2 != SLOT_FREE) {
          if (enemies[i1].state2 == SLOT_ACTIVE) {
            int l1 = enemies[i1].niceCount % 5;
            // Each Counters row selects its speed pattern by deaths, which comes from
            // battleStats.baseDelay, so that value must stay in 0..5. For example, row 2 adds
            // 1,1,0,1,1, which is 4 units over five steps.
            enemies[i1].draws += dat[enemies[i1].deaths][l1];
            enemies[i1].losses++;
            // Losses cycles 0,1,2,3 and then wraps to 0.
            if (enemies[i1].losses > 3) {
              enemies[i1].losses = 0;
            }
            if (enemies[i1].draws > enemies[i1].saves) {
              // Saves starts at 100 (see line 691), so an entry fails once draws reaches 107 or
              // more.
              if (absValue(enemies[i1].draws - enemies[i1].saves) >= 7) {
                enemies[i1].state2 = SLOT_FAILED;
                enemies[i1].niceCount = 10;
                stats.goodCount++;
                penalize();
                // Before a miss resets the combo, the best combo is kept in stats.losses.
                if (comboCount > stats.losses) {
                  stats.losses = comboCount;
                }
                comboCount = 0;
                flashTimer = 0;
                comboActive = false;
              }
            }
          } else if (enemies[i1].state2 >= SLOT_CLEARED && enemies[i1].state2 <= SLOT_FAILED) {
            // Enemies are indexed as lane i % 3 and depth i / 3. Freeing an entry shifts each
            // active entry behind it forward by one row in the same lane.
            if (enemies[i1].niceCount == 0) {
              enemies[i1].state2 = SLOT_FREE;
              // Move the entries behind this one forward in its lane
              int j2 = i1 + 3;
              while (j2 < 30) {
                if (enemies[j2].state2 == SLOT_ACTIVE) {
                  enemies[j2 - 3].state2 = enemies[j2].state2;
                  enemies[j2 - 3].experience = enemies[j2].experience;
                  enemies[j2 - 3].perfectCount = enemies[j2].perfectCount;
                  enemies[j2 - 3].goodCount = enemies[j2].goodCount;
                  enemies[j2 - 3].losses = enemies[j2].losses;
                  enemies[j2 - 3].saves = enemies[j2].saves;
                  enemies[j2 - 3].deaths = enemies[j2].deaths;
                  enemies[j2 - 3].draws = enemies[j2].draws;
                  enemies[j2 - 3].coins = enemies[j2].coins;
                  enemies[j2].state2 = STATE_EMPTY;
                }
                j2 += 3;
              }
            }
            // NiceCount is checked before the decrement below, so a failed entry starting at 10
            // plays its sound at 2 and is freed at 0.
            if (enemies[i1].state2 == SLOT_CLEARED && enemies[i1].niceCount == 2) {
              onMenuChanged(ACTION_SAVE, false);
            } else if (enemies[i1].state2 == SLOT_FAILED && enemies[i1].niceCount == 2) {
              onTick(500);
              onMenuChanged(SOUND_ALERT, false);
            }
          }
          if (enemies[i1].niceCount > 0) {
            enemies[i1].niceCount--;
          }
        }
        ++i1;
      }
      int l1 = 0;
      while (l1 < 9) {
        if (units[l1].action != STATE_EMPTY) {
          if (units[l1].agility == 0) {
            if (units[l1].action == KIND_WARRIOR) {
              units[l1].action = ACTION_ATTACK_MIN;
              units[l1].agility = units[l1].caseBranches / 4;
            } else if (units[l1].action == ACTION_ATTACK_MIN) {
              units[l1].action = STAGE_THREE;
              units[l1].agility = units[l1].caseBranches / 4;
            } else if (units[l1].action == STAGE_THREE) {
              units[l1].action = STATE_BUILD_4;
              units[l1].agility = units[l1].caseBranches / 4;
            } else if (units[l1].action == STATE_BUILD_4) {
              units[l1].action = ACTION_SLASH;
              units[l1].agility = units[l1].caseBranches / 4;
            } else if (units[l1].action == ACTION_SLASH) {
              units[l1].action = ACTION_CHARGE;
              units[l1].agility = 20;
              stats.goodCount++;
              penalize();
              if (comboCount > stats.losses) {
                stats.losses = comboCount;
              }
              comboCount = 0;
              flashTimer = 0;
              comboActive = false;
              // A timed-out unit that holds the pending action cancels it, so the resolution below
              // cannot act on a slot that is already leaving.
              if (actionPhase == l1) {
                actionFlags = 0;
              }
            } else if (units[l1].action >= ACTION_HEAL) {
              units[l1].action = STATE_EMPTY;
              idleTicks--;
              // As with enemies, units form three lanes of three rows, and the entries behind a
              // freed slot move up one row.
              int j2 = l1 + 3;
              while (j2 < 9) {
                if (units[j2].action > STATE_EMPTY) {
                  units[j2 - 3].action = units[j2].action;
                  units[j2 - 3].difficulty = units[j2].difficulty;
                  units[j2 - 3].agility = units[j2].agility;
                  units[j2 - 3].kind = units[j2].kind;
                  units[j2 - 3].caseBranches = units[j2].caseBranches;
                  units[j2 - 3].doBranches = units[j2].doBranches;
                  units[j2 - 3].slotB[0] = units[j2].slotB[0];
                  units[j2 - 3].slotA[0] = units[j2].slotA[0];
                  units[j2 - 3].charBranches[0] = units[j2].charBranches[0];
                  units[j2 - 3].flag = units[j2].flag;
                  units[j2].action = STATE_EMPTY;
                }
                j2 += 3;
              }
            }
          }
          if (units[l1].action == ACTION_CHARGE && units[l1].agility == 18) {
            onTick(500);
            onMenuChanged(SOUND_ALERT, false);
          }
          // While player.mode is 1, the countdowns of waiting stages 2 to 5 hold still.
          if (units[l1].action < ACTION_ATTACK_MIN || units[l1].action > ACTION_SLASH || player.mode != 1) {
            if (units[l1].agility > 0) {
              units[l1].agility--;
            }
            if (units[l1].charBranches[0] > 0) {
              units[l1].charBranches[0]--;
            }
          }
        }
        ++l1;
      }
      if (actionFlags == 1) {
        if (actionDelay2 > 0) {
          actionDelay2--;
        }
        if (selectedIndex2 >= 0 && bannerFrame >= 0 && actionDelay2 == 0) {
          actionFlags = 0;
          if (units[actionPhase].slotA[0] == selectedIndex2 && units[actionPhase].slotB[0] == bannerFrame + 1) {
            // First free entry in the same lane
            int i2 = actionPhase;
            // The search starts at actionPhase and steps by 3, so it stays in lane actionPhase %
            // 3. It needs a free entry at or behind that row, or i2 passes 29 and the array access
            // below throws.
            while (i2 < 30 && enemies[i2].state2 != SLOT_FREE) {
              i2 += 3;
            }
            // A matched order turns the unit into a Counters entry with a 100-point limit and then
            // frees the unit slot.
            enemies[i2].state2 = SLOT_ACTIVE;
            enemies[i2].experience = units[actionPhase].kind;
            enemies[i2].draws = 0;
            enemies[i2].saves = 100;
            enemies[i2].deaths = battleStats.baseDelay;
            enemies[i2].perfectCount = units[actionPhase].slotB[0];
            enemies[i2].goodCount = units[actionPhase].slotA[0];
            enemies[i2].losses = 0;
            enemies[i2].coins = units[actionPhase].flag;
            units[actionPhase].action = STATE_EMPTY;
            idleTicks--;
            int k2 = actionPhase + 3;
            while (k2 < 9) {
              if (units[k2].action > STATE_EMPTY) {
                units[k2 - 3].action = units[k2].action;
                units[k2 - 3].difficulty = units[k2].difficulty;
                units[k2 - 3].agility = units[k2].agility;
                units[k2 - 3].kind = units[k2].kind;
                units[k2 - 3].caseBranches = units[k2].caseBranches;
                units[k2 - 3].doBranches = units[k2].doBranches;
                units[k2 - 3].slotB[0] = units[k2].slotB[0];
                units[k2 - 3].slotA[0] = units[k2].slotA[0];
                units[k2 - 3].charBranches[0] = units[k2].charBranches[0];
                units[k2 - 3].flag = units[k2].flag;
                units[k2].action = STATE_EMPTY;
              }
              k2 += 3;
            }
          } else {
            units[actionPhase].action = ACTION_CHARGE;
            units[actionPhase].agility = 20;
            stats.goodCount++;
            penalize();
            if (comboCount > stats.losses) {
              stats.losses = comboCount;
            }
            comboCount = 0;
            flashTimer = 0;
            comboActive = false;
          }
        }
      }
      if (blinkTick > 0 && --actionDelay <= 0 && idleTicks < 9) {
        // The spawn picks a random lane and takes its first empty row. If k2 reaches 3 the lane is
        // full, nothing spawns, and the next tick tries again.
        int j2 = nextRandom(3);
        int k2 = 0;
        while (k2 < 3) {
          if (units[j2 + k2 * 3].action == STATE_EMPTY) {
            j2 += k2 * 3;
            break;
          }
          ++k2;
        }
        if (k2 < 3) {
          units[j2].kind = pickIngredient();
          units[j2].action = ACTION_ATTACK_MIN;
          units[j2].caseBranches = randomRange(battleStats.buyCount, battleStats.baseExp);
          units[j2].charBranches[0] = units[j2].caseBranches;
          units[j2].agility = units[j2].caseBranches / 4;
          units[j2].doBranches = 0;
          units[j2].difficulty = DIR_NONE;
          units[j2].slotA[0] = nextRandom(3);
          units[j2].slotB[0] = 1 + nextRandom(3);
          // The flag chance is (attack + 100) / 1400; for example, attack 40 gives 140/1400, which
          // is 10%. Mode 3 always sets the flag.
          if (nextRandom(1400) < player2.attack + 100 && phase2 == ALERT_NONE) {
            units[j2].flag = 1;
          } else {
            units[j2].flag = 0;
          }
          if (player.mode == 3) {
            units[j2].flag = 1;
          }
          actionDelay = randomRange(battleStats.address, battleStats.animFrames);
          idleTicks++;
          onMenuChanged(MENU_ROWS, false);
        }
      }
      endTick();
    }
  }

}
