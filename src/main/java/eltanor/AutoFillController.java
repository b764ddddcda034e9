/*
 * Completes typed text from the controller's arranged items. insertText reads each item's value at
 * fillKey as a string, takes the first one that prefixMatchesContent accepts, writes it into the
 * target's "text", "alt" and "start" through eltanor, and moves selectedIndex to that item, or to
 * -1 when none matches. addUniqueString grows the content one string at a time through addObject.
 */
package eltanor;

import java.util.Vector;

/**
 * A controller that, given a list of items, automatically fills in a String field.
 */
public class AutoFillController extends ArrayController {
    private String fillKey = "";
    public AutoFillController (final Eltanor parent, Vector contents) {
        super(parent, contents);
    }
    public AutoFillController (final Eltanor parent) {
        super(parent);
    }
    public String fillKey () {
        return fillKey;
    }
    public void setFillKey (String pKey) {
        fillKey = pKey;
    }

    public String prefixMatchesContent (String pKey, String pString) {
        if (pString.startsWith(pKey)) return pString;
        return null;
    }
    /**
     * When the caret is at the end of the text, completes it with the first arranged item it prefixes and selects that item.
     */
    public void insertText (Object pTarget, String pKey, int pCaret) {
        // Completion only runs when the caret is at the end of the typed text.
        if (pKey.length() == pCaret) {
        boolean used = false;
            for (int i = 0, n = arrangedObjects.size(); i < n && !used; i++) {
                Object o = arrangedObjects.get(i);
                String s = tkv.getKeyValue(o, fillKey).toString();
                String suggestion;
                if ((suggestion = prefixMatchesContent(pKey, s)) != null) {
                    // prefixMatchesContent returns its second argument or null, so this identity
                    // check decides whether "alt" gets the item's text or null.
                    if (suggestion != s) {
                        eltanor.setString(pTarget, "alt", s);
                    } else {
                        eltanor.setString(pTarget, "alt", null);
                    }
                    eltanor.setString(pTarget, "text", suggestion);
                    // The caret start moves to the end of the completed text: typing "ap" against
                    // "apple" gives start 5.
                    eltanor.setInteger(pTarget, "start", suggestion.length());
                    if (selection != s) {
                        // Index i is a position in arrangedObjects, which is the list
                        // setSelectedIndex looks up.
                        tkv.setKeyValue(this, "selectedIndex", i);
                    }
                    used = true;
                }
            }
            if (!used) {
                // With no match the index becomes -1, which setSelectedIndex turns into
                // NO_SELECTION.
                tkv.setKeyValue(this, "selectedIndex", -1);
            }
        }
    }
    public void removeText (Object pTarget) {
        tkv.setKeyValue(this, "selectedIndex", -1);
    }
    public void addUniqueString (String pString) {
        // Empty strings and strings already in the content are skipped; addObject then selects the
        // new string because selectsInsertedObjects returns true.
        if (!"".equals(pString) && !contentArray.contains(pString)) {
            addObject(pString);
        }
    }
    public String toString () {
        return "AutoFillController[" +
            super.toString() +
            "]";
    }
}
