package net.dalbetix.ns;

import java.util.Iterator;
import java.util.Vector;

/**
 * What links and LANs share: their member interfaces, tracing and net mask. An empty string leaves
 * a setting out of the NS script; so does a snap length of 0 or less.
 */
public abstract class NSLanLink extends NSObject
{
  protected final Vector members = new Vector();
  protected String tracingType = "";
  protected String tracingFilter = "";
  protected int snapLen = -1;
  protected String netMask = "";


  /** The member NSInterfaces. */
  public Vector getMembers()
  { return members; }

  public NSLanLink addMember(NSInterface member)
  {
    members.add(member);
    return this;
  }

  /** Removes the node's interfaces; true when the node was a member. */
  public boolean removeMember(NSNode node)
  {
    boolean removed = false;
    for (Iterator i = members.iterator(); i.hasNext(); ) {
      if (((NSInterface) i.next()).getNSObject() == node) {
        i.remove();
        removed = true;
      }
    }
    return removed;
  }

  public String getTracingType()
  { return tracingType; }

  public void setTracingType(String tracingType)
  { this.tracingType = tracingType; }

  public String getTracingFilter()
  { return tracingFilter; }

  public void setTracingFilter(String tracingFilter)
  { this.tracingFilter = tracingFilter; }

  public int getSnapLen()
  { return snapLen; }

  public void setSnapLen(int snapLen)
  { this.snapLen = snapLen; }

  public String getNetMask()
  { return netMask; }

  public void setNetMask(String netMask)
  { this.netMask = netMask; }
}
