/*
 * Turns an NSTopology into the text of an NS script. Lines go to a PrintStream and, when the
 * static writeToFile flag is 1, nearly the same lines go through a BufferedWriter to the file at
 * location. toStream is the entry point: it sets both statics, flattens the topology, and prints
 * the captured parameters, the header, printTopology's sections and the footer, then restores the
 * topology in a finally block. Each print method builds an argument array and formats a pattern
 * that getNSResourceAsString finds in fileFormat under "runtime class name.property". The flag and
 * path are static, so every instance shares them, and so does each later toNSString call.
 */
package net.dalbetix.ns;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import eltanor.EltanorEntryException;

/**
 * Holds one fileFormat bundle and a list of objects. Output state lives in the file fields and the
 * two statics, which toStream sets on each call.
 */
public class NSFile
{
	/**
	 * Turns Number attribute values into text before they reach MessageFormat. It has no grouping
	 * and keeps up to ten fraction digits, so 12345 becomes "12345" and 0.005 stays "0.005". The
	 * decimal separator follows the default locale.
	 */
	private static final NumberFormat NUMBER_FORMAT;
	/**
	 * The output file for the current toStream call. It is created if absent, and its FileWriter
	 * is opened with append set to false.
	 */
	File file;
	/**
	 * The raw writer under bufferWritter. Closing bufferWritter also closes this writer.
	 */
	FileWriter fileWriter;
	/**
	 * This is opened only in toStream, and only when writeToFile is 1. Every write is guarded
	 * by that same check.
	 */
	BufferedWriter bufferWritter;
	/**
	 * Shared by all instances. Only the value 1 turns on file output; any other value, including
	 * the default 0, sends output to the stream alone.
	 */
	static int writeToFile;
	/**
	 * The path of the output file. toStream overwrites it on each call, and toNSString passes it
	 * back in unchanged.
	 */
	static String location;

  /**
   * A wrapper around the bundle loaded in the constructor. Every output pattern is read from here.
   */
  protected final MutableResourceBundle fileFormat;

  /** The models of one drawing, as NSFileController fills them in. */
  protected final Vector objects = new Vector();


  static {
    NUMBER_FORMAT = NumberFormat.getNumberInstance();
    NUMBER_FORMAT.setGroupingUsed(false);
    NUMBER_FORMAT.setMaximumFractionDigits(10);
  }


  /**
   * Creates a new NSFile object.
   */
  public NSFile()
  {
    // The bundle's base name is the runtime class name, so a subclass loads its own bundle.
    // ResourceBundle.getBundle throws MissingResourceException when no bundle of that name is on
    // the classpath.
    ResourceBundle bundle = ResourceBundle.getBundle(getClass().getName());

    this.fileFormat = new MutableResourceBundle(bundle);
  }


  public MutableResourceBundle getFileFormat()
  { return this.fileFormat; }


  public void clear()
  { objects.clear(); }


  public void add(NSObject nso)
  { objects.add(nso); }


  /**
   * Returns the live vector, not a copy, so the caller's changes alter this file's object list.
   */
  public Vector getObjects()
  { return objects; }


  /**
   * Builds the key from the runtime class of object, not the declared type, so each subclass needs
   * its own entries. For example, a link object and property "loss" give "<link class name>.loss".
   * When o is null the raw pattern comes back with its braces unformatted, and callers such as
   * printNSFirewall format it themselves. Otherwise MessageFormat fills {0}, {1} and so on from o,
   * in that order.
   */
  protected String getNSResourceAsString(Object object, String property, Object[] o)
  {
    if (object == null)
      throw new IllegalArgumentException("object is null");

    if (property == null)
      throw new IllegalArgumentException("property is null");

    String classProperty = object.getClass().getName() + "." + property;
    String format = fileFormat.getString(classProperty);
    if (o == null)
      return format;

    return java.text.MessageFormat.format(format, o);
  }


  protected String getNSResourceAsString(Object object, String property)
  {
    return getNSResourceAsString(object, property, null);
  }


  /**
   * Prints one virtual-type line. The pattern receives the name, the weight as text and a
   * space-separated member list.
   */
  protected void printVType(PrintStream ps, NSVType v)
	throws IOException
  {
    Object[] params;
    String members = "";
    String vtype, weight;

    // An empty member set throws before anything is printed.
    if (v.getMembers().size() == 0)
      throw new IllegalArgumentException("NSVType has no members: " + v);

    Iterator i = v.getMembers().iterator();

    // Each member gets a leading space, so members pc850 and pc600 give " pc850 pc600".
    while (i.hasNext()) {
    members += " " + i.next();
   	}

    // Picks the pattern property from the subclass. Any NSVType that is neither hard nor soft
    // falls into "weighted".
    if (v instanceof NSHardVType) {
      vtype = "hard";
    } else if (v instanceof NSSoftVType) {
      vtype = "soft";
    } else {
      vtype = "weighted";
    }
    weight = "" + v.getWeight();
    params = new Object[] { v.getName(), weight, members };
    ps.println(getNSResourceAsString(v, vtype, params));

  if (NSFile.writeToFile == 1) {
  bufferWritter.write(getNSResourceAsString(v, vtype, params)+'\n');
	}

  }


  /**
   * Prints a free-form fragment attached to an object, formatted with o. A null or empty fragment
   * prints nothing.
   */
  protected void printExtraNS(PrintStream ps, String fragment,
			      Object[] o)
    throws IOException
  {
		if (fragment != null && !"".equals(fragment)) {
	    ps.println(java.text.MessageFormat.format(fragment, o));

      if (NSFile.writeToFile == 1) {
	    bufferWritter.write(java.text.MessageFormat.format(fragment, o)+'\n');
		  }
    }
  }


