/*
 * Drives a NetlabClient the way a user would and checks that each action reaches the NSTopology
 * model behind it. Each test gets a fresh client and its topology. Helpers click palette buttons
 * by name and send synthetic mouse events straight to the field component. They also find text
 * fields in a properties view by their position in the layout and post Enter to them. The field's
 * item list is the shared state: placing and wiring append to it, and helpers take its last item
 * as the newest element.
 */
package net.dalbetix.netlab.client;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import net.dalbetix.ns.NSInterface;
import net.dalbetix.ns.NSLan;
import net.dalbetix.ns.NSLink;
import net.dalbetix.ns.NSNode;
import net.dalbetix.ns.NSTopology;
import net.dalbetix.ns.NodeTraffic;
import net.dalbetix.ns.UniqueName;

import eltanor.EltanorController;
import eltanor.EltanorFormatter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's jobs as a user does them: placing elements from the palette, wiring them on the
 * field, editing properties and deleting.
 */
public class NetlabClientTest {

    private NetlabClient netlab;
    private NSTopology topology;

    @BeforeClass
    public static void home() throws Exception {
        // Set once for the whole class, so whatever the client stores under user.home goes to a
        // new empty directory and not the real home.
        System.setProperty("user.home", Files.createTempDirectory("netlab").toString());
    }

    @Before
    public void setUp() {
        // A new client per test restarts the per-kind name counters, which is why several tests
        // expect IED0 for their first IED.
        netlab = new NetlabClient();
        topology = netlab.getTopologyController().getNSTopology();
    }

    /** Clicks a palette button; returns the element it placed. */
    private Object place(String button) {
        // The client's last component is the root searched for the named palette button. The
        // result is the field's last item, so this relies on a placed element being appended at
        // the end.
        Object root = netlab.getComponent(netlab.getComponentCount() - 1);
        ((AbstractButton)netlab.find(root, button)).doClick();
        Object[] items = netlab.getItems(netlab.field);
        return items[items.length - 1];
    }

    private Object model(Object component) {
        return netlab.getProperty(component, "model");
    }

    private void mouse(int id, int x, int y, int modifiers) {
        Component canvas = (Component)netlab.field;
        // BUTTON1_DOWN_MASK is always set and the click count is 1, with ctrl OR'd in when asked.
        // dispatchEvent delivers the event synchronously, so the model has changed by the time the
        // call returns.
        canvas.dispatchEvent(new MouseEvent(canvas, id, 0, InputEvent.BUTTON1_DOWN_MASK | modifiers, x, y, 1,
                                            false, MouseEvent.BUTTON1));
    }

    /** Clicks an element on the field, with ctrl held or not. */
    private void click(Object element, boolean ctrl) {
        Rectangle r = netlab.getRectangle(element, "bounds");
        int modifiers = ctrl ? InputEvent.CTRL_DOWN_MASK : 0;
        // Press and release land on the centre of the bounds with no drag in between, so the
        // element is selected rather than moved.
        mouse(MouseEvent.MOUSE_PRESSED, r.x + r.width / 2, r.y + r.height / 2, modifiers);
        mouse(MouseEvent.MOUSE_RELEASED, r.x + r.width / 2, r.y + r.height / 2, modifiers);
    }

    /** Draws a wire with the mouse from just below one element onto another; returns the newest element. */
    private Object wire(Object from, Object to) {
        Rectangle a = netlab.getRectangle(from, "bounds");
        Rectangle b = netlab.getRectangle(to, "bounds");
        // The press lands 5 px below the source's bottom edge, outside its bounds, so this starts
        // a wire rather than a move; for bounds (100,50,40,30) the press is at (120,85). The
        // release lands on the target's centre.
        mouse(MouseEvent.MOUSE_PRESSED, a.x + a.width / 2, a.y + a.height + 5, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, b.x + b.width / 2, b.y + b.height / 2, 0);
        mouse(MouseEvent.MOUSE_RELEASED, b.x + b.width / 2, b.y + b.height / 2, 0);
        // When no wire is made, the last item is whatever was newest before, not a new element.
        Object[] items = netlab.getItems(netlab.field);
        return items[items.length - 1];
    }

