/*
 * Backs the properties panel for one or more selected firewall nodes. The constructor builds
 * auto-fill lists for OS, hardware and failure fields, plus array controllers for programs,
 * traffic and desires. It links the selected traffic to a member list through key-value
 * observation, and in applet mode it downloads node types in the background into the hardware
 * list. setTopologySelection recomputes the tar/RPM flags and loads the combined traffic and
 * programs of the selected nodes into those controllers. setView parses the program and traffic
 * dialogs, which the open and close methods add and remove under per-dialog flags.
 */
package net.dalbetix.netlab.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.Vector;

import net.dalbetix.netlab.client.dalbetix.DalbetixNodeProxy;
import net.dalbetix.ns.DBState;
import net.dalbetix.ns.NSNode;
import net.dalbetix.ns.NSObject;
import net.dalbetix.ns.NSProgram;
import net.dalbetix.ns.NSTopology;
import net.dalbetix.ns.NodeTraffic;
import net.dalbetix.ns.Pair;

import eltanor.ArrayController;
import eltanor.AutoFillController;
import eltanor.IntersectArrayController;
import eltanor.NumberFormatter;
import eltanor.SizeFormatter;

public class firewallPropertiesController extends PropertiesController
{
	/**
	 * Initial suggestions for the OS field, given to osc.
	 */
	private static final List OS_AUTO_FILL = Arrays.asList(new String[] {
		"FBSD-STD", "FC4-STD", "RHL-STD", "WINXP-UPDATE", "ncSCADA-firewall"
	});

	/**
	 * Initial suggestions for the failure-action field, given to fac.
	 */
	private static final List FAILURE_AUTO_FILL = Arrays.asList(new String[] {
		"nonfatal"
	});

	private static final List HARDWARE_AUTO_FILL = Arrays.asList(new String[] {
		"pc"
	});
	
	/**
	 * Base names passed to the namer's suggest for new programs and new traffic aggregates.
	 */
	private static final String PROGRAM_NAME_BASE = "prog";
	private static final String TRAFFIC_NAME_BASE = "tg";
	
    /**
     * Inner, non-static class, so it can repoint the outer progNameFormatter whenever the program
     * selection changes.
     */
    public final class ProgramArrayController extends ArrayController
    {
        private final NetlabClient netlab;
        
        private ProgramArrayController(NetlabClient netlab)
        {
            super(netlab);
            
            this.netlab = netlab;
        }
        
        // Overriding to return initialized (NSProgram) object
        public Object newObject()
        {
            // The new program is named through the topology namer, owned by the node that
            // getNSObject returns, and registered with the topology before it is returned to the
            // list.
            TopologyController tc = netlab.getTopologyController();

            NSProgram program = new NSProgram();
            program.setName(tc.getNamer().suggest(PROGRAM_NAME_BASE));
            program.setNode((NSNode)getNSObject());
            
            tc.addNSObject(program);
            
            return program;
        }
        
        /**
         * The base class removes the program from the list first; its name is then released and
         * the program is removed from the topology.
         */
        public void removeObject(Object o)
        {
            TopologyController tc = netlab.getTopologyController();

            NSProgram program = (NSProgram) o;
            
            super.removeObject(o);
            
            tc.getNamer().remove(program.getName());
            tc.removeNSObject(program);
        }
        
        public void setSelection(Object selection)
        {
            super.setSelection(selection);
            // Set up progNameFormatter for proper validation
            if (selection instanceof NSProgram)
                progNameFormatter.setNSObject((NSProgram) selection);
            else
                progNameFormatter.setNSObject(null);
        }
    }

	/**
	 * Formats node time out.
	 */
	public static final NumberFormatter TIMEOUT_FORMATTER = new NumberFormatter(
	).setMinimum(0.).setEmpty(new Integer(-1));

	/**
	 * Formats emulator enhancement code.
	 */
	public static final NumberFormatter EEC_FORMATTER = new NumberFormatter(
	).setEmpty(new Integer(0));

	/**
	 * Formats link bandwidth.
	 */
	public static final NumberFormatter RATE_FORMATTER = new SizeFormatter(null, "bps"
	).setMinimum(0.);

	/**
	 * Formats link traffic packet size.
	 */
	public static final NumberFormatter PACKET_SIZE_FORMATTER = new NumberFormatter(
	).setMinimum(0.);
	
	/**
	 * Formats link traffic packet inter-dispatch interval.
	 */
	public static final NumberFormatter INTERVAL_FORMATTER = new NumberFormatter(
	).setMinimum(0.);
	
	/**
	 * progNameFormatter is repointed at the selected program by ProgramArrayController;
	 * trafficNameFormatter is handed to the traffic controller.
	 */
	public final UniqueNameFormatter progNameFormatter;
	public final UniqueNameFormatter trafficNameFormatter;
	
	/**
	 * Parsed in setView; the flag records whether the dialog is currently added, so opening twice
	 * adds it once.
	 */
	public Object trafficDialog;
	public boolean trafficDialogOpened;
	
