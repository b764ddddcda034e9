/*
 * Reads, writes and observes values along dotted key paths by reflection. Reads resolve each key
 * through a Map lookup, a cached no-argument getter or public field, or, on a collection without
 * such a getter, element by element into a Mapped. Writes resolve all but the last key, then use a
 * setter (exact type first, converted value second), a public field or a Map entry, and deliver
 * change 1. Observers are kept as entries. A notification reaches an entry when the changed object
 * is the observed one with a related path, or is reached by walking the entry's own path. Bindings
 * and dependencies are observers that re-read a value and then set it or notify again.
 */
package eltanor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Key-value coding: reads, writes and observes values by dotted key paths.
 * Change codes: 1 whole value set, 2 range inserted, 4 range removed, 8 range changed
 * (for 2, 4 and 8 the new value is an int[]{from, to}).
 */
public class EltanorKeyValue {
    /** A collection made by resolving a key on each element of a collection (a multi-selection). */
    static class Mapped extends Vector {
    }

    /** An observer registered on (observed, path). */
    private static class Entry {
        final Object observed;
        final String path;
        final String[] keys;
        final EltanorKeyValueObserver observer;
        Entry (Object pObserved, String pPath, EltanorKeyValueObserver pObserver) {
            observed = pObserved;
            // A null path becomes "", which related() treats as observing every change on the
            // object.
            path = pPath == null ? "" : pPath;
            // The keys are split once here so that match() does not split the path again on each
            // delivery.
            keys = split(path);
            observer = pObserver;
        }
    }

    /** Copies the value at (src, srcPath) to (target, targetPath). */
    private class Binding implements EltanorKeyValueObserver {
        final Object src, target;
        final String srcPath, targetPath;
        /**
         * A bitwise OR of the change codes this binding acts on; for example 1 reacts only to
         * whole-value sets, and 6 (2|4) only to inserts and removes.
         */
        final int mask;
        /**
         * Setting the target can deliver back to this binding, as with two bindings in opposite
         * directions; the flag stops that recursion.
         */
        boolean running;
        Binding (Object pSrc, String pSrcPath, int pMask, Object pTarget, String pTargetPath) {
            src = pSrc;
            srcPath = pSrcPath;
            mask = pMask;
            target = pTarget;
            targetPath = pTargetPath;
        }
        public void observedKeyValue (Object pObserved, String pKeyPath, int pChange, Object pOld, Object pNew) {
            // The incoming change and values are ignored; the source is read again instead.
            if ((pChange & mask) == 0 || running) return;
            running = true;
            try {
                Object v = getKeyValue(src, srcPath);
                Object current = null;
                boolean known = false;
                try {
                    current = getKeyValue(target, targetPath);
                    known = true;
                } catch (RuntimeException e) {
                }
                // This is an identity test, so an equal but distinct value is still set;
                // setKeyValue's unchanged() then drops equal plain values. When the target cannot
                // be read, the value is set anyway.
                if (!known || current != v) {
                    setKeyValue(target, targetPath, v);
                }
            } catch (IllegalArgumentException iae) {
                // the target cannot take the value just now
            } finally {
                running = false;
            }
        }
    }

    /** Notifies (target, key) when the key it depends on is notified. */
    private class Dependency implements EltanorKeyValueObserver {
        final Object target;
        final String key;
        boolean running;
        Dependency (Object pTarget, String pKey) {
            target = pTarget;
            key = pKey;
        }
        public void observedKeyValue (Object pObserved, String pKeyPath, int pChange, Object pOld, Object pNew) {
            // This guards against recursion when notifying the target leads back to this
            // dependency.
            if (running) return;
            running = true;
            try {
                Object v = null;
                try {
                    // When the target's key cannot be read, null is sent as the new value.
                    v = getKeyValue(target, key);
                } catch (RuntimeException e) {
                }
                // A whole-value change with a null old value is always sent, whatever code
                // arrived.
                notifyKeyValue(target, key, 1, null, v);
            } finally {
                running = false;
            }
        }
    }

    /**
     * A marker distinct from null, so that "no getter" can be cached and "no conversion" returned,
     * while null stays a valid value.
     */
    private static final Object NONE = new Object();
    private static final String[] NO_KEYS = new String[0];
    private final Vector entries = new Vector();
    /** Getter per class and key: a Method, a Field or NONE. */
    private final Hashtable getters = new Hashtable();

    private static String[] split (String pPath) {
        if (pPath == null || "".equals(pPath)) return NO_KEYS;
        // The -1 limit keeps trailing empty keys, so "a." gives ["a", ""], and the empty key
        // resolves to the object itself.
        return pPath.split("\\.", -1);
    }

