package app.game;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameState {
    public static final byte[][] DIRS = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
    static final int STEP = 1;

    public GameCanvas canvas;
    public Actor player;
    public int mapIndex = -1;
    public Vector menuStack = new Vector();
    public byte redrawFlags;
    public int[] frameTicks = new int[1];
    public String[] messages;
    public byte[] autoUse = new byte[2];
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

    private final int[] values = new int[6];
    private final Random rng = new Random();

    public GameState(GameCanvas canvas, int mapCount) {
        this.canvas = canvas;
        this.eventFlags = new byte[mapCount][];
        this.scriptRunner = new ScriptRunner(this);
        this.pathFinder = new PathFinder(this);
    }

    public int variable(int kind, int value, boolean set) {
        if (set) {
            this.values[kind] = value;
            if (kind == 2) {
                this.mapIndex = value;
            }
        }
        return kind == 2 ? this.mapIndex : this.values[kind];
    }

    public int random(int n) {
        return n <= 0 ? 0 : (this.rng.nextInt() >>> 1) % n;
    }

    public static int refineBonus(short level) {
        return level;
    }

    public boolean isBusy() {
        return this.values[0] != 4;
    }

    private PieceBoard openScreen(int mode) {
        switch (mode) {
            case 7: return new ForgeScreen(this);
            case 8: return new SkillScreen(this);
            case 9: return new ShopScreen2(this);
            case 11: return new QuestScreen(this);
            case 16: return new ShopScreen(this);
            default: return new TabScreen(this, mode < 13 ? mode - 6 : 7);
        }
    }

    public void startNewGame() {
        this.player = new Actor();
        Actor hero = this.player;
        hero.hp[0] = hero.hp[1] = (short) this.canvas.getNumber(0);
        hero.positions[4] = hero.positions[6] = (short) this.canvas.getNumber(1);
        hero.positions[7] = (short) this.canvas.getNumber(2);
        hero.positions[8] = (short) this.canvas.getNumber(3);
        hero.positions[9] = (short) this.canvas.getNumber(4);
        hero.positions[24] = (short) this.canvas.getNumber(5);
        hero.positions[21] = (short) this.canvas.getNumber(6);
        hero.gold = this.canvas.getNumber(7);
        hero.speed = (short) this.canvas.getNumber(8);
        hero.sprite = this.canvas.spriteGroups[0];
        this.canvas.preloadMaps(false);
        this.overlay = new Overlay(this);
        this.variable(0, 4, true);
        this.loadMap(0, -1, -1, 2, true);
    }

    public boolean loadGame() {
        this.canvas.clearState(this);
        this.player = null;
        this.menuStack.removeAllElements();
        return true;
    }

    public void loadMap(int id, int x, int y, int dir, boolean fresh) {
        this.canvas.loadLevel(id, this, fresh);
        this.variable(2, id, true);
        if (x < 0) {
            x = this.mapInfo[0];
            y = this.mapInfo[1];
        }
        this.player.moveTo(x, y);
        this.player.setAnim(dir, dir, 0);
        this.refreshActor(this.player);
        this.camera.follow(this.player);
        this.camera.update(this, true);
        this.canvas.playMusic(this.canvas.levelDifficulty[id], -1);
        this.loading = false;
        this.redrawFlags = 127;
    }

    public boolean handleKey(int key) {
        this.frameTicks[0]++;
        int mode = this.values[0];
        if (mode == 4) {
            this.movePlayer(key);
        } else if (mode >= 6 && mode <= 16) {
            if (this.menuStack.size() == 0) {
                PieceBoard.selectedIndex = (byte) (mode == 16 || mode == 13 ? 8 : mode - 6);
                PieceBoard.focusIndex = 0;
                this.busy = true;
                this.menuStack.addElement(this.openScreen(mode));
            }
            ((PieceBoard) this.menuStack.lastElement()).tick(key);
        }
        this.runScripts();
        this.camera.update(this, false);
        return false;
    }

    private void movePlayer(int key) {
        Actor hero = this.player;
        if (hero.stats[27] >= 0) {
            if (hero.step(this)) {
                this.enterTile(hero.stats[0], hero.stats[1]);
            }
            return;
        }
        int dir = -1;
        switch (key) {
            case -1: case 50: dir = 0; break;
            case -3: case 52: dir = 1; break;
            case -2: case 56: dir = 2; break;
            case -4: case 54: dir = 3; break;
        }
        if (dir < 0) {
            if (hero.stats[10] == 1) {
                hero.setAnim(hero.stats[9], hero.stats[9], 0);
            }
            return;
        }
        int x = hero.stats[0] + DIRS[dir][0];
        int y = hero.stats[1] + DIRS[dir][1];
        if (this.isBlocked(x, y)) {
            hero.setAnim(dir, dir, 0);
        } else {
            hero.setAnim(dir, dir, 1);
            hero.stats[27] = (byte) x;
            hero.stats[28] = (byte) y;
        }
    }

    final boolean isBlocked(int x, int y) {
        if (y < 0 || x < 0 || y >= this.tileMap.length || x >= this.tileMap[0].length) {
            return true;
        }
        int type = this.tileMap[y][x] & 0xFF;
        return type < this.tileLayers[0].length && this.tileLayers[0][type] != 0;
    }

    private void enterTile(int x, int y) {
        int event = this.tileMap[y][x] >> 8 & 0xFF;
        if (event > 0 && event < this.scripts.length) {
            this.scriptQueue.addElement(new ScriptRunner(event, STEP, this.variable(1, 0, false), null));
        }
    }

    private void runScripts() {
        if (this.scriptQueue.size() > 0) {
            ScriptRunner runner = (ScriptRunner) this.scriptQueue.firstElement();
            this.scriptRunner.execute(runner);
            this.scriptQueue.removeElement(runner);
        }
    }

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
        this.player.paint(g, this.canvas, left, top, this.frameTicks[0]);
        this.overlay.paint(g);
        if (this.menuStack.size() > 0) {
            ((PieceBoard) this.menuStack.lastElement()).paint(g);
        }
    }

    public int countOf(short id) {
        return 0;
    }

    public int getCount(int id, boolean type, boolean equipped) {
        return 0;
    }

    public void tileToPixel(int x, int y, short[] out) {
        out[0] = (short) (x * this.header[6] + y * this.header[9] + this.header[6] / 2);
        out[1] = (short) (y * this.header[8] + x * this.header[7] + this.header[8] / 2);
    }

    public void scrollTo(int x, int y, boolean smooth, boolean track) {
        this.camera.tracking = track;
        this.camera.center(this, x, y);
    }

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

    public void playSound(int id, int loops, int command, boolean music) {
    }

    public boolean showPrompt(int kind, String text, int a, int b) {
        return false;
    }
}
