/*
 * Tests EltanorKeyValue on its own. It covers reading dotted key paths through getters, plain
 * methods, fields, maps and lists, and writing through setters, fields and maps. It also covers
 * collapsing multi-selections, notifying observers along a path, following key dependencies and
 * copying values through bindings. Log records each notification as key path and change kind; a
 * change made by setKeyValue shows as kind 1.
 */
package eltanor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class KeyValueTest {
    /**
     * The private NSObject field is reached only through getNSObject and setNSObject. tooltip and
     * canGo are plain methods without a get prefix. The remaining members are public fields.
     */
    public static class Bean {
        private String name;
        private Bean NSObject;
        public int count;
        public boolean flag;
        public final Hashtable vis = new Hashtable();
        public Object selection = EltanorController.NO_SELECTION;
        public List items = new Vector();
        public Bean (String pName) { name = pName; }
        public String getName () { return name; }
        public void setName (String pName) { name = pName; }
        public Bean getNSObject () { return NSObject; }
        public void setNSObject (Bean b) { NSObject = b; }
        public boolean canGo () { return count > 0; }
        public String tooltip () { return "tip " + name; }
    }

    /** Records what it is told. */
    static class Log implements EltanorKeyValueObserver {
        final Vector heard = new Vector();
        public void observedKeyValue (Object o, String p, int c, Object old, Object nw) { heard.add(p + ":" + c); }
    }

    private final EltanorKeyValue kv = new EltanorKeyValue();

    @Test
    public void resolvesKeyPaths () {
        Bean a = new Bean("a"), b = new Bean("b");
        a.setNSObject(b);
        a.items.add(new Bean("x"));
        a.items.add(new Bean("y"));
        a.vis.put("ips", Boolean.TRUE);
        // The empty path returns the object itself, and a boolean method comes back as a Boolean.
        // A path through a list gives each element's value in a list, and "items@size" gives the
        // list's size, 2.
        assertSame(a, kv.getKeyValue(a, ""));
        assertEquals("b", kv.getKeyValue(a, "NSObject.name"));
        assertEquals("tip a", kv.getKeyValue(a, "tooltip"));
        assertEquals(Boolean.FALSE, kv.getKeyValue(a, "canGo"));
        assertEquals(Boolean.TRUE, kv.getKeyValue(a, "vis.ips"));
        assertEquals(Arrays.asList("x", "y"), kv.getKeyValue(a, "items.name"));
        assertEquals(2, kv.getKeyValue(a, "items@size"));
        // A null on the way yields null, and NO_SELECTION on the way comes back as the result. A
        // key that resolves to nothing throws.
        assertNull(kv.getKeyValue(b, "NSObject.name"));
        assertSame(EltanorController.NO_SELECTION, kv.getKeyValue(a, "selection.name"));
        assertNull(kv.getKeyValueAsString(b, "NSObject"));
        try {
            kv.getKeyValue(a, "nothing");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void singletonOfMultiSelection () {
        Bean a = new Bean("a");
        a.selection = new Vector(Arrays.asList(new Bean("n"), new Bean("n")));
        // When both selected objects hold the same value, it collapses to one. Once the values
        // differ, the list of values comes back.
        assertEquals("n", kv.getKeyValueAsSingleton(a, "selection.name"));
        kv.setKeyValue(a, "selection.name", "m");      // sets every selected object
        assertEquals("m", kv.getKeyValueAsSingleton(a, "selection.name"));
        ((Bean)((List)a.selection).get(1)).setName("o");
        assertEquals(Arrays.asList("m", "o"), kv.getKeyValueAsSingleton(a, "selection.name"));
    }

    @Test
    public void setsThroughSettersFieldsAndMaps () {
        Bean a = new Bean("a");
        // The Long 3 lands in the int field count. Setting a map key to null removes the key.
        kv.setKeyValue(a, "count", Long.valueOf(3));
        kv.setKeyValue(a, "flag", true);
        kv.setKeyValue(a, "NSObject", new Bean("b"));
        kv.setKeyValue(a, "NSObject.name", "c");
        kv.setKeyValue(a, "vis.phys", Boolean.TRUE);
        assertEquals(3, a.count);
        assertTrue(a.flag);
        assertEquals("c", a.getNSObject().getName());
        assertEquals(Boolean.TRUE, a.vis.get("phys"));
        kv.setKeyValue(a, "vis.phys", null);
        assertFalse(a.vis.containsKey("phys"));
        try {
            kv.setKeyValue(a, "selection.name", "x");   // NO_SELECTION on the way
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void observersHearChangesOnAndUnderTheirPath () {
        Bean a = new Bean("a"), b = new Bean("b");
        a.setNSObject(b);
        Log onPath = new Log(), direct = new Log(), deep = new Log();
        kv.observeKeyValue(a, "NSObject", onPath);
        kv.observeKeyValue(b, "", direct);
        kv.observeKeyValue(a, "NSObject.name", deep);
        // b is a.NSObject, so renaming b reaches the observers of "NSObject" and of
        // "NSObject.name" as "NSObject.name:1", and b's own observer as "name:1". The count change
        // reaches none of them.
        kv.setKeyValue(b, "name", "b2");                // through the path a.NSObject
        kv.setKeyValue(a, "count", 1);                  // unrelated
        // A notification made by hand with kind 4 and an index array reaches a's path observers
        // with kind 4.
        kv.notifyKeyValue(a, "NSObject", 4, null, new int[]{0, 1});
        assertEquals(Arrays.asList("NSObject.name:1", "NSObject:4"), onPath.heard);
        assertEquals(Arrays.asList("name:1"), direct.heard);
        assertEquals(Arrays.asList("NSObject.name:1", "NSObject:4"), deep.heard);
    }

    @Test
    public void dependenciesFollowWithoutLoops () {
        Bean a = new Bean("a");
        a.setNSObject(new Bean("b"));
        Log tip = new Log();
        // label depends on tooltip, tooltip on NSObject, and NSObject back on label. A change
        // under NSObject must reach label exactly once, and the loop must end.
        kv.addKeyDependency(a, "tooltip", "NSObject");
        kv.addKeyDependency(a, "label", "tooltip");
        kv.addKeyDependency(a, "NSObject", "label");    // a loop
        kv.observeKeyValue(a, "label", tip);
        kv.notifyKeyValue(a, "NSObject.name", 1, null, null);
        assertEquals(Arrays.asList("label:1"), tip.heard);
    }

    @Test
    public void bindingsCopyValuesBothWaysOnce () {
        Bean a = new Bean("a"), b = new Bean("b"), c = new Bean("c");
        // The arguments are the source, its key, a mask of change kinds, the target and the
        // target's path. a and b are bound both ways, yet b's observer hears only one change, so
        // the copy is not echoed back.
        kv.observeKeyValue(a, "name", 15, b, "name");
        kv.observeKeyValue(b, "name", 15, a, "name");
        kv.observeKeyValue(a, "name", 15, c, "selection.name");  // cannot be set now: skipped
        kv.observeKeyValue(a, "count", 2, c, "count");           // mask excludes change 1
        Log lb = new Log();
        kv.observeKeyValue(b, "name", lb);
        kv.setKeyValue(a, "name", "x");
        kv.setKeyValue(a, "count", 5);
        assertEquals("x", b.getName());
        assertEquals(Arrays.asList("name:1"), lb.heard);
        assertEquals(0, c.count);
        kv.setKeyValue(b, "name", "y");
        assertEquals("y", a.getName());
        kv.observeKeyValue(a, "NSObject", 15, b, "NSObject");
        kv.observeKeyValue(b, "NSObject", 15, a, "NSObject");
        Log la = new Log();
        kv.observeKeyValue(a, "NSObject", la);
        // With an object value the binding works the same way: c is copied to b, and a hears a
        // single change.
        kv.setKeyValue(a, "NSObject", c);
        assertSame(c, b.getNSObject());
        assertEquals(Arrays.asList("NSObject:1"), la.heard);   // not set back from b
    }
}
