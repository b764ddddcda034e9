package net.dalbetix.ns;

/**
 * An object of the NS script that is attached to another: an agent to its node, an application to
 * its agent.
 */
public interface NSAttachableObject
{
  NSObject getAttachPoint();

  UniqueName getName();
}
