package app.game;

public class Camera {
    public boolean tracking;
    public boolean settled;
    public boolean locked;
    public int timer;
    public byte offsetX;
    public byte offsetY;
    public Actor target;

    public void follow(Actor actor) {
        this.target = actor;
        this.tracking = true;
    }
}
