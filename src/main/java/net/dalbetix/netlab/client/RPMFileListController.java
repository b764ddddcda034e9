package net.dalbetix.netlab.client;

import java.io.File;
import java.util.SortedSet;
import java.util.Vector;

/**
 * The RPM files dialog of a node panel's RPM button: browses like the file dialog, and adds the
 * chosen file to the node's RPM files (the panel controller's "selection.RPMFiles", found through
 * the button's "objcontroller").
 */
public class RPMFileListController extends LocalFileListController
{
    protected SortedSet rpmFiles;

    /** The RPM files shown in the dialog's list, and the one selected there. */
    public Vector rpmList;
    public Object selectedRPM;

    public Controller triggeredBy(Object view)
	throws Exception
    {
	rpmFiles = (SortedSet)netbuild.getKeyValue().getKeyValueAsSingleton
	    (netbuild.getProperty(view, "objcontroller"), "selection.RPMFiles");
	netbuild.getKeyValue().setKeyValue(this, "rpmList", new Vector(rpmFiles));

	return super.triggeredBy(view);
    }

    /**
     * Adds the chosen file; without a file name it only beeps.
     */
    public void ok(Object jLocationLabel, Object jFileLabel)
    {
	String name = netbuild.getString(jFileLabel, "text");

	if ( "".equals(name) ) {
	    netbuild.getToolkit().beep();
	} else {
	    File rpm = new File(netbuild.getString(jLocationLabel, "text"), name);
	    rpmFiles.add(rpm.getPath());
	    netbuild.getKeyValue().setKeyValue(this, "rpmList", new Vector(rpmFiles));
	}
    }

    public void removeRPMFile()
    {
	if ( selectedRPM instanceof String ) {
	    rpmFiles.remove(selectedRPM);
	    netbuild.getKeyValue().setKeyValue(this, "rpmList", new Vector(rpmFiles));
	}
    }

    public RPMFileListController(NetlabClient context)
    {
	super(context);
    }
}
