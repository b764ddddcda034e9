package eltanor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
* Manages an array of items & presents a proxy selection for its contents.
* The following bindings are further provided by instances of this class:
*  * content: <i>(inherited from ObjectController)</i>
*  <br>The array from which objects are gathered.
*  * selection: <i>(writable)</i>
*  <br>The object which is the current selection.
*  * isMultiple: <i>(Boolean)</i>
*  <br>Whether or not the array holds more than one item.
*  * canInsert: <i>(Boolean)</i>
*  <br>Whether or not it is permissible to insert objects into the array.
*  * canRemove: <i>(Boolean)</i>
*  <br>Whether or not it is permissible to delete objects from the array.
*  * canAccept: <i>(Boolean)</i>
*  <br>Whether or not it is permissible to confirm this controller's selection.
*  * canMoveUp: <i>(Boolean)</i>
*  <br>Whether or not the selection can be moved up.
*  * canMoveDown: <i>(Boolean)</i>
*  <br>Whether or not the selection can be moved down.
*  * isWithinMaximum: <i>(Boolean observable)</i>
*  <br>Whether the array size is within bounds (see %maximumArraySize).
*  * maximumArraySize: <i>(Integer writable)</i>
*  <br>The upper bound of permissible array size, defaults to Integer.MAX_VALUE.
*  * searchKey: <i>(String writable)</i>
*  <br>A case-insensitive string used to filter the array results.
*  * activeKey: <i>(String writable)</i>
*  <br>A key path indicating the metric for sorting the objects.
*  * sortDirection: <i>(String writable)</i>
*  <br>The direction of sorting: "ascent" or "descent".
*  * arrangedObjects: <i>(observable)</i>
*  <br>The filtered results of this controller (not necessarily a copy).
* <br>Subclasses may define more bindings.
*/
public class ArrayController extends ObjectController {
    /**
    * Returns a copy of the collection "c" where each object has been copied with its clone method.
    * @throws CloneNotSupportedException if an error occurs reflectively getting or invoking the clone method.
    */
    public static List deepCopy (Class cl, Collection c) throws CloneNotSupportedException {
        try {
            // getMethod finds only public methods and Object.clone is protected, so cl must
            // declare a public clone.
            Method m = cl.getMethod("clone", null);
            Vector r = new Vector(c.size());
            for (Iterator i = c.iterator(); i.hasNext(); /* nop */) {
                // Each element must be an instance of cl; otherwise invoke throws
                // IllegalArgumentException, which is not caught here.
                r.add(m.invoke(i.next(), null));
            }
            return r;
        } catch (InvocationTargetException ite) {
        } catch (NoSuchMethodException nsme) {
        } catch (IllegalAccessException iae) {
        }
        // Any caught failure, including an exception thrown by clone itself, surfaces as a
        // CloneNotSupportedException without its cause.
        throw new CloneNotSupportedException();
    }

    /**
     * A Pattern used for the detecting whitespace in supplied searchTerms.
     */
    private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("[ \r\n\t]");
    /**
    * The array whose objects are displayed.
    * <br>Do not access this directly: use contentArray() etc.
    */
    protected List contentArray;
    /**
     * <i>(observable, read only)</i>
    * The filtered results of this controller (not necessarily a copy).
    * @see arrangeObjects(List)
    */
    protected List arrangedObjects;
    /**
    * One or more keys (strings) used to arrange the objects for sub-classes who may have several selection filters.
    */
    protected final Vector filterKeys = new Vector();
    protected Object selection = EltanorController.NO_SELECTION;
    protected int selectedIndex = -1;
    /**
    * The string used as the basis of search token comparison.
    * @see #setSearchKey()
    */
    protected String searchKey;
    /**
     * Case-insensitive whitespace-separated strings gathered from the searchKey used to filter the contents.
     * @see #setSearchKey()
     */
    protected String[] searchTokens;
    /**
    * The key used to retrieve the active sort value of contents.
    * @see arrangeObjects(List)
    */
    protected String activeKey;
    /**
     * The direction of sorting: "descent" sorts descending, any other value ascending.
     * @see arrangeObjects(List)
     */
    protected String sortDirection;
    /**
    * The maximum size to which content can be (permissibly) filtered in arrangeObject(List)
    * @see #arrangedObjects()
    */
    protected int maximumArraySize = Integer.MAX_VALUE;
    /**
     * The whether or not unconstrained array size is within the permissible limit maximumArraySize.
     * <br>Defaults to true.
     * @see #isWithinMaximum()
     */
    protected boolean isWithinMaximum = true;
    public ArrayController (final Eltanor parent) {
        this(parent, new Vector());
    }

