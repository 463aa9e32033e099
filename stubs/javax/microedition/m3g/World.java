// Stand-in for the phone's JSR-184 (M3G) engine: scene graph only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException("camera is null");
        }
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        refs.addElement(activeCamera);
        refs.addElement(background);
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        // An active camera inside the original world becomes its duplicate; an outside one is shared.
        Node copy = counterpart((Group) original, this, activeCamera);
        if (copy != null) {
            activeCamera = (Camera) copy;
        }
    }

    private static Node counterpart(Group original, Group copy, Node target) {
        for (int i = 0; target != null && i < original.getChildCount(); i++) {
            Node child = original.getChild(i);
            if (child == target) {
                return copy.getChild(i);
            }
            if (child instanceof Group) {
                Node found = counterpart((Group) child, (Group) copy.getChild(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
