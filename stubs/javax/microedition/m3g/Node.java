// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;

    Node() {
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /** transform = inverse(world(target)) * world(this); false if the two share no root. */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        if (root() != target.root()) {
            return false;
        }
        Transform result = target.toRoot();
        result.invert();
        result.postMultiply(toRoot());
        transform.set(result);
        return true;
    }

    Node root() {
        Node n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    /** composite(root-most ancestor) * ... * composite(this) */
    Transform toRoot() {
        Transform w = new Transform();
        Transform c = new Transform();
        for (Node n = this; n != null; n = n.parent) {
            n.getCompositeTransform(c);
            c.postMultiply(w);
            w.set(c);
        }
        return w;
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        parent = null;
    }
}
