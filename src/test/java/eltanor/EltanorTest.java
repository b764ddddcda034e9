/*
 * Tests the Eltanor toolkit end to end: layouts that call into a Handler, two-way bindings between
 * widgets and key paths, wiring, moving and selecting on a canvas, text completion on the event
 * thread, and dialog stacking. The toolkit is subclassed so that every exception passed to
 * handleException is kept in thrown, which lets a test assert on a handler's failure. Handler both
 * receives the layout callbacks, recording them in calls, and carries the values the bindings read
 * and write.
 */
package eltanor;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EltanorTest {
    /** Handler of the test layouts; records the calls it gets. */
    public static class Handler {
        /**
         * Accepts numbers from 0 up; empty text becomes -1, and -1 shows as empty text.
         */
        public static final NumberFormatter NUMBER = new NumberFormatter().setMinimum(0).setEmpty(Long.valueOf(-1));
        public Object site;
        /**
         * Starts at -1, which the bound text field shows as no text.
         */
        public Long value = Long.valueOf(-1);
        public Vector rows = new Vector();
        /**
         * Stays NO_SELECTION until a row of a bound table is picked.
         */
        public Object picked = EltanorController.NO_SELECTION;
        public Handler helper;
        public Vector calls = new Vector();

        public void opened (Object c) {
            calls.add("opened " + c);
        }
        public void ok (Object dialog, String text, int n) {
            calls.add(new Object[] {dialog, text, Integer.valueOf(n)});
        }
        public void fail (Object c) {
            throw new IllegalStateException("refused");
        }
        public void delete (Object c) {
            calls.add(c);
        }
        public void gotConnect (Object from, Object to) {
            calls.add(new Object[] {from, to});
        }
    }

    private final Vector thrown = new Vector();
    private final Eltanor eltanor = new Eltanor() {
        protected void handleException (Throwable t) {
            thrown.add(t);
        }
    };

    @Test
    public void layoutCallsHandlerMethods () throws Exception {
        Handler h = new Handler();
        h.helper = new Handler();
        Object dialog = eltanor.parse("form.xml", h);
        // Parsing leaves exactly one recorded call, which fixes the later indexes: the OK click is
        // call 1 and the popup delete is call 2.
        assertEquals("init runs once after parsing", 1, h.calls.size());
        assertSame("a named component reaches the handler's field", eltanor.find(dialog, "site"), h.site);
        ((JTextField) h.site).setText("12");
        ((AbstractButton) eltanor.find(dialog, "ok")).doClick();
        Object[] call = (Object[]) h.calls.get(1);
        assertSame(dialog, call[0]);
        assertEquals("12", call[1]);
        assertEquals(Integer.valueOf(2), call[2]);

        ((AbstractButton) eltanor.find(dialog, "fail")).doClick();
        // fail throws instead of recording anything. doClick still returns normally, and the
        // exception ends up in thrown through handleException.
        assertEquals("refused", ((Throwable) thrown.get(0)).getMessage());

        // a popup menu item's "item" and parent are the component the popup belongs to
        Object owner = eltanor.create("togglebutton");
        // Adding the parsed popup menu to the toggle button makes the button its owner, so find
        // reaches the menu item from the button.
        eltanor.add(owner, eltanor.parse("menu.xml", h));
        Object item = eltanor.find(owner, "delete");
        assertSame(owner, eltanor.getParent(item));
        ((AbstractButton) item).doClick();
        assertSame(owner, h.calls.get(2));
    }

    @Test
    public void bindingsFollowAndWriteBack () throws Exception {
        Handler h = new Handler();
        Object dialog = eltanor.parse("form.xml", h);
        JTextField site = (JTextField) h.site;
        assertEquals("the empty value shows as no text", "", site.getText());
        // Setting the key value updates the field, and posting an action writes the parsed text
        // back. "-3" is below the minimum of 0, so the value stays 7 and the field is reset to
        // show 7.
        eltanor.getKeyValue().setKeyValue(h, "value", Long.valueOf(42));
        assertEquals("42", site.getText());
        site.setText("7");
        site.postActionEvent();
        assertEquals(Long.valueOf(7), h.value);
        site.setText("-3");
        site.postActionEvent();
        assertEquals("a refused value is not written", Long.valueOf(7), h.value);
        assertEquals("and the shown value comes back", "7", site.getText());

        Hashtable a = new Hashtable();
        a.put("name", "alpha");
        Hashtable b = new Hashtable();
        b.put("name", "beta");
        Vector rows = new Vector();
        rows.add(a);
        rows.add(b);
        // Each Hashtable becomes a table row whose "name" cell reads from it. Selecting row 1
        // writes b to picked, and setting picked to a selects row 0.
        eltanor.getKeyValue().setKeyValue(h, "rows", rows);
        JTable list = (JTable) eltanor.find(dialog, "list");
        assertEquals(2, list.getRowCount());
        assertEquals("beta", eltanor.getString(eltanor.find(eltanor.getItems(list)[1], "name"), "text"));
        list.setRowSelectionInterval(1, 1);
        assertSame(b, h.picked);
        eltanor.getKeyValue().setKeyValue(h, "picked", a);
        assertEquals(0, list.getSelectedRow());
    }

    @Test
    public void canvasWiresMovesAndSelects () throws Exception {
        Handler h = new Handler();
        EltanorCanvas canvas = (EltanorCanvas) eltanor.create("canvas");
        // Three nodes 200 pixels apart at y 10. Each reacts within 20 pixels and reports a
        // finished wire through gotConnect on the handler.
        Object[] e = new Object[3];
        for (int i = 0; i < e.length; i++) {
            e[i] = eltanor.create("togglebutton");
            eltanor.setString(e[i], "text", "node" + i);
            eltanor.setInteger(e[i], "x", 10 + 200 * i);
            eltanor.setInteger(e[i], "y", 10);
            eltanor.setInteger(e[i], "proximity", 20);
            eltanor.setMethod(e[i], "connect", "gotConnect(connector, connectee)", e[i], h);
            eltanor.add(canvas, e[i]);
        }
        eltanor.setDelegate(e[0], "dragsrc", new EltanorDragSourceBase());
        java.awt.Rectangle r0 = eltanor.getRectangle(e[0], "bounds");
        java.awt.Rectangle r1 = eltanor.getRectangle(e[1], "bounds");

        // a press just outside node0 starts a wire; released on node1 it connects them
        Point near = new Point(r0.x + r0.width + 5, r0.y + 5);
        // The point 5 pixels past node0's right edge is within its 20-pixel proximity without
        // being on the node.
        canvas.pressed(near);
        canvas.dragged(new Point(r1.x + 3, r1.y + 3));
        canvas.released(new Point(r1.x + 3, r1.y + 3), false);
        Object[] call = (Object[]) h.calls.get(0);
        assertSame(e[0], call[0]);
        assertSame(e[1], call[1]);
        canvas.pressed(near);
        canvas.released(new Point(r1.x + r1.width + 100, 300), false);
        assertEquals("a wire dropped on no element connects nothing", 1, h.calls.size());

        // node0 moves with its drag source; node1 has none and stays
        canvas.pressed(new Point(r0.x + 2, r0.y + 2));
        // A drag of 50 pixels down moves node0 by exactly 50. node1 has no drag source, so its
        // bounds stay equal to r1.
        canvas.dragged(new Point(r0.x + 2, r0.y + 52));
        canvas.released(new Point(r0.x + 2, r0.y + 52), false);
        assertEquals(r0.y + 50, eltanor.getRectangle(e[0], "bounds").y);
        canvas.pressed(new Point(r1.x + 2, r1.y + 2));
        canvas.dragged(new Point(r1.x + 2, r1.y + 52));
        canvas.released(new Point(r1.x + 2, r1.y + 52), false);
        assertEquals(r1, eltanor.getRectangle(e[1], "bounds"));

        // A plain click selects node1 alone. The extended clicks then add node2, add node0 and
        // remove node0 again. The final plain click leaves node0 as the only selected node.
        canvas.click((javax.swing.JComponent) e[1], false);
        canvas.click((javax.swing.JComponent) e[2], true);
        canvas.click((javax.swing.JComponent) e[0], true);
        canvas.click((javax.swing.JComponent) e[0], true);
        assertFalse(eltanor.getBoolean(e[0], "selected"));
        assertTrue(eltanor.getBoolean(e[1], "selected"));
        assertTrue(eltanor.getBoolean(e[2], "selected"));
        canvas.click((javax.swing.JComponent) e[0], false);
        assertTrue(eltanor.getBoolean(e[0], "selected"));
        assertFalse(eltanor.getBoolean(e[1], "selected") || eltanor.getBoolean(e[2], "selected"));
    }

    @Test
    public void multiSelectionTextShowsTheCommonValue () throws Exception {
        Handler h = new Handler();
        Hashtable a = new Hashtable();
        a.put("OS", "FBSD-STD");
        Hashtable b = new Hashtable();
        b.put("OS", "ncSCADA-RAP");
        h.rows.add(a);
        h.rows.add(b);
        JTextField field = (JTextField) eltanor.create("textfield");
        // The "@rows.OS" path spans every row. Differing values show blank, equal values show that
        // value, and entered text is written to every row.
        eltanor.bindAttribute(field, "text", "@rows.OS", h);
        assertEquals("differing values show blank", "", field.getText());
        eltanor.getKeyValue().setKeyValue(b, "OS", "FBSD-STD");
        assertEquals("FBSD-STD", field.getText());
        field.setText("RHL-STD");
        field.postActionEvent();
        assertEquals(Arrays.asList("RHL-STD", "RHL-STD"), Arrays.asList(a.get("OS"), b.get("OS")));
    }

    @Test
    public void completionSelectsTheTailAfterTheCaret () throws Exception {
        AutoFillController afc = new AutoFillController(eltanor, new Vector(Arrays.asList("pc3000", "pc850")));
        final JTextField field = (JTextField) eltanor.create("textfield");
        // The insert method receives the field, its current text and the start of the insert.
        eltanor.setMethod(field, "insert", "insertText(this, this.text, this.start)", field, afc);
        // typed on the event thread: the completion runs after the document change
        SwingUtilities.invokeAndWait(() -> field.replaceSelection("p"));
        // The empty task runs after anything the typed insert posted to the event queue, so the
        // completion is finished before the field is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("pc3000", field.getText());
        assertEquals("c3000", field.getSelectedText());
        assertEquals(1, field.getCaretPosition());
        // Typing c replaces the selected tail, giving pc, which completes to pc3000 with 3000
        // selected. Typing 8 then replaces 3000, giving pc8, which only pc850 matches, so 50 is
        // left selected.
        SwingUtilities.invokeAndWait(() -> field.replaceSelection("c"));
        SwingUtilities.invokeAndWait(() -> field.replaceSelection("8"));
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("pc850", field.getText());
        assertEquals("50", field.getSelectedText());
    }

    @Test
    public void aDialogOpenedByInitStaysInFront () throws Exception {
        final Object progress = eltanor.create("dialog");
        // opened adds the progress dialog before the form dialog itself is added. The assertion
        // requires progress to keep the lower position, in front.
        Object dialog = eltanor.parse("form.xml", new Handler() {
            public void opened (Object c) {
                eltanor.add(progress);
            }
        });
        eltanor.add(dialog);
        assertTrue(eltanor.getPosition((Component) progress) < eltanor.getPosition((Component) dialog));
    }
}
