package net.dalbetix.ns;

import java.io.Serializable;

/**
 * An object of the NS script. Objects sort by name; equality is identity.
 */
public abstract class NSObject
  implements Comparable, Serializable
{
  protected UniqueName name;
  protected String nsPrepend;
  protected String nsAppend;


  public UniqueName getName()
  { return name; }

  public void setName(UniqueName name)
  { this.name = name; }

  /** NS text printed before the object's own lines; {0} is "$name". */
  public String getNSPrepend()
  { return nsPrepend; }

  /** NS text printed after the object's own lines; {0} is "$name". */
  public String getNSAppend()
  { return nsAppend; }

  public void setNSAppend(String nsAppend)
  { this.nsAppend = nsAppend; }


  public int compareTo(Object o)
  {
    return String.valueOf(getName()).compareTo(String.valueOf(((NSObject) o).getName()));
  }


  public String toString()
  { return getClass().getName() + "[name=" + name + "]"; }
}
