package app.game;

import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator without a window (host.md section 4), and the MIDlet started as the emulator starts it. */
public final class MicroEmuTestEnv {
    /** Bytes the record stores may still take; 0 makes every write fail as on a full phone. */
    public static int rmsSpace = Integer.MAX_VALUE;
    /**
     * One in-memory store serves every start in the JVM, so data saved before a restart is read
     * back after it.
     */
    public static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager() {
        public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
            return Math.min(rmsSpace, super.getSizeAvailable(store));
        }
    };
    /**
     * Every platformRequest URL is recorded here, and the request reports false.
     */
    public static final java.util.List<String> PLATFORM_REQUESTS = new java.util.ArrayList<String>();
    private static boolean installed;

    /**
     * Runs only once per JVM. Later calls keep the first device and the first store.
     */
    public static synchronized void install() throws Exception {
        if (installed) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return MicroEmuTestEnv.class.getResourceAsStream(n); }
            public boolean platformRequest(String url) { PLATFORM_REQUESTS.add(url); return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(ctx, MicroEmuTestEnv.class.getClassLoader(),
                "org/microemu/device/large/device.xml", J2SEDevice.class));
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return RMS; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String n) { return MicroEmuTestEnv.class.getResourceAsStream(n); }
            public void notifyDestroyed(MIDletContext c) {}
            public void destroyMIDletContext(MIDletContext c) {}
            // 1 grants every permission the MIDlet asks for.
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String url) { PLATFORM_REQUESTS.add(url); return false; }
        });
        installed = true;
    }

    /** Starts a new MainMIDlet, as a fresh phone would, and waits until its canvas is current. */
    public static MainMIDlet start() throws Exception {
        install();
        // screenState is static. It is reset so waitForScreen does not see the previous MIDlet's
        // screen.
        GameCanvas.screenState = 0;
        // The splash uses a single 1x1 image, so no splash resources are needed.
        unnamed.Prefs.splashImages = new javax.microedition.lcdui.Image[]{javax.microedition.lcdui.Image.createImage(1, 1)};
        unnamed.Prefs.splashColors = new int[]{0xFFFFFF};
        unnamed.Prefs.splashIndex = 0;
        // The thread's MIDlet context has to exist before MainMIDlet is constructed.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MainMIDlet midlet = new MainMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // If nothing became current within 3 s, this returns without failing. canvas() would then
        // return null.
        waitFor(midlet, 3000);
        return midlet;
    }

    public static Displayable waitFor(MainMIDlet midlet, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Displayable current = Display.getDisplay(midlet).getCurrent();
        while (current == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        return current;
    }

    public static MIDletAccess access(MainMIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    public static GameCanvas canvas(MainMIDlet midlet) {
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key through the emulator's event queue, then lets the game loop take it. */
    public static void press(MainMIDlet midlet, int key) throws InterruptedException {
        org.microemu.DisplayAccess display = access(midlet).getDisplayAccess();
        display.keyPressed(key);
        // Holding the key and then waiting gives the loop ticks in which to see both the press and
        // the release.
        Thread.sleep(120);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    public static void waitForScreen(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.screenState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // On timeout this fails with the last screen seen.
        org.junit.Assert.assertEquals(state, GameCanvas.screenState);
    }

    /** Presses OK on a title screen until the loop takes it: screens 100 and 107 clear the keys every tick, so a press between its poll and that clear is lost. */
    private static void choose(MainMIDlet midlet, int screen) throws Exception {
        // At most five presses are made. Pressing stops once the screen has changed or the canvas
        // has a switch pending.
        for (int i = 0; i < 5 && GameCanvas.screenState == screen && !canvas(midlet).pendingSwitch; i++) {
            press(midlet, -5);
        }
    }

    /** Starts the game and confirms the sound prompt, leaving it on the main menu. */
    public static MainMIDlet startToMenu() throws Exception {
        MainMIDlet midlet = start();
        waitForScreen(107, 10000);
        choose(midlet, 107);
        waitForScreen(100, 3000);
        return midlet;
    }

    /** Starts the game and chooses New game on the main menu, leaving it in the world once the new map's scripts are done. */
    public static MainMIDlet startNewGame() throws Exception {
        MainMIDlet midlet = startToMenu();
        // Entry 0 is New game.
        canvas(midlet).cursor = 0;
        choose(midlet, 100);
        waitForScreen(101, 3000);
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 s for mode 4. A timeout is not asserted here.
        while (state(midlet).variable(0, 0, false) != 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return midlet;
    }

    public static GameState state(MainMIDlet midlet) throws Exception {
        return (GameState) field(canvas(midlet), "gameData");
    }

    /** Ends the canvas's game loop, as the MIDlet's exit does. */
    public static void stop(GameCanvas canvas) throws InterruptedException {
        GameCanvas.finish(canvas, true);
        Thread.sleep(120);
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
