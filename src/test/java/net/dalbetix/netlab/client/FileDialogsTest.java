/*
 * Drives a real NetlabClient through its menus and dialogs as a user would. It clicks buttons,
 * fills text fields, and reads back the drawing's model, the written files and the stored
 * preferences. Each test sets a fresh temporary directory as user.home, so preferences under
 * .netlab and saved files never carry over between tests. Tests that save build a second client
 * and open the file to check what survived. Helpers find components by text or name, place
 * elements with the named buttons and fill a File menu dialog.
 */
package net.dalbetix.netlab.client;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import net.dalbetix.ns.NSInterface;
import net.dalbetix.ns.NSLan;
import net.dalbetix.ns.NSLink;
import net.dalbetix.ns.NSNode;
import net.dalbetix.ns.NSProgram;
import net.dalbetix.ns.NSTarFile;
import net.dalbetix.ns.UniqueName;

import org.junit.Before;
import org.junit.Test;

/**
 * File > Open, Save and Export, Edit > Preferences, Help > Quick help and a node's tar and RPM
 * files, done through the client's menus and dialogs.
 */
public class FileDialogsTest {

    private File home;
    private NetlabClient netlab;

    @Before
    public void setUp() throws Exception {
        // user.home is set before the client is built, so the preferences file the tests read is
        // the one under this empty home.
        home = Files.createTempDirectory("netlab").toFile();
        System.setProperty("user.home", home.getPath());
        netlab = new NetlabClient();
    }

    private Object root() {
        // The last component added to the client is taken as the main window with the menus and
        // buttons.
        return netlab.getComponent(netlab.getComponentCount() - 1);
    }

