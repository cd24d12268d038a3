/*
 * Saves and loads games through the system menu and the slot screen (103), with the loop running
 * and keys pressed through the emulator. Slot titles are read from ItemDialog.slotTitles. The
 * stores live in MicroEmuTestEnv's static in-memory RMS, so a save made before a restart is still
 * there after it, and slots one test writes remain for the next. One test shrinks rmsSpace to 0 to
 * make a write fail.
 */
package app.game;

import static app.game.MicroEmuTestEnv.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

public class SaveLoadTest {
    private MainMIDlet midlet;
    private GameCanvas canvas;
    private GameState state;

    @After
    public void tearDown() throws Exception {
        stop(this.canvas);
    }

    private void newGame() throws Exception {
        this.midlet = startNewGame();
        this.canvas = canvas(this.midlet);
        this.state = state(this.midlet);
    }

    /**
     * -6 opens the game menu and -3 wraps to its last tab, mode 12; entry is the number of -2
     * presses made before -5.
     */
    private void systemMenu(int entry) throws Exception {
        press(this.midlet, -6);
        press(this.midlet, -3);
        assertEquals(12, this.state.variable(0, 0, false));
        for (int i = 0; i < entry; i++) {
            press(this.midlet, -2);
        }
        press(this.midlet, -5);
    }

    @Test
    public void aSavedGameComesBackAfterARestart() throws Exception {
        newGame();
        Actor hero = this.state.player;
        // Map 1 at (3, 4); these two numbers come back in stats[0] and stats[1] after loading.
        this.state.loadMap(1, 3, 4, 2, false);
        hero.gold = 777;
        // 150 experience gives level 2 with 50 left over, as checked after the load.
        hero.gainExperience(150, false);
        hero.gears[0][2] = 5;
        hero.equipVector.addElement(new short[]{0, 0, 1, 0, 0, 0, 0, 0, 2, 0});
        this.state.quests[3][0] = 1;
        this.state.quests[3][4] = 2;
        this.state.eventFlags[1][1] = 0;
        systemMenu(0);
        waitForScreen(103, 2000);
        // -2 then -5 writes slot 1, whose title then begins with the map's name, and returns to
        // screen 101.
        press(this.midlet, -2);
        press(this.midlet, -5);
        waitForScreen(101, 3000);
        assertTrue(ItemDialog.slotTitles[1].startsWith("Rừng Sương Mù"));
        press(this.midlet, -7);
        stop(this.canvas);

        this.midlet = startToMenu();
        this.canvas = canvas(this.midlet);
        this.state = (GameState) field(this.canvas, "gameData");
        // A fresh MIDlet has no player until a game is loaded.
        assertNull(this.state.player);
        this.canvas.cursor = 1;
        press(this.midlet, -5);
        waitForScreen(103, 2000);
        // 56 and -5 load the game saved above, as every value checked below shows.
        press(this.midlet, 56);
        press(this.midlet, -5);
        waitForScreen(101, 3000);
        hero = this.state.player;
        assertEquals(1, this.state.mapIndex);
        assertEquals(3, hero.stats[0]);
        assertEquals(4, hero.stats[1]);
        assertEquals(2, hero.level);
        assertEquals(50, hero.experience);
        assertEquals(777, hero.gold);
        assertEquals(5, hero.gears[0][2]);
        assertEquals(1, hero.equipVector.size());
        assertEquals(2, ((short[]) hero.equipVector.elementAt(0))[8]);
        assertEquals(1, this.state.quests[3][0]);
        assertEquals(2, this.state.quests[3][4]);
        assertEquals(0, this.state.eventFlags[1][1]);
        // The loaded game is back in mode 4 and not busy.
        assertEquals(4, this.state.variable(0, 0, false));
        assertFalse(this.state.isBusy());
    }

    @Test
    public void overwritingAsksFirstAndBackingOutReturnsWhereItCameFrom() throws Exception {
        newGame();
        systemMenu(0);
        waitForScreen(103, 2000);
        // -7 on the slot screen returns to 101 with mode 12 still open.
        press(this.midlet, -7);
        waitForScreen(101, 2000);
        assertEquals(12, this.state.variable(0, 0, false));

        // Slot 0 is written directly so the next save must overwrite it; the map is then changed
        // so that a new save gets a different title.
        new ItemDialog(this.state).save(0);
        String before = ItemDialog.slotTitles[0];
        this.state.loadMap(1, 3, 4, 2, false);
        press(this.midlet, -5);
        waitForScreen(103, 2000);
        press(this.midlet, -5);
        press(this.midlet, -5);
        Thread.sleep(100);
        // On the used slot, the two -5 presses write nothing, and screen 103 and the old title
        // stay.
        assertEquals(103, GameCanvas.screenState);
        assertEquals(before, ItemDialog.slotTitles[0]);
        // -5, -4, -5 go through the question, write the slot and return to 101.
        press(this.midlet, -5);
        press(this.midlet, -4);
        press(this.midlet, -5);
        waitForScreen(101, 2000);
        assertFalse(before.equals(ItemDialog.slotTitles[0]));
    }

    @Test
    public void aSaveThatTheFullStorageRefusesSaysSoAndKeepsTheOldOne() throws Exception {
        newGame();
        new ItemDialog(this.state).save(0);
        String before = ItemDialog.slotTitles[0];
        this.state.loadMap(1, 3, 4, 2, false);
        systemMenu(0);
        waitForScreen(103, 2000);
        // With rmsSpace at 0 the store reports no space, so the write fails. finally restores the
        // space even if a press throws, for the tests that follow.
        rmsSpace = 0;
        try {
            press(this.midlet, -5);
            press(this.midlet, -4);
            press(this.midlet, -5);
        } finally {
            rmsSpace = Integer.MAX_VALUE;
        }
        assertEquals("Không lưu được", ((String[]) field(MessageBox.instance, "lines"))[0]);
        // The refused save leaves slot 0's old title.
        assertEquals(before, ItemDialog.slotTitles[0]);
    }

    @Test
    public void aMapThatForbidsSavingSaysSo() throws Exception {
        newGame();
        // On map 8 the save entry does nothing: 200 ms later the screen is still 101 and no
        // controller is set.
        this.state.mapIndex = 8;
        systemMenu(0);
        Thread.sleep(200);
        assertEquals(101, GameCanvas.screenState);
        assertNull(this.canvas.controller);
    }

    @Test
    public void loadingAnEmptySlotStartsANewGameAndBackingOutReturnsToTheMenu() throws Exception {
        // install comes first so that RecordStore reaches the in-memory stores; deleting a store
        // that does not exist throws, and that is ignored.
        MicroEmuTestEnv.install();
        try {
            RecordStore.deleteRecordStore("slot2");
        } catch (Exception e) {
        }
        this.midlet = startToMenu();
        this.canvas = canvas(this.midlet);
        this.state = (GameState) field(this.canvas, "gameData");
        this.canvas.cursor = 1;
        press(this.midlet, -5);
        waitForScreen(103, 2000);
        press(this.midlet, -7);
        waitForScreen(100, 2000);
        // -7 from the slot screen returns to the menu with the cursor still on entry 1.
        assertEquals(1, this.canvas.cursor);

        press(this.midlet, -5);
        waitForScreen(103, 2000);
        press(this.midlet, -1);
        // This load starts a new game instead, as map 0, level 1 and stats[0] of 5 show.
        press(this.midlet, -5);
        waitForScreen(101, 3000);
        assertEquals(0, this.state.mapIndex);
        assertEquals(1, this.state.player.level);
        assertEquals(5, this.state.player.stats[0]);
    }
}
