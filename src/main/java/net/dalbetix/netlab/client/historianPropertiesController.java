/*
 * Builds the properties view for historian nodes: auto-fill controllers for OS, software,
 * hardware, name and failure fields, array controllers for programs, desires and traffic, and
 * key-value observers that keep the traffic table and its member table in step. In applet mode the
 * constructor also downloads node types in the background to fill the hardware list. Each topology
 * selection change, setTopologySelection gathers the traffic aggregates and programs of all
 * selected nodes, without duplicates, and pushes them into those controllers. setView parses the
 * program and traffic dialogs, which the open and close methods add to and remove from the client.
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

/**
 * Controller for the "properties" view.
 */
public class historianPropertiesController extends PropertiesController {

    /**
     * Suggestions offered by osc; the last entry matches the OS that historianController sets on
     * newly created nodes.
     */
    private static final List OS_AUTO_FILL =
	Arrays.asList(new String[] {
	        "FBSD-STD",
	        "FC4-STD",
	        "RHL-STD",
	        "WINXP-UPDATE",
		"ncSCADA-HISTORIAN"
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
     * Typed values must be 0 or more, but an empty field yields -1.
     */
    public static final NumberFormatter TIMEOUT_FORMATTER =
	new NumberFormatter()
	    .setMinimum(0)
	    .setEmpty(new Integer(-1));

    /**
     * An empty field yields 0; no minimum is set here.
     */
    public static final NumberFormatter EEC_FORMATTER =
	new NumberFormatter()
	    .setEmpty(new Integer(0));

    /**
     * Formats rates with the "bps" unit through SizeFormatter, with 0 as the lowest allowed value.
     */
    public static final NumberFormatter RATE_FORMATTER =
	new SizeFormatter(null, "bps")
	    .setMinimum(0);

    public static final NumberFormatter PACKET_SIZE_FORMATTER =
	new NumberFormatter()
	    .setMinimum(0);

    public static final NumberFormatter INTERVAL_FORMATTER =
	new NumberFormatter()
	    .setMinimum(0);

    private static final String PROGRAM_NAME_BASE = "prog";

    private static final String TRAFFIC_NAME_BASE = "tg";

    /**
     * Bound to the program selected in pc by ProgramArrayController.setSelection, and to null when
     * the selection is not a program.
     */
    public final UniqueNameFormatter progNameFormatter;

    public final UniqueNameFormatter trafficNameFormatter;

    // The traffic dialog (null until component construction)
    public Object trafficDialog;

    /**
     * Guards against adding trafficDialog twice; closeTrafficDialog checks it before removing.
     */
    public boolean trafficDialogOpened;

    public final AutoFillController osc;

    public final AutoFillController ssc;

    public final AutoFillController hc;

    public final AutoFillController nc;

    public final AutoFillController fac;

    // Variables to handle the program dialog
    private Object progDialog;

    /**
     * openProgDialog checks this flag, but closeProgDialog removes the dialog without checking it.
     */
    private boolean progDialogOpened;

    public Object tarButton;

    public Object rpmButton;

    /**
     * True only when the selection's tarFiles resolve to one SortedSet; recomputed on each
     * topology selection.
     */
    public boolean tarEnabled;

    public boolean rpmEnabled;

    public final ArrayController pc;

    public final AutoFillController pcc;

    public final AutoFillController pdc;

    public final TrafficArrayController tc;

    public final ArrayController tmc;

    public final ArrayController dc;

    /*
     * Constructor
     */

    public historianPropertiesController(NetlabClient client) {
	super(client);

	// Must be assigned before tc is built, because the TrafficArrayController constructor receives
	// it.
	trafficNameFormatter = new UniqueNameFormatter(client.getTopologyController());

	setObjectClass(NSNode.class);

	// State all sections (categories) shown/hidden
	vis.put("phys", Boolean.TRUE);
	vis.put("software", Boolean.TRUE);
	vis.put("programs", Boolean.TRUE);
	// The misc and traffic sections start hidden; the rest are shown.
	vis.put("misc", Boolean.FALSE);
	vis.put("traf", Boolean.FALSE);

	progNameFormatter = new UniqueNameFormatter(client.getTopologyController());

	osc = new AutoFillController(client, new Vector(OS_AUTO_FILL));
 	ssc = new AutoFillController(client);
	hc = new AutoFillController(client);
	// hc's entries are the node type tables filled in by the download below, matched and filled by
	// their "type" value.
	hc.setActiveKey("type");
	hc.setFillKey("type");
	nc = new AutoFillController(client);
        fac = new AutoFillController(client, new Vector(FAILURE_AUTO_FILL));

	pc = new ProgramArrayController(client);
	pcc = new AutoFillController(client);
	pdc = new AutoFillController(client);
	
	// Works on the "desires" key of the selected nodes and holds Pair objects; its superContent is
	// the node list set in setTopologySelection.
	dc = new IntersectArrayController(client, "desires");
	dc.setObjectClass(Pair.class);

	// New traffic is a UDP NodeTraffic named from the namer with base "tg". Its members are all
	// selected nodes and its node is the first, so it needs the selection to be a non-empty List.
	tc = new TrafficArrayController(client, trafficNameFormatter) {
	    @Override
	    public Object newObject() {
		TopologyController tc = netlab.getTopologyController();
		List nodes = (List) historianPropertiesController.this.selection;
		NodeTraffic nt = new NodeTraffic();

		nt.setName(tc.getNamer().suggest(TRAFFIC_NAME_BASE));
		nt.setType("UDP");
		nt.getAttributes().putAll(DEFAULT_ATTRIBUTES);
		nt.setMembers(nodes);
		nt.setNode((NSNode) nodes.get(0));

		// Registering the aggregate lets topo.findAggregates return it on the next selection
		// change.
		netlab.getTopologyController().addAggregate(nt);

		return nt;
	    }
	};

	tmc = new ArrayController(netlab);
	// Two-way link: the selected traffic's members become tmc's rows and its node becomes tmc's
	// selection, while picking a row in tmc writes back selection.node.
	tkv.observeKeyValue(tc, "selection.members", 15, tmc, "content");
	tkv.observeKeyValue(tc, "selection.node", 15, tmc, "selection");
	tkv.observeKeyValue(tmc, "selection", 15, tc, "selection.node");
	tkv.observeKeyValue(tc, "selection.attributes", new TrafficAttrObserver(tc, tkv));

	// getTrafficEmptyText is recomputed whenever the selection changes.
	tkv.addKeyDependency(this, "trafficEmptyText", "selection");

	//
	// Get the node types, if we are running as an applet
	//
	if (netlab.getPoolValue("applet") != null) {
	    // Runs only when the pool holds an "applet" value: a progress dialog is shown while a
	    // Downloader fetches node types.
	    ProgressController currentProgress =
		client.showProgressDialog("Downloading Node Types...");

	    new Downloader(client, currentProgress) {

		@SuppressWarnings({"unchecked"})
		@Override
		public void download() throws Throwable {

		    // An osid beginning with this prefix is stored without it, so "dalbetix-ops-FBSD"
		    // becomes "FBSD".
		    final String OPSPID = "dalbetix-ops-";
		    List nodeTypes = new ArrayList();
		    Hashtable typetable;
		    // The type table is also stored in DBState.NODE_TYPE_INFO, and each of its entries is
		    // collected after its osid is normalized.
		    DBState.NODE_TYPE_INFO = typetable =
			new DalbetixNodeProxy(tkv, netlab.getPool()).typeinfo();
		    Enumeration enumeration = typetable.elements();
		    while (enumeration.hasMoreElements()) {
			Hashtable type = (Hashtable) enumeration.nextElement();
			String osid = tkv.getKeyValueAsString(type, "osid");
			if (osid.startsWith(OPSPID)) {
			    tkv.setKeyValue(type, "osid",
				osid.substring(OPSPID.length()));
			}
			nodeTypes.add(type);
		    }
		    // hc gets its content only once every type has been processed.
		    tkv.setKeyValue(hc, "content", nodeTypes);
		}

		@Override
		public void downloadCancelled() {
		}

		@Override
		public void finished() {
		    // Once the download is done, focus goes back to the client and then to its field.
		    super.finished();
		    netlab.requestFocus();
		    netlab.requestFocus(netlab.field);
		}
	    }.start();
	}
    }


    /*
     * Observable methods
     */

    @Override
    public void setTopologySelection(Object topologySelection) {

	// Called first so that selection holds the new value before the lists below are built from it.
	super.setTopologySelection(topologySelection);
	NSTopology topo = netlab.getTopologyController().getNSTopology();

	// Unique-ify these lists
	List traffic = new ArrayList();
	List programs = new ArrayList();

	Object nsoSelection = null;

	// Enables the tar button only if selection.tarFiles resolves to one SortedSet; null or any
	// other value disables it. RPM files are handled the same way below.
	Object singleSelection = tkv.getKeyValueAsSingleton(this,
	    "selection.tarFiles");
        if (!(singleSelection instanceof SortedSet)) {
	    singleSelection = null;
	}
	tkv.setKeyValue(this, "tarEnabled", singleSelection != null);
	netlab.putProperty(tarButton, "objcontroller", this);

	singleSelection = tkv.getKeyValueAsSingleton(this,
	    "selection.RPMFiles");
        if (!(singleSelection instanceof SortedSet)) {
	    singleSelection = null;
	}
	tkv.setKeyValue(this, "rpmEnabled", singleSelection != null);
	netlab.putProperty(rpmButton, "objcontroller", this);

	// For a multi-node selection, items already gathered are removed from each node's list before
	// appending it. For example, nodes A and B both in traffic tg0 give [tg0] from A and nothing
	// new from B, so the result is [tg0].
	if (selection instanceof List) {

	    for (Iterator iter = ((List) selection).iterator();
		 iter.hasNext(); ) {

		NSNode node = (NSNode) iter.next();

		// Unique-ify
		List nodetraf = topo.findAggregates(node, NodeTraffic.class);
		nodetraf.removeAll(traffic);
		traffic.addAll(nodetraf);

		Collection nodeprogs = node.getPrograms();
		nodeprogs.removeAll(programs);
		programs.addAll(nodeprogs);
	    }

	    nsoSelection = selection;
	} else if (selection instanceof NSObject) {
	    traffic.addAll(
		topo.findAggregates((NSObject) selection, NodeTraffic.class));
	    // A single selected object is cast to NSNode.
	    programs.addAll(((NSNode) selection).getPrograms());
	    nsoSelection = Collections.singletonList(selection);
	}

	//
	// Set subcontroller contents and selections
	//
	tkv.setKeyValue(tc, "content", traffic);

	tkv.setKeyValue(pc, "content", programs);
	// dc gets the selected nodes as a list, or null when the selection is neither a List nor an
	// NSObject.
	tkv.setKeyValue(dc, "superContent", nsoSelection);
    }

    @Override
    public Controller triggeredBy(Object element) {
	super.triggeredBy(element);
	return this;
    }
    
    @Override
    public Controller setView(Object view) {
	super.setView(view);
	try {
	    // Both dialogs are parsed each time a view is set; a failure to read them becomes an
	    // InternalError.
	    progDialog = netlab.parse("progdialog.xml", this);
	    trafficDialog = netlab.parse("nodetrafficdialog.xml", this);
	} catch (IOException e) {
	    throw new InternalError();
	}
	return this;
    }

    public void openProgDialog(Object btn) {
	if (!progDialogOpened) {
	    netlab.add(progDialog);
	    progDialogOpened = true;
	}
    }

    public void closeProgDialog() {
	// Removes the dialog and clears the flag so the next openProgDialog adds it again.
	netlab.remove(progDialog);
	progDialogOpened = false;
    }

    public void openTrafficDialog(Object btn) {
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

    /**
     * Shows a hint unless several objects are selected, the case in which tc.newObject can build
     * traffic.
     */
    public String getTrafficEmptyText() {
	if (isMultipleNSObjectSelection()) {
	    return "";
	} else {
	    return "Select multiple nodes to add traffic.";
	}
    }

    @Override
    public boolean verifyElement(ProgressController progress, Object element)
	    throws Exception {
	// No checks are run for this element; it always passes.
	return true;
    }

    /*
     * Support methods
     */

    /*
     * ProgramArrayController
     *
     * Specific behaviors for managing Program configuration
     */
    public final class ProgramArrayController extends ArrayController {

	private final NetlabClient netlab;

	private ProgramArrayController(NetlabClient netlab) {
	    super(netlab);
	    this.netlab = netlab;
	}

	@Override
	public Object newObject() {
	    TopologyController tc = netlab.getTopologyController();
	    NSProgram prog = new NSProgram();

	    prog.setName(tc.getNamer().suggest(PROGRAM_NAME_BASE));
	    prog.setNode((NSNode) getNSObject());

	    tc.addNSObject(prog);

	    return prog;
	}

	@Override
	public void removeObject(Object object) {
	    TopologyController tc = netlab.getTopologyController();
	    NSProgram prog = (NSProgram) object;

	    // Runs the base removal first, then frees the program's name and removes it from the
	    // topology so the name can be suggested again.
	    super.removeObject(object);

	    // Remove from namespace and topology
	    tc.getNamer().remove(prog.getName());
	    tc.removeNSObject(prog);
	}

	@Override
	public void setSelection(Object selection) {
	    // Binds progNameFormatter to the selected program, or to null for any other selection.
	    super.setSelection(selection);
	    if (selection instanceof NSProgram) {
		progNameFormatter.setNSObject((NSObject) selection);
	    } else {
		progNameFormatter.setNSObject(null);
	    }
	}
    }

    @Override
    public String toString() {
	return "historianPropertiesController[" + super.toString() + "]";
    }
}