    /**
     * hc matches and fills on the "type" key of node-type tables, and its content is replaced by
     * the downloaded list.
     */
    public final AutoFillController osc, ssc, hc, nc, fac;
    private Object progDialog;
    private boolean progDialogOpened;
    
    /**
     * On every selection change the tar and RPM buttons receive this controller as their
     * "objcontroller" property.
     */
    public Object tarButton;
    public Object rpmButton;
    
    /**
     * True only while the selection's tarFiles or RPMFiles value resolves to a SortedSet.
     */
    public boolean tarEnabled;
    public boolean rpmEnabled;

    /**
     * pc lists programs, tc lists traffic aggregates, tmc lists the members of the selected
     * traffic, and dc intersects "desires" across the selected nodes.
     */
    public final ArrayController pc;
    public final AutoFillController pcc, pdc;
    public final TrafficArrayController tc;
    public final ArrayController tmc, dc;
    
    
	public firewallPropertiesController(NetlabClient client)
	{
		super(client);
		
		// trafficNameFormatter is created here because the traffic controller built further down
		// receives it.
		trafficNameFormatter = new UniqueNameFormatter(client.getTopologyController());
		
		setObjectClass(NSNode.class);
		
        // Visibility flags per section key: physical, software and programs are shown; misc and
        // traffic are hidden.
        vis.put("phys", Boolean.TRUE);
        vis.put("software", Boolean.TRUE);
        vis.put("programs", Boolean.TRUE);
        vis.put("misc", Boolean.FALSE);
        vis.put("traf", Boolean.FALSE);
        
        progNameFormatter = new UniqueNameFormatter(client.getTopologyController());
		osc = new AutoFillController(client, new Vector(OS_AUTO_FILL));
		
        ssc = new AutoFillController(client);
        hc = new AutoFillController(client);
        hc.setActiveKey("type");
        hc.setFillKey("type");
		nc = new AutoFillController(client);
		fac = new AutoFillController(client, new Vector(FAILURE_AUTO_FILL));

        pc = new ProgramArrayController(client);
        pcc = new AutoFillController(client);
        pdc = new AutoFillController(client);
        
        dc = new IntersectArrayController(client, "desires");
        dc.setObjectClass(Pair.class);
        
        // New traffic is only built for a list selection: every selected node becomes a member and
        // the first one becomes the owner. It starts as UDP with the default attributes and is
        // registered as a topology aggregate.
        tc = new TrafficArrayController(client, trafficNameFormatter) {
            public Object newObject() {
                TopologyController tc = netlab.getTopologyController();
                List nodes = (List) firewallPropertiesController.this.selection;
                
                NodeTraffic t = new NodeTraffic();
                t.setName(tc.getNamer().suggest(TRAFFIC_NAME_BASE));
                t.setType("UDP");
                t.getAttributes().putAll(DEFAULT_ATTRIBUTES);
                t.setMembers(nodes);
                t.setNode((NSNode) nodes.get(0));
                
                netlab.getTopologyController().addAggregate(t);
                
                return t;
            }
        };
        tmc = new ArrayController(netlab);
        
        // The members of the selected traffic feed tmc's content, and the owner node is mirrored
        // both ways with tmc's selection, so picking a member in the list makes it the owner.
        tkv.observeKeyValue(tc, "selection.members", 15, tmc, "content");

        tkv.observeKeyValue(tc, "selection.node", 15, tmc, "selection");
        tkv.observeKeyValue(tmc, "selection", 15, tc, "selection.node");

        tkv.observeKeyValue(tc, "selection.attributes", new TrafficAttrObserver(tc, tkv));

        // The empty-list hint is recomputed whenever the selection changes.
        tkv.addKeyDependency(this, "trafficEmptyText", "selection");
        
        
        // Node types are downloaded only when the client pool has an "applet" entry; otherwise hc
        // keeps no preset content.
        if (netlab.getPoolValue("applet") != null)
        {
            final ProgressController progress = client.showProgressDialog("Downloading Node Types...");
            Downloader task = new Downloader(client, progress) {
            	private final String OPSPID = "dalbetix-ops-";
            	
                public void download() throws Throwable {
                	List nodeTypes = new ArrayList();
                    Hashtable typeInfo;
                    
                    // The downloaded table is also stored in DBState.NODE_TYPE_INFO for other
                    // code; each entry is one node type's key/value table.
                    DBState.NODE_TYPE_INFO = typeInfo = new DalbetixNodeProxy(tkv, netlab.getPool()).typeinfo();
                    
                    for (Enumeration i = typeInfo.elements(); i.hasMoreElements(); ) {
                        Hashtable t = (Hashtable) i.nextElement();
                        
                        // strip the ops project prefix from the OS id
                        String osid = tkv.getKeyValueAsString(t, "osid");
						// For example "dalbetix-ops-FBSD-STD" becomes "FBSD-STD", the form used in
						// OS_AUTO_FILL.
						if (osid.startsWith(OPSPID))
							tkv.setKeyValue(t, "osid", osid.substring(OPSPID.length()));
                        
                        nodeTypes.add(t);
                    }
                    
                    // Hands the collected type tables to the hardware auto-fill list.
                    tkv.setKeyValue(hc, "content", nodeTypes);
                }

                // After the progress dialog closes, focus goes back to the client and then to its
                // field.
                public void finished() {
                    super.finished();
                    netlab.requestFocus();
                    netlab.requestFocus(netlab.field);
                }
                
                public void downloadCancelled() {
                }
            };
            
            task.start();
        }
	}
	
