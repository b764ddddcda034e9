/*
 * Converts virtual-topology rows fetched as Hashtables into NS model objects. invertVector groups
 * rows by vname or name. instantiateTopologyNodes builds NSNode objects and fills hostToNode,
 * which instantiateLink and instantiateLan then use to attach each interface to its node and IP,
 * so nodes must be built before links. instantiateLanLinks turns each grouped entry into an NSLink
 * for two members or an NSLan otherwise, and main prints DBState's NS text for a fetched topology.
 */
package net.dalbetix.netlab.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.dalbetix.netlab.client.dalbetix.DalbetixExperimentProxy;
import net.dalbetix.ns.DBState;
import net.dalbetix.ns.NSInterface;
import net.dalbetix.ns.NSLan;
import net.dalbetix.ns.NSLanLink;
import net.dalbetix.ns.NSLink;
import net.dalbetix.ns.NSNode;
import net.dalbetix.ns.NSVType;
import net.dalbetix.ns.UniqueName;

public class SyncExperimentController
{
    /**
     * Keys each row by vname, else name, and drops rows with neither. A key seen once maps to the
     * row itself and a repeated key to a Vector of its rows in input order: three rows named link0
     * give a three-element Vector, while a single row stays a bare Hashtable.
     */
    public Hashtable invertVector(Vector properties)
    {
	// Use a Hashtable for random access
	Hashtable table = new Hashtable();
	for ( int i = 0, n = properties.size(); i < n; i++ ) {
	    Hashtable property = (Hashtable) properties.elementAt(i);
	    Object key = property.get("vname");
	    if ( key == null ) {
		key = property.get("name");
	    }
	    if ( key != null ) {
		Object value = table.get(key);
		if ( value != null ) {
		    Vector vector;
		    if ( value instanceof Vector ) {
			vector = (Vector)value;
		    } else {
			// The second row for a key turns the stored single row into a Vector holding both.
			vector = new Vector();
			vector.addElement(value);
			table.put(key, vector);
		    }
		    vector.addElement(property);
		} else {
		    // First entry for this key
		    table.put(key, property);
		}
	    }
	}

	return table;
    }

    /**
     * Builds one NSVType per entry, keyed by its name string; members is a whitespace-separated
     * list added token by token.
     */
    public Hashtable instantiateVTypes(Hashtable vtypes)
    {
	Hashtable byName = new Hashtable();
	for ( Enumeration e = vtypes.elements(); e.hasMoreElements(); ) {
	    Hashtable topoVType = (Hashtable) e.nextElement();
	    String name = (String) topoVType.get("name");

	    NSVType vtype = new NSVType();
	    vtype.setName(new UniqueName(name));
	    vtype.setWeight((Double)topoVType.get("weight"));

	    for ( StringTokenizer st =
		      new StringTokenizer((String)topoVType.get("members"));
		  st.hasMoreTokens(); ) {
		vtype.addMember(st.nextToken());
	    }

	    byName.put(name, vtype);
	}

	return byName;
    }

    public Hashtable instantiateTopologyNodes(Hashtable topoNodes,
					      Hashtable hostToNode)
    {
	Hashtable byName = new Hashtable();
	for ( Enumeration e = topoNodes.elements(); e.hasMoreElements(); ) {
	    Hashtable topoNode = (Hashtable) e.nextElement();
	    String nodeName = (String) topoNode.get("vname");

	    // Create the node.
	    NSNode node = new NSNode();
	    node.setName(new UniqueName(nodeName));
	    node.setOS((String) topoNode.get("osname"));
	    node.setStartup((String) topoNode.get("startupcmd"));
	    node.setHardware((String) topoNode.get("type"));

	    byName.put(node.getName(), node);

	    for ( StringTokenizer st =
                      new StringTokenizer((String)topoNode.get("ips"), " :");
		  st.hasMoreTokens(); ) {
		String lanMember = st.nextToken();
		// Each member token must be followed by its IP token, or nextToken throws.
		String ip = st.nextToken();

		hostToNode.put(nodeName + ':' + lanMember,
			       new Object [] {node, ip});
	    }
	}

	return byName;
    }

    public NSInterface instantiateTopologyInterface(Hashtable topoMember)
    {
	NSInterface nsi = new NSInterface();

	nsi.setBandwidth((Integer)topoMember.get("bandwidth"));
	// Delay is truncated to a whole latency, so 2.9 becomes 2.
	nsi.setLatency((int)((Double)topoMember.get("delay")).doubleValue());
	nsi.setLossRate((Double)topoMember.get("lossrate"));

	return nsi;
    }

