package net.dalbetix.ns;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import net.dalbetix.netlab.client.SyncExperimentController;

/**
 * The test-bed's view of an experiment.
 */
public class DBState
{
  /** The test-bed's node types, by type name: Hashtables with "osid" and "type". */
  public static Hashtable NODE_TYPE_INFO;

  protected final NSTopology topology = new NSTopology();


  /**
   * Adds the experiment that experiment.virtual_topology returns: its tables "vtypes", "nodes"
   * and "lans" (links and LANs, one row per member), each a Vector of rows in the formats that
   * SyncExperimentController's instantiate methods read. A missing table counts as empty.
   */
  public void fromVirtualTopology(Hashtable virtual)
  {
    SyncExperimentController sec = new SyncExperimentController();
    Hashtable hostToNode = new Hashtable();

    Hashtable nodes =
      sec.instantiateTopologyNodes(sec.invertVector(table(virtual, "nodes")), hostToNode);
    add(sec.instantiateVTypes(sec.invertVector(table(virtual, "vtypes"))).values());
    add(nodes.values());
    add(sec.instantiateLanLinks(nodes, hostToNode, sec.invertVector(table(virtual, "lans"))));
  }


  protected Vector table(Hashtable virtual, String key)
  {
    Vector rows = (Vector) virtual.get(key);
    return rows == null ? new Vector() : rows;
  }


  protected void add(Collection objects)
  {
    for (Iterator i = objects.iterator(); i.hasNext(); )
      topology.add((NSObject) i.next());
  }


  /** The experiment as an NS script. */
  public String toNSString()
    throws IOException
  {
    return new NSFile().toNSString(topology);
  }
}
