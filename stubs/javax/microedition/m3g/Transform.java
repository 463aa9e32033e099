// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

/** A 4x4 matrix, stored row-major: m[row * 4 + col]; m[3], m[7], m[11] hold the translation. */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 16; r += 4) {
            m[r] *= sx;
            m[r + 1] *= sy;
            m[r + 2] *= sz;
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 16; r += 4) {
            m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
        }
    }

    /** this = this * R(angle degrees, counterclockwise about the axis). */
    public void postRotate(float angle, float ax, float ay, float az) {
        postRotateQuat(quat(angle, ax, ay, az));
    }

    /** this = this * transform */
    public void postMultiply(Transform transform) {
        float[] a = (float[]) m.clone();
        float[] b = transform.m;
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                m[r * 4 + c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
            }
        }
    }

    /** General 4x4 inverse (Gauss-Jordan with partial pivoting). */
    public void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            inv[i] = i % 5 == 0 ? 1 : 0;
        }
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) {
                    p = r;
                }
            }
            if (a[p * 4 + c] == 0) {
                throw new ArithmeticException("matrix is not invertible");
            }
            for (int k = 0; k < 4; k++) {
                double x = a[c * 4 + k]; a[c * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = x;
                x = inv[c * 4 + k]; inv[c * 4 + k] = inv[p * 4 + k]; inv[p * 4 + k] = x;
            }
            double d = a[c * 4 + c];
            for (int k = 0; k < 4; k++) {
                a[c * 4 + k] /= d;
                inv[c * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                double f = a[r * 4 + c];
                if (r != c && f != 0) {
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[c * 4 + k];
                        inv[r * 4 + k] -= f * inv[c * 4 + k];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }

    /** v = M * v for each 4-component vector in the array. */
    public void transform(float[] vectorArray) {
        if (vectorArray.length % 4 != 0) {
            throw new IllegalArgumentException("length is not a multiple of 4");
        }
        for (int i = 0; i < vectorArray.length; i += 4) {
            float x = vectorArray[i], y = vectorArray[i + 1], z = vectorArray[i + 2], w = vectorArray[i + 3];
            for (int r = 0; r < 4; r++) {
                vectorArray[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    /** this = this * rotation matrix of the unit quaternion q (x, y, z, w). */
    void postRotateQuat(float[] q) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        Transform r = new Transform();
        r.set(new float[] {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
            0, 0, 0, 1});
        postMultiply(r);
    }

    /** Unit quaternion for a rotation of angle degrees about (ax, ay, az); angle 0 ignores the axis. */
    static float[] quat(float angle, float ax, float ay, float az) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0) {
            return new float[] {0, 0, 0, 1};
        }
        if (len == 0) {
            throw new IllegalArgumentException("rotation axis is zero and angle is not");
        }
        double half = Math.toRadians(angle) / 2;
        double sn = Math.sin(half) / len;
        return new float[] {(float) (ax * sn), (float) (ay * sn), (float) (az * sn), (float) Math.cos(half)};
    }

    /** Quaternion product a * b (rotation b first, then a), renormalized. */
    static float[] qmul(float[] a, float[] b) {
        double x = a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1];
        double y = a[3] * b[1] + a[1] * b[3] + a[2] * b[0] - a[0] * b[2];
        double z = a[3] * b[2] + a[2] * b[3] + a[0] * b[1] - a[1] * b[0];
        double w = a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2];
        double n = Math.sqrt(x * x + y * y + z * z + w * w);
        return new float[] {(float) (x / n), (float) (y / n), (float) (z / n), (float) (w / n)};
    }
}
