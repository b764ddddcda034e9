/*
 * Builds Swing components from XML layouts and keeps the whole widget tree inside one layered
 * pane. Each component carries an EltanorItem as a client property, holding its kind, its logical
 * parent and children, the Swing component that goes into parents (outer), the one that takes
 * children (content), its bindings and its event calls. parse() turns an XML document into
 * components through create() and a recursive build(), then assigns named components to handler
 * fields and fires "init" calls. Bound attributes follow key paths through the shared
 * EltanorKeyValue, and user edits are written back by commit(). The per-item updating flag marks
 * programmatic changes, so listeners do not write them back or fire handler events.
 */
package eltanor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.text.FieldPosition;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The widget toolkit: builds Swing components from XML layouts, binds their attributes to key
 * paths and calls handler methods named by method strings. Components are handed out as Objects.
 */
public class Eltanor extends JLayeredPane implements EltanorAPI {
    /**
     * Attribute names that build() treats as event method strings, stored through setMethod rather
     * than set as attributes; they are deferred until the element's children exist.
     */
    private static final List EVENTS = Arrays.asList(new String[] {
        "action", "perform", "focusgained", "focuslost", "insert", "remove", "connect", "delete", "close", "init"});

    /**
     * One key-value engine serves every binding, refresh, write-back and items() lookup of this
     * pane.
     */
    private final EltanorKeyValue tkv = new EltanorKeyValue();
    /** The window's content (a non-dialog top-level component). */
    private JComponent contentRoot;
    /** Dialogs added while the inits of the parse in progress run. */
    private Vector addedByInit;

    public Eltanor () {
    }
    public EltanorKeyValue getKeyValue () {
        return tkv;
    }

    // -------------------- creating and parsing --------------------

