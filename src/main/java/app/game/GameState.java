package app.game;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameState {
    public static final byte[][] DIRS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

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
    public World world = new World();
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
        return this.busy;
    }

    public void startNewGame() {
        this.player = new Actor();
        this.loadMap(0, 0, 0, 0, true);
        this.variable(0, 4, true);
    }

    public boolean loadGame() {
        this.canvas.clearState(this);
        this.player = null;
        this.menuStack.removeAllElements();
        return true;
    }

    public void loadMap(int id, int area, int x, int y, boolean fresh) {
        this.canvas.loadLevel(id, this, fresh);
        this.variable(2, id, true);
    }

    public boolean handleKey(int key) {
        return false;
    }

    public void paint(Graphics g) {
    }

    public int countOf(short id) {
        return 0;
    }

    public int getCount(int id, boolean type, boolean equipped) {
        return 0;
    }

    public void tileToPixel(int x, int y, short[] out) {
        out[0] = (short) (x * this.header[6] + y * this.header[9]);
        out[1] = (short) (y * this.header[8] + x * this.header[7]);
    }

    public void scrollTo(int x, int y, boolean a, boolean b) {
    }

    public void refreshActor(Actor actor) {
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
