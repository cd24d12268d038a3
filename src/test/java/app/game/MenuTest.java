/*
 * Runs each menu mode through GameState.handleKey with the canvas loop stopped, so each value
 * given to keys is one tick and 0 is a tick with no key. A test opens a mode with open and reads
 * the top of menuStack as a PieceBoard. It then checks what its presses leave in the hero's gold,
 * bag (equipVector), gear counts and equipment entries, and in the derived attack value.
 * Billing.paid is cleared before each test; only the crafting test sets it, for one tick.
 */
package app.game;

import static app.game.MicroEmuTestEnv.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import unnamed.Billing;

/** The menu screens as GameState opens them, keys given tick by tick as GameCanvas's loop hands them on. */
public class MenuTest {
    private GameCanvas canvas;
    private GameState state;
    private Actor hero;

    @Before
    public void newGame() throws Exception {
        MainMIDlet midlet = startNewGame();
        this.canvas = canvas(midlet);
        this.state = state(midlet);
        // With the loop ended, only the test's handleKey calls move the state; the map's actors
        // are removed as well.
        stop(this.canvas);
        this.state.actors.removeAllElements();
        this.hero = this.state.player;
        Billing.paid = false;
    }

    /**
     * Sets canvas.nextScreen to 4, writes mode into variable 0 and empties menuStack. The
     * following empty tick lets the state open that mode's screen, as later reads of variable(0,
     * 0, false) show.
     */
    private void open(int mode) {
        this.canvas.nextScreen = 4;
        this.state.variable(0, mode, true);
        this.state.menuStack.removeAllElements();
        this.keys(0);
    }