    /**
     * Builds a point-to-point link from the first two rows, whose member values must be
     * node:member keys already in hostToNode; the name and queue discipline come from the first
     * member only.
     */
    public NSLink instantiateLink(Hashtable topoNodes,
				  Hashtable hostToNode,
				  Vector topoLink)
    {
	Hashtable topoMember1 = (Hashtable) topoLink.elementAt(0);
	Hashtable topoMember2 = (Hashtable) topoLink.elementAt(1);

	NSInterface nsi1 = instantiateTopologyInterface(topoMember1);
	NSInterface nsi2 = instantiateTopologyInterface(topoMember2);

	// Obtain the NSNode.
	Object [] nodeAndIP =
	    (Object []) hostToNode.get(topoMember1.get("member"));
	nsi1.setNSObject((NSNode)nodeAndIP[0]);
	nsi1.setIPv4Address((String)nodeAndIP[1]);

	nodeAndIP = (Object []) hostToNode.get(topoMember2.get("member"));
	nsi2.setNSObject((NSNode)nodeAndIP[0]);
	nsi2.setIPv4Address((String)nodeAndIP[1]);

	NSLink nsl = new NSLink();
	nsl.setName(new UniqueName((String)topoMember1.get("vname")));
	nsl.addMember(nsi1).addMember(nsi2);

	// Queue flags are checked in the order droptail, gentle, red; gentle maps to GRED, and a row
	// with none set throws InternalError.
	if ( ((Integer)topoMember1.get("q_droptail")).intValue() == 1 ) {
	    nsl.setQueueing("DropTail");
	} else if ( ((Integer)topoMember1.get("q_gentle")).intValue() == 1 ) {
	    nsl.setQueueing("GRED");
	} else if ( ((Integer)topoMember1.get("q_red")).intValue() == 1 ) {
	    nsl.setQueueing("RED");
	} else {
	    throw new InternalError();
	}

	return nsl;
    }

    /**
     * Builds a LAN named after the first row's vname, with one interface per row in vector order.
     */
    public NSLan instantiateLan(Hashtable hostToNode, Vector topoLink)
    {
	NSLan nsl = new NSLan();
	nsl.setName(new UniqueName
		    ((String)((Hashtable)topoLink.elementAt(0))
		     .get("vname")));

	for ( int i = 0, n = topoLink.size(); i < n; i++ ) {
	    Hashtable topoMember = (Hashtable)topoLink.elementAt(i);

	    NSInterface nsi = instantiateTopologyInterface(topoMember);

	    // Obtain the NSNode.
	    Object [] nodeAndIP =
		(Object []) hostToNode.get(topoMember.get("member"));
	    nsi.setNSObject((NSNode)(nodeAndIP[0]));
	    nsi.setIPv4Address((String)nodeAndIP[1]);
	    
	    nsl.addMember(nsi);
	}

	return nsl;
    }

    public NSLanLink instantiateLanLink(Hashtable topoNodes,
					Hashtable hostToNode,
					Vector topoLink)
    {
	// Exactly two members make a link; one member, or three or more, make a LAN.
	if ( topoLink.size() == 2 ) {
	    return instantiateLink(topoNodes, hostToNode, topoLink);
	} else {
	    return instantiateLan(hostToNode, topoLink);
	}
    }

    public Vector instantiateLanLinks(Hashtable topoNodes,
				      Hashtable hostToNode,
				      Hashtable topoLinks)
    {
	Vector vector = new Vector();

	for ( Enumeration e = topoLinks.elements(); e.hasMoreElements(); ) {
	    Object value = e.nextElement();
	    // invertVector leaves the row of a one-member LAN bare.
	    Vector topoLink = value instanceof Vector ? (Vector) value
		: new Vector(java.util.Collections.singletonList(value));

	    vector.addElement
		(instantiateLanLink(topoNodes, hostToNode, topoLink));
	}

	return vector;
    }

    public String toString()
    {
	return "SyncExperimentController[]";
    }

    /**
     * Fetches one fixed experiment's virtual topology using stored preferences and no progress
     * observer, then prints DBState's NS text for it.
     */
    public static void main(String args [])
        throws Throwable
    {
	NetlabPreferences prefs = new NetlabPreferences();
	prefs.load();

	DalbetixExperimentProxy xmlrpc =
	    new DalbetixExperimentProxy(prefs, null);
	Hashtable virtual = xmlrpc.virtual_topology("pces", "singlets");

	DBState state = new DBState();
	state.fromVirtualTopology(virtual);
    
	System.out.println(state.toNSString());
    }
}
