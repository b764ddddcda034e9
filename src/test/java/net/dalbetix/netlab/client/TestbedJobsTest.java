package net.dalbetix.netlab.client;

import static org.junit.Assert.*;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;

import org.apache.xmlrpc.WebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.dalbetix.netlab.stubs.TestbedStandIn;
import net.dalbetix.ns.DBState;

/**
 * The test-bed jobs against the stand-in (stubs/) and its sample data: News, syncing an
 * experiment, and the node types of the applet.
 */
public class TestbedJobsTest {

    private WebServer standIn;
    private int port;
    private final Vector errors = new Vector();

    @Before
    public void setUp() throws Exception {
        // Binding port 0 gives a free port, which is released at once so the server can bind it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // Each argument pairs a request name with the sample file that answers it.
        standIn = TestbedStandIn.start(port, new String[] {
            "news=stubs/data/news.txt", "nodetypes=stubs/data/nodetypes.txt",
            "pces/singlets=stubs/data/pces-singlets.txt" });
        home(port);
    }

    @After
    public void tearDown() {
        // standIn stays null when start failed in setUp, so there is nothing to shut down.
        if (standIn != null) {
            standIn.shutdown();
        }
    }

    /** A fresh user.home whose preferences name the test-bed at 127.0.0.1:port. */
    private void home(int port) throws Exception {
        // A new directory on each call, so tests can call this again to point the client at a
        // different port.
        System.setProperty("user.home", Files.createTempDirectory("netlab").toString());
        NetlabPreferences nbp = new NetlabPreferences();
        nbp.setProperty("net.dalbetix.netlab.client.dalbetix.host", "127.0.0.1:" + port);
        nbp.setProperty("net.dalbetix.netlab.client.dalbetix.path", "/RPC2");
        nbp.store();
    }

    private NetlabClient client(Hashtable pool) {
        return new NetlabClient(pool) {
            public void showErrorDialog(String message, Throwable t) {
                // String.valueOf turns a null message into "null", so even that call still counts
                // as an error.
                errors.add(String.valueOf(message));
            }
        };
    }

