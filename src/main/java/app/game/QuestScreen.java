/*
 * Quest list tab of a PieceBoard menu: lists started quests, lets focus move from the tab row into
 * the list, and offers the active quest for acceptance when it has not been started. A quest
 * counts as started when its first byte is above 0. rows holds the list position, which counts
 * only started quests, not the quest index.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class QuestScreen extends PieceBoard {

    public QuestScreen(GameState state) {
        super(state);
        for (int i = 0; i < state.quests.length; i++) {
            // Puts the cursor on the active quest if it is already started; otherwise rows is left
            // untouched.
            if (state.quests[i][0] > 0 && i == state.activeQuest) {
                this.rows = (short) this.listed(i);
            }
        }
    }

    /**
     * Counts started quests before index quest, which is its position in the shown list; states 1,
     * 0, 2 give listed(2) = 1.
     */
    private int listed(int quest) {
        int index = 0;
        for (int i = 0; i < quest; i++) {
            if (this.state.quests[i][0] > 0) {
                index++;
            }
        }
        return index;
    }

    /**
     * An unstarted active quest is offered only while activeSlot is -1.
     */
    private boolean offered() {
        return this.state.activeSlot == -1 && this.state.quests[this.state.activeQuest][0] == 0;
    }

    private int count() {
        return this.listed(this.state.quests.length);
    }

    final void tick(int key) {
        switch (key) {
            case -7:
                // Back first returns focus from the list to the tabs; only a press with focus on
                // the tabs closes the screen.
                if (PieceBoard.focusIndex == 1) {
                    PieceBoard.focusIndex = 0;
                } else {
                    this.state.busy = false;
                    this.reset();
                }
                break;
            case -3:
            case -4:
            case 52:
            case 54:
                if (PieceBoard.focusIndex == 0) {
                    // Tabs change only while focus is on the tab row.
                    this.changeTab(key, 5);
                }
                break;
            case -1:
            case -2:
            case 50:
            case 56:
                // Down from the tab row enters the list and up there does nothing; inside the
                // list, moves run among started quests and are ignored when there are none.
                if (PieceBoard.focusIndex == 0 && (key == -2 || key == 56)) {
                    PieceBoard.focusIndex = 1;
                } else if (PieceBoard.focusIndex == 1 && this.count() > 0) {
                    this.rows = (short) GameCanvas.moveSelection(this.rows, this.count(), key, 2);
                }
                break;
            case -5:
            case -6:
            case 53:
                if (this.offered()) {
                    // Accepting sets the quest's first byte to 1, so it is listed from then on.
                    this.state.quests[this.state.activeQuest][0] = 1;
                }
                break;
            default:
                // Unhandled keys return before resetInput, leaving the input state as it was.
                return;
        }
        this.canvas.resetInput();
    }

    final void paint(Graphics g) {
        this.paintSelector(g, PieceBoard.selectedIndex, 0);
        byte[][] quests = this.state.quests;
        int shown = 0;
        for (int i = 0; i < quests.length; i++) {
            if (quests[i][0] == 0) {
                continue;
            }
            // Rows are 34 pixels apart from y 40 and indexed by shown, so skipped quests leave no
            // gaps.
            int y = 40 + shown * 34;
            g.setColor(PieceBoard.focusIndex == 1 && shown == this.rows ? 0xD09568 : 0xB08040);
            g.fillRect(12, y, GameCanvas.screenWidth - 24, 30);
            GameCanvas.drawShadowText(GameCanvas.getLine(this.canvas.texts[18], i), 16, y + 2, g, 0x2C1A12, 0xE8D0A0);
            String status = quests[i][0] == 2 ? "Hoàn thành" : "Đang làm";
            // A count/target suffix from bytes 4 and 3 is added only for a started quest whose
            // byte 1 is 2.
            if (quests[i][0] == 1 && quests[i][1] == 2) {
                status = status + " " + quests[i][4] + "/" + quests[i][3];
            }
            GameCanvas.drawShadowText(status, 16, y + 15, g, 0x2C1A12, 0xE8D0A0);
            shown++;
        }
        if (this.offered()) {
            // The offered quest is drawn below the list in the highlight colour.
            int y = 40 + shown * 34;
            g.setColor(0xD09568);
            g.fillRect(12, y, GameCanvas.screenWidth - 24, 30);
            GameCanvas.drawShadowText(GameCanvas.getLine(this.canvas.texts[18], this.state.activeQuest), 16, y + 2, g, 0x2C1A12, 0xE8D0A0);
            GameCanvas.drawShadowText("Nhận nhiệm vụ? (OK)", 16, y + 15, g, 0x2C1A12, 0xE8D0A0);
        } else if (shown == 0) {
            GameCanvas.drawShadowText("Chưa có nhiệm vụ", 16, 40, g, 0x2C1A12, 0xE8D0A0);
        }
    }
}
