/*
 * Backs the preferences dialog: showPanel copies the site, user, host, path, xterm, browser and
 * SSH template settings from NetlabPreferences into the dialog fields, and ok writes the edited
 * strings back, persists them and closes the dialog. cancel closes it without saving. The
 * preferences object is fetched once in the constructor.
 */
package net.dalbetix.netlab.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class NetlabPreferencesController implements Controller
{
    protected final NetlabClient netbuild;
    protected NetlabPreferences nbp;

    protected Object view;

    public void showView(Object view)
        throws Exception
    {
	netbuild.showView(view);
    }

    public Controller setView(Object view)
    {
	this.view = view;
	return this;
    }

    /**
     * Shows the stored view, not the one passed in.
     */
    public Controller triggeredBy(Object view)
    {
	netbuild.add(this.view);
	return this;
    }

    public Controller modelChanged(Object model)
    {
	return this;
    }

    public void showPanel
	(Object jDialog,
	 Object jSite, Object jUser, Object jHost, Object jPath,
	 Object jXterm, Object jBrowser, Object jTemplate)
    {
	if ( nbp != null ) {
	    netbuild.setString(jSite, "text", nbp.getDalbetixWeb());
	    netbuild.setString(jUser, "text", nbp.getDalbetixUserName());
	    netbuild.setString(jHost, "text", nbp.getDalbetixHost());
	    netbuild.setString(jPath, "text", nbp.getDalbetixPath());
	    netbuild.setString(jXterm, "text", nbp.getXtermCommand());
	    netbuild.setString(jBrowser, "text", nbp.getBrowserCommand());
	    netbuild.setString(jTemplate, "text", nbp.getSshTemplate());
	}
    }

    public void resetSshTemplate(Object jTemplate)
    {
	// Placeholders {0} to {2} are described by the template's own comment lines.
	netbuild.setString(jTemplate, "text",
			   NetlabPreferences.DEFAULT_SSH_TEMPLATE);
    }

    /**
     * Clears the SSH configuration before writing the new values, then persists them, refreshes
     * the experiment menu and closes the dialog.
     */
    public void ok
	(Object jDialog, String site, String user, String host, String path,
	 String xterm, String browser, String sshTemplate)
    {
	nbp.clearSshConfiguration();

	nbp.setProperty("net.dalbetix.netlab.client.dalbetix.web", site);
	nbp.setProperty("net.dalbetix.netlab.client.dalbetix.user", user);
	nbp.setProperty("net.dalbetix.netlab.client.dalbetix.host", host);
	nbp.setProperty("net.dalbetix.netlab.client.dalbetix.path", path);
	nbp.setProperty("net.dalbetix.netlab.client.xterm", xterm);
	// An empty browser field removes the key instead of storing an empty command.
	if ( !"".equals(browser) ) {
	    nbp.setProperty("com.Ostermiller.util.Browser.open", browser);
	} else {
	    nbp.remove("com.Ostermiller.util.Browser.open");
	}

	// A template equal to the default is represented by deleting the custom file; any other text
	// is written in the platform default charset, and a write failure is only logged.
	if ( sshTemplate.equals(NetlabPreferences.DEFAULT_SSH_TEMPLATE) ) {
	    NetlabPreferences.NETLAB_SSH_CONFIG_TEMPLATE.delete();
	} else {
	    try {
		FileOutputStream fos =
		    new FileOutputStream
		    (NetlabPreferences.NETLAB_SSH_CONFIG_TEMPLATE);
		fos.write(sshTemplate.getBytes());
		fos.close();
	    } catch ( IOException ioe ) {
		ioe.printStackTrace(System.err);
	    }
	}

	BrowserController.flush();

	// A failed store is reported, but the menu update and dialog close still happen.
	try {
	    nbp.store();
	} catch ( IOException ioe ) {
	    netbuild.showErrorDialog
		("Error while saving preferences: " + ioe.getMessage(), null);
	}

	netbuild.updateExperimentMenu();
	cancel(jDialog);
    }

    public void cancel(Object jDialog)
    {
	netbuild.remove(jDialog);
    }

    public String toString()
    {
	return new StringBuffer("NetlabPreferencesController")
	    .append("[netbuild=")
	    .append(netbuild)
	    .append("; nbp=")
	    .append(nbp)
	    .append(']')
	    .toString();
    }

    public NetlabPreferencesController(NetlabClient context)
    {
	netbuild = context;

	nbp = netbuild.getPreferences();
    }

    /**
     * Accepts names ending in .pub except identity.pub, id_rsa.pub and id_dsa.pub; for example
     * work.pub passes and id_rsa.pub does not.
     */
    static final class PublicKeyFilter implements FilenameFilter
    {
	public final boolean accept(File directory, String name)
	{
	    if ( "identity.pub".equals(name) || "id_rsa.pub".equals(name) ||
		 "id_dsa.pub".equals(name) ) {
		return false;
	    } else {
		return name.endsWith(".pub");
	    }
	}
    }
}
