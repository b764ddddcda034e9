package net.dalbetix.netlab.client.dalbetix;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;

import net.dalbetix.netlab.client.NetlabPreferences;
import net.dalbetix.netlab.client.ProgressController;
import net.dalbetix.netlab.client.ProgressHalter;

/**
 * Calls the test-bed server's XML-RPC methods at http://host/path of the preferences. Each method
 * takes one struct of named arguments. The progress controller, when there is one, shows the
 * call and may halt it: the waiting caller is then interrupted and the call's answer dropped.
 */
class DalbetixProxy implements ProgressHalter
{
    protected final NetlabPreferences nbp;
    protected final ProgressController progress;

    private Thread caller;

    protected Object execute(final String method, Hashtable args)
	throws Exception
    {
	URL url = new URL("http://" + nbp.getDalbetixHost() + nbp.getDalbetixPath());
	final XmlRpcClient client = new XmlRpcClient(url);
	final Vector params = new Vector();
	params.addElement(args);
	final Object outcome [] = new Object[1];

	caller = Thread.currentThread();
	if ( progress != null ) {
	    progress.setProgressHalter(url, this);
	    progress.setStage(url, "Waiting for " + method);
	}
	Thread call = new Thread("XML-RPC " + method) {
		public void run() {
		    try {
			outcome[0] = client.execute(method, params);
		    } catch ( Throwable t ) {
			outcome[0] = t;
		    }
		}
	    };
	call.setDaemon(true);
	call.start();
	// haltProgress interrupts this wait.
	call.join();

	if ( outcome[0] instanceof Exception ) {
	    throw (Exception) outcome[0];
	} else if ( outcome[0] instanceof Error ) {
	    throw (Error) outcome[0];
	}
	if ( progress != null ) {
	    progress.stop();
	}
	return outcome[0];
    }

    public void haltProgress()
    {
	if ( caller != null ) {
	    caller.interrupt();
	}
    }

    DalbetixProxy(NetlabPreferences nbp, ProgressController progress)
    {
	this.nbp = nbp;
	this.progress = progress;
    }
}
