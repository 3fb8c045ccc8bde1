/*
 * Holds the state of a MIDP game canvas: byte mode and state codes, menu and timing fields, and a
 * set of inner record classes that are plain field holders. The only behavior is in Counters,
 * Guest and Unit, whose reset methods zero every field so an instance can be reused. The inner
 * classes are non-static, so each instance must be created from a GameCanvas instance.
 */
import javax.microedition.lcdui.Canvas;

class GameCanvas extends Canvas implements Runnable {
    int defaultValue = 341;
    /**
     * mode starts at 18, which is neither MODE_MENU2 (20) nor MODE_PLAY (21).
     */
    byte mode = 18;
    public static final byte MODE_MENU2 = 20;
    public static final byte MODE_PLAY = 21;
    public static final byte KEY_FIRE = 31;
    public static final byte STATE_MENU = 33;
    /**
     * state starts at 1, not STATE_MENU (33).
     */
    byte state = 1;
    byte trainerNum = 1;
    byte dXtil = 9;
    byte dYtil = 19;
    byte resY = 7;
    byte trainerLvl = 2;
    long startTime;
    /**
     * Has 16 slots, and each is null until a string is assigned.
     */
    String[] menu = new String[16];
    boolean bool1;
    byte[] data;
    int menuIdx;
    boolean bool2;
    short menuOff;
    /**
     * Created with each GameCanvas, with that canvas as its enclosing instance, so all of its
     * short fields start at 0.
     */
    Settings settings = new Settings();
    int count;

    /**
     * A non-static inner class, so `new MenuOption()` needs an enclosing GameCanvas; the same
     * holds for every record class below.
     */
    class MenuOption {
        int index;
        int posX;
        int posY;
        int value;
        String max;
        String menu;
    }

    class Attributes {
        short move_cost;
        short land_type;
        short defense;
        short from_xp;
        short critical;
        short critical_type;
    }

    class Stats {
        int dames;
        int curPla_x;
        int curPla_y;
        int last_x;
        int last_y;
        int old;
    }

    class HeroStats {
        String name = "";
        short hp;
        short full_mp;
        short attack_power;
        short magic_power;
        short critical;
        short luck;
        short defense;
        short from_xp;
        short move;
        short range;
        short turn;
        short job_type;
        int map_color;
    }

    class AnimData {
        short job_type;
        short maxFrame;
        short priority;
        short triggerFrame;
        /**
         * Has a fixed 10 entries per AnimData, all 0 until set.
         */
        short[] trigger = new short[10];
    }

    class Record {
        short nPokemon;
        short maxAtk;
        short maxHp;
        short evolLvl;
        short maxSpDef;
        short maxDef;
        short maxSpAtk;
        short maxSpd;
        short evolTo;
    }

    class Cell2 {
        short left__y;
        short y__x;
        short height2;
    }

    class Cell {
        short move_cost;
        short land_type_style;
        short land_type_frame;
        short x;
        short y;
        short build_flags;
        short aerial_scan_view;
        short aerial_scan_view_enable;
        short building_flags;
    }

    class Actor {
        short job_type;
        short job_type_2;
        short mapX;
        short mapY;
        short hp;
        short attack_power;
        short magic_power;
        short max_hp;
        short full_mp;
        short magic_points;
        short move;
        short rate;
        short def_type;
        short treasure;
        short defense;
        short critical;
        short critical_type;
        /**
         * DirMapx and DirMapy each get their own 5-element array per Actor.
         */
        short DirMapx[] = new short[5];
        short DirMapy[] = new short[5];
        short max_move;
        short mode;
    }

    class Counters {
        int exp;
        int hp;
        int neverUsed1;
        int neverUsed2;
        int wCnt;
        int aCnt;
        int eCnt;
        int nCnt;
        int mCnt;
        int sCnt;
        int jüt;

        public void reset() {
            // The chained assignment sets all eleven fields to 0. New instances already start at
            // 0, so this only matters when a Counters object is reused.
            exp = hp = neverUsed1 = neverUsed2 = wCnt = aCnt = eCnt = nCnt = mCnt = sCnt = jüt = 0;
        }
    }

    class Guest {
        int status;
        int nextStatus;
        int useCount;
        int bloodLoss;
        int statusUseCount;
        int hp;

        public void reset() {
            // Zeroes all six fields in one chained assignment.
            status = nextStatus = useCount = bloodLoss = statusUseCount = hp = 0;
        }
    }

    class Unit {
        int hp;
        int skill;
        int meds;
        int defense;
        int action;
        int regen;
        int weightLimit;
        int weight;
        int hpRegenStart;
        int mpRegenStart;
        int potions;
        int[] weapons = new int[2];
        int[] clothes = new int[2];
        int[] items = new int[2];
        int[] uses = new int[2];

        /**
         * Clears the four slot arrays in place rather than allocating new ones, so any code
         * holding references to these arrays sees the zeros.
         */
        public void reset() {
            hp = 0;
            skill = 0;
            meds = 0;
            defense = 0;
            action = 0;
            regen = 0;
            weightLimit = 0;
            weight = 0;
            hpRegenStart = 0;
            mpRegenStart = 0;
            potions = 0;
            // The bound of 2 matches the length of all four arrays. If an array is resized, this
            // bound must change too, or the loop will overrun a shorter array or leave a longer
            // one partly uncleared.
            for (int slot = 0; slot < 2; slot++) {
                weapons[slot] = 0;
                clothes[slot] = 0;
                items[slot] = 0;
                uses[slot] = 0;
            }
        }
    }

    class Settings {
        short color;
        short mpUp;
        short gains;
        short hpGain;
        short rate;
        short val1;
        short val2;
        short one;
        short gains2;
        short hpRegenTurns;
        short dummy;
        short mpUp2;
    }

    class BattleState {
        int round;
        int flag;
        int players;
        int coins;
        int seed;
        int status;
        /**
         * Has 7 fighter entries and, below, 21 hand entries, all 0 until set.
         */
        int[] fighters = new int[7];
        int[] hand = new int[21];
    }
}
