/*
 * JUnit tests that start a new game, load map 1 and feed keys straight to GameState.handleKey, one
 * call per tick. They cover monster wandering, path recovery, chasing round a wall, skill use,
 * melee kills with their rewards, potion auto-use and the hero's death. Helpers place a monster on
 * a tile and remove every other actor, so each test watches one opponent. stats[0] and stats[1]
 * are compared with tile coordinates, and hp[0] and hp[1] with current and maximum health.
 */
package app.game;

import static app.game.MicroEmuTestEnv.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The world of map 1 driven tick by tick, as GameCanvas's loop calls GameState.handleKey. */
public class CombatTest {
    private GameState state;
    private Actor hero;

    @Before
    public void newGameOnMapOne() throws Exception {
        MainMIDlet midlet = startNewGame();
        this.state = state(midlet);
        stop(canvas(midlet));
        this.state.loadMap(1, 1, 12, 3, false);
        this.hero = this.state.player;
    }

    private void tick(int key, int times) {
        for (int i = 0; i < times; i++) {
            // Every tick must return false; aFallenHeroLeavesTheWorld shows handleKey returns true
            // once the hero's hp is 0.
            assertFalse(this.state.handleKey(key));
        }
    }

    private Actor monster(int index, int x, int y) {
        Actor monster = (Actor) this.state.actors.elementAt(index);
        monster.moveTo(x, y);
        this.state.refreshActor(monster);
        return monster;
    }

    private void hideOthers(Actor keep) {
        // Walks backwards so removing an element does not shift those still to be checked.
        for (int i = this.state.actors.size() - 1; i >= 0; i--) {
            if (this.state.actors.elementAt(i) != keep) {
                this.state.actors.removeElementAt(i);
            }
        }
    }

    @Test
    public void mapOneHoldsTwoKindsOfMonstersThatWanderWhileTheHeroIsFar() {
        int monsters = 0;
        for (int i = 0; i < this.state.actors.size(); i++) {
            monsters += ((Actor) this.state.actors.elementAt(i)).aggressive ? 1 : 0;
        }
        // Three actors are aggressive; the first two have different sprites and maximum hp 40 and
        // 25.
        assertEquals(3, monsters);
        Actor wolf = (Actor) this.state.actors.elementAt(0);
        Actor spider = (Actor) this.state.actors.elementAt(1);
        assertNotSame(wolf.sprite, spider.sprite);
        assertEquals(40, wolf.hp[1]);
        assertEquals(25, spider.hp[1]);
        hideOthers(wolf);
        monster(0, 12, 20);
        boolean walked = false;
        // Allows up to 400 idle ticks for the lone wolf to leave tile 12, 20; stats[29] stays 0
        // while it wanders, against the 3 seen in the chase test.
        for (int i = 0; i < 400 && !walked; i++) {
            tick(0, 1);
            walked = wolf.stats[0] != 12 || wolf.stats[1] != 20;
        }
        assertTrue(walked);
        assertEquals(0, wolf.stats[29]);
    }

    private boolean onTileCentre(Actor actor) {
        short[] centre = new short[2];
        this.state.tileToPixel(actor.stats[0], actor.stats[1], centre);
        // Compares the pixel position with the centre tileToPixel gives for the actor's tile.
        return actor.positions[0] == centre[0] && actor.positions[1] == centre[1];
    }

