/*
 * Holds one global paused flag, false until something sets it.
 */
package app.game;

public class PagedTextCanvas {
    public static boolean paused;
}
