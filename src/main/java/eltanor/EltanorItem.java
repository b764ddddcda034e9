package eltanor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * What the toolkit keeps for each component (a client property of the Swing component).
 */
final class EltanorItem {
    final String kind;
    /** What goes into the Swing parent (a scroll pane around lists, tables, text areas, canvases). */
    JComponent outer;
    /** Where the Swing children go. */
    JComponent content;
    /** The logical parent (a popup menu's parent is its owner). */
    JComponent parent;
    final Vector children = new Vector();
    final Vector columns = new Vector();
    final Hashtable props = new Hashtable();
    /** event name -> EltanorCall */
    final Hashtable methods = new Hashtable();
    /** attribute -> Object[] {target, key path} */
    final Hashtable bound = new Hashtable();
    JComponent popup;
    EltanorFormatter formatter;
    Object dragsrc;
    String text;
    boolean border;
    int colspan = 1;
    double weightx = -1;
    double weighty = -1;
    int width;
    int height;
    int gridColumns = 1;
    int gx;
    int gy;
    boolean placed;
    boolean updating;
    /** Dialogs opened by the inits of this layout; they stay in front of it. */
    final Vector front = new Vector();
    /** The text that the "text" binding last showed. */
    String shown;

    EltanorItem (String kind) {
        this.kind = kind;
    }

    static EltanorItem of (Object c) {
        return (c instanceof JComponent) ? (EltanorItem) ((JComponent) c).getClientProperty(EltanorItem.class) : null;
    }

    /** A combobox entry: the object and the text shown for it. */
    static final class Choice {
        final Object object;
        final String label;

        Choice (Object object, String label) {
            this.object = object;
            this.label = label;
        }
        public String toString () {
            return label;
        }
    }

    /** A dialog shown inside the window: title bar, close button and a grid content panel. */
    static final class Dialog extends JPanel {
        final JLabel title = new JLabel();
        final JButton close = new JButton("x");
        final JPanel body = new JPanel(new GridBagLayout());
        private Point grab;

        Dialog () {
            super(new BorderLayout());
            setBorder(BorderFactory.createRaisedBevelBorder());
            JPanel bar = new JPanel(new BorderLayout());
            bar.setBackground(new java.awt.Color(0x9DB1CF));
            title.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            close.setMargin(new java.awt.Insets(0, 4, 0, 4));
            close.setFocusable(false);
            bar.add(title, BorderLayout.CENTER);
            bar.add(close, BorderLayout.EAST);
            add(bar, BorderLayout.NORTH);
            body.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            add(body, BorderLayout.CENTER);
            MouseAdapter drag = new MouseAdapter() {
                public void mousePressed (MouseEvent e) {
                    grab = e.getPoint();
                }
                public void mouseDragged (MouseEvent e) {
                    Point p = SwingUtilities.convertPoint(title, e.getPoint(), getParent());
                    setLocation(Math.max(0, p.x - grab.x), Math.max(0, p.y - grab.y));
                }
            };
            title.addMouseListener(drag);
            title.addMouseMotionListener(drag);
        }
    }

    /** Holds a CustomComponent and paints it in its own area. */
    static final class Custom extends JComponent {
        CustomComponent custom;

        public Dimension getPreferredSize () {
            if (!isPreferredSizeSet() && custom != null) {
                Dimension d = custom.getPreferredSize();
                if (d.width > 0 && d.height > 0) {
                    return d;
                }
            }
            return super.getPreferredSize();
        }
        protected void paintComponent (Graphics g) {
            if (custom != null) {
                custom.setBounds(0, 0, getWidth(), getHeight());
                custom.paint(g);
            }
        }
    }

    /** The rows of a list or table: one column per "column" child, else one per cell. */
    static final class Rows extends AbstractTableModel {
        final EltanorItem list;

        Rows (EltanorItem list) {
            this.list = list;
        }
        public int getRowCount () {
            return list.children.size();
        }
        public int getColumnCount () {
            int n = list.columns.size();
            if (n == 0) {
                n = 1;
                for (int i = 0; i < list.children.size(); i++) {
                    n = Math.max(n, of(list.children.get(i)).children.size());
                }
            }
            return n;
        }
        public String getColumnName (int col) {
            return col < list.columns.size() ? of(list.columns.get(col)).text : "";
        }
        public Object getValueAt (int row, int col) {
            Vector cells = of(list.children.get(row)).children;
            if (col < list.columns.size()) {
                Object key = of(list.columns.get(col)).props.get("key");
                for (int i = 0; key != null && i < cells.size(); i++) {
                    if (key.equals(((Component) cells.get(i)).getName())) {
                        return cells.get(i);
                    }
                }
            }
            return col < cells.size() ? cells.get(col) : null;
        }
    }

    /** Shows a cell (a JLabel) with its text, icon and alignment. */
    static final class CellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent (JTable t, Object v, boolean sel, boolean focus, int row, int col) {
            super.getTableCellRendererComponent(t, null, sel, focus, row, col);
            JLabel cell = (JLabel) v;
            setText(cell == null ? "" : cell.getText());
            setIcon(cell == null ? null : cell.getIcon());
            setHorizontalAlignment(cell == null ? LEADING : cell.getHorizontalAlignment());
            return this;
        }
    }
}
