package eltanor;

import java.text.FieldPosition;

/**
 * Turns text typed into a component into a value and back.
 */
public interface EltanorFormatter {
    /** The value of the text; throws when the text is refused. */
    Object getObjectValue (String text) throws Exception;
    String stringForObjectValue (EltanorAPI api, Object component, Object value);
    boolean isPartialStringValid (EltanorAPI api, Object component, StringBuffer text, FieldPosition position);
}
