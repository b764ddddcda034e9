/*
 * Shows a news dialog for the configured domain. The first showPanel call downloads the past
 * year's items on a background thread through DalbetixDalbetixProxy, then calls showPanel again so
 * the list is filled once, and synced blocks any repeat fill. Rows newer than the shared LAST_READ
 * date get a flag icon, which openLink clears before opening the item's page in a browser.
 */
package net.dalbetix.netlab.client;

import java.awt.Cursor;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.dalbetix.netlab.client.dalbetix.DalbetixDalbetixProxy;

public class NewsController implements Controller
{
    protected final NetlabClient netbuild;

    protected Object view;

    /**
     * Null until the download finishes; a non-null value is what makes showPanel fill the list
     * instead of downloading.
     */
    protected Vector news;
    protected boolean synced;

    /**
     * Shared by all instances and loaded on first construction; a download only writes the
     * preference, so flags keep using the loaded value until updateLastRead runs again.
     */
    private static Date LAST_READ;

    static synchronized void updateLastRead(NetlabPreferences nbp)
    {
	LAST_READ = nbp.getDateProperty("net.dalbetix.netlab.client.last_news");
    }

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

    public Controller triggeredBy(Object view)
        throws Exception
    {
	netbuild.add(this.view);
	return this;
    }

    public Controller modelChanged(Object model)
    {
	return this;
    }

    //
    // Methods to handle the news list.
    //
    private final void setCellValue(Object row, String name, String value)
    {
	Object cell = netbuild.find(row, name);

	netbuild.setString(cell, "text", value);
    }

    private final String getCellValue(Object row, String name)
    {
	Object cell = netbuild.find(row, name);

	return netbuild.getString(cell, "text");
    }

    private final Object addCell(Object row, String name, String value)
    {
	Object cell = netbuild.create("cell");
	netbuild.setString(cell, "name", name);
	netbuild.setString(cell, "text", value);

	netbuild.add(row, cell);

	return cell;
    }

    private final Object addRow(Object list, Hashtable item)
    {
	Date itemDate = (Date)item.get("date");

	Object row = netbuild.create("row");

	Object readCell = netbuild.create("cell");
	netbuild.setString(readCell, "name", "read");
	// Flags items with no recorded date or one strictly later; an item dated exactly LAST_READ
	// stays unflagged.
	if ( LAST_READ == null || itemDate.compareTo(LAST_READ) > 0 ) {
	    // Set the flag icon.
	    netbuild.setIcon(readCell, "icon", netbuild.getObjectImage("blue"));
	}
	netbuild.setChoice(readCell, "alignment", "center");
	netbuild.add(row, readCell);

	addCell(row, "author", item.get("author").toString());
	addCell(row, "subject", item.get("subject").toString());
	addCell(row, "date", itemDate.toString());
	addCell(row, "msgid", item.get("msgid").toString());

	netbuild.add(list, row);

	return row;
    }

    public void showPanel(final Object view, final Object list)
    {
	if ( news == null ) {
	    netbuild.setString
		(view, "text", new StringBuffer("News for ")
		 .append(netbuild.getPreferences().getDalbetixDomain())
		 .toString());

	    final ProgressController controller =
		netbuild.showProgressDialog("Downloading news...");
	    Thread downloader = new Thread() {
		public final void run() {
		    try {
			// 365*24*60*60*1000L is 31,536,000,000 ms, one year; the L keeps the product from
			// overflowing int.
			Date last = new Date(System.currentTimeMillis() -
					     365*24*60*60*1000L);

			NetlabPreferences nbp = netbuild.getPreferences();
			    
			DalbetixDalbetixProxy xmlrpc =
			    new DalbetixDalbetixProxy(nbp, controller);
			news = xmlrpc.news(last, null);
			// The fetch time is saved as the new last-news preference before the list is filled.
			nbp.setDateProperty("net.dalbetix.netlab.client.last_news",
					    new Date());
			nbp.store();

			// Re-enters with news set so the else branch adds the rows, still on the download
			// thread.
			showPanel(view, list);
		    } catch ( Throwable t ) {
			System.err.println("Downloader failed with:");
			t.printStackTrace(System.err);

			// A user halt skips the error dialog; in both cases the news view is removed.
			if ( !controller.wasHalted() ) {
			    controller.stop();
			    netbuild.showErrorDialog(t.getMessage(), null);
			}
			netbuild.remove(view);
		    }
		}
	    };
	    downloader.start();
	} else if ( !synced ) {
	    // Rows are added in the order of the news vector.
	    for ( Enumeration _news = news.elements();
		  _news.hasMoreElements(); ) {
		addRow(list, (Hashtable) _news.nextElement());
	    }
	    synced = true;
	}
    }

    public void openLink(Object row)
        throws Exception
    {
	if ( row != null ) {
	    netbuild.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	    try {
		// Clear the flag.
		netbuild.setIcon(netbuild.find(row, "read"), "icon", null);
		final String msgid = getCellValue(row, "msgid");
		// The item's page is the site address followed by /news.php3# and the message id as
		// anchor.
		final String url =
		    new StringBuffer()
		    .append(netbuild.getPreferences().getDalbetixWeb())
		    .append("/news.php3#")
		    .append(msgid)
		    .toString();
		BrowserController.displayURL(netbuild, url);
	    } finally {
		// Runs in finally so the wait cursor is reset even if opening the browser fails.
		netbuild.setCursor
		    (Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    }
	}
    }

    public void ok()
    {
	netbuild.remove(view);
    }

    public String toString()
    {
	return "NewsController[]";
    }

    private final void initState()
    {
	synced = false;
    }

    public NewsController(NetlabClient context)
    {
	initState();
	netbuild = context;

	if ( LAST_READ == null ) {
	    updateLastRead(netbuild.getPreferences());
	}
    }
}
