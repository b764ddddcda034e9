/*
 * Stand-in for the test-bed server (not part of the client): a small XML-RPC server on
 * 127.0.0.1 that answers the client's test-bed calls from data files.
 */
package net.dalbetix.netlab.stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

/**
 * Stand-in for the test-bed server. It answers
 * <ul>
 * <li>{@code dalbetix.news({since: date[, until: date]})}: the news items dated from since up to
 *     until (or now);</li>
 * <li>{@code experiment.virtual_topology({pid: string, eid: string})}: that experiment's
 *     virtual topology, a struct of arrays of rows, one array per section of its file;</li>
 * <li>{@code node.typeinfo({})}: the node types, a struct of rows keyed by their "type";</li>
 * </ul>
 * from the files given on the command line:
 * <pre>
 * java net.dalbetix.netlab.stubs.TestbedStandIn PORT news=FILE nodetypes=FILE PID/EID=FILE...
 * </pre>
 * Data files hold one row per line: {@code key=value|key=value|...}; "#" starts a comment line
 * and "[name]" starts a section (experiment files). A value is sent as an int when it reads as
 * one, as a double when it reads as a decimal number, as a date when it is "yyyy-MM-dd HH:mm",
 * "today" or "today-N" (N days before the stand-in started), else as a string.
 */
public class TestbedStandIn implements XmlRpcHandler
{
    protected final Date started = new Date();

    protected Vector news = new Vector();
    protected Hashtable nodeTypes = new Hashtable();
    /** "pid/eid" to the experiment's virtual topology. */
    protected Hashtable experiments = new Hashtable();

    public Object execute(String method, Vector params)
	throws Exception
    {
	Hashtable args = params.size() > 0 ? (Hashtable) params.elementAt(0) : new Hashtable();

	if ( method.equals("dalbetix.news") ) {
	    Date since = (Date) args.get("since");
	    Date until = args.containsKey("until") ? (Date) args.get("until") : new Date();
	    Vector result = new Vector();
	    for ( int i = 0; i < news.size(); i++ ) {
		Hashtable item = (Hashtable) news.elementAt(i);
		Date date = (Date) item.get("date");
		if ( !date.before(since) && !date.after(until) ) {
		    result.addElement(item);
		}
	    }
	    return result;
	} else if ( method.equals("experiment.virtual_topology") ) {
	    String name = args.get("pid") + "/" + args.get("eid");
	    Hashtable topology = (Hashtable) experiments.get(name);
	    if ( topology == null ) {
		throw new Exception("No such experiment: " + name);
	    }
	    return topology;
	} else if ( method.equals("node.typeinfo") ) {
	    return nodeTypes;
	}
	throw new Exception("No such method: " + method);
    }

    /** Reads a data file: its sections, each a Vector of rows ("" holds rows before any section). */
    protected Hashtable readSections(String file)
	throws IOException, ParseException
    {
	Hashtable sections = new Hashtable();
	Vector rows = new Vector();
	sections.put("", rows);

	BufferedReader in = new BufferedReader(new FileReader(file));
	try {
	    for ( String line; (line = in.readLine()) != null; ) {
		line = line.trim();
		if ( line.length() == 0 || line.startsWith("#") ) {
		    continue;
		}
		if ( line.startsWith("[") && line.endsWith("]") ) {
		    rows = new Vector();
		    sections.put(line.substring(1, line.length() - 1), rows);
		    continue;
		}
		Hashtable row = new Hashtable();
		String fields [] = line.split("\\|");
		for ( int i = 0; i < fields.length; i++ ) {
		    int eq = fields[i].indexOf('=');
		    if ( eq < 0 ) {
			throw new ParseException(file + ": no '=' in " + fields[i], 0);
		    }
		    row.put(fields[i].substring(0, eq).trim(),
			    value(fields[i].substring(eq + 1).trim()));
		}
		rows.addElement(row);
	    }
	} finally {
	    in.close();
	}
	return sections;
    }

    protected Object value(String text)
	throws ParseException
    {
	if ( text.matches("-?\\d+") ) {
	    return Integer.valueOf(text);
	} else if ( text.matches("-?\\d*\\.\\d+") ) {
	    return Double.valueOf(text);
	} else if ( text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d") ) {
	    return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	} else if ( text.matches("today(-\\d+)?") ) {
	    int days = text.length() > 5 ? Integer.parseInt(text.substring(6)) : 0;
	    return new Date(started.getTime() - days * 24L * 60 * 60 * 1000);
	}
	return text;
    }

    /** Reads the files named by the arguments (see the class comment). */
    public TestbedStandIn(String args [])
	throws IOException, ParseException
    {
	for ( int i = 0; i < args.length; i++ ) {
	    int eq = args[i].indexOf('=');
	    String kind = args[i].substring(0, eq);
	    Hashtable sections = readSections(args[i].substring(eq + 1));
	    if ( kind.equals("news") ) {
		news = (Vector) sections.get("");
	    } else if ( kind.equals("nodetypes") ) {
		Vector rows = (Vector) sections.get("");
		for ( int j = 0; j < rows.size(); j++ ) {
		    Hashtable row = (Hashtable) rows.elementAt(j);
		    nodeTypes.put(row.get("type"), row);
		}
	    } else {
		sections.remove("");
		experiments.put(kind, sections);
	    }
	}
    }

    /** Serves the stand-in on 127.0.0.1:port; shutdown() on the result stops it. */
    public static WebServer start(int port, String files [])
	throws Exception
    {
	WebServer server = new WebServer(port, InetAddress.getByName("127.0.0.1"));
	server.addHandler("$default", new TestbedStandIn(files));
	server.start();
	return server;
    }

    public static void main(String args [])
	throws Exception
    {
	String files [] = new String[args.length - 1];
	System.arraycopy(args, 1, files, 0, files.length);
	start(Integer.parseInt(args[0]), files);
	System.out.println("Test-bed stand-in listening on 127.0.0.1:" + args[0]);
    }
}
