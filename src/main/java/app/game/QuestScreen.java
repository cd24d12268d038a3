package app.game;

import javax.microedition.lcdui.Graphics;

public final class QuestScreen extends PieceBoard {

    public QuestScreen(GameState state) {
        super(state);
    }

    final void tick(int key) {
        if (key == -7) {
            this.state.busy = false;
            this.reset();
        } else if (key == -3 || key == -4 || key == 52 || key == 54) {
            this.changeTab(key, 5);
            this.util.resetInput();
        }
    }

    final void paint(Graphics g) {
        this.paintSelector(g, PieceBoard.selectedIndex, 0);
    }
}
