package net.dalbetix.netlab.client;

import java.text.FieldPosition;
import java.util.Iterator;
import java.util.List;

import net.dalbetix.ns.NSAggregate;
import net.dalbetix.ns.NSObject;
import net.dalbetix.ns.NSTopology;
import net.dalbetix.ns.Namer;
import net.dalbetix.ns.UniqueName;

import eltanor.EltanorAPI;
import eltanor.EltanorEntryException;
import eltanor.EltanorFormatter;

/**
 * Formats the name of the object being edited (see setNSObject). A name that another object of
 * the topology holds is refused; an accepted new name is reserved in the topology's namer in place
 * of the object's old one.
 */
public class UniqueNameFormatter implements EltanorFormatter {

    protected final TopologyController tc;

    /**
     * The object whose name is edited, or null.
     */
    protected Object nsobject;

    public UniqueNameFormatter(TopologyController tc) {
        this.tc = tc;
    }

    public void setNSObject(Object nsobject) {
        this.nsobject = nsobject;
    }

    public Object getObjectValue(String text) throws Exception {
        String s = text == null ? "" : text.trim();
        if (s.length() == 0 || s.split("\\s").length > 1) {
            throw new EltanorEntryException("Invalid name", "A name must be one word.");
        }
        UniqueName name = new UniqueName(s);
        UniqueName old = nsobject instanceof NSObject ? ((NSObject)nsobject).getName() : null;
        if (name.equals(old)) {
            return old;
        }
        if (isHeld(name)) {
            throw new EltanorEntryException("Name in use", "Another object is already named " + s + ".");
        }
        if (nsobject instanceof NSObject) {
            Namer namer = tc.getNamer();
            if (old != null) {
                namer.remove(old);
            }
            namer.put(name);
        }
        return name;
    }

    /**
     * Whether an object of the topology, or a traffic aggregate of one of its nodes, has the name.
     */
    protected boolean isHeld(UniqueName name) {
        NSTopology topology = tc.getNSTopology();
        List[] sections = {
            topology.getNodes(), topology.getPrograms(), topology.getLinks(), topology.getLans(),
            topology.getVTypes(), topology.getAgents(), topology.getEventGroups()
        };
        for (int i = 0; i < sections.length; i++) {
            for (Iterator objects = sections[i].iterator(); objects.hasNext();) {
                if (name.equals(((NSObject)objects.next()).getName())) {
                    return true;
                }
            }
        }
        for (Iterator nodes = topology.getNodes().iterator(); nodes.hasNext();) {
            List aggregates = topology.findAggregates((NSObject)nodes.next(), NSAggregate.class);
            for (Iterator a = aggregates.iterator(); a.hasNext();) {
                Object aggregate = a.next();
                if (aggregate instanceof NSObject && name.equals(((NSObject)aggregate).getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String stringForObjectValue(EltanorAPI api, Object component, Object value) {
        return value == null ? "" : value.toString();
    }

    public boolean isPartialStringValid(EltanorAPI api, Object component, StringBuffer text,
                                        FieldPosition position) {
        return true;
    }

    public String toString() {
        return "UniqueNameFormatter[nsobject=" + nsobject + "]";
    }

}
