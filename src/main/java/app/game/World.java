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
    }

    public void setTile(int x, int y, byte tile, byte dir) {
    }

    public void spawnEffect(short x, short y, int kind, int offset, int time, Actor owner) {
    }
}
