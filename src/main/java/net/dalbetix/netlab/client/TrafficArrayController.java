package net.dalbetix.netlab.client;

import java.util.Hashtable;
import java.util.Map;

import net.dalbetix.ns.NSAggregate;
import net.dalbetix.ns.NSObject;

import eltanor.ArrayController;
import eltanor.EltanorController;

/**
 * The list of traffic generators of a properties panel. The name formatter follows the selected
 * generator; subclasses make new generators in newObject.
 */
public class TrafficArrayController extends ArrayController {

    /**
     * The attributes a new generator starts with: 500-byte packets every 5 ms.
     */
    public static Map DEFAULT_ATTRIBUTES = new Hashtable();
    static {
        DEFAULT_ATTRIBUTES.put("packetSize_", new Integer(500));
        DEFAULT_ATTRIBUTES.put("interval_", new Double(0.005));
    }

    protected final UniqueNameFormatter trafficFormatter;

    public TrafficArrayController(NetlabClient client, UniqueNameFormatter trafficFormatter) {
        super(client);
        this.trafficFormatter = trafficFormatter;
    }

    public void setSelection(Object selection) {
        super.setSelection(selection);
        // The ArrayController constructor sets the selection before trafficFormatter is assigned.
        if (trafficFormatter != null) {
            trafficFormatter.setNSObject(selection == EltanorController.NO_SELECTION ? null : selection);
        }
    }

    /**
     * A removed generator also leaves the topology and frees its name.
     */
    public void removeObject(Object traffic) {
        super.removeObject(traffic);
        TopologyController topCtlr = ((NetlabClient)eltanor).getTopologyController();
        topCtlr.getNSTopology().removeAggregate((NSAggregate)traffic);
        topCtlr.getNamer().remove(((NSObject)traffic).getName());
    }

    public String toString() {
        return "TrafficArrayController[" + super.toString() + "]";
    }

}