    private static String capitalize (String pKey) {
        // The key must be non-empty; an empty key throws StringIndexOutOfBoundsException here.
        return Character.toUpperCase(pKey.charAt(0)) + pKey.substring(1);
    }

    // -------------------- reading --------------------

    public Object getKeyValue (Object o, String keyPath) {
        String[] keys = split(keyPath);
        Object v = o;
        for (int i = 0; i < keys.length; i++) {
            // Stops at null or NO_SELECTION and returns that value, so "a.b" with a null "a" gives
            // null, and NO_SELECTION is passed through.
            if (v == null || v == EltanorController.NO_SELECTION) break;
            v = getKey(v, keys[i]);
        }
        return v;
    }

    public String getKeyValueAsString (Object o, String keyPath) {
        Object v = getKeyValue(o, keyPath);
        // A null value gives null, not the text "null".
        return v == null ? null : v.toString();
    }

    /**
    * The value at keyPath; a value gathered over a multi-selection gives its common value
    * when all are equal, else the gathered Vector.
    */
    public Object getKeyValueAsSingleton (Object o, String keyPath) {
        Object v = getKeyValue(o, keyPath);
        // An empty Mapped is returned as it is.
        if (v instanceof Mapped && !((Mapped)v).isEmpty()) {
            Mapped m = (Mapped)v;
            Object first = m.get(0);
            for (int i = 1, n = m.size(); i < n; i++) {
                Object e = m.get(i);
                // This is a null-safe equals test. For example [3, 3, 3] gives 3, while [3, 4]
                // gives the Vector itself.
                if (first == null ? e != null : !first.equals(e)) return v;
            }
            v = first;
        }
        return v;
    }

    /** Resolves one key on a non-null object. */
    private Object getKey (Object o, String k) {
        // "items@size" resolves items and counts them, and "@size" counts the object itself; size
        // is the only operator.
        int at = k.indexOf('@');
        if (at != -1) {
            String op = k.substring(at + 1);
            Object c = at == 0 ? o : getKey(o, k.substring(0, at));
            if (!"size".equals(op)) throw new IllegalArgumentException("unknown operator '" + op + "' in key '" + k + "'");
            if (c instanceof Collection) return Integer.valueOf(((Collection)c).size());
            if (c instanceof Map) return Integer.valueOf(((Map)c).size());
            if (c == null || c == EltanorController.NO_SELECTION) return c;
            throw new IllegalArgumentException("'" + k + "': not a collection: " + c);
        }
        // An empty key (from "a." or "") resolves to the object itself.
        if ("".equals(k)) return o;
        // Maps are checked before getters, so "size" on a Map gives the entry named "size", not
        // size().
        if (o instanceof Map) return ((Map)o).get(k);
        Object g = getter(o.getClass(), k);
        if (g != NONE) return read(o, g);
        // A collection is mapped only when it has no getter for k. So "empty" on a Vector gives
        // isEmpty(), while "name" on a list of people gives a Mapped of their names.
        if (o instanceof Collection) {
            Mapped r = new Mapped();
            for (Iterator i = ((Collection)o).iterator(); i.hasNext(); /* nop */) {
                Object e = i.next();
                // Null and NO_SELECTION elements are kept in place so that positions line up with
                // the source collection.
                r.add(e == null || e == EltanorController.NO_SELECTION ? e : getKey(e, k));
            }
            return r;
        }
        throw new IllegalArgumentException("no key '" + k + "' on " + o.getClass().getName());
    }

    private Object getter (Class c, String k) {
        // The cache key joins the class name and the key. NONE is cached as well, so a miss is
        // looked up only once.
        String id = c.getName() + "#" + k;
        Object g = getters.get(id);
        if (g == null) {
            g = NONE;
            String K = capitalize(k);
            // The lookup order is k(), getK(), isK(), then canK(). The first public, non-void
            // instance method wins, and only after that a public instance field.
            String[] names = {k, "get" + K, "is" + K, "can" + K};
            for (int i = 0; i < names.length && g == NONE; i++) {
                try {
                    Method m = c.getMethod(names[i]);
                    if (m.getReturnType() != Void.TYPE && !Modifier.isStatic(m.getModifiers())) g = accessible(m);
                } catch (NoSuchMethodException e) {
                }
            }
            if (g == NONE) {
                try {
                    Field f = c.getField(k);
                    if (!Modifier.isStatic(f.getModifiers())) g = accessible(f);
                } catch (NoSuchFieldException e) {
                }
            }
            getters.put(id, g);
        }
        return g;
    }

