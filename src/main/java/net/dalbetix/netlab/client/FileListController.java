package net.dalbetix.netlab.client;

import java.util.Arrays;
import java.util.Vector;

/**
 * A dialog listing either the recent directories (sparePaths, while path is null; one cell "path"
 * per row) or the entries of the directory path (de; cells "name" and "size", the size "(dir)"
 * for a directory).
 */
public class FileListController implements Controller
{
    protected final NetlabClient netbuild;

    protected Object view;
    protected String path;
    protected DirectoryEntry de [];
    protected Vector sparePaths;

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
     * Shows the dialog, titled with the text of the menu item or button that started it.
     */
    public Controller triggeredBy(Object view)
        throws Exception
    {
	netbuild.setString(this.view, "text", netbuild.getString(view, "text"));
	netbuild.add(this.view);
	return this;
    }

    public Controller modelChanged(Object model)
    {
	return this;
    }

    private final void addCell(Object row, String name, String value)
    {
	Object cell = netbuild.create("cell");
	netbuild.setString(cell, "name", name);
	netbuild.setString(cell, "text", value);
	netbuild.add(row, cell);
    }

    /**
     * Fills jDirectoryList and shows path (or "" for the recent list) in jLocationLabel. jCombo and
     * jFileLabel are left as they are.
     */
    public void updateFileList
	(Object jCombo,
	 Object jLocationLabel, Object jFileLabel, Object jDirectoryList)
    {
	Object rows [] = netbuild.getItems(jDirectoryList);
	for ( int i = 0; i < rows.length; i++ ) {
	    netbuild.remove(rows[i]);
	}

	if ( path == null ) {
	    netbuild.setString(jLocationLabel, "text", "");
	    for ( int i = 0; i < sparePaths.size(); i++ ) {
		Object row = netbuild.create("row");
		addCell(row, "path", sparePaths.elementAt(i).toString());
		netbuild.add(jDirectoryList, row);
	    }
	} else {
	    netbuild.setString(jLocationLabel, "text", path);
	    Arrays.sort(de);
	    for ( int i = 0; i < de.length; i++ ) {
		Object row = netbuild.create("row");
		addCell(row, "name", de[i].getName());
		addCell(row, "size", de[i].getSize());
		netbuild.add(jDirectoryList, row);
	    }
	}
    }

    public String getCellValue(Object row, String cellName)
    {
	return netbuild.getString(netbuild.find(row, cellName), "text");
    }

    public void cancel()
    {
	netbuild.remove(view);
    }

    public String toString()
    {
	return new StringBuffer("FileListController[path=")
	    .append(path)
	    .append("; sparePaths=")
	    .append(sparePaths)
	    .append(']')
	    .toString();
    }

    public FileListController(NetlabClient context)
    {
	netbuild = context;
    }
}
