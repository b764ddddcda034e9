package net.dalbetix.netlab.client;

import java.io.File;
import java.util.SortedSet;
import java.util.Vector;

import net.dalbetix.ns.NSTarFile;

/**
 * The tar files dialog of a node panel's tar button: browses like the file dialog, and adds the
 * chosen file with its destination to the node's tar files (the panel controller's
 * "selection.tarFiles", found through the button's "objcontroller").
 */
public class TarFileListController extends LocalFileListController
{
    protected SortedSet tarFiles;

    /** The tar files shown in the dialog's list, and the one selected there. */
    public Vector tarList;
    public Object selectedTar;

    public Controller triggeredBy(Object view)
	throws Exception
    {
	tarFiles = (SortedSet)netbuild.getKeyValue().getKeyValueAsSingleton
	    (netbuild.getProperty(view, "objcontroller"), "selection.tarFiles");
	netbuild.getKeyValue().setKeyValue(this, "tarList", new Vector(tarFiles));

	return super.triggeredBy(view);
    }

    /**
     * Adds the chosen file; without a file name or a destination it only beeps.
     */
    public void ok(Object jLocationLabel, Object jFileLabel)
    {
	String name = netbuild.getString(jFileLabel, "text");
	String destination =
	    netbuild.getString(netbuild.find(view, "tarDestination"), "text");

	if ( "".equals(name) || "".equals(destination) ) {
	    netbuild.getToolkit().beep();
	} else {
	    File tar = new File(netbuild.getString(jLocationLabel, "text"), name);
	    tarFiles.add(new NSTarFile(destination, tar.getPath()));
	    netbuild.getKeyValue().setKeyValue(this, "tarList", new Vector(tarFiles));
	}
    }

    public void removeTarFile()
    {
	if ( selectedTar instanceof NSTarFile ) {
	    tarFiles.remove(selectedTar);
	    netbuild.getKeyValue().setKeyValue(this, "tarList", new Vector(tarFiles));
	}
    }

    public String toString()
    {
	return new StringBuffer("TarFileListController[")
	    .append(super.toString())
	    .append("; tarFiles=")
	    .append(tarFiles)
	    .append(']')
	    .toString();
    }

    public TarFileListController(NetlabClient context)
    {
	super(context);
    }
}
