package app.game;

import javax.microedition.lcdui.Graphics;

final class TabScreen extends PieceBoard {
    private static final String[] SYSTEM = {"Lưu trò chơi", "Tải trò chơi", "Tùy chọn", "Trợ giúp", "Về màn hình chính", "Thoát"};
    private int tab;

    TabScreen(GameState state, int tab) {
        super(state);
        this.tab = tab;
    }

    void tick(int key) {
        switch (key) {
            case -7:
                this.state.busy = false;
                this.reset();
                break;
            case -3:
            case -4:
            case 52:
            case 54:
                if (this.tab < 7) {
                    this.changeTab(key, this.tab);
                    this.util.resetInput();
                }
                break;
            case -1:
            case -2:
            case 50:
            case 56:
                if (this.tab == 6) {
                    this.rows = (short) GameCanvas.moveSelection(this.rows, SYSTEM.length, key, 6);
                    this.util.resetInput();
                }
                break;
            case -5:
            case -6:
            case 53:
                if (this.tab == 6) {
                    this.util.resetInput();
                    this.util.onSoftKey(this.rows, 1);
                }
                break;
        }
    }

    void paint(Graphics g) {
        this.paintSelector(g, PieceBoard.selectedIndex, 0);
        if (this.tab == 6) {
            for (int i = 0; i < SYSTEM.length; i++) {
                int y = 70 + i * 32;
                g.setColor(i == this.rows ? 0xD09568 : 0xB08040);
                g.fillRect(40, y, GameCanvas.screenWidth - 80, 24);
                GameCanvas.drawShadowText(SYSTEM[i], 50, y + 5, g, 0x2C1A12, 0xE8D0A0);
            }
        }
    }
}
