package net.dalbetix.ns;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A node of the topology. An empty string leaves a setting out of the NS script.
 */
public class NSNode extends NSObject
{
  protected String os = "";
  protected String hardware = "";
  protected String startup = "";
  protected String fixedNode = "";
  protected String failureAction = "";
  protected final SortedSet tarFiles = new TreeSet();
  protected final SortedSet rpmFiles = new TreeSet();
  protected final Vector desires = new Vector();
  /** The programs that run on this node, kept by NSProgram.setNode. */
  final Vector programs = new Vector();


  public String getOS()
  { return os; }

  public void setOS(String os)
  { this.os = os; }

  public String getHardware()
  { return hardware; }

  public void setHardware(String hardware)
  { this.hardware = hardware; }

  public String getStartup()
  { return startup; }

  public void setStartup(String startup)
  { this.startup = startup; }

  public String getFixedNode()
  { return fixedNode; }

  public void setFixedNode(String fixedNode)
  { this.fixedNode = fixedNode; }

  public String getFailureAction()
  { return failureAction; }

  public void setFailureAction(String failureAction)
  { this.failureAction = failureAction; }

  /** The NSTarFiles to unpack on the node. */
  public SortedSet getTarFiles()
  { return tarFiles; }

  /** The names of the RPM files to install on the node. */
  public SortedSet getRPMFiles()
  { return rpmFiles; }

  /** The node's desires, as Pairs of a feature and a weight. */
  public Vector getDesires()
  { return desires; }

  /** A sorted copy of the node's programs. */
  public SortedSet getPrograms()
  { return new TreeSet(programs); }
}
