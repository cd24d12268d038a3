package app.game;

public class Overlay {
    public boolean dirty;

    public void refresh() {
        this.dirty = true;
    }
}
