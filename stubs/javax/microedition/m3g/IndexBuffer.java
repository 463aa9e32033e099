// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
    int[] indices = new int[0];

    IndexBuffer() {
    }
}
