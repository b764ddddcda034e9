/*
 * Manages the canvas element for one firewall node. triggeredBy either builds a fresh NSNode model
 * or registers the name of an existing one. primeComponent then wires the component's bindings,
 * handlers, properties view and menu, and adds the node to the topology. setElement stores the
 * model in nsn and relays every change on that node as an "nsn."-prefixed key change, which the
 * constructor's dependency turns into a tooltip refresh. delete reverses the registration: it
 * frees names, detaches links and interfaces, then removes the node from the topology.
 */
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

public class firewallController extends ElementControllerBase
{
	/**
	 * MessageFormat choice patterns where arguments 0, 2 and 4 are 0/1 flags that hide or show the
	 * text for arguments 1, 3 and 5. For example flags 1, 0, 1 with name "fw-a" and OS "X" give "
	 * fw-a  OS: X".
	 */
	private static final String TOOLTIP_FORMAT =
		"{0,choice,0#|1#  {1}}" +
		"{2,choice,0#|1#  HW: {3}}" +
		"{4,choice,0#|1#  OS: {5}}";
		
	/**
	 * Base name handed to the namer's suggest when triggeredBy creates a fresh node.
	 */
	private static final String DEFAULT_NODE_NAME = "firewall";
	
    /**
     * Null until setElement copies nsobject into it, and setElement refuses to run once it is set,
     * so each controller serves a single element; tooltip returns "" while it is null.
     */
    public NSNode nsn;
    
	/**
	 * One drag source shared by every firewall component: the drag clears the component's
	 * "selected" flag and uses the component itself as the dragged payload.
	 */
	private static final EltanorDragSource DRAG_SOURCE = new EltanorDragSourceBase() {
		public Object dragStart(Eltanor eltanor, Object component) {
			// Put the component into non-selected state
			eltanor.setBoolean(component, "selected", false);
			return component;
		}
	};

    /**
     * Key dependencies make a change to nsobject re-announce nsn, a change to netlab re-announce
     * icon, and a change to nsn re-announce tooltip, so the attributes bound in primeComponent
     * refresh.
     */
    public firewallController(NetlabClient netlab) {
        super(netlab);
        
        tkv.addKeyDependency(this, "nsn", "nsobject");
        tkv.addKeyDependency(this, "icon", "netlab");
        tkv.addKeyDependency(this, "tooltip", "nsn");
    }
    
    public Image getIcon() {
        return netlab.getImageManager().getObjectImage("node-fw");
    }
    
    public void showView(Object source) throws Exception {
        netlab.showView(source);
    }

    public Controller setView(Object view) {
        // We don't support changing the view dynamically
    	return this;
    }
    
    public Controller modelChanged(Object view) {
        // No helper controllers to change
    	return this;
    }

    /** Prime the given component with <tt>this</tt> controller and set up standard anonymous component functionality */
    private void primeComponent(Object component) throws Exception
    {
        // The component must already carry its NSNode in "model", because that node is read here
        // and added to the topology as the final step.
        TopologyController tc = netlab.getTopologyController();
        NSNode node = (NSNode) netlab.getProperty(component, "model");
        String name = netlab.getString(component, "name");

        // A missing, empty or generic "nsnode" name is replaced by a numbered one; if the counter
        // returns 5 the name becomes "nsnode-5".
        if ((name == null) || "".equals(name) || "nsnode".equals(name))
            netlab.setString(component, "name",
                "nsnode-" + tc.incrementObjectCount());

        netlab.setDelegate(component, "dragsrc", DRAG_SOURCE);
        
        // Each attribute is bound to a key on this controller; tooltipFont has no getter of its
        // own and is set as a side effect of tooltip().
        netlab.bindAttribute(component, "text", "@shortName", this);
        netlab.bindAttribute(component, "icon", "@icon", this);
        netlab.bindAttribute(component, "tooltip", "@tooltip", this);
        netlab.bindAttribute(component, "tooltipfont", "@tooltipFont", this);

        // Clicking and gaining focus both route to the client's elementAction, so tabbing onto the
        // element selects it just as a click does.
        netlab.setMethod(component, "action", "elementAction(this)", component, netlab);
        netlab.setMethod(component, "focusgained", "elementAction(this)", component, netlab);

        // Wire connections come back through gotConnect on this controller, while delete goes
        // straight to the client's deleteNSObject.
        netlab.setMethod(component, "connect", "gotConnect(connector, connectee)", component, this);
        netlab.setMethod(component, "delete", "deleteNSObject(this)", component, netlab);
        
        netlab.setString(component, "proximitytooltip", "Drag wire to connect objects");
        
        // "nsocontroller" lets delete find the controller of sibling items; "view" and
        // "controller" name the properties layout and the class that backs it.
        netlab.putProperty(component, "nsocontroller", this);
        netlab.putProperty(component, "view", "firewallproperties.xml");
        netlab.putProperty(component, "controller", "net.dalbetix.netlab.client.firewallPropertiesController");
        netlab.setInteger(component, "proximity", 27);

        // The menu is parsed with this controller as handler, so its entries such as
        // menuProperties land here.
        Object menu = netlab.parse("firewallmenu.xml", this);
        netlab.add(component, menu);
        
        tc.addNSObject(node);
    }
    
