// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {
    Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        // Unlike M3G, sizes above maxTextureDimension pass; only powers of two are checked.
        if (!powerOfTwo(image.getWidth()) || !powerOfTwo(image.getHeight())) {
            throw new IllegalArgumentException("image size is not a power of two: "
                    + image.getWidth() + "x" + image.getHeight());
        }
        this.image = image;
    }

    private static boolean powerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        refs.addElement(image);
    }
}
