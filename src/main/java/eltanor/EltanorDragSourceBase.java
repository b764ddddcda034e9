package eltanor;

/**
 * Drag source that moves the dragged component itself.
 */
public class EltanorDragSourceBase implements EltanorDragSource {
    public Object dragStart (Eltanor eltanor, Object component) {
        return component;
    }
}