    private PropertiesController panel(String view) {
        // Controllers are keyed by the name of their view's XML file.
        return (PropertiesController)netlab.viewControllers.get(view);
    }

    /** The n-th text field of a properties view, as laid out. */
    private JTextField textField(Object component, int[] n) {
        // Depth-first search in layout order. n is a one-element array so one countdown is shared
        // across the recursion. The post-decrement compares first: with n={2} the first field
        // takes it to 1, the second to 0, and the third is returned. The result is null when the
        // view has too few fields.
        if (component instanceof JTextField && n[0]-- == 0) {
            return (JTextField)component;
        }
        Object[] items = netlab.getItems(component);
        JTextField found = null;
        for (int i = 0; i < items.length && found == null; i++) {
            found = textField(items[i], n);
        }
        return found;
    }

    /** Types text into the n-th text field of the view and presses Enter. */
    private void type(String view, int n, String text) {
        // Index 0 is the name field in the IED view; the link view uses index 1 for the left
        // address.
        JTextField field = textField(panel(view).view, new int[] {n});
        field.setText(text);
        // Fires the field's action listeners as Enter would, which is what commits the text to the
        // model.
        field.postActionEvent();
    }

    @Test
    public void placesAndNamesEachKind() {
        // Each row holds the palette button name, the expected first element name and the expected
        // OS string.
        String[][] kinds = {
            {"ied", "IED0", "ncSCADA-IED"}, {"rap", "RAP0", "ncSCADA-RAP"},
            {"firewall", "firewall0", "ncSCADA-firewall"}, {"historian", "historian0", "ncSCADA-HISTORIAN"},
        };
        for (int i = 0; i < kinds.length; i++) {
            Object element = place(kinds[i][0]);
            NSNode node = (NSNode)model(element);
            assertEquals(kinds[i][1], node.getName().toString());
            assertEquals(kinds[i][1], netlab.getString(element, "text"));
            assertEquals(kinds[i][2], node.getOS());
            assertTrue(topology.getNodes().contains(node));
            assertSame(element, netlab.getTopologyController().getSelection());
        }
        Object lan = place("lan");
        assertEquals("Modem0", netlab.getString(lan, "text"));
        assertTrue(topology.getLans().contains(model(lan)));
        // The counter is per kind: a second IED after the four node kinds and a LAN becomes IED1.
        assertEquals("IED1", ((NSNode)model(place("ied"))).getName().toString());
        // Index 5: the four node kinds take 0 to 3, the LAN 4 and the new IED 5.
        Object ied = netlab.getItems(netlab.field)[5];
        // One properties tab per kind; a click shows its element's, whichever tab was shown.
        assertEquals(5, netlab.getItems(netlab.properties).length);
        // Placing the last IED left its tab selected; moving to the next tab then clicking the IED
        // must bring this tab back.
        int tab = netlab.propertyPanelIndex(panel("IEDproperties.xml").view);
        assertEquals(tab, netlab.getInteger(netlab.properties, "selected"));
        netlab.setInteger(netlab.properties, "selected", tab + 1);
        click(ied, false);
        assertEquals(tab, netlab.getInteger(netlab.properties, "selected"));
        assertSame(model(ied), panel("IEDproperties.xml").getNSObject());
    }

    /**
     * Nothing here makes the window visible, so layout is forced down the whole tree by hand so
     * the field gets real bounds and a visible rectangle.
     */
    private static void layOut(java.awt.Container c) {
        c.doLayout();
        Component[] kids = c.getComponents();
        for (int i = 0; i < kids.length; i++) {
            if (kids[i] instanceof java.awt.Container) {
                layOut((java.awt.Container)kids[i]);
            }
        }
    }

