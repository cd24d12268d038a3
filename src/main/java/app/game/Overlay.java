/*
 * Draws the hero's status overlay from the shared GameState: an HP bar from hp[0]/hp[1], an MP bar
 * from positions[4]/positions[6], then six slot icons along the bottom edge. Callers mark it for
 * redraw with refresh, and paint clears dirty once drawing ends.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Overlay {
    public boolean dirty;
    private GameState state;

    public Overlay(GameState state) {
        this.state = state;
    }

    public void refresh() {
        this.dirty = true;
    }

    final void paint(Graphics g) {
        Actor hero = this.state.player;
        this.bar(g, 4, "HP", hero.hp[0], hero.hp[1], 0xC62828);
        this.bar(g, 18, "MP", hero.positions[4], hero.positions[6], 0x1565C0);
        GameCanvas canvas = this.state.canvas;
        for (int i = 0; i < 6; i++) {
            // Six slots 24 px apart; on a 240-wide screen the first is at x 62 and the last at
            // 182.
            int slotX = GameCanvas.screenWidth / 2 - 72 + 14 + i * 24;
            int slotY = GameCanvas.screenHeight - 32;
            // Frame 29 is drawn as an empty slot background, then the slot's own frame on top when
            // one is set.
            canvas.drawSequenceFromVector(g, canvas.rowSet3, slotX, slotY, 8, 29, null);
            if (hero.slots[i] != -1) {
                canvas.drawSequenceFromVector(g, canvas.rowSet3, slotX, slotY, 8, hero.slots[i], null);
            }
            // Slot captions come from messages 55 to 60, centred under each slot.
            String label = this.state.messages[i + 55];
            GameCanvas.drawTwoToneText(label, slotX - canvas.font.stringWidth(label) / 2, slotY + 12, g, 5912108, 13669736, 20);
        }
        this.dirty = false;
    }

    private void bar(Graphics g, int y, String label, int value, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(26, y, 80, 10);
        g.setColor(color);
        // Fill is proportional and floored at zero; value 30 of max 120 fills 20 of 80 px, and a
        // max of zero or less leaves it empty.
        g.fillRect(26, y, max > 0 ? 80 * Math.max(value, 0) / max : 0, 10);
        GameCanvas.drawShadowText(label, 4, y - 2, g, 0xFFFFFF, 0);
        GameCanvas.drawShadowText(value + "/" + max, 110, y - 2, g, 0xFFFFFF, 0);
    }
}
