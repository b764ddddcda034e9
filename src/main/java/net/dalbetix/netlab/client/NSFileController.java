/*
 * Keeps an NSFile in step with the items of a UI field. setField and setNSFile, which return this
 * for chaining, must both be called before update, which replaces the file's contents with each
 * item's model object in item order.
 */
package net.dalbetix.netlab.client;

import net.dalbetix.ns.NSFile;
import net.dalbetix.ns.NSObject;

public class NSFileController
{
    protected final NetlabClient netbuild;

    protected Object field;
    protected NSFile nsf;

    public NSFileController setField(Object field)
    {
	this.field = field;
	return this;
    }

    public Object getField()
    {
	return field;
    }

    public NSFileController setNSFile(NSFile nsf)
    {
	this.nsf = nsf;
	return this;
    }

    public NSFile getNSFile()
    {
	return nsf;
    }

    /**
     * Clearing first makes removed items disappear; every item's model property must be an
     * NSObject or the cast fails.
     */
    public void update()
    {
	nsf.clear();

	// Rebuild the file from the models of the field's items.
	Object items[] = netbuild.getItems(field);
	for ( int i = 0; i < items.length; i++ ) {
	    nsf.add((NSObject)netbuild.getProperty(items[i], "model"));
	}
    }

    public String toString()
    {
	return new StringBuffer("NSFileController[netbuild=")
	    .append(netbuild)
	    .append("; field=")
	    .append(field)
	    .append("; nsf=")
	    .append(nsf)
	    .append(']')
	    .toString();
    }

    public NSFileController(NetlabClient context)
    {
	netbuild = context;
    }
}
