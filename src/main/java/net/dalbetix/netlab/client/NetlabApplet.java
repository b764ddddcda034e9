package net.dalbetix.netlab.client;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.util.Hashtable;

/**
 * Starts the client inside a web page. Its pool holds "applet", so that the node properties
 * panels download the test-bed's node types.
 */
public class NetlabApplet extends Applet
{
    public void init()
    {
	Hashtable pool = new Hashtable();
	pool.put("applet", this);

	setLayout(new BorderLayout());
	add(new NetlabClient(pool), BorderLayout.CENTER);
    }
}
