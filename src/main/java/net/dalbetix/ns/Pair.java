package net.dalbetix.ns;

import java.io.Serializable;

/**
 * A key and a value, as in node desires, LAN settings and captured parameters. Pairs sort by key,
 * then value, and are equal when both are.
 */
public class Pair
  implements Comparable, Serializable
{
  protected String key = "";
  protected String value = "";


  public Pair()
  { }

  public Pair(String key, String value)
  {
    this.key = key;
    this.value = value;
  }


  public String getKey()
  { return key; }

  public void setKey(String key)
  { this.key = key; }

  public String getValue()
  { return value; }

  public void setValue(String value)
  { this.value = value; }


  public int compareTo(Object o)
  {
    Pair p = (Pair) o;
    int c = key.compareTo(p.key);
    return c != 0 ? c : value.compareTo(p.value);
  }

  public boolean equals(Object o)
  { return o instanceof Pair && compareTo(o) == 0; }

  public int hashCode()
  { return key.hashCode() * 31 + value.hashCode(); }

  public String toString()
  { return key + "=" + value; }
}