	/**
	 * For an existing model the node name is registered with the namer so later suggestions take
	 * it into account. The view is shown only after priming, so the properties panel sees a fully
	 * wired component.
	 */
	public Controller triggeredBy(Object component) throws Exception {
        TopologyController tc = netlab.getTopologyController();
		NSNode node = (NSNode) netlab.getProperty(component, "model");
		
		if (node == null)
		{
			// Fresh component
			node = new NSNode();
			node.setName(tc.getNamer().suggest(DEFAULT_NODE_NAME));
			node.setOS("ncSCADA-firewall");
			
			netlab.putProperty(component, "model", node);
		}
		else
		{
			// Existing model
			tc.getNamer().put(node.getName());
		}
		
        primeComponent(component);
        tkv.setKeyValue(this, "element", component);
        
		showView(component);
		netlab.requestFocus(component);
        return this;
    }

    public void gotConnect(Object connector, Object connectee) throws Exception {
    	netlab.gotConnect(connector, connectee);
    }
    
    /**
     * Node and program names are released first. The parent is read before the component is
     * removed, and its remaining items are then scanned for links and interfaces that refer to
     * this node.
     */
    public void delete(Object component) {
        TopologyController tc = netlab.getTopologyController();
        Namer namer = tc.getNamer();
        NSNode node = (NSNode)netlab.getProperty(component, "model");
        Object parent = netlab.getParent(component);
        
        namer.remove(node.getName());
        
        for (NSProgram program : (SortedSet<NSProgram>) node.getPrograms())
	        namer.remove(program.getName());

		netlab.remove(component);
		
        Object items[] = netlab.getItems(parent);
        for (int i = 0; i < items.length; i++) {
            ElementController controller = (ElementController) netlab.getProperty(items[i], "nsocontroller");
            NSObject nso = (NSObject) netlab.getProperty(items[i], "model");
            
            if (nso instanceof NSLanLink) {
                NSLanLink link = (NSLanLink) nso;
                // A link that actually lost this node as a member is deleted through its own
                // controller only when it is an NSLink; other LAN links just shrink.
                if (link.removeMember(node) && (link instanceof NSLink))
                    controller.delete(items[i]);
            } else if (nso instanceof NSInterface) {
            	// Interface elements owned by this node are removed directly, with no controller
            	// call.
            	if (((NSInterface) nso).getNSObject().equals(node))
            		netlab.remove(items[i]);
            }
        }
        
        tc.removeNSObject(node);
    }

    /**
     * Builds a new toggle button around the given model and primes it like triggeredBy, without
     * showing the view. It then renames each program of nsn from its current name through the
     * topology namer and adds it to the topology.
     */
    public Object copyElement(NSObject nsobject) throws Exception {
        NSTopology nst = netlab.getTopologyController().getNSTopology();
        Namer namer = nst.getNamer();
        Object component = netlab.create("togglebutton");
        
        netlab.putProperty(component, "model", nsobject);
        primeComponent(component);
        tkv.setKeyValue(this, "element", component);
        
        for (NSProgram program : (SortedSet<NSProgram>) nsn.getPrograms()) {
        	program.setName(namer.suggest(program.getName().toString()));
            nst.add(program);
        }

        return component;
    }
    
    public boolean verifyElement(ProgressController progress, Object component) throws Exception {
    	// Always passes; a firewall node has nothing checked here.
    	return true;
    }
    
    public void menuProperties(Object source) throws Exception
    {
        // The source is an entry of the menu that primeComponent added to the component, so its
        // parent is the element whose properties are shown.
        showView(netlab.getParent(source));
    }
    
    /**
     * Allowed once per controller. After the base class stores the element, nsn takes nsobject and
     * every key change on the node is forwarded as "nsn.<key>", letting dependents such as tooltip
     * react to edits made elsewhere.
     */
    public void setElement(Object component) {
    	if (nsn != null)
    		throw new IllegalStateException();
    	
    	super.setElement(component);

    	tkv.setKeyValue(this, "nsn", nsobject);
    	
    	tkv.observeKeyValue(nsn, "", new EltanorKeyValueObserver() {
    		public void observedKeyValue(Object observed, String key, int change, Object oldValue, Object newValue) {
    			tkv.notifyKeyValue(firewallController.this, "nsn."+key, change, oldValue, newValue);
    		}
    	});
    }
    
    public String tooltip()
    {
    	String s = "";
    	
    	if (nsn != null)
    	{
    		String fullName = nsn.getName().toString();
    		String sname = nsn.getName().toShortString(netlab.getShortNameLength());
    		// The name flag is 1 only when the short form is shorter than the full name; the
    		// hardware and OS flags are 1 unless the value is "".
    		s = MessageFormat.format(TOOLTIP_FORMAT, new Integer(fullName.length() > sname.length() ? 1 : 0), fullName,
    			new Integer("".equals(nsn.getHardware()) ? 0 : 1), nsn.getHardware(),
    			new Integer("".equals(nsn.getOS()) ? 0 : 1), nsn.getOS());

    		Font f;
    		
    		// All three flags being 0 leaves an empty string, which is replaced by a
    		// default-config note in the client's tooltip font; any other content gets trailing
    		// padding and the plain font.
    		if (s.length() == 0)
    		{
    			s = "  (default config)  ";
    			f = netlab.getTooltipFont();
    		}
    		else
    		{
    			s = s + "  ";
    			f = netlab.getPlainFont(); // Get a normal font
    		}
    		
    		// Publishes the chosen font through the tooltipFont key that primeComponent binds to
    		// the component.
    		tkv.setKeyValue(this, "tooltipFont", f);
    	}

		return s;
    }
    
    public String toString()
    {
        return "firewallController[" + super.toString() + "; nsn=" + nsn + "]";
    }

}
