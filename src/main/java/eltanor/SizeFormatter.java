package eltanor;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * Formats sizes with a multiple (k, M, G, T: powers of 1000) and a unit, e.g. 1500 as "1.5kbps";
 * reads "1.5kbps", "1.5k" and "1500" back. A prefix, when given, is written before the number
 * and may be typed or left out.
 */
public class SizeFormatter extends NumberFormatter {
    private static final String MULTIPLES = "kMGT";
    protected final String prefix;
    protected final String unit;

    public SizeFormatter (String pPrefix, String pUnit) {
        prefix = pPrefix == null ? "" : pPrefix;
        unit = pUnit == null ? "" : pUnit;
    }
    protected BigDecimal parse (String pText) throws ParseException {
        String s = pText;
        if (prefix.length() > 0 && s.startsWith(prefix)) s = s.substring(prefix.length());
        if (unit.length() > 0 && s.toLowerCase().endsWith(unit.toLowerCase())) s = s.substring(0, s.length() - unit.length());
        s = s.trim();
        int m = s.length() == 0 ? -1 : MULTIPLES.toLowerCase().indexOf(Character.toLowerCase(s.charAt(s.length() - 1)));
        if (m != -1) s = s.substring(0, s.length() - 1).trim();
        BigDecimal b = super.parse(s);
        return m == -1 ? b : b.scaleByPowerOfTen(3 * (m + 1));
    }
    protected String format (Number pNumber) {
        double d = pNumber.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) return pNumber.toString();
        BigDecimal b = pNumber instanceof Double || pNumber instanceof Float ? BigDecimal.valueOf(d) : new BigDecimal(pNumber.toString());
        int m = -1;
        while (m + 1 < MULTIPLES.length() && Math.abs(d) >= Math.pow(1000, m + 2)) m++;
        if (m != -1) b = b.scaleByPowerOfTen(-3 * (m + 1));
        String r = prefix + b.stripTrailingZeros().toPlainString();
        if (m != -1) r += MULTIPLES.charAt(m);
        return r + unit;
    }
    public String toString () {
        return "SizeFormatter[" +
            super.toString() +
            "; prefix=" + prefix +
            "; unit=" + unit +
            "]";
    }
}
