package net.dalbetix.ns;

import java.io.Serializable;

/**
 * A tar file to unpack into a directory of a node. Tar files sort by directory, then file.
 */
public class NSTarFile
  implements Comparable, Serializable
{
  protected final String destination;
  protected final String tarFile;


  public NSTarFile(String destination, String tarFile)
  {
    this.destination = destination;
    this.tarFile = tarFile;
  }


  public String getDestination()
  { return destination; }

  public String getTarFile()
  { return tarFile; }


  public int compareTo(Object o)
  {
    NSTarFile t = (NSTarFile) o;
    int c = destination.compareTo(t.destination);
    return c != 0 ? c : tarFile.compareTo(t.tarFile);
  }

  public String toString()
  { return destination + " " + tarFile; }
}
