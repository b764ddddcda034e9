package net.dalbetix.netlab.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The user's preferences, kept in ~/.netlab/preferences.properties. The SSH template file lies
 * beside it.
 */
public class NetlabPreferences extends java.util.Properties
{
    /** The SSH template file, beside the file of the latest preferences made. */
    public static File NETLAB_SSH_CONFIG_TEMPLATE;
    /** The SSH configuration made from the template for the current user and host. */
    private static File NETLAB_SSH_CONFIG;

    /** The text that NetlabPreferencesController.resetSshTemplate shows. */
    static final String DEFAULT_SSH_TEMPLATE =
	"\n# {0} -> User name\n# {1} -> Path to known hosts file\n# {2} -> Forward X11 (yes|no)\n\nProtocol 2\nPasswordAuthentication no\nChallengeResponseAuthentication yes\nCompression yes\nUser {0}\nBatchMode yes\nUserKnownHostsFile {1}\nForwardX11 {2}\nStrictHostKeyChecking yes\n";

    /** Taken from user.home when made, so that tests and tries can move it. */
    protected final File file;

    /**
     * Reads the preferences file; a missing or unreadable file leaves the preferences empty. The
     * directory is made, so that the template file can be written before the first store.
     */
    public void load()
    {
	file.getParentFile().mkdirs();
	if ( file.exists() ) {
	    try {
		InputStream in = new FileInputStream(file);
		try {
		    load(in);
		} finally {
		    in.close();
		}
	    } catch ( IOException ioe ) {
		ioe.printStackTrace(System.err);
	    }
	}
    }

    public void store()
	throws IOException
    {
	file.getParentFile().mkdirs();
	OutputStream out = new FileOutputStream(file);
	try {
	    store(out, "Netlab preferences");
	} finally {
	    out.close();
	}
    }

    public String getDalbetixWeb()
    {
	return getProperty("net.dalbetix.netlab.client.dalbetix.web", "");
    }

    public String getDalbetixUserName()
    {
	return getProperty("net.dalbetix.netlab.client.dalbetix.user", "");
    }

    /** The test-bed server's host, possibly with ":port". */
    public String getDalbetixHost()
    {
	return getProperty("net.dalbetix.netlab.client.dalbetix.host", "");
    }

    public String getDalbetixPath()
    {
	return getProperty("net.dalbetix.netlab.client.dalbetix.path", "");
    }

    /** The host without its port. */
    public String getDalbetixDomain()
    {
	String host = getDalbetixHost();
	int colon = host.indexOf(':');

	return colon < 0 ? host : host.substring(0, colon);
    }

    public String getXtermCommand()
    {
	return getProperty("net.dalbetix.netlab.client.xterm", "");
    }

    public String getBrowserCommand()
    {
	return getProperty("com.Ostermiller.util.Browser.open", "");
    }

    /** The template file's text, else the default template. */
    public String getSshTemplate()
    {
	if ( NETLAB_SSH_CONFIG_TEMPLATE.exists() ) {
	    try {
		InputStream in = new FileInputStream(NETLAB_SSH_CONFIG_TEMPLATE);
		try {
		    return new String(in.readAllBytes());
		} finally {
		    in.close();
		}
	    } catch ( IOException ioe ) {
		ioe.printStackTrace(System.err);
	    }
	}
	return DEFAULT_SSH_TEMPLATE;
    }

    /** Drops the SSH configuration made for the previous user and host. */
    public void clearSshConfiguration()
    {
	NETLAB_SSH_CONFIG.delete();
    }

    /** A date stored as milliseconds, or null when unset or unreadable. */
    public Date getDateProperty(String key)
    {
	String value = getProperty(key);
	if ( value != null ) {
	    try {
		return new Date(Long.parseLong(value));
	    } catch ( NumberFormatException nfe ) {
	    }
	}
	return null;
    }

    public void setDateProperty(String key, Date date)
    {
	setProperty(key, Long.toString(date.getTime()));
    }

    /** The values of prefix0, prefix1, ... up to the first missing one, at most max. */
    public Vector getVector(String prefix, int max)
    {
	Vector vector = new Vector();
	for ( int i = 0; i < max; i++ ) {
	    String value = getProperty(prefix + i);
	    if ( value == null ) {
		break;
	    }
	    vector.addElement(value);
	}
	return vector;
    }

    public void setVector(String prefix, Vector vector)
    {
	for ( Enumeration e = propertyNames(); e.hasMoreElements(); ) {
	    String key = (String)e.nextElement();
	    if ( key.startsWith(prefix) ) {
		remove(key);
	    }
	}
	for ( int i = 0; i < vector.size(); i++ ) {
	    setProperty(prefix + i, vector.elementAt(i).toString());
	}
    }

    public NetlabPreferences()
    {
	File directory = new File(System.getProperty("user.home"), ".netlab");
	file = new File(directory, "preferences.properties");
	NETLAB_SSH_CONFIG_TEMPLATE = new File(directory, "ssh_config_template");
	NETLAB_SSH_CONFIG = new File(directory, "ssh_config");
    }
}
