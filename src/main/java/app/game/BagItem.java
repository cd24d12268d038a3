/*
 * Plain holder of four short values, all starting at zero.
 */
package app.game;

public class BagItem {
    public short[] values = new short[4];
}