    @Test
    public void aMonsterWhosePathIsDroppedMidStepWalksBackOntoItsTile() {
        Actor wolf = monster(0, 12, 20);
        hideOthers(wolf);
        // Waits for a path to appear, then one more tick leaves the wolf between tile centres.
        for (int i = 0; i < 400 && wolf.pending.size() == 0; i++) {
            tick(0, 1);
        }
        tick(0, 1);
        assertFalse(onTileCentre(wolf));
        // stats[33] to 35 are set to 9 and to the wolf's current tile before checkStuck, which
        // must then drop the pending path.
        wolf.stats[33] = 9;
        wolf.stats[34] = wolf.stats[0];
        wolf.stats[35] = wolf.stats[1];
        this.state.scriptRunner.checkStuck(wolf);
        assertEquals(0, wolf.pending.size());
        boolean back = false;
        // With its path gone, the wolf must still return to its tile centre within 20 ticks.
        for (int i = 0; i < 20 && !back; i++) {
            tick(0, 1);
            back = onTileCentre(wolf);
        }
        assertTrue(back);
    }

    @Test
    public void aSkillLearnedAndBoundToSlotOneStrikesHarderForItsMpThenWaits() {
        Actor wolf = monster(0, 2, 12);
        hideOthers(wolf);
        this.hero.hp[0] = this.hero.hp[1] = 30000;
        // Gives the hero ample health and one skill point, opens screen 4 and sets variable 0 to
        // 8; the down/confirm presses learn the skill and bind it to slot one, checked through
        // slots[0] == 0.
        this.hero.skillLevels[24][1] = 15;
        this.hero.skillPoints = 1;
        this.state.canvas.nextScreen = 4;
        this.state.variable(0, 8, true);
        tick(0, 1);
        tick(-2, 1);
        tick(-5, 1);
        tick(-5, 1);
        tick(-5, 1);
        tick(-2, 1);
        tick(-5, 1);
        tick(-5, 1);
        assertEquals(0, this.hero.slots[0]);
        // Up to five back presses close the menus before play resumes.
        for (int i = 0; i < 5 && this.state.isBusy(); i++) {
            tick(-7, 1);
        }
        assertFalse(this.state.isBusy());
        tick(0, 12);
        int cost = this.hero.skillLevels[0][5];
        int mp = this.hero.positions[4];
        wolf.hp[0] = 500;
        // Clearing pending keeps the wolf from walking off before the blow.
        monster(0, 2, 12).pending.removeAllElements();
        // Key 49, the 1 digit, fires slot one: mp drops by skillLevels[0][5], and the wolf loses
        // one and a half times the hero's attack minus its positions[22].
        tick(49, 1);
        assertEquals(mp - cost, this.hero.positions[4]);
        int blow = (this.hero.positions[21] + (this.hero.positions[7] << 1)) * 3 / 2 - wolf.positions[22];
        assertEquals(500 - blow, wolf.hp[0]);

        tick(0, 6);
        monster(0, 2, 12).pending.removeAllElements();
        // Six ticks after the first use a second press costs nothing and deals nothing, so the
        // skill is still waiting.
        tick(49, 1);
        assertEquals(mp - cost, this.hero.positions[4]);
        assertEquals(500 - blow, wolf.hp[0]);

        tick(0, 12);
        this.hero.positions[4] = (short) (cost - 1);
        monster(0, 2, 12).pending.removeAllElements();
        // After twelve more ticks, mp one short of the cost also blocks the skill.
        tick(49, 1);
        assertEquals(cost - 1, this.hero.positions[4]);
        assertEquals(500 - blow, wolf.hp[0]);
    }

    @Test
    public void aMonsterChasesAroundTheWallAndBites() {
        Actor wolf = monster(0, 8, 11);
        hideOthers(wolf);
        this.hero.moveTo(8, 7);
        this.state.refreshActor(this.hero);
        boolean wentAround = false;
        for (int i = 0; i < 300 && this.hero.hp[0] == this.hero.hp[1]; i++) {
            tick(0, 1);
            wentAround |= wolf.stats[0] <= 3 || wolf.stats[0] >= 12;
            // Row 9 from column 4 to 11 must never be entered, so the wolf has to pass column 3 or
            // below, or 12 or above.
            assertFalse(wolf.stats[1] == 9 && wolf.stats[0] >= 4 && wolf.stats[0] < 12);
        }
        // The loop stops at the first damage to the hero; the wolf must then be on or next to the
        // hero's tile 8, 7, with stats[29] at 3.
        assertEquals(3, wolf.stats[29]);
        assertTrue(wentAround);
        assertTrue(this.hero.hp[0] < this.hero.hp[1]);
        assertTrue(Math.abs(wolf.stats[0] - 8) + Math.abs(wolf.stats[1] - 7) <= 1);
    }

