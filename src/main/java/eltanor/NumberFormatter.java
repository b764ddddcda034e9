package eltanor;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.ParseException;

/**
 * Formats numbers for text fields, refusing text that is no number or lies outside the
 * minimum and maximum. An empty field stands for the "empty" value, which also sets the
 * type (Integer, Long or Double) of the values returned.
 */
public class NumberFormatter implements EltanorFormatter {
    protected double minimum = Double.NEGATIVE_INFINITY;
    protected double maximum = Double.POSITIVE_INFINITY;
    protected Object empty;

    public NumberFormatter setMinimum (double pMin) {
        minimum = pMin;
        return this;
    }
    public NumberFormatter setMaximum (double pMax) {
        maximum = pMax;
        return this;
    }
    public NumberFormatter setEmpty (Object pEmpty) {
        empty = pEmpty;
        return this;
    }
    public Object getObjectValue (String pText) throws Exception {
        if (pText == null || "".equals(pText.trim())) return empty;
        BigDecimal b = parse(pText.trim());
        double d = b.doubleValue();
        if (d < minimum) throw new ParseException("The value must be at least " + format(Double.valueOf(minimum)) + ".", 0);
        if (d > maximum) throw new ParseException("The value must be at most " + format(Double.valueOf(maximum)) + ".", 0);
        boolean whole = b.signum() == 0 || b.stripTrailingZeros().scale() <= 0;
        if (empty instanceof Double || (empty == null && !whole)) return Double.valueOf(d);
        if (!whole) throw new ParseException("The value must be a whole number.", 0);
        if (empty instanceof Integer) {
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) throw new ParseException("The value is too large.", 0);
            return Integer.valueOf(b.intValue());
        }
        if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) throw new ParseException("The value is too large.", 0);
        return Long.valueOf(b.longValue());
    }
    /**
    * The number in the text (without units).
    */
    protected BigDecimal parse (String pText) throws ParseException {
        try {
            return new BigDecimal(pText);
        } catch (NumberFormatException nfe) {
            throw new ParseException("'" + pText + "' is not a number.", 0);
        }
    }
    /**
    * The text of a number (without units).
    */
    protected String format (Number pNumber) {
        if (pNumber instanceof Double || pNumber instanceof Float) {
            double d = pNumber.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) return pNumber.toString();
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        return pNumber.toString();
    }
    /**
    * The empty value (or null or no number) gives "".
    */
    public String stringForObjectValue (EltanorAPI pAPI, Object pC, Object pValue) {
        if (!(pValue instanceof Number)) return "";
        if (empty instanceof Number && ((Number)empty).doubleValue() == ((Number)pValue).doubleValue()) return "";
        return format((Number)pValue);
    }
    public boolean isPartialStringValid (EltanorAPI pAPI, Object pC, StringBuffer pSB, FieldPosition pFP) {
        return true;
    }
    public String toString () {
        return "NumberFormatter[" +
            "minimum=" + minimum +
            "; maximum=" + maximum +
            "; empty=" + empty +
            "]";
    }
}
