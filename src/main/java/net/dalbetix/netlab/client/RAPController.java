package net.dalbetix.netlab.client;

import java.awt.Font;
import java.awt.Image;
import java.text.MessageFormat;
import java.util.SortedSet;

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
 * Delegate for an RAP in our map.
 */
public class RAPController extends ElementControllerBase
{
    /**
     * Each choice pattern prints its text only when its flag argument is 1. The name part appears
     * only when the full name is longer than the short name. The HW and OS parts appear only when
     * those values are non-empty.
     */
    private static final String TOOLTIP_FORMAT = "{0,choice,0#|1#  {1}}" +
                                                 "{2,choice,0#|1#  HW: {3}}" +
                                                 "{4,choice,0#|1#  OS: {5}}";

    private static final String DEFAULT_NODE_NAME = "RAP";

    /**
     * Deselects the toggle when a drag starts, so the dragged element does not stay selected.
     */
    private static final EltanorDragSource DRAG_SOURCE = new EltanorDragSourceBase() {
        public Object dragStart(Eltanor eltanor, Object toggle) {
            eltanor.setBoolean(toggle, "selected", false);
            return toggle;
        }
    };

    public NSNode nsn;

    /**
     * Create an RAPController.
     */
    public RAPController(NetlabClient netlab) {
        super(netlab);
        // The dependencies chain: a change to nsobject refreshes nsn, and a change to nsn
        // refreshes the tooltip. The icon is refreshed when netlab changes.
        tkv.addKeyDependency(this, "nsn", "nsobject");
        tkv.addKeyDependency(this, "icon", "netlab");
        tkv.addKeyDependency(this, "tooltip", "nsn");
    }

    public Image getIcon() {
        return netlab.getImageManager().getObjectImage("node-rap");
    }

    /**
     * Show the appropriate properties view.
     * 
     * @param element The element to show the view for.
     * @throws Exception If the properties panel cannot be activated.
     */
    public void showView(Object element) throws Exception {
        netlab.showView(element);
    }

    /**
     * Overrides default impl. Does nothing at this stage
     */
    public Controller setView(Object view) {
        return this;
    }
    
    /**
     * Overrides default impl. Does nothing at this stage
     */
    public Controller modelChanged(Object component) {
        return this;
    }
    
    /**
     * Set up components common to both pristine and copied nodes.
     * 
     * @param element The component being adopted.
     */
    private void primeComponent(Object element) throws Exception {    
        TopologyController tc = netlab.getTopologyController();
        NSNode node = (NSNode)netlab.getProperty(element, "model");
        String nodeName = netlab.getString(element, "name");
        // If the object has no name or if it's a default name,
        // assign from node.
        if (nodeName == null || "".equals(nodeName) || "nsnode".equals(nodeName)) {
            nodeName = "nsnode-" + tc.incrementObjectCount();
            netlab.setString(element, "name", nodeName);
        }
    
        netlab.setDelegate(element, "dragsrc", DRAG_SOURCE);
        netlab.bindAttribute(element, "text", "@shortName", this);
        netlab.bindAttribute(element, "icon", "@icon", this);
        netlab.bindAttribute(element, "tooltip", "@tooltip", this);
        netlab.bindAttribute(element, "tooltipfont", "@tooltipFont", this);

        // Both a click action and gaining focus run elementAction, so focusing a node also selects
        // it.
        netlab.setMethod(element, "action", "elementAction(this)", element, netlab);
        netlab.setMethod(element, "focusgained", "elementAction(this)", element, netlab);
        netlab.setMethod(element, "connect", "gotConnect(connector, connectee)", element, this);
        netlab.setMethod(element, "delete", "deleteNSObject(this)", element, netlab);
        netlab.setString(element, "proximitytooltip", "Drag wire to connect objects");
        netlab.putProperty(element, "nsocontroller", this);
        netlab.putProperty(element, "view", "RAPproperties.xml");
        netlab.putProperty(element, "controller", "net.dalbetix.netlab.client.RAPPropertiesController");
        netlab.setInteger(element, "proximity", 27);
            
        // add popup menu
        netlab.add(element, netlab.parse("RAPmenu.xml", this));
        // The node joins the topology only after its component is fully wired.
        tc.addNSObject(node);
    }

    /**
     * Mark the passed component with all the current attributes.
     * 
     * @param component The component to set up.
     * @throws Exception If the component can't have the details.
     */
    public Controller triggeredBy(Object component) throws Exception {
        TopologyController tc = netlab.getTopologyController();
        NSNode node = (NSNode)netlab.getProperty(component, "model");
        
        // A new component gets a fresh node named from the "RAP" base. An existing node's name is
        // reserved in the namer so that later suggestions do not reuse it.
        if (node == null) {
            node = new NSNode();
            node.setName(tc.getNamer().suggest(DEFAULT_NODE_NAME));
            node.setOS("ncSCADA-RAP");
            netlab.putProperty(component, "model", node);
        } else {
            tc.getNamer().put(node.getName());
        }
    
        primeComponent(component);
        // Setting the element happens after priming. setElement throws if nsn is already set, so
        // each RAPController adopts exactly one element.
        tkv.setKeyValue(this, "element", component);
            
        // Show the properties view and focus the component:
        showView(component);
        netlab.requestFocus(component);
        return this;
    }

