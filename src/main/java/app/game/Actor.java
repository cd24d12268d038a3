/*
 * Holds the state of one game character, used both for the hero and for each map actor, mostly in
 * indexed arrays rather than named fields. The tile position lives in stats[0..1] and the pixel
 * position in positions[0..1]. Tiles queued in pending are walked one at a time by step(), which
 * slides the pixel position toward each tile's center. setAnim records direction, facing and
 * action and from them picks the sprite sequence that paint draws. Experience, levelling and
 * potion use change hp and a second pool held in positions[4], which is capped by positions[6].
 */
package app.game;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class Actor {
    public static boolean dirty;

    /**
     * Byte slots: 0/1 current tile, 2/3 copies written by moveTo, 7 sprite sequence (negative
     * hides the actor from paint and from GameState.actorAt), 9 direction, 10 action, 11 facing,
     * 27/28 path goal tile (-1 means none).
     */
    public byte[] stats = new byte[48];
    /**
     * Slots 0/1 hold the pixel position, 4 holds a pool that is capped by slot 6, and 21 to 26 are
     * filled from the actor table by GameState.createActor.
     */
    public short[] positions = new short[32];
    /**
     * Index 0 is current hit points and index 1 the maximum.
     */
    public short[] hp = new short[2];
    public short[] offsets = new short[4];
    public byte[][] patterns = new byte[0][];
    public byte[] cooldowns = new byte[12];
    public Vector commands = new Vector();
    /**
     * Queue of byte[]{x, y} tiles; the head is the tile currently being walked toward and is
     * removed only on arrival.
     */
    public Vector pending = new Vector();
    public short[][] sprite;
    public byte direction;
    public short speed;
    int walkSpeed;
    public Actor target;
    public boolean aggressive;
    public boolean attacking;
    public boolean locked;
    public boolean firstRun;
    public boolean inGameMenu;
    public boolean flagF;
    public boolean flagG;
    public int flagJ;
    public int canReturn;
    public int hintIndex;
    public int guardLevel;
    public int focusIndex;
    public int position;

    public byte[][] skillLevels = new byte[28][6];
    public short[] resistances = new short[6];
    public short[][] equipment = new short[7][10];
    public Vector equipVector = new Vector();
    public short[][] gears = new short[0][4];
    public short[][] skills = new short[6][4];
    public byte[] slots = {-1, -1, -1, -1, -1, -1};
    public short[][] icons = new short[1][1];
    public short[][] gemList;
    public short[][] enchantList;
    public short[][] herbList;
    public int gemCount;
    public int enchantCount;
    public int herbCount;
    public int gold;
    public int skillPoints;
    public int charmLevel;
    public int spellBonus;
    public int itemOffset;
    public int gearOffset;
    public int gemBase;
    public int enchantBase;
    public int level = 1;
    public int attributePoints;
    public int experience;
    private GameState game;

    public boolean skillTutorial;
    public boolean mergeTutorial;
    public boolean equipTutorial;
    public boolean enchantTutorial;
    public boolean refineTutorial;
    public boolean statsTutorial;
    public int skillStep;
    public int mergeStep;
    public int equipStep;
    public int enchantStep;
    public int refineStep;
    public int statsStep;

    /**
     * A goal tile of -1 marks "no path goal", which GameState.updateActors checks before planning
     * a route.
     */
    public Actor(GameState game) {
        this.game = game;
        this.stats[27] = -1;
        this.stats[28] = -1;
    }

    /**
     * The sequence index is action*4 + facing when the sprite has that many sequences, otherwise
     * just facing; e.g. action 3 with facing 2 gives 14, but with only 8 sequences it falls back
     * to 2. A negative stats[7] is left unchanged, so a hidden actor stays hidden.
     */
    public void setAnim(int direction, int facing, int action) {
        this.stats[9] = (byte) direction;
        this.stats[11] = (byte) facing;
        this.stats[10] = (byte) action;
        if (this.stats[7] >= 0 && this.sprite != null) {
            this.stats[7] = (byte) (action * 4 + facing < this.sprite.length ? action * 4 + facing : facing);
        }
    }

    public void setMotion(int motion) {
        this.stats[10] = (byte) motion;
    }

    public void place(int flip, int frame, boolean loop) {
    }

    /**
     * Changes only the tile; the pixel position is set separately by GameState.refreshActor or by
     * walking.
     */
    final void moveTo(int x, int y) {
        this.stats[0] = this.stats[2] = (byte) x;
        this.stats[1] = this.stats[3] = (byte) y;
    }

    /**
     * The axis with the larger distance wins, and ties go to the vertical axis. Results index
     * GameState.DIRS (0 up, 1 left, 2 down, 3 right) and are written to out[0] and out[4], so out
     * needs at least five entries.
     */
    public void directionTo(byte[] out, short x, short y) {
        int dx = x - this.positions[0];
        int dy = y - this.positions[1];
        byte dir;
        if (Math.abs(dx) > Math.abs(dy)) {
            dir = (byte) (dx < 0 ? 1 : 3);
        } else {
            dir = (byte) (dy < 0 ? 0 : 2);
        }
        out[0] = dir;
        out[4] = dir;
    }

    /**
     * Needs a non-empty pending queue, because firstElement throws on an empty Vector. Action 2
     * moves at speed (at least 1) and other actions at walkSpeed. Returns true only on the tick
     * the pixel position reaches the tile center, which is when the tile is committed and the head
     * is dropped.
     */
    final boolean step(GameState state) {
        byte[] next = (byte[]) this.pending.firstElement();
        short[] pixel = new short[2];
        state.tileToPixel(next[0], next[1], pixel);
        int pace = this.stats[10] == 2 ? Math.max(1, this.speed) : this.walkSpeed;
        this.positions[0] = approach(this.positions[0], pixel[0], pace);
        this.positions[1] = approach(this.positions[1], pixel[1], pace);
        if (this.positions[0] != pixel[0] || this.positions[1] != pixel[1]) {
            return false;
        }
        this.stats[0] = next[0];
        this.stats[1] = next[1];
        this.pending.removeElementAt(0);
        return true;
    }

    /**
     * Snaps to the target once it is within one step; e.g. from 10 toward 17 at speed 4 gives 14,
     * then 17.
     */
    private static short approach(short from, short to, int speed) {
        if (Math.abs(to - from) <= speed) {
            return to;
        }
        return (short) (from + (to > from ? speed : -speed));
    }

    /**
     * The frame index advances every two ticks, and the modulo keeps the sequence index inside the
     * sprite table.
     */
    final void paint(Graphics g, GameCanvas canvas, int left, int top, int tick) {
        if (this.sprite == null || this.stats[7] < 0) {
            return;
        }
        canvas.drawFrameSequence(g, this.sprite[this.stats[7] % this.sprite.length], this.positions[0] - left, this.positions[1] - top, tick / 2, -1, null);
    }

    /**
     * Modes 0 and 4 clamp hp to the range 1..max, so this change can never kill. Mode 1 clamps the
     * pool to the range 0..positions[6]. Any other mode changes nothing and returns false.
     */
    public boolean applyEffect(int amount, int mode, int offset, boolean fromScript) {
        switch (mode) {
            case 0:
            case 4:
                this.hp[0] = (short) Math.max(1, Math.min(this.hp[0] + amount, this.hp[1]));
                return true;
            case 1:
                this.positions[4] = (short) Math.max(0, Math.min(this.positions[4] + amount, this.positions[6]));
                return true;
            default:
                return false;
        }
    }

    /**
     * The threshold is level times getNumber(9), and the loop lets one award cross several levels.
     * E.g. at level 1 with a factor of 100, gaining 250 gives level 2 with 150 left over; the next
     * threshold is 200, so the loop stops. Each level raises both maximums, refills them, and adds
     * one skill point and five attribute points.
     */
    public void gainExperience(int amount, boolean show) {
        this.experience += amount;
        int next = this.level * this.game.canvas.getNumber(9);
        while (this.experience >= next) {
            this.experience -= next;
            this.level++;
            this.hp[1] += this.game.canvas.getNumber(10);
            this.hp[0] = this.hp[1];
            this.positions[6] += this.game.canvas.getNumber(11);
            this.positions[4] = this.positions[6];
            this.skillPoints++;
            this.attributePoints += 5;
            next = this.level * this.game.canvas.getNumber(9);
            this.game.playSound(22, 1, 0, false);
            if (show) {
                MessageBox.get(this.game).show("Lên cấp " + this.level, null, 2);
            }
        }
    }

    /**
     * Type 0 counts the entries in equipVector whose id matches; any other type reads the stacked
     * count in gears[id][2].
     */
    public boolean hasItems(int type, int id, int count) {
        if (type != 0) {
            return this.gears[id][2] >= count;
        }
        int owned = 0;
        for (int i = 0; i < this.equipVector.size(); i++) {
            if (((short[]) this.equipVector.elementAt(i))[0] == id) {
                owned++;
            }
        }
        return owned >= count;
    }

    /**
     * Reads the row id + itemOffset of textSet0. Field 6 is the amount, and type 8 in field 1
     * restores hp while any other type restores the pool. Only the upper bound is clamped.
     */
    public void useItem(short id) {
        Vector items = this.game.canvas.textSet0;
        int row = id + this.itemOffset;
        int amount = GameCanvas.decodeField(items, row, 6, 0, null, false);
        if (GameCanvas.decodeField(items, row, 1, 0, null, false) == 8) {
            this.hp[0] = (short) Math.min(this.hp[0] + amount, this.hp[1]);
        } else {
            this.positions[4] = (short) Math.min(this.positions[4] + amount, this.positions[6]);
        }
    }
}