  /**
   * Prints a node's main line, then one line for each optional setting that is not empty, then its
   * tar files, RPMs and desires. The same array o feeds the node line and every optional line, so
   * each of those patterns picks the argument it needs by index: 0 name, 1 OS, 2 hardware, 3
   * startup, 4 fixed node, 5 failure action.
   */
  protected void printNode(PrintStream ps, NSNode node)
    throws IOException
  {
    String name = node.getName().toString();
    Object[] o = new Object[] { name, node.getOS(), node.getHardware(),
				node.getStartup(), node.getFixedNode(),
				node.getFailureAction()
    };

    ps.println(getNSResourceAsString(node, "node", o));
    if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(node, "node", o)+'\n');
		}

    if (!"".equals(node.getOS())) {
      ps.println(getNSResourceAsString(node, "os", o));
      if (NSFile.writeToFile == 1) {
      bufferWritter.write(getNSResourceAsString(node, "os", o)+'\n');
			}
		}

    if (!"".equals(node.getHardware())) {
      ps.println(getNSResourceAsString(node, "hardware", o));
      if (NSFile.writeToFile == 1) {
      bufferWritter.write(getNSResourceAsString(node, "hardware", o)+'\n');
		  }
	  }

    if (!"".equals(node.getStartup())) {
    ps.println(getNSResourceAsString(node, "startup", o));
    if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(node, "startup", o)+'\n');
    	}
    }

    if (!"".equals(node.getFixedNode())) {
      ps.println(getNSResourceAsString(node, "fix", o));
      if (NSFile.writeToFile == 1) {
      bufferWritter.write(getNSResourceAsString(node, "fix", o)+'\n');
      	}
    }

    // The "fail" line is left out both when the action is empty and when it is "fatal".
    if (!"".equals(node.getFailureAction()) &&
	  	!"fatal".equals(node.getFailureAction())) {
    ps.println(getNSResourceAsString(node,"fail",o));
    if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(node, "fail", o)+'\n');
    }
  }

    // The sorted set is copied into an array, so entries come out in the set's order. The whole
    // list goes on one line after the "tarfiles" prefix; two entries give "prefix dest1 tar1 dest2
    // tar2", then a newline.
    SortedSet tarfiles;
    if ((tarfiles = node.getTarFiles()) != null && tarfiles.size() > 0) {
      NSTarFile[] ntf  = (NSTarFile[]) tarfiles.toArray(new NSTarFile[tarfiles.size()]);

    // print, not println, so the entries below continue this line.
    ps.print(getNSResourceAsString(node,"tarfiles",o));
    if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(node, "tarfiles",o));
    }

      for (int i = 0; i < ntf.length; i++) {
	      ps.print(" " + ntf[i].getDestination() + " " + ntf[i].getTarFile());
	      if (NSFile.writeToFile == 1) {
	      bufferWritter.write(" " + ntf[i].getDestination() + " " + ntf[i].getTarFile());
	    }
		  }

      ps.println();
      if (NSFile.writeToFile == 1) {
      bufferWritter.write('\n');
    }
  	}

    SortedSet rpms;
    // RPM names follow the same one-line layout as the tar files, each preceded by a space.
    if ((rpms = node.getRPMFiles()) != null && rpms.size() > 0) {
      String[] rpmfiles;

      rpmfiles = (String[]) rpms.toArray(new String[rpms.size()]);

    ps.print(getNSResourceAsString(node,"rpms",o));
    if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(node, "rpms",o));
      }

      for (int i = 0; i < rpmfiles.length; i++) {
	ps.print(" " + rpmfiles[i]);
	if (NSFile.writeToFile == 1) {
	bufferWritter.write(" " + rpmfiles[i]);
	      }
      }

      ps.println();
      if (NSFile.writeToFile == 1) {
      bufferWritter.write('\n');
    	}
 		}

    List desires;
    // Each desire becomes its own line with the node name, the desire key and the desire value.
    // The list order is kept and nothing is sorted.
    if ((desires = node.getDesires()) != null && desires.size() > 0) {
      for (int i = 0; i < desires.size(); i++) {
				Pair desire = (Pair) desires.get(i);
		ps.println(getNSResourceAsString(node,"desire",new Object[] { name, desire.getKey(),desire.getValue()}));
      if (NSFile.writeToFile == 1) {
      bufferWritter.write(getNSResourceAsString(node, "desire",new Object[] { name, desire.getKey(),desire.getValue()})+'\n');
    }
  }
    }
  }


  /**
   * Prints an address line for one endpoint of a link or LAN. The pattern receives the endpoint's
   * object name, the link or LAN name and the IPv4 address. It prints nothing when the address is
   * empty.
   */
  protected void printLanLinkIP(PrintStream ps, NSObject lanlink,
				NSInterface iface, String name)
    throws IOException
  {
    if (!"".equals(iface.getIPv4Address())) {
    ps.println(getNSResourceAsString(lanlink, "ip", new Object[] {
					 iface.getNSObject().getName().toString(), name, iface.getIPv4Address()}));
   if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(lanlink, "ip", new Object[] {
   					 iface.getNSObject().getName().toString(), name, iface.getIPv4Address()})+'\n');
  }
  }
  }


  /**
   * Prints tracing lines only when a tracing type is set. The filter is wrapped in double quotes
   * unless it is empty, so the pattern sees either "\"expr\"" or "".
   */
  protected void printLanLinkTracing(PrintStream ps, NSLanLink lanlink)
    throws IOException
  {
		if (!"".equals(lanlink.getTracingType())) {
    String filter = lanlink.getTracingFilter();

    if (!"".equals(filter)) {
      filter = "\"" + filter + "\"";
    }

    ps.println(getNSResourceAsString(lanlink, "trace", new Object[]
		      { lanlink.getName().toString(),
			lanlink.getTracingType(), filter})
    	);
   if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(lanlink, "trace", new Object[]
		      { lanlink.getName().toString(),
			lanlink.getTracingType(), filter})+'\n'
    	);
  }

    // A snap length of zero or less prints no snaplen line. The line also needs a tracing type,
    // because this block sits inside the tracing check.
    if (lanlink.getSnapLen() > 0) {
      ps.println(getNSResourceAsString(lanlink, "snaplen", new Object[]
			{ lanlink.getName().toString(),
			  new Integer(lanlink.getSnapLen()) }));
    if (NSFile.writeToFile == 1) {
      bufferWritter.write(getNSResourceAsString(lanlink, "snaplen", new Object[]
			{ lanlink.getName().toString(),
			  new Integer(lanlink.getSnapLen()) })+'\n');
  }
  }
  }
  }


  /**
   * Prints one point-to-point link. Its bandwidth, latency and loss come from the left member
   * only. Then come the optional netmask, multiplexed and loss lines, one address line for each
   * member, and tracing.
   */
  protected void printLink(PrintStream ps, NSLink link)
    throws IOException
  {
    UniqueName[] uniqueNames = new UniqueName[2];
    String name = link.getName().toString();
    uniqueNames[0] = link.getLeftMember().getNSObject().getName();
    uniqueNames[1] = link.getRightMember().getNSObject().getName();

    // Sorting the two endpoint names gives the same output line whichever member is left or right.
    Arrays.sort(uniqueNames);

    // Bandwidth is divided by 1000.0 and passed as text, so 100000 prints as "100.0". Sending
    // strings keeps MessageFormat's own number formatting off these values.
    ps.println(getNSResourceAsString(link, "link", new Object[] {
				       name,uniqueNames[0].toString(), uniqueNames[1].toString(),

				     "" + ((double) link.getLeftMember().getActualBandwidth()) / 1000.0,
				       "" + link.getLeftMember().getActualLatency(),
				       link.getQueueing()}));
    if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(link, "link", new Object[] {
				       name,uniqueNames[0].toString(), uniqueNames[1].toString(),
				     "" + ((double) link.getLeftMember().getActualBandwidth()) / 1000.0,
				       "" + link.getLeftMember().getActualLatency(),
				       link.getQueueing()})+'\n');
  }

    if (!"".equals(link.getNetMask())) {
      	ps.println(getNSResourceAsString(link, "netmask", new Object[] {
				      					        name, link.getNetMask() }));
  	  	if (NSFile.writeToFile == 1) {
    		bufferWritter.write(getNSResourceAsString(link, "netmask", new Object[] {
				      					        name, link.getNetMask() })+'\n');
  		}
    }


    if (link.getMultiplexed()) {
      ps.println(getNSResourceAsString(link, "multiplexed", new Object[] {
					 name, Boolean.valueOf(link.getMultiplexed())
				       }));
    if (NSFile.writeToFile == 1) {
      bufferWritter.write(getNSResourceAsString(link, "multiplexed", new Object[] {
					 name, Boolean.valueOf(link.getMultiplexed())
				       })+'\n');
  }
    }


    // A loss rate of zero or below prints no loss line.
    if (link.getLeftMember().getActualLossRate() > 0) {
      ps.println(getNSResourceAsString(link, "loss", new Object[] {
		name, "" + link.getLeftMember().getActualLossRate() }));
    if (NSFile.writeToFile == 1) {

      bufferWritter.write(getNSResourceAsString(link, "loss", new Object[] {
		name, "" + link.getLeftMember().getActualLossRate() })+'\n');
  }
  }
    printLanLinkIP(ps, link, link.getLeftMember(), name);
    printLanLinkIP(ps, link, link.getRightMember(), name);
    printLanLinkTracing(ps, link);
  }


  /**
   * Joins member object names into a string like "$a $b $c", one space between entries and none at
   * the start or end.
   */
  protected String lanMembersAsString(NSInterface[] m)
  {
    UniqueName[] uniqueNames = new UniqueName[m.length];
    String members = "";

    for (int i = 0; i < m.length; i++) {
      uniqueNames[i] = m[i].getNSObject().getName();
    }

    Arrays.sort(uniqueNames);

    for (int i = 0; i < m.length; i++) {
      if (i > 0) {
      	members += " ";
    	}
		      members += "$" + m[i].getNSObject().getName();
    }

    return members;
  }


  /**
   * Prints one LAN. Shared bandwidth, latency and loss come from the template interface. Then come
   * the optional netmask, protocol, access point, settings and loss lines, per-member address and
   * override lines, and tracing.
   */
  protected void printLan(PrintStream ps, NSLan lan)
    throws IOException
  {
    NSInterface iface = lan.getTemplateInterface();
    String name = lan.getName().toString();
    // The TreeSet orders the member interfaces by their natural ordering, which needs NSInterface
    // to be Comparable. It also drops members that compare as equal.
    SortedSet sortedLanMembers = new TreeSet(lan.getMembers());
    NSInterface[] m =
      (NSInterface[]) sortedLanMembers.toArray(new NSInterface[sortedLanMembers.size()]);

    // The check runs after that de-duplication, so one member listed twice still fails.
    if (m.length < 2) {
      throw new EltanorEntryException(lan.getName().toString()+" is invalid",
				      "LANs must have atleast two member nodes.");
		}

     ps.println(getNSResourceAsString(lan, "lan", new Object[] {
				     name, lanMembersAsString(m),
				     "" + ((double) iface.getActualBandwidth()) / 1000.0,
				     "" + iface.getActualLatency() }));

   	if (NSFile.writeToFile == 1) {

      bufferWritter.write(getNSResourceAsString(lan, "lan", new Object[] {
				     name, lanMembersAsString(m),
				     "" + ((double) iface.getActualBandwidth()) / 1000.0,
				   "" + iface.getActualLatency() })+'\n'
    	);
  }

    if (!"".equals(lan.getNetMask())) {
      ps.println(getNSResourceAsString(lan, "netmask", new Object[] {
				      					name, lan.getNetMask()
				   										 }));
    if (NSFile.writeToFile == 1) {
      bufferWritter.write(getNSResourceAsString(lan, "netmask", new Object[] {
				      					name, lan.getNetMask()
				   										 }) + '\n');
  }
  }


    // The protocol line is left out when the protocol is empty and when it is "ethernet".
    if (!"".equals(lan.getProtocol()) && !"ethernet".equals(lan.getProtocol())) {
      ps.println(getNSResourceAsString(lan, "protocol", new Object[] {
				   name, lan.getProtocol() }));
    if (NSFile.writeToFile == 1) {
      bufferWritter.write(getNSResourceAsString(lan, "protocol", new Object[] {
				   name, lan.getProtocol() })+'\n');
  }
    }


    if (!"".equals(lan.getAccessPoint())) {
      ps.println(getNSResourceAsString(lan, "accesspoint", new Object[] {
				   name, lan.getAccessPoint() }));
    if (NSFile.writeToFile == 1) {
      bufferWritter.write(getNSResourceAsString(lan, "accesspoint", new Object[] {
				   name, lan.getAccessPoint() })+'\n');
  }
    }


    if (lan.getSettings().size() > 0) {
      Iterator settings = (lan.getSettings()).iterator();
      while (settings.hasNext()) {
				Pair setting = (Pair) settings.next();
   		ps.println(getNSResourceAsString(lan, "setting", new Object[] {
					 name, setting.getKey(), setting.getValue() }));
    if (NSFile.writeToFile == 1) {
								bufferWritter.write(getNSResourceAsString(lan,"setting", new Object[] {
					 name, setting.getKey(), setting.getValue() })+'\n');
  }
			}
	   }

    if (iface.getActualLossRate() > 0) {
      ps.println(getNSResourceAsString(lan, "loss", new Object[] {
				     name, "" + iface.getActualLossRate() }));
    if (NSFile.writeToFile == 1) {
					bufferWritter.write(getNSResourceAsString(lan, "loss", new Object[] {
				     name, "" + iface.getActualLossRate() })+'\n');
  }
    }

    for (int i = 0; i < m.length; i++) {
      // Each member's object is cast to NSNode, so a LAN member attached to any other kind of
      // object throws ClassCastException here.
      NSNode node = (NSNode) m[i].getNSObject();
      printLanLinkIP(ps, lan, m[i], name);

			// A negative per-member latency, bandwidth or loss means no override, and only values
			// of zero or more print a line. A latency of 0.0 therefore still prints an "ndelay"
			// line.
			if (m[i].getLatency() >= 0.0) {
	  			ps.println(
	     		getNSResourceAsString(lan, "ndelay",
						new Object[] { node.getName().toString(), name,
		 				"" + m[i].getLatency() })
				);
	  		if (NSFile.writeToFile == 1) {
	  			bufferWritter.write(getNSResourceAsString(lan, "ndelay",
						new Object[] { node.getName().toString(), name,
		 				"" + m[i].getLatency() })+'\n'
					);
	  }
			}

			// Per-member bandwidth is scaled like the shared value, so 10000 prints as "10.0".
			if (m[i].getBandwidth() >= 0L) {
	  			ps.println(
	     		getNSResourceAsString(lan, "nbandwidth",
						new Object[] { node.getName().toString(), name,
									     "" + ((double) m[i].getBandwidth()) / 1000.0 }));
	  	if (NSFile.writeToFile == 1) {
	  				bufferWritter.write(getNSResourceAsString(lan, "nbandwidth",
						new Object[] { node.getName().toString(), name,
									     "" + ((double) m[i].getBandwidth()) / 1000.0 })+'\n');
	  }
			}


			if (m[i].getLossRate() >= 0.0) {
	  		ps.println(
	     		getNSResourceAsString(lan, "nloss",
		 			new Object[] { node.getName().toString(), name,
			 		"" + m[i].getLossRate() })
				);
	  		if (NSFile.writeToFile == 1) {
	  			bufferWritter.write(getNSResourceAsString(lan, "nloss",
		 			new Object[] { node.getName().toString(), name,
			 		"" + m[i].getLossRate() })+'\n'
					);
	  }
			}
    }

    printLanLinkTracing(ps, lan);
  }


  /**
   * Prints one program line. Each optional setting is sent as a 1 or 0 flag followed by its value:
   * indexes 2 and 3 hold the directory, 4 and 5 the command wrapped in braces, 6 and 7 the
   * timeout, 8 and 9 the expected exit code. For example, a timeout of 100 gives 1 and 100, and a
   * timeout of 0 gives 0 and 0. A nonzero expected exit code sets its flag.
   */
  protected void printProgram(PrintStream ps, NSProgram prog)
    throws IOException
  {
    String name = prog.getName().toString();


    ps.println(getNSResourceAsString(prog, "program", new Object[] {
				     name, prog.getNode().getName().toString(),
				     new Integer(prog.getDirectory().length() > 0 ? 1 : 0),
				     prog.getDirectory(),
				     new Integer(prog.getCommand().length() > 0 ? 1 : 0),
				     "{" + prog.getCommand() + "}",
				     new Integer(prog.getTimeout() > 0 ? 1 : 0),
				     new Integer(prog.getTimeout()),
				     new Integer(prog.getExpectedExitCode() != 0 ? 1 : 0),
				     new Integer(prog.getExpectedExitCode())
    			 }));
   	if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(prog, "program", new Object[] {
				     name, prog.getNode().getName().toString(),
				     new Integer(prog.getDirectory().length() > 0 ? 1 : 0),
				     prog.getDirectory(),
				     new Integer(prog.getCommand().length() > 0 ? 1 : 0),
				     "{" + prog.getCommand() + "}",
				     new Integer(prog.getTimeout() > 0 ? 1 : 0),
				     new Integer(prog.getTimeout()),
				     new Integer(prog.getExpectedExitCode() != 0 ? 1 : 0),
				     new Integer(prog.getExpectedExitCode())
    			 })+'\n'
    );
  }
  }


  /**
   * Prints the agent line, then one attribute line for each attribute.
   */
  protected void printAgent(PrintStream ps, NSAgent agent)
    throws IOException
  {
    String name = agent.getName().toString();

    ps.println(getNSResourceAsString(agent, "agent", new Object[] {
				     name, agent.getType()
    			})
	);

   if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(agent, "agent", new Object[] {
				     name, agent.getType()
    			})+'\n'
	);
  }

    Hashtable attributes = agent.getAttributes();

    // Copying the keys into a TreeSet prints attributes in key order whatever order the Hashtable
    // keeps. Every key is cast to String.
    TreeSet tset = new TreeSet(attributes.keySet());


    for (Iterator it = tset.iterator(); it.hasNext(); ) {
 	String key = (String) it.next();
      	Object value = attributes.get(key);

      	// Object references become "$name" and numbers go through NUMBER_FORMAT. Any other value
      	// is printed with toString.
      	if (value instanceof NSObject) {
			NSObject nso = (NSObject) value;

			value = "$" + nso.getName().toString();
      	}
		else if (value instanceof Number) {
			value = NUMBER_FORMAT.format(value);
      	}


      	ps.println(getNSResourceAsString(agent, "attribute", new Object[] {
				       name, key, value.toString()
    				}));

   		if (NSFile.writeToFile == 1) {
    	bufferWritter.write(getNSResourceAsString(agent, "attribute", new Object[] {
				       name, key, value.toString()
    				})+'\n');
  		}
    }
  }


  /**
   * Prints the group line, then a single "add" line listing every member. Each member carries a
   * leading space and a dollar sign, as in " $a $b".
   */
  protected void printEventGroup(PrintStream ps, NSEventGroup eventGroup)
    throws IOException
  {
    String members = "";
    String name = eventGroup.getName().toString();
    ps.println(getNSResourceAsString(eventGroup, "eg", new Object[] { name }));
   if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(eventGroup, "eg", new Object[] { name })+'\n');
  }
    for (Iterator m =  (eventGroup.getMembers()).iterator();
					m.hasNext(); ) {
    NSObject nso = (NSObject) m.next();
    members += " $" + nso.getName();
  }
    ps.println(getNSResourceAsString(eventGroup, "add", new Object[] { name, members }));
		if (NSFile.writeToFile == 1) {
    bufferWritter.write(getNSResourceAsString(eventGroup, "add", new Object[] { name, members })+'\n');
  }
  }


  /**
   * Prints the prepend fragment, the type-specific lines and the append fragment, in that order.
   * Both fragments receive "$name" as argument 0.
   */
  protected void printNSObject(PrintStream ps, NSTopology top,
			       NSObject nso)
    throws IOException
  {
    if (nso.getName() == null) {
      throw new IllegalArgumentException("nso has no name: " + nso);
    }

    Object[] o = new Object[] { "$" + nso.getName().toString() };

    printExtraNS(ps, nso.getNSPrepend(), o);

    // The instanceof checks run in this order, and the first match wins. A type that matches none
    // of them throws InternalError.
    if (nso instanceof NSVType) {
      printVType(ps, (NSVType) nso);
    } else if (nso instanceof NSNode) {
      printNode(ps, (NSNode) nso);
    } else if (nso instanceof NSProgram) {
			printProgram(ps, (NSProgram) nso);
    } else if( nso instanceof NSLink) {
      printLink(ps, (NSLink) nso);
    } else if (nso instanceof NSLan) {
      printLan(ps, (NSLan) nso);
    } else if (nso instanceof NSAgent) {
      printAgent(ps, (NSAgent) nso);
    } else if (nso instanceof NSEventGroup) {
      printEventGroup(ps, (NSEventGroup) nso);
    } else {
      throw new InternalError();
    }

    printExtraNS(ps, nso.getNSAppend(), o);
  }


  /**
   * Sorts the caller's list in place before printing, so the order the caller sees changes too. An
   * empty list prints nothing at all, not even the "# section" heading or the blank line after it.
   */
  protected void printNSObjects(PrintStream ps, NSTopology top,
				List nsoL, String section)
    throws IOException
  {
    Collections.sort(nsoL);

    NSObject[] nso = (NSObject[]) nsoL.toArray(new NSObject[nsoL.size()]);

    if (nso.length > 0) {
      ps.println("# " + section);
     if (NSFile.writeToFile == 1) {
      bufferWritter.write("# " + section+'\n');
    }
    for (int i = 0; i < nso.length; i++) {
      printNSObject(ps, top, nso[i]);
    }
    ps.println();
        if(NSFile.writeToFile == 1) {
        bufferWritter.write('\n');
    }
  }
  }


  /**
   * Sorts the list in place and prints one attach line for each object that has an attach point;
   * objects without one are skipped. The pattern key is built from NSAttachableObject's own class
   * name rather than the runtime class. It ends in "attach-node" when the attach point is a node
   * and "attach" otherwise.
   */
  protected void printNSAttachableObjects(PrintStream ps,
					  NSTopology top, List l)
    throws IOException
  {
    String key;

    Collections.sort(l);

    NSAttachableObject[] na = (NSAttachableObject[]) l.toArray(new NSAttachableObject[l.size()]);

    if (na.length > 0) {

      for (int i = 0; i < na.length; i++) {
	if (na[i].getAttachPoint() != null) {
	  if (na[i].getAttachPoint() instanceof NSNode) {
	    key = "attach-node";
	  } else {
	    key = "attach";
	  }

	  String f = java.text.MessageFormat.format
	    (this.fileFormat.getString(NSAttachableObject.class.getName() + "."
				       + key),
	     new Object[] { na[i].getName().toString(),
			    na[i].getAttachPoint().getName().toString() });
	  	ps.println(f);

		if (NSFile.writeToFile == 1) {
	  	bufferWritter.write(f+'\n');
		}
	}
      }

      // The blank line is printed whenever the list is non-empty, even if every entry was skipped.
      ps.println();

      	if(NSFile.writeToFile == 1) {
       	bufferWritter.write('\n');
		}
	}
  }


  /**
   * Prints connect lines in list order, with no sorting. Objects without a connect point are
   * skipped.
   */
  protected void printNSConnectableObjects(PrintStream ps,
					   NSTopology top,
					   List l)
    throws IOException
  {
    NSConnectableObject[] na =(NSConnectableObject[]) l.toArray(
    new NSConnectableObject[l.size()]);

    if (na.length > 0) {
      for (int i = 0; i < na.length; i++) {
				if (na[i].getConnectPoint() != null) {
	  			String from;

	  			// An attachable object connects from its attach point's name and any other object
	  			// from its own name. The attachable case expects the attach point to be set.
	  			if (na[i] instanceof NSAttachableObject) {
	      			from = ((NSAttachableObject) na[i]).getAttachPoint().getName().toString();
	  			} else {
	      				from = na[i].getName().toString();
	    			}

	  		String f = MessageFormat.format
	    			(this.fileFormat.getString(
	      			NSConnectableObject.class.getName()
	      			+ ".connect"),
	     			new Object[] { from,
	       			na[i].getConnectPoint().getName().toString() });
   		  	ps.println(f);

   			if (NSFile.writeToFile == 1) {
   			bufferWritter.write(f+'\n');
   		}

	  		if (na[i] instanceof NSAgent) {
	      		NSAgent agent = (NSAgent) na[i];

	      		// Agents marked to start at swapin get a "start" line right after their connect
	      		// line.
	      		if (agent.getStartAtSwapin()) {
						ps.println(getNSResourceAsString(agent, "start",
							new Object[] {
			  				agent.getName().toString() }));
   			if (NSFile.writeToFile == 1) {
				bufferWritter.write(getNSResourceAsString(agent, "start",
							new Object[] {
			  				agent.getName().toString() })+'\n');
   			}
	      		}
	  		}
			}
    	}

      ps.println();
   	if(NSFile.writeToFile == 1) {
    bufferWritter.write('\n');
  }
  }
  }


  /**
   * Prints the firewall line and its rules only when a firewall type is set.
   */
  protected void printNSFirewall(PrintStream ps, NSTopology top)
    throws IOException
  {
    if (!"".equals(top.getFirewallType())) {
      List rules = top.getFirewallRules();

      String f = MessageFormat.format
	(getNSResourceAsString(this, "firewall"),
	 new Object[] { top.getFirewallName(),
			top.getFirewallType(),
			top.getFirewallStyle() });
      ps.println(f);
     if (NSFile.writeToFile == 1) {
		bufferWritter.write(f+'\n');
   }

      for (int i = 0, size = rules.size(); i < size; i++) {
	FirewallRule rule = (FirewallRule) rules.get(i);

	if (!"".equals(rule.getRule())) {
	  // A rule number of -1 selects the unnumbered "rule" pattern. Any other number uses
	  // "numberedrule" and is passed as an Integer. Rules with empty text are skipped.
	  if (rule.getNumber() != -1) {
	    f = MessageFormat.format
	      (getNSResourceAsString(rule, "numberedrule"),
	       new Object[] { top.getFirewallName(),
			      new Integer(rule.getNumber()),
			      rule.getRule() });
	  } else {
	    f = MessageFormat.format
	      (getNSResourceAsString(rule, "rule"),
	       new Object[] { top.getFirewallName(),
			      rule.getRule() });
	  }
	   		ps.println(f);
   		if (NSFile.writeToFile == 1) {
	   		bufferWritter.write(f+'\n');
   		}
	}
      }

      // The blank line depends on the size of the rules list, not on how many rules were printed.
      if (rules.size() > 0) {
				ps.println();
		if (NSFile.writeToFile == 1) {
				bufferWritter.write('\n');
		}
      }
    }
  }


  /**
   * Prints one "param" line for each captured parameter, in Pair order from the TreeSet. Pairs
   * with an empty key are skipped. An empty value is replaced by two quote characters, so the
   * output shows "" instead of nothing.
   */
  protected void printCapturedParameters(PrintStream ps, NSTopology top)
    throws IOException
  {
    String f;
    String key;
    String value;

    TreeSet ts = new TreeSet(top.getCapturedParameters());

    for (Iterator i = ts.iterator(); i.hasNext();) {
      Pair param = (Pair) i.next();
      key = param.getKey();
      value = param.getValue();

      if ("".equals(key)) {
	continue;
      }

      if ("".equals(value)) {
	value = "\"\"";
      }

      f = MessageFormat.format
	(getNSResourceAsString(this, "param"),
	 new Object[] { key, value });
     	ps.println(f);
 	if (NSFile.writeToFile == 1) {
     	bufferWritter.write(f+'\n');
 	}
  }
  }


  /**
   * Prints the topology-wide settings, then each section in a fixed order, then the sync server
   * and routing protocol.
   */
  protected void printTopology(PrintStream ps, NSTopology top)
    throws IOException
  {
    // Set when any of the four global settings prints. The single blank line after them appears
    // only in that case.
    boolean needSpace = false;


    // The next three header lines go to the file only, never to the stream.
    if (NSFile.writeToFile == 1) {
    bufferWritter.write("# Generated by NetlabClient" + "\n");
	}

    if (NSFile.writeToFile == 1) {
    bufferWritter.write("\nset ns [new Simulator]" + "\n");
    }

    if (NSFile.writeToFile == 1) {
    bufferWritter.write("source tb_compat.tcl" + "\n\n");
  }

    if (top.getUseEndNodeShaping()) {
      ps.println(MessageFormat.format
		 (getNSResourceAsString(this, "useendnodeshaping"),
		  new Object[] { "1" }));
		if (NSFile.writeToFile == 1) {
			bufferWritter.write(MessageFormat.format
		 	(getNSResourceAsString(this, "useendnodeshaping"),
		  	new Object[] { "1" })+'\n');
	}
      needSpace = true;
    }

    if (top.getForceEndNodeShaping()) {
      ps.println(MessageFormat.format
		 (getNSResourceAsString(this, "forceendnodeshaping"),
		  new Object[] { "1" }));
      if (NSFile.writeToFile == 1) {
			bufferWritter.write(MessageFormat.format
		 	(getNSResourceAsString(this, "forceendnodeshaping"),
		  	new Object[] { "1" })+'\n');
	}
      needSpace = true;
    }

    if (!"".equals(top.getDelayOS())) {
      ps.println(MessageFormat.format
		 (getNSResourceAsString(this, "delayos"),
		  new Object[] { top.getDelayOS() }));
		if (NSFile.writeToFile == 1) {
			bufferWritter.write(MessageFormat.format
		 	(getNSResourceAsString(this, "delayos"),
		  	new Object[] { top.getDelayOS() })+'\n');
    	}
     	needSpace = true;
    }

    if (!"".equals(top.getJailOS())) {
      ps.println(MessageFormat.format
		 (getNSResourceAsString(this, "jailos"),
		  new Object[] { top.getJailOS() }));
   		if (NSFile.writeToFile == 1) {
			bufferWritter.write(MessageFormat.format
		 	(getNSResourceAsString(this, "jailos"),
		  	new Object[] { top.getJailOS() })+'\n');
   		}
		  needSpace = true;
    }

    if (needSpace) {
      ps.println();
    	if (NSFile.writeToFile == 1) {
			bufferWritter.write('\n');
    	}
  	}


    // The section order decides the script order: types and nodes come before the programs, links,
    // LANs and agents that name them, and attachments and connectors follow.
    printNSObjects(ps, top, top.getVTypes(), "Virtual Types");
    printNSObjects(ps, top, top.getNodes(), "Nodes");
    printNSObjects(ps, top, top.getPrograms(), "Program Agents");
    printNSObjects(ps, top, top.getLinks(), "Links");
    printNSObjects(ps, top, top.getLans(), "Lans");
    printNSObjects(ps, top, top.getAgents(), "Event Agents");
    printNSObjects(ps, top, top.getEventGroups(), "Event Groups");
    printNSAttachableObjects(ps, top, top.getAttachments());
    printNSConnectableObjects(ps, top, top.getConnectors());
    printNSFirewall(ps, top);

    if (!"".equals(top.getSyncServer())) {
      ps.println(MessageFormat.format
		 (getNSResourceAsString(this, "syncserver"),
		  new Object[] { top.getSyncServer() }));
     	if (NSFile.writeToFile == 1) {
   		bufferWritter.write(MessageFormat.format
		 (getNSResourceAsString(this, "syncserver"),
		  new Object[] { top.getSyncServer() })+'\n');
   		}
	}

    if (!"".equals(top.getRoutingProtocol())) {
      ps.println(getNSResourceAsString(top, "rtproto", new Object[] {
				   top.getRoutingProtocol() }));
     if (NSFile.writeToFile == 1) {
      bufferWritter.write (getNSResourceAsString(top, "rtproto", new Object[] {
				   top.getRoutingProtocol() })+'\n');
   }
  }
  }


  /**
   * Prints the topology as an NS script to the stream and, when toFile is 1,
   * also writes it to the file at path.
   */
  public NSFile toStream(PrintStream ps, NSTopology top, int toFile, String path)
		throws IOException
  {
	// Both statics are written before the null checks below, so a bad call still changes the
	// shared flag and path.
	NSFile.writeToFile = toFile;
	NSFile.location = path;

	if (NSFile.writeToFile == 1){
	// The file is created here even when ps or top is null, before those checks throw.
	file = new File(NSFile.location);
	if(!file.exists()){
		file.createNewFile();
	}
	}


    if (ps == null) {
      throw new IllegalArgumentException("ps is null");
    }

    if (top == null) {
      throw new IllegalArgumentException("nst is null");
    }

    try {
      // flatten is paired with unflatten in the finally block, so the topology is restored whether
      // printing finishes or throws.
      top.flatten();

      // Passing false truncates the file, so each run replaces the previous output. It is opened
      // before the captured parameters, which are written to it too.
      if (NSFile.writeToFile == 1) {
        bufferWritter = new BufferedWriter(fileWriter = new FileWriter(file, false));
      }
      // Captured parameters come first in the output, ahead of the header. The header goes only to
      // the stream.
      printCapturedParameters(ps, top);
      ps.print(getNSResourceAsString(this, "header"));
      printTopology(ps, top);

      // print, not println, is used for the stream, while the file copy of the footer gets a
      // trailing newline. The footer's argument is the current date, so two runs differ in that
      // line.
      ps.print(getNSResourceAsString(this, "footer", new Object[] {
				       new Date() }));
      if (NSFile.writeToFile == 1) {
      bufferWritter.write (getNSResourceAsString(this, "footer", new Object[] {
				      new Date() })+'\n');
  }

    } finally {
      // The stream is flushed but not closed, so the caller keeps ownership of ps.
      ps.flush();
      top.unflatten();
      // Closed even when a print step throws, so the file is not left open.
      if (NSFile.writeToFile == 1 && bufferWritter != null) {
      bufferWritter.close();
      }
    }

		return this;
  }


  /**
   * Renders the topology into memory and returns it as a string decoded with the platform default
   * charset. It passes the current static flag and path, so it also rewrites the file when the
   * last toStream call had file output on.
   */
  public String toNSString(NSTopology top)
		throws IOException
  {
    if (top == null) {
      throw new IllegalArgumentException("nst is null");
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

    toStream(new PrintStream(baos), top, NSFile.writeToFile, location);


    return new String(baos.toByteArray());
  }


  /**
   * Generate something that looks useful for debugging.
   *
   * @return
   */
  @Override
  public String toString()
  { return "NSFile" + "[fileFormat=" + this.fileFormat + "]"; }



  /**
   * Used for testing.
   *
   * @param  args  command line arguments are ignored.
   */
  public static void main(String[] args)
		throws Throwable
  {
    // Builds a small sample topology: two "end" nodes joined by a link, a soft virtual type, and
    // four programs that each add one more setting.
    NSTopology top = new NSTopology();

    NSNode n;
    NSVType vt = new NSSoftVType();
    NSProgram prog = new NSProgram();

    NSFile nsf = new NSFile();
    NSLink nsl = new NSLink();
    nsl.setName(new UniqueName("link0"));

    n = new NSNode();
    n.setName(new UniqueName("foobar"));
    n.setHardware("end");
    top.add(n);

    // one program for each combination of settings
    prog=new NSProgram();
    prog.setName(new UniqueName("worker"));
    prog.setNode(n);
    top.add(prog);

    prog=new NSProgram();
    prog.setName(new UniqueName("worker2"));
    prog.setNode(n);
    prog.setDirectory("/tmp");
    top.add(prog);

    prog=new NSProgram();
    prog.setName(new UniqueName("worker3"));
    prog.setNode(n);
    prog.setDirectory("/tmp");
    prog.setCommand("echo 'Hello, World'");
    top.add(prog);

    prog=new NSProgram();
    prog.setName(new UniqueName("worker4"));
    prog.setNode(n);
    prog.setDirectory("/tmp");
    prog.setCommand("echo 'Hello, World'");
    prog.setTimeout(100);
    top.add(prog);

    // Only the first member has a loss rate set. Because printLink reads loss from the left
    // member, this is the value a loss line would carry if this member is the left one.
    nsl.addMember(new NSInterface().setNSObject(n).setIPv4Address("10.1.1.2").setLossRate(0.1));
    NSNode src = n;

    n = new NSNode();
    n.setName(new UniqueName("barfoo"));
    n.setHardware("end");
    top.add(n);

    nsl.addMember(new NSInterface().setNSObject(n).setIPv4Address("10.1.1.3"));
    NSNode dst = n;


    top.add(nsl);

    vt.setName(new UniqueName("end"));

    vt.addMember("pc850");
    vt.addMember("pc600");

    top.add(vt);

    // The traffic object is added as an aggregate, not as a plain object. Its Integer and Double
    // attributes exercise the number path in printAgent if it reaches output as an agent.
    LinkTraffic linkTraffic = new LinkTraffic();
    linkTraffic.setName(new UniqueName("cbr0"));
    linkTraffic.setLeft(src);
    linkTraffic.setRight(dst);
    linkTraffic.setType("UDP");
    linkTraffic.getAttributes().put("packetSize_",
				    new Integer(500));
    linkTraffic.getAttributes().put("interval_",
				    new Double(0.005));

    top.addAggregate(linkTraffic);

    // Passes the statics unchanged. writeToFile defaults to 0, so both runs print only to standard
    // output and write no file.
    nsf.toStream(System.out, top, NSFile.writeToFile, NSFile.location);
    System.out.println("====");
    // A second call on the same topology runs flatten and unflatten again, and the "====" line
    // separates the two outputs.
    nsf.toStream(System.out, top, NSFile.writeToFile, NSFile.location);

  }
}