    private Object byText(NetlabClient netlab, Object root, String text) {
        // Depth-first by visible text, returning the first match; equals on the wanted text
        // handles elements whose text is null.
        if (text.equals(netlab.getString(root, "text"))) {
            return root;
        }
        Object[] kids = netlab.getItems(root);
        for (int i = 0; i < kids.length; i++) {
            Object found = byText(netlab, kids[i], text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Experiment > News; returns the news dialog. */
    private Object openNews(NetlabClient netlab) {
        Object root = netlab.getComponent(netlab.getComponentCount() - 1);
        ((AbstractButton)byText(netlab, root, "News")).doClick();
        // The dialog is looked for among the client's components after the click, by the one that
        // contains a "news" child.
        Object[] shown = netlab.getComponents();
        for (int i = 0; i < shown.length; i++) {
            if (netlab.find(shown[i], "news") != null) {
                return netlab.find(shown[i], "news");
            }
        }
        return null;
    }

    private void waitFor(String what, java.util.concurrent.Callable done) throws Exception {
        // Polls every 50 ms for up to 10 s. Only Boolean.TRUE ends the wait, so a null or false
        // answer keeps polling until the assertion fails with what.
        for (long end = System.currentTimeMillis() + 10000; !Boolean.TRUE.equals(done.call()); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void newsListsTheItemsOfTheLastYearAndStoresTheReadingTime() throws Exception {
        final NetlabClient netlab = client(new Hashtable());
        final Object list = netlab.find(openNews(netlab), "newslist");
        waitFor("news rows", () -> netlab.getItems(list).length > 0);

        Object[] rows = netlab.getItems(list);
        // One sample item is older than a year and is left out, leaving three rows.
        assertEquals("the 2020 item is older than a year", 3, rows.length);
        assertEquals("New pc3000 nodes in service", netlab.getString(netlab.find(rows[0], "subject"), "text"));
        assertEquals("42", netlab.getString(netlab.find(rows[0], "msgid"), "text"));
        NetlabPreferences stored = new NetlabPreferences();
        stored.load();
        // The reading time is stored in the preferences and read back through a new instance.
        assertNotNull(stored.getDateProperty("net.dalbetix.netlab.client.last_news"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void newsReportsAFailedCallAndEndsAHaltedOneQuietly() throws Exception {
        // Closing the socket leaves a port nothing listens on, so the call is refused, reported
        // once, and its dialog closes.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        home(closed.getLocalPort());
        final NetlabClient netlab = client(new Hashtable());
        final Object refused = openNews(netlab);
        waitFor("the error", () -> errors.size() == 1);
        waitFor("the refused news dialog to close", () -> ((Component)refused).getParent() == null);

        // A server that never answers; Cancel in the progress dialog halts the call.
        ServerSocket silent = new ServerSocket(0);
        try {
            home(silent.getLocalPort());
            final ProgressController[] progress = new ProgressController[1];
            // Built directly rather than through client(), so it can capture the progress
            // controller; it still adds to the same errors vector.
            final NetlabClient halting = new NetlabClient() {
                public ProgressController showProgressDialog(String message) {
                    return progress[0] = super.showProgressDialog(message);
                }
                public void showErrorDialog(String message, Throwable t) {
                    errors.add(message);
                }
            };
            final Object news = openNews(halting);
            // String.valueOf guards a label whose text is still null; "Waiting" shows the request
            // is out and unanswered.
            waitFor("the call", () -> String.valueOf(halting.getString(halting.find(progress[0].view, "stage"), "text")).startsWith("Waiting"));
            progress[0].cancel();
            waitFor("the news dialog to close", () -> ((Component)news).getParent() == null);
            // The count is still one: only the earlier refused call was reported.
            assertEquals("no error dialog for a halted call", 1, errors.size());
        } finally {
            silent.close();
        }
    }

    @Test
    public void syncPrintsTheExperimentAsAnNSScript() throws Throwable {
        // stdout is swapped to capture the script that main prints, and restored in finally even
        // when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SyncExperimentController.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String ns = printed.toString();
        assertTrue(ns, ns.contains("tb-make-weighted-vtype fast 0.5 { pc3000 pc850 }"));
        assertTrue(ns, ns.contains("tb-set-hardware $node1 pc600"));
        assertTrue(ns, ns.contains("[$ns duplex-link $node0 $node1 100000.0kb 10.0ms "));
        assertTrue(ns, ns.contains("[$ns make-lan \"$node0 $node2 $node3\" "));
        assertTrue(ns, ns.contains("tb-set-node-lan-bandwidth $node2 $lan0 10000.0kb"));
        assertTrue(ns, ns.contains("tb-set-ip-lan $node2 $lan0 10.1.2.3"));
    }

    @Test
    public void theAppletOffersTheTestbedNodeTypesForTheHardware() throws Exception {
        Hashtable pool = new Hashtable();
        // The pool entry marks the client as running as the applet; the value itself is never read
        // here.
        pool.put("applet", new Object());
        NetlabClient netlab = client(pool);
        final IEDPropertiesController ied = new IEDPropertiesController(netlab);
        // The node types arrive asynchronously and fill the static DBState.NODE_TYPE_INFO along
        // with the controller's list.
        waitFor("node types", () -> ((List)ied.hc.arrangedObjects()).size() == 4);

        assertEquals(4, DBState.NODE_TYPE_INFO.size());
        Hashtable pc850 = (Hashtable)DBState.NODE_TYPE_INFO.get("pc850");
        assertEquals("the operations prefix is stripped", "FBSD-STD", pc850.get("osid"));
        assertEquals("OPENVZ-STD", ((Hashtable)DBState.NODE_TYPE_INFO.get("pcvm")).get("osid"));
        Object hardware = netlab.create("textfield");
        // "pc8" typed at position 3 into an empty field completes to the only matching type,
        // pc850.
        ied.hc.insertText(hardware, "pc8", 3);
        assertEquals("pc850", netlab.getString(hardware, "text"));
    }
}
