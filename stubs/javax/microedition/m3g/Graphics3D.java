// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Binds a target and clears the viewport with the world's background colour; draws nothing else. */
public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int vx, vy, vw, vh; // vw == 0: not set, use the bound Graphics' clip

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport width and height must be positive");
        }
        vx = x;
        vy = y;
        vw = width;
        vh = height;
    }

    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (!(target instanceof Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException("target is not a Graphics or Image2D");
        }
        this.target = target;
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException("world is null");
        }
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        if (world.getActiveCamera() == null) {
            throw new IllegalStateException("world has no active camera");
        }
        Background bg = world.getBackground();
        // An Image2D target and a Background image are both left unused here, while M3G renders
        // into the former and draws the latter.
        if (!(target instanceof Graphics) || (bg != null && !bg.colorClearEnabled)) {
            return;
        }
        Graphics g = (Graphics) target;
        int oldColor = g.getColor();
        g.setColor(bg == null ? 0 : bg.color & 0xFFFFFF);
        if (vw == 0) {
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        } else {
            g.fillRect(vx, vy, vw, vh);
        }
        g.setColor(oldColor);
    }

    public void releaseTarget() {
        target = null;
    }
}
