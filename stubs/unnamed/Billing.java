// Stand-in for the operator's SMS payment service (unnamed.Billing), which no registry serves.
// It never charges anyone: every purchase answers unpaid, unless a test itself sets paid.
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class Billing {
    public static boolean paid = false;

    public static boolean purchase(MIDlet midlet, Canvas canvas, String text, String channel, String product, String code, String count, int price) {
        return paid;
    }

    public static void recordPurchase(String code, int count) {
    }
}
