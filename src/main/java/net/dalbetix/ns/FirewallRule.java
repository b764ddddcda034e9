package net.dalbetix.ns;

import java.io.Serializable;

/**
 * A rule of the experiment's firewall; number -1 leaves it unnumbered.
 */
public class FirewallRule
  implements Serializable
{
  protected final int number;
  protected final String rule;


  public FirewallRule(int number, String rule)
  {
    this.number = number;
    this.rule = rule;
  }


  public int getNumber()
  { return number; }

  public String getRule()
  { return rule; }
}
