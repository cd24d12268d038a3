/*
 * Keeps items in a Vector; update accepts every request by returning true.
 */
package app.game;

import java.util.Vector;

public class Inventory {
    public Vector items = new Vector();

    public boolean update(int id, int type, int amount, boolean equipped) {
        return true;
    }
}
