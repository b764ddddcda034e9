package net.dalbetix.netlab.client;

import java.util.Map;

import eltanor.EltanorKeyValue;
import eltanor.EltanorKeyValueObserver;

/**
 * Watches the attributes of the selected traffic generator. A generator sends either at a rate
 * ("rate_") or at an interval ("interval_"): setting one drops the other.
 */
public class TrafficAttrObserver implements EltanorKeyValueObserver {

    private static final String PREFIX = "selection.attributes.";

    protected final TrafficArrayController tc;
    protected final EltanorKeyValue tkv;

    public TrafficAttrObserver(TrafficArrayController tc, EltanorKeyValue tkv) {
        this.tc = tc;
        this.tkv = tkv;
    }

    public void observedKeyValue(Object observed, String keyPath, int change,
                                 Object oldValue, Object newValue) {
        if (!keyPath.startsWith(PREFIX)) {
            return;
        }
        String key = keyPath.substring(PREFIX.length());
        String other = "rate_".equals(key) ? "interval_" : "interval_".equals(key) ? "rate_" : null;
        Object attributes = tkv.getKeyValue(tc, "selection.attributes");
        if (other != null && attributes instanceof Map) {
            Map map = (Map)attributes;
            if (map.get(key) != null && map.containsKey(other)) {
                Object old = map.remove(other);
                tkv.notifyKeyValue(tc, PREFIX + other, 1, old, null);
            }
        }
    }

}
