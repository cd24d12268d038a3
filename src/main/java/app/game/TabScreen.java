package app.game;

import javax.microedition.lcdui.Graphics;

final class TabScreen extends PieceBoard {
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
                }
                break;
        }
    }

    void paint(Graphics g) {
        this.paintSelector(g, PieceBoard.selectedIndex, 0);
    }
}
