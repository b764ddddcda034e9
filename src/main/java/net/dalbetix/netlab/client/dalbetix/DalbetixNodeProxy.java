package net.dalbetix.netlab.client.dalbetix;

import java.util.Hashtable;

import eltanor.EltanorKeyValue;

import net.dalbetix.netlab.client.NetlabPreferences;

/**
 * The test-bed's node methods ("node.*"); the preferences come from the client's pool.
 */
public class DalbetixNodeProxy extends DalbetixProxy
{
    /** The node types by type name, each a Hashtable with "osid" and "type". */
    public Hashtable typeinfo()
	throws Exception
    {
	return (Hashtable) execute("node.typeinfo", new Hashtable());
    }

    public DalbetixNodeProxy(EltanorKeyValue tkv, Hashtable pool)
    {
	super((NetlabPreferences) tkv.getKeyValue(pool, "preferences"), null);
    }
}
