// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

/**
 * Unlike the M3G Transformable, which also has scale, getScale, getTranslation and getTransform,
 * this stub offers no way to multiply the scale or to read the translation, scale or general
 * matrix back on their own; they show up only through getCompositeTransform.
 */
public abstract class Transformable extends Object3D {
    float[] t = {0, 0, 0};
    float[] s = {1, 1, 1};
    float[] q = {0, 0, 0, 1}; // orientation as a unit quaternion (x, y, z, w)
    Transform m = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        t[0] = tx;
        t[1] = ty;
        t[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        t[0] += tx;
        t[1] += ty;
        t[2] += tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        q = Transform.quat(angle, ax, ay, az);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        q = Transform.qmul(Transform.quat(angle, ax, ay, az), q);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        q = Transform.qmul(q, Transform.quat(angle, ax, ay, az));
    }

    /** Writes angle (degrees, 0..180) and unit axis; identity gives angle 0 and axis (0, 0, 1). */
    public void getOrientation(float[] angleAxis) {
        if (angleAxis.length < 4) {
            throw new IllegalArgumentException("angleAxis.length < 4");
        }
        float sign = q[3] < 0 ? -1 : 1;
        double x = sign * q[0], y = sign * q[1], z = sign * q[2], w = sign * q[3];
        double sn = Math.sqrt(x * x + y * y + z * z);
        if (sn < 1e-7) {
            angleAxis[0] = 0;
            angleAxis[1] = 0;
            angleAxis[2] = 0;
            angleAxis[3] = 1;
            return;
        }
        angleAxis[0] = (float) Math.toDegrees(2 * Math.atan2(sn, w));
        angleAxis[1] = (float) (x / sn);
        angleAxis[2] = (float) (y / sn);
        angleAxis[3] = (float) (z / sn);
    }

    public void setScale(float sx, float sy, float sz) {
        s[0] = sx;
        s[1] = sy;
        s[2] = sz;
    }

    /** Sets the general 4x4 component M (null = identity). */
    public void setTransform(Transform transform) {
        if (transform == null) {
            m.setIdentity();
            return;
        }
        float[] a = transform.m;
        if (this instanceof Node && (a[12] != 0 || a[13] != 0 || a[14] != 0 || a[15] != 1)) {
            throw new IllegalArgumentException("bottom row of a Node transform must be (0 0 0 1)");
        }
        m.set(transform);
    }

    /** C = T * R * S * M */
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(t[0], t[1], t[2]);
        transform.postRotateQuat(q);
        transform.postScale(s[0], s[1], s[2]);
        transform.postMultiply(m);
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        t = (float[]) t.clone();
        s = (float[]) s.clone();
        q = (float[]) q.clone();
        Transform copy = new Transform();
        copy.set(m);
        m = copy;
    }
}
