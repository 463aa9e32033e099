// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
    int userID;

    Object3D() {
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** Depth-first search of this object and everything it references, this object first. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Vector refs = new Vector();
        addReferences(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D o = (Object3D) refs.elementAt(i);
            Object3D found = o == null ? null : o.find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public final Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
        copy.duplicated(this);
        return copy;
    }

    /** No animation tracks are supported, so nothing ever changes; 0 = valid forever. */
    public int animate(int worldTime) {
        return 0;
    }

    /** Adds the objects this one references directly (nulls are allowed). */
    void addReferences(Vector refs) {
    }

    /** Called on the fresh shallow copy made by duplicate() to unshare what must not be shared. */
    void duplicated(Object3D original) {
    }
}