    @Test
    public void theHerosBlowsKillAMonsterForExperienceGoldAndItsDrop() throws Exception {
        Actor wolf = monster(0, 3, 12);
        hideOthers(wolf);
        wolf.aggressive = true;
        wolf.positions[26] = 100;
        this.hero.moveTo(2, 12);
        this.hero.setAnim(3, 3, 0);
        this.state.refreshActor(this.hero);
        int gold = this.hero.gold;
        this.state.canvas.drawWorld = true;
        // Up to 80 confirm presses, stopping once the wolf is gone.
        for (int i = 0; i < 80 && this.state.actors.size() > 0; i++) {
            tick(-5, 1);
        }
        assertNotNull(((Object[]) field(this.state.canvas, "players"))[1]);
        assertEquals(0, this.state.actors.size());
        // The kill yields 60 experience, 12 gold and one item counted in gears[8][2], and slot 1
        // of the canvas players array is filled.
        assertEquals(60, this.hero.experience);
        assertEquals(gold + 12, this.hero.gold);
        assertEquals(1, this.hero.gears[8][2]);

        // 60 + 40 = 100 experience reaches level 2 with none left over, maximum hp 140 and one
        // skill point.
        this.hero.gainExperience(40, false);
        assertEquals(2, this.hero.level);
        assertEquals(0, this.hero.experience);
        assertEquals(140, this.hero.hp[1]);
        assertEquals(1, this.hero.skillPoints);
    }

    @Test
    public void aBlowIntoEmptyAirOrAtAWallHitsNothing() {
        Actor wolf = monster(0, 5, 12);
        hideOthers(wolf);
        wolf.aggressive = false;
        this.hero.moveTo(4, 12);
        this.hero.setAnim(3, 3, 0);
        this.state.refreshActor(this.hero);
        // Eight presses of key 53 with the wolf not aggressive leave its hp at the full 40.
        tick(53, 8);
        assertEquals(40, wolf.hp[0]);
    }

    @Test
    public void potionsAreUsedBelowTheirThresholdAndNeverAtZero() {
        this.state.actors.removeAllElements();
        this.hero.gears[0][2] = 1;
        this.hero.gears[1][2] = 1;
        this.hero.hp[0] = 50;
        this.hero.positions[4] = 10;
        // Thresholds of 0 disable auto-use even with hp 50, mp 10 and one potion of each kind.
        this.state.autoUse[0] = 0;
        this.state.autoUse[1] = 0;
        tick(0, 2);
        assertEquals(50, this.hero.hp[0]);
        assertEquals(1, this.hero.gears[0][2]);

        this.state.autoUse[0] = 40;
        this.state.autoUse[1] = 20;
        // mp 10 is below threshold 20, so the gears[1] potion is used and mp becomes 40; hp 50 is
        // above 40 and untouched.
        tick(0, 1);
        assertEquals(50, this.hero.hp[0]);
        assertEquals(40, this.hero.positions[4]);
        assertEquals(0, this.hero.gears[1][2]);
        this.state.autoUse[0] = 50;
        // Raising the hp threshold to 50 uses the gears[0] potion at hp 50, so a value equal to
        // the threshold triggers it.
        tick(0, 1);
        assertEquals(100, this.hero.hp[0]);
        assertEquals(0, this.hero.gears[0][2]);
    }

    @Test
    public void aFallenHeroLeavesTheWorld() {
        this.hero.hp[0] = 0;
        assertTrue(this.state.handleKey(0));
    }
}
