package net.dalbetix.ns;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * An NS agent or application: its type, its attributes, what it is attached and connected to.
 */
public class NSAgent extends NSObject
  implements NSAttachableObject, NSConnectableObject
{
  protected String type;
  protected final Hashtable attributes = new Hashtable();
  protected NSObject attachPoint;
  protected NSObject connectPoint;
  protected boolean startAtSwapin;


  NSAgent(String name, String type, NSObject attachPoint)
  {
    this.name = new UniqueName(name);
    this.type = type;
    this.attachPoint = attachPoint;
  }


  /**
   * The agents of a traffic generator named name: a type agent "name_src" on src, a sink
   * "name_sink" on dst, and the CBR application "name" with the attributes, on the source agent,
   * connected to the sink and started at swap-in.
   */
  static Vector traffic(String name, String type, Map attributes, NSNode src, NSNode dst)
  {
    NSAgent source = new NSAgent(name + "_src", "Agent/" + type, src);
    NSAgent sink = new NSAgent(name + "_sink", "TCP".equals(type) ? "Agent/TCPSink" : "Agent/Null", dst);
    NSAgent application = new NSAgent(name, "Application/Traffic/CBR", source);
    Vector agents = new Vector();

    application.attributes.putAll(attributes);
    application.connectPoint = sink;
    application.startAtSwapin = true;
    agents.add(source);
    agents.add(sink);
    agents.add(application);
    return agents;
  }


  public String getType()
  { return type; }

  public Hashtable getAttributes()
  { return attributes; }

  public NSObject getAttachPoint()
  { return attachPoint; }

  public NSObject getConnectPoint()
  { return connectPoint; }

  public boolean getStartAtSwapin()
  { return startAtSwapin; }
}
