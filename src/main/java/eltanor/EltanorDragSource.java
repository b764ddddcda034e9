package eltanor;

/**
 * Decides what a drag on a canvas element moves.
 */
public interface EltanorDragSource {
    /** Returns the component to move, or null for no move. */
    Object dragStart (Eltanor eltanor, Object component);
}
