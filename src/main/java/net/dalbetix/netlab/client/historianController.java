package net.dalbetix.netlab.client;

import java.awt.Font;
import java.awt.Image;
import java.text.MessageFormat;
import java.util.Iterator;

import net.dalbetix.ns.NSInterface;
import net.dalbetix.ns.NSLanLink;
import net.dalbetix.ns.NSLink;
import net.dalbetix.ns.NSNode;
import net.dalbetix.ns.NSObject;
import net.dalbetix.ns.NSProgram;
import net.dalbetix.ns.NSTopology;
import net.dalbetix.ns.Namer;

import eltanor.Eltanor;
import eltanor.EltanorDragSource;
import eltanor.EltanorDragSourceBase;
import eltanor.EltanorKeyValueObserver;

/**
 * A controller for a Historian
 */
public class historianController extends ElementControllerBase {

    /**
     * Each of the three sections is switched by its preceding flag: 0 prints nothing and 1 prints
     * the text. For example, flags (0, 0, 1) with OS "X" give "  OS: X".
     */
    private static final String TOOLTIP_FORMAT =
	    "{0,choice,0#|1#  {1}}" +
	    "{2,choice,0#|1#  HW: {3}}" +
	    "{4,choice,0#|1#  OS: {5}}";

    private static final String DEFAULT_NODE_NAME = "historian";

    /**
     * Clears the toggle's selected state so the dragged button doesn't stay pressed, then hands
     * the button itself back as the drag payload.
     */
    private static final EltanorDragSource DRAG_SOURCE =
	new EltanorDragSourceBase() {
	    @Override
	    public Object dragStart(Eltanor eltanor, Object component) {
		eltanor.setBoolean(component, "selected", false);
		return component;
	    }
	};

    /**
     * The NSNode backing this NS object
     */
    public NSNode nsn;

    /*
     * Constructor
     */

    public historianController(NetlabClient netlab) {
	super(netlab);

	// Re-notifies nsn when nsobject changes, and tooltip when nsn changes, so bindings on those
	// keys refresh.
	tkv.addKeyDependency(this, "nsn", "nsobject");
	tkv.addKeyDependency(this, "icon", "netlab");
	tkv.addKeyDependency(this, "tooltip", "nsn");
    }

    public Image getIcon() {
	return netlab.getImageManager().getObjectImage("node-dh");
    }

    @Override
    public void showView(Object element) throws Exception {
	netlab.showView(element);
    }

    @Override
    public Controller setView(Object view) {
	return this;
    }

    @Override
    public Controller modelChanged(Object element) {
	return this;
    }

    private void primeComponent(Object c) throws Exception {
	TopologyController topo = netlab.getTopologyController();

	NSNode node = (NSNode) netlab.getProperty(c, "model");

	String nodeName = netlab.getString(c, "name");
	// A missing, empty or placeholder "nsnode" name is replaced by "nsnode-" plus the topology's
	// next object count.
	if (nodeName == null || "".equals(nodeName) ||
	    "nsnode".equals(nodeName)) {
	    nodeName = "nsnode-" + topo.incrementObjectCount();
	    netlab.setString(c, "name", nodeName);
	}
	
	netlab.setDelegate(c, "dragsrc", DRAG_SOURCE);

	// Bind to element model
	netlab.bindAttribute(c, "text", "@shortName", this);
	netlab.bindAttribute(c, "icon", "@icon", this);
	netlab.bindAttribute(c, "tooltip", "@tooltip", this);
	netlab.bindAttribute(c, "tooltipfont", "@tooltipFont", this);

	// Connect event listeners
	netlab.setMethod(c, "action", "elementAction(this)", c, netlab);
	netlab.setMethod(c, "focusgained", "elementAction(this)", c, netlab);
	netlab.setMethod(c, "connect", "gotConnect(connector, connectee)",
		c, this);
	netlab.setMethod(c, "delete", "deleteNSObject(this)", c, netlab);

	// Set the proximity tooltip
	netlab.setString(c, "proximitytooltip", "Drag wire to connect objects");

	netlab.putProperty(c, "nsocontroller", this);
	netlab.putProperty(c, "view", "historianproperties.xml");
	netlab.putProperty(c, "controller",
			   "net.dalbetix.netlab.client." +
			   "historianPropertiesController");
	netlab.setInteger(c, "proximity", 27);

	// Parse and add the popup menu for this component
	netlab.add(c, netlab.parse("historianmenu.xml", this));

	// Add node to the topo controller
	topo.addNSObject(node);
    }

    @Override
    public Controller triggeredBy(Object element) throws Exception {
	TopologyController tc = netlab.getTopologyController();

	// If we were triggered by a palette element (and not a copy paste
	// element), then we need to create the model ourselves
	NSNode nsnode;
	// A null model means a palette drop. A pasted model keeps its name, which is reserved in the
	// namer so suggest won't hand it out again.
	if ((nsnode = (NSNode) netlab.getProperty(element, "model")) == null) {
	    nsnode = new NSNode();
	    nsnode.setName(tc.getNamer().suggest(DEFAULT_NODE_NAME));
	    nsnode.setOS("ncSCADA-HISTORIAN");
	    netlab.putProperty(element, "model", nsnode);
	} else {
	    // Reserve the name of this node
	    tc.getNamer().put(nsnode.getName());
	}

	// Must run after the model property is set, because primeComponent casts and dereferences it.
	primeComponent(element);
	// Binding the element sets nsn through setElement, which throws if this controller already
	// holds a node.
	tkv.setKeyValue(this, "element", element);
	showView(element);
	netlab.requestFocus(element);
	return this;
    }

