/*
 * Runs one game session: it holds the loaded map, the hero, the map actors, quests and the queue
 * of scripts, and advances them once per handleKey call. values[0] is the mode. Mode 4 is free
 * play (input, actor AI, auto-potions), mode 17 runs queued scripts while actors only finish their
 * queued steps, and modes 6 to 16 open a menu screen on menuStack. startNewGame creates the hero
 * before loadMap, which positions it and spawns actors from actorData, and setupBag then sizes the
 * item tables. paint draws tiles, actors, the hero, effects, the overlay and the top menu in that
 * order.
 */
package app.game;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameState {
    /**
     * Offsets (dx, dy) for directions 0 up, 1 left, 2 down, 3 right; actor directions in stats[9]
     * index this table.
     */
    public static final byte[][] DIRS = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
    /**
     * Trigger kinds handed to ScriptRunner: walking onto an event tile, entering a map, or talking
     * to an actor.
     */
    static final int STEP = 1;
    static final int ENTER = 2;
    static final int TALK = 4;

    public GameCanvas canvas;
    public Actor player;
    public int mapIndex = -1;
    public Vector menuStack = new Vector();
    /**
     * 127 sets all seven low bits, which paint requests use as "redraw everything".
     */
    public byte redrawFlags;
    public int[] frameTicks = new int[1];
    public String[] messages;
    /**
     * Percent thresholds for automatic potions: index 0 for hp, index 1 for the hero's
     * positions[4] pool; 0 turns the feature off.
     */
    public byte[] autoUse = new byte[2];
    /**
     * One row per map, indexed by event number; a value of 1 enables that event's actor or tile
     * script.
     */
    public byte[][] eventFlags;
    public Overlay overlay;
    public Inventory inventory = new Inventory();
    public boolean busy;
    public boolean dirty;
    public int flagBit;
    public short[] spriteRegion;
    public byte startMode;

    public Vector sprites = new Vector();
    public Vector effects = new Vector();
    public short[] imageIds;
    public byte[] header;
    public int[] mapInfo;
    public short[] actorData;
    public short[][] tileLayers = new short[2][];
    public String[][] scriptTexts;
    public int[][] scripts;
    public int[][] tileMap;
    public short[] metrics = new short[12];

    public Vector actors = new Vector();
    public Vector scriptQueue = new Vector();
    public Vector waypoints = new Vector();
    public ScriptRunner scriptRunner;
    public PathFinder pathFinder;
    public Camera camera = new Camera();
    public World world = new World(this);
    public byte[][] quests = new byte[32][5];
    public byte activeQuest;
    public byte activeSlot;
    public int questIndex;
    public byte cursorRow;
    public byte cursorCol;
    public int targetX;
    public int targetY;
    public int targetDir;
    public short moveX;
    public short moveY;
    public short panX;
    public short panY;
    public int delay;
    public int delayTimer;
    public boolean moving;
    public boolean waiting;
    public boolean dragging;
    public boolean loading;
    public boolean focusDone;
    public boolean quitRequested;
    public Actor focusActor;
    public int focusIndex;

    /**
     * Slot 0 is the mode, slot 1 is passed to each new ScriptRunner, and slot 2 is shadowed by
     * mapIndex.
     */
    private final int[] values = new int[6];
    private final Random rng = new Random();

    public GameState(GameCanvas canvas, int mapCount) {
        this.canvas = canvas;
        this.messages = GameCanvas.splitString(canvas.texts[17], '\n');
        this.eventFlags = new byte[mapCount][];
        this.scriptRunner = new ScriptRunner(this);
        this.pathFinder = new PathFinder(this);
    }

    /**
     * Reads a slot and writes it first when set is true; slot 2 always reads and writes mapIndex,
     * so map changes stay in one place.
     */
    public int variable(int kind, int value, boolean set) {
        if (set) {
            this.values[kind] = value;
            if (kind == 2) {
                this.mapIndex = value;
            }
        }
        return kind == 2 ? this.mapIndex : this.values[kind];
    }

    /**
     * The unsigned shift drops the sign bit so the result falls in 0..n-1; n of zero or less
     * yields 0.
     */
    public int random(int n) {
        return n <= 0 ? 0 : (this.rng.nextInt() >>> 1) % n;
    }

    public static int refineBonus(short level) {
        return level;
    }

    public boolean isBusy() {
        return this.values[0] != 4;
    }

    /**
     * Screens 7, 8, 9, 11 and 16 have their own classes; 11 first resets activeSlot, and 16 copies
     * the cursor into startMode and flagBit. Every other mode opens a TabScreen on tab mode-6
     * below 13, otherwise tab 7; e.g. mode 10 gives tab 4 and mode 14 gives tab 7.
     */
    private PieceBoard openScreen(int mode) {
        switch (mode) {
            case 7: return new ForgeScreen(this);
            case 8: return new SkillScreen(this);
            case 9: return new ShopScreen2(this);
            case 11:
                this.activeSlot = 0;
                return new QuestScreen(this);
            case 16:
                this.startMode = this.cursorRow;
                this.flagBit = this.cursorCol;
                return new ShopScreen(this);
            default: return new TabScreen(this, mode < 13 ? mode - 6 : 7);
        }
    }

    /**
     * The order matters: loadMap places this.player, so the hero must exist first, and setupBag
     * runs after the map load.
     */
    public void startNewGame() {
        this.menuStack.removeAllElements();
        this.createHero();
        this.variable(0, 4, true);
        this.loadMap(0, -1, -1, 2, true);
        this.setupBag();
    }

    /**
     * Starting values come from canvas numbers 0 to 8. stats[13] = 1 is the hero's id, while map
     * actors get ids from 2 upward in loadMap.
     */
    final void createHero() {
        this.scriptQueue.removeAllElements();
        this.player = new Actor(this);
        Actor hero = this.player;
        hero.hp[0] = hero.hp[1] = (short) this.canvas.getNumber(0);
        hero.positions[4] = hero.positions[6] = (short) this.canvas.getNumber(1);
        hero.positions[7] = (short) this.canvas.getNumber(2);
        hero.positions[8] = (short) this.canvas.getNumber(3);
        hero.positions[9] = (short) this.canvas.getNumber(4);
        hero.positions[24] = (short) this.canvas.getNumber(5);
        hero.positions[21] = (short) this.canvas.getNumber(6);
        hero.gold = this.canvas.getNumber(7);
        hero.walkSpeed = this.canvas.getNumber(8);
        hero.sprite = this.canvas.spriteGroups[0];
        hero.stats[13] = 1;
        this.canvas.preloadMaps(false);
        this.overlay = new Overlay(this);
        this.quests = new byte[32][5];
    }

    /**
     * itemOffset skips the leading textSet0 rows whose field 1 is below 8. gears then takes
     * gearOffset entries from textSet0 rows starting at itemOffset, followed by the textSet1 rows.
     * Each gears entry holds [0] its index, [2] the owned count and [3] its type.
     */
    final void setupBag() {
        Actor hero = this.player;
        int items = this.canvas.textSet0.size() / 2 - 1;
        while (hero.itemOffset < items && GameCanvas.decodeField(this.canvas.textSet0, hero.itemOffset, 1, 0, null, false) < 8) {
            hero.itemOffset++;
        }
        hero.gearOffset = items - hero.itemOffset;
        hero.gears = new short[hero.gearOffset + this.canvas.textSet1.size() / 2 - 1][4];
        for (int i = 0; i < hero.gears.length; i++) {
            hero.gears[i][0] = (short) i;
            hero.gears[i][3] = (short) (i < hero.gearOffset ? GameCanvas.decodeField(this.canvas.textSet0, i + hero.itemOffset, 1, 0, null, false)
                    : GameCanvas.decodeField(this.canvas.textSet1, i - hero.gearOffset, 2, 0, null, false));
            int row = i + hero.itemOffset;
            // gemBase and enchantBase come from the first type-10 and type-11 rows; e.g. row 40
            // with field 2 equal to 3 gives 38. Zero counts as "not yet found".
            if (hero.gemBase == 0 && hero.gears[i][3] == 10) {
                hero.gemBase = row + 1 - GameCanvas.decodeField(this.canvas.textSet0, row, 2, 0, null, false);
            }
            if (hero.enchantBase == 0 && hero.gears[i][3] == 11) {
                hero.enchantBase = row + 1 - GameCanvas.decodeField(this.canvas.textSet0, row, 2, 0, null, false);
            }
        }
        // Each skill row keeps field 4 in [0], the product row from field 0 in [1], and that
        // product's textSet0 type in [3].
        hero.skills = new short[this.canvas.textSet3.size() / 2 - 1][4];
        for (int i = 0; i < hero.skills.length; i++) {
            int product = GameCanvas.decodeField(this.canvas.textSet3, i, 0, 0, null, false);
            hero.skills[i][0] = (short) GameCanvas.decodeField(this.canvas.textSet3, i, 4, 0, null, false);
            hero.skills[i][1] = (short) product;
            hero.skills[i][3] = (short) GameCanvas.decodeField(this.canvas.textSet0, product, 1, 0, null, false);
        }
    }

    public boolean loadGame() {
        this.canvas.clearState(this);
        this.player = null;
        this.menuStack.removeAllElements();
        return true;
    }

    /**
     * A negative x falls back to the map's start tile in mapInfo. The hero's queued steps are
     * dropped and its pixel position is snapped, so it cannot keep walking from the previous map.
     */
    public void loadMap(int id, int x, int y, int dir, boolean fresh) {
        this.variable(2, id, true);
        this.canvas.loadLevel(id, this, fresh);
        if (x < 0) {
            x = this.mapInfo[0];
            y = this.mapInfo[1];
        }
        this.player.moveTo(x, y);
        this.player.pending.removeAllElements();
        this.player.setAnim(dir, dir, 0);
        this.refreshActor(this.player);
        this.actors.removeAllElements();
        // Each actor uses two shorts: the first holds kind (high byte) and event (low byte), the
        // second holds x (high) and y (low). E.g. 0x0305, 0x0A04 gives kind 3 and event 5 at tile
        // (10,4) with id 2. The actor appears only when its event is 0 or that event's flag is 1.
        for (int i = 0; this.actorData != null && i < this.actorData.length; i += 2) {
            int event = this.actorData[i] & 0xFF;
            if (event == 0 || this.eventFlags[id][event] == 1) {
                this.actors.addElement(this.createActor(this.actorData[i] >> 8 & 0xFF, event, this.actorData[i + 1] >> 8 & 0xFF, this.actorData[i + 1] & 0xFF, i / 2 + 2));
            }
        }
        // Camera, music and the full redraw are set before the ENTER script is queued, so the
        // script starts on a ready map.
        this.camera.follow(this.player);
        this.camera.update(this);
        this.canvas.playMusic(this.canvas.levelDifficulty[id], -1);
        this.loading = false;
        this.redrawFlags = 127;
        this.scriptRunner.runScript(ENTER, true);
    }

    /**
     * Loads row kind of textSet4. positions 21 to 26 receive fields 4 to 9, which the code uses as
     * damage dealt, damage absorbed, experience, gold, drop item and drop percent. The actor
     * counts as aggressive when stats[5] is between 1 and 47.
     */
    private Actor createActor(int kind, int event, int x, int y, int id) {
        Actor actor = new Actor(this);
        Vector table = this.canvas.textSet4;
        actor.sprite = this.canvas.spriteGroups[GameCanvas.decodeField(table, kind, 2, 0, null, false)];
        actor.hp[0] = actor.hp[1] = (short) GameCanvas.decodeField(table, kind, 3, 0, null, false);
        for (int field = 4; field <= 9; field++) {
            actor.positions[field + 17] = (short) GameCanvas.decodeField(table, kind, field, 0, null, false);
        }
        actor.stats[20] = (byte) GameCanvas.decodeField(table, kind, 10, 0, null, false);
        actor.stats[24] = actor.stats[39] = (byte) GameCanvas.decodeField(table, kind, 11, 0, null, false);
        actor.stats[23] = (byte) GameCanvas.decodeField(table, kind, 12, 0, null, false);
        actor.walkSpeed = GameCanvas.decodeField(table, kind, 13, 0, null, false);
        actor.stats[5] = (byte) GameCanvas.decodeField(table, kind, 14, 0, null, false);
        actor.stats[30] = (byte) GameCanvas.decodeField(table, kind, 15, 0, null, false);
        actor.aggressive = actor.stats[5] != 0 && actor.stats[5] < 48;
        // Field 1 holds "a,b;c,d" style patterns, which become one byte array per ';' group. A
        // non-numeric entry makes parseInt throw NumberFormatException.
        String[] text = {""};
        GameCanvas.decodeField(table, kind, 1, 0, text, false);
        String[] patterns = text[0].length() > 0 ? GameCanvas.splitString(text[0], ';') : new String[0];
        actor.patterns = new byte[patterns.length][];
        for (int i = 0; i < patterns.length; i++) {
            String[] values = GameCanvas.splitString(patterns[i], ',');
            actor.patterns[i] = new byte[values.length];
            for (int j = 0; j < values.length; j++) {
                actor.patterns[i][j] = (byte) Integer.parseInt(values[j]);
            }
        }
        actor.stats[6] = (byte) kind;
        actor.stats[8] = (byte) event;
        actor.stats[13] = (byte) id;
        actor.moveTo(x, y);
        actor.setAnim(2, 2, 0);
        this.refreshActor(actor);
        return actor;
    }

    /**
     * Called once per tick. While the hero has no hp it returns true and nothing advances. A quit
     * request leaves the game and sets screen state 106 instead of updating.
     */
    public boolean handleKey(int key) {
        if (this.player.hp[0] <= 0) {
            return true;
        }
        if (this.quitRequested) {
            this.quitRequested = false;
            this.canvas.leaveGame();
            GameCanvas.screenState = 106;
            return false;
        }
        this.frameTicks[0]++;
        // The loop runs backwards so that removing an expired effect does not skip the next one.
        for (int i = this.world.pendingEffects.size() - 1; i >= 0; i--) {
            short[] effect = (short[]) this.world.pendingEffects.elementAt(i);
            if (--effect[0] <= 0) {
                this.world.pendingEffects.removeElementAt(i);
            }
        }
        Actor hero = this.player;
        // In action 2, with a target and no queued step, the hero is pushed one tile directly away
        // from the target; e.g. a target to the right (3) gives (3+2)%4 = 1, a step left. If that
        // tile is taken, the hero just returns to idle.
        if (hero.stats[10] == 2 && hero.target != null && hero.pending.size() == 0) {
            byte[] toward = new byte[5];
            hero.directionTo(toward, hero.target.positions[0], hero.target.positions[1]);
            int away = (toward[0] + 2) % 4;
            int x = hero.stats[0] + DIRS[away][0];
            int y = hero.stats[1] + DIRS[away][1];
            hero.target = null;
            if (!this.isBlocked(x, y) && this.actorAt(x, y) == null) {
                hero.pending.addElement(new byte[]{(byte) x, (byte) y});
            } else {
                hero.setAnim(hero.stats[9], hero.stats[9], 0);
            }
        }
        int mode = this.values[0];
        if (mode == 4) {
            // Skill cooldowns in slot [2] tick down only in free play.
            for (int skill = 0; skill < hero.skillLevels.length; skill++) {
                if (hero.skillLevels[skill][2] > 0) {
                    hero.skillLevels[skill][2]--;
                }
            }
            this.movePlayer(key);
            this.updateActors();
            this.autoUse();
        } else if (mode == 17) {
            // During scripts nobody plans new moves; the hero and actors only finish their queued
            // steps, and the hero goes idle once its queue empties.
            if (hero.pending.size() > 0 && hero.step(this) && hero.pending.size() == 0) {
                hero.setAnim(hero.stats[9], hero.stats[9], 0);
            }
            for (int i = 0; i < this.actors.size(); i++) {
                Actor actor = (Actor) this.actors.elementAt(i);
                if (actor.pending.size() > 0) {
                    actor.step(this);
                }
            }
        } else if (mode >= 6 && mode <= 16 && this.menuStack.size() == 0) {
            PieceBoard.selectedIndex = (byte) (mode == 16 || mode == 13 ? 8 : mode - 6);
            PieceBoard.focusIndex = 0;
            this.busy = true;
            this.menuStack.addElement(this.openScreen(mode));
        }
        if (this.menuStack.size() > 0) {
            ((PieceBoard) this.menuStack.lastElement()).tick(key);
        }
        // Scripts run every tick in every mode, and the camera updates after everything has moved.
        this.runScripts();
        this.camera.update(this);
        return false;
    }

    /**
     * A walk already in progress is finished before new input is read, and arriving on a tile can
     * start its STEP script.
     */
    private void movePlayer(int key) {
        Actor hero = this.player;
        if (hero.pending.size() > 0) {
            if (hero.step(this)) {
                this.enterTile(hero.stats[0], hero.stats[1]);
            }
            return;
        }
        // attack sets stats[38] to 6, and this decrement then blocks input for five ticks,
        // accepting it on the sixth.
        if (hero.stats[38] > 0 && --hero.stats[38] > 0) {
            return;
        }
        int dir = -1;
        switch (key) {
            case -1: case 50: dir = 0; break;
            case -3: case 52: dir = 1; break;
            case -2: case 56: dir = 2; break;
            case -4: case 54: dir = 3; break;
            // The fire key talks to a non-aggressive actor with an event on the facing tile,
            // turning it toward the hero first; otherwise it makes a plain level-0 attack.
            case -5: case 53:
                Actor other = this.actorAt(hero.stats[0] + DIRS[hero.stats[9]][0], hero.stats[1] + DIRS[hero.stats[9]][1]);
                if (other != null && !other.aggressive && other.stats[8] > 0) {
                    byte[] facing = new byte[5];
                    other.directionTo(facing, hero.positions[0], hero.positions[1]);
                    other.setAnim(facing[0], facing[0], 0);
                    this.start(new ScriptRunner(other.stats[8], TALK, this.variable(1, 0, false), other));
                } else {
                    this.attack(hero.stats[9], 0);
                }
                return;
            // Keys '1','3','7','9','*','#' map by their place in the string to skill slots 0 to 5;
            // e.g. '7' (55) uses slots[2].
            case 49: case 51: case 55: case 57: case 42: case 35:
                this.useSkill(hero.slots["1379*#".indexOf(key)]);
                return;
        }
        // With no direction pressed the hero returns to idle, but only when it is not idle
        // already.
        if (dir < 0) {
            if (hero.stats[10] != 0) {
                hero.setAnim(hero.stats[9], hero.stats[9], 0);
            }
            return;
        }
        int x = hero.stats[0] + DIRS[dir][0];
        int y = hero.stats[1] + DIRS[dir][1];
        // A blocked move only turns the hero; a free move sets action 1 and queues the tile.
        if (this.isBlocked(x, y) || this.actorAt(x, y) != null) {
            hero.setAnim(dir, dir, 0);
        } else {
            hero.setAnim(dir, dir, 1);
            hero.pending.addElement(new byte[]{(byte) x, (byte) y});
        }
    }

    /**
     * skillLevels[s] holds [1] the level, [2] the cooldown left, [4] the cooldown length and [5]
     * the cost drawn from positions[4]. An empty slot (-1), an unlearned skill, an active cooldown
     * or too little pool cancels the skill.
     */
    private void useSkill(int skill) {
        Actor hero = this.player;
        if (skill < 0 || hero.skillLevels[skill][1] <= 0 || hero.skillLevels[skill][2] > 0 || hero.positions[4] < hero.skillLevels[skill][5]) {
            return;
        }
        hero.positions[4] -= hero.skillLevels[skill][5];
        hero.skillLevels[skill][2] = hero.skillLevels[skill][4];
        this.attack(hero.stats[9], hero.skillLevels[skill][1]);
    }

    /**
     * The hit chance is 85 percent plus skillLevels[24][1]. Damage is (positions[21] +
     * 2*positions[7]) * (2+level) / 2; e.g. 10 + 2*5 = 20 at level 0, or 40 at level 2. A critical
     * doubles it before the target's positions[22] is subtracted, and at least 1 damage always
     * lands.
     */
    private void attack(int dir, int level) {
        Actor hero = this.player;
        hero.setAnim(dir, dir, 3);
        hero.stats[38] = 6;
        Actor target = this.actorAt(hero.stats[0] + DIRS[dir][0], hero.stats[1] + DIRS[dir][1]);
        if (target == null || !target.aggressive || this.random(100) >= 85 + hero.skillLevels[24][1]) {
            return;
        }
        int damage = (hero.positions[21] + (hero.positions[7] << 1)) * (2 + level) / 2;
        if (this.random(100) < hero.resistances[1] + hero.positions[8] / 28 + hero.skillLevels[7][1]) {
            damage <<= 1;
        }
        target.hp[0] -= Math.max(1, damage - target.positions[22]);
        this.playSound(21, 1, 0, false);
        target.stats[29] = 3;
        if (target.hp[0] <= 0) {
            this.kill(target);
        }
    }

    /**
     * Quest rows use [0] == 1 and [1] == 2 for a kill quest on monster kind [2]; [4] counts up to
     * [3]. Gold is capped at 999999. A drop is added, with its count capped at 99, only when
     * inventory.update accepts it.
     */
    private void kill(Actor monster) {
        Actor hero = this.player;
        for (int i = 0; i < this.quests.length; i++) {
            if (this.quests[i][0] == 1 && this.quests[i][1] == 2 && this.quests[i][2] == monster.stats[6] && this.quests[i][4] < this.quests[i][3]) {
                this.quests[i][4]++;
            }
        }
        monster.stats[7] = -1;
        this.actors.removeElement(monster);
        hero.gainExperience(monster.positions[23], true);
        hero.gold = Math.min(hero.gold + monster.positions[24], 999999);
        int item = monster.positions[25];
        if (item >= 0 && this.random(100) < monster.positions[26] && this.inventory.update(item, hero.gears[item][3], 1, false)) {
            hero.gears[item][2] = (short) Math.min(hero.gears[item][2] + 1, 99);
        }
    }

    /**
     * An actor occupies both its current tile and the head of its queue, so two actors cannot step
     * into the same tile. With an empty queue, stats itself supplies the same coordinates. Hidden
     * actors (stats[7] < 0) are ignored.
     */
    final Actor actorAt(int x, int y) {
        for (int i = 0; i < this.actors.size(); i++) {
            Actor actor = (Actor) this.actors.elementAt(i);
            byte[] next = actor.pending.size() > 0 ? (byte[]) actor.pending.firstElement() : actor.stats;
            if (actor.stats[7] >= 0 && (actor.stats[0] == x && actor.stats[1] == y || next[0] == x && next[1] == y)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * The loop runs backwards over actors. An actor off its tile center with nothing queued is
     * sent back to its own tile. moved reports 1 for an arrival or a reached goal, 2 for a blocked
     * move or no path, and 0 otherwise, and is passed to the AI.
     */
    private void updateActors() {
        Actor hero = this.player;
        for (int i = this.actors.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) this.actors.elementAt(i);
            int moved = 0;
            short[] center = new short[2];
            this.tileToPixel(actor.stats[0], actor.stats[1], center);
            boolean onTile = actor.positions[0] == center[0] && actor.positions[1] == center[1];
            if (!onTile && actor.pending.size() == 0) {
                actor.pending.addElement(new byte[]{actor.stats[0], actor.stats[1]});
            }
            if (onTile && actor.stats[27] >= 0 && actor.stats[10] == 1 && actor.pending.size() == 0) {
                moved = this.planPath(actor);
            } else if (actor.pending.size() > 0 && actor.step(this) && actor.pending.size() == 0) {
                moved = 1;
            }
            if (actor.stats[4] > 0 && actor.stats[29] < 2) {
                actor.stats[4]--;
            }
            this.tileToPixel(actor.stats[0], actor.stats[1], center);
            // This check runs only when the actor sits exactly on a tile center, before it starts
            // a step. The step is dropped if it leads onto the hero's tile, the hero's next tile,
            // or a tile held by another actor.
            if (actor.pending.size() > 0 && actor.positions[0] == center[0] && actor.positions[1] == center[1]) {
                byte[] next = (byte[]) actor.pending.firstElement();
                byte[] heroNext = hero.pending.size() > 0 ? (byte[]) hero.pending.firstElement() : hero.stats;
                if (next[0] == hero.stats[0] && next[1] == hero.stats[1] || next[0] == heroNext[0] && next[1] == heroNext[1]
                        || this.heldByOther(actor, next[0], next[1])) {
                    actor.pending.removeAllElements();
                    moved = 2;
                }
            }
            int before = actor.stats[10];
            this.scriptRunner.updateAi(actor, actor.stats[10], moved, actor.stats[5]);
            if (actor.stats[10] == 1) {
                this.scriptRunner.checkStuck(actor);
            }
            // The hero is hit only on the tick the action changes: a change to 3 within 1 tile
            // (Manhattan distance), or to 20 and above except 44 within 3 tiles. E.g. positions
            // (5,5) and (6,7) are 3 apart, so only the second kind reaches.
            int action = actor.stats[10];
            if (action != before && (action == 3 || action >= 20 && action != 44)
                    && Math.abs(actor.stats[0] - hero.stats[0]) + Math.abs(actor.stats[1] - hero.stats[1]) <= (action == 3 ? 1 : 3)) {
                this.hitPlayer(actor);
            }
        }
    }

    /**
     * At the goal the goal is cleared and 1 is returned. Other actors' tiles are blocked only
     * around findPath and then unblocked in the same way, so the shared path grid ends unchanged.
     * No path found gives 2.
     */
    private int planPath(Actor actor) {
        if (actor.stats[0] == actor.stats[27] && actor.stats[1] == actor.stats[28]) {
            actor.stats[27] = -1;
            actor.stats[28] = -1;
            return 1;
        }
        for (int i = 0; i < this.actors.size(); i++) {
            Actor other = (Actor) this.actors.elementAt(i);
            if (other != actor) {
                this.pathFinder.block(other.stats[0], other.stats[1]);
            }
        }
        this.pathFinder.findPath(actor.stats[0], actor.stats[1], actor.stats[27], actor.stats[28], DIRS);
        for (int i = 0; i < this.actors.size(); i++) {
            Actor other = (Actor) this.actors.elementAt(i);
            if (other != actor) {
                this.pathFinder.unblock(other.stats[0], other.stats[1]);
            }
        }
        for (int i = 0; i < this.pathFinder.path.size(); i++) {
            actor.pending.addElement(this.pathFinder.path.elementAt(i));
        }
        return actor.pending.size() == 0 ? 2 : 0;
    }

    private boolean heldByOther(Actor actor, int x, int y) {
        Actor other = this.actorAt(x, y);
        return other != null && other != actor;
    }

    /**
     * Dodge is a percent built from several bonuses. Defence is (p12+p8+p9)*(100+5*skill16)/100;
     * e.g. 12 with skill level 2 gives 12*110/100 = 13. Death is handled in handleKey, not here.
     */
    private void hitPlayer(Actor monster) {
        Actor hero = this.player;
        int dodge = hero.spellBonus + hero.positions[8] / 28 + hero.positions[24] / 14 + hero.resistances[0] + hero.skillLevels[6][1];
        if (this.random(100) < dodge) {
            return;
        }
        int defence = (hero.positions[12] + hero.positions[8] + hero.positions[9]) * (100 + hero.skillLevels[16][1] * 5) / 100;
        hero.hp[0] -= Math.max(1, monster.positions[21] - defence);
        if (this.overlay != null) {
            this.overlay.refresh();
        }
    }

    private void autoUse() {
        Actor hero = this.player;
        // Multiplying both sides avoids division; e.g. a threshold of 30 with 29 of 100 hp gives
        // 2900 < 3000, so a potion is used.
        if (this.autoUse[0] > 0 && hero.hp[0] * 100 < this.autoUse[0] * hero.hp[1]) {
            this.usePotion(8);
        }
        if (this.autoUse[1] > 0 && hero.positions[4] * 100 < this.autoUse[1] * hero.positions[6]) {
            this.usePotion(9);
        }
    }

    /**
     * Only the first gearOffset entries (the textSet0 items) are searched; the first owned match
     * is used once and the inventory is told about the change.
     */
    private void usePotion(int type) {
        Actor hero = this.player;
        for (int i = 0; i < hero.gearOffset; i++) {
            if (hero.gears[i][3] == type && hero.gears[i][2] > 0) {
                hero.useItem((short) i);
                hero.gears[i][2]--;
                this.inventory.update(i, type, -1, false);
                return;
            }
        }
    }

    /**
     * Tiles off the map count as blocked, with the width taken from row 0. The low byte is the
     * tile type, and a type past the end of tileLayers[0] does not block.
     */
    final boolean isBlocked(int x, int y) {
        if (y < 0 || x < 0 || y >= this.tileMap.length || x >= this.tileMap[0].length) {
            return true;
        }
        int type = this.tileMap[y][x] & 0xFF;
        return type < this.tileLayers[0].length && this.tileLayers[0][type] != 0;
    }

    /**
     * The high byte of a tile holds its event; a script starts only when the event is inside the
     * scripts table and its flag is 1.
     */
    private void enterTile(int x, int y) {
        int event = this.tileMap[y][x] >> 8 & 0xFF;
        if (event > 0 && event < this.scripts.length && this.eventFlags[this.mapIndex][event] == 1) {
            this.start(new ScriptRunner(event, STEP, this.variable(1, 0, false), null));
        }
    }

    /**
     * Queuing a script switches to mode 17 at once, so free-play input and AI stop on the next
     * tick.
     */
    private void start(ScriptRunner runner) {
        this.scriptQueue.addElement(runner);
        this.variable(0, 17, true);
        this.canvas.nextScreen = 17;
    }

    /**
     * An empty queue ends scripting. The head runner waits while nextState is set; once the wait
     * ends it advances one position, and a nextState of 1 to 3 becomes its mode. Steps execute
     * only in mode 17, so an open menu postpones them, and nextState 5 removes the runner.
     */
    private void runScripts() {
        if (this.scriptQueue.size() == 0) {
            this.endScripts();
            return;
        }
        if (this.values[0] == 4) {
            this.variable(0, 17, true);
        }
        ScriptRunner runner = (ScriptRunner) this.scriptQueue.firstElement();
        if (runner.nextState != 0) {
            if (!this.waitOver(runner)) {
                return;
            }
            runner.position++;
            runner.mode = runner.nextState <= 3 ? runner.nextState : runner.mode;
            runner.nextState = 0;
            this.moving = false;
        }
        if (this.values[0] == 17) {
            this.scriptRunner.execute(runner);
            if (runner.nextState == 5) {
                this.scriptQueue.removeElement(runner);
            }
            if (this.scriptQueue.size() == 0) {
                this.endScripts();
            }
        }
    }

    /**
     * Only mode 17 returns to free play, so a menu mode reached from a script is kept.
     */
    private void endScripts() {
        if (this.values[0] == 17) {
            this.moving = false;
            this.camera.follow(this.player);
            this.variable(0, 4, true);
        }
    }

    /**
     * Case 7 pans at most 8 pixels per axis toward (panX, panY) and ends once a tick leaves the
     * center unchanged. Case 8 walks the hero to (targetX, targetY), and finding no path ends the
     * wait. Case 9 counts delayTimer up to delay. Case 12 waits for all menus to close in mode 17.
     */
    private boolean waitOver(ScriptRunner runner) {
        switch (runner.nextState) {
            case 7:
                int x = this.camera.x + GameCanvas.screenWidth / 2;
                int y = this.camera.y + GameCanvas.screenHeight / 2;
                this.camera.tracking = false;
                this.camera.center(this, x + Math.max(-8, Math.min(8, this.panX - x)), y + Math.max(-8, Math.min(8, this.panY - y)));
                return this.camera.x + GameCanvas.screenWidth / 2 == x && this.camera.y + GameCanvas.screenHeight / 2 == y;
            case 8:
                if (this.player.pending.size() == 0 && (this.player.stats[0] != this.targetX || this.player.stats[1] != this.targetY)) {
                    this.pathFinder.findPath(this.player.stats[0], this.player.stats[1], this.targetX, this.targetY, DIRS);
                    if (this.pathFinder.path.size() == 0) {
                        return true;
                    }
                    for (int i = 0; i < this.pathFinder.path.size(); i++) {
                        this.player.pending.addElement(this.pathFinder.path.elementAt(i));
                    }
                    this.player.setAnim(this.player.stats[9], this.player.stats[9], 1);
                }
                return this.player.pending.size() == 0;
            case 9:
                return ++this.delayTimer >= this.delay;
            case 10:
                return this.scriptRunner.isIdle();
            case 11:
                return this.scriptRunner.waitForTurn();
            case 12:
                return this.menuStack.size() == 0 && this.values[0] == 17;
            default:
                return true;
        }
    }

    /**
     * Layers draw back to front. Tiles draw only within 16 pixels of the screen, and the hero is
     * drawn after the actors. The hp bar is 16 pixels at full health; e.g. 30 of 60 gives 8, and
     * the Math.max guards a zero maximum.
     */
    public void paint(Graphics g) {
        if (this.tileMap == null || this.player == null) {
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int left = this.camera.x;
        int top = this.camera.y;
        short[] pixel = new short[2];
        for (int y = 0; y < this.tileMap.length; y++) {
            for (int x = 0; x < this.tileMap[y].length; x++) {
                this.tileToPixel(x, y, pixel);
                if (pixel[0] - left > -16 && pixel[0] - left < GameCanvas.screenWidth + 16 && pixel[1] - top > -16 && pixel[1] - top < GameCanvas.screenHeight + 16) {
                    this.canvas.drawSequenceFromVector(g, this.canvas.rowSet7, pixel[0] - left, pixel[1] - top, this.tileMap[y][x] & 0xFF, -1, null);
                }
            }
        }
        for (int i = 0; i < this.actors.size(); i++) {
            Actor actor = (Actor) this.actors.elementAt(i);
            actor.paint(g, this.canvas, left, top, this.frameTicks[0]);
            if (actor.aggressive && actor.stats[7] >= 0) {
                g.setColor(0xC62828);
                g.fillRect(actor.positions[0] - left - 8, actor.positions[1] - top - 12, 16 * actor.hp[0] / Math.max(1, actor.hp[1]), 2);
            }
        }
        this.player.paint(g, this.canvas, left, top, this.frameTicks[0]);
        g.setColor(0xFFFF80);
        for (int i = 0; i < this.world.pendingEffects.size(); i++) {
            short[] effect = (short[]) this.world.pendingEffects.elementAt(i);
            g.drawArc(effect[1] - left - 8, effect[2] - top - 8, 16, 16, 0, 360);
        }
        this.overlay.paint(g);
        if (this.menuStack.size() > 0) {
            ((PieceBoard) this.menuStack.lastElement()).paint(g);
        }
    }

    /**
     * The id is 1-based and reads field 10 of row id-1; an id of 0 or less gives 0.
     */
    public int countOf(short id) {
        return id > 0 ? GameCanvas.decodeField(this.canvas.textSet0, id - 1, 10, 0, null, false) : 0;
    }

    /**
     * Non-equipment ids out of range give 0. Equipment counts bag entries, plus worn rows 0 to 5
     * when worn is true; those rows store id+1, so 0 means empty.
     */
    public int getCount(int id, boolean equipment, boolean worn) {
        Actor hero = this.player;
        if (!equipment) {
            return id >= 0 && id < hero.gears.length ? hero.gears[id][2] : 0;
        }
        int count = 0;
        for (int i = 0; i < hero.equipVector.size(); i++) {
            if (((short[]) hero.equipVector.elementAt(i))[0] == id) {
                count++;
            }
        }
        for (int slot = 0; worn && slot < 6; slot++) {
            if (hero.equipment[slot][0] - 1 == id) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the tile center: header[6] and [8] are the tile width and height, and [9] and [7]
     * shift x per row and y per column. E.g. 16x16 tiles with no shift put tile (2,3) at (40,56).
     */
    public void tileToPixel(int x, int y, short[] out) {
        out[0] = (short) (x * this.header[6] + y * this.header[9] + this.header[6] / 2);
        out[1] = (short) (y * this.header[8] + x * this.header[7] + this.header[8] / 2);
    }

    public void scrollTo(int x, int y, boolean smooth, boolean track) {
        this.camera.tracking = track;
        this.camera.center(this, x, y);
    }

    /**
     * Snaps the pixel position to the tile center and clears any path goal.
     */
    public void refreshActor(Actor actor) {
        short[] pixel = new short[2];
        this.tileToPixel(actor.stats[0], actor.stats[1], pixel);
        actor.positions[0] = pixel[0];
        actor.positions[1] = pixel[1];
        actor.stats[27] = -1;
        actor.stats[28] = -1;
    }

    public void resetLayer(int layer) {
    }

    public void redraw() {
        this.redrawFlags = 127;
    }

    /**
     * Ids above 20 play as effects. Otherwise a nonzero command passes -1 in place of the id, and
     * 0 loops becomes -1.
     */
    public void playSound(int id, int loops, int command, boolean music) {
        if (id > 20) {
            this.canvas.playEffect(id);
        } else {
            this.canvas.playMusic(command == 0 ? id : -1, loops == 0 ? -1 : loops);
        }
    }

    /**
     * Always answers false.
     */
    public boolean showPrompt(int kind, String text, int a, int b) {
        return false;
    }
}
