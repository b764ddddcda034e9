package net.dalbetix.ns;

import java.util.Vector;

/**
 * A LAN. Its template interface holds the bandwidth, latency and loss rate of the whole LAN.
 */
public class NSLan extends NSLanLink
{
  protected final NSInterface templateInterface = new NSInterface();
  protected String protocol = "";
  protected String accessPoint = "";
  protected final Vector settings = new Vector();


  public NSInterface getTemplateInterface()
  { return templateInterface; }

  public String getProtocol()
  { return protocol; }

  public void setProtocol(String protocol)
  { this.protocol = protocol; }

  public String getAccessPoint()
  { return accessPoint; }

  public void setAccessPoint(String accessPoint)
  { this.accessPoint = accessPoint; }

  /** The LAN's settings, as Pairs of a name and a value. */
  public Vector getSettings()
  { return settings; }
}
