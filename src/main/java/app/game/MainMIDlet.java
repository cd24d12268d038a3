/*
 * MIDlet entry point that keeps a static reference to itself and shows one GameCanvas, created on
 * the first startApp and reused on later resumes; quit finishes that canvas and ends the
 * application.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    public static MainMIDlet instance;
    public static boolean trialMode = false;
    private GameCanvas canvas;

    public MainMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        // Needs startApp to have run first, since instance.canvas is null until then.
        GameCanvas.finish(instance.canvas, true);
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
