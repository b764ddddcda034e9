/*
 * Tests three list controllers over plain Item objects with a fresh Eltanor toolkit. An
 * ArrayController over five items is sorted, filtered, reordered, trimmed and capped. An
 * AutoFillController completes typed text, and an IntersectArrayController shows what several
 * objects share. The selection is set through the toolkit's key-value layer under "selectedIndex"
 * and read back through the controllers' own methods.
 */
package eltanor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class ArrayControllerTest {
    /**
     * Reached by the key paths "name", "size" and "desires". The no-argument constructor lets a
     * controller create one once its object class is Item.
     */
    public static class Item {
        public String name;
        public int size;
        public List desires = new Vector();
        public Item () { }
        public Item (String pName, int pSize) { name = pName; size = pSize; }
        public String toString () { return name; }
    }

    private final Eltanor eltanor = new Eltanor();

    private static List names (List l) {
        Vector r = new Vector();
        for (int i = 0; i < l.size(); i++) r.add(((Item)l.get(i)).name);
        return r;
    }

    private ArrayController controller () {
        return new ArrayController(eltanor, new Vector(Arrays.asList(
            new Item("Red car", 3), new Item("blue car", 1), new Item("red bike", 2), new Item("Green", 5), new Item("apple", 4))));
    }

    @Test
    public void filtersAndSorts () {
        ArrayController ac = controller();
        ac.setActiveKey("name");
        assertEquals(Arrays.asList("apple", "blue car", "Green", "red bike", "Red car"), names(ac.arrangedObjects()));
        ac.addFilterKey("name");
        // The search ignores case, so "RED" keeps Red car and red bike. Sorting by size descending
        // then puts Red car (3) before red bike (2).
        ac.setSearchKey("RED");
        ac.setActiveKey("size");
        ac.setSortDirection("descent");
        assertEquals(Arrays.asList("Red car", "red bike"), names(ac.arrangedObjects()));
        // Moving the selection moves it among the arranged objects.
        ac.setActiveKey(null);
        // With no active key the order is left as it is. Moving index 1 (red bike) by -1 puts it
        // first, and the selected index follows it to 0.
        eltanor.getKeyValue().setKeyValue(ac, "selectedIndex", 1);
        ac.moveSelection(null, -1);
        assertEquals(Arrays.asList("red bike", "Red car"), names(ac.arrangedObjects()));
        assertEquals(0, ac.selectedIndex());
        // An object without a value sorts last, either way.
        ac = new ArrayController(eltanor, new Vector(Arrays.asList(new Item(null, 0), new Item("b", 1), new Item("A", 2))));
        ac.setActiveKey("name");
        assertEquals(Arrays.asList("A", "b", null), names(ac.arrangedObjects()));
        ac.setSortDirection("descent");
        assertEquals(Arrays.asList("b", "A", null), names(ac.arrangedObjects()));
    }

    @Test
    public void selectsTheSameRowAfterRemoval () {
        ArrayController ac = controller();
        ac.setActiveKey("size");
        // In size order (blue car 1, red bike 2, Red car 3, apple 4, Green 5), index 4 is Green.
        // Removing the selection keeps index 3, which now holds apple. Removing blue car, ahead of
        // apple, then shifts apple and its selection to index 2.
        eltanor.getKeyValue().setKeyValue(ac, "selectedIndex", 4);
        assertEquals("Green", ((Item)ac.selection()).name);
        ac.remove(null);
        assertEquals(3, ac.selectedIndex());
        assertEquals("apple", ((Item)ac.selection()).name);
        ac.removeObject(ac.arrangedObjects().get(0));   // not the selection
        assertEquals("apple", ((Item)ac.selection()).name);
        assertEquals(2, ac.selectedIndex());
        // Only three arranged objects remain, so 3 is one past the end.
        try {
            ac.setSelectedIndex(3);
            fail("index beyond the arranged objects");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tooManyObjects () {
        ArrayController ac = controller();
        final Vector heard = new Vector();
        eltanor.getKeyValue().observeKeyValue(ac, "isWithinMaximum", new EltanorKeyValueObserver() {
            public void observedKeyValue (Object o, String p, int c, Object old, Object nw) { heard.add(nw); }
        });
        // A maximum of 5 with exactly five objects already counts as too many. Filtering by "car"
        // leaves two, so the observer hears false and then true.
        ac.setMaximumArraySize(5);
        assertSame(EltanorController.TOO_MANY, ac.arrangedObjects());
        assertFalse(ac.isWithinMaximum());
        ac.addFilterKey("name");
        ac.setSearchKey("car");
        assertEquals(2, ac.arrangedObjects().size());
        assertEquals(Arrays.asList(Boolean.FALSE, Boolean.TRUE), heard);
    }

    @Test
    public void autoFillCompletesText () {
        AutoFillController afc = new AutoFillController(eltanor, new Vector(Arrays.asList("ncSCADA-IED", "FEDORA", "ncSCADA-RAP")));
        Object field = eltanor.create("textfield");
        // Two entries start with "ncS"; the first in list order fills the field and becomes the
        // selection. Text that matches no entry clears the selection.
        afc.insertText(field, "ncS", 3);
        assertEquals("ncSCADA-IED", eltanor.getString(field, "text"));
        assertEquals("ncSCADA-IED", afc.selection());
        afc.insertText(field, "x", 1);
        assertSame(EltanorController.NO_SELECTION, afc.selection());
    }

    @Test
    public void intersectsAndInsertsIntoEveryObject () {
        Item a = new Item("a", 1), b = new Item("b", 2), x = new Item("x", 0), y = new Item("y", 0), z = new Item("z", 0);
        a.desires.addAll(Arrays.asList(x, y, z));
        b.desires.addAll(Arrays.asList(z, x));
        IntersectArrayController dc = new IntersectArrayController(eltanor, "desires");
        EltanorKeyValue kv = eltanor.getKeyValue();
        // Content is the desires both super objects share, in the first object's order: x and z,
        // not y. Insert creates an Item and adds it to both lists, remove takes it out of both,
        // and null super content gives null content.
        kv.setKeyValue(dc, "superContent", Arrays.asList(a, b));
        assertEquals(Arrays.asList(x, z), dc.content());
        dc.setObjectClass(Item.class);
        dc.insert(null);
        Object inserted = dc.selection();
        assertTrue(inserted instanceof Item);
        assertTrue(a.desires.contains(inserted) && b.desires.contains(inserted));
        dc.remove(null);
        assertFalse(a.desires.contains(inserted) || b.desires.contains(inserted));
        kv.setKeyValue(dc, "superContent", null);
        assertNull(dc.content());
    }
}
