/*
 * Grid A* search with a Manhattan heuristic: findPath expands nodes stored as {x, y, steps, parent
 * index in closedList} until the goal is closed, then fills path with byte {x, y} steps from start
 * to goal. Tiles are rejected when GameState reports them blocked or when they were registered
 * through block, and unblock drops one such registration.
 */
package app.game;

import java.util.Vector;

public class PathFinder {
    public Vector openList = new Vector();
    public Vector closedList = new Vector();
    public Vector path = new Vector();
    private Vector blocked = new Vector();
    private GameState state;

    public PathFinder(GameState state) {
        this.state = state;
    }

    public void findPath(int sx, int sy, int dx, int dy, byte[][] dirs) {
        // All three lists are reset, so path stays empty when the goal is unreachable.
        this.path.removeAllElements();
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        this.openList.addElement(new int[]{sx, sy, 0, -1});
        while (this.openList.size() > 0) {
            // Linear scan for the lowest cost; on ties the earliest entry wins.
            int best = 0;
            for (int i = 1; i < this.openList.size(); i++) {
                if (cost((int[]) this.openList.elementAt(i), dx, dy) < cost((int[]) this.openList.elementAt(best), dx, dy)) {
                    best = i;
                }
            }
            int[] node = (int[]) this.openList.elementAt(best);
            this.openList.removeElementAt(best);
            this.closedList.addElement(node);
            if (node[0] == dx && node[1] == dy) {
                // Walks parents back from the goal; the start node has parent -1 and is not added,
                // so path begins at the first step.
                while (node[3] >= 0) {
                    this.path.insertElementAt(new byte[]{(byte) node[0], (byte) node[1]}, 0);
                    node = (int[]) this.closedList.elementAt(node[3]);
                }
                return;
            }
            for (int d = 0; d < dirs.length; d++) {
                int x = node[0] + dirs[d][0];
                int y = node[1] + dirs[d][1];
                // The goal tile itself is accepted even when blocked or held.
                if ((x != dx || y != dy) && (this.state.isBlocked(x, y) || this.isHeld(x, y))
                        || find(this.closedList, x, y) >= 0) {
                    continue;
                }
                int open = find(this.openList, x, y);
                if (open < 0) {
                    // The parent index is closedList.size() - 1 because the current node was just
                    // appended there.
                    this.openList.addElement(new int[]{x, y, node[2] + 1, this.closedList.size() - 1});
                } else if (((int[]) this.openList.elementAt(open))[2] > node[2] + 1) {
                    // A cheaper route to an open tile replaces its entry in place, keeping its
                    // position.
                    this.openList.setElementAt(new int[]{x, y, node[2] + 1, this.closedList.size() - 1}, open);
                }
            }
        }
    }

    private static int cost(int[] node, int dx, int dy) {
        // Steps so far plus Manhattan distance; node (2,3) with 1 step toward (5,1) costs 1 + 3 +
        // 2 = 6.
        return node[2] + Math.abs(node[0] - dx) + Math.abs(node[1] - dy);
    }

    private static int find(Vector nodes, int x, int y) {
        for (int i = 0; i < nodes.size(); i++) {
            int[] node = (int[]) nodes.elementAt(i);
            if (node[0] == x && node[1] == y) {
                return i;
            }
        }
        return -1;
    }

    private boolean isHeld(int x, int y) {
        for (int i = 0; i < this.blocked.size(); i++) {
            byte[] tile = (byte[]) this.blocked.elementAt(i);
            if (tile[0] == x && tile[1] == y) {
                return true;
            }
        }
        return false;
    }

    public void block(int x, int y) {
        // Duplicates may be added; unblock removes only the first match.
        this.blocked.addElement(new byte[]{(byte) x, (byte) y});
    }

    public void unblock(byte x, byte y) {
        for (int i = 0; i < this.blocked.size(); i++) {
            byte[] tile = (byte[]) this.blocked.elementAt(i);
            if (tile[0] == x && tile[1] == y) {
                this.blocked.removeElementAt(i);
                return;
            }
        }
    }
}
