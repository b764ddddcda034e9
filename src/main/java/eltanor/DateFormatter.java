package eltanor;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter implements EltanorFormatter {
	public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat(" MMMMMMMM dd, yyyy");
	public static final SimpleDateFormat DEFAULT_TIME_FORMAT = new SimpleDateFormat("\t hh:mm a ");
	public static final Date UNKNOWN_DATE = new Date(0);
	private static final long MILLIS_PER_DAY = 24l /*hr/day*/ * 60l /*min/hr*/ * 60l /*sec/min*/ * 1000l /*ms/sec*/;
	private final DateFormat df;
	private final DateFormat tf;
	
	/**
	 * Overwritten on every call, so they hold only the last call's values.
	 */
	private final Date current = new Date();
	private final Date today = new Date();
	private final Date yesterday = new Date();
	
	public DateFormatter (DateFormat pDF, DateFormat pTF) {
		df = pDF;
		tf = pTF;
	}
	public DateFormatter () {
		this(DEFAULT_DATE_FORMAT, DEFAULT_TIME_FORMAT);
	}
	public Object getObjectValue (String pText) throws Exception {
		Date d = null;
		// Null or empty text gives null. Other text must parse with df alone, so the relative
		// words printed above are not read back.
		if (pText != null && !"".equals(pText)) {
			d = df.parse(pText);
		}
		return d;
	}
	/**
	 * Formats objects into user-readable text for input into a text field.
	 * The Date parameter is used to calculate
	 * 'Future', 'Today' and 'Yesterday' to be used in place of the date.
	 */
	public String stringForObjectValue (EltanorAPI pAPI, Object pC, Object pObject) {
		String r = null;
		// Identity comparison: only this instance, not any other Date at epoch 0, shows as
		// unknown.
		if (pObject == UNKNOWN_DATE) {
			r = " (unknown)";
		} else if (pObject != null){
			final long now = System.currentTimeMillis();
			final Date d = (Date)pObject;
			//get the current date & time
			current.setTime(now);
			// Truncates to midnight in the time zone of df, the zone the dates are shown in.
			// In UTC, with now = 1,000,000,000, midnight = 950,400,000.
			final long midnight = now - (now + df.getTimeZone().getOffset(now)) % MILLIS_PER_DAY;
			today.setTime(midnight);
			yesterday.setTime(midnight - MILLIS_PER_DAY);
			
			// after is strict and the checks run newest first, so a date exactly at today's
			// boundary shows as Yesterday.
			if (d.after(current)) {
				r = " Future";
			} else if (d.after(today)) {
				r = " Today";
			} else if (d.after(yesterday)) {
				r = " Yesterday";
			} else {
				r = df.format(pObject);
			}
			// The time is appended to the relative words as well as to full dates.
			if (tf != null) r += tf.format(pObject);
		}
		return r;
	}
	/**
	 * Determines whether or not the contents of the field are valid.
	 * This always returns true.
	 */
	public boolean isPartialStringValid (EltanorAPI pAPI, Object pC, StringBuffer pSB, FieldPosition pFP) {
		return true;
	}
	public String toString () {
		return "DateFormatter[" +
			"df=" + df +
			"; tf=" + tf +
			"; current=" + current +
			"; today=" + today +
			"; yesterday=" + yesterday +
			"]";
	}
}
