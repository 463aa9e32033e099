// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

/** Only holds the data the Loader reads. */
public class VertexBuffer extends Object3D {
    int defaultColor = 0xFFFFFFFF;
    VertexArray positions, normals, colors;
    float[] positionBias = new float[3];
    float positionScale = 1;
    VertexArray[] texCoords = new VertexArray[0];
    float[][] texCoordBias = new float[0][];
    float[] texCoordScale = new float[0];

    public VertexBuffer() {
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        refs.addElement(positions);
        refs.addElement(normals);
        refs.addElement(colors);
        for (int i = 0; i < texCoords.length; i++) {
            refs.addElement(texCoords[i]);
        }
    }
}
