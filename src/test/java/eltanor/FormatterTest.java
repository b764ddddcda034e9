/*
 * Tests the number, size and date formatters by parsing text with getObjectValue and printing
 * values with stringForObjectValue. A formatter's empty value stands for no input in both
 * directions, and the limits are inclusive. Refused text surfaces as an exception, which is the
 * only outcome refused lets pass.
 */
package eltanor;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class FormatterTest {
    /**
     * Any exception type counts as a refusal.
     */
    private static void refused (EltanorFormatter f, String text) {
        try {
            f.getObjectValue(text);
            fail("accepted " + text);
        } catch (Exception expected) {
        }
    }

    @Test
    public void numbersWithinLimitsAndEmptyValues () throws Exception {
        // The limits 0 and 1 are both accepted, and blank text gives the empty value -1.
        NumberFormatter loss = new NumberFormatter().setMinimum(0).setMaximum(1).setEmpty(new Double(-1));
        assertEquals(new Double(0.5), loss.getObjectValue("0.5"));
        assertEquals(new Double(1), loss.getObjectValue("1"));
        assertEquals(new Double(-1), loss.getObjectValue(" "));
        assertEquals("", loss.stringForObjectValue(null, null, new Double(-1)));
        assertEquals("0.25", loss.stringForObjectValue(null, null, new Double(0.25)));
        refused(loss, "1.5");
        refused(loss, "-0.1");
        refused(loss, "abc");
        // With an Integer empty value, "30" parses to an Integer and "2.5" is refused.
        NumberFormatter timeout = new NumberFormatter().setMinimum(0).setEmpty(new Integer(-1));
        assertEquals(new Integer(30), timeout.getObjectValue("30"));
        refused(timeout, "2.5");
        // With no empty value, whole text gives a Long, a fraction gives a Double and empty text
        // gives null.
        NumberFormatter plain = new NumberFormatter();
        assertEquals(new Long(7), plain.getObjectValue("7"));
        assertEquals(new Double(7.5), plain.getObjectValue("7.5"));
        assertNull(plain.getObjectValue(""));
    }

    @Test
    public void sizesWithMultiplesAndUnits () throws Exception {
        // Printing scales to a multiple and appends bps: 100000000 is 100Mbps, 1500 is 1.5kbps,
        // 500 stays 500bps. When parsing, the unit and the multiple are optional. 2T is 2e12,
        // above the 1e12 maximum, and 0 is below 0.1.
        NumberFormatter bw = new SizeFormatter("", "bps").setMinimum(0.1).setMaximum(1e12).setEmpty(new Long(-1));
        assertEquals("100Mbps", bw.stringForObjectValue(null, null, new Long(100000000)));
        assertEquals("1.5kbps", bw.stringForObjectValue(null, null, new Long(1500)));
        assertEquals("500bps", bw.stringForObjectValue(null, null, new Long(500)));
        assertEquals("", bw.stringForObjectValue(null, null, new Long(-1)));
        assertEquals(new Long(100000000), bw.getObjectValue("100Mbps"));
        assertEquals(new Long(100000000), bw.getObjectValue("100M"));
        assertEquals(new Long(1500), bw.getObjectValue("1.5k"));
        assertEquals(new Long(64), bw.getObjectValue("64"));
        assertEquals(new Long(-1), bw.getObjectValue(""));
        refused(bw, "2T");
        refused(bw, "0");
        refused(bw, "fast");
    }

    @Test
    public void relativeDates () {
        // Day boundaries follow the GMT+05:30 zone of the pattern. Midnight itself already reads
        // Yesterday and one millisecond later reads Today, while a date three days back falls
        // through to the pattern. The expected strings depend on the current clock.
        SimpleDateFormat df = new SimpleDateFormat(" MMMMMMMM dd, yyyy");
        df.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        DateFormatter f = new DateFormatter(df, null);
        // Days begin at midnight where the dates are shown.
        Calendar local = Calendar.getInstance(df.getTimeZone());
        local.set(Calendar.HOUR_OF_DAY, 0);
        local.set(Calendar.MINUTE, 0);
        local.set(Calendar.SECOND, 0);
        local.set(Calendar.MILLISECOND, 0);
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis(), midnight = local.getTimeInMillis();
        assertEquals(" Future", f.stringForObjectValue(null, null, new Date(now + day)));
        assertEquals(" Today", f.stringForObjectValue(null, null, new Date(midnight + 1)));
        assertEquals(" Yesterday", f.stringForObjectValue(null, null, new Date(midnight)));
        Date old = new Date(midnight - 3 * day);
        assertEquals(df.format(old), f.stringForObjectValue(null, null, old));
        assertEquals(" (unknown)", f.stringForObjectValue(null, null, DateFormatter.UNKNOWN_DATE));
    }
}
