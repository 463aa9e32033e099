// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {
    /**
     * Fixed at two here; real devices report their count as numTextureUnits.
     */
    static final int MAX_TEXTURE_UNITS = 2;

    CompositingMode compositingMode;
    Texture2D[] textures = new Texture2D[MAX_TEXTURE_UNITS];

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        refs.addElement(compositingMode);
        for (int i = 0; i < textures.length; i++) {
            refs.addElement(textures[i]);
        }
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        textures = (Texture2D[]) textures.clone();
    }
}