    /**
     * The base class updates selection first, and everything below reads that new value.
     */
    public void setTopologySelection(Object topologySelection)
    {
        super.setTopologySelection(topologySelection);
        
        // fill in selected tab
        NSTopology nst = netlab.getTopologyController().getNSTopology();
        List nodes;
        List traffic = new ArrayList();
        List programs = new ArrayList();

        // setup tarEnabled and rpmEnabled
        Object tarFiles = tkv.getKeyValueAsSingleton(this, "selection.tarFiles");
        // Any value other than a SortedSet counts as no files and disables the button.
        if (!(tarFiles instanceof SortedSet)) tarFiles = null; // not selection mode
        tkv.setKeyValue(this, "tarEnabled", tarFiles!=null);
        netlab.putProperty(tarButton, "objcontroller", this);

        Object rpmFiles = tkv.getKeyValueAsSingleton(this, "selection.RPMFiles");
        if (!(rpmFiles instanceof SortedSet)) rpmFiles = null; // not selection mode
        tkv.setKeyValue(this, "rpmEnabled", rpmFiles!=null);
        netlab.putProperty(rpmButton, "objcontroller", this);

        if (selection instanceof List)
        {
            // Gathers the union across all selected nodes: each node's list drops items already
            // collected before being appended. For example, if A has traffic [t1] and B has [t1,
            // t2], the result is [t1, t2].
            for (Iterator i = (nodes = (List) selection).iterator(); i.hasNext();)
            {
            	NSNode nsNode = (NSNode) i.next();
            	List nodeTraffic = nst.findAggregates(nsNode, NodeTraffic.class);
            	nodeTraffic.removeAll(traffic);
            	traffic.addAll(nodeTraffic);
                
                Collection nodePrograms = nsNode.getPrograms();
                nodePrograms.removeAll(programs);
                programs.addAll(nodePrograms);
            }
        }
        else if (selection instanceof NSObject)
        {
            traffic.addAll(nst.findAggregates(
                (NSObject) selection, NodeTraffic.class));
            programs.addAll(((NSNode) selection).getPrograms());
            
            nodes = Collections.singletonList(selection);
        }
        else
            nodes = null;

        tkv.setKeyValue(tc, "content", traffic);
        tkv.setKeyValue(pc, "content", programs);
        tkv.setKeyValue(dc, "superContent", nodes);
    }

    public Controller triggeredBy(Object source)
    {
    	super.triggeredBy(source);
    	return this;
    }
    
    /**
     * Both dialogs are parsed with this controller as handler each time a view is set; a parse
     * IOException is turned into InternalError.
     */
    public Controller setView(Object view)
    {
        super.setView(view);
        
        try
        {
			progDialog = netlab.parse("progdialog.xml", this);
			trafficDialog = netlab.parse("nodetrafficdialog.xml", this);
        }
        catch (IOException e)
        {
        	// assertion
        	throw new InternalError();
        }
        
    	return this;
    }
    
    public void openProgDialog(Object component)
    {
        if (!progDialogOpened)
        {
            netlab.add(progDialog);
            progDialogOpened = true;
        }
    }
    
    public void closeProgDialog()
    {
        // Removes the program dialog without checking the flag, then clears it.
        netlab.remove(progDialog);
        
        progDialogOpened = false;
    }
    
    public void openTrafficDialog(Object button)
    {
        if (!trafficDialogOpened)
        {
            netlab.add(trafficDialog);
            trafficDialogOpened = true;
        }
    }
    
    public void closeTrafficDialog()
    {
        // Removes the traffic dialog only if it was added.
        if (trafficDialogOpened)
        {
            netlab.remove(trafficDialog);
            trafficDialogOpened = false;
        }
    }
    
    public String getTrafficEmptyText()
    {
        String s;

        // The hint appears only when fewer than multiple objects are selected, since new traffic
        // needs a list of nodes.
        if (isMultipleNSObjectSelection())
            s = "";
        else
            s = "Select multiple nodes to add traffic.";

        return s;
    }
    
	public boolean verifyElement(ProgressController progress, Object source)
		throws Exception
	{
		// Always passes; no node property is checked here.
		return true;
	}
	
    public String toString()
    {
        return "firewallPropertiesController[" + super.toString() + "]";
    }
}
