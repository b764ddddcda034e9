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
 * An extension to <tt>PropertiesController</tt> that does all the Java work for NetLab's RAP properties panel.
 */
public class RAPPropertiesController extends PropertiesController {

    /**
     * Includes the OS that RAPController forces on every RAP node.
     */
    private static final List OS_AUTO_FILL = Arrays.asList(new String[] { "FBSD-STD", "FC4-STD", "RHL-STD", "WINXP-UPDATE", "ncSCADA-RAP" });

    private static final List FAILURE_AUTO_FILL = Arrays.asList(new String[] { "nonfatal" });

    private static final List HARDWARE_AUTO_FILL = Arrays.asList(new String[] { "pc" });

    /**
     * The default formatter for program timeouts.
     */
    public static final NumberFormatter TIMEOUT_FORMATTER = new NumberFormatter().setMinimum(0D).setEmpty(new Integer(
                                                                                                                      -1));

    /**
     * The default formatter for #EEC.
     */
    public static final NumberFormatter EEC_FORMATTER = new NumberFormatter().setEmpty(new Integer(0));

    /**
     * The default formatter for traffic rates.
     */
    public static final NumberFormatter RATE_FORMATTER = new SizeFormatter(null, "bps").setMinimum(0D);

    /**
     * The default formatter for packet sizes.
     */
    public static final NumberFormatter PACKET_SIZE_FORMATTER = new NumberFormatter().setMinimum(0D);

    /**
     * The default formatter for intervals.
     */
    public static final NumberFormatter INTERVAL_FORMATTER = new NumberFormatter().setMinimum(0D);

    /**
     * Base names passed to the namer when suggesting names for new programs and traffic
     * aggregates.
     */
    private static final String PROGRAM_NAME_BASE = "prog";

    private static final String TRAFFIC_NAME_BASE = "tg";

    /**
     * Formatter used to enforce unique program names.
     */
    public final UniqueNameFormatter progNameFormatter;

    /**
     * UniqueNameFormatter used to enforce unique names for NodeTraffic objects.
     */
    public final UniqueNameFormatter trafficNameFormatter;

    /**
     * The node traffic dialog.
     */
    public Object trafficDialog;

    /**
     * Whether the node traffic dialog is opened.
     */
    public boolean trafficDialogOpened;

    /**
     * Auto-completion support for the operating system text field.
     */
    public final AutoFillController osc;

    /**
     * Auto-completion support.
     */
    public final AutoFillController ssc;

    /**
     * Auto-completion support for the hardware type text field.
     */
    public final AutoFillController hc;

    /**
     * Auto-completion support.
     */
    public final AutoFillController nc;

    /**
     * Auto-completion support for the failure action.
     */
    public final AutoFillController fac;

    /**
     * The "dialog" for programs.
     */
    private Object progDialog;

    /**
     * Whether the program dialog is opened.
     */
    private boolean progDialogOpened;

    /**
     * The tar button.
     */
    public Object tarButton;

    /**
     * The RPM button.
     */
    public Object rpmButton;

    /**
     * Whether tar loading is allowed.
     */
    public boolean tarEnabled;

    /**
     * Whether RPM loading is allowed.
     */
    public boolean rpmEnabled;

    /**
     * Array support for the programs.
     */
    public final ArrayController pc;

    /**
     * Auto-completion support for programs.
     */
    public final AutoFillController pcc;

    /**
     * Auto-completion support for programs.
     */
    public final AutoFillController pdc;

    /**
     * Array support for the traffic generator aggregates.
     */
    public final TrafficArrayController tc;

    /**
     * Array support for the traffic generator members.
     */
    public final ArrayController tmc;

    /**
     * IntersectionArrayController for desires.
     */
    public final ArrayController dc;

    /**
     * An <tt>ArrayController</tt> extension that lets the user add a new program to the current selection when she
     * selects new, and set the properties the of the new selection to the relevant fields when the user selects a
     * program in the list.
     */
    public final class ProgramArrayController extends ArrayController {

        private final NetlabClient netlab;

        private ProgramArrayController(NetlabClient netlab) {
            super(netlab);
            this.netlab = netlab;
        }

        /**
         * Create a new <tt>NSProgram</tt>, with some sane name suggestion, add it to the current selection and return
         * it.
         * 
         * @return A new <tt>NSProgram</tt> to add as the current selection.
         */
        public Object newObject() {
            TopologyController tc = netlab.getTopologyController();
            NSProgram program = new NSProgram();
            program.setName(tc.getNamer().suggest(PROGRAM_NAME_BASE));
            // The program's node is the panel's NSObject, which is null unless exactly one node is
            // selected.
            program.setNode((NSNode)getNSObject());
            tc.addNSObject(program);
            return program;
        }

