// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

public class Camera extends Node {
    static final int GENERIC = 48, PARALLEL = 49, PERSPECTIVE = 50;

    int projectionType = GENERIC;
    float[] params = new float[4]; // fovy (or height), aspect, near, far
    float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}; // GENERIC projection

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (aspectRatio <= 0 || near <= 0 || far <= 0 || near == far || fovy <= 0 || fovy >= 180) {
            throw new IllegalArgumentException("invalid perspective parameters");
        }
        projectionType = PERSPECTIVE;
        params = new float[] {fovy, aspectRatio, near, far};
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        params = (float[]) params.clone();
        matrix = (float[]) matrix.clone();
    }
}
