package net.dalbetix.ns;

import java.io.Serializable;

/**
 * The name of an object of the topology. Two UniqueNames with the same text are equal.
 */
public class UniqueName
  implements Comparable, Serializable
{
  private final String name;


  public UniqueName(String name)
  { this.name = name; }


  /** The name shortened to at most n characters; a cut name ends in "...". */
  public String toShortString(int n)
  {
    if (name.length() <= n)
      return name;
    return n > 3 ? name.substring(0, n - 3) + "..." : name.substring(0, Math.max(n, 0));
  }


  public int compareTo(Object o)
  { return name.compareTo(((UniqueName) o).name); }

  public boolean equals(Object o)
  { return o instanceof UniqueName && name.equals(((UniqueName) o).name); }

  public int hashCode()
  { return name.hashCode(); }

  public String toString()
  { return name; }
}