    /** In the window as main opens it, each new element lands in sight and on no other. */
    @Test
    public void placesInSightAndApart() {
        netlab.setSize(1000, 700);
        layOut(netlab);
        // The visible rectangle is taken before anything is placed, so every later element is
        // checked against the view the user first sees.
        Rectangle sight = ((javax.swing.JComponent)netlab.field).getVisibleRect();
        Object rap = place("rap");
        wire(place("ied"), rap);
        // RAP0 dragged a row down: link0 now lies across the spot it left.
        Rectangle from = netlab.getRectangle(rap, "bounds");
        // The press is 5 px inside the RAP's top-left corner, on the element itself, so dragging
        // moves it 70 px down instead of drawing a wire.
        mouse(MouseEvent.MOUSE_PRESSED, from.x + 5, from.y + 5, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, from.x + 5, from.y + 75, 0);
        mouse(MouseEvent.MOUSE_RELEASED, from.x + 5, from.y + 75, 0);
        String[] kinds = {"lan", "firewall", "historian", "lan", "ied"};
        for (int i = 0; i < kinds.length; i++) {
            Rectangle r = netlab.getRectangle(place(kinds[i]), "bounds");
            assertTrue(kinds[i] + r, sight.contains(r));
            Object[] items = netlab.getItems(netlab.field);
            // Every earlier item is checked, links included, leaving out only the element just
            // placed.
            for (int j = 0; j < items.length - 1; j++) {
                assertFalse(kinds[i] + r, r.intersects(netlab.getRectangle(items[j], "bounds")));
            }
        }
    }

    @Test
    public void wiresLinksAndLanMemberships() {
        Object a = place("ied");
        Object b = place("rap");
        Object lan = place("lan");
        // The left member of the link is the wire's source and the right member its target.
        Object link = wire(a, b);
        NSLink nsl = (NSLink)model(link);
        assertEquals("link0", netlab.getString(link, "text"));
        assertSame(model(a), nsl.getLeftMember().getNSObject());
        assertSame(model(b), nsl.getRightMember().getNSObject());
        assertTrue(topology.getLinks().contains(nsl));
        // The new link becomes the selection, so the link panel shows it.
        assertSame(panel("linkproperties.xml").getNSObject(), nsl);

        // Dragging from a LAN onto a node makes an interface element: its model is the node's
        // interface and its "lan" property is the LAN model.
        Object member = wire(lan, b);
        NSInterface nsi = (NSInterface)model(member);
        assertSame(model(b), nsi.getNSObject());
        assertSame(model(lan), netlab.getProperty(member, "lan"));
        assertTrue(((NSLan)model(lan)).getMembers().contains(nsi));
        // A second wire between the same node and LAN adds nothing; nor does one between LANs.
        wire(b, lan);
        wire(lan, place("lan"));
        assertEquals(1, ((NSLan)model(lan)).getMembers().size());
        // Six items: the IED, the RAP, the first LAN, link0, the interface and the second LAN.
        assertEquals(6, netlab.getItems(netlab.field).length);
    }

    @Test
    public void propertiesEditsReachTheModel() {
        Object element = place("ied");
        NSNode node = (NSNode)model(element);
        type("IEDproperties.xml", 0, "plc");
        assertEquals("plc", node.getName().toString());
        assertEquals("plc", netlab.getString(element, "text"));
        // Field 2 of the IED view is the OS, and the element's tooltip follows it.
        type("IEDproperties.xml", 2, "FBSD-STD");
        assertEquals("FBSD-STD", node.getOS());
        assertTrue(netlab.getString(element, "tooltip").contains("FBSD-STD"));

        NSLink link = (NSLink)model(wire(element, place("rap")));
        type("linkproperties.xml", 1, "10.1.1.2");
        assertEquals("10.1.1.2", link.getLeftMember().getIPv4Address());
        // A three-part address is refused, so the earlier address stays.
        type("linkproperties.xml", 1, "10.1.1");
        assertEquals("10.1.1.2", link.getLeftMember().getIPv4Address());
    }

