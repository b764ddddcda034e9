package net.dalbetix.ns;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Hands out names that no other object of the topology holds.
 */
public class Namer
  implements Serializable
{
  protected final HashSet names = new HashSet();


  /**
   * Returns and reserves the first free name of base + 0, base + 1, ... A base that already ends
   * in a digit, such as the name of a copied program, is returned itself while it is free.
   */
  public UniqueName suggest(String base)
  {
    if (base.length() > 0 && Character.isDigit(base.charAt(base.length() - 1))
        && names.add(new UniqueName(base)))
      return new UniqueName(base);
    for (int i = 0; ; i++) {
      UniqueName name = new UniqueName(base + i);
      if (!names.contains(name)) {
        names.add(name);
        return name;
      }
    }
  }


  public void put(UniqueName name)
  { names.add(name); }


  public void remove(UniqueName name)
  { names.remove(name); }


  public String toString()
  { return "Namer[names=" + names + "]"; }
}
