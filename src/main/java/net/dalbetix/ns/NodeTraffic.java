package net.dalbetix.ns;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Traffic of one type from a node to each other member node.
 */
public class NodeTraffic extends NSObject
  implements NSAggregate
{
  protected NSNode node;
  protected Vector members = new Vector();
  protected String type = "";
  protected final Hashtable attributes = new Hashtable();


  public NSNode getNode()
  { return node; }

  public void setNode(NSNode node)
  { this.node = node; }

  /** The member NSNodes, the sending node among them. */
  public List getMembers()
  { return members; }

  public void setMembers(List members)
  { this.members = new Vector(members); }

  public String getType()
  { return type; }

  public void setType(String type)
  { this.type = type; }

  /** The traffic generator's NS attributes, such as "packetSize_". */
  public Map getAttributes()
  { return attributes; }


  public boolean concerns(NSObject nso)
  { return nso == node || members.contains(nso); }

  /** One generator per receiving member, named name, or name_member when there are several. */
  public List flatten()
  {
    Vector agents = new Vector();
    Vector receivers = new Vector(members);

    receivers.remove(node);
    for (int i = 0; i < receivers.size(); i++) {
      NSNode receiver = (NSNode) receivers.get(i);
      String base = receivers.size() == 1 ? name.toString() : name + "_" + receiver.getName();
      agents.addAll(NSAgent.traffic(base, type, attributes, node, receiver));
    }
    return agents;
  }
}
