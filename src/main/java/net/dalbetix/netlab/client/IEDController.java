/*
 * Runs a SCADA IED node element on the topology canvas. triggeredBy creates a new NSNode for a
 * component, or adopts the one it already holds, and primeComponent wires up the component's name,
 * bindings, event methods and properties before registering the node with the TopologyController.
 * Key dependencies make nsn follow nsobject and tooltip follow nsn, so the "nsn.*" notifications
 * that setElement forwards refresh the bound tooltip. delete releases names, detaches links and
 * interfaces, then drops the node from the topology. copyElement wraps an existing model in a new
 * togglebutton.
 */
package net.dalbetix.netlab.client;

import java.awt.Font;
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

public class IEDController extends ElementControllerBase
{
    /**
     * Each choice segment gives empty text for 0 and a two-space-prefixed value for 1, with
     * arguments paired as flag/value (0,1), (2,3), (4,5); for example flags 0,1,1 with hardware
     * "pc" and OS "ncSCADA-IED" yield "  HW: pc  OS: ncSCADA-IED".
     */
    private static final String TOOLTIP_FORMAT =
	"{0,choice,0#|1#  {1}}" +
	"{2,choice,0#|1#  HW: {3}}" +
	"{4,choice,0#|1#  OS: {5}}";
    
    // -------------------- CONSTANTS --------------------
    
    private static final String DEFAULT_NODE_NAME = "IED";
    
    
    /**
     * Shared by every primed component: a drag first clears the component's "selected" flag, then
     * drags the component itself.
     */
    private static final EltanorDragSource DRAG_SOURCE =
	new EltanorDragSourceBase() {
	    public Object dragStart(Eltanor eltanor, Object component) {
		eltanor.setBoolean(component, "selected", false);
		return component;
	    }
	};
    
    // -------------------- STATE VARIABLES --------------------
    
    public NSNode nsn;
    
    // -------------------- METHODS --------------------

    public IEDController(NetlabClient netlab) {
	super(netlab);
	// nsn is recomputed whenever nsobject changes, the icon whenever netlab changes, and the
	// tooltip whenever nsn changes.
	tkv.addKeyDependency(this, "nsn", "nsobject");
	
	tkv.addKeyDependency(this, "icon", "netlab");
	tkv.addKeyDependency(this, "tooltip", "nsn");
    }
    
    public java.awt.Image getIcon() {
	return netlab.getImageManager().getObjectImage("node-ied");
    }
    
    public void showView(Object component) throws Exception {
	netlab.showView(component);  // Use general view for nodes
    }
    
    public Controller setView(Object component) {
	return this;
    }
    
    public Controller modelChanged(Object component) {
	return this;
    }
    
    /**
     * Requires the component's "model" property to already hold an NSNode. The node joins the
     * topology only after the component is wired up.
     */
    private void primeComponent(Object component) throws Exception {
//	 Add new Node to the Netlab object hierarchy
	TopologyController topCtlr = netlab.getTopologyController();
	NSNode newNode = (NSNode)netlab.getProperty(component, "model");
	// Name the node
	String name = netlab.getString(component, "name");
	// A missing, empty or placeholder "nsnode" name is replaced by "nsnode-" plus the value
	// returned by incrementObjectCount.
	if (name == null || "".equals(name) || "nsnode".equals(name))
	    netlab.setString(component, "name",
			     "nsnode-" + topCtlr.incrementObjectCount());
	netlab.setDelegate(component, "dragsrc", DRAG_SOURCE);
	// tooltip() also sets tooltipFont as a side effect, so the tooltip and tooltipfont bindings
	// update together.
	netlab.bindAttribute(component, "text", "@shortName",this);
	netlab.bindAttribute(component, "icon", "@icon", this);
	netlab.bindAttribute(component, "tooltip", "@tooltip", this);
	netlab.bindAttribute(component, "tooltipfont", "@tooltipFont", this);
	// Action and focus gain both go to netlab's elementAction, connect goes to this controller's
	// gotConnect, and delete goes to netlab's deleteNSObject.
	netlab.setMethod(component, "action",
			 "elementAction(this)", component, netlab);
	netlab.setMethod(component, "focusgained",
			 "elementAction(this)", component, netlab);
        netlab.setMethod(component, "connect",
			 "gotConnect(connector, connectee)", component, this);
	netlab.setMethod(component, "delete",
			 "deleteNSObject(this)", component, netlab);
	netlab.setString(component, "proximitytooltip",
			 "Drag wire to connect objects");
	// delete() in this class reads nsocontroller from sibling components to reach their
	// controllers; view and controller name the properties panel and its controller class.
	netlab.putProperty(component, "nsocontroller", this);
	netlab.putProperty(component, "view", "IEDproperties.xml");
	netlab.putProperty(component, "controller",
			   "net.dalbetix.netlab.client."+
			   "IEDPropertiesController");
	netlab.setInteger(component, "proximity",
			    27);	
	// The menu is parsed with this controller as handler, so its items can call menuProperties.
	netlab.add(component, netlab.parse("IEDmenu.xml", this));
	// Add to topologyController.
	topCtlr.addNSObject(newNode);
    }
    
