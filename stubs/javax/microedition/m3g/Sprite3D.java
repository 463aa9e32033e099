// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public class Sprite3D extends Node {
    boolean scaled;
    Image2D image;
    Appearance appearance;
    int cropX, cropY, cropWidth, cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        cropWidth = image.getWidth();
        cropHeight = image.getHeight();
    }

    /**
     * This stub stores any size, where M3G throws IllegalArgumentException for a width or height
     * above its maximum sprite crop dimension.
     */
    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        refs.addElement(image);
        refs.addElement(appearance);
    }
}
