// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

public class Background extends Object3D {
    boolean colorClearEnabled = true;
    int color = 0x00000000;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }
}
