package net.dalbetix.netlab.client.dalbetix;

import java.util.Hashtable;

import net.dalbetix.netlab.client.NetlabPreferences;
import net.dalbetix.netlab.client.ProgressController;

/**
 * The test-bed's experiment methods ("experiment.*").
 */
public class DalbetixExperimentProxy extends DalbetixProxy
{
    /**
     * The virtual topology of experiment eid in project pid, as DBState.fromVirtualTopology reads
     * it.
     */
    public Hashtable virtual_topology(String pid, String eid)
	throws Exception
    {
	Hashtable args = new Hashtable();
	args.put("pid", pid);
	args.put("eid", eid);
	return (Hashtable) execute("experiment.virtual_topology", args);
    }

    public DalbetixExperimentProxy(NetlabPreferences nbp, ProgressController progress)
    {
	super(nbp, progress);
    }
}
