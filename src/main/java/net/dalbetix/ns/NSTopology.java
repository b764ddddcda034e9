package net.dalbetix.ns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The experiment: its objects by section, its traffic aggregates, its firewall and its global
 * settings. An empty string or false leaves a setting out of the NS script.
 */
public class NSTopology
  implements Serializable
{
  protected final Vector vtypes = new Vector();
  protected final Vector nodes = new Vector();
  protected final Vector programs = new Vector();
  protected final Vector links = new Vector();
  protected final Vector lans = new Vector();
  protected final Vector agents = new Vector();
  protected final Vector eventGroups = new Vector();
  protected final Vector attachments = new Vector();
  protected final Vector connectors = new Vector();
  protected final Vector aggregates = new Vector();
  /** The objects that flatten added, which unflatten takes out. */
  protected final Vector flattened = new Vector();
  protected final Namer namer = new Namer();

  protected String firewallType = "";
  protected String firewallName = "";
  protected String firewallStyle = "";
  protected final Vector firewallRules = new Vector();
  protected final Vector capturedParameters = new Vector();
  protected boolean useEndNodeShaping;
  protected boolean forceEndNodeShaping;
  protected String delayOS = "";
  protected String jailOS = "";
  protected String syncServer = "";
  protected String routingProtocol = "";


  /** The section that holds objects of this kind, or null. */
  protected Vector sectionOf(NSObject nso)
  {
    if (nso instanceof NSVType)
      return vtypes;
    if (nso instanceof NSNode)
      return nodes;
    if (nso instanceof NSProgram)
      return programs;
    if (nso instanceof NSLink)
      return links;
    if (nso instanceof NSLan)
      return lans;
    if (nso instanceof NSAgent)
      return agents;
    if (nso instanceof NSEventGroup)
      return eventGroups;
    return null;
  }


  /** Adds the object to its section, an agent also to the attachments and connectors. */
  public void add(NSObject nso)
  {
    if (nso instanceof NSAggregate) {
      addAggregate((NSAggregate) nso);
      return;
    }
    Vector section = sectionOf(nso);
    if (section == null)
      throw new IllegalArgumentException("no section for " + nso);
    if (section.contains(nso))
      return;
    section.add(nso);
    if (nso instanceof NSAgent) {
      attachments.add(nso);
      connectors.add(nso);
    }
  }


  /** Takes the object out; a node takes its programs and its traffic with it. */
  public void remove(NSObject nso)
  {
    if (nso instanceof NSAggregate) {
      removeAggregate((NSAggregate) nso);
      return;
    }
    Vector section = sectionOf(nso);
    if (section != null)
      section.remove(nso);
    attachments.remove(nso);
    connectors.remove(nso);
    if (nso instanceof NSNode) {
      programs.removeAll(((NSNode) nso).programs);
      aggregates.removeAll(findAggregates(nso, NSAggregate.class));
    } else if (nso instanceof NSProgram)
      ((NSProgram) nso).setNode(null);
  }


  public void addAggregate(NSAggregate aggregate)
  {
    if (!aggregates.contains(aggregate))
      aggregates.add(aggregate);
  }

  public void removeAggregate(NSAggregate aggregate)
  { aggregates.remove(aggregate); }

  /** A new list of the aggregates of class c that join nso. */
  public List findAggregates(NSObject nso, Class c)
  {
    List found = new ArrayList();
    for (Iterator i = aggregates.iterator(); i.hasNext(); ) {
      NSAggregate aggregate = (NSAggregate) i.next();
      if (c.isInstance(aggregate) && aggregate.concerns(nso))
        found.add(aggregate);
    }
    return found;
  }


  /** Adds the objects that stand for each aggregate, as the NS script prints them. */
  public void flatten()
  {
    for (Iterator i = aggregates.iterator(); i.hasNext(); ) {
      for (Iterator a = ((NSAggregate) i.next()).flatten().iterator(); a.hasNext(); ) {
        NSObject nso = (NSObject) a.next();
        add(nso);
        flattened.add(nso);
      }
    }
  }

  /** Takes out what flatten added. */
  public void unflatten()
  {
    for (Iterator i = flattened.iterator(); i.hasNext(); )
      remove((NSObject) i.next());
    flattened.clear();
  }


  public Namer getNamer()
  { return namer; }

  public List getVTypes()
  { return vtypes; }

  public List getNodes()
  { return nodes; }

  public List getPrograms()
  { return programs; }

  public List getLinks()
  { return links; }

  public List getLans()
  { return lans; }

  public List getAgents()
  { return agents; }

  public List getEventGroups()
  { return eventGroups; }

  /** The NSAttachableObjects. */
  public List getAttachments()
  { return attachments; }

  /** The NSConnectableObjects. */
  public List getConnectors()
  { return connectors; }

  public String getFirewallType()
  { return firewallType; }

  public void setFirewallType(String firewallType)
  { this.firewallType = firewallType; }

  public String getFirewallName()
  { return firewallName; }

  public void setFirewallName(String firewallName)
  { this.firewallName = firewallName; }

  public String getFirewallStyle()
  { return firewallStyle; }

  public void setFirewallStyle(String firewallStyle)
  { this.firewallStyle = firewallStyle; }

  /** The FirewallRules. */
  public List getFirewallRules()
  { return firewallRules; }

  /** The captured parameters, as Pairs of a name and a value. */
  public List getCapturedParameters()
  { return capturedParameters; }

  public boolean getUseEndNodeShaping()
  { return useEndNodeShaping; }

  public void setUseEndNodeShaping(boolean useEndNodeShaping)
  { this.useEndNodeShaping = useEndNodeShaping; }

  public boolean getForceEndNodeShaping()
  { return forceEndNodeShaping; }

  public void setForceEndNodeShaping(boolean forceEndNodeShaping)
  { this.forceEndNodeShaping = forceEndNodeShaping; }

  public String getDelayOS()
  { return delayOS; }

  public void setDelayOS(String delayOS)
  { this.delayOS = delayOS; }

  public String getJailOS()
  { return jailOS; }

  public void setJailOS(String jailOS)
  { this.jailOS = jailOS; }

  public String getSyncServer()
  { return syncServer; }

  public void setSyncServer(String syncServer)
  { this.syncServer = syncServer; }

  public String getRoutingProtocol()
  { return routingProtocol; }

  public void setRoutingProtocol(String routingProtocol)
  { this.routingProtocol = routingProtocol; }
}
