/*
 * Shared popup for timed messages and blocking yes/no questions, drawn over the current screen by
 * paint. get returns one instance rebound to the caller's state. show sets text that disappears
 * after a number of paints, and confirm runs its own key loop until an answer is given. Closing
 * either kind sets redrawFlags to 127.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    static MessageBox instance;
    private GameState state;
    private String[] lines;
    private int timer;
    private boolean asking;
    private int choice;

    /**
     * Rebinds state on every call, so the instance draws with the most recent caller's canvas.
     */
    static MessageBox get(GameState state) {
        if (instance == null) {
            instance = new MessageBox();
        }
        instance.state = state;
        return instance;
    }

    static void clear() {
        instance = null;
    }

    void show(String text, short[] region, int duration) {
        this.lines = this.state.canvas.wrapText(text, GameCanvas.screenWidth - 40, false, 0, true);
        // Counted down once per paint, so duration 2 lasts 40 paints.
        this.timer = 20 * duration;
        this.asking = false;
    }

    boolean confirm(String text, int defaultChoice) {
        GameCanvas canvas = this.state.canvas;
        this.lines = canvas.wrapText(text, GameCanvas.screenWidth - 40, false, 0, true);
        this.asking = true;
        this.choice = defaultChoice;
        canvas.resetInput();
        int key = 0;
        // Loops until a confirm key or -7 arrives, repainting and sleeping 50 ms per pass, so the
        // calling thread is blocked for the whole question.
        while (key != -5 && key != -6 && key != 53 && key != -7) {
            key = canvas.pollKey();
            if (key == -3 || key == -4 || key == 52 || key == 54) {
                // Left/right keys, including the 4 and 6 digit keys, flip the choice between 0 and
                // 1.
                this.choice = 1 - this.choice;
                canvas.resetInput();
            }
            canvas.repaintNow();
            GameCanvas.sleepMs(50);
        }
        canvas.resetInput();
        this.asking = false;
        this.lines = null;
        this.state.redrawFlags = 127;
        // True only for a confirm key with choice 0, the first answer; -7 always counts as no.
        return key != -7 && this.choice == 0;
    }

    void drawLines(Graphics g, int x, int y, int w, int h, String[] text, int firstLine, short[] clip, int color, int shadow, boolean arrows) {
        int lineHeight = this.state.canvas.lineHeight;
        // Only lines that fit whole in h are drawn; h 60 with lineHeight 14 shows 4 lines.
        int shown = h / lineHeight;
        for (int i = 0; i < shown && firstLine + i < text.length; i++) {
            GameCanvas.drawShadowText(text[firstLine + i], x, y + i * lineHeight, g, color, shadow);
        }
        if (arrows) {
            g.setColor(color);
            // Up arrow when lines are scrolled off above, down arrow when more remain below, both
            // placed from w at the right.
            if (firstLine > 0) {
                g.fillTriangle(w - 8, y + 6, w - 2, y + 6, w - 5, y);
            }
            if (firstLine + shown < text.length) {
                g.fillTriangle(w - 8, y + h - 6, w - 2, y + h - 6, w - 5, y + h);
            }
        }
    }

    void paint(Graphics g) {
        if (this.lines == null) {
            return;
        }
        GameCanvas canvas = this.state.canvas;
        int lineHeight = canvas.lineHeight;
        // One extra row is kept for the answers while asking; 2 lines of height 14 give 3 * 14 +
        // 12 = 54 pixels, centred vertically.
        int h = (this.lines.length + (this.asking ? 1 : 0)) * lineHeight + 12;
        int y = (GameCanvas.screenHeight - h) / 2;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x2C1A12);
        g.fillRect(14, y, GameCanvas.screenWidth - 28, h);
        g.setColor(0xD09568);
        g.drawRect(14, y, GameCanvas.screenWidth - 29, h - 1);
        this.drawLines(g, 20, y + 6, GameCanvas.screenWidth - 40, h, this.lines, 0, null, 0xFFFFFF, 0, false);
        if (this.asking) {
            int rowY = y + 6 + this.lines.length * lineHeight;
            GameCanvas.drawShadowText(this.choice == 0 ? "> Có" : "  Có", 40, rowY, g, 0xFFFF00, 0);
            GameCanvas.drawShadowText(this.choice == 1 ? "> Không" : "  Không", GameCanvas.screenWidth / 2 + 10, rowY, g, 0xFFFF00, 0);
        } else if (--this.timer <= 0) {
            this.lines = null;
            this.state.redrawFlags = 127;
        }
    }
}
