// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

/** Only holds the data the Loader reads (implicit indices are expanded). */
public class TriangleStripArray extends IndexBuffer {
    int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int n = check(stripLengths);
        if (firstIndex < 0 || firstIndex + n > 65536) {
            throw new IllegalArgumentException("index out of range");
        }
        indices = new int[n];
        for (int i = 0; i < n; i++) {
            indices[i] = firstIndex + i;
        }
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int n = check(stripLengths);
        if (indices.length < n) {
            throw new IllegalArgumentException("fewer indices than the strips need");
        }
        this.indices = new int[n];
        for (int i = 0; i < n; i++) {
            if (indices[i] < 0 || indices[i] > 65535) {
                throw new IllegalArgumentException("index out of range");
            }
            this.indices[i] = indices[i];
        }
    }

    private int check(int[] lengths) {
        if (lengths.length == 0) {
            throw new IllegalArgumentException("no strips");
        }
        int n = 0;
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            n += lengths[i];
        }
        stripLengths = (int[]) lengths.clone();
        return n;
    }
}
