/*
 * Checks typed IPv4 text: getObjectValue trims it and accepts it only as four dot-separated groups
 * of one to three digits, each at most 255, while isPartialStringValid lets keystrokes through as
 * long as they are digits and dots within 15 characters. Empty or blank text gives "" rather than
 * null.
 */
package net.dalbetix.netlab.client;

import java.text.FieldPosition;

import eltanor.EltanorAPI;
import eltanor.EltanorEntryException;
import eltanor.EltanorFormatter;

/**
 * An IPv4 address as a dotted quad ("10.1.1.2"), or "" for none.
 */
public class IPv4AddressFormatter implements EltanorFormatter {

    public Object getObjectValue(String text) throws Exception {
        if (text == null || "".equals(text.trim())) {
            return "";
        }
        text = text.trim();
        // The -1 limit keeps trailing empty groups, so "10.1.1." splits into four parts with an
        // empty last one and fails the length check.
        String[] parts = text.split("\\.", -1);
        boolean valid = parts.length == 4;
        for (int i = 0; valid && i < parts.length; i++) {
            // The && chain means parseInt only sees one to three plain digits, so it cannot fail;
            // "256" is refused by the 255 bound.
            valid = parts[i].length() >= 1 && parts[i].length() <= 3 && isDigits(parts[i])
                && Integer.parseInt(parts[i]) <= 255;
        }
        if (!valid) {
            throw new EltanorEntryException("Invalid address",
                                            "\"" + text + "\" is not an IPv4 address such as 10.1.1.2.");
        }
        return text;
    }

    public String stringForObjectValue(EltanorAPI api, Object component, Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Digits and dots only, at most 15 characters.
     */
    public boolean isPartialStringValid(EltanorAPI api, Object component, StringBuffer text,
                                        FieldPosition position) {
        return text.length() <= 15 && isDigits(text.toString().replace(".", ""));
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return "IPv4AddressFormatter[]";
    }

}
