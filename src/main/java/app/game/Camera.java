/*
 * Keeps a scroll position that trails an actor: follow sets the target and turns tracking on, and
 * each update recentres on the target's first two positions plus the byte offsets unless locked.
 */
package app.game;

public class Camera {
    public boolean tracking;
    public boolean settled;
    public boolean locked;
    public int timer;
    public byte offsetX;
    public byte offsetY;
    public Actor target;
    int x;
    int y;

    public void follow(Actor actor) {
        this.target = actor;
        this.tracking = true;
    }

    final void update(GameState state) {
        if (this.tracking && this.target != null && !this.locked) {
            this.center(state, this.target.positions[0] + this.offsetX, this.target.positions[1] + this.offsetY);
        }
    }

    /**
     * Clamps to between 0 and the extent in state.metrics[8]/[9] less the screen; px 100 on a
     * 240-wide screen gives -20, kept as 0.
     */
    final void center(GameState state, int px, int py) {
        this.x = Math.max(0, Math.min(px - GameCanvas.screenWidth / 2, state.metrics[8] - GameCanvas.screenWidth));
        this.y = Math.max(0, Math.min(py - GameCanvas.screenHeight / 2, state.metrics[9] - GameCanvas.screenHeight));
    }
}
