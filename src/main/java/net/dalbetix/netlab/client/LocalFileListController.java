/*
 * Drives a file chooser over the local filesystem for opening, saving or exporting, on top of
 * FileListController's list display. With path null the list shows rows whose path cell names a
 * directory to enter; otherwise it shows the entries of jPath. acceptFile, setPath, parent and
 * spare move between these, and updateDirectoryEntries turns jPath into DirectoryEntry rows. ok
 * closes the view, then opens the file or, for save and export, writes it, asking first through
 * overwrite when it exists. Each directory used in ok joins a recent list kept in preferences and
 * seeded with the home and working directories.
 */
package net.dalbetix.netlab.client;

import java.io.File;

public class LocalFileListController extends FileListController
{
    /**
     * Cap on sparePaths; once it is reached, ok drops the oldest entry that follows the defaults.
     */
    private static final int RECENT_DIR_COUNT = 10;
    /**
     * Seed entries for an empty recent list; they sit at indices 0 and 1, below the index ok
     * evicts from.
     */
    private static final String DEFAULT_RECENT_DIRS [] =
    {
	System.getProperty("user.home"),
	System.getProperty("user.dir"),
    };

    /**
     * Taken from the triggering view's direction property; ok and writeFile compare it with open,
     * save and export.
     */
    protected String direction;
    /**
     * jPath is the directory being listed; jFile is the target built by ok and still used by
     * writeFile after an overwrite prompt.
     */
    protected File
	jPath,
	jFile;

    public Controller triggeredBy(Object view)
	throws Exception
    {
	direction = (String)netbuild.getProperty(view, "direction");

	return super.triggeredBy(view);
    }

    /**
     * Sets path from jPath and rebuilds the de rows from its children in listFiles order before
     * redrawing; jPath must be non-null here.
     */
    private final void updateDirectoryEntries
	(Object jCombo,
	 Object jLocationLabel, Object jFileLabel, Object jDirectoryList)
    {
	path = jPath.getAbsolutePath();
	    
	File jFiles [] = jPath.listFiles();
	// A directory that is gone or cannot be read lists as empty.
	if ( jFiles == null ) {
	    jFiles = new File[0];
	}

	// de is inherited from FileListController.
	de = new DirectoryEntry[jFiles.length];
	for ( int i = 0; i < de.length; i++ ) {
	    de[i] = new DirectoryEntry(jFiles[i]);
	}

	updateFileList(jCombo, jLocationLabel, jFileLabel, jDirectoryList);
    }

    /**
     * Labels the recent button, then lists jPath if a directory is already chosen, or else redraws
     * the current rows through updateFileList.
     */
    public void showPanel
	(Object jDialog, Object jCombo,
	 Object jLocationLabel, Object jFileLabel,
	 Object jRecentButton, Object jDirectoryList)
    {
	netbuild.setString(jRecentButton, "text", "Recent");
	netbuild.setString(jRecentButton, "tooltip",
			   "Show the list of recently used directories");

	if ( path != null ) {
	    updateDirectoryEntries
		(jCombo, jLocationLabel, jFileLabel, jDirectoryList);
	} else {
	    updateFileList
		(jCombo, jLocationLabel, jFileLabel, jDirectoryList);
	}
    }

    /**
     * Row activation: with path null it enters the directory in the row's path cell; in a
     * directory it descends when the size cell reads (dir), and otherwise puts the name in the
     * file field and finishes through ok.
     */
    public void acceptFile
	(Object jDialog, Object jSelected,
	 Object jLocationLabel, Object jFileLabel, Object jDirectoryList)
        throws Exception
    {
	if ( path == null ) {
	    jPath = new File(getCellValue(jSelected, "path"));
	    updateDirectoryEntries
		(jDialog, jLocationLabel, jFileLabel, jDirectoryList);
	    netbuild.requestFocus(jDialog);
	} else {
	    String pathName = getCellValue(jSelected, "name");
	    String special = getCellValue(jSelected, "size");
	    if ( "(dir)".equals(special) ) {
		jPath = new File(jPath, pathName);
		updateDirectoryEntries
		    (jDialog, jLocationLabel, jFileLabel, jDirectoryList);
		netbuild.requestFocus(jDialog);
	    } else {
		netbuild.setString(jFileLabel, "text", pathName);
		ok(jLocationLabel, jFileLabel);
	    }
	}
    }

