/*
 * Checks PathFinder on small grids drawn as strings, in which '#' is a wall. The game is started
 * once for the class and its loop is stopped. Each test then overwrites the shared GameState's
 * tileMap and layer 0 through field. A path is a Vector of byte[] {x, y} steps that leaves out the
 * start and ends on the goal; it is empty when there is no way through.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PathFinderTest {
    private static GameState state;

    @BeforeClass
    public static void game() throws Exception {
        MainMIDlet midlet = MicroEmuTestEnv.startNewGame();
        MicroEmuTestEnv.stop(MicroEmuTestEnv.canvas(midlet));
        state = MicroEmuTestEnv.state(midlet);
    }

    /**
     * Rows become tileMap[y][x], 1 for '#' and 0 for anything else.
     */
    private static GameState field(String[] rows) {
        state.tileMap = new int[rows.length][rows[0].length()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                state.tileMap[y][x] = rows[y].charAt(x) == '#' ? 1 : 0;
            }
        }
        state.tileLayers[0] = new short[]{0, 1};
        return state;
    }

    @Test
    public void thePathGoesAroundTheWallStepByStepToTheGoal() {
        GameState state = field(new String[]{
            ".....",
            ".###.",
            ".....",
        });
        PathFinder finder = new PathFinder(state);
        finder.findPath(2, 0, 2, 2, GameState.DIRS);
        // Around the middle wall the shortest way from (2,0) to (2,2) takes six steps, for example
        // (1,0), (0,0), (0,1), (0,2), (1,2), (2,2).
        assertEquals(6, finder.path.size());
        int x = 2, y = 0;
        for (int i = 0; i < finder.path.size(); i++) {
            byte[] step = (byte[]) finder.path.elementAt(i);
            // Each step moves one tile in x or in y, never diagonally, onto an open tile.
            assertEquals(1, Math.abs(step[0] - x) + Math.abs(step[1] - y));
            assertFalse(state.isBlocked(step[0], step[1]));
            x = step[0];
            y = step[1];
        }
        assertEquals(2, x);
        assertEquals(2, y);
    }

    @Test
    public void anEnclosedTileHasNoPathAndHeldTilesAreAvoidedUntilReleased() {
        GameState state = field(new String[]{
            "..#..",
            "..#..",
            "..#..",
        });
        PathFinder finder = new PathFinder(state);
        finder.findPath(0, 0, 4, 0, GameState.DIRS);
        assertEquals(0, finder.path.size());

        state = field(new String[]{"...", "..."});
        finder = new PathFinder(state);
        // block holds open tiles so the finder avoids them; with (1,0) and (1,1) held, the middle
        // column is closed.
        finder.block(1, 0);
        finder.block(1, 1);
        finder.findPath(0, 0, 2, 0, GameState.DIRS);
        assertEquals(0, finder.path.size());
        finder.unblock((byte) 1, (byte) 1);
        finder.findPath(0, 0, 2, 0, GameState.DIRS);
        // Releasing (1,1) leaves the single four-step way (0,1), (1,1), (2,1), (2,0).
        assertEquals(4, finder.path.size());
    }
}