    /**
     * Handle new connections between components.
     */
    public void gotConnect(Object component, Object connected) throws Exception {
        netlab.gotConnect(component, connected);
    }

    /**
     * Complete the deletion from the calling object.
     * 
     * @param item The container's item that needs to be deleted.
     */
    public void delete(Object item) {
        TopologyController tc = netlab.getTopologyController();
        Namer namer = tc.getNamer();
        NSNode node = (NSNode)netlab.getProperty(item, "model");
        Object parent = netlab.getParent(item);
                
        // Releases the names of the node and of its programs so they can be suggested again.
        namer.remove(node.getName());
        for (NSProgram program : (SortedSet<NSProgram>)node.getPrograms()) {
            namer.remove(program.getName());
        }

        // Remove the node from the containing topology pane:
        netlab.remove(item);
        Object[] components = netlab.getItems(parent);
        for (int i = 0; i < components.length; i++) {
            ElementController ctrl = (ElementController)netlab.getProperty(components[i], "nsocontroller");
            NSObject nso = (NSObject)netlab.getProperty(components[i], "model");
                
            if (nso instanceof NSLanLink) {
                NSLanLink lan = (NSLanLink)nso;
                // If the node was a member and this is a link, delete the link too.
                if (lan.removeMember(node) && lan instanceof NSLink) {
                    ctrl.delete(components[i]);
                }
            } else if (nso instanceof NSInterface && ((NSInterface)nso).getNSObject().equals(node)) {
                netlab.remove(components[i]);
            }
        }
        tc.removeNSObject(node);
    }
    
    /**
     * Create a topology component for a copied NSObject.
     * 
     * @param userObject The user object.
     * @return The new component.
     * @throws Exception If the component can't be created.
     */
    public Object copyElement(NSObject userObject) throws Exception {
        NSTopology topology = netlab.getTopologyController().getNSTopology();
        Namer namer = topology.getNamer();
        Object toggle = netlab.create("togglebutton");

        // Add the node to the containing topology pane with a name:
        netlab.putProperty(toggle, "model", userObject);
        primeComponent(toggle);
        tkv.setKeyValue(this, "element", toggle);
                
        // Copy the programs into the topology:
        for (NSProgram program : (SortedSet<NSProgram>)nsn.getPrograms()) {
            program.setName(namer.suggest(program.getName().toString()));
            topology.add(program);
        }
    
        return toggle;
    }
    
    /**
     * No further checking is done for RAP elements.
     */
    public boolean verifyElement(ProgressController progress, Object element) throws Exception {
        return true;
    }
    
    /**
     * Pops up the properties dialog in response to a user request.
     */
    public void menuProperties(Object component) throws Exception {
        // The menu is added as a child of the node toggle, so its parent is the element whose
        // properties are shown.
        showView(netlab.getParent(component));
    }
    
    public void setElement(Object element) {
        // An element may be set only once per controller.
        if (nsn != null) {
            throw new IllegalStateException();
        }
        super.setElement(element);
        tkv.setKeyValue(this, "nsn", nsobject);

        // Every change inside nsn is re-sent as "nsn.<keypath>" on this controller. Bindings on
        // nsn, such as the tooltip, are refreshed through this.
        tkv.observeKeyValue(nsn, "", new EltanorKeyValueObserver() {
            public void observedKeyValue(Object observed,
            									  String keypath,
                                                  int type,
                                                  Object oldValue,
                                                  Object newValue) {
                tkv.notifyKeyValue(RAPController.this, "nsn." + keypath, type, oldValue, newValue);
            }
        });
    }

    public String tooltip() {
        String result = "";
        if (nsn != null) {
            String name = nsn.getName().toString();
            // For example, a 14-character name whose short form has 8 characters, an empty
            // hardware value and OS "ncSCADA-RAP" give a flag pattern of 1, 0, 1. The tooltip then
            // shows the name and the OS. With all three flags at 0 the format is empty, and the
            // default-config text is shown instead.
            String shortName = nsn.getName().toShortString(netlab.getShortNameLength());
            String text = MessageFormat.format(TOOLTIP_FORMAT, 
                                                 new Object[] { new Integer(name.length() > shortName.length() ? 1 : 0), name,
                                                                new Integer(!"".equals(nsn.getHardware()) ? 1 : 0), nsn.getHardware(),
                                                                new Integer(!"".equals(nsn.getOS()) ? 1 : 0), nsn.getOS() });
            Font font;
            if (text.length() == 0) {
                result = "  (default config)  ";
                font = netlab.getTooltipFont();
            } else {
                result = text + "  ";
                font = netlab.getPlainFont();
            }
            // The tooltip font is published as a side effect of computing the tooltip, so the two
            // stay in step.
            tkv.setKeyValue(this, "tooltipFont", font);
        }
        return result;
    }

    public String toString() {
        return "RAPController[" + super.toString() + "; nsn=" + nsn + "]";
    }

}