    /** The component under root whose text is text. */
    private Object byText(Object root, String text) {
        // Searches depth first, checking the root itself and then each item in order, so the first
        // match in that order wins.
        if (text.equals(netlab.getString(root, "text"))) {
            return root;
        }
        Object[] kids = netlab.getItems(root);
        for (int i = 0; i < kids.length; i++) {
            Object found = byText(kids[i], text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(Object button) {
        ((AbstractButton)button).doClick();
    }

    /** The open dialog named name, or null. */
    private Object dialog(String name) {
        // A dialog counts as open only while one of the client's shown components contains a
        // component with that name.
        Component[] shown = netlab.getComponents();
        for (int i = 0; i < shown.length; i++) {
            Object found = netlab.find(shown[i], name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Object place(String button) {
        // The element the button adds ends up last among the drawing field's items.
        click(netlab.find(root(), button));
        Object[] items = netlab.getItems(netlab.field);
        return items[items.length - 1];
    }

    private NSNode node(Object element) {
        // Each element on the field carries its model object in the "model" property.
        return (NSNode)netlab.getProperty(element, "model");
    }

    /** Uses the file dialog of a File menu item: location, file name, OK. Returns the dialog. */
    private Object fileDialog(String menuItem, File directory, String name) {
        // Returns the dialog so a caller can check whether OK closed it, as the overwrite test
        // does.
        click(byText(root(), menuItem));
        Object dialog = dialog("filedialog");
        netlab.setString(netlab.find(dialog, "location"), "text", directory.getPath());
        netlab.setString(netlab.find(dialog, "file"), "text", name);
        click(byText(dialog, "OK"));
        return dialog;
    }

    /** An IED and a RAP linked, and both members of a LAN. */
    private Object[] topology() throws Exception {
        // The rap and the lan keep their default names, which the export shows as RAP0 and Modem0;
        // only the ied is renamed to alpha.
        Object ied = place("ied");
        Object rap = place("rap");
        Object lan = place("lan");
        node(ied).setName(new UniqueName("alpha"));
        node(rap).setHardware("pc850");
        node(ied).setOS("FBSD-STD");
        node(rap).setOS("RHL-STD");
        // The program only names its node. After saving and reopening, it is listed among the
        // rap's programs.
        NSProgram program = new NSProgram();
        program.setName(new UniqueName("prog0"));
        program.setNode(node(rap));
        node(ied).getTarFiles().add(new NSTarFile("/usr/site", "/tmp/site.tar"));
        // These are the calls the canvas makes on a finished wire. ied to rap makes a link, and
        // wiring each node to the lan makes it a member, giving the lan two members.
        netlab.gotConnect(ied, rap);
        netlab.gotConnect(ied, lan);
        netlab.gotConnect(rap, lan);
        return new Object[] {ied, rap, lan};
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void savedDrawingOpensInANewClient() throws Exception {
        topology();
        fileDialog("Save...", home, "drawing.nlb");
        assertNull(dialog("filedialog"));

        netlab = new NetlabClient();
        fileDialog("Open...", home, "drawing.nlb");
        Object[] items = netlab.getItems(netlab.field);
        // There are six items: the three elements first, the link at index 3, and the rap's
        // interface on the lan at index 5. The link's ends are the reopened element objects
        // themselves.
        assertEquals(6, items.length);
        NSNode ied = node(items[0]);
        NSNode rap = node(items[1]);
        NSLan lan = (NSLan)netlab.getProperty(items[2], "model");
        assertEquals("alpha", ied.getName().toString());
        assertEquals("FBSD-STD", ied.getOS());
        assertEquals("RHL-STD", rap.getOS());
        assertTrue(netlab.getString(items[0], "tooltip").contains("FBSD-STD"));
        assertEquals("pc850", rap.getHardware());
        assertEquals("prog0", ((NSProgram)rap.getPrograms().first()).getName().toString());
        assertEquals(1, ied.getTarFiles().size());
        NSLink link = (NSLink)netlab.getProperty(items[3], "model");
        assertSame(ied, link.getLeftMember().getNSObject());
        assertSame(rap, link.getRightMember().getNSObject());
        Object[] ends = (Object[])netlab.getProperty(items[3], "ends");
        assertSame(items[0], ends[0]);
        assertSame(items[1], ends[1]);
        assertSame(lan, netlab.getProperty(items[5], "lan"));
        assertSame(rap, ((NSInterface)netlab.getProperty(items[5], "model")).getNSObject());
        assertEquals(2, lan.getMembers().size());
        assertTrue(netlab.getTopologyController().getNSTopology().getLinks().contains(link));
        // A new element does not take a name of the opened drawing.
        assertEquals("RAP1", node(place("rap")).getName().toString());
    }

    @Test
    public void exportWritesTheScript() throws Exception {
        topology();
        fileDialog("Export...", home, "drawing.ns");
        String script = read(new File(home, "drawing.ns"));
        // The link line lists RAP0 before alpha with a bandwidth of 100000.0kb, and the lan lists
        // its members in the same order.
        assertTrue(script, script.contains("set alpha [$ns node]"));
        assertTrue(script, script.contains("set RAP0 [$ns node]"));
        assertTrue(script, script.contains("set link0 [$ns duplex-link $RAP0 $alpha 100000.0kb "));
        assertTrue(script, script.contains("set Modem0 [$ns make-lan \"$RAP0 $alpha\" "));
        assertTrue(script, script.contains("tb-set-node-tarfiles $alpha /usr/site /tmp/site.tar"));
    }

    @Test
    public void savingOverAFileAsksFirst() throws Exception {
        File file = new File(home, "drawing.nlb");
        // Because the file already exists, Save asks first. No keeps the old bytes and leaves the
        // file dialog open; OK again with Yes writes over the file, so reopening finds only the
        // single ied.
        Files.write(file.toPath(), "old".getBytes());
        place("ied");
        Object files = fileDialog("Save...", home, "drawing.nlb");
        click(netlab.find(dialog("choice"), "no"));
        assertEquals("old", read(file));
        assertNull(dialog("choice"));
        assertSame(files, dialog("filedialog"));

        click(byText(files, "OK"));
        click(netlab.find(dialog("choice"), "yes"));
        assertNull(dialog("filedialog"));
        netlab = new NetlabClient();
        fileDialog("Open...", home, "drawing.nlb");
        assertEquals(1, netlab.getItems(netlab.field).length);
    }

    /**
     * The directories used are kept in the preferences, after the two defaults and at most ten in
     * all; a location that does not exist keeps the dialog as it was.
     */
    @Test
    public void remembersRecentDirectories() throws Exception {
        // After nine exports into d0 to d8, entry 1 holds the working directory, d1 sits at entry
        // 2 and d8, the latest, at entry 9. Nothing is stored at entry 10, so not all nine fit
        // beside the defaults.
        for (int i = 0; i < 9; i++) {
            File directory = new File(home, "d" + i);
            directory.mkdir();
            fileDialog("Export...", directory, "x.ns");
        }
        Properties stored = new Properties();
        stored.load(new java.io.FileInputStream(new File(home, ".netlab/preferences.properties")));
        String prefix = "net.dalbetix.netlab.client.recent.dir.";
        assertEquals(System.getProperty("user.dir"), stored.getProperty(prefix + 1));
        assertEquals(new File(home, "d1").getPath(), stored.getProperty(prefix + 2));
        assertEquals(new File(home, "d8").getPath(), stored.getProperty(prefix + 9));
        assertNull(stored.getProperty(prefix + 10));

        netlab = new NetlabClient();
        click(byText(root(), "Open..."));
        Object dialog = dialog("filedialog");
        Object[] rows = netlab.getItems(netlab.find(dialog, "list"));
        // A new client reads the stored list back: ten rows, the last of them d8.
        assertEquals(10, rows.length);
        assertEquals(new File(home, "d8").getPath(), netlab.getString(netlab.find(rows[9], "path"), "text"));

        JTextField location = (JTextField)netlab.find(dialog, "location");
        // A location that does not exist is not taken up: the same dialog stays open with its ten
        // rows.
        location.setText(new File(home, "missing").getPath());
        location.postActionEvent();
        assertSame(dialog, dialog("filedialog"));
        assertEquals(10, netlab.getItems(netlab.find(dialog, "list")).length);
        // A file is no location; a recent directory that is gone lists as empty.
        location.setText(new File(home, "d0/x.ns").getPath());
        location.postActionEvent();
        // d8 is emptied and deleted before its row is opened.
        new File(home, "d8/x.ns").delete();
        new File(home, "d8").delete();
        JTable list = (JTable)netlab.find(dialog, "list");
        list.setRowSelectionInterval(9, 9);
        // A double click (click count 2) on row 9 goes to the vanished d8. No error dialog
        // appears, and the list shows no entries.
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        assertNull(dialog("errordialog"));
        assertEquals(0, netlab.getItems(list).length);
    }

    @Test
    public void preferencesOkStoresAndCancelDrops() throws Exception {
        // A value set on the preferences object before the dialog opens is what the user field
        // shows.
        netlab.getPreferences().setProperty("net.dalbetix.netlab.client.dalbetix.user", "ann");
        click(byText(root(), "Preferences..."));
        Object dialog = dialog("preferences");
        assertEquals("ann", netlab.getString(netlab.find(dialog, "user"), "text"));
        netlab.setString(netlab.find(dialog, "host"), "text", "localhost:8080");
        netlab.setString(netlab.find(dialog, "template"), "text", "User {0}\n");
        // OK closes the dialog, stores the host in preferences.properties under home and writes
        // the template to its own file.
        click(byText(dialog, "OK"));
        assertNull(dialog("preferences"));
        Properties stored = new Properties();
        stored.load(new java.io.FileInputStream(new File(home, ".netlab/preferences.properties")));
        assertEquals("localhost:8080", stored.getProperty("net.dalbetix.netlab.client.dalbetix.host"));
        assertEquals("User {0}\n", read(NetlabPreferences.NETLAB_SSH_CONFIG_TEMPLATE));

        click(byText(root(), "Preferences..."));
        dialog = dialog("preferences");
        assertEquals("User {0}\n", netlab.getString(netlab.find(dialog, "template"), "text"));
        netlab.setString(netlab.find(dialog, "host"), "text", "elsewhere");
        // Cancel drops the host edit, so the stored host stays localhost:8080.
        click(byText(dialog, "Cancel"));
        assertEquals("localhost:8080", netlab.getPreferences().getDalbetixHost());

        click(byText(root(), "Preferences..."));
        dialog = dialog("preferences");
        // Reset template puts the default text back. Confirming the default with OK leaves no
        // template file at all.
        click(byText(dialog, "Reset template"));
        assertEquals(NetlabPreferences.DEFAULT_SSH_TEMPLATE, netlab.getString(netlab.find(dialog, "template"), "text"));
        assertTrue(NetlabPreferences.DEFAULT_SSH_TEMPLATE.contains("\nProtocol 2\n"));
        click(byText(dialog, "OK"));
        assertFalse(NetlabPreferences.NETLAB_SSH_CONFIG_TEMPLATE.exists());
    }

    @Test
    public void quickHelpShowsItsText() {
        click(byText(root(), "Quick help"));
        Object help = dialog("quickhelp");
        Object topics = netlab.find(help, "topics");
        // The item of topics at its "selected" index is the one shown; its first item holds the
        // help text.
        Object shown = netlab.getItems(topics)[netlab.getInteger(topics, "selected")];
        assertTrue(netlab.getString(netlab.getItems(shown)[0], "text").startsWith("Quick help"));
        click(byText(help, "OK"));
        assertNull(dialog("quickhelp"));
    }

    @Test
    public void tarFilesGoToTheSelectedNode() throws Exception {
        NSNode ied = node(place("ied"));
        File app = new File(home, "app.tar");
        File cfg = new File(home, "config.tar");
        click(netlab.find(root(), "tarButton"));
        Object dialog = dialog("tarfiles");
        netlab.setString(netlab.find(dialog, "location"), "text", home.getPath());
        // Both files go to the ied just placed. /opt/cfg comes first even though it was added
        // second, and the export lists destination then file for each, in that order.
        String[][] adds = {{"app.tar", "/usr/local/app"}, {"config.tar", "/opt/cfg"}};
        for (int i = 0; i < adds.length; i++) {
            netlab.setString(netlab.find(dialog, "file"), "text", adds[i][0]);
            netlab.setString(netlab.find(dialog, "tarDestination"), "text", adds[i][1]);
            click(byText(dialog, "Add"));
        }
        assertEquals(2, netlab.getItems(netlab.find(dialog, "tars")).length);
        assertEquals(0, ((NSTarFile)ied.getTarFiles().first()).compareTo(new NSTarFile("/opt/cfg", cfg.getPath())));

        fileDialog("Export...", home, "tar.ns");
        assertTrue(read(new File(home, "tar.ns")).contains("tb-set-node-tarfiles $IED0 /opt/cfg " + cfg.getPath()
                                                           + " /usr/local/app " + app.getPath()));
    }

    @Test
    public void rpmFilesAreKeptAndExported() throws Exception {
        place("ied");
        click(netlab.find(root(), "rpmButton"));
        Object dialog = dialog("rpmfiles");
        netlab.setString(netlab.find(dialog, "location"), "text", "/tmp/pkgs");
        // Add with a location but no file name adds no row. The three named files sort as a, b, c,
        // so removing row 2 drops c; after saving and reopening, two rows remain with a first.
        click(byText(dialog, "Add"));
        String[] adds = {"b.rpm", "a.rpm", "c.rpm"};
        for (int i = 0; i < adds.length; i++) {
            netlab.setString(netlab.find(dialog, "file"), "text", adds[i]);
            click(byText(dialog, "Add"));
        }
        Object rpms = netlab.find(dialog, "rpms");
        ((JTable)rpms).setRowSelectionInterval(2, 2);
        click(byText(dialog, "Remove"));
        click(byText(dialog, "Close"));
        assertNull(dialog("rpmfiles"));
        fileDialog("Save...", home, "rpm.nlb");

        netlab = new NetlabClient();
        fileDialog("Open...", home, "rpm.nlb");
        // The reopened ied is selected before the rpm button is clicked.
        netlab.select(netlab.getItems(netlab.field)[0]);
        click(netlab.find(root(), "rpmButton"));
        rpms = netlab.find(dialog("rpmfiles"), "rpms");
        assertEquals(2, netlab.getItems(rpms).length);
        assertEquals("/tmp/pkgs/a.rpm", netlab.getString(netlab.getItems(netlab.getItems(rpms)[0])[0], "text"));
        fileDialog("Export...", home, "rpm.ns");
        assertTrue(read(new File(home, "rpm.ns")).contains("tb-set-node-rpms $IED0 /tmp/pkgs/a.rpm /tmp/pkgs/b.rpm\n"));
    }
}
