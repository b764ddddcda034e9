/*
 * Drives the properties panel for IED nodes, where the selection is one NSNode or a List of them.
 * The constructor builds auto-fill controllers for text fields, a program list, a desires
 * intersection controller, and a traffic list with a member list linked to it through key-value
 * observations. In applet mode it also downloads node type records in the background to fill the
 * hardware choices. setTopologySelection recomputes the tar/rpm button state and refills the
 * traffic, program and desires contents. setView parses the program and traffic dialogs, which the
 * open/close methods add and remove under their flags.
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

public class IEDPropertiesController
extends PropertiesController
{
    //-------------------- CONSTANTS --------------------
    
    private static final List OS_AUTO_FILL =
	Arrays.asList(new String[] {
	    "FBSD-STD", "FC4-STD", "RHL-STD", "WINXP-UPDATE", "ncSCADA-IED"
	});
    
    private static final List FAILURE_AUTO_FILL =
	Arrays.asList(new String[] {
	    "nonfatal"
	});
    
    private static final List HARDWARE_AUTO_FILL =
                Arrays.asList(new String[] {
                    "pc"
                });

    /**
     * The timeout formatter has a minimum of 0 and an empty value of -1; the EEC formatter has an
     * empty value of 0 and no minimum.
     */
    public static final NumberFormatter TIMEOUT_FORMATTER = new NumberFormatter()
           .setMinimum(0.0)
           .setEmpty(new Integer(-1));
    public static final NumberFormatter EEC_FORMATTER =
	new NumberFormatter().setEmpty(new Integer(0));  // EEC params
    public static final NumberFormatter RATE_FORMATTER =
	new SizeFormatter(null, "bps").setMinimum(0.0);
    public static final NumberFormatter PACKET_SIZE_FORMATTER =
	new NumberFormatter().setMinimum(0.0);
    public static final NumberFormatter INTERVAL_FORMATTER =
	new NumberFormatter().setMinimum(0.0);

    /**
     * The class is an inner class, so it can reach the enclosing controller's getNSObject and
     * progNameFormatter.
     */
    public final class ProgramArrayController extends ArrayController {
        private final NetlabClient netlab;
        
        private ProgramArrayController(NetlabClient netlab) {
            super(netlab);
            this.netlab = netlab;
        }

        // -------------------- ArrayController OVERRIDES --------------------
        
        /** Creates, adds, and returns a new NSProgram. */
        public Object newObject() {
            TopologyController topCtlr = netlab.getTopologyController();
            NSProgram program = new NSProgram();
            // A new program gets a Namer-suggested name built from "prog", is attached to the node
            // being edited, and is registered with the topology.
            program.setName(topCtlr.getNamer().suggest(PROGRAM_NAME_BASE));
            program.setNode((NSNode)IEDPropertiesController.this.getNSObject());
            topCtlr.addNSObject(program);
            return program;
        }
        
        /** Removes the specified NSProgram. */
        public void removeObject(Object object) {
            TopologyController topCtlr = netlab.getTopologyController();
            NSProgram program = (NSProgram)object;
            // Make sure the NSProgram has indeed been removed.
            super.removeObject(object);
            topCtlr.getNamer().remove(program.getName());
            topCtlr.removeNSObject(program);
        }
        
        public void setSelection(Object selection) {
            super.setSelection(selection);
            // progNameFormatter follows the selected program, so name edits are checked against
            // that program; any other selection clears it.
            if (selection instanceof NSProgram)
                progNameFormatter.setNSObject((NSObject)selection);
            else
                progNameFormatter.setNSObject(null);
        }
    }

    private static final String PROGRAM_NAME_BASE = "prog";
    private static final String TRAFFIC_NAME_BASE = "tg";
        
    // -------------------- STATE VARIABLES --------------------
    
    public final UniqueNameFormatter progNameFormatter;

    // -------------------- STATE VARIABLES (traffic) --------------------
    
    public final UniqueNameFormatter trafficNameFormatter;
    public Object trafficDialog;
    public boolean trafficDialogOpened;
    
    // -------------------- CONTROLLERS --------------------
    
    public final AutoFillController osc;
    
    public final AutoFillController ssc;
    
    public final AutoFillController hc;
    
    public final AutoFillController nc;
    
    public final AutoFillController fac;
    
    private Object progDialog;
    private boolean progDialogOpened;
    
    public Object tarButton;
    public Object rpmButton;
    
    public boolean tarEnabled;
    
    public boolean rpmEnabled;
    
    public final ArrayController pc;
    
    public final AutoFillController pcc;
    
    public final AutoFillController pdc;

    public final ArrayController dc;
    
    public final TrafficArrayController tc;   //traffic controller
    
    public final ArrayController tmc; //traffic members controller
    
    public IEDPropertiesController(final NetlabClient netlab) {
        super(netlab);
        trafficNameFormatter = new UniqueNameFormatter(netlab.getTopologyController());
        setObjectClass(NSNode.class);
        // These are the initial true/false flags for the phys, software, programs, misc and traf
        // keys.
        vis.put("phys", Boolean.TRUE);
        vis.put("software", Boolean.TRUE);
        vis.put("programs", Boolean.TRUE);
        vis.put("misc", Boolean.FALSE);
        vis.put("traf", Boolean.FALSE);

        progNameFormatter = new UniqueNameFormatter(netlab.getTopologyController());

        osc = new AutoFillController(netlab, new Vector(OS_AUTO_FILL));
        ssc = new AutoFillController(netlab);
        hc = new AutoFillController(netlab);
        // The "type" key is used both to match and to fill, matching the downloaded type records.
        hc.setActiveKey("type");
        hc.setFillKey("type");
        nc = new AutoFillController(netlab);
        fac = new AutoFillController(netlab, new Vector(FAILURE_AUTO_FILL));
        pc = new ProgramArrayController(netlab);
        pcc = new AutoFillController(netlab);
        pdc = new AutoFillController(netlab);
        // dc works on the "desires" key across the nodes given as superContent, and its items are
        // Pair objects.
        dc = new IntersectArrayController(netlab, "desires");
        dc.setObjectClass(Pair.class);
        // A new traffic item takes the selection as a List of nodes. It becomes a UDP aggregate
        // with DEFAULT_ATTRIBUTES, those nodes as members, the first node as its node, and a
        // Namer-suggested name built from "tg".
        tc = new TrafficArrayController(netlab, trafficNameFormatter) {
            public Object newObject(){
                TopologyController topCtlr = netlab.getTopologyController();
                List nodes = (List) IEDPropertiesController.this.selection;
               NodeTraffic nt = new NodeTraffic();
                nt.setName(topCtlr.getNamer().suggest(TRAFFIC_NAME_BASE));
                nt.setType("UDP");
                nt.getAttributes().putAll(DEFAULT_ATTRIBUTES);
                nt.setMembers(nodes);
                nt.setNode((NSNode)nodes.get(0));
                netlab.getTopologyController().addAggregate(nt);

                return nt;
            }
            
        };
        tmc =  new ArrayController(netlab);
        // tmc shows the selected traffic's members, and its selection is kept in step with that
        // traffic's node in both directions; attribute changes go to TrafficAttrObserver.
        tkv.observeKeyValue(tc, "selection.members", 15, tmc, "content");
        tkv.observeKeyValue(tc, "selection.node", 15, tmc, "selection");
        tkv.observeKeyValue(tmc, "selection", 15, tc, "selection.node");
        tkv.observeKeyValue(tc, "selection.attributes",
            new TrafficAttrObserver(tc, tkv));
        // The empty-list hint is recomputed whenever the selection changes.
        tkv.addKeyDependency(this, "trafficEmptyText", "selection");
        // The download runs only when the pool holds an "applet" value, and a progress dialog
        // stays shown while it runs.
        if (netlab.getPoolValue("applet") != null) {
            ProgressController progctlr =
        	netlab.showProgressDialog("Downloading Node Types...");
            new Downloader(netlab, progctlr) {
        	private final String OPSPID = "dalbetix-ops-";

        	public void download() throws Throwable {
        	    List hc_content = new ArrayList();
        	    // The fetched type table is stored in DBState.NODE_TYPE_INFO, and its records are
        	    // then walked.
        	    DBState.NODE_TYPE_INFO =
        		new DalbetixNodeProxy(IEDPropertiesController.this.tkv, netlab.getPool())
                           .typeinfo();
        	    Enumeration types = DBState.NODE_TYPE_INFO.elements();
                    while (types.hasMoreElements()) {
                        Hashtable type = (Hashtable)types.nextElement();
                        String id = IEDPropertiesController.this.tkv.getKeyValueAsString(type, "osid");
                        // Strip the operations project prefix from the OS id
                        if (id.startsWith(OPSPID)) {
                            IEDPropertiesController.this.tkv.setKeyValue(type, "osid",
                                id.substring(OPSPID.length()));
                        }
                        hc_content.add(type);
                    }
	            // The hardware choices are published once, after every record has been processed.
	            IEDPropertiesController.this.tkv.setKeyValue(IEDPropertiesController.this.hc,
	                "content", hc_content);
        	}
        	
        	public void downloadCancelled() {
        	}
        	
        	public void finished() {
        	    super.finished();
        	    // Focus goes to the window first, then to netlab.field.
        	    netlab.requestFocus();
        	    netlab.requestFocus(netlab.field);
        	}
            }.start();
        }
    }
    
    // -------------------- ABSTRACTPROPERTIESCONTROLLER OVERRIDE METHODS --------------------
    
    public void setTopologySelection(Object topologySelection) {
	super.setTopologySelection(topologySelection);
	TopologyController topCtlr = netlab.getTopologyController();
        NSTopology nstopology = topCtlr.getNSTopology();
        List content = new ArrayList();
        List pcontent = new ArrayList();
        List byList = null;

	// Set tar/rpm files buttons state
	Object tars = tkv.getKeyValueAsSingleton(this, "selection.tarFiles");
	// The tar button is enabled only when selection.tarFiles, read as a singleton, is a SortedSet;
	// the rpm check below follows the same rule.
	if (!(tars instanceof SortedSet))
	    tars = null;
	tkv.setKeyValue(this, "tarEnabled", Boolean.valueOf(tars != null));
	netlab.putProperty(tarButton, "objcontroller", this);
	
	Object rpms = tkv.getKeyValueAsSingleton(this, "selection.RPMFiles");
	if (!(rpms instanceof SortedSet))
	    rpms = null;
	tkv.setKeyValue(this, "rpmEnabled", Boolean.valueOf(rpms != null));
	netlab.putProperty(rpmButton, "objcontroller", this);
        
        // Across several nodes, removeAll before addAll keeps each traffic aggregate and each
        // program once, in first-seen order.
        if (selection instanceof List) {
            // Provide GUI for multiple selection.
            Iterator iter = ((List)selection).iterator();
            while (iter.hasNext()){
                NSNode node = (NSNode) iter.next();
                List aggs = nstopology.findAggregates(node, NodeTraffic.class);
                aggs.removeAll(content);
                content.addAll(aggs);
                Collection progs = node.getPrograms();
                progs.removeAll(pcontent);
                pcontent.addAll(progs);
            }
            byList = (List) selection;
        } else if (selection instanceof NSObject) {
            content.addAll(nstopology.findAggregates((NSObject)selection, NodeTraffic.class));
            pcontent.addAll(((NSNode)selection).getPrograms());
            byList = Collections.singletonList(selection);
        }
        tkv.setKeyValue(tc, "content", content);
        tkv.setKeyValue(pc, "content", pcontent);
        tkv.setKeyValue(dc, "superContent", byList);
    }
    
    public Controller triggeredBy(Object element) {
	super.triggeredBy(element);
	return this;
    }
    
    public Controller setView(Object view) {
	super.setView(view);
	try {
	    // Both dialogs are parsed with this controller as handler; an IOException becomes an
	    // InternalError.
	    progDialog = netlab.parse("progdialog.xml", this);
	    trafficDialog = netlab.parse("nodetrafficdialog.xml", this);
            return this;
	} catch (IOException e) {
	    throw new InternalError();  // should never happen
	}
    }
    
    /**
     * Opens the program dialog if it is not opened already.
     * @param component the component that fired this event
     */
    public void openProgDialog(Object component) {
	// The flag stops a second add while the dialog is already shown; the close methods reset it.
	if (!progDialogOpened) {
	    netlab.add(progDialog);
	    progDialogOpened = true;
	}
    }
    
    /**
     * Closes the program dialog.
     */
    public void closeProgDialog() {
	netlab.remove(progDialog);
	progDialogOpened = false;
    }
    
    public void openTrafficDialog(Object component) {
        if (!trafficDialogOpened) {
            netlab.add(trafficDialog);
            trafficDialogOpened = true;
        }
    }

    public void closeTrafficDialog() {
        if (trafficDialogOpened) {
            netlab.remove(trafficDialog);
            trafficDialogOpened = false;
        }
    }
    
    public String getTrafficEmptyText() {
        // The hint is shown only when fewer than several nodes are selected, because new traffic
        // takes its members from a multiple selection.
        if (isMultipleNSObjectSelection()) {
            return "";
        } else {
            return "Select multiple nodes to add traffic.";
        }
    }
    
    /**
     * No checks are made, so verification always succeeds.
     */
    public boolean verifyElement(ProgressController progctlr,
				 Object element) throws Exception
    {
	// Do any verification of element properties here
	return true;
    }
    
    // -------------------- OVERRIDES --------------------
    
    public String toString() {
	return "IEDPropertiesController[" + super.toString() + "]";
    }

}
