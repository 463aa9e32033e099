// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

/** Only holds the data the Loader reads. */
public class VertexArray extends Object3D {
    int vertexCount, componentCount, componentSize;
    short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("bad vertex array size");
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }
}
