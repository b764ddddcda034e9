package net.dalbetix.ns;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Traffic of one type from the left node of a link to its right node.
 */
public class LinkTraffic extends NSObject
  implements NSAggregate
{
  protected NSLink link;
  protected NSNode left;
  protected NSNode right;
  protected String type = "";
  protected final Hashtable attributes = new Hashtable();


  public void setLink(NSLink link)
  { this.link = link; }

  public void setLeft(NSNode left)
  { this.left = left; }

  public void setRight(NSNode right)
  { this.right = right; }

  public String getType()
  { return type; }

  public void setType(String type)
  { this.type = type; }

  /** The traffic generator's NS attributes, such as "packetSize_". */
  public Map getAttributes()
  { return attributes; }


  public boolean concerns(NSObject nso)
  { return nso == link || nso == left || nso == right; }

  public List flatten()
  { return NSAgent.traffic(name.toString(), type, attributes, left, right); }
}
