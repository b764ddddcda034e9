package net.dalbetix.ns;

import java.util.Hashtable;

/**
 * The test-bed's view of an experiment.
 */
public class DBState
{
  /** The test-bed's node types, by type name: Hashtables with "osid" and "type". */
  public static Hashtable NODE_TYPE_INFO;
}