        /**
         * Remove an object from the properties of the current selection, and remove the associated <tt>NSProgram</tt>
         * from the namer.
         * 
         * @param object The object to try to remove from the current properties.
         */
        public void removeObject(Object object) {
            TopologyController tc = netlab.getTopologyController();
            NSProgram program = (NSProgram)object;
            // The program is dropped from the list first, then its name is released, then it
            // leaves the topology.
            super.removeObject(object);
            tc.getNamer().remove(program.getName());
            tc.removeNSObject(program);
        }

        /**
         * Overridden for synchronizing the dialog's <i>name</i> property with the selected program's name. We use the
         * <tt>progNameFormatter</tt> for this.
         */
        public void setSelection(Object selection) {
            // Keeps progNameFormatter aimed at the selected program, or at null when the selection
            // is not a program.
            super.setSelection(selection);
            if (selection instanceof NSProgram) {
                progNameFormatter.setNSObject((NSObject)selection);
            } else {
                progNameFormatter.setNSObject(null);
            }
        }

    }

    /**
     * Create an <tt>RAPPropertiesController</tt>.
     * 
     * @param netlab The netlab client front-end.
     */
    public RAPPropertiesController(NetlabClient netlab) {
        super(netlab);
        this.trafficNameFormatter = new UniqueNameFormatter(netlab.getTopologyController());
        // With this class, the base selection logic keeps only models whose class is exactly
        // NSNode.
        setObjectClass(NSNode.class);
        // Initially the physical, software and program groups are shown, and the misc and traffic
        // groups are hidden.
        vis.put("phys", Boolean.TRUE);
        vis.put("software", Boolean.TRUE);
        vis.put("programs", Boolean.TRUE);
        vis.put("misc", Boolean.FALSE);
        vis.put("traf", Boolean.FALSE);
        this.progNameFormatter = new UniqueNameFormatter(netlab.getTopologyController());
        osc = new AutoFillController(netlab, new Vector(OS_AUTO_FILL));
        ssc = new AutoFillController(netlab);
        hc = new AutoFillController(netlab);
        // Hardware auto-fill matches and fills on the "type" entry of each downloaded node-type
        // table.
        hc.setActiveKey("type");
        hc.setFillKey("type");
        nc = new AutoFillController(netlab);
        fac = new AutoFillController(netlab, new Vector(FAILURE_AUTO_FILL));
        pc = new ProgramArrayController(netlab);
        pcc = new AutoFillController(netlab);
        pdc = new AutoFillController(netlab);
        dc = new IntersectArrayController(netlab, "desires");
        dc.setObjectClass(Pair.class);
        this.tc = new TrafficArrayController(netlab, trafficNameFormatter) {
            public Object newObject() {
                TopologyController tc = netlab.getTopologyController();
                // This assumes a multiple selection, which is a List of nodes. The traffic's node
                // is the first member.
                List members = (List)RAPPropertiesController.this.selection;
                NodeTraffic traffic = new NodeTraffic();
                traffic.setName(tc.getNamer().suggest(TRAFFIC_NAME_BASE));
                traffic.setType("UDP");
                traffic.getAttributes().putAll(TrafficArrayController.DEFAULT_ATTRIBUTES);
                traffic.setMembers(members);
                traffic.setNode((NSNode)members.get(0));
                tc.addAggregate(traffic);
                return traffic;
            }
        };
        this.tmc = new ArrayController(netlab);
        // The member list shows the selected traffic's members. Its selection and the traffic's
        // node are kept in step in both directions.
        tkv.observeKeyValue(tc, "selection.members", 15, tmc, "content");
        tkv.observeKeyValue(tc, "selection.node", 15, tmc, "selection");
        tkv.observeKeyValue(tmc, "selection", 15, tc, "selection.node");
        tkv.observeKeyValue(tc, "selection.attributes", new TrafficAttrObserver(tc, tkv));
        tkv.addKeyDependency(this, "trafficEmptyText", "selection");
        // Node types are downloaded only when an applet is present in the pool.
        Object applet = netlab.getPoolValue("applet");
        if (applet != null) {
            final ProgressController control = netlab.showProgressDialog("Downloading Node Types...");
            new Downloader(netlab, control) {
                private final String OPSPID = "dalbetix-ops-";
                public void download() throws Throwable {
                    List nodeTypes = new ArrayList();
                    // The downloaded table is also stored in DBState.NODE_TYPE_INFO, so other code
                    // sees the same node types.
                    Hashtable info = DBState.NODE_TYPE_INFO = new DalbetixNodeProxy(RAPPropertiesController.this.tkv, netlab.getPool()).typeinfo();
                    for (Enumeration e = info.elements(); e.hasMoreElements();) {
                        Hashtable type = (Hashtable)e.nextElement();
                        String osid = RAPPropertiesController.this.tkv.getKeyValueAsString(type, "osid");
                        // For example, an osid "dalbetix-ops-X" is stored back as "X".
                        if (osid.startsWith(OPSPID)) {
                            RAPPropertiesController.this.tkv.setKeyValue(type, "osid",
                                                  osid.substring(OPSPID.length()));
                        }
                        nodeTypes.add(type);
                    }
                    RAPPropertiesController.this.tkv.setKeyValue(RAPPropertiesController.this.hc, "content", nodeTypes);
                }
                public void downloadCancelled() {}
                // Returns focus to the client's field once the progress dialog finishes.
                public void finished() {
                    super.finished();
                    netlab.requestFocus();
                    netlab.requestFocus(netlab.field);
                }
            }.start();
        }
    }

