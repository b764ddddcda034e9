package net.dalbetix.ns;

/**
 * A point-to-point link: its first member is the left end, its second the right end.
 */
public class NSLink extends NSLanLink
{
  protected String queueing = "DropTail";
  protected boolean multiplexed;


  public NSInterface getLeftMember()
  { return members.size() > 0 ? (NSInterface) members.get(0) : null; }

  public NSInterface getRightMember()
  { return members.size() > 1 ? (NSInterface) members.get(1) : null; }

  public String getQueueing()
  { return queueing; }

  public void setQueueing(String queueing)
  { this.queueing = queueing; }

  public boolean getMultiplexed()
  { return multiplexed; }

  public void setMultiplexed(boolean multiplexed)
  { this.multiplexed = multiplexed; }
}
