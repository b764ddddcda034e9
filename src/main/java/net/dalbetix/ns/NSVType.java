package net.dalbetix.ns;

import java.util.Vector;

/**
 * A virtual hardware type: a name for any of its member types. A plain NSVType is weighted.
 */
public class NSVType extends NSObject
{
  protected final Vector members = new Vector();
  protected double weight;


  /** The member hardware types, as Strings. */
  public Vector getMembers()
  { return members; }

  public void addMember(String member)
  { members.add(member); }

  public double getWeight()
  { return weight; }

  public void setWeight(double weight)
  { this.weight = weight; }
}
