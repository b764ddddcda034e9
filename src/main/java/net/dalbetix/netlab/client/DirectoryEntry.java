package net.dalbetix.netlab.client;

import java.io.File;

/**
 * One entry of a directory listing: its name and its size, or "(dir)" for a directory. Entries
 * sort by name.
 */
public class DirectoryEntry implements Comparable
{
    protected final File file;

    public String getName()
    {
	return file.getName();
    }

    public String getSize()
    {
	return file.isDirectory() ? "(dir)" : Long.toString(file.length());
    }

    public int compareTo(Object o)
    {
	return getName().compareTo(((DirectoryEntry)o).getName());
    }

    public DirectoryEntry(File file)
    {
	this.file = file;
    }
}
