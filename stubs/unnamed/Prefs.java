// Stand-in for the publisher's settings (unnamed.Prefs), which no registry serves:
// the start-up splash (a blank placeholder image on white), its delay in 500 ms ticks, and the publisher link.
package unnamed;

import javax.microedition.lcdui.Image;

public final class Prefs {
    public static Image[] splashImages;
    public static int[] splashColors = {0xFFFFFF};
    public static int splashIndex = 0;
    public static int splashDelay = 4;
    public static String linkUrl = "http://localhost/";

    static {
        try {
            splashImages = new Image[]{Image.createImage("/logo/splash.png")};
        } catch (Exception e) {
            splashImages = new Image[]{Image.createImage(1, 1)};
        }
    }
}
