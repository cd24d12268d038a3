/*
 * Maps a skill byte to 1 when it is 5 or 14, otherwise 0.
 */
package app.game;

public class ByteUtil {
    static int classify(byte skill) {
        return skill == 5 || skill == 14 ? 1 : 0;
    }
}
