package net.dalbetix.netlab.client;

import java.io.IOException;

import com.Ostermiller.util.Browser;

/**
 * Opens web pages with the browser command of the preferences (key
 * "com.Ostermiller.util.Browser.open"; none set means the platform's default browsers).
 */
public class BrowserController
{
    /** True until the command is read again from the preferences. */
    private static boolean flushed = true;

    /**
     * Called when the preferences change; the next page opened reads the browser command again.
     */
    public static synchronized void flush()
    {
	flushed = true;
    }

    public static synchronized void displayURL(NetlabClient netlab, String url)
	throws IOException
    {
	if ( flushed ) {
	    Browser.load(netlab.getPreferences());
	    flushed = false;
	}
	Browser.displayURL(url);
    }
}
