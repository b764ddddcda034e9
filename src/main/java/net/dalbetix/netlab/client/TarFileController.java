/*
 * Prepares a view that opens a tar-file dialog. triggeredBy gives the view an empty TreeSet model
 * if it has none, makes it draggable, points its action at showView, and records this controller,
 * the dialog layout and the list controller class as view properties before showing and focusing
 * it.
 */
package net.dalbetix.netlab.client;

import java.util.TreeSet;

public class TarFileController implements Controller
{
    protected final NetlabClient netbuild;

    public void showView(Object view)
        throws Exception
    {
	netbuild.showView(view);
    }

    /**
     * The view is not stored; the other methods take it as an argument.
     */
    public Controller setView(Object view)
    {
	return this;
    }

    public Controller modelChanged(Object model)
    {
	return this;
    }

    public Controller triggeredBy(Object view)
        throws Exception
    {
	if ( netbuild.getProperty(view, "model") == null ) {
	    netbuild.putProperty(view, "model", new TreeSet());
	}

	netbuild.setBoolean(view, "draggable", true);
	netbuild.setMethod(view, "action", "showView(this)", view, this);

	netbuild.putProperty(view, "nsocontroller", this);
	netbuild.putProperty(view, "view", "tarfilesdialog.xml");
	netbuild.putProperty
	    (view, "controller",
	     "net.dalbetix.netlab.client.TarFileListController");

	showView(view);

	netbuild.requestFocus(view);

	return this;
    }

    public String toString()
    {
	return "TarFileController[]";
    }

    public TarFileController(NetlabClient context)
    {
	netbuild = context;
    }
}
