package net.dalbetix.netlab.client;

import net.dalbetix.ns.NSAggregate;
import net.dalbetix.ns.NSObject;
import net.dalbetix.ns.NSTopology;
import net.dalbetix.ns.Namer;

/**
 * Holds the topology drawn on the canvas, and the canvas selection (key "selection": one
 * component, or a List of components).
 */
public class TopologyController {

    protected final NetlabClient netlab;

    protected NSTopology topology = new NSTopology();

    protected int objectCount;

    protected Object selection;

    public TopologyController(NetlabClient netlab) {
        this.netlab = netlab;
    }

    public NSTopology getNSTopology() {
        return topology;
    }

    public Namer getNamer() {
        return topology.getNamer();
    }

    /**
     * Counts the components made; the count names them ("nsnode-3").
     */
    public int incrementObjectCount() {
        return ++objectCount;
    }

    public void addNSObject(NSObject nsobject) {
        topology.add(nsobject);
    }

    public void removeNSObject(NSObject nsobject) {
        topology.remove(nsobject);
    }

    public void addAggregate(NSAggregate aggregate) {
        topology.addAggregate(aggregate);
    }

    public Object getSelection() {
        return selection;
    }

    public void setSelection(Object selection) {
        this.selection = selection;
    }

    public String toString() {
        return "TopologyController[topology=" + topology + "; selection=" + selection + "]";
    }

}
