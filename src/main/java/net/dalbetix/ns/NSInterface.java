package net.dalbetix.ns;

/**
 * A node's end of a link or its membership of a LAN. Bandwidth is in bit/s, latency in ms and the
 * loss rate a fraction; a negative value means not set. Interfaces sort by their node's name.
 */
public class NSInterface extends NSObject
{
  public static final long DEFAULT_BANDWIDTH = 100000000;

  protected NSObject nsobject;
  protected String ipv4Address = "";
  protected long bandwidth = -1;
  protected double latency = -1;
  protected double lossRate = -1;


  public NSObject getNSObject()
  { return nsobject; }

  public NSInterface setNSObject(NSObject nsobject)
  {
    this.nsobject = nsobject;
    return this;
  }

  public String getIPv4Address()
  { return ipv4Address; }

  public NSInterface setIPv4Address(String ipv4Address)
  {
    this.ipv4Address = ipv4Address;
    return this;
  }

  public long getBandwidth()
  { return bandwidth; }

  public NSInterface setBandwidth(long bandwidth)
  {
    this.bandwidth = bandwidth;
    return this;
  }

  public double getLatency()
  { return latency; }

  public NSInterface setLatency(double latency)
  {
    this.latency = latency;
    return this;
  }

  public double getLossRate()
  { return lossRate; }

  public NSInterface setLossRate(double lossRate)
  {
    this.lossRate = lossRate;
    return this;
  }

  /** The bandwidth, or 100 Mbit/s when it is not set. */
  public long getActualBandwidth()
  { return bandwidth < 0 ? DEFAULT_BANDWIDTH : bandwidth; }

  /** The latency, or 0 when it is not set. */
  public double getActualLatency()
  { return latency < 0 ? 0 : latency; }

  /** The loss rate, or 0 when it is not set. */
  public double getActualLossRate()
  { return lossRate < 0 ? 0 : lossRate; }


  public int compareTo(Object o)
  { return nodeName(this).compareTo(nodeName((NSInterface) o)); }

  private static String nodeName(NSInterface i)
  { return i.nsobject == null ? "" : String.valueOf(i.nsobject.getName()); }
}
