/*
 * Two tabs of a PieceBoard menu chosen by tab: tab 6 lists system commands passed to the canvas,
 * and tab 0 shows hero stats and spends attribute points. Tab 0 has two focus levels, the tab row
 * and the attribute list, shared through PieceBoard.focusIndex. rows is the cursor in whichever
 * list is active.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

final class TabScreen extends PieceBoard {
    private static final String[] SYSTEM = {"Lưu trò chơi", "Tải trò chơi", "Tùy chọn", "Trợ giúp", "Về màn hình chính", "Thoát"};
    private static final String[] ATTRIBUTES = {"Thể lực", "Nhanh nhẹn", "Sức mạnh", "Tinh thần"};
    /**
     * Index into positions that each attribute row raises and shows, paired by position with
     * ATTRIBUTES.
     */
    private static final int[] ATTRIBUTE_INDEX = {7, 8, 9, 24};
    private int tab;

    TabScreen(GameState state, int tab) {
        super(state);
        this.tab = tab;
    }

    void tick(int key) {
        switch (key) {
            case -7:
                // On tab 0 back leaves the attribute list first; otherwise it closes the menu.
                if (this.tab == 0 && PieceBoard.focusIndex == 1) {
                    PieceBoard.focusIndex = 0;
                } else {
                    this.state.busy = false;
                    this.reset();
                }
                this.canvas.resetInput();
                break;
            case -3:
            case -4:
            case 52:
            case 54:
                // Tabs switch only below tab 7 and while focus is on the tab row.
                if (this.tab < 7 && PieceBoard.focusIndex == 0) {
                    this.changeTab(key, this.tab);
                }
                this.canvas.resetInput();
                break;
            case -1:
            case -2:
            case 50:
            case 56:
                if (this.tab == 6) {
                    // The system list moves over its six entries.
                    this.rows = (short) GameCanvas.moveSelection(this.rows, SYSTEM.length, key, 6);
                } else if (this.tab == 0 && PieceBoard.focusIndex == 0) {
                    if (key == -2 || key == 56) {
                        PieceBoard.focusIndex = 1;
                        // Entering the attribute list always starts on its first row.
                        this.rows = 0;
                    }
                } else if (this.tab == 0) {
                    this.rows = (short) GameCanvas.moveSelection(this.rows, ATTRIBUTES.length, key, 2);
                }
                this.canvas.resetInput();
                break;
            case -5:
            case -6:
            case 53:
                this.canvas.resetInput();
                if (this.tab == 6) {
                    // The row index, not the text, goes to onSoftKey, so reordering SYSTEM changes
                    // which command runs.
                    this.canvas.onSoftKey(this.rows, 1);
                } else if (this.tab == 0 && PieceBoard.focusIndex == 1 && this.state.player.attributePoints > 0) {
                    Actor hero = this.state.player;
                    // A point raises the chosen attribute by 1; row 2 also adds 5 to hp[1] and row
                    // 3 adds 5 to positions[6], the maximum on the mana line. With no points left
                    // nothing changes.
                    hero.attributePoints--;
                    hero.positions[ATTRIBUTE_INDEX[this.rows]]++;
                    if (this.rows == 2) {
                        hero.hp[1] += 5;
                    } else if (this.rows == 3) {
                        hero.positions[6] += 5;
                    }
                }
                break;
        }
    }

    void paint(Graphics g) {
        this.paintSelector(g, PieceBoard.selectedIndex, 0);
        if (this.tab == 6) {
            for (int i = 0; i < SYSTEM.length; i++) {
                this.row(g, 70 + i * 32, SYSTEM[i], i == this.rows);
            }
        } else if (this.tab == 0) {
            Actor hero = this.state.player;
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                // Rows are 13 pixels apart and 12 tall, with a plus mark at x 192 beside each
                // value.
                this.row(g, 72 + i * 13, ATTRIBUTES[i] + ": " + hero.positions[ATTRIBUTE_INDEX[i]], PieceBoard.focusIndex == 1 && i == this.rows);
                GameCanvas.drawShadowText("+", 192, 72 + i * 13, g, 0x2C1A12, 0xE8D0A0);
            }
            // Attack is positions[21] plus twice positions[7]; defence sums positions 12, 8 and 9
            // and adds 5 percent per level in skillLevels[16][1], so 20 at level 2 gives 20 * 110
            // / 100 = 22.
            String[] lines = {"Cấp: " + hero.level + "   Kinh nghiệm: " + hero.experience, "Máu: " + hero.hp[0] + "/" + hero.hp[1],
                "Phép: " + hero.positions[4] + "/" + hero.positions[6], "Tấn công: " + (hero.positions[21] + (hero.positions[7] << 1)),
                "Phòng thủ: " + (hero.positions[12] + hero.positions[8] + hero.positions[9]) * (100 + hero.skillLevels[16][1] * 5) / 100,
                "Điểm thuộc tính: " + hero.attributePoints, "Vàng: " + hero.gold};
            for (int i = 0; i < lines.length; i++) {
                GameCanvas.drawShadowText(lines[i], 40, 140 + i * 18, g, 0x2C1A12, 0xE8D0A0);
            }
        }
    }

    /**
     * Draws one 150-wide bar, highlighted or plain, with its text.
     */
    private void row(Graphics g, int y, String text, boolean chosen) {
        g.setColor(chosen ? 0xD09568 : 0xB08040);
        g.fillRect(36, y, 150, 12);
        GameCanvas.drawShadowText(text, 40, y, g, 0x2C1A12, 0xE8D0A0);
    }
}