    private static Object read (Object o, Object g) {
        try {
            if (g instanceof Method) return ((Method)g).invoke(o);
            return ((Field)g).get(o);
        } catch (InvocationTargetException ite) {
            // An exception thrown by a getter is rethrown itself, not wrapped.
            throw unwrap(ite);
        } catch (IllegalAccessException iae) {
            throw new IllegalArgumentException(iae.toString());
        }
    }

    private static RuntimeException unwrap (InvocationTargetException ite) {
        Throwable t = ite.getCause();
        if (t instanceof RuntimeException) return (RuntimeException)t;
        // Errors propagate as they are, and checked exceptions are wrapped in a RuntimeException.
        if (t instanceof Error) throw (Error)t;
        return new RuntimeException(t);
    }

    /** A public member of a non-public class (e.g. an anonymous subclass) is reached through a public supertype, or made accessible. */
    private static Method accessible (Method m) {
        // Invoking a public method through a non-public class, such as an anonymous one, fails the
        // access check, so the same method is looked up on a public supertype that declares it.
        if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
            Method p = publicMethod(m.getDeclaringClass(), m.getName(), m.getParameterTypes());
            if (p != null) return p;
            try {
                // A failure here is ignored; a later invoke then throws IllegalAccessException,
                // which callers turn into IllegalArgumentException.
                m.setAccessible(true);
            } catch (RuntimeException e) {
            }
        }
        return m;
    }

    private static Method publicMethod (Class c, String name, Class[] params) {
        if (c == null) return null;
        if (Modifier.isPublic(c.getModifiers())) {
            try {
                return c.getMethod(name, params);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        // The superclass chain is searched first, then each interface in turn, recursively; the
        // first public type that declares the method wins.
        Method m = publicMethod(c.getSuperclass(), name, params);
        Class[] is = c.getInterfaces();
        for (int i = 0; i < is.length && m == null; i++) {
            m = publicMethod(is[i], name, params);
        }
        return m;
    }

    private static Field accessible (Field f) {
        if (!Modifier.isPublic(f.getDeclaringClass().getModifiers())) {
            try {
                f.setAccessible(true);
            } catch (RuntimeException e) {
            }
        }
        return f;
    }

    // -------------------- writing --------------------

    /**
    * Sets the last key of keyPath on the object the rest of the path leads to (on each element
    * when that is a List), then notifies with change 1. Setting a plain value (null,
    * NO_SELECTION, a number, string or boolean) equal to the current one does nothing, which
    * ends the selection / selectedIndex round trips of ArrayController.
    * @throws IllegalArgumentException when the path cannot be set
    */
    public void setKeyValue (Object o, String keyPath, Object value) {
        String[] keys = split(keyPath);
        if (keys.length == 0) throw new IllegalArgumentException("empty key path");
        int dot = keyPath.lastIndexOf('.');
        String k = keys[keys.length - 1];
        // The target is what all but the last key lead to; for "a.b.c" it is the value at "a.b",
        // and k is "c".
        Object target = dot == -1 ? o : getKeyValue(o, keyPath.substring(0, dot));
        if (target == null || target == EltanorController.NO_SELECTION) {
            throw new IllegalArgumentException("cannot set '" + keyPath + "': " + target + " on the way");
        }
        Vector sources = new Vector();
        sources.add(new Object[]{o, keyPath});
        Object old = null;
        // With a List target, such as a multi-selection Mapped, every element is set. No unchanged
        // check is made and old stays null, so the notification is always sent.
        if (target instanceof List) {
            List l = (List)target;
            for (int i = 0, n = l.size(); i < n; i++) {
                Object e = l.get(i);
                setKey(e, k, value);
                // Each element becomes a source, so observers of (element, k) are told too.
                sources.add(new Object[]{e, k});
            }
        } else {
            boolean known = false;
            try {
                old = getKey(target, k);
                known = true;
            } catch (RuntimeException e) {
            }
            // The early return needs a readable old value; when the read fails, the value is
            // always set.
            if (known && unchanged(old, value)) return;
            setKey(target, k, value);
            // Observers of (target, k) are told as well as those of the full path from o.
            if (target != o) sources.add(new Object[]{target, k});
        }
        deliver(sources, 1, old, value);
    }

    /** A plain value (null, NO_SELECTION, number, string, boolean) set again is no change. */
    private static boolean unchanged (Object old, Object value) {
        // Null and NO_SELECTION are compared by identity. Any other type, such as a List, always
        // counts as changed even when equal.
        if (value == null || value == EltanorController.NO_SELECTION) return old == value;
        return (value instanceof Number || value instanceof String || value instanceof Boolean) && value.equals(old);
    }

    private void setKey (Object o, String k, Object value) {
        if (o == null || o == EltanorController.NO_SELECTION) throw new IllegalArgumentException("cannot set '" + k + "' on " + o);
        String name = "set" + capitalize(k);
        Method[] ms = o.getClass().getMethods();
        Method best = null;
        Object bestValue = null;
        // Pass 0 takes a setter whose parameter already accepts the value (null fits any reference
        // type). Pass 1 converts instead; for example "5" fails setWidth(int) in pass 0 and
        // becomes Integer 5 in pass 1.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (int i = 0; i < ms.length && best == null; i++) {
                Method m = ms[i];
                if (m.getParameterCount() != 1 || !m.getName().equals(name) || Modifier.isStatic(m.getModifiers())) continue;
                Class t = m.getParameterTypes()[0];
                if (pass == 0) {
                    if (value == null ? !t.isPrimitive() : box(t).isInstance(value)) {
                        best = m;
                        bestValue = value;
                    }
                } else {
                    Object cv = convert(value, t);
                    if (cv != NONE) {
                        best = m;
                        bestValue = cv;
                    }
                }
            }
        }
        try {
            if (best != null) {
                accessible(best).invoke(o, bestValue);
                return;
            }
            Field f = null;
            try {
                f = o.getClass().getField(k);
            } catch (NoSuchFieldException e) {
            }
            // The fallback is a public, non-final instance field, after conversion to its type.
            if (f != null && !Modifier.isFinal(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                Object cv = convert(value, f.getType());
                if (cv == NONE) throw new IllegalArgumentException("cannot set '" + k + "' of " + o.getClass().getName() + " to " + value);
                accessible(f).set(o, cv);
                return;
            }
        } catch (InvocationTargetException ite) {
            throw unwrap(ite);
        } catch (IllegalAccessException iae) {
            throw new IllegalArgumentException(iae.toString());
        }
        // A Map is written only when no setter or field matched. A null value removes the key from
        // a Hashtable, since Hashtable refuses null values.
        if (o instanceof Map) {
            if (value == null && o instanceof Hashtable) {
                ((Map)o).remove(k);
            } else {
                ((Map)o).put(k, value);
            }
            return;
        }
        throw new IllegalArgumentException("cannot set '" + k + "' of " + o.getClass().getName() + " to " + value);
    }

    private static Class box (Class t) {
        if (!t.isPrimitive()) return t;
        if (t == Integer.TYPE) return Integer.class;
        if (t == Long.TYPE) return Long.class;
        if (t == Double.TYPE) return Double.class;
        if (t == Boolean.TYPE) return Boolean.class;
        if (t == Float.TYPE) return Float.class;
        if (t == Short.TYPE) return Short.class;
        if (t == Byte.TYPE) return Byte.class;
        return Character.class;
    }

    /** The value converted to type t, or NONE. */
    private static Object convert (Object v, Class t) {
        // Null converts only to reference types.
        if (v == null) return t.isPrimitive() ? NONE : null;
        Class b = box(t);
        if (b.isInstance(v)) return v;
        // Only numbers, strings and booleans are converted; anything else that does not already
        // fit the type is refused.
        if (!(v instanceof Number || v instanceof String || v instanceof Boolean)) return NONE;
        String s = v.toString().trim();
        try {
            // Converting to String uses the untrimmed toString().
            if (b == String.class) return v.toString();
            if (b == Boolean.class) {
                // Only "true" or "false" are accepted, trimmed and in any case; "yes" gives NONE.
                if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
                if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
                return NONE;
            }
            if (v instanceof Boolean) return NONE;
            // Strings are parsed as double and then narrowed, so "3.7" gives Integer 3, and "abc"
            // gives NONE. A char target matches no branch and gives NONE.
            Number n = v instanceof Number ? (Number)v : Double.valueOf(s);
            if (b == Integer.class) return Integer.valueOf(n.intValue());
            if (b == Long.class) return Long.valueOf(n.longValue());
            if (b == Double.class) return Double.valueOf(n.doubleValue());
            if (b == Float.class) return Float.valueOf(n.floatValue());
            if (b == Short.class) return Short.valueOf(n.shortValue());
            if (b == Byte.class) return Byte.valueOf(n.byteValue());
        } catch (NumberFormatException e) {
        }
        return NONE;
    }

    // -------------------- observing --------------------

    public void observeKeyValue (Object o, String keyPath, EltanorKeyValueObserver obs) {
        entries.add(new Entry(o, keyPath, obs));
    }

    /**
    * Binds (target, targetPath) to (src, srcPath): on each notification of the source whose
    * change is in changeMask, the source's value is set on the target.
    */
    public void observeKeyValue (Object src, String srcPath, int changeMask, Object target, String targetPath) {
        entries.add(new Entry(src, srcPath, new Binding(src, srcPath, changeMask, target, targetPath)));
    }

    /** Notifying (target, dependsOnKey) or a path under it notifies (target, key) too. */
    public void addKeyDependency (Object target, String key, String dependsOnKey) {
        // The dependency observes the target at dependsOnKey; related() also lets deeper paths
        // such as "dependsOnKey.x" trigger it.
        entries.add(new Entry(target, dependsOnKey, new Dependency(target, key)));
    }

    public void notifyKeyValue (Object o, String keyPath, int change, Object oldValue, Object newValue) {
        Vector sources = new Vector();
        // A null path means the whole object changed.
        sources.add(new Object[]{o, keyPath == null ? "" : keyPath});
        deliver(sources, change, oldValue, newValue);
    }

    /** Tells each observer at most once of the change at any of the sources (Object[]{object, path}). */
    private void deliver (Vector sources, int change, Object oldValue, Object newValue) {
        // The loop works on a snapshot, so observers registered during delivery are not told of
        // this change.
        Object[] es = entries.toArray();
        for (int i = 0; i < es.length; i++) {
            Entry e = (Entry)es[i];
            String told = null;
            // Sources are tried in order and the first match wins, so each entry is told once,
            // with the path found from that source.
            for (int j = 0, n = sources.size(); j < n && told == null; j++) {
                Object[] s = (Object[])sources.get(j);
                told = match(e, s[0], (String)s[1]);
            }
            if (told != null) {
                e.observer.observedKeyValue(e.observed, told, change, oldValue, newValue);
            }
        }
    }

    private static boolean related (String p, String q) {
        // Paths are related when q is empty, equal to p, or either one is a dot-bounded prefix of
        // the other; for example "a.b" and "a" are related, but "ab" and "a" are not.
        return "".equals(q) || p.equals(q) || p.startsWith(q + ".") || q.startsWith(p + ".");
    }

    /** The key path the entry is told of a change at (x, p), or null. */
    private String match (Entry e, Object x, String p) {
        if (e.observed == x) {
            return related(p, e.path) ? p : null;
        }
        // An entry that observes a whole object cannot be reached through another object.
        if (e.keys.length == 0) return null;
        Object v = e.observed;
        StringBuffer r = new StringBuffer();
        try {
            for (int i = 0; i < e.keys.length; i++) {
                if (v == null || v == EltanorController.NO_SELECTION) return null;
                String k = e.keys[i];
                // Only the last key is pre-checked, to avoid calling a getter whose result cannot
                // hold x.
                if (i == e.keys.length - 1 && !mayHold(v, k, x)) return null;
                v = getKey(v, k);
                if (i > 0) r.append('.');
                r.append(k);
                // For example, an entry on (doc, "owner.name") with doc.owner == person hears a
                // change at (person, "name"): r is "owner" and pp is "owner.name".
                if (v == x || v instanceof List && containsIdentical((List)v, x)) {
                    String pp = "".equals(p) ? r.toString() : r + "." + p;
                    if (related(pp, e.path)) return pp;
                }
            }
        } catch (RuntimeException re) {
            // a path that does not resolve now does not lead to x
        }
        return null;
    }

    /** False when the getter of k on v cannot return x nor a List (spares calling it). */
    private boolean mayHold (Object v, String k, Object x) {
        // Keys with '@' give counts, so they are not walked.
        if (k.indexOf('@') != -1) return false;
        if (v instanceof Map || "".equals(k)) return true;
        Object g = getter(v.getClass(), k);
        // A key without a getter may still be a Map entry or a collection mapping, so it is
        // walked.
        if (g == NONE) return true;
        Class t = g instanceof Method ? ((Method)g).getReturnType() : ((Field)g).getType();
        // A primitive return type cannot hold x. The Vector test admits List, Collection and
        // Object return types, which may hold x as an element.
        return !t.isPrimitive() && (t.isInstance(x) || t.isAssignableFrom(Vector.class));
    }

    private static boolean containsIdentical (List l, Object x) {
        for (int i = 0, n = l.size(); i < n; i++) {
            // Elements are compared by identity, not equals.
            if (l.get(i) == x) return true;
        }
        return false;
    }
}
