package net.dalbetix.ns;

/**
 * A program agent run on a node. An empty directory or command, a timeout of 0 or less and an
 * exit code of 0 are left out of the NS script.
 */
public class NSProgram extends NSObject
{
  protected NSNode node;
  protected String directory = "";
  protected String command = "";
  protected int timeout = -1;
  protected int expectedExitCode;


  public NSNode getNode()
  { return node; }

  /** Moves the program from its former node's programs to those of the new node. */
  public void setNode(NSNode node)
  {
    if (this.node != null)
      this.node.programs.remove(this);
    this.node = node;
    if (node != null && !node.programs.contains(this))
      node.programs.add(this);
  }

  public String getDirectory()
  { return directory; }

  public void setDirectory(String directory)
  { this.directory = directory; }

  public String getCommand()
  { return command; }

  public void setCommand(String command)
  { this.command = command; }

  public int getTimeout()
  { return timeout; }

  public void setTimeout(int timeout)
  { this.timeout = timeout; }

  public int getExpectedExitCode()
  { return expectedExitCode; }

  public void setExpectedExitCode(int expectedExitCode)
  { this.expectedExitCode = expectedExitCode; }
}
