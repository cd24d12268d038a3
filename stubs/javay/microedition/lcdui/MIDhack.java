// Stand-in for the publisher's MIDlet base class (javay.microedition.lcdui.MIDhack), which no registry serves.
// The game only uses what MIDlet itself gives (platformRequest), so it adds nothing.
package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public abstract class MIDhack extends MIDlet {
}
