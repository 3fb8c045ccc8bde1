import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    int initialValue = 341;
    byte cellCount3 = 16;
    byte cellHeight = 18;
    public static final byte STAGE_START = 13;
    public static final byte STATE_MENU = 33;
    /**
     * Direction codes as moveHero applies them: 0 is +x, 1 is -y, 2 is -x, 3 is +y.
     */
    byte DIR_UP2 = 0;
    byte dirUp = 1;
    byte dirLeft = 2;
    byte DIR_DOWN2 = 3;
    byte HERO_ACTION_WALK = 2;
    byte KIND_FAST = 4;
    byte KIND_FLYING = 8;
    byte KIND_SHIELD = 11;
    byte KIND_HEAVY = 13;
    byte ITEM_BOW = 15;
    byte KIND_ELITE = 19;
    /**
     * Unit action codes. The stage chain runs 1, 2, 3, 4, 5 and then 9.
     */
    byte STATE_EMPTY = 0;
    byte KIND_WARRIOR = 1;
    byte ACTION_ATTACK_MIN = 2;
    byte KIND_C = 3;
    byte STATE_BUILD_4 = 4;
    byte ACTION_SLASH = 5;
    byte ACTION_HEAL = 6;
    byte ACTION_CHARGE = 9;
    /**
     * The same numbers serve as state codes for missiles, cells3 slots and enemies.
     */
    byte SLOT_FREE = 0;
    byte KIND_I = 1;
    byte KIND_J = 2;
    byte KIND_TIMER = 3;
    byte KIND_K = 4;
    byte KIND_REPAIR = 5;
    byte KIND_L = 6;
    byte KIND_M = 7;
    byte KIND_O = 9;
    byte KIND_TANK = 10;
    byte ACTION_ATTACK = 7;
    byte action4 = 1;
    byte COST_HIGH = 30;
    byte ACTION_SAVE = 30;
    byte SOUND_ALERT = 9;
    byte EVT_WAIT = 18;
    byte EVT_LINK = 19;
    byte SOUND_ID_DEATH = 20;
    byte SOUND_ID_WIN = 26;
    byte SOUND_ID_LOSE = 27;
    byte EVT_UPKEEP = 31;
    byte EVT_CHECK = 33;
    Player player = new Player();
    Box[] boxes = new Box[4];
    int gameState;
    String[] labels = new String[16];
    int menuIndex;
    int fadeStep;
    int screenId;
    Image menuImage;
    byte[] mapTiles;
    int mapWidthPx;
    int mapHeightPx;
    short mapCols;
    short mapHeight;
    short actorCount;
    short triggerCount;
    Actor[] actors = new Actor[maxActors];
    Record[] triggers = new Record[maxTriggers];
    int scriptPos;
    boolean paused;
    Scene[] scripts = new Scene[64];
    int menuCursor;
    int bannerFrame;
    int selectedIndex2;
    int idleTicks;
    int actionFlags;
    int actionPhase;
    int actionDelay2;
    int[] cooldowns = new int[3];
    int[] stock = new int[3];
    int activeSlot;
    int stage;
    int ammoCount;
    int[] bannerIds = new int[3];
    short missileDelay;
    boolean enemyKilled;
    int[] creditsPending = new int[3];
    BattleStats battleStats = new BattleStats();
    Player[] units = new Player[9];
    Guest[] cells3 = new Guest[9];
    Enemy[] enemies = new Enemy[30];
    /**
     * Sized from cellCount3 at construction. updateTanks loops up to cellCount3, so the two must
     * stay equal.
     */
    Missile[] missiles = new Missile[cellCount3];
    int missileIndex;
    int writeOffset;

    class Box {
        int x;
        int y;
        int width;
        int height;
        int type;
        int state;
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

    class Marker {
        short type;
        short x;
        short y;
    }

    class TileInfo {
        short id;
        short x;
        short y;
        short width;
        short height;
        short type;
        short offsetX;
        short offsetY;
        short flags;
    }

    class Actor {
        short id;
        short type;
        short dirX;
        short dirY;
        short dir;
        short frame;
        short animTimer;
        short speed;
        short targetX;
        short targetY;
        short homeX;
        short alive;
        short homeY;
        short timer;
        short hp;
        short maxHp;
        short counter;
        short[] pathX = new short[5];
        short[] pathY = new short[5];
        short pathLength;
        short pathIndex;
    }

    class Guest {
        int state2;
        int kind;
        int slot;
        int hits;
        int timer;
        int state;

        /**
         * Zeroing every field leaves state2 at SLOT_FREE.
         */
        public void reset() {
            state2 = 0;
            kind = 0;
            slot = 0;
            hits = 0;
            timer = 0;
            state = 0;
        }
    }

    void updateTanks() {
        int i;
        // Round-robin launch. The scan starts at missileIndex and visits each slot at most once.
        // The first slot in state 3 moves to state 4, and missileIndex steps past it so the next
        // scan starts on the following slot.
        if (missileDelay == 0) {
            for (i = 0; i < cellCount3; i++) {
                if (missiles[missileIndex].state == KIND_TIMER) {
                    missiles[missileIndex].state = (short) KIND_K;
                    missileIndex++;
                    if (missileIndex >= cellCount3) {
                        missileIndex = 0;
                    }
                    // Decremented below in this same tick, so the next launch comes 80 ticks later
                    // at the earliest.
                    missileDelay = 80;
                    break;
                }
                missileIndex++;
                if (missileIndex >= cellCount3) {
                    missileIndex = 0;
                }
            }
        }
        for (i = 0; i < cellCount3; i++) {
            if (missiles[i].state == KIND_K) {
                // Progress climbs by 2 per tick, so from 0 it takes 124 ticks to reach 248 and
                // return the slot to state 3.
                if (missiles[i].progress < 248) {
                    missiles[i].progress += 2;
                } else {
                    missiles[i].state = (short) KIND_TIMER;
                    missiles[i].progress = 0;
                }
            } else if (missiles[i].state == KIND_J) {
                // Offset grows 16 per tick. From 0 the delivery lands on the fourth tick, after 0,
                // 16, 32 and 48.
                if (missiles[i].offset >= 48) {
                    // Only a delivery whose source equals its target adds to stock. Otherwise the
                    // source banner shows for 10 ticks. Either way the target's pending credit is
                    // released.
                    if (missiles[i].from == missiles[i].to) {
                        stock[missiles[i].to] += missiles[i].amount;
                        onMenuChanged(SOUND_ID_DEATH, false);
                    } else {
                        bannerIds[missiles[i].from] = 10;
                        onMenuChanged(EVT_WAIT, false);
                    }
                    creditsPending[missiles[i].to] -= missiles[i].amount;
                    missiles[i].state = (short) SLOT_FREE;
                    missiles[i].amount = 0;
                } else {
                    missiles[i].offset += 16;
                }
            }
        }
        if (missileDelay > 0) {
            missileDelay--;
        }
        assignSlots();
        for (i = 0; i < 3; i++) {
            if (bannerIds[i] > 0) {
                bannerIds[i]--;
            }
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }
        // Slots 3 to 5 run through state 4, then state 5 for battleStats.losses ticks, then state
        // 9 for 11 ticks, then free. Entering state 9 advances the script by one and unpauses.
        for (i = 0; i < 3; i++) {
            if (cells3[i + 3].state2 != SLOT_FREE) {
                if (cells3[i + 3].timer == 0) {
                    if (cells3[i + 3].state2 == KIND_K) {
                        cells3[i + 3].state2 = KIND_REPAIR;
                        cells3[i + 3].timer = battleStats.losses;
                    } else if (cells3[i + 3].state2 == KIND_REPAIR) {
                        cells3[i + 3].state2 = KIND_O;
                        cells3[i + 3].timer = 11;
                        scriptPos++;
                        enemyKilled = true;
                        paused = false;
                        onMenuChanged(EVT_UPKEEP, false);
                    } else if (cells3[i + 3].state2 == KIND_O) {
                        cells3[i + 3].state2 = SLOT_FREE;
                    }
                }
                if (cells3[i + 3].timer > 0) {
                    cells3[i + 3].timer--;
                }
            }
        }
        // scriptPos may already have moved earlier in this tick, so this reads the new entry. When
        // its first code is 5, units 0 to 2 are left untouched this tick. scriptPos must stay
        // below 64.
        if (scripts[scriptPos].codes[0] == 5) {
            return;
        }
        int tmp;
        for (i = 0; i < 3; i++) {
            if (units[i].action != STATE_EMPTY) {
                // every 40 ticks the bow unit swaps its two positions
                if (units[i].kind == ITEM_BOW && units[i].timer % 40 == 0) {
                    tmp = units[i].rows[0];
                    units[i].rows[0] = units[i].rows[1];
                    units[i].rows[1] = tmp;
                    tmp = units[i].cols[0];
                    units[i].cols[0] = units[i].cols[1];
                    units[i].cols[1] = tmp;
                }
                // Actions 1 to 5 each last actionLength / 4 ticks. With actionLength 100 that is
                // 25 ticks per stage and 100 in all, then 20 ticks of ACTION_CHARGE. An
                // actionLength below 4 gives a zero timer, so that stage passes at the next check.
                if (units[i].actionTimer == 0) {
                    if (units[i].action == KIND_WARRIOR) {
                        units[i].action = ACTION_ATTACK_MIN;
                        units[i].actionTimer = units[i].actionLength / 4;
                    } else if (units[i].action == ACTION_ATTACK_MIN) {
                        units[i].action = KIND_C;
                        units[i].actionTimer = units[i].actionLength / 4;
                    } else if (units[i].action == KIND_C) {
                        units[i].action = STATE_BUILD_4;
                        units[i].actionTimer = units[i].actionLength / 4;
                    } else if (units[i].action == STATE_BUILD_4) {
                        units[i].action = ACTION_SLASH;
                        units[i].actionTimer = units[i].actionLength / 4;
                    } else if (units[i].action == ACTION_SLASH) {
                        units[i].action = ACTION_CHARGE;
                        units[i].actionTimer = 20;
                    } else if (units[i].action >= ACTION_HEAL) {
                        if (units[i].action == ACTION_HEAL) {
                            scriptPos += 2;
                            paused = false;
                        } else {
                            scriptPos++;
                            paused = false;
                            enemyKilled = true;
                        }
                        units[i].action = STATE_EMPTY;
                        idleTicks--;
                    }
                }
                decayCustomer(i);
                if (units[i].action == ACTION_HEAL && units[i].actionTimer == 18) {
                    if (units[i].kind >= KIND_FAST && units[i].kind <= KIND_FLYING || units[i].kind == KIND_SHIELD) {
                        onMenuChanged(COST_HIGH, false);
                    } else {
                        onMenuChanged(ACTION_SAVE, false);
                    }
                } else if (units[i].action == ACTION_CHARGE && units[i].actionTimer == 18) {
                    onTick(500);
                    onMenuChanged(SOUND_ALERT, false);
                }
            }
        }
    }

    /**
     * Only enemies[4] is driven here. In state 4 the timer falls by speed each tick and is scaled
     * by position / limit, so limit must not be 0. Example: timer -10, position 2 and limit 4 give
     * -5, which ends the run with speed -5.
     */
    void updateShipFour() {
        if (enemies[4].state == KIND_K) {
            enemies[4].timer -= enemies[4].speed;
            int plate = enemies[4].timer * enemies[4].position / enemies[4].limit;
            if (plate < -4) {
                enemies[4].state = KIND_O;
                enemies[4].timer = 20;
                enemies[4].speed = plate;
            }
        } else if (enemies[4].state == KIND_TIMER) {
            if (enemies[4].timer > 0) {
                enemies[4].timer--;
            }
            if (enemies[4].timer == 0) {
                enemies[4].state = KIND_O;
                enemies[4].timer = 20;
                enemies[4].speed = enemies[4].position;
            }
        } else if (enemies[4].state >= KIND_L && enemies[4].state <= KIND_O) {
            if (enemies[4].timer > 0) {
                enemies[4].timer--;
            }
            if (enemies[4].timer == 0) {
                if (enemies[4].state != KIND_L && enemies[4].state != KIND_M) {
                    scriptPos++;
                    paused = false;
                    enemyKilled = true;
                } else {
                    scriptPos += 2;
                    paused = false;
                }
                enemies[4].state = SLOT_FREE;
            }
        }
        if (enemies[4].state == KIND_L && enemies[4].timer == 18) {
            onMenuChanged(ACTION_SAVE, false);
        } else if (enemies[4].state == KIND_O && enemies[4].timer == 18) {
            onTick(500);
            onMenuChanged(SOUND_ALERT, false);
        }
    }

    /**
     * Covers cells3 slots 0 to 2. In state 1 a hit is counted whenever timer % state is 1, so
     * state must be non-zero there, and eleven hits end the slot in state 2. In state 4 one hit is
     * lost per period drawn from randomRange(40, 50), and zero hits end the slot in state 10.
     */
    void updateEnemies() {
        int i;
        for (i = 0; i < 3; i++) {
            if (cells3[i].state2 != SLOT_FREE) {
                if (cells3[i].state2 == KIND_I && cells3[i].timer % cells3[i].state == 1) {
                    cells3[i].hits++;
                    if (cells3[i].hits == 11) {
                        cells3[i].state2 = KIND_J;
                        cells3[i].timer = 21;
                        if (ammoCount == 0) {
                            onMenuChanged(SOUND_ID_WIN, false);
                        } else {
                            onMenuChanged(SOUND_ID_LOSE, false);
                        }
                    }
                }
                if (cells3[i].timer == 0) {
                    if (cells3[i].state2 == KIND_K) {
                        cells3[i].hits--;
                        if (cells3[i].hits == 0) {
                            cells3[i].state2 = KIND_TANK;
                            cells3[i].timer = 21;
                            onMenuChanged(EVT_LINK, false);
                        } else {
                            cells3[i].state = randomRange(40, 50);
                            cells3[i].timer = cells3[i].state;
                        }
                    } else if (cells3[i].state2 == KIND_I) {
                        cells3[i].state2 = KIND_K;
                        cells3[i].state = randomRange(40, 50);
                        cells3[i].timer = cells3[i].state;
                    } else if (cells3[i].state2 == KIND_J || cells3[i].state2 == KIND_TANK) {
                        scriptPos++;
                        paused = false;
                        enemyKilled = true;
                        cells3[i].state2 = SLOT_FREE;
                    }
                }
                if (cells3[i].timer > 0) {
                    cells3[i].timer--;
                }
            }
        }
        if (activeSlot > 0) {
            activeSlot--;
        }
    }

    /**
     * Same slot rules as updateEnemies, except that a finished slot does not advance the script.
     * The script moves on only through the all-free check below.
     */
    void updateEnemiesAndTank() {
        int i;
        for (i = 0; i < 3; i++) {
            if (cells3[i].state2 != SLOT_FREE) {
                if (cells3[i].state2 == KIND_I && cells3[i].timer % cells3[i].state == 1) {
                    cells3[i].hits++;
                    if (cells3[i].hits == 11) {
                        cells3[i].state2 = KIND_J;
                        cells3[i].timer = 21;
                        if (ammoCount == 0) {
                            onMenuChanged(SOUND_ID_WIN, false);
                        } else {
                            onMenuChanged(SOUND_ID_LOSE, false);
                        }
                    }
                }
                if (cells3[i].timer == 0) {
                    if (cells3[i].state2 == KIND_K) {
                        cells3[i].hits--;
                        if (cells3[i].hits == 0) {
                            cells3[i].state2 = KIND_TANK;
                            cells3[i].timer = 21;
                            onMenuChanged(EVT_LINK, false);
                        } else {
                            cells3[i].state = randomRange(40, 50);
                            cells3[i].timer = cells3[i].state;
                        }
                    } else if (cells3[i].state2 == KIND_I) {
                        cells3[i].state2 = KIND_K;
                        cells3[i].state = randomRange(40, 50);
                        cells3[i].timer = cells3[i].state;
                    } else if (cells3[i].state2 == KIND_J || cells3[i].state2 == KIND_TANK) {
                        cells3[i].state2 = SLOT_FREE;
                    }
                }
                if (cells3[i].timer > 0) {
                    cells3[i].timer--;
                }
            }
        }
        // Same stage chain as in updateTanks, for units[1] only. Here ACTION_CHARGE lasts 21
        // ticks, and actions 7 and 8 end without moving the script.
        if (units[1].actionTimer == 0) {
            if (units[1].action == KIND_WARRIOR) {
                units[1].action = ACTION_ATTACK_MIN;
                units[1].actionTimer = units[1].actionLength / 4;
            } else if (units[1].action == ACTION_ATTACK_MIN) {
                units[1].action = KIND_C;
                units[1].actionTimer = units[1].actionLength / 4;
            } else if (units[1].action == KIND_C) {
                units[1].action = STATE_BUILD_4;
                units[1].actionTimer = units[1].actionLength / 4;
            } else if (units[1].action == STATE_BUILD_4) {
                units[1].action = ACTION_SLASH;
                units[1].actionTimer = units[1].actionLength / 4;
            } else if (units[1].action == ACTION_SLASH) {
                units[1].action = ACTION_CHARGE;
                units[1].actionTimer = 21;
            } else if (units[1].action >= ACTION_HEAL) {
                if (units[1].action == ACTION_HEAL) {
                    scriptPos += 2;
                    paused = false;
                } else if (units[1].action == ACTION_CHARGE) {
                    scriptPos++;
                    paused = false;
                    enemyKilled = true;
                }
                units[1].action = STATE_EMPTY;
            }
        }
        if (units[1].actionTimer > 0) {
            units[1].actionTimer--;
        }
        if (units[1].action >= ACTION_ATTACK_MIN && units[1].action <= ACTION_SLASH && units[1].timer > 0) {
            units[1].timer--;
        }
        if (units[1].action == ACTION_HEAL && units[1].actionTimer == 18) {
            if (units[1].kind >= KIND_FAST && units[1].kind <= KIND_FLYING || units[1].kind == KIND_SHIELD) {
                onMenuChanged(COST_HIGH, false);
            } else {
                onMenuChanged(ACTION_SAVE, false);
            }
        } else if (units[1].action == ACTION_CHARGE && units[1].actionTimer == 18) {
            onTick(500);
            onMenuChanged(SOUND_ALERT, false);
        }
        // Evaluated every tick, so scriptPos rises by one on each tick that all three slots are
        // free.
        if (cells3[0].state2 == SLOT_FREE && cells3[1].state2 == SLOT_FREE && cells3[2].state2 == SLOT_FREE) {
            scriptPos++;
            paused = false;
            enemyKilled = true;
        }
        if (activeSlot > 0) {
            activeSlot--;
        }
    }

    void updateTankOne() {
        if (units[1].actionTimer == 0) {
            if (units[1].action == KIND_WARRIOR) {
                units[1].action = ACTION_ATTACK_MIN;
                units[1].actionTimer = units[1].actionLength / 4;
            } else if (units[1].action == ACTION_ATTACK_MIN) {
                units[1].action = KIND_C;
                units[1].actionTimer = units[1].actionLength / 4;
            } else if (units[1].action == KIND_C) {
                units[1].action = STATE_BUILD_4;
                units[1].actionTimer = units[1].actionLength / 4;
            } else if (units[1].action == STATE_BUILD_4) {
                units[1].action = ACTION_SLASH;
                units[1].actionTimer = units[1].actionLength / 4;
            } else if (units[1].action == ACTION_SLASH) {
                units[1].action = ACTION_CHARGE;
                units[1].actionTimer = 20;
                // Entering the charge while actionPhase is 1 cancels a pending choice.
                if (actionPhase == 1) {
                    actionFlags = 0;
                }
            } else if (units[1].action >= ACTION_HEAL) {
                if (units[1].action == ACTION_HEAL) {
                    scriptPos += 2;
                    paused = false;
                } else if (units[1].action == ACTION_CHARGE) {
                    scriptPos++;
                    paused = false;
                    enemyKilled = true;
                }
                units[1].action = STATE_EMPTY;
            }
        }
        if (units[1].action == ACTION_CHARGE && units[1].actionTimer == 18) {
            onTick(500);
            onMenuChanged(SOUND_ALERT, false);
        }
        if (units[1].actionTimer > 0) {
            units[1].actionTimer--;
        }
        if (units[1].holdTimes[0] > 0) {
            units[1].holdTimes[0]--;
        }
        // A pending choice resolves once actionDelay2 is 0 and both selectedIndex2 and bannerFrame
        // are non-negative. If units[actionPhase] has row selectedIndex2 and column bannerFrame +
        // 1, two script entries are skipped. Otherwise a 20 tick charge is forced, which later
        // advances one entry and marks enemyKilled.
        if (actionFlags == 1) {
            if (actionDelay2 > 0) {
                actionDelay2--;
            }
            if (selectedIndex2 >= 0 && bannerFrame >= 0 && actionDelay2 == 0) {
                actionFlags = 0;
                if (units[actionPhase].rows[0] == selectedIndex2 && units[actionPhase].cols[0] == bannerFrame + 1) {
                    scriptPos += 2;
                    paused = false;
                } else {
                    units[1].action = ACTION_CHARGE;
                    units[1].actionTimer = 20;
                }
            }
        }
    }

    /**
     * Only enemies[1] is driven here. In state 4 it moves by speed and switches to state 9 once
     * position passes limit by at least 7. With limit 100 that means position 107 or more.
     */
    void updateShipOne() {
        if (enemies[1].state == KIND_K) {
            enemies[1].position += enemies[1].speed;
            if (enemies[1].position > enemies[1].limit && absValue(enemies[1].position - enemies[1].limit) >= 7) {
                enemies[1].state = KIND_O;
                enemies[1].timer = 10;
            }
            if (++enemies[1].frame > 3) {
                enemies[1].frame = 0;
            }
        } else if (enemies[1].state >= KIND_L && enemies[1].state <= KIND_O) {
            // The zero check comes before the decrement here, and the cues below fire at timer 2
            // rather than 18.
            if (enemies[1].timer == 0) {
                if (enemies[1].state != KIND_L && enemies[1].state != KIND_M) {
                    scriptPos++;
                    paused = false;
                    enemyKilled = true;
                } else {
                    scriptPos += 2;
                    paused = false;
                }
                enemies[1].state = SLOT_FREE;
            }
            if (enemies[1].state == KIND_L && enemies[1].timer == 2) {
                onMenuChanged(ACTION_SAVE, false);
            } else if (enemies[1].state == KIND_O && enemies[1].timer == 2) {
                onTick(500);
                onMenuChanged(SOUND_ALERT, false);
            }
        }
        if (enemies[1].timer > 0) {
            enemies[1].timer--;
        }
    }

    /**
     * True when a box 2*halfW wide and 2*halfH tall, centred on (x, y), lies inside the map and
     * none of its corner tiles is above 0. Tiles are 16 px, so corners cover every touched tile
     * while halves stay at 8 or below. Example: x 40, y 30 with halves 8 and 4 checks columns 2
     * and 3 of rows 1 and 2.
     */
    boolean isTileFree(int x, int y, int halfW, int halfH) {
        byte[] pathMap = new byte[this.mapCols * this.mapHeight];
        byte[] mapTiles2 = mapTiles;
        // The bounds test runs first so the divisions below never see a negative coordinate.
        if (x - halfW < 0 || x + halfW > this.mapWidthPx - 1 || y - halfH < 0 || y + halfH > this.mapHeightPx - 1) {
            return false;
        }
        // the four corners of the box must all lie on walkable tiles
        int p00 = (((y - halfH) / 16) * this.mapCols) + ((x - halfW) / 16);
        int p10 = (((y - halfH) / 16) * this.mapCols) + ((x + halfW) / 16);
        int p01 = (((y + halfH) / 16) * this.mapCols) + ((x - halfW) / 16);
        int p11 = (((y + halfH) / 16) * this.mapCols) + ((x + halfW) / 16);
        if (mapTiles2[p00] > 0 || mapTiles2[p10] > 0 || mapTiles2[p01] > 0 || mapTiles2[p11] > 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns a perpendicular direction whose neighbour tile beside the probe is 0, or -1 if there
     * is none.
     */
    int nextDirection(int x, int y, int dir) {
        int tileY;
        int tileX;
        byte[] pathMap = new byte[this.mapCols * this.mapHeight];
        byte[] mapTiles2 = mapTiles;
        // The probe sits 8 px ahead horizontally or 4 px ahead vertically, matching the box halves
        // that moveHero passes to isTileFree.
        if (dir == this.DIR_UP2) {
            tileX = (x + 8) / 16;
        } else if (dir == this.dirLeft) {
            tileX = (x - 8) / 16;
        } else {
            tileX = x / 16;
        }
        if (dir == this.dirUp) {
            tileY = (y - 4) / 16;
        } else if (dir == this.DIR_DOWN2) {
            tileY = (y + 4) / 16;
        } else {
            tileY = y / 16;
        }
        // Tiles on the outer ring are refused so the neighbour reads at ±1 stay inside the array.
        if (tileX <= 0 || tileX >= this.mapCols - 1 || tileY <= 0 || tileY >= this.mapHeight - 1) {
            return -1;
        }
        // blocked horizontally: try sliding vertically, and the other way round
        if (dir == this.DIR_UP2 || dir == this.dirLeft) {
            // Only a tile value of exactly 0 counts as open here, whereas isTileFree accepts any
            // value up to 0. Code 1 is tried before 3, and 2 before 0 below.
            if (mapTiles2[((tileY - 1) * this.mapCols) + tileX] == 0) {
                return dirUp;
            }
            if (mapTiles2[((tileY + 1) * this.mapCols) + tileX] == 0) {
                return DIR_DOWN2;
            }
            return -1;
        }
        if (mapTiles2[((tileY * this.mapCols) + tileX) - 1] == 0) {
            return dirLeft;
        }
        if (mapTiles2[(tileY * this.mapCols) + tileX + 1] == 0) {
            return DIR_UP2;
        }
        return -1;
    }

    /**
     * prevX and prevY are saved first so checkTriggers can push the hero back.
     */
    void moveHero(int step) {
        int npcX = 0;
        int i = 0;
        player.prevX = player.posX;
        player.prevY = player.posY;
        int newX = player.posX + cosScaled(player.dir, step);
        int newY = player.posY + sinScaled(player.dir, step);
        if (isTileFree(newX, newY, 8, 4)) {
            player.newDir = (short) quantizeAngle4(player.dir);
        } else {
            int tmp;
            // Shortens the step one unit at a time. tmp reaches 0 only when no shorter step fits,
            // and then the hero stays put.
            for (tmp = step; tmp > 0; tmp--) {
                newX = player.posX + cosScaled(player.dir, tmp);
                newY = player.posY + sinScaled(player.dir, tmp);
                if (isTileFree(newX, newY, 8, 4)) {
                    break;
                }
            }
            if (tmp == 0) {
                newX = player.posX;
                newY = player.posY;
            }
            // The slide probe looks a full step ahead of the shortened position.
            int d = nextDirection(newX + cosScaled(player.dir, step), newY + sinScaled(player.dir, step), quantizeAngle4(player.dir));
            if (d >= 0) {
                if (d == this.DIR_UP2) {
                    newX += step;
                } else if (d == this.dirUp) {
                    newY -= step;
                } else if (d == this.dirLeft) {
                    newX -= step;
                } else if (d == this.DIR_DOWN2) {
                    newY += step;
                }
                // A blocked slide discards even the partial advance.
                if (!isTileFree(newX, newY, 8, 4)) {
                    newX = player.posX;
                    newY = player.posY;
                } else {
                    player.newDir = (short) d;
                }
            } else {
                player.newDir = (short) quantizeAngle4(player.dir);
            }
        }
        // An actor with alive of 2 or more blocks within Manhattan distance 16 of its point 8
        // above dirY. The move is then dropped, but prevX, prevY and newDir keep their new values.
        for (int i2 = 0; i2 < actorCount; i2++) {
            if (actors[i2].alive >= this.HERO_ACTION_WALK && manhattanDistance(newX, newY, actors[i2].dirX, actors[i2].dirY - 8) < 16) {
                return;
            }
        }
        // Positions are stored as short, so map coordinates must stay within short range.
        player.posX = (short) newX;
        player.posY = (short) newY;
    }

    /**
     * Handles at most one trigger per call: the first whose area holds the hero. Returns true when
     * a trigger acted, and false when none matched or map 100 refused entry.
     */
    boolean checkTriggers() {
        // One {x, y} row per region. spawn1 serves map 103, spawn2 map 102 and spawn3 map 101.
        int[][] spawn1 = {{528, 736}, {362, 464}, {400, 368}, {656, 176}, {496, 416}};
        int[][] spawn2 = {{266, 736}, {664, 192}, {216, 672}, {72, 192}, {808, 688}};
        int[][] spawn3 = {{304, 192}, {832, 464}, {544, 768}, {1088, 464}, {808, 160}};
        // Example: clock 1800 gives 1800 / 20 / 18 = 5, so map 100 is open from clock 1800 up to
        // but not including 7920.
        int row = player.clock / 20 / cellHeight;
        for (int i2 = 0; i2 < triggerCount; i2++) {
            if (isInside(player.posX, player.posY, triggers[i2].animSpeed, triggers[i2].critChance, triggers[i2].area, triggers[i2].fame)) {
                // A trigger with agility above 0 pushes the hero back and stops the walk, whether
                // or not it then opens.
                if (triggers[i2].agility > 0) {
                    player.posX = player.prevX;
                    player.posY = player.prevY;
                    player.x = HERO_ACTION_WALK;
                    player.stepCount = 0;
                    boolean allowed = true;
                    // Agility 2 to 7 each need one unlocked flag. Agility 1 and values above 8
                    // need none.
                    if (triggers[i2].agility == 2 && player.unlocked[10] == 0) {
                        allowed = false;
                    } else if (triggers[i2].agility == 3 && player.unlocked[14] == 0) {
                        allowed = false;
                    } else if (triggers[i2].agility == 4 && player.unlocked[20] == 0) {
                        allowed = false;
                    } else if (triggers[i2].agility == 5 && player.unlocked[23] == 0) {
                        allowed = false;
                    } else if (triggers[i2].agility == 6 && player.unlocked[17] == 0) {
                        allowed = false;
                    } else if (triggers[i2].agility == 7 && player.unlocked[26] == 0) {
                        allowed = false;
                    }
                    if (!allowed) {
                        showMessage(37, false);
                        return true;
                    }
                    if (triggers[i2].agility == 8) {
                        menuImage = loadImage("softmenu", 13);
                        menuIndex = 0;
                        pushState(22);
                        menuIndex = 2;
                        screenId = 52;
                    } else {
                        // Example: agility 3 gives stage 2 and message 9. ammoCount takes the
                        // trigger kind and later picks the end sound in updateEnemies.
                        stage = triggers[i2].agility - 1;
                        ammoCount = triggers[i2].kind;
                        showMessage(7 + stage, true);
                    }
                } else {
                    // Exits from maps 101 to 103 with kind 0 return to map region * 10. region
                    // must be 0 to 4 to index the five-row tables.
                    if (player.mapId == 103 && triggers[i2].kind == 0) {
                        player.targetX = spawn1[player.region][0];
                        player.targetY = spawn1[player.region][1];
                        player.mapId = player.region * 10;
                    } else if (player.mapId == 102 && triggers[i2].kind == 0) {
                        player.targetX = spawn2[player.region][0];
                        player.targetY = spawn2[player.region][1];
                        player.mapId = player.region * 10;
                    } else if (player.mapId == 101 && triggers[i2].kind == 0) {
                        player.targetX = spawn3[player.region][0];
                        player.targetY = spawn3[player.region][1];
                        player.mapId = player.region * 10;
                    } else {
                        // map 100 can only be entered between 5 and 22
                        if (triggers[i2].kind == 100 && (row < 5 || row >= 22)) {
                            player.posX = player.prevX;
                            player.posY = player.prevY;
                            player.x = HERO_ACTION_WALK;
                            player.stepCount = 0;
                            showMessage(188, false);
                            return false;
                        }
                        player.targetX = triggers[i2].cost;
                        player.targetY = triggers[i2].height2;
                        player.mapId = triggers[i2].kind;
                    }
                    // Every map change ends the walk and starts a fade at step 8 before pausing.
                    player.exitMode = triggers[i2].height;
                    player.x = HERO_ACTION_WALK;
                    player.stepCount = 0;
                    fadeStep = 8;
                    screenId = 54;
                    onPause();
                }
                return true;
            }
        }
        return false;
    }
}
