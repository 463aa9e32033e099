// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    Vector children = new Vector();

    public Group() {
    }

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException("child is null");
        }
        if (child instanceof World) {
            throw new IllegalArgumentException("child is a World");
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is this Group or one of its ancestors");
            }
        }
        // This stub always appends, so getChild order follows insertion order, whereas the M3G
        // specification leaves the insertion position undefined.
        children.addElement(child);
        child.parent = this;
    }

    /** A node that is not a child of this Group (or null) is silently ignored. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        if (index < 0 || index >= children.size()) {
            throw new IndexOutOfBoundsException("index " + index);
        }
        return (Node) children.elementAt(index);
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        for (int i = 0; i < children.size(); i++) {
            refs.addElement(children.elementAt(i));
        }
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        Vector src = children;
        children = new Vector();
        for (int i = 0; i < src.size(); i++) {
            addChild((Node) ((Node) src.elementAt(i)).duplicate());
        }
    }
}
