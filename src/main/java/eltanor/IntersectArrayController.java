package eltanor;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Arranges the objects found under one key (a collection) of every object of its superContent
 * that are common (equals) to all of them. Objects added or removed here are added to or removed
 * from the collection of each of those objects.
 */
public class IntersectArrayController extends ArrayController {
    protected final String key;
    protected List superContent;

    public IntersectArrayController (final Eltanor parent, String pKey) {
        super(parent, null);
        key = pKey;
    }
    /**
    * [SETTER] The objects whose collections under key are intersected; null gives null content.
    */
    public void setSuperContent (List pSuper) {
        superContent = pSuper;
        Vector common = null;
        if (pSuper != null) {
            common = new Vector();
            for (int i = 0, n = pSuper.size(); i < n; i++) {
                Collection c = collection(pSuper.get(i));
                if (i == 0) {
                    if (c != null) common.addAll(c);
                } else if (c == null) {
                    common.clear();
                } else {
                    common.retainAll(c);
                }
            }
        }
        tkv.setKeyValue(this, "content", common);
    }
    public List superContent () {
        return superContent;
    }
    private Collection collection (Object pObject) {
        Object c = tkv.getKeyValue(pObject, key);
        return c instanceof Collection ? (Collection)c : null;
    }
    public void addObject (Object pObject) {
        if (superContent != null) {
            for (int i = 0, n = superContent.size(); i < n; i++) {
                Collection c = collection(superContent.get(i));
                if (c != null) c.add(pObject);
            }
        }
        super.addObject(pObject);
    }
    public void removeObject (Object pObject) {
        if (superContent != null) {
            for (int i = 0, n = superContent.size(); i < n; i++) {
                Collection c = collection(superContent.get(i));
                if (c != null) c.remove(pObject);
            }
        }
        super.removeObject(pObject);
    }
    public String toString () {
        return "IntersectArrayController[" +
            super.toString() +
            "; key=" + key +
            "; superContent=" + superContent +
            "]";
    }
}
