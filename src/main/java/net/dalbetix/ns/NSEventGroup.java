package net.dalbetix.ns;

import java.util.Vector;

/**
 * A named group of objects that events can address together.
 */
public class NSEventGroup extends NSObject
{
  protected final Vector members = new Vector();


  /** The member NSObjects. */
  public Vector getMembers()
  { return members; }
}
