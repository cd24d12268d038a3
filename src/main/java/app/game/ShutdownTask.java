/*
 * Runnable that asks the platform to open Prefs.linkUrl, ignores any failure there, then finishes
 * the canvas and quits the MIDlet.
 */
package app.game;

import unnamed.Prefs;

public class ShutdownTask implements Runnable {
    private GameCanvas canvas;

    public ShutdownTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            MainMIDlet.instance.platformRequest(Prefs.linkUrl);
        } catch (Exception e) {
        }
        GameCanvas.finish(this.canvas, true);
        MainMIDlet.quit();
    }
}
