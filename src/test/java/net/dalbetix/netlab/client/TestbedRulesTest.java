/*
 * Tests two client rules without a server. For news, flagged() fills a NewsController with three
 * items, builds the news list through a NetlabClient whose setIcon records whether each component
 * got an image, and reads back the msgids of the flagged rows. For experiment sync, nodes() must
 * run first to fill the shared nodes and hostToNode tables. make() then feeds member rows through
 * invertVector and instantiateLanLinks and checks the kind and queueing of the single link or LAN
 * it returns.
 */
package net.dalbetix.netlab.client;

import static org.junit.Assert.*;

import java.awt.Image;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import net.dalbetix.ns.NSLan;
import net.dalbetix.ns.NSLanLink;
import net.dalbetix.ns.NSLink;

/**
 * The rules under the test-bed jobs: which news items are flagged unread, and how a synced
 * experiment's links and LANs are made.
 */
public class TestbedRulesTest {

    /**
     * Pairs entries in order, even index as key and the next as value, so the array must have even
     * length.
     */
    private static Hashtable row(Object[] keysAndValues) {
        Hashtable row = new Hashtable();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Author and subject are fixed; only the date, in milliseconds after the epoch, and the msgid
     * vary.
     */
    private static Hashtable item(long time, String msgid) {
        return row(new Object[] {"date", new Date(time), "author", "a", "subject", "s", "msgid", msgid});
    }

    /** The msgids of the rows whose "read" cell shows the flag, after listing items 1..3 s. */
    private String flagged(NetlabPreferences lastRead) throws Exception {
        // A fresh temporary home for each call, so each run starts from an empty home directory.
        System.setProperty("user.home", Files.createTempDirectory("netlab").toString());
        final Hashtable flags = new Hashtable();
        // Keeps only the last setIcon per component: true when it got an image, false when it was
        // cleared.
        NetlabClient netlab = new NetlabClient() {
            public void setIcon(Object c, String attr, Image image) {
                flags.put(c, Boolean.valueOf(image != null));
                super.setIcon(c, attr, image);
            }
        };
        // Called before the controller is built, so the new list is judged against this last-read
        // value.
        NewsController.updateLastRead(lastRead);
        NewsController news = new NewsController(netlab);
        news.news = new Vector();
        news.news.add(item(1000, "1"));
        news.news.add(item(2000, "2"));
        news.news.add(item(3000, "3"));
        // The rows are the items of the "newslist" component built from news.xml with this
        // controller.
        Object rows[] = netlab.getItems(netlab.find(netlab.parse("news.xml", news), "newslist"));
        String result = "";
        for (int i = 0; i < rows.length; i++) {
            // A read cell that never got setIcon has no entry in flags and counts as unflagged.
            if (Boolean.TRUE.equals(flags.get(netlab.find(rows[i], "read")))) {
                result += netlab.getString(netlab.find(rows[i], "msgid"), "text");
            }
        }
        return result;
    }

    @Test
    public void onlyNewsAfterTheLastReadingIsFlagged() throws Exception {
        NetlabPreferences nbp = new NetlabPreferences();
        assertEquals("never read: all flagged", "123", flagged(nbp));
        // With the last reading at 2000 ms, items 1 and 2 (dated 1000 and 2000) are read and only
        // item 3 stays flagged.
        nbp.setDateProperty("net.dalbetix.netlab.client.last_news", new Date(2000));
        assertEquals("an item dated at the reading is read", "3", flagged(nbp));
    }

    private final SyncExperimentController sync = new SyncExperimentController();
    private final Hashtable hostToNode = new Hashtable();
    /**
     * Filled by nodes(); JUnit builds a new instance for each test, so each test calls nodes()
     * first.
     */
    private Hashtable nodes;

    private Hashtable node(String vname, String ips) {
        return row(new Object[] {"vname", vname, "osname", "OS", "startupcmd", "", "type", "pc", "ips", ips});
    }

    private Hashtable member(String vname, String member, int droptail, int gentle, int red) {
        return row(new Object[] {"vname", vname, "member", member, "bandwidth", Integer.valueOf(1000),
                                 "delay", Double.valueOf(2.9), "lossrate", Double.valueOf(0.0),
                                 "q_droptail", Integer.valueOf(droptail), "q_gentle", Integer.valueOf(gentle),
                                 "q_red", Integer.valueOf(red)});
    }

    private NSLanLink make(Vector rows) {
        // Each call must yield exactly one link or LAN, or the assertion fails.
        Vector made = sync.instantiateLanLinks(nodes, hostToNode, sync.invertVector(rows));
        assertEquals(1, made.size());
        return (NSLanLink)made.get(0);
    }

    private Vector rows(Hashtable[] members) {
        return new Vector(java.util.Arrays.asList(members));
    }

    private void nodes() {
        Vector rows = new Vector();
        // Interfaces are space-separated "interface:address" pairs; node a has interfaces 0 and 1.
        rows.add(node("a", "0:10.0.0.1 1:10.0.1.1"));
        rows.add(node("b", "0:10.0.0.2"));
        rows.add(node("c", "0:10.0.1.3"));
        nodes = sync.instantiateTopologyNodes(sync.invertVector(rows), hostToNode);
    }

    @Test
    public void twoMembersMakeALinkAnyOtherCountALan() {
        nodes();
        NSLanLink one = make(rows(new Hashtable[] {member("solo", "a:1", 1, 0, 0)}));
        assertTrue(one instanceof NSLan);
        assertEquals(1, one.getMembers().size());

        NSLanLink two = make(rows(new Hashtable[] {member("l", "a:0", 1, 0, 0), member("l", "b:0", 1, 0, 0)}));
        assertTrue(two instanceof NSLink);
        assertEquals("l", two.getName().toString());

        NSLanLink three = make(rows(new Hashtable[] {member("m", "a:1", 1, 0, 0), member("m", "b:0", 1, 0, 0),
                                                     member("m", "c:0", 1, 0, 0)}));
        assertTrue(three instanceof NSLan);
        assertEquals(3, three.getMembers().size());
    }

    private String queueing(int droptail, int gentle, int red) {
        // The second member has every flag set, so the result shows how the first member's flags
        // are read.
        return ((NSLink)make(rows(new Hashtable[] {member("l", "a:0", droptail, gentle, red),
                                                   member("l", "b:0", 1, 1, 1)}))).getQueueing();
    }

    @Test
    public void aLinkQueuesByItsFirstMembersFirstFlagSet() {
        nodes();
        // Precedence traced: DropTail wins over gentle, gentle (GRED) wins over red.
        assertEquals("DropTail", queueing(1, 1, 1));
        assertEquals("GRED", queueing(0, 1, 1));
        assertEquals("RED", queueing(0, 0, 1));
        // A first member with all three flags at 0 must raise InternalError.
        try {
            queueing(0, 0, 0);
            fail("a link with no queueing flag");
        } catch (InternalError expected) {
        }
    }
}
