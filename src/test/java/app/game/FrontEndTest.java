/*
 * Drives the MIDlet through the emulator's key queue as a player would, from screen 107 through
 * the main menu (100) into screens 2, 3 and 4. It checks the cursor, volumeLevel and autoUse
 * values that each step leaves behind. Each test starts its own MainMIDlet through MicroEmuTestEnv
 * and keeps its canvas in a field, so tearDown can end that canvas's game loop. Settings written
 * on exit are read back by a second start in the same JVM. The last test answers a blocking
 * confirm box from a second thread.
 */
package app.game;

import static app.game.MicroEmuTestEnv.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

public class FrontEndTest {
    private MainMIDlet midlet;
    private GameCanvas canvas;

    @After
    public void tearDown() throws Exception {
        // stop ends the loop and waits 120 ms; in the confirm test it has already run once before
        // the box is asked.
        stop(this.canvas);
    }

    @Test
    public void splashGivesWayToSoundPromptWhoseVolumeLeadsToTheMenu() throws Exception {
        this.midlet = start();
        waitForScreen(107, 10000);
        GameCanvas canvas = this.canvas = canvas(this.midlet);
        // On screen 107 the cursor holds the volume being chosen.
        int volume = canvas.cursor;
        press(this.midlet, -4);
        // -4 raises it by one, capped at 4: from 2 it goes to 3.
        assertEquals(Math.min(volume + 1, 4), canvas.cursor);
        press(this.midlet, -3);
        press(this.midlet, -3);
        // Two presses of -3 end one below the start, floored at 0: from 2 the cursor goes 3, 2, 1,
        // so chosen is 1; from 0 it goes 1, 0, 0.
        int chosen = Math.max(volume - 1, 0);
        assertEquals(chosen, canvas.cursor);
        // Key 42 (the star key) neither leaves screen 107 nor moves the cursor.
        press(this.midlet, 42);
        assertEquals(107, GameCanvas.screenState);
        assertEquals(chosen, canvas.cursor);
        press(this.midlet, -5);
        waitForScreen(100, 3000);
        // Confirming copies the cursor into volumeLevel.
        assertEquals(chosen, canvas.volumeLevel);
    }

    @Test
    public void mainMenuWrapsAndOptionsChangeVolumeAndThresholds() throws Exception {
        this.midlet = startToMenu();
        GameCanvas canvas = this.canvas = canvas(this.midlet);
        GameState state = (GameState) field(canvas, "gameData");
        canvas.cursor = 0;
        press(this.midlet, -3);
        // The menu wraps, so -3 from entry 0 lands on entry 5.
        assertEquals(5, canvas.cursor);
        press(this.midlet, -4);
        press(this.midlet, -4);
        press(this.midlet, -4);
        // Three -4 presses from 5 run 0, 1, 2.
        assertEquals(2, canvas.cursor);
        press(this.midlet, -5);
        waitForScreen(2, 2000);

        press(this.midlet, -3);
        // volume is read after the -3 above, so it holds what that press left.
        int volume = canvas.volumeLevel;
        press(this.midlet, -2);
        // Up to ten -3 presses lower autoUse[0], stopping as soon as it reaches 0.
        for (int i = 0; i < 10 && state.autoUse[0] > 0; i++) {
            press(this.midlet, -3);
        }
        assertEquals(0, state.autoUse[0]);
        press(this.midlet, -2);
        press(this.midlet, -4);
        int mp = state.autoUse[1];
        assertTrue(mp > 0);
        Image screen = Image.createImage(240, 320);
        // Painting into an offscreen 240x320 image runs the drawing code without a window.
        canvas.paint(screen.getGraphics());

        press(this.midlet, -7);
        waitForScreen(100, 2000);
        // Leaving with -7 puts the cursor back on entry 2 and keeps the changed values.
        assertEquals(2, canvas.cursor);
        assertEquals(volume, canvas.volumeLevel);
        assertEquals(mp, state.autoUse[1]);
    }

    @Test
    public void helpAndAboutScrollAndReturn() throws Exception {
        this.midlet = startToMenu();
        GameCanvas canvas = this.canvas = canvas(this.midlet);
        canvas.cursor = 3;
        press(this.midlet, -5);
        waitForScreen(3, 2000);
        assertEquals(0, canvas.cursor);
        press(this.midlet, -2);
        // -2 advances the cursor only when the text has scrolled (scrollPos > 0); otherwise the
        // cursor stays 0.
        assertEquals(canvas.scrollPos > 0 ? 1 : 0, canvas.cursor);
        press(this.midlet, -7);
        waitForScreen(100, 2000);
        assertEquals(3, canvas.cursor);

        press(this.midlet, -4);
        // Key 53 (the 5 key) selects entry 4 as -5 would.
        press(this.midlet, 53);
        waitForScreen(4, 2000);
        press(this.midlet, -8);
        waitForScreen(100, 2000);
        assertEquals(4, canvas.cursor);
    }

    @Test
    public void exitSavesTheSettingsThatTheNextStartReadsBack() throws Exception {
        this.midlet = startToMenu();
        GameCanvas canvas = this.canvas = canvas(this.midlet);
        GameState state = (GameState) field(canvas, "gameData");
        // The values are set directly, then entry 5 is chosen to exit, which stores them.
        state.autoUse[0] = 70;
        state.autoUse[1] = 0;
        canvas.volumeLevel = 3;
        canvas.cursor = 5;
        press(this.midlet, -5);
        // The 200 ms sleep lets the loop handle the exit before the finished flag is read by
        // reflection.
        Thread.sleep(200);
        assertTrue(((Boolean) field(canvas, "finished")).booleanValue());

        // This second start sees what the exit wrote, because MicroEmuTestEnv.RMS is a static
        // in-memory store manager.
        this.midlet = start();
        waitForScreen(107, 10000);
        GameCanvas second = this.canvas = canvas(this.midlet);
        GameState secondState = (GameState) field(second, "gameData");
        // The sound prompt's cursor starts at the saved volume, 3.
        assertEquals(3, second.cursor);
        assertEquals(70, secondState.autoUse[0]);
        assertEquals(0, secondState.autoUse[1]);
    }

    @Test
    public void confirmWaitsForTheAnswerAndBackMeansNo() throws Exception {
        this.midlet = startToMenu();
        this.canvas = canvas(this.midlet);
        final GameState state = (GameState) field(this.canvas, "gameData");
        stop(this.canvas);
        // -5 answers yes; -4 followed by 53 answers no; -7 alone answers no.
        assertTrue(ask(state, new int[]{-5}));
        assertFalse(ask(state, new int[]{-4, 53}));
        assertFalse(ask(state, new int[]{-7}));
    }

    /**
     * confirm blocks until answered, so it runs on its own thread. answer[0] holds its result and
     * answer[1] marks that it returned; they sit in an array so the anonymous thread can write
     * them.
     */
    private boolean ask(final GameState state, int[] keys) throws Exception {
        final boolean[] answer = new boolean[2];
        Thread asker = new Thread() {
            public void run() {
                answer[0] = MessageBox.get(state).confirm("Bạn có chắc không?", 0);
                answer[1] = true;
            }
        };
        asker.start();
        Thread.sleep(150);
        for (int i = 0; i < keys.length; i++) {
            // Checked before every key, so the box must still be waiting after each key except the
            // last.
            assertFalse(answer[1]);
            press(this.midlet, keys[i]);
        }
        // Waits up to 2 s for the last key to end the wait, then fails if confirm has not
        // returned.
        asker.join(2000);
        assertTrue(answer[1]);
        return answer[0];
    }
}
