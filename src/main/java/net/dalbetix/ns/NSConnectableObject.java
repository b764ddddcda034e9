package net.dalbetix.ns;

/**
 * An object of the NS script that is connected to another, as a traffic source to its sink.
 */
public interface NSConnectableObject
{
  NSObject getConnectPoint();

  UniqueName getName();
}
