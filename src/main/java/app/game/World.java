/*
 * Applies script commands to the shared GameState, writes tile layer values and queues effects as
 * short arrays {time, x, y, kind, offset} in pendingEffects.
 */
package app.game;

import java.util.Vector;

public class World {
    public short[][] origins = new short[1][2];
    public Vector pendingEffects = new Vector();
    private GameState state;

    public World(GameState state) {
        this.state = state;
    }

    public void runCommand(Actor actor, int option, int target, int value, int to) {
        GameState state = this.state;
        Actor hero = state.player;
        // Options other than 3, 5, 6, 7 and 8 do nothing; values stored into quests are truncated
        // to bytes.
        switch (option) {
            case 3:
                // Script text set comes from the actor's stats[8], or set 0 when there is no
                // actor.
                String[] lines = state.scriptTexts[actor == null ? 0 : actor.stats[8]];
                MessageBox.get(state).show(lines[target], null, 2);
                break;
            case 5:
                state.quests[target][1] = (byte) to;
                state.quests[target][2] = (byte) value;
                break;
            case 6:
                state.quests[target][3] = (byte) value;
                break;
            case 7:
                if (to == 0) {
                    // Removes up to quests[target][3] equipment entries whose id equals value,
                    // scanning backwards so removals do not shift unvisited entries.
                    for (int i = hero.equipVector.size() - 1, left = state.quests[target][3]; i >= 0 && left > 0; i--) {
                        if (((short[]) hero.equipVector.elementAt(i))[0] == value) {
                            hero.equipVector.removeElementAt(i);
                            left--;
                        }
                    }
                } else {
                    // Otherwise lowers the count in gears[value][2] by the same amount, never
                    // below zero.
                    hero.gears[value][2] = (short) Math.max(0, hero.gears[value][2] - state.quests[target][3]);
                }
                break;
            case 8:
                if (state.inventory.update(value, hero.gears[value][3], target, false)) {
                    // Count rises by target only when the inventory accepts it, capped at 99.
                    hero.gears[value][2] = (short) Math.min(hero.gears[value][2] + target, 99);
                }
                break;
        }
    }

    public void setTile(int type, int layer, byte value, byte dir) {
        this.state.tileLayers[layer][type] = value;
    }

    public void spawnEffect(short x, short y, int kind, int offset, int time, Actor owner) {
        this.pendingEffects.addElement(new short[]{(short) time, x, y, (short) kind, (short) offset});
    }
}