    /**
     * Overridden for updating the traffic content box, when a new selection arrives.
     */
    public void setTopologySelection(Object topologySelection) {
        // The base class must run first, because everything below reads the selection it computes.
        super.setTopologySelection(topologySelection);
        NSTopology topology = netlab.getTopologyController().getNSTopology();
        List traffics = new ArrayList();
        List programs = new ArrayList();
        List desires = null;
        Object tar = tkv.getKeyValueAsSingleton(this, "selection.tarFiles");
        // The tar button is enabled only when the lookup yields a SortedSet. Any other result,
        // including null, disables it.
        tkv.setKeyValue(this, "tarEnabled", new Boolean(tar instanceof SortedSet));
        netlab.putProperty(tarButton, "objcontroller", this);
        Object rpm = tkv.getKeyValueAsSingleton(this, "selection.RPMFiles");
        tkv.setKeyValue(this, "rpmEnabled", new Boolean(rpm instanceof SortedSet));
        netlab.putProperty(rpmButton, "objcontroller", this);
        if (selection instanceof List) {
            for (Iterator i = ((List)selection).iterator(); i.hasNext();) {
                NSNode node = (NSNode)i.next();
                List append = topology.findAggregates(node, NodeTraffic.class);
                // Builds a union across the selected nodes without duplicates.
                append.removeAll(traffics);
                traffics.addAll(append);
                Collection nodePrograms = node.getPrograms();
                nodePrograms.removeAll(programs);
                programs.addAll(nodePrograms);
            }
            // desires always receives a List, or null when nothing is selected.
            desires = (List)selection;
        } else if (selection instanceof NSObject) {
            NSObject object = (NSObject)selection;
            traffics.addAll(topology.findAggregates(object, NodeTraffic.class));
            programs.addAll(((NSNode)object).getPrograms());
            desires = Collections.singletonList(selection);
        }
        tkv.setKeyValue(tc, "content", traffics);
        tkv.setKeyValue(pc, "content", programs);
        tkv.setKeyValue(dc, "superContent", desires);
    }

    /**
     * Update the properties panel for the new component.
     */
    public Controller triggeredBy(Object component) {
        super.triggeredBy(component);
        return this;
    }

    /**
     * Populate the dialogs in the view.
     */
    public Controller setView(Object view) {
        super.setView(view);
        try {
            // The dialogs are parsed once per view. The open methods add them, and their flags
            // prevent adding the same one twice.
            progDialog = netlab.parse("progdialog.xml", this);
            trafficDialog = netlab.parse("nodetrafficdialog.xml", this);
        } catch (IOException e) {
            // Should never happen.
            throw new InternalError();
        }
        return this;
    }

    /**
     * Open the program dialog.
     */
    public void openProgDialog(Object component) {
        if (!progDialogOpened) {
            netlab.add(progDialog);
            progDialogOpened = true;
        }
    }

    /**
     * Close the program dialog.
     */
    public void closeProgDialog() {
        netlab.remove(progDialog);
        progDialogOpened = false;
    }

    /**
     * Open the node traffic dialog.
     */
    public void openTrafficDialog(Object component) {
        if (!trafficDialogOpened) {
            netlab.add(trafficDialog);
            trafficDialogOpened = true;
        }
    }

    /**
     * Close the node traffic dialog.
     */
    public void closeTrafficDialog() {
        if (trafficDialogOpened) {
            netlab.remove(trafficDialog);
            trafficDialogOpened = false;
        }
    }

    /**
     * Get the empty text of the traffic content box.
     * 
     * @return The empty text of the traffic content box.
     */
    public String getTrafficEmptyText() {
        // The hint is blank when several nodes are selected, because only then can traffic be
        // added. It is recomputed whenever the selection changes.
        return isMultipleNSObjectSelection() ? "" : "Select multiple nodes to add traffic.";
    }

    /**
     * No further checking is done for RAP elements.
     */
    public boolean verifyElement(ProgressController progress, Object element) throws Exception {
        return true;
    }

    public String toString() {
        return "RAPPropertiesController[" + super.toString() + "]";
    }

}
