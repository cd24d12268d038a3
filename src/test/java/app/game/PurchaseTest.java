/*
 * Starts each test at the main menu and afterwards resets Billing.paid and trialMode, which are
 * static, and ends the loop. Some tests drive the live loop with press. Others stop the loop and
 * call handleKey tick by tick, talking to map tiles through talkTo and reading the first line of
 * the shared MessageBox. Purchase results are read from canvas.byteBufferB, and link requests from
 * MicroEmuTestEnv's PLATFORM_REQUESTS list.
 */
package app.game;

import static app.game.MicroEmuTestEnv.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import unnamed.Billing;

/** Purchases, trial mode, the ending and pausing, as a player meets them. */
public class PurchaseTest {
    private MainMIDlet midlet;
    private GameCanvas canvas;
    private GameState state;

    @Before
    public void toMenu() throws Exception {
        Billing.paid = false;
        this.midlet = startToMenu();
        this.canvas = canvas(this.midlet);
        this.state = (GameState) field(this.canvas, "gameData");
    }

    @After
    public void tearDown() throws Exception {
        Billing.paid = false;
        MainMIDlet.trialMode = false;
        stop(this.canvas);
    }

    /**
     * Selects entry 0 with a single press, without the retries that MicroEmuTestEnv's choose
     * makes.
     */
    private void newGame() throws Exception {
        this.canvas.cursor = 0;
        press(this.midlet, -5);
        waitForScreen(101, 3000);
    }

    private void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            assertFalse(this.state.handleKey(keys[i]));
        }
    }

    /**
     * Stands the hero on the tile below (x, y), resets its animation and refreshes it, then
     * presses 53 and gives three empty ticks for the talk to run.
     */
    private void talkTo(int x, int y) {
        Actor hero = this.state.player;
        hero.moveTo(x, y + 1);
        hero.setAnim(0, 0, 0);
        this.state.refreshActor(hero);
        keys(53, 0, 0, 0);
    }

    private String shown() throws Exception {
        return ((String[]) field(MessageBox.instance, "lines"))[0];
    }

    @Test
    public void unpaidPurchasesTakeTheirUnpaidPathsAndOnlyTheTestMakesOnePay() throws Exception {
        newGame();
        stop(this.canvas);
        talkTo(12, 3);
        assertTrue(shown().startsWith("Bia đá ghi"));
        // Unpaid, byteBufferB[6] stays 0 after the talk.
        assertEquals(0, this.canvas.byteBufferB[6]);

        this.state.loadMap(1, 1, 12, 3, false);
        keys(0);
        talkTo(13, 3);
        assertEquals("Rương vẫn khóa.", shown());
        assertEquals(0, this.canvas.byteBufferB[4]);
        assertEquals(0, this.state.player.gears[7][2]);

        this.state.cursorRow = 0;
        this.state.cursorCol = 0;
        // Mode 16 opens the shop; key 48 there leaves byteBufferB[0] at 0 while unpaid.
        this.state.variable(0, 16, true);
        keys(0, -5, 48);
        assertEquals(0, this.canvas.byteBufferB[0]);

        // Once paid, 48 sets byteBufferB[0] to 1, and the item reached by -4 then costs 75: 100 -
        // 75 = 25.
        Billing.paid = true;
        keys(48);
        assertEquals(1, this.canvas.byteBufferB[0]);
        int gold = this.state.player.gold = 100;
        keys(-4, -5);
        assertEquals(gold - 75, this.state.player.gold);
        keys(-7, -7, 0);
        // Now paid, the same talk sets byteBufferB[4], gives one gears[7] item, sets
        // eventFlags[1][2] to 2 and removes the actor at (13, 3).
        talkTo(13, 3);
        assertEquals(1, this.canvas.byteBufferB[4]);
        assertEquals(1, this.state.player.gears[7][2]);
        assertEquals(2, this.state.eventFlags[1][2]);
        assertNull(this.state.actorAt(13, 3));
    }

    @Test
    public void theTrialMenuShowsItsOwnEntriesAndEntryFiveOpensTheLinkAndEnds() throws Exception {
        MainMIDlet.trialMode = true;
        this.canvas.cursor = 0;
        press(this.midlet, -3);
        // In trial mode the menu wraps from 0 to 6, so it has seven entries.
        assertEquals(6, this.canvas.cursor);
        press(this.midlet, -3);
        PLATFORM_REQUESTS.clear();
        press(this.midlet, -5);
        // The 300 ms sleep lets the loop open the link and finish before the request list and the
        // finished flag are read.
        Thread.sleep(300);
        assertEquals(1, PLATFORM_REQUESTS.size());
        assertEquals(unnamed.Prefs.linkUrl, PLATFORM_REQUESTS.get(0));
        assertTrue(((Boolean) field(this.canvas, "finished")).booleanValue());
    }

    /**
     * Pauses with hideNotify so the map is changed while paused, loads map 1 at (14, 21) with no
     * actors and resumes. Then 49 leaves the pause screen and -2 leads to screen 106.
     */
    private void toTheEnding() throws Exception {
        this.canvas.hideNotify();
        Thread.sleep(150);
        this.state.loadMap(1, 14, 21, 2, false);
        this.state.actors.removeAllElements();
        this.canvas.showNotify();
        press(this.midlet, 49);
        press(this.midlet, -2);
        waitForScreen(106, 3000);
    }

    @Test
    public void theStorysEndLeadsToTheEndingBackToAFullTitleAndOnToTheLinkAndQuit() throws Exception {
        newGame();
        toTheEnding();
        this.canvas.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        press(this.midlet, -7);
        waitForScreen(100, 3000);
        // Coming back from the ending fills mainScreenParts and hudParts again.
        assertTrue(((java.util.Vector) field(this.canvas, "mainScreenParts")).size() > 0);
        assertTrue(((java.util.Vector) field(this.canvas, "hudParts")).size() > 0);
        newGame();
        toTheEnding();
        PLATFORM_REQUESTS.clear();
        // On screen 106, two presses of -6 open the link and end the MIDlet.
        press(this.midlet, -6);
        press(this.midlet, -6);
        assertEquals(unnamed.Prefs.linkUrl, PLATFORM_REQUESTS.get(0));
        assertTrue(((Boolean) field(this.canvas, "finished")).booleanValue());
    }

    @Test
    public void hidingTheCanvasPausesAndAnyKeyResumesTheSameScreen() throws Exception {
        this.canvas.hideNotify();
        // hideNotify switches to 102 and sets paused at once, with no tick in between.
        assertEquals(102, GameCanvas.screenState);
        assertTrue(this.canvas.paused);
        this.canvas.showNotify();
        // Key 49 resumes on the screen that was paused.
        press(this.midlet, 49);
        assertEquals(100, GameCanvas.screenState);
        assertFalse(this.canvas.paused);
    }
}
