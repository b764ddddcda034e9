package net.dalbetix.netlab.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.dalbetix.ns.NSAggregate;
import net.dalbetix.ns.NSFile;
import net.dalbetix.ns.NSInterface;
import net.dalbetix.ns.NSLan;
import net.dalbetix.ns.NSLink;
import net.dalbetix.ns.NSNode;
import net.dalbetix.ns.NSObject;
import net.dalbetix.ns.NSTopology;

import eltanor.Eltanor;
import eltanor.EltanorEntryException;

/**
 * The Netlab client: the main window's content (layout netlab.xml) with its menus, the palette,
 * the topology field and the properties panel, one tab per properties view.
 */
public class NetlabClient extends Eltanor {

    public static final Color LAN_COLOR = new Color(0x3A, 0x6E, 0xA5);

    private static final Font PLAIN_FONT = new Font("SansSerif", Font.PLAIN, 11);
    private static final Font TOOLTIP_FONT = new Font("SansSerif", Font.ITALIC, 11);
    private static final int SHORT_NAME_LENGTH = 12;

    /**
     * The topology field (the canvas).
     */
    public Object field;

    protected final Hashtable pool;
    protected final NetlabPreferences preferences;
    protected final TopologyController topologyController;
    protected final ImageManager imageManager;

    /** The properties tabbedpane. */
    protected Object properties;
    /** The Experiment menu. */
    protected Object experimentMenu;
    /** The properties controllers by view name. */
    protected final Hashtable viewControllers = new Hashtable();

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Netlab");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(new NetlabClient());
                frame.setSize(1000, 700);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }

    public NetlabClient() {
        this(new Hashtable());
    }

    /**
     * @param pool Values of the start; as an applet it holds "applet".
     */
    public NetlabClient(Hashtable pool) {
        this.pool = pool;
        preferences = new NetlabPreferences();
        preferences.load();
        pool.put("preferences", preferences);
        topologyController = new TopologyController(this);
        imageManager = new ImageManager(this);
        try {
            Object root = parse("netlab.xml", this);
            field = find(root, "field");
            properties = find(root, "properties");
            experimentMenu = find(root, "experiment");
            add(root);
        } catch (IOException e) {
            throw new IllegalStateException("netlab.xml: " + e.getMessage());
        }
        updateExperimentMenu();
    }

    // -------------------- pool, preferences, images, fonts --------------------

    public Hashtable getPool() {
        return pool;
    }

    public Object getPoolValue(String key) {
        return pool.get(key);
    }

    public NetlabPreferences getPreferences() {
        return preferences;
    }

    public TopologyController getTopologyController() {
        return topologyController;
    }

    public ImageManager getImageManager() {
        return imageManager;
    }

    public Image getObjectImage(String name) {
        return imageManager.getObjectImage(name);
    }

    public Font getTooltipFont() {
        return TOOLTIP_FONT;
    }

    public Font getPlainFont() {
        return PLAIN_FONT;
    }

    public int getShortNameLength() {
        return SHORT_NAME_LENGTH;
    }

    /**
     * Enables the Experiment menu when the preferences name a user and a host.
     */
    public void updateExperimentMenu() {
        setBoolean(experimentMenu, "enabled",
                   !"".equals(preferences.getDalbetixUserName())
                   && !"".equals(preferences.getDalbetixHost()));
    }

    // -------------------- controllers and views --------------------

    protected Controller newController(String className) throws Exception {
        try {
            return (Controller)Class.forName(className).getConstructor(new Class[] {NetlabClient.class})
                .newInstance(new Object[] {this});
        } catch (InvocationTargetException e) {
            throw e.getTargetException() instanceof Exception ? (Exception)e.getTargetException() : e;
        }
    }

    /**
     * Shows the view of a component: its property "controller" names the controller class and
     * "view" the layout. The view of an element of the field is a properties panel, made once and
     * shown as a tab; any other view is a dialog, made anew each time and shown by its controller.
     * A controller without a view (the node panels' Tar files button) is just triggered.
     */
    public void showView(Object component) throws Exception {
        String viewName = (String)getProperty(component, "view");
        String className = (String)getProperty(component, "controller");
        if (className == null) {
            return;
        }
        boolean panel = viewName != null && field != null && getParent(component) == field;
        Controller controller = panel ? (Controller)viewControllers.get(viewName) : null;
        if (controller == null) {
            controller = newController(className);
            if (viewName != null) {
                Object view = parse(viewName, controller);
                controller.setView(view);
                if (panel) {
                    if (getString(view, "text") == null) {
                        setString(view, "text", tabTitle(viewName));
                    }
                    add(properties, view);
                    viewControllers.put(viewName, controller);
                }
            }
        }
        controller.triggeredBy(component);
    }

    /** "IEDproperties.xml" gives "IED", "linkproperties.xml" gives "Link". */
    private static String tabTitle(String viewName) {
        int end = viewName.indexOf("properties");
        String title = end > 0 ? viewName.substring(0, end) : viewName;
        return title.length() <= 3 ? title.toUpperCase()
            : Character.toUpperCase(title.charAt(0)) + title.substring(1);
    }

    /**
     * The index of the properties tab that shows the view, or -1.
     */
    public int propertyPanelIndex(Object view) {
        Object[] tabs = getItems(properties);
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == view) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the properties tab at the index (key "propertiesIndex", set anew each time).
     */
    public void setPropertiesIndex(int index) {
        if (index >= 0 && index < getItems(properties).length) {
            setInteger(properties, "selected", index);
        }
    }

    // -------------------- the topology field --------------------

    /**
     * A palette button: a new element on the field, handed to the button's element controller.
     */
    public void newElement(Object button) throws Exception {
        Controller controller = newController((String)getProperty(button, "controller"));
        Object element = create("togglebutton");
        add(field, element);
        controller.triggeredBy(element);
        // Placed again, now that its icon and text give it its size.
        add(field, element);
        select(element);
    }

    /** Selects the element alone and shows its properties. */
    protected void select(Object element) throws Exception {
        Object[] items = getItems(field);
        for (int i = 0; i < items.length; i++) {
            setBoolean(items[i], "selected", items[i] == element);
        }
        elementAction(element);
    }

    /** The selected elements of the field. */
    protected Vector selectedElements() {
        Vector selected = new Vector();
        Object[] items = getItems(field);
        for (int i = 0; i < items.length; i++) {
            if (getBoolean(items[i], "selected")) {
                selected.add(items[i]);
            }
        }
        return selected;
    }

    /**
     * An element was clicked or focused: the topology selection becomes the selected elements
     * (one component, or a List of several; the element itself when none is selected), and the
     * properties of the element are shown.
     */
    public void elementAction(Object element) throws Exception {
        Vector selected = selectedElements();
        Object shown = selected.isEmpty() || selected.contains(element) ? element : selected.get(0);
        showView(shown);
        Object selection;
        if (selected.size() > 1) {
            selection = selected;
        } else {
            selection = selected.isEmpty() ? element : selected.get(0);
        }
        getKeyValue().setKeyValue(topologyController, "selection", selection);
    }

    /**
     * Deletes the element through its controller; the selection keeps the selected elements that
     * are left.
     */
    public void deleteNSObject(Object element) {
        ((ElementController)getProperty(element, "nsocontroller")).delete(element);
        Vector selected = selectedElements();
        getKeyValue().setKeyValue(topologyController, "selection", selected.size() == 1 ? selected.get(0) : selected);
    }

    /**
     * A wire was drawn from the connector to the connectee: two nodes get a link, a node and a
     * LAN an interface of the node on the LAN. Other pairs, and a node that is already a member
     * of the LAN, are left alone.
     */
    public void gotConnect(Object connector, Object connectee) throws Exception {
        Object from = getProperty(connector, "model");
        Object to = getProperty(connectee, "model");
        if (from instanceof NSNode && to instanceof NSNode && from != to) {
            connectNodes(connector, connectee);
        } else if (from instanceof NSNode && to instanceof NSLan) {
            joinLan(connector, connectee);
        } else if (from instanceof NSLan && to instanceof NSNode) {
            joinLan(connectee, connector);
        }
    }

    protected void connectNodes(Object left, Object right) throws Exception {
        NSLink link = new NSLink();
        link.setName(topologyController.getNamer().suggest(LinkController.DEFAULT_LINK_NAME));
        link.addMember(new NSInterface().setNSObject((NSNode)getProperty(left, "model")));
        link.addMember(new NSInterface().setNSObject((NSNode)getProperty(right, "model")));
        placeLink(link, left, right, new LinkController(this));
    }

    /** Adds the link to the topology and puts its component between its two node components. */
    private Object placeLink(NSLink link, Object left, Object right, ElementControllerBase controller)
        throws Exception {
        topologyController.addNSObject(link);
        Object element = create("togglebutton");
        bindAttribute(element, "icon", "@icon", controller);
        wire(element, link, left, right, controller, "linkmenu.xml", "linkproperties.xml",
             "net.dalbetix.netlab.client.LinkPropertiesController");
        return element;
    }

    protected void joinLan(Object node, Object lan) throws Exception {
        NSNode nsn = (NSNode)getProperty(node, "model");
        NSLan nsl = (NSLan)getProperty(lan, "model");
        for (Iterator i = nsl.getMembers().iterator(); i.hasNext();) {
            if (((NSInterface)i.next()).getNSObject() == nsn) {
                return;
            }
        }
        NSInterface nsi = new NSInterface().setNSObject(nsn);
        nsl.addMember(nsi);
        placeInterface(nsi, nsl, node, lan, new InterfaceController(this));
    }

    /** Puts the component of a LAN member's interface between the node and LAN components. */
    private Object placeInterface(NSInterface nsi, NSLan nsl, Object node, Object lan,
                                  ElementControllerBase controller) throws Exception {
        Object element = create("togglebutton");
        putProperty(element, "lan", nsl);
        wire(element, nsi, node, lan, controller, "interfacemenu.xml", "interfaceproperties.xml",
             "net.dalbetix.netlab.client.InterfacePropertiesController");
        return element;
    }

    /**
     * Sets up a link or interface component between its two ends, puts it on the field and
     * selects it.
     */
    private void wire(Object element, NSObject model, Object end1, Object end2,
                      ElementControllerBase controller, String menu, String view,
                      String propertiesController) throws Exception {
        putProperty(element, "model", model);
        putProperty(element, "ends", new Object[] {end1, end2});
        bindAttribute(element, "text", "@shortName", controller);
        bindAttribute(element, "tooltip", "@tooltip", controller);
        bindAttribute(element, "tooltipfont", "@tooltipFont", controller);
        setMethod(element, "action", "elementAction(this)", element, this);
        setMethod(element, "focusgained", "elementAction(this)", element, this);
        setMethod(element, "delete", "deleteNSObject(this)", element, this);
        putProperty(element, "nsocontroller", controller);
        putProperty(element, "view", view);
        putProperty(element, "controller", propertiesController);
        add(element, parse(menu, controller));
        add(field, element);
        getKeyValue().setKeyValue(controller, "element", element);
        select(element);
    }

    // -------------------- dialogs --------------------

    /**
     * Shows the progress dialog with the message; its Cancel halts the download.
     */
    public ProgressController showProgressDialog(String message) {
        ProgressController progress = new ProgressController(this);
        try {
            Object dialog = parse("progressdialog.xml", progress);
            progress.setView(dialog);
            setString(find(dialog, "message"), "text", message);
            add(dialog);
        } catch (IOException e) {
            throw new IllegalStateException("progressdialog.xml: " + e.getMessage());
        }
        return progress;
    }

    /**
     * Shows the error dialog with the message (or, without one, the throwable).
     */
    public void showErrorDialog(String message, Throwable t) {
        try {
            Object dialog = parse("errordialog.xml", this);
            if (t instanceof EltanorEntryException) {
                setString(dialog, "text", ((EltanorEntryException)t).getTitle());
            }
            if (message == null) {
                message = t == null ? "An error occurred." : t.toString();
            }
            setString(find(dialog, "message"), "text", message);
            add(dialog);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Closes a dialog of the client's own layouts.
     */
    public void closeDialog(Object dialog) {
        remove(dialog);
    }

    protected void handleException(Throwable t) {
        super.handleException(t);
        showErrorDialog(t.getMessage(), t);
    }

    // -------------------- files: File > Open, Save and Export --------------------

    /**
     * Saves the drawing: the models of the field's elements (an NSFile filled by NSFileController),
     * each element's controller class and place, and the traffic aggregates of the models, as
     * serialized Vectors.
     */
    public void saveAs(File file) throws Exception {
        NSFileController nfc = new NSFileController(this).setField(field).setNSFile(new NSFile());
        nfc.update();
        Vector controllers = new Vector();
        Vector places = new Vector();
        Vector aggregates = new Vector();
        Object[] items = getItems(field);
        for (int i = 0; i < items.length; i++) {
            controllers.add(getProperty(items[i], "nsocontroller").getClass().getName());
            places.add(getRectangle(items[i], "bounds").getLocation());
            List found = topologyController.getNSTopology()
                .findAggregates((NSObject)getProperty(items[i], "model"), NSAggregate.class);
            found.removeAll(aggregates);
            aggregates.addAll(found);
        }
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(nfc.getNSFile().getObjects());
            out.writeObject(controllers);
            out.writeObject(places);
            out.writeObject(aggregates);
        } finally {
            out.close();
        }
    }

    /**
     * Replaces the drawing with a saved one: nodes and LANs come back through their controllers'
     * copyElement, links and LAN memberships are wired to their ends again.
     */
    public void openFile(File file) throws Exception {
        Vector models, controllers, places, aggregates;
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            models = (Vector)in.readObject();
            controllers = (Vector)in.readObject();
            places = (Vector)in.readObject();
            aggregates = (Vector)in.readObject();
        } finally {
            in.close();
        }
        Object[] items = getItems(field);
        for (int i = 0; i < items.length; i++) {
            remove(items[i]);
        }
        topologyController.topology = new NSTopology();
        getKeyValue().setKeyValue(topologyController, "selection", new Vector());
        Hashtable elements = new Hashtable();
        for (int i = 0; i < models.size(); i++) {
            NSObject model = (NSObject)models.get(i);
            ElementControllerBase controller = (ElementControllerBase)newController((String)controllers.get(i));
            topologyController.getNamer().put(model.getName());
            Object element = controller.copyElement(model);
            if (element != null) {
                setInteger(element, "x", ((Point)places.get(i)).x);
                setInteger(element, "y", ((Point)places.get(i)).y);
                add(field, element);
            } else if (model instanceof NSLink) {
                NSLink link = (NSLink)model;
                element = placeLink(link, elements.get(link.getLeftMember().getNSObject()),
                                    elements.get(link.getRightMember().getNSObject()), controller);
            } else {
                for (int j = 0; j < models.size(); j++) {
                    if (models.get(j) instanceof NSLan && ((NSLan)models.get(j)).getMembers().contains(model)) {
                        element = placeInterface((NSInterface)model, (NSLan)models.get(j),
                                                 elements.get(((NSInterface)model).getNSObject()),
                                                 elements.get(models.get(j)), controller);
                    }
                }
            }
            elements.put(model, element);
        }
        for (int i = 0; i < aggregates.size(); i++) {
            topologyController.getNamer().put(((NSObject)aggregates.get(i)).getName());
            topologyController.addAggregate((NSAggregate)aggregates.get(i));
        }
    }

    /**
     * Writes the topology's NS script to the file, once every element of the field is verified.
     */
    public void exportAs(File file) throws Exception {
        Object[] items = getItems(field);
        for (int i = 0; i < items.length; i++) {
            if (!((ElementController)getProperty(items[i], "nsocontroller")).verifyElement(null, items[i])) {
                return;
            }
        }
        new NSFile().toStream(new PrintStream(OutputStream.nullOutputStream()),
                                             topologyController.getNSTopology(), 1, file.getPath());
    }

    /**
     * Asks a yes/no question (layout choicedialog.xml, whose root is named "choice"): Yes calls
     * yesCall on the handler, No and closing the dialog call noCall; "choice" in a call is the dialog.
     */
    public void showChoiceDialog(String msg, Object handler, String yesCall, String noCall) throws IOException {
        Object dialog = parse("choicedialog.xml", this);
        setString(find(dialog, "message"), "text", msg);
        setMethod(find(dialog, "yes"), "action", yesCall, dialog, handler);
        setMethod(find(dialog, "no"), "action", noCall, dialog, handler);
        setMethod(dialog, "close", noCall, dialog, handler);
        add(dialog);
    }

}
