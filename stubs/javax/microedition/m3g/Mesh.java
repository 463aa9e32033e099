// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    Mesh() {
    }

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        init(vertices, submeshes, appearances);
    }

    void init(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes == null) {
            throw new NullPointerException();
        }
        if (submeshes.length == 0 || (appearances != null && appearances.length < submeshes.length)) {
            throw new IllegalArgumentException("bad submesh or appearance count");
        }
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException("submesh " + i + " is null");
            }
        }
        this.vertices = vertices;
        this.submeshes = (IndexBuffer[]) submeshes.clone();
        this.appearances = new Appearance[submeshes.length];
        if (appearances != null) {
            System.arraycopy(appearances, 0, this.appearances, 0, submeshes.length);
        }
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        refs.addElement(vertices);
        for (int i = 0; i < submeshes.length; i++) {
            refs.addElement(submeshes[i]);
            refs.addElement(appearances[i]);
        }
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        appearances = (Appearance[]) appearances.clone();
    }
}
