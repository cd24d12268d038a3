/*
 * Two global static switches, both false until code sets them.
 */
package app.game;

public class GameFlags {
    public static boolean active;
    public static boolean specialPose;
}
