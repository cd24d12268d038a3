/*
 * Starts the MIDlet in the emulator and checks that the display's current screen is a GameCanvas.
 * It then calls waitForScreen(107, 10000) and stops the canvas.
 */
package app.game;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartTest {
    @Test
    public void startAppShowsTheGameCanvas() throws Exception {
        MainMIDlet midlet = MicroEmuTestEnv.start();
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
        MicroEmuTestEnv.waitForScreen(107, 10000);
        MicroEmuTestEnv.stop(MicroEmuTestEnv.canvas(midlet));
    }
}