    @Test
    public void deletesANodeWithItsLinksAndInterfaces() {
        Object a = place("ied");
        Object b = place("historian");
        Object lan = place("lan");
        Object link = wire(a, b);
        wire(a, lan);
        // Deleting the node removes its link element and its LAN interface element as well, and
        // the remaining items keep their order.
        netlab.deleteNSObject(a);
        assertEquals(java.util.Arrays.asList(new Object[] {b, lan}),
                     java.util.Arrays.asList(netlab.getItems(netlab.field)));
        assertFalse(topology.getNodes().contains(model(a)));
        assertFalse(topology.getLinks().contains(model(link)));
        assertTrue(((NSLan)model(lan)).getMembers().isEmpty());
        // Its name is free again.
        assertEquals("IED0", ((NSNode)model(place("ied"))).getName().toString());
    }

    /** Delete from an element's menu does what the Delete key does: no panel shows the element. */
    @Test
    public void menuDeleteClearsThePanels() {
        Object link = wire(place("ied"), place("rap"));
        ((AbstractButton)netlab.find(link, "delete")).doClick();
        assertFalse(topology.getLinks().contains(model(link)));
        assertNull(panel("linkproperties.xml").getNSObject());
        assertSame(EltanorController.NO_SELECTION, panel("linkproperties.xml").selection());
    }

    @Test
    public void deletingALanTakesOnlyItsOwnInterface() {
        Object node = place("ied");
        Object lan1 = place("lan");
        Object lan2 = place("lan");
        // The node joins lan2 first, so in1 is the newer interface; deleting lan1 must take in1
        // and leave the lan2 membership alone.
        Object in2 = wire(node, lan2);
        Object in1 = wire(node, lan1);
        netlab.deleteNSObject(lan1);
        List items = java.util.Arrays.asList(netlab.getItems(netlab.field));
        assertFalse(items.contains(in1));
        assertTrue(items.contains(in2));
        assertEquals(1, ((NSLan)model(lan2)).getMembers().size());
    }

    @Test
    public void panelsEditTheSelectedModelsOfTheirClass() {
        Object a = place("ied");
        Object b = place("rap");
        Object link = wire(a, b);
        Object lan = place("lan");
        // A plain click, then two ctrl-clicks, builds a selection that spans classes. The node
        // panel gets a list of both nodes and no single object, while the link panel gets the lone
        // link.
        click(a, false);
        click(b, true);
        click(link, true);
        PropertiesController nodes = panel("IEDproperties.xml");
        assertEquals(java.util.Arrays.asList(new Object[] {model(a), model(b)}), nodes.selection());
        assertNull(nodes.getNSObject());
        assertSame(model(link), panel("linkproperties.xml").getNSObject());
        assertSame(model(link), panel("linkproperties.xml").selection());
        // A click without ctrl replaces the whole selection, so panels for other classes fall back
        // to NO_SELECTION or null.
        click(lan, false);
        assertSame(model(lan), panel("lanproperties.xml").getNSObject());
        assertSame(EltanorController.NO_SELECTION, nodes.selection());
        assertNull(panel("linkproperties.xml").getNSObject());
        // The wireless fields show for a LAN with a protocol only.
        ((NSLan)model(lan)).setProtocol("80211g");
        Object wired = place("lan");
        click(lan, false);
        // vis.wifi is read as a key path on the LAN panel.
        assertEquals(Boolean.TRUE, netlab.getKeyValue().getKeyValue(panel("lanproperties.xml"), "vis.wifi"));
        click(wired, false);
        assertEquals(Boolean.FALSE, netlab.getKeyValue().getKeyValue(panel("lanproperties.xml"), "vis.wifi"));
    }

