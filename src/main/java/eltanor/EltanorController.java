package eltanor;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Base of the controllers; holds their marker values.
 */
public class EltanorController {
    /** Stands for "nothing selected". */
    public static final Object NO_SELECTION = new Object() {
        public String toString () {
            return "NO_SELECTION";
        }
    };
    /** Stands for "too many objects to arrange". */
    public static final List TOO_MANY = Collections.unmodifiableList(new Vector());
}
