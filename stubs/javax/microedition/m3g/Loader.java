// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads uncompressed JSR-184 files. Parsed object types: 0 Header, 3 Appearance, 5 Camera,
 * 6 CompositingMode, 9 Group, 11 TriangleStripArray, 12 Light, 14 Mesh, 20 VertexArray,
 * 21 VertexBuffer, 22 World; every other type is skipped and loads as null.
 */
public class Loader {
    private static final int[] FILE_ID = {0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private byte[] d;
    private int p, limit;
    private final Vector objects = new Vector();        // index = ObjectIndex; 0 = null, 1 = header
    private final Hashtable referenced = new Hashtable();

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            return new Loader().parse(buf.toByteArray());
        } catch (RuntimeException e) {
            throw new IOException(name + ": invalid M3G data: " + e);
        }
    }

    private Object3D[] parse(byte[] data) throws IOException {
        d = data;
        limit = d.length;
        for (int i = 0; i < FILE_ID.length; i++) {
            if (u8() != FILE_ID[i]) {
                throw new IOException("not a JSR-184 file");
            }
        }
        objects.addElement(null);
        while (p < d.length) {
            int start = p;
            limit = d.length;
            int compression = u8(), total = i32(), uncompressed = i32();
            if (compression != 0) {
                throw new IOException("compressed sections are not supported");
            }
            int checksumAt = start + total - 4;
            if (total < 13 || start + total > d.length || uncompressed != total - 13) {
                throw new IOException("bad section length");
            }
            p = checksumAt;
            if (i32() != adler32(d, start, total - 4)) {
                throw new IOException("section checksum mismatch");
            }
            p = start + 9;
            while (p < checksumAt) {
                limit = checksumAt;
                int type = u8(), length = i32();
                if (length < 0 || p + length > checksumAt) {
                    throw new IOException("bad object length");
                }
                if ((objects.size() == 1) != (type == 0)) {
                    throw new IOException("the header must be the first and only header object");
                }
                limit = p + length;
                Object3D o = readObject(type);
                if (p != limit) {
                    throw new IOException("object of type " + type + " has a wrong length");
                }
                objects.addElement(o);
            }
            p = start + total;
        }
        if (objects.size() < 2) {
            throw new IOException("no header object");
        }
        Vector roots = new Vector();
        for (int i = 2; i < objects.size(); i++) {
            Object o = objects.elementAt(i);
            if (o != null && !referenced.containsKey(o)) {
                roots.addElement(o);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private Object3D readObject(int type) throws IOException {
        switch (type) {
        case 0: {
            int major = u8(), minor = u8();
            if (major != 1 || minor != 0) {
                throw new IOException("unsupported file format version " + major + "." + minor);
            }
            if (bool()) {
                // M3G's Loader follows external references by loading the named files, while this
                // stub rejects any file that has them.
                throw new IOException("external references are not supported");
            }
            int totalFileSize = i32();
            i32(); // ApproximateContentSize
            while (u8() != 0) {
                // AuthoringField: null-terminated UTF-8
            }
            if (totalFileSize != d.length) {
                throw new IOException("TotalFileSize does not match the file");
            }
            return null;
        }
        case 3: {
            Appearance a = new Appearance();
            object3D(a);
            // Layer, fog, polygon mode and material are read and dropped, so the Appearance lacks
            // them, unlike M3G's Loader, which sets all four.
            u8(); // layer
            a.setCompositingMode((CompositingMode) ref());
            ref(); // fog
            ref(); // polygonMode
            ref(); // material
            int n = i32();
            if (n < 0 || n > a.textures.length) {
                throw new IOException("too many textures");
            }
            for (int i = 0; i < n; i++) {
                // Texture2D objects are skipped by this stub, so these slots get null where M3G's
                // Loader would give the loaded textures.
                a.textures[i] = (Texture2D) ref();
            }
            return a;
        }
        case 5: {
            Camera c = new Camera();
            node(c);
            c.projectionType = u8();
            if (c.projectionType == Camera.GENERIC) {
                floats(c.matrix);
            } else if (c.projectionType == Camera.PARALLEL || c.projectionType == Camera.PERSPECTIVE) {
                floats(c.params);
            } else {
                throw new IOException("bad projection type");
            }
            return c;
        }
        case 6: {
            CompositingMode c = new CompositingMode();
            object3D(c);
            // Depth test, the write masks, alpha threshold and depth offset are discarded, so the
            // CompositingMode keeps its defaults for them, unlike M3G.
            bool(); // depthTestEnabled
            bool(); // depthWriteEnabled
            bool(); // colorWriteEnabled
            bool(); // alphaWriteEnabled
            c.setBlending(u8());
            u8();  // alphaThreshold
            f32(); // depthOffsetFactor
            f32(); // depthOffsetUnits
            return c;
        }
        case 9: {
            Group g = new Group();
            group(g);
            return g;
        }
        case 11: {
            int userID = object3D(null);
            int encoding = u8();
            int first = 0;
            int[] indices = null;
            switch (encoding) {
            case 0: first = i32(); break;
            case 1: first = u8(); break;
            case 2: first = u16(); break;
            case 128: case 129: case 130:
                indices = new int[count(encoding == 129 ? 1 : encoding == 130 ? 2 : 4)];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = encoding == 128 ? i32() : encoding == 129 ? u8() : u16();
                }
                break;
            default: throw new IOException("bad index encoding " + encoding);
            }
            int[] lengths = new int[count(4)];
            for (int i = 0; i < lengths.length; i++) {
                lengths[i] = i32();
            }
            TriangleStripArray t = indices == null ? new TriangleStripArray(first, lengths)
                    : new TriangleStripArray(indices, lengths);
            t.userID = userID;
            return t;
        }
        case 12: {
            Light l = new Light();
            node(l);
            l.attenuation = new float[] {f32(), f32(), f32()};
            l.color = u8() << 16 | u8() << 8 | u8();
            l.setMode(u8());
            l.intensity = f32();
            l.spotAngle = f32();
            l.spotExponent = f32();
            return l;
        }
        case 14: {
            Mesh m = new Mesh();
            node(m);
            VertexBuffer vb = (VertexBuffer) ref();
            int n = count(8);
            IndexBuffer[] ib = new IndexBuffer[n];
            Appearance[] ap = new Appearance[n];
            for (int i = 0; i < n; i++) {
                ib[i] = (IndexBuffer) ref();
                ap[i] = (Appearance) ref();
            }
            m.init(vb, ib, ap);
            return m;
        }
        case 20: {
            int userID = object3D(null);
            int size = u8(), components = u8(), encoding = u8(), vertices = u16();
            if (encoding > 1) {
                throw new IOException("bad vertex array encoding " + encoding);
            }
            VertexArray va = new VertexArray(vertices, components, size);
            int[] previous = new int[components];
            for (int i = 0; i < va.values.length; i++) {
                int c = i % components;
                int v = size == 1 ? (byte) u8() : (short) u16();
                if (encoding == 1) { // delta from the previous vertex, wrapping at the component size
                    v = size == 1 ? (byte) (previous[c] + v) : (short) (previous[c] + v);
                }
                previous[c] = v;
                va.values[i] = (short) v;
            }
            va.userID = userID;
            return va;
        }
        case 21: {
            VertexBuffer vb = new VertexBuffer();
            object3D(vb);
            vb.defaultColor = u8() << 16 | u8() << 8 | u8() | u8() << 24; // ColorRGBA -> ARGB
            vb.positions = (VertexArray) ref();
            floats(vb.positionBias);
            vb.positionScale = f32();
            vb.normals = (VertexArray) ref();
            vb.colors = (VertexArray) ref();
            int n = count(20);
            vb.texCoords = new VertexArray[n];
            vb.texCoordBias = new float[n][3];
            vb.texCoordScale = new float[n];
            for (int i = 0; i < n; i++) {
                vb.texCoords[i] = (VertexArray) ref();
                floats(vb.texCoordBias[i]);
                vb.texCoordScale[i] = f32();
            }
            return vb;
        }
        case 22: {
            World w = new World();
            group(w);
            Camera c = (Camera) ref();
            if (c != null) {
                w.setActiveCamera(c);
            }
            // Background objects are skipped by this stub, so a Background reference loads as null
            // and the World gets no background, while M3G's Loader sets it.
            w.setBackground((Background) ref());
            return w;
        }
        default:
            p = limit; // not supported by this stand-in: skip it, its slot stays null
            return null;
        }
    }

    /** Object3D fields; returns the user ID (also set on o when o is not null). */
    private int object3D(Object3D o) throws IOException {
        int userID = i32();
        for (int i = count(4); i > 0; i--) {
            ref(); // animation tracks are not supported
        }
        for (int i = count(8); i > 0; i--) {
            // User parameters are skipped and not kept here, while M3G's Loader gathers them into
            // the object's user object.
            i32(); // parameter ID
            skip(count(1));
        }
        if (o != null) {
            o.userID = userID;
        }
        return userID;
    }

    private void transformable(Transformable t) throws IOException {
        object3D(t);
        if (bool()) {
            t.setTranslation(f32(), f32(), f32());
            t.setScale(f32(), f32(), f32());
            t.setOrientation(f32(), f32(), f32(), f32());
        }
        if (bool()) {
            Transform m = new Transform();
            floats(m.m);
            t.setTransform(m);
        }
    }

    private void node(Node n) throws IOException {
        transformable(n);
        n.setRenderingEnable(bool());
        // Picking, alpha factor, scope and alignment are read but not applied here, unlike M3G,
        // where the loaded Node keeps them.
        bool(); // enablePicking
        u8();   // alphaFactor
        i32();  // scope
        if (bool()) { // hasAlignment
            u8();  // zTarget
            u8();  // yTarget
            ref(); // zReference
            ref(); // yReference
        }
    }

    private void group(Group g) throws IOException {
        node(g);
        for (int i = count(4); i > 0; i--) {
            g.addChild((Node) ref());
        }
    }

    private Object3D ref() throws IOException {
        int index = i32();
        if (index == 0) {
            return null;
        }
        if (index < 2 || index >= objects.size()) {
            throw new IOException("bad object reference " + index);
        }
        Object3D o = (Object3D) objects.elementAt(index);
        if (o != null) {
            referenced.put(o, o);
        }
        return o;
    }

    /** Reads a UInt32 element count and checks that the remaining object data can hold it. */
    private int count(int bytesEach) throws IOException {
        int n = i32();
        if (n < 0 || (long) n * bytesEach > limit - p) {
            throw new IOException("bad element count " + n);
        }
        return n;
    }

    private void skip(int n) {
        p += n;
    }

    private int u8() throws IOException {
        if (p >= limit) {
            throw new IOException("unexpected end of data");
        }
        return d[p++] & 0xFF;
    }

    private int u16() throws IOException {
        return u8() | u8() << 8;
    }

    private int i32() throws IOException {
        return u8() | u8() << 8 | u8() << 16 | u8() << 24;
    }

    private boolean bool() throws IOException {
        int b = u8();
        if (b > 1) {
            throw new IOException("bad boolean " + b);
        }
        return b == 1;
    }

    private float f32() throws IOException {
        int bits = i32(), exponent = bits & 0x7F800000;
        if (exponent == 0x7F800000 || bits == 0x80000000 || (exponent == 0 && (bits & 0x7FFFFF) != 0)) {
            throw new IOException("disallowed float value");
        }
        return Float.intBitsToFloat(bits);
    }

    private void floats(float[] out) throws IOException {
        for (int i = 0; i < out.length; i++) {
            out[i] = f32();
        }
    }

    static int adler32(byte[] b, int offset, int length) {
        int a = 1, s = 0;
        for (int i = offset; i < offset + length; i++) {
            a = (a + (b[i] & 0xFF)) % 65521;
            s = (s + a) % 65521;
        }
        return s << 16 | a;
    }
}
