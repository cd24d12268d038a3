/*
 * Drives a new game's scripts one tick at a time through GameState.handleKey, with the canvas
 * stopped right after start-up. The tests then check what each script changes: the hero, the quest
 * tables, the menu stack, the message box and the value read by variable(0, 0, false). Each test
 * places the hero with stand, starts a script with a key, then calls idle so the script runner
 * gets ticks. A modal question is answered by the thread that answer starts, so answer must be
 * called before the key or ticks that raise the question. Two tests swap entries of state.scripts
 * for op sequences built with DataGen.op to test single actions.
 */
package app.game;

import static app.game.MicroEmuTestEnv.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The village's scripts as GameState queues them and ScriptRunner runs them, tick by tick. */
public class ScriptTest {
    private MainMIDlet midlet;
    private GameCanvas canvas;
    private GameState state;
    private Actor hero;

    @Before
    public void newGame() throws Exception {
        this.midlet = startNewGame();
        this.canvas = canvas(this.midlet);
        this.state = state(this.midlet);
        // After this call the tests advance the game only by calling handleKey themselves.
        stop(this.canvas);
        this.hero = this.state.player;
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this even when a test fails, so stop is reached after every test.
        stop(this.canvas);
    }

    /**
     * Each code is one handleKey call, and every call must return false; idle passes code 0.
     */
    private void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            assertFalse(this.state.handleKey(keys[i]));
        }
    }

    private void idle(int ticks) {
        for (int i = 0; i < ticks; i++) {
            keys(0);
        }
    }

    /**
     * The same dir is given as both setAnim arguments, and refreshActor follows moveTo, as in
     * every placement in these tests.
     */
    private void stand(int x, int y, int dir) {
        this.hero.moveTo(x, y);
        this.hero.setAnim(dir, dir, 0);
        this.state.refreshActor(this.hero);
    }

    /** Answers the next modal question with these keys, as a player pressing them while the game waits. */
    private void answer(final int... keys) {
        // A separate thread lets the keys reach the canvas while the test thread is inside
        // handleKey, each press and release coming 300 ms after the previous one.
        new Thread() {
            public void run() {
                for (int i = 0; i < keys.length; i++) {
                    GameCanvas.sleepMs(300);
                    canvas.keyPressed(keys[i]);
                    canvas.keyReleased(keys[i]);
                }
            }
        }.start();
    }

    /**
     * Reads MessageBox's private lines array by reflection and returns its first line, or null
     * when there are no lines.
     */
    private String shown() throws Exception {
        String[] lines = (String[]) field(MessageBox.instance, "lines");
        return lines == null ? null : lines[0];
    }

    @Test
    public void theChiefSpeaksAsksAndEachAnswerTakesItsOwnBranch() throws Exception {
        int gold = this.hero.gold;
        stand(3, 6, 0);
        keys(53);
        // 53 is MIDP's KEY_NUM5; pressed at (3, 6) it starts the chief's script, during which the
        // value reads 17, and it reads 4 again once the script is done.
        assertEquals(17, this.state.variable(0, 0, false));
        keys(0);
        assertEquals("Chào mừng đến làng Khởi Đầu.", shown());
        // The -5 answer is queued before the 33 idle ticks, which cover both the question and the
        // reward of 50 gold.
        answer(-5);
        idle(33);
        assertTrue(shown().startsWith("Tốt lắm!"));
        assertEquals(gold + 50, this.hero.gold);
        assertEquals(4, this.state.variable(0, 0, false));

        // Answering -4 then -5 takes the other branch, and the gold stays at the first reward.
        answer(-4, -5);
        keys(53);
        idle(34);
        assertEquals("Vậy thì thôi.", shown());
        assertEquals(gold + 50, this.hero.gold);
    }

    @Test
    public void theRestPointHealsAndOffersToSave() throws Exception {
        // hp[0] and positions[4] are lowered so the script must raise them to hp[1] and
        // positions[6].
        this.hero.hp[0] = 10;
        this.hero.positions[4] = 0;
        stand(3, 15, 2);
        answer(-5);
        // 56 is MIDP's KEY_NUM8; the queued -5 accepts the save offer, which leaves screenState at
        // 103 with the in-game menu open.
        keys(56);
        idle(6);
        assertEquals(this.hero.hp[1], this.hero.hp[0]);
        assertEquals(this.hero.positions[6], this.hero.positions[4]);
        assertEquals(103, GameCanvas.screenState);
        assertTrue(this.canvas.inGameMenu);
    }

    @Test
    public void aCollectQuestIsAcceptedShownAndPaidWhenItsItemsAreBrought() throws Exception {
        stand(6, 6, 0);
        keys(53, 0, 0);
        assertTrue(this.state.menuStack.lastElement() instanceof QuestScreen);
        assertEquals(5, PieceBoard.selectedIndex);
        keys(-5);
        // quests[0][0] goes from 1 when the quest is accepted to 2 when it is paid.
        assertEquals(1, this.state.quests[0][0]);
        keys(-7, -7, 0, 0);
        assertEquals(4, this.state.variable(0, 0, false));

        // Talking again with no pelts keeps the quest at 1 and shows the shortfall message.
        keys(53);
        idle(3);
        assertEquals("Vẫn chưa đủ da sói.", shown());
        assertEquals(1, this.state.quests[0][0]);

        int gold = this.hero.gold;
        // With 3 carried, the hand-in leaves 1, so it takes 2; the reward adds 50 gold and raises
        // the hero to level 2 with 2 skill points.
        this.hero.gears[8][2] = 3;
        keys(53);
        idle(6);
        assertEquals(2, this.state.quests[0][0]);
        assertEquals(1, this.hero.gears[8][2]);
        assertEquals(gold + 50, this.hero.gold);
        assertEquals(2, this.hero.level);
        assertEquals(2, this.hero.skillPoints);
        // A talk after completion only thanks the hero, and skillPoints stays at 2.
        keys(53);
        idle(3);
        assertEquals("Cảm ơn ngươi đã giúp.", shown());
        assertEquals(2, this.hero.skillPoints);
    }

    @Test
    public void aKillQuestCountsTheWolvesSlainOnTheNextMap() throws Exception {
        stand(8, 4, 0);
        keys(53, 0, 0, -5, -7, -7, 0, 0);
        assertEquals(1, this.state.quests[1][0]);
        // Accepting sets quests[1][0] to 1 and quests[1][3] to 2; each death below must raise
        // quests[1][4] by one.
        assertEquals(2, this.state.quests[1][3]);

        this.state.loadMap(1, 1, 12, 3, false);
        idle(2);
        for (int kill = 0; kill < 2; kill++) {
            Actor wolf = (Actor) this.state.actors.elementAt(kill == 0 ? 0 : 1);
            assertEquals(0, wolf.stats[6]);
            wolf.moveTo(2, 12);
            this.state.refreshActor(wolf);
            stand(1, 12, 3);
            // The wolf stands at (2, 12) next to the hero at (1, 12) facing 3. The hero attacks
            // with -5 for up to 80 ticks, with hp refilled each tick, until the wolf leaves
            // actors.
            for (int i = 0; i < 80 && this.state.actors.contains(wolf); i++) {
                this.hero.hp[0] = this.hero.hp[1];
                keys(-5);
            }
            assertFalse(this.state.actors.contains(wolf));
        }
        assertEquals(2, this.state.quests[1][4]);
        // Back on map 0 at (8, 4), talking with 53 turns the quest to 2.
        this.state.loadMap(0, 8, 4, 0, false);
        idle(8);
        keys(53);
        idle(6);
        assertEquals(2, this.state.quests[1][0]);
    }

    @Test
    public void theMerchantOpensHisShopAndTheTutorialTriggerRunsOnce() throws Exception {
        stand(3, 9, 0);
        keys(53, 0, 0);
        // The value reads 16 while the ShopScreen is on top of the stack; -7 and one tick close
        // it, bringing the value back to 4.
        assertEquals(16, this.state.variable(0, 0, false));
        assertTrue(this.state.menuStack.lastElement() instanceof ShopScreen);
        keys(-7, 0);
        assertEquals(4, this.state.variable(0, 0, false));

        // The trigger at (2, 15) sets statsTutorial, the value reads 6, and eventFlags[0][7]
        // becomes 2.
        stand(2, 15, 2);
        keys(56);
        idle(6);
        assertTrue(this.hero.statsTutorial);
        assertEquals(6, this.state.variable(0, 0, false));
        assertEquals(2, this.state.eventFlags[0][7]);
    }

    @Test
    public void scriptActionsChangeTilesPushBackPanWaitTintAndPlay() throws Exception {
        Actor chief = (Actor) this.state.actors.elementAt(0);
        // Talking at (3, 6) runs scripts[2], so these six ops run in its place, their operand
        // fields packed with shifts; the asserts below check a changed tile, grayscale, the hero's
        // stats[10] and stats[1], the camera, the music, and that the chief is still actors[0].
        this.state.scripts[2] = new int[]{
            DataGen.op(GameState.TALK, 0, 13, 1 << 15 | 0 << 13 | 0 << 7),
            DataGen.op(GameState.TALK, 0, 14, 0 << 17 | 4 << 5),
            DataGen.op(GameState.TALK, 0, 4, 2 << 17 | 1 << 12),
            DataGen.op(GameState.TALK, 0, 4, 5 << 17 | 1 << 6 | 1),
            DataGen.op(GameState.TALK, 0, 4, 6 << 17 | 2 << 12 | 1 << 6),
            DataGen.op(GameState.TALK, 0, 3, 3 << 12 | 0 << 4 | 0),
        };
        stand(3, 6, 0);
        this.canvas.drawWorld = true;
        keys(53, 0);
        assertEquals(0, this.state.tileLayers[0][1]);
        assertTrue(this.canvas.grayscaleMode);
        assertEquals(2, this.hero.stats[10]);
        int cameraX = this.state.camera.x;
        idle(40);
        assertEquals(7, this.hero.stats[1]);
        assertEquals(0, this.state.camera.x);
        assertTrue(cameraX > 0 || this.state.camera.y == 0);
        assertEquals(3, this.canvas.currentMusic);
        assertEquals(4, this.state.variable(0, 0, false));
        assertSame(chief, this.state.actors.elementAt(0));
    }

    @Test
    public void aMapScriptNamingNoActorOrAnAbsentOneGoesOnWithoutIt() {
        // runScript starts this ENTER sequence directly; the hero's direction must stay as it was,
        // and three ticks must bring the value back to 4.
        this.state.scripts[0] = new int[]{
            DataGen.op(GameState.ENTER, 0, 14, 2 << 17 | 4 << 5),
            DataGen.op(GameState.ENTER, 0, 9, 0 << 15 | 0 << 12 | 5 << 6 | 5),
            DataGen.op(GameState.ENTER, 0, 9, 9 << 15 | 1 << 12),
        };
        int direction = this.hero.direction;
        this.state.scriptRunner.runScript(GameState.ENTER, true);
        assertEquals(direction, this.hero.direction);
        idle(3);
        assertEquals(4, this.state.variable(0, 0, false));
    }

    @Test
    public void enteringTheForestSaysItsWarning() throws Exception {
        this.state.loadMap(1, 1, 12, 3, false);
        // The warning is already shown right after loadMap, before any tick.
        assertEquals("Cẩn thận, sói hoang ở khắp nơi!", shown());
    }
}