    public Controller triggeredBy(Object component) throws Exception {
	Object model;
	
	// Add new Node to the Netlab object hierarchy
	TopologyController topCtlr = netlab.getTopologyController();
	// A component without a model gets a new node named by the Namer from "IED"; an existing
	// node's name is registered with the Namer instead, so later suggestions avoid it.
	if ((model = netlab.getProperty(component, "model")) == null) {
	    NSNode newNode = new NSNode();
	    newNode.setName(topCtlr.getNamer().suggest(DEFAULT_NODE_NAME));
	    // SCADA IED; default OS is the SCADA IED image
	    newNode.setOS("ncSCADA-IED");
	    netlab.putProperty(component, "model", newNode);
	} else
	    topCtlr.getNamer().put(((NSNode)model).getName());
	
	// Prime component
	primeComponent(component);	
	
	// Store data
	tkv.setKeyValue(this, "element", component);
	// Storing the element runs setElement, which binds nsn before the view is shown and focus
	// requested.
	showView(component);
	netlab.requestFocus(component);
	return this;
    }
    
    public void gotConnect(Object connector, Object connectee) throws Exception {
	netlab.gotConnect(connector, connectee);
    }
    
    public void delete(Object component) {
	TopologyController topCtlr = netlab.getTopologyController();
	Namer namer = topCtlr.getNamer();
	NSNode nsnToRemove = (NSNode)netlab.getProperty(component, "model");
	Object parent = netlab.getParent(component);
	// The node's name and the names of all its programs are released from the Namer before the
	// component is removed.
	namer.remove(nsnToRemove.getName());
	Iterator progs = nsnToRemove.getPrograms().iterator();
	while (progs.hasNext()) {
	    namer.remove(((NSProgram)progs.next()).getName());
	}
	netlab.remove(component);
	// Remove links to this node
	Object kids[] = netlab.getItems(parent);
	for (int i = 0; i < kids.length; i++) {
	    ElementController controller =
		(ElementController)netlab.getProperty(kids[i], "nsocontroller");
	    NSObject model = (NSObject)netlab.getProperty(kids[i], "model");
	    if (model instanceof NSLanLink) {
		NSLanLink nslan = (NSLanLink)model;
		// removeMember reports whether the node was a member; only a point-to-point NSLink that
		// lost it is deleted whole through its own controller, while other LAN links just shrink.
		if (nslan.removeMember(nsnToRemove)) {
		    if (nslan instanceof NSLink)
			controller.delete(kids[i]);
		}
	    } else if (model instanceof NSInterface &&
	    		((NSInterface)model).getNSObject().equals(nsnToRemove)) {
		netlab.remove(kids[i]);
	    }
	    
	}
	topCtlr.removeNSObject(nsnToRemove);
    }
    
    public Object copyElement(NSObject nsobject) throws Exception {
	// Make a new component or update an existing one.
	NSTopology topology = netlab.getTopologyController().getNSTopology();
	Namer namer = topology.getNamer();
	// Add new SCADA IED to the Netlab object hierarchy
	Object copy = netlab.create("togglebutton");
	netlab.putProperty(copy, "model", nsobject);
	// Prime the component
	primeComponent(copy);
	// Store data
	tkv.setKeyValue(this, "element", copy);
        // Suggest new unique names for Topology objects associated with NSNode
        Iterator iter = nsn.getPrograms().iterator();
        while (iter.hasNext()) {
            NSProgram program = (NSProgram)iter.next();
            program.setName(namer.suggest(program.getName().toString()));
            topology.add(program);
        }

	return copy;
    }
    
    public boolean verifyElement( ProgressController progctlr,
				  Object element) throws Exception {
	// No checks are made, so verification always succeeds.
	return true;
    }
    
    // -------------------- Menu item methods --------------------
    
    public void menuProperties(Object component) throws Exception {
	// The menu item's parent is the node component whose view is shown.
	component = netlab.getParent(component);
	showView(component);
    }
    
    // -------------------- OVERRIDES --------------------
        
    public void setElement(Object element) {
	// One-shot: a controller holds a single element, and a second call throws once nsn is set.
	if (nsn != null)
	    throw new IllegalStateException();
	super.setElement(element);
	
	tkv.setKeyValue(this, "nsn", nsobject);
	
	// Every key change on the node is re-announced as "nsn.<key>" on this controller, which
	// triggers the tooltip dependency.
	tkv.observeKeyValue(nsn, "", new EltanorKeyValueObserver() {
	    public void observedKeyValue(Object base, String keyName,
					 int index,
					 Object oldValue, Object newValue) {
		tkv.notifyKeyValue(IEDController.this, "nsn." + keyName,
				       index, oldValue, newValue);
	    }
	});
    }
    
    public String tooltip() {
	String tooltip = "";
	if (nsn != null) {
	    String fullName = nsn.getName().toString();
	    // The full-name flag is 1 only when the shortened name is shorter than the full name, and
	    // the hardware and OS flags are 1 only when those values are non-empty.
	    String shortName = nsn.getName().toShortString(netlab.getShortNameLength());
	    String text = MessageFormat.format(TOOLTIP_FORMAT,
		new Integer(fullName.length() > shortName.length() ? 1 : 0),
		fullName,
		new Integer("".equals(nsn.getHardware()) ? 0 : 1),
		nsn.getHardware(),
		new Integer("".equals(nsn.getOS()) ? 0 : 1),
		nsn.getOS());
	    Font tooltipFont;
	    // When all three flags are 0, a "(default config)" placeholder is shown in the tooltip
	    // font; otherwise the text uses the plain font with two trailing spaces. A null nsn
	    // returns "" and leaves tooltipFont unchanged.
	    if (text.length() == 0) {
		tooltip = "  (default config)  ";
		tooltipFont = netlab.getTooltipFont();
	    } else {
		tooltip = text + "  ";
		tooltipFont = netlab.getPlainFont();
	    }
	    tkv.setKeyValue(this, "tooltipFont", tooltipFont);
	}
	return tooltip;
    }
    
    public String toString() {
	return "IEDController[" + super.toString() + "; nsn=" + nsn + "]";
    }
}
