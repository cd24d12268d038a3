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
    public static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();
    public static final java.util.List<String> PLATFORM_REQUESTS = new java.util.ArrayList<String>();
    private static boolean installed;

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
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String url) { PLATFORM_REQUESTS.add(url); return false; }
        });
        installed = true;
    }

    /** Starts a new MainMIDlet and waits until its canvas is current. */
    public static MainMIDlet start() throws Exception {
        install();
        MainMIDlet midlet = new MainMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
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
}
