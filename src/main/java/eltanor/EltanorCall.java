/*
 * Parses a method string once, at construction, into an optional dotted path, a method name and
 * trimmed argument tokens. invoke then works out the target and the value of each token. It picks
 * a public method by name and argument count, converts the values to that method's parameter types
 * and calls it reflectively. The target is the handler itself when there is no path; otherwise it
 * is the result of looking up the path on the handler through the key-value accessor. root is used
 * only to find named components for argument tokens.
 */
package eltanor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A method string "name(arg, ...)" or "path.name(arg, ...)" bound to its root and handler.
 */
final class EltanorCall {
    final String path;
    final String name;
    final String[] args;
    final Object root;
    final Object handler;

    EltanorCall (String method, Object root, Object handler) {
        String m = method.trim();
        // The first '(' and the last ')' bound the argument list, so "save(a, b)" gives head
        // "save" and list "a, b"; a string lacking either, or with ')' before '(', throws.
        int open = m.indexOf('(');
        int close = m.lastIndexOf(')');
        if (open < 0 || close < open) {
            throw new IllegalArgumentException("bad method string: " + method);
        }
        String head = m.substring(0, open).trim();
        // Splits at the last dot, so "model.tree.select(this)" gives path "model.tree" and name
        // "select"; with no dot, dot is -1, name is the whole head and path is null.
        int dot = head.lastIndexOf('.');
        path = dot < 0 ? null : head.substring(0, dot);
        name = head.substring(dot + 1);
        Vector v = new Vector();
        String list = m.substring(open + 1, close).trim();
        if (list.length() > 0) {
            // Splitting on every comma with no quoting means a token can never contain a comma; an
            // empty list gives zero args rather than one empty token.
            String[] parts = list.split(",");
            for (int i = 0; i < parts.length; i++) {
                v.add(parts[i].trim());
            }
        }
        args = (String[]) v.toArray(new String[v.size()]);
        this.root = root;
        this.handler = handler;
    }

    /** Resolves the arguments for component c and calls the method; exceptions of the call are thrown unwrapped. */
    void invoke (Eltanor e, Object c, Hashtable extras) throws Throwable {
        Object target = path == null ? handler : e.getKeyValue().getKeyValue(handler, path);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = argument(e, c, extras, args[i]);
        }
        Method method = find(target.getClass(), values);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name + " with " + args.length + " arguments");
        }
        Class[] types = method.getParameterTypes();
        // Values are converted only after the method is chosen, because the target types come from
        // its signature.
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(values[i], types[i]);
        }
        method.setAccessible(true);
        try {
            method.invoke(target, values);
        } catch (InvocationTargetException ite) {
            // Rethrowing the target exception lets callers see the method's own exception instead
            // of the reflection wrapper.
            throw ite.getTargetException();
        }
    }

    /**
     * Tokens are tried in a fixed order: this, null, true/false, decimal integers, a key in
     * extras, item, and last a component name with an optional attribute after the first dot. So
     * an extras key "item" wins over the item lookup, while "this" cannot be overridden.
     * "tree.selection" finds component tree from root, then its attribute selection.
     */
    private Object argument (Eltanor e, Object c, Hashtable extras, String a) {
        if ("this".equals(a)) {
            return c;
        } else if ("null".equals(a)) {
            return null;
        } else if ("true".equals(a) || "false".equals(a)) {
            return Boolean.valueOf(a);
        } else if (a.matches("-?\\d+")) {
            return Integer.valueOf(a);
        } else if (extras != null && extras.containsKey(a)) {
            return extras.get(a);
        } else if ("item".equals(a)) {
            return e.itemOf(c);
        }
        int dot = a.indexOf('.');
        String comp = dot < 0 ? a : a.substring(0, dot);
        Object o = "this".equals(comp) ? c : e.find(root, comp);
        // An unknown component is reported on stderr and passed as null instead of failing the
        // call.
        if (o == null) {
            System.err.println("eltanor: no component \"" + comp + "\" for " + name + "(...)");
            return null;
        }
        return dot < 0 ? o : e.attribute(o, a.substring(dot + 1));
    }

    /**
     * The first method with the right name and arity is kept as a fallback, and any later one
     * whose parameters accept the values replaces it. The result is therefore the last accepting
     * overload in getMethods order, or the first match when none accepts.
     */
    private Method find (Class cl, Object[] values) {
        Method[] ms = cl.getMethods();
        Method found = null;
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == values.length) {
                if (found == null || accepts(ms[i].getParameterTypes(), values)) {
                    found = ms[i];
                }
            }
        }
        return found;
    }

    private static boolean accepts (Class[] types, Object[] values) {
        for (int i = 0; i < types.length; i++) {
            // Null values and primitive parameters are not checked here; convert handles them
            // after the choice.
            if (values[i] != null && !types[i].isPrimitive() && !types[i].isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-strings become strings via toString, and a string such as " 42" becomes Integer 42 or a
     * Boolean. Null becomes 0 or false for primitive int and boolean, since reflection cannot pass
     * null to a primitive; any other pairing is returned unchanged.
     */
    private static Object convert (Object v, Class t) {
        if (t == String.class && v != null && !(v instanceof String)) {
            return v.toString();
        } else if ((t == int.class || t == Integer.class) && v instanceof String) {
            return Integer.valueOf(((String) v).trim());
        } else if ((t == boolean.class || t == Boolean.class) && v instanceof String) {
            return Boolean.valueOf((String) v);
        } else if (t == int.class && v == null) {
            return Integer.valueOf(0);
        } else if (t == boolean.class && v == null) {
            return Boolean.FALSE;
        }
        return v;
    }
}