    @Test
    public void namesStayUnique() throws Exception {
        Object ied = place("ied");
        // The formatter is shared with the IED panel and checks new names against those in use.
        UniqueNameFormatter names = panel("IEDproperties.xml").nameFormatter;
        // IED0 is accepted while the placed, selected node bears it, but it is refused further
        // down once a newly placed IED holds it.
        assertEquals("IED0", names.getObjectValue("IED0").toString());
        ((NSNode)model(ied)).setName((UniqueName)names.getObjectValue("RAP0"));
        // The old name is free, the new one taken.
        assertEquals("IED0", ((NSNode)model(place("ied"))).getName().toString());
        // RAP1 because the renamed IED already holds RAP0.
        assertEquals("RAP1", ((NSNode)model(place("rap"))).getName().toString());
        refused(names, "RAP0");
        refused(names, "IED0");
        // Blank names and names containing a space are refused like taken ones.
        refused(names, " ");
        refused(names, "a b");
        assertEquals("RAP1", names.getObjectValue("RAP1").toString());
    }

    @Test
    public void trafficSendsAtARateOrAtAnInterval() {
        Object firewall = place("firewall");
        click(place("historian"), false);
        click(firewall, true);
        // Historian then ctrl-click firewall puts both nodes under the historian panel, whose tc
        // manages their traffic.
        historianPropertiesController nodes = (historianPropertiesController)panel("historianproperties.xml");
        nodes.tc.insert(null);
        Map attributes = ((NodeTraffic)nodes.tc.selection()).getAttributes();
        // New traffic starts with interval_ at 0.005 and packetSize_ at 500.
        assertEquals(new Double(0.005), attributes.get("interval_"));
        // Rate and interval exclude each other: setting one through its key path removes the
        // other, and packetSize_ stays.
        netlab.getKeyValue().setKeyValue(nodes, "tc.selection.attributes.rate_", new Long(1000000));
        assertFalse(attributes.containsKey("interval_"));
        netlab.getKeyValue().setKeyValue(nodes, "tc.selection.attributes.interval_", new Double(0.01));
        assertFalse(attributes.containsKey("rate_"));
        assertEquals(new Integer(500), attributes.get("packetSize_"));
    }

    @Test
    public void removedProgramsAndTrafficLeaveTheModel() {
        Object a = place("ied");
        Object b = place("ied");
        click(a, false);
        click(b, true);
        IEDPropertiesController nodes = (IEDPropertiesController)panel("IEDproperties.xml");
        nodes.tc.insert(null);
        nodes.tc.insert(null);
        nodes.tc.remove(null);
        // Two inserts and one remove leave exactly one traffic aggregate on b.
        assertEquals(1, topology.findAggregates((NSNode)model(b), NodeTraffic.class).size());
        // Deleting a node takes its traffic with it.
        netlab.deleteNSObject(a);
        assertTrue(topology.findAggregates((NSNode)model(b), NodeTraffic.class).isEmpty());
        // With b alone selected, pc adds a program and removes it again, leaving the list empty.
        click(b, false);
        nodes.pc.insert(null);
        nodes.pc.remove(null);
        assertTrue(((NSNode)model(b)).getPrograms().isEmpty());
    }

    private static void refused(EltanorFormatter formatter, String text) {
        // Any Exception counts as refused. fail throws an AssertionError, which is not an
        // Exception, so it is not swallowed here when the text is wrongly accepted.
        try {
            formatter.getObjectValue(text);
            fail(text);
        } catch (Exception expected) {
        }
    }

    @Test
    public void addressesAreDottedQuads() throws Exception {
        IPv4AddressFormatter f = new IPv4AddressFormatter();
        // Surrounding spaces are trimmed and an empty string passes as empty. Three parts, an
        // octet of 256, five parts or letters are all refused.
        assertEquals("10.0.255.1", f.getObjectValue(" 10.0.255.1 "));
        assertEquals("", f.getObjectValue(""));
        refused(f, "10.0.0");
        refused(f, "10.0.0.256");
        refused(f, "10.0.0.1.2");
        refused(f, "a.b.c.d");
    }

}