    /**
     * Navigates to the typed location: an empty field returns to the path-null list, and a
     * directory becomes jPath with focus moving to the file field.
     */
    public void setPath
	(Object jDialog, Object jLocationLabel,
	 Object jFileLabel, Object jDirectoryList)
    {
	String path = netbuild.getString(jLocationLabel, "text");
	if ( "".equals(path) ) {
	    spare
		(jDialog, jLocationLabel, jFileLabel, jDirectoryList);
	} else {
	    File jPath = new File(path);
	    // For a location that is not a directory, it beeps and keeps focus on the location field,
	    // leaving jPath unchanged.
	    if ( jPath.isDirectory() ) {
		this.jPath = jPath;
		updateDirectoryEntries
		    (jDialog, jLocationLabel, jFileLabel, jDirectoryList);
		netbuild.requestFocus(jFileLabel);
	    } else {
		netbuild.getToolkit().beep();
		netbuild.requestFocus(jLocationLabel);
	    }
	}
    }

    public void setFile(Object jLocationLabel)
    {
        netbuild.requestFocus(jLocationLabel);
    }

    /**
     * Clearing both jPath and path is what showPanel and acceptFile test to show the path-null
     * list.
     */
    public void spare
	(Object jDialog,
	 Object jLocationLabel, Object jFileLabel, Object jDirectoryList)
    {
	jPath = null;
	path = null;

	updateFileList
	    (jDialog, jLocationLabel, jFileLabel, jDirectoryList);
    }

    /**
     * At a filesystem root getParentFile is null and nothing changes; jPath must already be set.
     */
    public void parent
	(Object jDialog,
	 Object jLocationLabel, Object jFileLabel, Object jDirectoryList)
    {
	if ( jPath.getParentFile() != null ) {
	    jPath = jPath.getParentFile();
	    updateDirectoryEntries
		(jDialog, jLocationLabel, jFileLabel, jDirectoryList);
	}
    }

    /**
     * The view is removed before acting so the overwrite prompt takes its place; overwrite with
     * choice 0 adds it back.
     */
    public void ok(Object jLocationLabel, Object jFileLabel)
        throws Exception
    {
	netbuild.remove(view);

	String path = netbuild.getString(jLocationLabel, "text");
	String name = netbuild.getString(jFileLabel, "text");

	// Failures are logged and shown in a dialog, and do not stop the recent-directory update
	// below.
	try {
	    jFile = new File(path, name);

	    // Any direction other than open is treated as a write, and writeFile rejects the unknown
	    // ones.
	    if ( "open".equals(direction) ) {
		netbuild.openFile(jFile);
	    } else {
		if ( jFile.exists() ) {
		    netbuild.showChoiceDialog
			("Overwrite existing file?", this,
			 "overwrite(choice, 1)", "overwrite(choice, 0)");
		} else {
		    writeFile();
		}
	    }
	} catch ( Throwable t ) {
	    t.printStackTrace();
	    netbuild.showErrorDialog(t.getMessage(), null);
	}

	// The directory is recorded even while an overwrite answer is pending. With 10 entries, the
	// one at index 2, the first after the two defaults, is removed before appending, so the size
	// stays at 10.
	if ( !sparePaths.contains(path) ) {
	    if ( sparePaths.size() == RECENT_DIR_COUNT ) {
		sparePaths.remove(DEFAULT_RECENT_DIRS.length);
	    }

	    sparePaths.addElement(path);

	    NetlabPreferences nbp = netbuild.getPreferences();
	    nbp.setVector("net.dalbetix.netlab.client.recent.dir.", sparePaths);
	    nbp.store();
	}
    }
    
    /**
     * Callback for the overwrite dialog: choice 0 re-adds the chooser view, any other value writes
     * jFile.
     */
    public void overwrite(Object jDialog, int choice)
        throws Exception
    {
	netbuild.remove(jDialog);
	if ( choice == 0 ) {
	    netbuild.add(view);
	} else {
	    writeFile();
	}
    }

    /**
     * Only save and export lead to a write; ok never calls this for open, and any other value
     * throws InternalError.
     */
    protected void writeFile()
        throws Exception
    {
	if ( "save".equals(direction) ) {
	    netbuild.saveAs(jFile);
	} else if ( "export".equals(direction) ) {
	    netbuild.exportAs(jFile);
	} else {
	    throw new InternalError();
	}
    }

    public String toString()
    {
	return new StringBuffer("LocalFileListController[")
	    .append(super.toString())
	    .append(']')
	    .toString();
    }

    /**
     * Reads the recent list from preferences under the same key ok stores to, and seeds the two
     * defaults when it comes back empty.
     */
    public LocalFileListController(NetlabClient context)
    {
	super(context);

	NetlabPreferences nbp = netbuild.getPreferences();
	sparePaths = nbp.getVector("net.dalbetix.netlab.client.recent.dir.",
				   RECENT_DIR_COUNT);
	if ( sparePaths.size() == 0 ) {
	    for ( int i = 0; i < DEFAULT_RECENT_DIRS.length; i++ ) {
		sparePaths.addElement(DEFAULT_RECENT_DIRS[i]);
	    }
	}
    }
}