    public Object create (String kind) {
        // The item records the kind; outer and content are filled in below, and both default to
        // the component itself.
        EltanorItem it = new EltanorItem(kind);
        JComponent c;
        // Containers of these kinds get a GridBagLayout, which add(parent, child) fills row by row
        // using the item's gx, gy and gridColumns counters.
        if ("panel".equals(kind) || "tab".equals(kind) || "row".equals(kind)) {
            c = new JPanel(new GridBagLayout());
        } else if ("label".equals(kind) || "cell".equals(kind) || "column".equals(kind)) {
            c = new JLabel();
        } else if ("button".equals(kind)) {
            c = new JButton();
        } else if ("togglebutton".equals(kind)) {
            c = new EltanorCanvas.Toggle();
        } else if ("checkbox".equals(kind)) {
            c = new JCheckBox();
        } else if ("textfield".equals(kind)) {
            c = new JTextField();
        } else if ("passwordfield".equals(kind)) {
            c = new JPasswordField();
        } else if ("textarea".equals(kind)) {
            c = new JTextArea();
            // Parents add the outer scroll pane, so size, visibility and location attributes act
            // on the scroll pane, not on the text area.
            it.outer = new JScrollPane(c);
        } else if ("combobox".equals(kind)) {
            c = new JComboBox(new DefaultComboBoxModel());
        } else if ("list".equals(kind) || "table".equals(kind)) {
            // The table model is created over this item, and rows() later tells it to rebuild
            // whenever rows, cells or columns change.
            JTable t = new JTable(new EltanorItem.Rows(it));
            t.setDefaultRenderer(Object.class, new EltanorItem.CellRenderer());
            t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            t.setShowGrid(false);
            if ("list".equals(kind)) {
                // A list is a table without a header; otherwise both kinds behave the same.
                t.setTableHeader(null);
            }
            c = t;
            it.outer = new JScrollPane(c);
        } else if ("tabbedpane".equals(kind)) {
            c = new JTabbedPane();
        } else if ("menubar".equals(kind)) {
            c = new JMenuBar();
        } else if ("menu".equals(kind)) {
            c = new JMenu();
        } else if ("menuitem".equals(kind)) {
            c = new JMenuItem();
        } else if ("separator".equals(kind)) {
            c = new JSeparator();
        } else if ("popupmenu".equals(kind)) {
            c = new JPopupMenu();
        } else if ("dialog".equals(kind)) {
            final EltanorItem.Dialog d = new EltanorItem.Dialog();
            // The dialog's close button hands closing to the "close" method when one is set; with
            // none, the dialog is simply removed from this pane.
            d.close.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    if (EltanorItem.of(d).methods.containsKey("close")) {
                        fire(d, "close", null);
                    } else {
                        // The cast selects remove(Object), which also updates the logical tree,
                        // rather than the Component overload.
                        remove((Object) d);
                    }
                }
            });
            // Children of a dialog go into its body panel, not into the dialog itself.
            it.content = d.body;
            c = d;
        } else if ("canvas".equals(kind)) {
            c = new EltanorCanvas(this);
            it.outer = new JScrollPane(c);
        } else if ("custom".equals(kind)) {
            c = new EltanorItem.Custom();
        } else {
            // An unknown tag in a layout ends parse() with this unchecked exception.
            throw new IllegalArgumentException("unknown kind: " + kind);
        }
        if (it.outer == null) {
            it.outer = c;
        }
        if (it.content == null) {
            it.content = c;
        }
        // The item is stored on the component itself, so any later call can reach its state from
        // the Object it was given.
        c.putClientProperty(EltanorItem.class, it);
        // Listeners are wired at creation, so components made directly by create() get the same
        // write-back and events as parsed ones.
        listen(c, it);
        return c;
    }

    /**
     * Builds the components of an XML layout; the resource is looked up relative to the handler's
     * class, then to this class. Returns the root component.
     */
    public Object parse (String resource, Object handler) throws IOException {
        // The handler's class is searched first, so a layout beside the handler's class wins over
        // one of the same name beside this class.
        URL url = handler == null ? null : handler.getClass().getResource(resource);
        if (url == null) {
            url = getClass().getResource(resource);
        }
        if (url == null) {
            throw new FileNotFoundException(resource);
        }
        Document doc;
        // The stream is closed in the finally block even when parsing fails; parser configuration
        // and SAX errors come out as IOExceptions naming the resource.
        InputStream in = url.openStream();
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new IOException(resource + ": " + e.getMessage(), e);
        } catch (SAXException e) {
            throw new IOException(resource + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
        // The components with an "init" attribute, collected by build() in document order with
        // each parent ahead of its children.
        Vector inits = new Vector();
        // Passing null makes the first element built, the document element, the root that later
        // calls receive.
        JComponent root = build(doc.getDocumentElement(), handler, null, inits);
        if (handler != null) {
            // Injection runs only once the whole tree exists, so every named component can be
            // found.
            inject(root, handler);
        }
        // The outer list is saved and restored so that a parse() started from an init call does
        // not lose the list of the parse around it.
        Vector outer = addedByInit;
        // While the inits run, dialogs that add() shows are recorded in the root's front list.
        // Showing the root again later then raises them above it.
        addedByInit = EltanorItem.of(root).front;
        for (int i = 0; i < inits.size(); i++) {
            fire(inits.get(i), "init", null);
        }
        addedByInit = outer;
        return root;
    }

    /**
     * Creates the component for one element, then applies attributes in two passes with the
     * children built between them. It returns the component, which the caller adds to its parent.
     */
    private JComponent build (Element e, Object handler, JComponent root, Vector inits) {
        JComponent c = (JComponent) create(e.getTagName());
        if (root == null) {
            root = c;
        }
        EltanorItem it = EltanorItem.of(c);
        if (e.hasAttribute("formatter")) {
            // The formatter is read from a field of the handler before any other attribute; the
            // attribute loop skips it, so it is never set as a plain property.
            it.formatter = (EltanorFormatter) field(handler, e.getAttribute("formatter"));
        }
        if (e.hasAttribute("init")) {
            // Registration happens before the children are built, so a parent's init runs before
            // its children's.
            inits.add(c);
        }
        // Plain attributes first, children next, then what needs the children or a final size.
        NamedNodeMap as = e.getAttributes();
        Vector later = new Vector();
        for (int i = 0; i < as.getLength(); i++) {
            String a = as.item(i).getNodeName();
            String v = as.item(i).getNodeValue();
            if ("formatter".equals(a)) {
                continue;
            } else if (v.startsWith("@") || EVENTS.contains(a) || "selected".equals(a) || "width".equals(a) || "height".equals(a)) {
                later.add(a);
            } else if ("icon".equals(a)) {
                // A layout's icon is resolved relative to the handler's class first, unlike a
                // String icon passed to setAttr, which is resolved relative to this class only.
                setAttr(c, a, image(v, handler));
            } else {
                setAttr(c, a, v);
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // Each child is built recursively and placed by add(parent, child), which decides
                // by kind whether it goes into the Swing tree.
                add((Object) c, build((Element) n, handler, root, inits));
            }
        }
        for (int i = 0; i < later.size(); i++) {
            String a = (String) later.get(i);
            String v = e.getAttribute(a);
            if (EVENTS.contains(a)) {
                // The call keeps the layout's root and handler, the context its method string is
                // later invoked with.
                setMethod(c, a, v, root, handler);
            } else if (v.startsWith("@")) {
                // For "@" values the handler is the binding target, so "@user.name" follows the
                // key path user.name of the handler.
                bindAttribute(c, a, v, handler);
            } else {
                setAttr(c, a, v);
            }
        }
        return c;
    }

    /** Hands each named component to the handler's public field of that name (when its type fits). */
    private void inject (Object c, Object handler) {
        EltanorItem it = EltanorItem.of(c);
        String name = ((Component) c).getName();
        if (name != null) {
            try {
                // getField finds only public fields, including inherited ones; a missing field or
                // a refused write leaves the handler unchanged without any message.
                Field f = handler.getClass().getField(name);
                int m = f.getModifiers();
                // Static and final fields are skipped, and so is a field whose type cannot hold
                // the component, so a JButton is never put into a JLabel field.
                if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType().isInstance(c)) {
                    f.set(handler, c);
                }
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }
        Object[] kids = getItems(c);
        for (int i = 0; i < kids.length; i++) {
            inject(kids[i], handler);
        }
        // A popup menu is not among the children, so its items are reached here.
        if (it.popup != null) {
            inject(it.popup, handler);
        }
    }

    /** The value of a field of the handler (static or not, any visibility). */
    private static Object field (Object handler, String name) {
        for (Class cl = handler == null ? null : handler.getClass(); cl != null; cl = cl.getSuperclass()) {
            try {
                Field f = cl.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(handler);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                // An access failure ends the search; it then reports a missing field like the
                // cases where no class declares it.
                break;
            }
        }
        // A null handler also ends here and yields null, which gives a null formatter when reached
        // from build().
        System.err.println("eltanor: no field " + name + " in " + handler);
        return null;
    }

    private Image image (String resource, Object handler) {
        URL url = handler == null ? null : handler.getClass().getResource(resource);
        // Tries a resource beside the handler's class, then one beside this class; either may come
        // back null.
        return url == null ? getIcon(resource) : read(url);
    }

    private static Image read (URL url) {
        try {
            // ImageIO.read returns null when no reader handles the data, so callers see null for
            // both unreadable and unsupported images.
            return ImageIO.read(url);
        } catch (IOException e) {
            return null;
        }
    }

    /** Loads an image resource relative to this class; null when missing. */
    public Image getIcon (String resource) {
        URL url = getClass().getResource(resource);
        return url == null ? null : read(url);
    }

    // -------------------- structure --------------------

    /** A dialog is shown centred over the content; any other component becomes the content. */
    public void add (Object component) {
        // Top-level placement: dialogs float in the modal layer above the content, and each other
        // component replaces the pane's single content.
        JComponent c = (JComponent) component;
        EltanorItem it = EltanorItem.of(c);
        if ("dialog".equals(it.kind)) {
            // A dialog already on this pane is not added again or re-centred; it is only raised.
            if (c.getParent() != this) {
                // super.add skips this class's add(Component, Object), so the dialog goes straight
                // into the modal layer.
                super.add(c, MODAL_LAYER);
                it.placed = false;
                centre(c);
            }
            moveToFront(c);
            // Dialogs recorded in this dialog's front list (those its inits opened) are raised
            // after it, so they stay on top.
            for (int i = 0; i < it.front.size(); i++) {
                if (((JComponent) it.front.get(i)).getParent() == this) {
                    moveToFront((JComponent) it.front.get(i));
                }
            }
            // Only set while a parse() runs its inits.
            if (addedByInit != null) {
                addedByInit.add(c);
            }
        } else {
            // Only one content exists; the outer of the previous one leaves the pane before the
            // new one is added in the default layer, and doLayout() later stretches it over the
            // pane.
            if (contentRoot != null) {
                super.remove(EltanorItem.of(contentRoot).outer);
            }
            contentRoot = c;
            super.add(it.outer, DEFAULT_LAYER);
        }
        revalidate();
        repaint();
    }

    /**
     * Links child to parent logically and, depending on the kinds, physically. A child that
     * already has a parent is detached first, so a component never has two logical parents.
     */
    public void add (Object parent, Object child) {
        JComponent p = (JComponent) parent;
        JComponent c = (JComponent) child;
        EltanorItem pi = EltanorItem.of(p);
        EltanorItem ci = EltanorItem.of(c);
        if (ci.parent != null) {
            remove((Object) c);
        }
        ci.parent = p;
        // A popup menu is only remembered. The first popup on a parent installs the mouse
        // listener, and a later one just replaces the stored popup.
        if ("popupmenu".equals(ci.kind)) {
            if (pi.popup == null) {
                p.addMouseListener(new MouseAdapter() {
                    public void mousePressed (MouseEvent e) {
                        popup(e);
                    }
                    public void mouseReleased (MouseEvent e) {
                        popup(e);
                    }
                });
            }
            pi.popup = c;
            return;
        }
        // Columns stay out of children and only shape the table, whose structure rows() rebuilds.
        if ("column".equals(ci.kind)) {
            pi.columns.add(c);
            rows(p);
            return;
        }
        pi.children.add(c);
        // Rows and cells live only in the children lists; the enclosing table draws them after
        // rows().
        if ("row".equals(ci.kind) || "cell".equals(ci.kind)) {
            rows(p);
            return;
        }
        if (p instanceof JTabbedPane) {
            // updating is raised because adding the first tab changes the selected index, and the
            // tabbed pane's change listener would otherwise write that index back to a binding.
            pi.updating = true;
            try {
                ((JTabbedPane) p).addTab(ci.text == null ? "" : ci.text, ci.outer);
            } finally {
                pi.updating = false;
            }
        } else if (p instanceof EltanorCanvas) {
            EltanorCanvas cv = (EltanorCanvas) p;
            // Buttons on a canvas show their text under the icon.
            if (c instanceof AbstractButton) {
                ((AbstractButton) c).setVerticalTextPosition(SwingConstants.BOTTOM);
                ((AbstractButton) c).setHorizontalTextPosition(SwingConstants.CENTER);
            }
            // The canvas sizes each child to its preferred size, and places it at a free spot
            // unless x or y was set, which marks it placed.
            c.setSize(c.getPreferredSize());
            if (!ci.placed) {
                c.setLocation(cv.freeSpot(c.getSize()));
            }
            cv.add(c);
            cv.doLayout();
        } else if (pi.content.getLayout() instanceof GridBagLayout) {
            GridBagConstraints g = new GridBagConstraints();
            // The span is clamped between 1 and the grid's column count. With 3 columns, gx at 2
            // and colspan 2, the test 2 + 2 > 3 wraps the child to column 0 of the next row.
            int span = Math.max(1, Math.min(ci.colspan, pi.gridColumns));
            if (pi.gx + span > pi.gridColumns) {
                pi.gx = 0;
                pi.gy++;
            }
            g.gridx = pi.gx;
            g.gridy = pi.gy;
            g.gridwidth = span;
            // Without explicit weights, everything except labels, buttons, menu bars and
            // separators grows sideways, and only scrolled components and tabbed panes grow in
            // height. A negative weight counts as unset.
            boolean wide = !(c instanceof JLabel || c instanceof AbstractButton || c instanceof JMenuBar || c instanceof JSeparator);
            boolean tall = ci.outer instanceof JScrollPane || c instanceof JTabbedPane;
            g.weightx = ci.weightx >= 0 ? ci.weightx : wide ? 1 : 0;
            g.weighty = ci.weighty >= 0 ? ci.weighty : tall ? 1 : 0;
            g.fill = GridBagConstraints.BOTH;
            g.insets = new Insets(2, 2, 2, 2);
            pi.content.add(ci.outer, g);
            pi.gx += span;
        } else {
            pi.content.add(ci.outer);
        }
        pi.content.revalidate();
        pi.content.repaint();
    }

    /** Toolkit components typed as Components reach add(Object) / add(Object, Object) / remove(Object) too. */
    public Component add (Component comp) {
        // Components without an item are plain Swing children of this pane; toolkit components go
        // through add(Object), which handles dialogs and content.
        if (EltanorItem.of(comp) == null) {
            return super.add(comp);
        }
        add((Object) comp);
        return comp;
    }
    public void add (Component comp, Object constraints) {
        // When both arguments are toolkit components, the call means add(parent, child) with comp
        // as the parent. Otherwise constraints are handled as usual, for example a layer number.
        if (EltanorItem.of(comp) != null && EltanorItem.of(constraints) != null) {
            add((Object) comp, constraints);
        } else {
            super.add(comp, constraints);
        }
    }
    public void remove (Component comp) {
        // Components sitting directly on this pane are removed the Swing way. This is also where
        // remove(Object) ends up when it takes a dialog or content outer off the pane, which keeps
        // the two overloads from calling each other forever.
        if (comp.getParent() != this && EltanorItem.of(comp) != null) {
            remove((Object) comp);
        } else {
            super.remove(comp);
        }
    }

    private void popup (MouseEvent e) {
        EltanorItem it = EltanorItem.of(e.getComponent());
        // popup() is called on both press and release because platforms differ in which of the two
        // is the popup trigger.
        if (e.isPopupTrigger() && it != null && it.popup instanceof JPopupMenu && e.getComponent().isShowing()) {
            ((JPopupMenu) it.popup).show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /** Removes the component from its parent, or hides a top-level dialog. */
    public void remove (Object component) {
        // Detaches the component logically, then takes its outer out of whatever Swing container
        // holds it.
        JComponent c = (JComponent) component;
        EltanorItem it = EltanorItem.of(c);
        JComponent p = it.parent;
        if (p != null) {
            EltanorItem pi = EltanorItem.of(p);
            // A popup removed from its owner stops being shown by the owner's mouse listener,
            // which stays installed.
            if (pi.popup == c) {
                pi.popup = null;
            }
            pi.children.remove(c);
            pi.columns.remove(c);
            it.parent = null;
            // The table holding a removed row, cell or column is rebuilt so it does not draw the
            // removed entry.
            if ("row".equals(it.kind) || "cell".equals(it.kind) || "column".equals(it.kind)) {
                rows(p);
            }
        }
        Container sp = it.outer.getParent();
        // Popup menus are never placed in the Swing tree by add(), so only their logical link is
        // cut.
        if (sp != null && !(it.outer instanceof JPopupMenu)) {
            EltanorItem si = EltanorItem.of(sp);
            if (si != null) {
                // The container's updating flag keeps listeners, such as a tabbed pane's change
                // listener, from writing back the change that the removal causes.
                si.updating = true;
            }
            try {
                sp.remove(it.outer);
            } finally {
                if (si != null) {
                    si.updating = false;
                }
            }
            sp.validate();
            sp.repaint();
        }
        // Removing the content leaves the pane empty until the next add(Object).
        if (c == contentRoot) {
            contentRoot = null;
        }
    }

    /** Depth-first search by name, root included. */
    public Object find (Object root, String name) {
        // Components without an item, for example plain Swing ones, are never matched.
        EltanorItem it = EltanorItem.of(root);
        if (it == null) {
            return null;
        }
        if (name.equals(((Component) root).getName())) {
            return root;
        }
        Object[] kids = it.children.toArray();
        for (int i = 0; i < kids.length; i++) {
            Object o = find(kids[i], name);
            if (o != null) {
                return o;
            }
        }
        // The popup is searched last, after every child subtree, and columns are not searched.
        return it.popup == null ? null : find(it.popup, name);
    }

    public Object[] getItems (Object parent) {
        EltanorItem it = EltanorItem.of(parent);
        // The array is a snapshot, so a caller may add or remove children while walking it.
        return it == null ? new Object[0] : it.children.toArray();
    }

    /** The logical parent; for the items of a popup menu, the component the popup belongs to. */
    public Object getParent (Object component) {
        EltanorItem it = EltanorItem.of(component);
        if (it == null || it.parent == null) {
            return null;
        }
        EltanorItem pi = EltanorItem.of(it.parent);
        // For a menu item in a list's popup this answers the list, not the popup menu.
        return "popupmenu".equals(pi.kind) && pi.parent != null ? pi.parent : it.parent;
    }

    /** The "item" of an event: a list's selected row, or the owner of the popup menu holding c. */
    Object itemOf (Object c) {
        // For a table the item is the row component at the selected row index, or null when no row
        // is selected.
        if (c instanceof JTable) {
            int i = ((JTable) c).getSelectedRow();
            return i < 0 ? null : EltanorItem.of(c).children.get(i);
        }
        // Otherwise it walks up the logical ancestors and answers the owner of the first popup
        // menu on the way, so a menu item in a popup resolves to the component the popup belongs
        // to.
        for (EltanorItem it = EltanorItem.of(c); it != null && it.parent != null; it = EltanorItem.of(it.parent)) {
            if ("popupmenu".equals(EltanorItem.of(it.parent).kind)) {
                return EltanorItem.of(it.parent).parent;
            }
        }
        return null;
    }

    /** Refreshes the list or table holding p (a list, row or cell). */
    private void rows (JComponent p) {
        // Climbs from a cell, row or the table itself to the nearest table; a null start or a
        // chain without a table does nothing.
        while (p != null && !(p instanceof JTable)) {
            p = EltanorItem.of(p).parent;
        }
        if (p != null) {
            JTable t = (JTable) p;
            EltanorItem it = EltanorItem.of(t);
            // The previous flag is restored, not cleared, so an outer setAttr or add still counts
            // as a programmatic change when this returns.
            boolean was = it.updating;
            it.updating = true;
            try {
                ((EltanorItem.Rows) t.getModel()).fireTableStructureChanged();
                for (int i = 0; i < it.columns.size() && i < t.getColumnCount(); i++) {
                    int w = EltanorItem.of(it.columns.get(i)).width;
                    if (w > 0) {
                        t.getColumnModel().getColumn(i).setPreferredWidth(w);
                    }
                }
            } finally {
                it.updating = was;
            }
            // Rebuilding clears the selection, so a bound selection is shown again from its key
            // path.
            if (it.bound.containsKey("selected")) {
                refresh(t, "selected");
            }
        }
    }

    public Object getProperty (Object c, String key) {
        EltanorItem it = EltanorItem.of(c);
        // Properties hold any attribute without a dedicated branch in set(), plus the "model" of
        // table rows.
        return it == null ? null : it.props.get(key);
    }
    public void putProperty (Object c, String key, Object value) {
        if (value == null) {
            // A null value removes the key, so getProperty later answers null in both cases.
            EltanorItem.of(c).props.remove(key);
        } else {
            EltanorItem.of(c).props.put(key, value);
        }
    }

    // -------------------- attributes --------------------

    public String getString (Object c, String attr) {
        Object v = attribute(c, attr);
        return v == null ? null : v.toString();
    }
    /**
     * Each typed setter goes through setAttr, so changing an attribute from code never writes back
     * to its binding.
     */
    public void setString (Object c, String attr, String value) {
        setAttr(c, attr, value);
    }
    public boolean getBoolean (Object c, String attr) {
        return bool(attribute(c, attr));
    }
    public void setBoolean (Object c, String attr, boolean value) {
        setAttr(c, attr, Boolean.valueOf(value));
    }
    public int getInteger (Object c, String attr) {
        return integer(attribute(c, attr));
    }
    public void setInteger (Object c, String attr, int value) {
        setAttr(c, attr, Integer.valueOf(value));
    }
    public void setChoice (Object c, String attr, String value) {
        setAttr(c, attr, value);
    }
    public void setColor (Object c, String attr, Color value) {
        setAttr(c, attr, value);
    }
    public void setIcon (Object c, String attr, Image value) {
        setAttr(c, attr, value);
    }
    public void setDelegate (Object c, String attr, Object delegate) {
        if ("dragsrc".equals(attr)) {
            // dragsrc gets its own field on the item; every other delegate is kept as a plain
            // property.
            EltanorItem.of(c).dragsrc = delegate;
        } else {
            putProperty(c, attr, delegate);
        }
    }
    public Rectangle getRectangle (Object c, String attr) {
        // Only "bounds" is supported; any other attribute answers null.
        if (!"bounds".equals(attr)) {
            return null;
        }
        Component comp = (Component) c;
        Rectangle r = comp.getBounds();
        Object p = getParent(c);
        // Bounds are given relative to the logical parent, or to this pane for top-level
        // components, but only when the Swing parent lies inside that component. Otherwise they
        // stay relative to the Swing parent.
        Component to = p instanceof Component ? (Component) p : this;
        if (comp.getParent() != null && javax.swing.SwingUtilities.isDescendingFrom(comp.getParent(), to)) {
            r = javax.swing.SwingUtilities.convertRectangle(comp.getParent(), r, to);
        }
        return r;
    }

    /** The value of an attribute: text, name, tooltip, enabled, visible, editable, selected, start, x, y, or a property. */
    Object attribute (Object comp, String attr) {
        JComponent c = (JComponent) comp;
        EltanorItem it = EltanorItem.of(c);
        if ("text".equals(attr)) {
            // A dialog's text is its title; an editable combobox answers what is typed in its
            // editor, a non-editable one the string of its selected entry.
            if (c instanceof EltanorItem.Dialog) {
                return ((EltanorItem.Dialog) c).title.getText();
            } else if (c instanceof JTextComponent) {
                return ((JTextComponent) c).getText();
            } else if (c instanceof JLabel) {
                return ((JLabel) c).getText();
            } else if (c instanceof AbstractButton) {
                return ((AbstractButton) c).getText();
            } else if (c instanceof JComboBox) {
                JComboBox b = (JComboBox) c;
                Object o = b.isEditable() ? b.getEditor().getItem() : b.getSelectedItem();
                return o == null ? null : o.toString();
            }
            // Components without native text, such as panels, answer the text last given to
            // setText.
            return it.text;
        } else if ("name".equals(attr)) {
            return c.getName();
        } else if ("tooltip".equals(attr)) {
            return c.getToolTipText();
        } else if ("enabled".equals(attr)) {
            return Boolean.valueOf(c.isEnabled());
        } else if ("visible".equals(attr)) {
            // Visibility is read from outer, where set() applies it, so a scrolled component
            // reports the scroll pane's state.
            return Boolean.valueOf(it.outer.isVisible());
        } else if ("editable".equals(attr) && c instanceof JTextComponent) {
            return Boolean.valueOf(((JTextComponent) c).isEditable());
        } else if ("selected".equals(attr)) {
            if (c instanceof AbstractButton) {
                return Boolean.valueOf(((AbstractButton) c).isSelected());
            } else if (c instanceof JTabbedPane) {
                // A tabbed pane answers its selected index as an Integer; the setter accepts a
                // number or a numeric string.
                return Integer.valueOf(((JTabbedPane) c).getSelectedIndex());
            } else if (c instanceof JComboBox) {
                Object o = ((JComboBox) c).getSelectedItem();
                // A combobox answers the object behind the selected Choice, or NO_SELECTION when
                // nothing or a typed value is selected.
                return o instanceof EltanorItem.Choice ? ((EltanorItem.Choice) o).object : EltanorController.NO_SELECTION;
            } else if (c instanceof JTable) {
                Object row = itemOf(c);
                Object model = row == null ? null : getProperty(row, "model");
                // A table answers the selected row's "model" object when items() filled it, the
                // row component itself for rows added by hand, and NO_SELECTION with no selection.
                return row == null ? EltanorController.NO_SELECTION : model != null ? model : row;
            }
        } else if ("start".equals(attr) && c instanceof JTextComponent) {
            return Integer.valueOf(((JTextComponent) c).getSelectionStart());
        } else if ("x".equals(attr)) {
            return Integer.valueOf(it.outer.getX());
        } else if ("y".equals(attr)) {
            return Integer.valueOf(it.outer.getY());
        }
        // Any other attribute, including "selected" on other kinds, comes from the properties.
        return it.props.get(attr);
    }

    /** Sets an attribute (values may be Strings from a layout); the change is not written back to bindings. */
    void setAttr (Object comp, String attr, Object v) {
        JComponent c = (JComponent) comp;
        EltanorItem it = EltanorItem.of(c);
        // While updating is raised, the listeners that Swing fires for this change do not commit
        // it to a binding or fire insert and remove events. The earlier value is restored so
        // nested setAttr calls keep the outer flag.
        boolean was = it.updating;
        it.updating = true;
        try {
            set(c, it, attr, v);
        } finally {
            it.updating = was;
        }
        // Canvas children are laid out again after every change, since size or position may have
        // moved.
        if (c.getParent() instanceof EltanorCanvas) {
            c.getParent().doLayout();
            c.getParent().repaint();
        } else if ("cell".equals(it.kind) && it.parent != null && EltanorItem.of(it.parent).parent != null) {
            // a table draws its cells, so the table of the cell's row shows the change
            EltanorItem.of(it.parent).parent.repaint();
        }
    }

    /**
     * Applies one attribute by name, accepting the typed value or a String from a layout, then
     * revalidates and repaints the component.
     */
    private void set (JComponent c, EltanorItem it, String attr, Object v) {
        if ("name".equals(attr)) {
            c.setName((String) v);
        } else if ("text".equals(attr)) {
            setText(c, it, v == null ? null : v.toString());
        } else if ("tooltip".equals(attr)) {
            c.setToolTipText(v == null ? null : v.toString());
        } else if ("enabled".equals(attr)) {
            c.setEnabled(bool(v));
        } else if ("visible".equals(attr)) {
            // Visibility goes to outer so a scrolled component hides together with its scroll
            // pane.
            it.outer.setVisible(bool(v));
        } else if ("editable".equals(attr)) {
            if (c instanceof JTextComponent) {
                ((JTextComponent) c).setEditable(bool(v));
            } else if (c instanceof JComboBox) {
                ((JComboBox) c).setEditable(bool(v));
            }
        } else if ("selected".equals(attr)) {
            select(c, it, v);
        } else if ("icon".equals(attr)) {
            // A String icon is resolved relative to this class only. A value that is neither a
            // String nor an Image clears the icon.
            Image img = v instanceof String ? getIcon((String) v) : v instanceof Image ? (Image) v : null;
            ImageIcon icon = img == null ? null : new ImageIcon(img);
            if (c instanceof JLabel) {
                ((JLabel) c).setIcon(icon);
                // A JLabel may be a table cell, so its table is rebuilt; for labels outside a
                // table rows() does nothing.
                rows(it.parent);
            } else if (c instanceof AbstractButton) {
                ((AbstractButton) c).setIcon(icon);
            }
        } else if ("font".equals(attr)) {
            // Font.decode and Color.decode parse the layout's text; any other value type sets
            // null, which restores the inherited font or colour.
            c.setFont(v instanceof String ? Font.decode((String) v) : v instanceof Font ? (Font) v : null);
        } else if ("background".equals(attr)) {
            c.setBackground(v instanceof String ? Color.decode((String) v) : v instanceof Color ? (Color) v : null);
        } else if ("foreground".equals(attr)) {
            c.setForeground(v instanceof String ? Color.decode((String) v) : v instanceof Color ? (Color) v : null);
        } else if ("alignment".equals(attr)) {
            // Any value other than "center" or "right", null included, means left alignment.
            int a = "center".equals(v) ? SwingConstants.CENTER : "right".equals(v) ? SwingConstants.RIGHT : SwingConstants.LEFT;
            if (c instanceof JLabel) {
                ((JLabel) c).setHorizontalAlignment(a);
            } else if (c instanceof AbstractButton) {
                ((AbstractButton) c).setHorizontalAlignment(a);
            } else if (c instanceof JTextField) {
                ((JTextField) c).setHorizontalAlignment(a);
            }
        } else if ("columns".equals(attr)) {
            if (c instanceof JTextField) {
                ((JTextField) c).setColumns(integer(v));
            } else if (c instanceof JTextArea) {
                ((JTextArea) c).setColumns(integer(v));
            } else {
                // On containers "columns" sets the grid width used by add(), kept at 1 or more.
                it.gridColumns = Math.max(1, integer(v));
            }
        } else if ("rows".equals(attr) && c instanceof JTextArea) {
            ((JTextArea) c).setRows(integer(v));
        } else if ("colspan".equals(attr)) {
            // Read by add() when the child is placed, so it must be set before the child joins its
            // parent; in a layout it is set in the first pass, which runs before that.
            it.colspan = integer(v);
        } else if ("weightx".equals(attr)) {
            it.weightx = Double.parseDouble(v.toString());
        } else if ("weighty".equals(attr)) {
            it.weighty = Double.parseDouble(v.toString());
        } else if ("width".equals(attr) || "height".equals(attr)) {
            if ("width".equals(attr)) {
                it.width = integer(v);
            } else {
                it.height = integer(v);
            }
            // Clearing the preferred size first yields the natural one. With width 200 and no
            // height the result is 200 by the natural height.
            it.outer.setPreferredSize(null);
            Dimension d = it.outer.getPreferredSize();
            it.outer.setPreferredSize(new Dimension(it.width > 0 ? it.width : d.width, it.height > 0 ? it.height : d.height));
        } else if ("x".equals(attr) || "y".equals(attr)) {
            // Marking the component placed stops a canvas from moving it to a free spot when it is
            // added.
            it.placed = true;
            if ("x".equals(attr)) {
                it.outer.setLocation(integer(v), it.outer.getY());
            } else {
                it.outer.setLocation(it.outer.getX(), integer(v));
            }
        } else if ("start".equals(attr) && c instanceof JTextComponent) {
            // start is the selection's anchor; the caret stays where the user typed
            JTextComponent t = (JTextComponent) c;
            int dot = t.getCaretPosition();
            // The caret is first moved to the clamped start and then dragged back to its old spot.
            // With text "hello", caret at 5 and start 2, characters 2 to 5 end up selected.
            t.setCaretPosition(Math.min(Math.max(0, integer(v)), t.getDocument().getLength()));
            t.moveCaretPosition(dot);
        } else if ("border".equals(attr)) {
            it.border = bool(v);
            // The titled border uses the current text; setText renews the title later while border
            // stays on.
            c.setBorder(it.border ? BorderFactory.createTitledBorder(it.text == null ? "" : it.text) : null);
        } else if ("style".equals(attr) && c instanceof EltanorCanvas.Toggle) {
            EltanorCanvas.Toggle t = (EltanorCanvas.Toggle) c;
            // Only "round" gives the round look, which hides the button's own fill and border.
            t.round = "round".equals(v);
            t.setContentAreaFilled(!t.round);
            t.setBorderPainted(!t.round);
        } else if ("usegradient".equals(attr) && c instanceof EltanorCanvas.Toggle) {
            ((EltanorCanvas.Toggle) c).gradient = bool(v);
        } else if ("items".equals(attr)) {
            items(c, it, v);
        } else if ("class".equals(attr) && c instanceof EltanorItem.Custom) {
            try {
                // The class needs a public no-argument constructor and must implement
                // CustomComponent; any failure comes out as an IllegalArgumentException naming the
                // class.
                CustomComponent cc = (CustomComponent) Class.forName((String) v).getDeclaredConstructor().newInstance();
                cc.setComponent(c);
                cc.setEltanor(this);
                ((EltanorItem.Custom) c).custom = cc;
            } catch (Exception e) {
                throw new IllegalArgumentException("custom class " + v, e);
            }
        } else if ("formatter".equals(attr)) {
            it.formatter = (EltanorFormatter) v;
        } else if ("proximity".equals(attr)) {
            // proximity is stored as an Integer even when it arrives as text.
            it.props.put(attr, Integer.valueOf(integer(v)));
        } else if (v == null) {
            // A null value for an unknown attribute removes the property instead of storing null.
            it.props.remove(attr);
        } else {
            it.props.put(attr, v);
        }
        c.revalidate();
        c.repaint();
    }

    private void setText (JComponent c, EltanorItem it, String s) {
        // it.text is kept for every kind, so attribute() can answer text for components without a
        // native text, and new tabs can take it as their title.
        it.text = s;
        if (c instanceof EltanorItem.Dialog) {
            ((EltanorItem.Dialog) c).title.setText(s);
        } else if (c instanceof JTextComponent) {
            JTextComponent t = (JTextComponent) c;
            // The text is only replaced when it differs, which keeps the caret and avoids document
            // events for refreshes that change nothing. The caret is then clamped to the new
            // length: a caret at 8 in a new text of length 5 ends at 5.
            if (!t.getText().equals(s == null ? "" : s)) {
                int dot = t.getCaretPosition();
                t.setText(s);
                t.setCaretPosition(Math.min(dot, t.getDocument().getLength()));
            }
        } else if (c instanceof JLabel) {
            ((JLabel) c).setText(s);
            // A label may be a table cell, so the table holding it is rebuilt to show the new
            // text.
            rows(it.parent);
        } else if (c instanceof AbstractButton) {
            ((AbstractButton) c).setText(s);
        } else if (c instanceof JComboBox) {
            JComboBox b = (JComboBox) c;
            if (b.isEditable()) {
                // Only an editable combobox shows free text; for a non-editable one the text comes
                // from the selection.
                b.getEditor().setItem(s);
            }
        } else if (it.border) {
            c.setBorder(BorderFactory.createTitledBorder(s == null ? "" : s));
        }
        // A component inside a tabbed pane also gives the text to its tab's title.
        if (it.outer.getParent() instanceof JTabbedPane) {
            JTabbedPane tp = (JTabbedPane) it.outer.getParent();
            tp.setTitleAt(tp.indexOfComponent(it.outer), s == null ? "" : s);
        }
    }

    private void select (JComponent c, EltanorItem it, Object v) {
        // Shows a selection by kind: buttons take a boolean, tabbed panes an index, comboboxes,
        // lists and tables an object.
        if (c instanceof AbstractButton) {
            ((AbstractButton) c).setSelected(bool(v));
        } else if (c instanceof JTabbedPane) {
            int i = integer(v);
            // An index outside the tabs is ignored, leaving the current tab selected.
            if (i >= 0 && i < ((JTabbedPane) c).getTabCount()) {
                ((JTabbedPane) c).setSelectedIndex(i);
            }
        } else if (c instanceof JComboBox) {
            JComboBox b = (JComboBox) c;
            int found = -1;
            for (int i = 0; i < b.getItemCount(); i++) {
                // Entries are matched by identity, not equals, and a later match overrides an
                // earlier one.
                if (((EltanorItem.Choice) b.getItemAt(i)).object == v) {
                    found = i;
                }
            }
            // Without a match, a non-editable combobox is cleared by index -1, while an editable
            // one keeps what the user typed.
            if (found >= 0 || !b.isEditable()) {
                b.setSelectedIndex(found);
            }
        } else if (c instanceof JTable) {
            JTable t = (JTable) c;
            // The first row whose component or whose "model" is identical to v is selected and
            // scrolled into view; without a match the table is left with no selection.
            t.clearSelection();
            for (int i = 0; i < it.children.size(); i++) {
                Object row = it.children.get(i);
                if (row == v || (v != null && getProperty(row, "model") == v)) {
                    t.setRowSelectionInterval(i, i);
                    t.scrollRectToVisible(t.getCellRect(i, 0, true));
                    break;
                }
            }
        } else {
            // Other kinds just keep the value as a property.
            it.props.put("selected", v);
        }
    }

    /** Fills a list, table or combobox from a collection (one cell per column, text by the column's key). */
    private void items (JComponent c, EltanorItem it, Object v) {
        // A Collection or an array is used as it is; any other value, null included, empties the
        // component.
        Collection objects = v instanceof Collection ? (Collection) v : v instanceof Object[] ? Arrays.asList((Object[]) v) : new Vector();
        if (c instanceof JComboBox) {
            JComboBox b = (JComboBox) c;
            // Removing all elements may disturb the editor, so its text is saved here and put back
            // below when no binding decides the selection.
            Object text = b.getEditor().getItem();
            DefaultComboBoxModel m = (DefaultComboBoxModel) b.getModel();
            m.removeAllElements();
            Object key = it.props.get("key");
            for (Object o : objects) {
                // With a "key" property each entry is labelled by that key path of its object;
                // without one by String.valueOf.
                m.addElement(new EltanorItem.Choice(o, key == null ? String.valueOf(o) : tkv.getKeyValueAsString(o, (String) key)));
            }
            if (it.bound.containsKey("selected")) {
                refresh(c, "selected");
            } else if (b.isEditable()) {
                b.getEditor().setItem(text);
            }
        } else if (c instanceof JTable) {
            for (int i = 0; i < it.children.size(); i++) {
                // Old rows are detached so that anything still holding them no longer sees the
                // table as their parent.
                EltanorItem.of(it.children.get(i)).parent = null;
            }
            it.children.clear();
            for (Object o : objects) {
                // Rows and cells are linked by hand rather than through add(), which would rebuild
                // the table once per row; a single rows() follows the loop.
                JComponent row = (JComponent) create("row");
                EltanorItem ri = EltanorItem.of(row);
                ri.parent = c;
                ri.props.put("model", o);
                // Each row gets one cell per column, or a single cell when the table has no
                // columns; such a cell shows String.valueOf of the object.
                for (int i = 0; i < Math.max(1, it.columns.size()); i++) {
                    JComponent cell = (JComponent) create("cell");
                    String key = i < it.columns.size() ? (String) EltanorItem.of(it.columns.get(i)).props.get("key") : null;
                    String text = String.valueOf(o);
                    if (key != null) {
                        cell.setName(key);
                        try {
                            // A column's key path gives its cell's text and name; an exception
                            // while reading it leaves the cell empty instead of ending the fill.
                            text = tkv.getKeyValueAsString(o, key);
                        } catch (RuntimeException e) {
                            text = "";
                        }
                    }
                    ((JLabel) cell).setText(text);
                    EltanorItem.of(cell).parent = row;
                    ri.children.add(cell);
                }
                it.children.add(row);
            }
            rows(c);
        }
    }

    private static boolean bool (Object v) {
        // Only Boolean.TRUE and strings equal to "true", ignoring case, count as true; null and
        // every other value give false.
        return v instanceof Boolean ? ((Boolean) v).booleanValue() : v instanceof String && Boolean.valueOf((String) v).booleanValue();
    }

    private static int integer (Object v) {
        // Numbers are truncated and strings are trimmed before parsing, so text that is not a
        // number throws NumberFormatException. Null and other types give 0.
        return v instanceof Number ? ((Number) v).intValue() : v instanceof String ? Integer.parseInt(((String) v).trim()) : 0;
    }

    // -------------------- bindings --------------------

    /** Makes the attribute follow "@key.path" of target; user edits are written back (text through the formatter). */
    public void bindAttribute (final Object c, final String attr, String keyPath, Object target) {
        // The leading "@" is optional, so "@a.b" and "a.b" bind the same path.
        String path = keyPath.startsWith("@") ? keyPath.substring(1) : keyPath;
        // The target and path are stored per attribute for refresh() and commit() to read back.
        EltanorItem.of(c).bound.put(attr, new Object[] {target, path});
        // Any reported change on the path shows the bound value again; the change details passed
        // to the observer are not used.
        tkv.observeKeyValue(target, path, new EltanorKeyValueObserver() {
            public void observedKeyValue (Object o, String p, int change, Object oldValue, Object newValue) {
                refresh(c, attr);
            }
        });
        // The current value is shown at once, before any change is reported.
        refresh(c, attr);
    }

    /** Shows the bound value of attr. */
    void refresh (Object c, String attr) {
        EltanorItem it = EltanorItem.of(c);
        Object[] b = (Object[]) it.bound.get(attr);
        Object v = null;
        try {
            // Text is read with the singleton form of the lookup; failures are printed and the
            // attribute is then shown as null.
            v = "text".equals(attr) ? tkv.getKeyValueAsSingleton(b[0], (String) b[1]) : tkv.getKeyValue(b[0], (String) b[1]);
        } catch (RuntimeException e) {
            System.err.println("eltanor: " + attr + "=\"@" + b[1] + "\" on " + b[0] + ": " + e);
        }
        if ("text".equals(attr)) {
            // a mapped Vector left by getKeyValueAsSingleton: the selected objects differ
            boolean differ = v instanceof EltanorKeyValue.Mapped;
            // NO_SELECTION and a mapped result (selected objects with differing values) show as
            // empty text. Otherwise the formatter, if any, turns the value into text.
            String s = v == EltanorController.NO_SELECTION || differ ? null : it.formatter != null ? it.formatter.stringForObjectValue(this, c, v) : v == null ? null : v.toString();
            // The shown text is remembered so commitText() can tell whether the user changed
            // anything.
            it.shown = s == null ? "" : s;
            v = it.shown;
        } else if (v == EltanorController.NO_SELECTION && ("enabled".equals(attr) || "visible".equals(attr))) {
            // With no selection, a bound enabled or visible attribute turns the component off.
            v = Boolean.FALSE;
        }
        // setAttr raises updating, so showing the value never writes it straight back.
        setAttr(c, attr, v);
    }

    /** Writes a user edit of attr back to its binding. */
    private void commit (Object c, String attr, Object value) {
        EltanorItem it = EltanorItem.of(c);
        Object[] b = (Object[]) it.bound.get(attr);
        // Nothing is written while updating is raised or when the attribute has no binding.
        if (b != null && !it.updating) {
            try {
                tkv.setKeyValue(b[0], (String) b[1], value);
            } catch (Throwable t) {
                beep();
                refresh(c, attr);
                handleException(t);
            }
        }
    }

    /** Writes edited text back through the formatter; refused text beeps and is restored. */
    private void commitText (Object c) {
        EltanorItem it = EltanorItem.of(c);
        String s = getString(c, "text");
        // Unchanged text is not written back, so moving focus through a field whose formatted text
        // is untouched leaves the model alone.
        if (it.updating || !it.bound.containsKey("text") || s == null || s.equals(it.shown)) {
            return;
        }
        Object v = s;
        if (it.formatter != null) {
            try {
                // Text the formatter cannot parse is refused: the field beeps and shows the bound
                // value again.
                v = it.formatter.getObjectValue(s);
            } catch (Exception e) {
                beep();
                refresh(c, "text");
                return;
            }
        }
        commit(c, "text", v);
    }

    private static void beep () {
        // The beep is skipped when no display is available.
        if (!GraphicsEnvironment.isHeadless()) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    // -------------------- events --------------------

    public void setMethod (Object c, String event, String method, Object root, Object handler) {
        // Each event keeps one call per component; setting it again replaces the earlier one.
        EltanorItem.of(c).methods.put(event, new EltanorCall(method, root, handler));
    }

    /** Calls the method string of event on c ("action" falls back to "perform"). */
    void fire (Object c, String event, Hashtable extras) {
        EltanorItem it = EltanorItem.of(c);
        EltanorCall call = it == null ? null : (EltanorCall) it.methods.get(event);
        // A component with only a "perform" call still answers "action".
        if (call == null && it != null && "action".equals(event)) {
            call = (EltanorCall) it.methods.get("perform");
        }
        if (call != null) {
            try {
                call.invoke(this, c, extras);
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    /** Fires a text event once the document change has finished (at once off the event thread, e.g. in tests). */
    private void fireAfterEdit (final Object c, final String event) {
        // On the event thread the call waits until the current document edit has finished, so the
        // handler sees the new text and may change the document itself.
        if (SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run () {
                    fire(c, event, null);
                }
            });
        } else {
            fire(c, event, null);
        }
    }

    /** Called with what a handler method threw; prints it. */
    protected void handleException (Throwable t) {
        // Subclasses can override this to report handler failures differently.
        t.printStackTrace();
    }

    private void listen (final JComponent c, final EltanorItem it) {
        c.addFocusListener(new FocusListener() {
            public void focusGained (FocusEvent e) {
                fire(c, "focusgained", null);
            }
            public void focusLost (FocusEvent e) {
                // Temporary focus loss, such as to a popup or another window, neither commits text
                // nor fires focuslost.
                if (!e.isTemporary()) {
                    if (c instanceof JTextComponent) {
                        commitText(c);
                    }
                    fire(c, "focuslost", null);
                }
            }
        });
        c.addKeyListener(new KeyAdapter() {
            public void keyPressed (KeyEvent e) {
                // Delete is consumed only when a "delete" call exists, so otherwise text
                // components keep their normal Delete key.
                if (e.getKeyCode() == KeyEvent.VK_DELETE && it.methods.containsKey("delete")) {
                    e.consume();
                    fire(c, "delete", null);
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER && c instanceof JTable) {
                    e.consume();
                    fire(c, "action", null);
                }
            }
        });
        // JMenu is left out because a menu's selection only means it is open.
        if (c instanceof AbstractButton && !(c instanceof JMenu)) {
            ((AbstractButton) c).addItemListener(new ItemListener() {
                public void itemStateChanged (ItemEvent e) {
                    // Selection changes made by setAttr are ignored by commit(), since updating is
                    // raised then.
                    commit(c, "selected", Boolean.valueOf(e.getStateChange() == ItemEvent.SELECTED));
                }
            });
            ((AbstractButton) c).addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    fire(c, "action", null);
                }
            });
        } else if (c instanceof JTextComponent) {
            ((AbstractDocument) ((JTextComponent) c).getDocument()).setDocumentFilter(new DocumentFilter() {
                public void insertString (FilterBypass fb, int off, String s, AttributeSet a) throws BadLocationException {
                    // Inserts are routed through replace so a single code path checks them against
                    // the formatter.
                    replace(fb, off, 0, s, a);
                }
                public void replace (FilterBypass fb, int off, int len, String s, AttributeSet a) throws BadLocationException {
                    // With a formatter, the full text the edit would produce is checked first.
                    // Typing "a" after "12" checks "12a", and a refused edit beeps and leaves the
                    // document unchanged.
                    if (!it.updating && it.formatter != null && s != null) {
                        StringBuffer sb = new StringBuffer(fb.getDocument().getText(0, fb.getDocument().getLength()));
                        if (!it.formatter.isPartialStringValid(Eltanor.this, c, sb.replace(off, off + len, s), new FieldPosition(0))) {
                            beep();
                            return;
                        }
                    }
                    fb.replace(off, len, s, a);
                    if (!it.updating) {
                        // A replacement with empty or null text counts as a removal.
                        fireAfterEdit(c, s == null || s.length() == 0 ? "remove" : "insert");
                    }
                }
                public void remove (FilterBypass fb, int off, int len) throws BadLocationException {
                    fb.remove(off, len);
                    if (!it.updating) {
                        fireAfterEdit(c, "remove");
                    }
                }
            });
            // Only single-line fields get Enter handling: the text is committed and then "action"
            // fires. Text areas commit on focus loss only.
            if (c instanceof JTextField) {
                ((JTextField) c).addActionListener(new ActionListener() {
                    public void actionPerformed (ActionEvent e) {
                        commitText(c);
                        fire(c, "action", null);
                    }
                });
            }
        } else if (c instanceof JComboBox) {
            ((JComboBox) c).addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    // Programmatic changes, such as items() refilling the model, neither commit
                    // nor fire.
                    if (!it.updating) {
                        commit(c, "selected", attribute(c, "selected"));
                        commitText(c);
                        fire(c, "action", null);
                    }
                }
            });
        } else if (c instanceof JTable) {
            ((JTable) c).getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged (ListSelectionEvent e) {
                    // Only the final change of a mouse drag over the rows is written back, not
                    // each step.
                    if (!e.getValueIsAdjusting()) {
                        commit(c, "selected", attribute(c, "selected"));
                    }
                }
            });
            c.addMouseListener(new MouseAdapter() {
                public void mouseClicked (MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        fire(c, "action", null);
                    }
                }
            });
        } else if (c instanceof JTabbedPane) {
            ((JTabbedPane) c).addChangeListener(new ChangeListener() {
                public void stateChanged (ChangeEvent e) {
                    // Tab changes caused by add() or remove() are ignored by commit(), since those
                    // raise updating on the tabbed pane.
                    commit(c, "selected", Integer.valueOf(((JTabbedPane) c).getSelectedIndex()));
                }
            });
        }
    }

    // -------------------- the rest --------------------

    public void requestFocus (Object c) {
        ((JComponent) c).requestFocusInWindow();
    }

    public void repaint (Object c) {
        EltanorItem it = EltanorItem.of(c);
        // Rows and cells are drawn by their table, so the table is rebuilt instead.
        if (it != null && ("row".equals(it.kind) || "cell".equals(it.kind))) {
            rows(it.parent);
        } else {
            ((Component) c).repaint();
        }
    }

    /** Centres a dialog at its preferred size once this pane has a size. */
    private void centre (JComponent dialog) {
        // The dialog is centred across the pane and put a third of the way down, never at negative
        // coordinates. In a 900 by 600 pane a 300 by 200 dialog lands at 300, 133.
        Dimension d = dialog.getPreferredSize();
        dialog.setBounds(Math.max(0, (getWidth() - d.width) / 2), Math.max(0, (getHeight() - d.height) / 3), d.width, d.height);
        // A dialog added while the pane still has no width stays unplaced, and doLayout() centres
        // it once the pane is sized.
        EltanorItem.of(dialog).placed = getWidth() > 0;
    }

    /** Lays the content out over the whole pane (and centres dialogs added before it had a size). */
    public void doLayout () {
        if (contentRoot != null) {
            // The content's outer always covers the whole pane.
            EltanorItem.of(contentRoot).outer.setBounds(0, 0, getWidth(), getHeight());
        }
        // Dialogs live in the modal layer; only the unplaced ones are centred, so a dialog moved
        // by x or y keeps its spot.
        Component[] cs = getComponentsInLayer(MODAL_LAYER.intValue());
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof EltanorItem.Dialog && !EltanorItem.of(cs[i]).placed) {
                centre((JComponent) cs[i]);
            }
        }
    }

    public Dimension getPreferredSize () {
        // Without an explicit size, the pane asks for what its content prefers; dialogs do not
        // count.
        if (!isPreferredSizeSet() && contentRoot != null) {
            return EltanorItem.of(contentRoot).outer.getPreferredSize();
        }
        return super.getPreferredSize();
    }
}