    public ArrayController (final Eltanor parent, List pContent) {
        super(parent, pContent);
        tkv.addKeyDependency(this, "isMultiple", "content");
        tkv.addKeyDependency(this, "canRemove", "selection");
        tkv.addKeyDependency(this, "canAccept", "selection");
        tkv.addKeyDependency(this, "canMoveDown", "selectedIndex");
        tkv.addKeyDependency(this, "canMoveUp", "selectedIndex");

        tkv.observeKeyValue(this, "selection", new EltanorKeyValueObserver() {
            public void observedKeyValue (Object pObserved, String pKeyPath, int pChange, Object pOld, Object pNew) {
                final String pKey = activeKey;
                // Replacing the selection itself triggers nothing here; only nested paths below it
                // are handled.
                if (!"selection".equals(pKeyPath)) {
                    //XXX assumes that whenever the selection changes, the arrangedObjects also change
                    if (pKey != null && pKeyPath.regionMatches(10, pKey, 0, pKey.length())) {
                        rearrangeObjects();
                    } else if (selection != EltanorController.NO_SELECTION) {
                        // Any other property change on the selection announces only the one-row
                        // range from selectedIndex to selectedIndex + 1 of arrangedObjects,
                        // without re-sorting.
                        tkv.notifyKeyValue(pObserved, "arrangedObjects", 8, null, new int[]{selectedIndex, selectedIndex + 1});
                    }
                }
            }
        });
        tkv.observeKeyValue(this, "content", new EltanorKeyValueObserver() {
            public void observedKeyValue (Object pObserved, String pKeyPath, int pChange, Object pOld, Object pNew) {
                if (pChange != 1) {
                    rearrangeObjects();
                    if (pKeyPath.startsWith("content.")) {
                        // "content." is 8 characters, so a change to "content.title" is
                        // re-announced as "selection.title" for observers bound through the
                        // selection.
                        final String pKey = ("selection." + pKeyPath.substring(8));
                        tkv.notifyKeyValue(pObserved, pKey, 1, null, tkv.getKeyValue(pObserved, pKey));
                    }
                }
            }
        });
        contentArray = pContent;
        // Gives arrangedObjects a value for non-null content before any caller reads it.
        rearrangeObjects();
    }
    /**
     * [GETTER] The whether or not unconstrained array size is within the permissible limit (maximumArraySize).
     */
    public boolean isWithinMaximum () {
        return isWithinMaximum;
    }
    /**
    * [SETTER] The maximum size to which content can be (permissibly) filtered by this controller.
    * This may not be set to a negative value.
    * @see #isWithinMaximum
    */
    public void setMaximumArraySize (int pMax) {
        if (pMax < 0) throw new IllegalArgumentException("negative maximumArraySize: " + pMax);
        maximumArraySize = pMax;
        rearrangeObjects();
    }
    /**
    * [GETTER] The maximum size to which content can be (permissibly) filtered by this controller, defaults to Integer.MAX_VALUE.
    * @see #isWithinMaximum()
    */
    public int maximumArraySize () {
        return maximumArraySize;
    }
    /**
    * [SETTER] The string used as the basis of search token comparison.
    * This string is split at whitespace and lower-cased to set searchTokens[].
    * @see #filterObjects(List)
    */
    public void setSearchKey (String pSK) {
        searchKey = pSK;
        if (pSK != null) {
            // Splits at single whitespace characters, so consecutive whitespace yields empty
            // tokens. Tokens are lowercased to match the lowercased values gathered in
            // filterObjects.
            searchTokens = WHITE_SPACE_PATTERN.split(pSK);
            for (int i = 0; i < searchTokens.length; i++) {
                searchTokens[i] = searchTokens[i].toLowerCase();
            }
        } else {
            searchTokens = null;
        }
        rearrangeObjects();
    }
    /**
    * [GETTER] The string used as the basis of search token comparison.
    * @see #filterObjects(List)
    */
    public String searchKey () {
        return searchKey;
    }
    /**
    * [GETTER] Filter keys used to retrieve strings from nested objects used in search comparison.
    * @see #filterObjects(List)
    * @see #addFilterKey(String)
    */
    public Vector getFilterKeys () {
        return filterKeys;
    }
    /**
    * [SETTER] Adds a filter key for use in the token search.
    * @see #setSearchKey()
    */
    public void addFilterKey (String pKey) {
        filterKeys.add(pKey);
        rearrangeObjects();
    }
    /**
    * [SETTER] Adds the keys to be used when searching (see also %addFilterKey()).
    * @see #addFilterKey()
    */
    public void addFilterKeys (String[] pKeys) {
        if (pKeys != null) {
            for (int i = 0; i < pKeys.length; i++) {
                filterKeys.add(pKeys[i]);
            }
            rearrangeObjects();
        }
    }
    /**
    * [SETTER] The sorting used to arrange the objects of this controller.
    * Strings (case-insensitive) and objects comparable with natural ordering are currently supported.
    * Used in the default implementation of arrangeObjects
    */
    public void setActiveKey (String pKey) {
        activeKey = pKey;
        rearrangeObjects();
    }
    /**
    * [GETTER] The sorting used to arrange the objects of this controller.
    * Strings (case-insensitive) and objects comparable with natural ordering are currently supported.
    */
    public String activeKey () {
        return activeKey;
    }
    /**
    * [SETTER] The direction used when arranging the objects: "descent" sorts descending, any other value ascending.
    * Strings (case-insensitive) and objects comparable with natural ordering are currently supported.
    */
    public void setSortDirection (String pSD) {
        sortDirection = pSD;
        rearrangeObjects();
    }
    /**
    * [GETTER] The direction used when arranging the objects.
    * Strings (case-insensitive) and objects comparable with natural ordering are currently supported.
    */
    public String sortDirection () {
        return sortDirection;
    }
    /**
    * [SETTER] The selection for this controller.
    */
    public void setSelection (Object pSelection) {
        selection = pSelection;
        // The index is looked up only when it does not already point at this same object
        // (identity).
        if (arrangedObjects != null && (selectedIndex == -1 || arrangedObjects.get(selectedIndex) != pSelection)) {
            if (pSelection == null) {
                new Throwable().printStackTrace();
            }
            tkv.setKeyValue(this, "selectedIndex", arrangedObjects.indexOf(pSelection));
        }
    }
    /**
    * [SETTER] The selectedIndex for this controller.
    */
    public void setSelectedIndex (int pIndex) {
        Object pSelection = EltanorController.NO_SELECTION;
        if (pIndex < -1 || pIndex >= arrangedObjects.size()) throw new IllegalArgumentException("index '" + pIndex + "', out of range: " + -1 + " - " + arrangedObjects.size());
        if (pIndex != -1 && arrangedObjects != null) {
            pSelection = arrangedObjects.get(pIndex);
        }
        selectedIndex = pIndex;
        tkv.setKeyValue(this, "selection", pSelection);
    }
    /**
    * [GETTER] The selection for this controller.
    */
    public Object selection () {
        return selection;
    }
    /**
    * [GETTER] The selectedIndex for this controller.
    */
    public int selectedIndex () {
        return selectedIndex;
    }
    /**
    * [SETTER] The content for this controller.
    * NO_SELECTION is treated as null.
    * If this receiver's value is not a List, an IllegalArgumentException is thrown.
    * @throws java.lang.IllegalArgumentException the content is neither null nor a List
    * @see eltanor.ObjectController#setContent(java.lang.Object)
    */
    public void setContent (Object pContent) {
        // NO_SELECTION content is stored as null.
        if (pContent == EltanorController.NO_SELECTION) pContent = null;
        if (pContent != null && !(pContent instanceof List)) {
            throw new IllegalArgumentException("content is not a list: " + pContent + " " + pContent.getClass());
        }
        super.setContent(pContent);
        contentArray = (List)pContent;
        // The selection is cleared before arranging, so the old selected object is not looked up
        // in the new list.
        tkv.setKeyValue(this, "selection", EltanorController.NO_SELECTION);
        tkv.setKeyValue(this, "arrangedObjects", arrangeObjects(contentArray));
        if (pContent != null && arrangedObjects.size() > 0 && selectsNewContent()) {
            // Relies on arrangedObjects having been reassigned just above; selects the first
            // arranged object only when selectsNewContent allows it.
            tkv.setKeyValue(this, "selection", arrangedObjects.get(0));
        }
    }
    /**
    * [BINDER]
    * @see eltanor.ObjectController#bindContentTo(java.lang.Object, java.lang.String)
    */
    public void bindContentTo (final Object pTo, final String pKeyPath) {
        tkv.observeKeyValue(pTo, pKeyPath, new EltanorKeyValueObserver() {
            public void observedKeyValue (Object pObserved, String pChangedPath, int pChange, Object pOld, Object pNew) {
                Object pFinalValue = null;
                try {
                    // A key path that cannot be resolved on the observed object yields null
                    // content instead of an exception.
                    pFinalValue = tkv.getKeyValue(pObserved, pKeyPath);
                    if (pFinalValue == EltanorController.NO_SELECTION) pFinalValue = null;
                } catch (IllegalArgumentException iae) {
                }
                tkv.setKeyValue(ArrayController.this, "content", pFinalValue);
            }
        });
    }
    /**
    * [SETTER] The arranged objects of this controller.
    */
    public void setArrangedObjects (List pAO) {
        arrangedObjects = pAO;
    }
    public List arrangedObjects () {
        return arrangedObjects;
    }
    public List contentArray () {
        return contentArray;
    }
    /**
    * By default, returns arrangedObjects containing the objects in the array that do contain supplied searchTokens in their filterKeys.
    * Subclasses may override this to filter generically.
    * @see #arrangeObjects(List)
    */
    protected List filterObjects (List pOO) {
        // A null or empty search key skips filtering and returns the passed list itself.
        if (searchKey != null && !"".equals(searchKey)) {
            StringBuffer sb = new StringBuffer();
            Vector vi = new Vector();
            for (int j, in, i = 0, n = pOO.size(); i < n; i++) {
                Object o = pOO.get(i);
                boolean foundValue = false;
                Object p = null;
                for (j = 0, in = filterKeys.size(); j < in && !foundValue; j++) {
                    String sp = (String)filterKeys.get(j);
                    p = null;
                    try {
                        p = tkv.getKeyValue(o, sp);
                        if (p != null) {
                            // Each value is prefixed with a space so text from two keys does not
                            // run together into a false match. Keys that fail to resolve on an
                            // object are skipped.
                            sb.append(' ');
                            sb.append(p.toString().toLowerCase());
                        }
                    } catch (IllegalArgumentException iae) {
                    }
                }
                boolean isFound = true;
                // Every token must occur somewhere in the gathered text as a plain substring. An
                // empty token, as in "red  car" split into "red", "" and "car", matches any
                // object. With no filter keys the text is empty, so only empty tokens match.
                for (j = 0, in = searchTokens.length; j < in && isFound; j++) {
                    isFound = (sb.indexOf(searchTokens[j]) != -1);
                }
                if (isFound) {
                    vi.add(o);
                }
                // The buffer is reused for every object, so it is cleared before the next one.
                sb.setLength(0);
            }
            pOO = vi;
        }
        return pOO;
    }
    /**
    * By default, a vector including the results of sorting the objects from the passed array using Collections.sort().
    * @see #rearrangeObjects()
    */
    protected List arrangeObjects (List pOO) {
        final boolean oldIWM = isWithinMaximum;
        List newAO = null;
        if (pOO != null) {
            // Sorts a copy, leaving the order of the passed list untouched.
            List newCont = new Vector();
            newCont.addAll(pOO);
            Comparator c = new Comparator() {
                public int compare(Object o1, Object o2) {
                    Object v1 = o1;
                    Object v2 = o2;
                    String pKey = activeKey;
                    if (pKey != null) {
                        v1 = tkv.getKeyValue(o1, pKey);
                        v2 = tkv.getKeyValue(o2, pKey);
                    }
                    int result = 0;
                    // A null value sorts after every other value in either direction. Otherwise
                    // the left value decides the comparison type; strings compare
                    // case-insensitively.
                    if (v1 == null || v2 == null) {
                        result = v1 == v2 ? 0 : (v1 == null ? 1 : -1);
                    } else if (v1 instanceof String) {
                        if ("descent".equals(sortDirection)) {
                            result = ((String)v2).compareToIgnoreCase((String)v1);
                        } else {
                            result = ((String)v1).compareToIgnoreCase((String)v2);
                        }
                    } else if (v1 instanceof Comparable) {
                        if ("descent".equals(sortDirection)) {
                            result = ((Comparable)v2).compareTo(v1);
                        } else {
                            result = ((Comparable)v1).compareTo((Comparable)v2);
                        }
                    }
                    // A non-Comparable value on the left compares equal to everything.
                    return result;
                }
                public boolean equals(Object o) {
                    return false;
                }
            };
            // Collections.sort is stable, so objects that compare equal keep their content order.
            Collections.sort(newCont, c);
            // Sorting runs before filtering and the filter keeps the order, so the result is a
            // sorted subset of the copy.
            newAO = filterObjects(newCont);
            // Strictly less than: a filtered size equal to the maximum already counts as over it.
            // With a maximum of 3, three matching objects give TOO_MANY; a maximum of 0 gives
            // TOO_MANY for any non-null content.
            isWithinMaximum = (newAO.size() < maximumArraySize);
        } else {
            isWithinMaximum = true;
        }
        // Observers hear isWithinMaximum only when it flips, before the new arrangement is
        // returned.
        if (oldIWM != isWithinMaximum) tkv.notifyKeyValue(this, "isWithinMaximum", 1, oldIWM, isWithinMaximum);
        if (!isWithinMaximum) {
            newAO = EltanorController.TOO_MANY;
        }
        return newAO;
    }
    /**
    * Re-arranges the content and notifies observers of the changed range of arrangedObjects.
    */
    public void rearrangeObjects () {
        // Null content leaves arrangedObjects and the selection as they were.
        if (contentArray != null) {
            int from = 0;
            if (arrangedObjects != null) {
                from = arrangedObjects.size();
            }
            arrangedObjects = arrangeObjects(contentArray);
            int end = arrangedObjects.size();
            // The overlap of old and new sizes is reported as changed and the rest with a code
            // that differs for shrinking and growing. Going from 5 to 3 reports [0, 3), then [3,
            // 5) with code 4; going from 3 to 5 reports [0, 3), then [3, 5) with code 2.
            final int size = Math.min(from, end);
            if (size > 0) {
                tkv.notifyKeyValue(this, "arrangedObjects", 8, null, new int[]{0, size});
            }
            if (end != from) {
                // When the old or new size is 0 there is no overlap, so the whole new list is
                // announced instead of a range.
                if (size == 0) {
                    tkv.notifyKeyValue(this, "arrangedObjects", 1, null, arrangedObjects);
                } else {
                    final int change = from > end ? 4 : 2;
                    tkv.notifyKeyValue(this, "arrangedObjects", change, null, new int[]{size, Math.max(from, end)});
                }
            }
            // Sorting or filtering can move or drop the selected object, so its index is looked up
            // again; it is -1 once the object is no longer arranged.
            tkv.setKeyValue(this, "selectedIndex", arrangedObjects.indexOf(selection));
        }
    }
    private void notifyContentSize () {
        tkv.notifyKeyValue(this, "content@size", 1, null, new Integer(contentArray.size()));
    }
    public void addObject (Object pObject) {
        if (contentArray != null) {
            contentArray.add(pObject);
            notifyContentSize();
            rearrangeObjects();
            // Selection happens after rearranging, so the new object is already in arrangedObjects
            // and its index can be found unless the filter hides it.
            if (selectsInsertedObjects()) {
                tkv.setKeyValue(this, "selection", pObject);
            }
        }
    }
    public void addObjects (Object[] pO) {
        for (int i = 0; i < pO.length; i++) {
            contentArray.add(pO[i]);
        }
        notifyContentSize();
        rearrangeObjects();
    }
    public void removeObject (Object pObject) {
        int si = -1;
        if (pObject == selection) {
            // The position is saved before the selection is cleared.
            si = selectedIndex;
            tkv.setKeyValue(this, "selection", EltanorController.NO_SELECTION);
        }
        contentArray.remove(pObject);
        notifyContentSize();
        rearrangeObjects();
        if (si != -1 && arrangedObjects.size() > 0) {
            // The same position is selected again, clamped to the last row: removing row 4 of 5
            // leaves 4 objects and selects row 3.
            tkv.setKeyValue(this, "selectedIndex", Math.min(arrangedObjects.size() - 1, si));
        }
    }
    public void removeObjects (Object[] pO) {
        for (int i = 0; i < pO.length; i++) {
            contentArray.remove(pO[i]);
        }
        notifyContentSize();
        rearrangeObjects();
    }
    public void remove (Object pObject) {
        removeObject(selection);
    }
    public void moveSelection (Object pSender, int pDistance) {
        // The indices are those of arrangedObjects, so the two objects are looked up in the content.
        Collections.swap(contentArray, contentArray.indexOf(arrangedObjects.get(selectedIndex)), contentArray.indexOf(arrangedObjects.get(selectedIndex + pDistance)));//move array items
        rearrangeObjects();//also fires array
    }
    /**
    * Returns false: setting the "content" does not select its first object.
    */
    public boolean selectsNewContent () {
        return false;
    }
    /**
    * Returns true: an object added with addObject becomes the selection.
    */
    public boolean selectsInsertedObjects () {
        return true;
    }
    /**
    * Always enabled in this class
    */
    public boolean canInsert () {
        return true;
    }
    public boolean isMultiple () {
        boolean result = false;
        if (contentArray != null && contentArray.size() > 1) result = true;
        return result;
    }
    public boolean canRemove () {
        return selection != EltanorController.NO_SELECTION;
    }
    public boolean canAccept () {
        return selection != EltanorController.NO_SELECTION;
    }
    public boolean canMoveUp () {
        return (selectedIndex >= 1);
    }
    public boolean canMoveDown () {
        boolean result = false;
        if (arrangedObjects != null) {
            result = (selectedIndex < arrangedObjects.size() - 1);
        }
        return result;
    }
    public String toString () {
        return "ArrayController[" +
            super.toString() +
            "; arrangedObjects=" + arrangedObjects +
            "; filterKeys=" + filterKeys +
            "; selection=" + selection +
            "; selectedIndex=" + selectedIndex +
            "; searchKey=" + searchKey +
            "; searchTokens=" + searchTokens +
            "; activeKey=" + activeKey +
            "; sortDirection=" + sortDirection +
            "]";
    }
}
