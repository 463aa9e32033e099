// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    public static final int OMNI = 130;
    public static final int SPOT = 131;

    int mode = DIRECTIONAL;
    float intensity = 1;
    int color = 0xFFFFFF;
    float[] attenuation = {1, 0, 0};
    float spotAngle = 45, spotExponent = 0;

    public Light() {
    }

    public void setMode(int mode) {
        if (mode < AMBIENT || mode > SPOT) {
            throw new IllegalArgumentException("mode " + mode);
        }
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setColor(int RGB) {
        color = RGB & 0xFFFFFF;
    }

    public void setAttenuation(float constant, float linear, float quadratic) {
        if (constant < 0 || linear < 0 || quadratic < 0 || (constant == 0 && linear == 0 && quadratic == 0)) {
            throw new IllegalArgumentException("invalid attenuation");
        }
        attenuation = new float[] {constant, linear, quadratic};
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        attenuation = (float[]) attenuation.clone();
    }
}
