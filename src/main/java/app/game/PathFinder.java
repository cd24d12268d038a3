package app.game;

import java.util.Vector;

public class PathFinder {
    public Vector openList = new Vector();
    public Vector closedList = new Vector();
    public Vector path = new Vector();
    private GameState state;

    public PathFinder(GameState state) {
        this.state = state;
    }

    public void findPath(int sx, int sy, int dx, int dy, byte[][] dirs) {
    }

    public void block(int x, int y) {
    }

    public void unblock(byte x, byte y) {
    }
}
