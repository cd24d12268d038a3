/*
 * Plays a new game through real key presses sent to the MIDlet while its canvas keeps running, so
 * walk sleeps after each press before the state is read. The tests check cell position, facing in
 * stats[9], camera scrolling and clamping, map exits both ways, the busy state while menus are
 * open, painted pixels and the tutorial trigger. teleport places the hero directly the same way
 * ScriptTest's stand does.
 */
package app.game;

import static app.game.MicroEmuTestEnv.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WorldTest {
    private MainMIDlet midlet;
    private GameCanvas canvas;
    private GameState state;

    @Before
    public void newGame() throws Exception {
        this.midlet = startNewGame();
        this.canvas = canvas(this.midlet);
        this.state = state(this.midlet);
    }

    @After
    public void tearDown() throws Exception {
        stop(this.canvas);
    }

    private void walk(int key) throws InterruptedException {
        // The 150 ms sleep gives the running canvas time to act on the press before the asserts
        // read state.
        press(this.midlet, key);
        Thread.sleep(150);
    }

    private void teleport(int x, int y, int dir) {
        this.state.player.moveTo(x, y);
        this.state.player.setAnim(dir, dir, 0);
        this.state.refreshActor(this.state.player);
    }

    @Test
    public void newGameShowsMapZeroWithTheHeroAndItsHud() throws Exception {
        Actor hero = this.state.player;
        assertEquals(0, this.state.mapIndex);
        assertEquals(5, hero.stats[0]);
        assertEquals(12, hero.stats[1]);
        assertEquals(120, hero.hp[0]);
        assertEquals(60, hero.positions[6]);
        Image screen = Image.createImage(240, 320);
        this.canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // The hero pixel is read 2 rows above its positions[0..1] point, offset by the camera, and
        // a second pixel is read at (30, 8); the alpha byte is masked off before comparing.
        screen.getRGB(pixel, 0, 1, hero.positions[0] - this.state.camera.x, hero.positions[1] - this.state.camera.y - 2, 1, 1);
        assertEquals(0x1E88E5, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 30, 8, 1, 1);
        assertEquals(0xC62828, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void heroWalksTurnsStopsAtWallsAndTheViewFollows() throws Exception {
        Actor hero = this.state.player;
        // From (5, 12), -4 moves to x 6 and sets facing 3, and 56 moves y from 12 to 13 with
        // facing 2; two -2 presses then scroll the camera down.
        walk(-4);
        assertEquals(6, hero.stats[0]);
        assertEquals(3, hero.stats[9]);
        walk(56);
        assertEquals(13, hero.stats[1]);
        assertEquals(2, hero.stats[9]);
        int top = this.state.camera.y;
        walk(-2);
        walk(-2);
        assertTrue(this.state.camera.y > top);

        teleport(9, 12, 2);
        // At (9, 12) the -4 press sets facing 3 but leaves x at 9.
        walk(-4);
        assertEquals(9, hero.stats[0]);
        assertEquals(3, hero.stats[9]);
        assertEquals(0, hero.stats[10]);

        teleport(1, 1, 3);
        // At (1, 1), the -1 and -3 presses leave the hero in place, and the camera stays at (0,
        // 0).
        walk(-1);
        walk(-3);
        assertEquals(1, hero.stats[0]);
        assertEquals(1, hero.stats[1]);
        assertEquals(0, this.state.camera.x);
        assertEquals(0, this.state.camera.y);
    }

    @Test
    public void steppingOnTheExitLoadsTheNextMapAndBackAndTheViewStillFollows() throws Exception {
        teleport(18, 12, 3);
        // Stepping -4 from (18, 12) loads map 1 at (1, 12), whose first tileMap row has 16
        // entries; -3 goes back to map 0 at (18, 12) facing 1.
        walk(-4);
        assertEquals(1, this.state.mapIndex);
        assertEquals(1, this.state.player.stats[0]);
        assertEquals(12, this.state.player.stats[1]);
        assertEquals(16, this.state.tileMap[0].length);
        walk(-3);
        assertEquals(0, this.state.mapIndex);
        assertEquals(18, this.state.player.stats[0]);
        assertEquals(1, this.state.player.stats[9]);
        int top = this.state.camera.y;
        walk(-2);
        walk(-2);
        assertTrue(this.state.camera.y > top);
    }

    @Test
    public void softKeysOpenTheMenusAndTheWorldIsBusyUntilTheyClose() throws Exception {
        assertFalse(this.state.isBusy());
        // While the -6 menu is open, isBusy is true and a -2 press doesn't move the hero; two -7
        // presses close it, after which -2 moves the hero. A -7 in the open world then shows 13
        // until one more -7.
        press(this.midlet, -6);
        assertEquals(6, this.state.variable(0, 0, false));
        assertTrue(this.state.isBusy());
        assertEquals(0, PieceBoard.selectedIndex);
        walk(-2);
        assertEquals(12, this.state.player.stats[1]);
        press(this.midlet, -7);
        press(this.midlet, -7);
        assertEquals(4, this.state.variable(0, 0, false));
        assertFalse(this.state.isBusy());
        walk(-2);
        assertEquals(13, this.state.player.stats[1]);
        press(this.midlet, -7);
        assertEquals(13, this.state.variable(0, 0, false));
        press(this.midlet, -7);
        assertFalse(this.state.isBusy());
    }

    @Test
    public void theTutorialTriggerPlaysItsHintsAndKeysToTheEnd() throws Exception {
        teleport(2, 15, 2);
        walk(-2);
        // The canvas thread runs alongside the test, so by the time this check runs, statsTutorial
        // may be set or the value may already read 6.
        assertTrue(this.state.player.statsTutorial || this.state.variable(0, 0, false) == 6);
        long end = System.currentTimeMillis() + 8000;
        while (this.state.player.statsTutorial && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(this.state.player.statsTutorial);
        Thread.sleep(200);
        assertEquals(4, this.state.variable(0, 0, false));
        // After the tutorial ends within 8 seconds, the value is back to 4 and statsStep is at
        // least 70; walking onto (2, 15) again leaves statsTutorial false.
        assertTrue(this.state.player.statsStep >= 70);
        teleport(2, 15, 2);
        walk(-2);
        assertFalse(this.state.player.statsTutorial);
    }
}
