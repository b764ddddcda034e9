package net.dalbetix.netlab.client.dalbetix;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import net.dalbetix.netlab.client.NetlabPreferences;
import net.dalbetix.netlab.client.ProgressController;

/**
 * The test-bed's own methods ("dalbetix.*").
 */
public class DalbetixDalbetixProxy extends DalbetixProxy
{
    /**
     * The news items dated from since up to until (null: up to now), each a Hashtable with
     * "date" (a Date), "author", "subject" and "msgid".
     */
    public Vector news(Date since, Date until)
	throws Exception
    {
	Hashtable args = new Hashtable();
	args.put("since", since);
	if ( until != null ) {
	    args.put("until", until);
	}
	return (Vector) execute("dalbetix.news", args);
    }

    public DalbetixDalbetixProxy(NetlabPreferences nbp, ProgressController progress)
    {
	super(nbp, progress);
    }
}