    private void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            // handleKey must return false for every key given here.
            assertFalse(this.state.handleKey(keys[i]));
        }
    }

    private PieceBoard screen() {
        return (PieceBoard) this.state.menuStack.lastElement();
    }

    private void paint() {
        screen().paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    }

    /**
     * positions[21] plus twice positions[7]; for example, 10 and 5 give 20.
     */
    private int attack() {
        return this.hero.positions[21] + (this.hero.positions[7] << 1);
    }

    @Test
    public void everyTabOpensWithLeftRightAndLeavesWithTheRightSoftKey() {
        open(6);
        // Each -4 and tick moves one tab right, wrapping after 7, with mode = tab % 7 + 6: tab 1
        // gives index 1 and mode 7, tab 7 gives index 0 and mode 6.
        for (int tab = 1; tab <= 7; tab++) {
            keys(-4, 0);
            assertEquals(tab % 7, PieceBoard.selectedIndex);
            assertEquals(tab % 7 + 6, this.state.variable(0, 0, false));
            assertTrue(this.state.isBusy());
        }
        // -3 wraps back from index 0, then -7 closes the menu, setting variable 0 back to 4 with
        // nothing stacked.
        keys(-3, 0, -7);
        assertEquals(4, this.state.variable(0, 0, false));
        assertEquals(0, this.state.menuStack.size());
        open(13);
        // Mode 13 opens on index 8.
        assertEquals(8, PieceBoard.selectedIndex);
        keys(-7);
        assertFalse(this.state.isBusy());
    }

    @Test
    public void theShopSellsForGoldIntoTheBagAndRefusesWhatTheGoldCannotPay() {
        this.state.cursorRow = 0;
        this.state.cursorCol = 0;
        open(16);
        assertTrue(screen() instanceof ShopScreen);
        keys(-5);
        assertEquals(2, PieceBoard.lastIndex);
        this.hero.gold = 100;
        // At 100 gold the item reached by -4 is refused, and gold and bag stay as they were.
        keys(-4, -5);
        assertEquals(100, this.hero.gold);
        assertEquals(0, this.hero.equipVector.size());
        this.hero.gold = 200;
        // At 200 gold it sells: 200 - 150 = 50, and the bag gains an entry whose [0] is 1.
        keys(-5);
        assertEquals(50, this.hero.gold);
        assertEquals(1, ((short[]) this.hero.equipVector.elementAt(0))[0]);

        // -3, -2, -5 reach phase 1, where -4, -5 buy for 40 gold (50 - 40 = 10), leaving
        // gears[0][2] at 2.
        keys(-3, -2, -5);
        assertEquals(1, screen().phase);
        keys(-4, -5);
        assertEquals(10, this.hero.gold);
        assertEquals(2, this.hero.gears[0][2]);

        // -7, -2, -5 select lastIndex 3, and -5 there takes the bag entry away for 15 gold: 10 +
        // 15 = 25.
        keys(-7, -2, -5);
        assertEquals(3, PieceBoard.lastIndex);
        keys(-5);
        assertEquals(25, this.hero.gold);
        assertEquals(0, this.hero.equipVector.size());

        // With cursorRow 2 the shop still opens on lastIndex 2.
        this.state.cursorRow = 2;
        open(16);
        assertEquals(2, PieceBoard.lastIndex);
        paint();
    }

    @Test
    public void equippingChangesTheStatusAndRefiningSucceedsOrFails() {
        // The ForgeScreen is made only for addItem, which puts the entry into the hero's bag, as
        // the empty bag after equipping shows.
        PieceBoard board = new ForgeScreen(this.state);
        board.addItem(new short[]{1, 0, 1, 0, 0, 0, 0, 0, 0, 0}, 1);
        // Ten materials in all: 9 in gears[6] and 1 in gears[7].
        this.hero.gears[6][2] = 9;
        this.hero.gears[7][2] = 1;
        int before = attack();
        open(7);
        // Equipping the bag entry sets positions[15] to 2, adds 15 to attack and empties the bag.
        keys(-2, -2, -5, -5);
        assertEquals(2, this.hero.positions[15]);
        assertEquals(before + 15, attack());
        assertEquals(0, this.hero.equipVector.size());

        keys(-1, -5);
        assertEquals(4, screen().buffer[0]);
        // One step raises equipment[0][8] to 1 and uses one material, so 10 becomes 9, and attack
        // rises further.
        keys(-5, -2, -5);
        assertEquals(1, this.hero.equipment[0][8]);
        assertEquals(9, this.hero.gears[7][2] + this.hero.gears[6][2]);
        assertTrue(attack() > before + 15);
        this.hero.gears[7][2] = 1;
        keys(-5, -5, -2, -5);
        assertEquals(2, this.hero.equipment[0][8]);
        // After the second step attack is before + 15 + 6 × refineBonus(2).
        assertEquals(before + 15 + 3 * 2 * GameState.refineBonus((short) 2), attack());

        boolean failed = false;
        // At level 8 a step may fail and leave the value at 8; of up to five tries at least one
        // must fail.
        for (int i = 0; i < 5 && !failed; i++) {
            this.hero.equipment[0][8] = 8;
            keys(-5, -5, -5);
            failed = this.hero.equipment[0][8] == 8;
        }
        assertTrue(failed);
        this.hero.equipment[0][8] = 9;
        int materials = this.hero.gears[6][2];
        // At level 9 no material is taken.
        keys(-5, -5);
        assertEquals(materials, this.hero.gears[6][2]);
    }

    @Test
    public void aGemGoesIntoASocketAndAddsItsAttribute() {
        PieceBoard board = new ForgeScreen(this.state);
        board.addItem(new short[]{1, 0, 1, 0, 0, 0, 0, 0, 0, 0}, 1);
        this.hero.gears[2][2] = 1;
        open(7);
        keys(-2, -2, -5, -5, -1);
        int vitality = this.hero.positions[7];
        keys(-5, -2, -5);
        // -5, -2, -5 reach phase 3, where -5, -5 use the one gem in gears[2][2], set
        // equipment[0][5] and add 5 to positions[7].
        assertEquals(3, screen().phase);
        keys(-5, -5);
        assertEquals(1, this.hero.equipment[0][5]);
        assertEquals(vitality + 5, this.hero.positions[7]);
        assertEquals(0, this.hero.gears[2][2]);
    }

    @Test
    public void aHatInTheBagPreviewsItsOwnDefenceWhileNoHatIsWorn() {
        // The entry's [3] is 3, and painting sets defenseDelta to that same 3.
        new ForgeScreen(this.state).addItem(new short[]{2, 0, 1, 3, 0, 0, 0, 0, 0, 0}, 1);
        open(7);
        keys(-2, -4, -2);
        assertEquals(1, PieceBoard.lastIndex);
        paint();
        assertEquals(3, screen().defenseDelta);
    }

    @Test
    public void aRecipeIsCraftedFromItsMaterialsAndRefusedWithoutThem() {
        open(9);
        keys(-2, -2);
        assertEquals(1, PieceBoard.lastIndex);
        // Key 48 (the 0 key) tries to craft the selected recipe; with no materials and
        // Billing.paid false, the bag stays empty.
        keys(48);
        assertEquals(0, this.hero.equipVector.size());
        // With paid set, the same key crafts anyway; paid is cleared at once, so the next craft
        // must use materials.
        Billing.paid = true;
        keys(48);
        Billing.paid = false;
        assertEquals(1, this.hero.equipVector.size());
        this.hero.equipVector.removeAllElements();

        PieceBoard board = screen();
        board.addItem(new short[]{0, 0, 1, 0, 0, 0, 0, 0, 0, 0}, 1);
        this.hero.gears[8][2] = 2;
        this.hero.gears[6][2] = 1;
        // With the bag entry, 2 in gears[8] and 1 in gears[6], the craft uses them all, and the
        // bag then holds only the crafted entry, whose [0] is 1.
        keys(48);
        assertEquals(1, this.hero.equipVector.size());
        assertEquals(1, ((short[]) this.hero.equipVector.elementAt(0))[0]);
        assertEquals(0, this.hero.gears[8][2]);
        assertEquals(0, this.hero.gears[6][2]);
    }

    @Test
    public void aSkillPointNeedsItsPrerequisite() {
        this.hero.skillPoints = 2;
        open(8);
        // Page 4's skill is refused while skill 0 is at 0, so both points are kept.
        keys(-2, -2, -5, -5);
        assertEquals(4, screen().page);
        assertEquals(0, this.hero.skillLevels[4][1]);
        assertEquals(2, this.hero.skillPoints);
        // Once skill 0 is raised, page 4's skill takes the second point.
        keys(-1, -5, -5);
        assertEquals(1, this.hero.skillLevels[0][1]);
        keys(-2, -5, -5);
        assertEquals(1, this.hero.skillLevels[4][1]);
        assertEquals(0, this.hero.skillPoints);
    }

    @Test
    public void anAttributePointRaisesTheAttributeAndTheSystemMenuReturnsToTheTitle() {
        this.hero.attributePoints = 1;
        open(6);
        // The one point goes to positions[9], making it 11 and hp[1] 125.
        keys(-2, -2, -2, -5);
        assertEquals(11, this.hero.positions[9]);
        assertEquals(125, this.hero.hp[1]);
        assertEquals(0, this.hero.attributePoints);
        // A second -5 finds no point left, so positions[7] stays 10.
        keys(-5);
        assertEquals(10, this.hero.positions[7]);

        // -7 and then -3 with a tick wrap to mode 12, where the fifth entry returns to screen 100
        // and clears the player.
        keys(-7, -3, 0);
        assertEquals(12, this.state.variable(0, 0, false));
        keys(-2, -2, -2, -2, -5);
        assertEquals(100, GameCanvas.screenState);
        assertNull(this.state.player);
    }
}