    /**
     * Handle connect of interfaces from this object to another
     */
    public void gotConnect(Object connector, Object connectee)
	    throws Exception {
	netlab.gotConnect(connector, connectee);
    }

    /*
     * Remove this element and all references to the NSObjects it
     * contains.
     */
    @Override
    public void delete(Object element) {

	TopologyController tc = netlab.getTopologyController();
	Namer namer = tc.getNamer();

	NSNode nsNode = (NSNode) netlab.getProperty(element, "model");
	
	// Taken before the element is removed, because the sibling scan below needs the panel.
	Object contentPanel = netlab.getParent(element);

	// The node's name and its programs' names are released so later suggestions can reuse them.
	namer.remove(nsNode.getName());
	
	// Remove Programs attached to this node from the namer
	for (Iterator p_iter = nsNode.getPrograms().iterator();
		p_iter.hasNext();) {
	    NSProgram p = (NSProgram) p_iter.next();
	    namer.remove(p.getName());
	}
	
	// Remove the node element from its panel
	netlab.remove(element);

	// Links that contain the node are deleted through their own controller. LANs only lose the
	// member and stay even when empty. Interfaces attached to the node are removed from the panel.
	Object[] items = netlab.getItems(contentPanel);
	for (int i = 0; i < items.length; i++) {
	    ElementController ec = (ElementController)
	    	netlab.getProperty(items[i], "nsocontroller");
	    NSObject nso = (NSObject) netlab.getProperty(items[i], "model");
	    
	    // Handle any element that looks like a link
	    if (nso instanceof NSLanLink) {
		NSLanLink lanlink = (NSLanLink) nso;

		// If this LAN contains the deleted node, delete this LAN or
		// link too.
		if (lanlink.removeMember(nsNode)) {
		    // Delete element if this is a link (leave LANs with no
		    // members)
		    if (lanlink instanceof NSLink) {
			ec.delete(items[i]);
		    }
		}
	    }

	    // Handle any interface remove
	    else if (nso instanceof NSInterface) {
		if (((NSInterface) nso).getNSObject().equals(nsNode)) {
		    netlab.remove(items[i]);
		}
	    }
	}

	// Finally remove the node itself from the topology
	tc.removeNSObject(nsNode);
    }

    /**
     * @return A new element backed by the given model. The programs of
     * this element are renamed to fresh names and added to the topology.
     */
    @Override
    public Object copyElement(NSObject nso) throws Exception {
	NSTopology topo = netlab.getTopologyController().getNSTopology();
	Namer namer = topo.getNamer();
	// The new button shares the given model object rather than building a new NSNode.
	Object element = netlab.create("togglebutton");
	netlab.putProperty(element, "model", nso);

	primeComponent(element);
	// Must precede the renaming loop, which reads programs through nsn, and nsn is set when the
	// element is bound.
	tkv.setKeyValue(this, "element", element);

	// Rename the programs to avoid naming collisions
	for (Iterator iter = nsn.getPrograms().iterator(); iter.hasNext(); ) {
	    NSProgram program = (NSProgram) iter.next();
	    // Each program gets a fresh name suggested from its current one and is added to the
	    // topology.
	    program.setName(namer.suggest(program.getName().toString()));
	    topo.add(program);
	}

	return element;
    }

    /**
     * Validate and sanitize the contents of the underlying model.
     *
     * The historianController is not subject to special verification or
     * sanitization requirements, therefore, the defaults are good enough.
     */
    @Override
    public boolean verifyElement(ProgressController progress, Object element)
	    throws Exception {
	// Always reports success, so this element never blocks verification.
	return true;
    }

    public void menuProperties(Object mi) throws Exception {

	// Find the element containing this menu item
	Object item = netlab.getParent(mi);

	// Show properties for this element
	showView(item);
    }

    @Override
    public void setElement(Object element) {
	// One controller serves a single node for its lifetime. A second binding throws.
	if (nsn != null) {
	    throw new IllegalStateException();
	}
	super.setElement(element);
	tkv.setKeyValue(this, "nsn", nsobject);

	// Every change on the node is re-announced as "nsn.<key>" so bindings on nested keys refresh.
	tkv.observeKeyValue(nsn, "", new EltanorKeyValueObserver() {
	    @Override
	    public void observedKeyValue(Object observable, String name, int event, Object from, Object to) {
		tkv.notifyKeyValue(historianController.this, "nsn." + name,
			event, from, to);
	    }
	});
    }

    /**
     * Returns "" and leaves the font untouched while no node is bound. The qualified name appears
     * only when it is longer than its short form, and hardware and OS appear only when non-empty.
     */
    public String tooltip() {
	String tooltip = "";
	if (nsn != null) {
	   String qualName = nsn.getName().toString();
	   String shortName = nsn.getName().toShortString(netlab.getShortNameLength());
	   tooltip = MessageFormat.format(TOOLTIP_FORMAT, new Object[] {
		new Integer(qualName.length() > shortName.length() ? 1 : 0), qualName,
		new Integer(("".equals(nsn.getHardware()) ? 0 : 1)), nsn.getHardware(),
		new Integer(("".equals(nsn.getOS()) ? 0 : 1)), nsn.getOS()
 	    });
	    Font font;
	    if (tooltip.length() == 0) {
		// NSNode has no characteristics
		tooltip = "  (default config)  ";
		font = netlab.getTooltipFont();
	    } else {
		tooltip += "  ";
		font = netlab.getPlainFont();
	    }
	    // Computing the tooltip also publishes the font that the "@tooltipFont" binding reads.
	    tkv.setKeyValue(this, "tooltipFont", font);
	}
	return tooltip;
    }

    @Override
    public String toString() {
	return "historianController[" + super.toString() + "; nsn=" + nsn + "]";
    }
}
