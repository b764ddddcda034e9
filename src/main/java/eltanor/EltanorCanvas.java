/*
 * Holds elements as children of a panel with no layout manager, and routes left presses, drags and
 * releases through pressed, dragged and released, which share fields for the pressed element,
 * press point, moved element and wire in progress. A press on an element becomes a move chosen by
 * its drag source, or a click if it is released without any drag. A press in an element's
 * proximity margin draws a red wire and, on release over another element, fires connect. doLayout
 * sizes children and centres each element on its ends, and paintComponent draws lines to those
 * ends.
 */
package eltanor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

/**
 * The topology field: elements placed freely, moved by their drag source, wired by a drag that
 * starts within "proximity" pixels outside an element, and joined to their "ends" by lines.
 */
final class EltanorCanvas extends JPanel {
    private final Eltanor eltanor;
    private JComponent pressed;
    private Point pressPoint;
    private Point origin;
    private JComponent moving;
    /**
     * Set by the first drag event after a press, so dragStart is asked once per press and released
     * knows not to click.
     */
    private boolean dragging;
    /**
     * A non-null wireFrom marks a wire in progress; wireTo is its loose end, and paint draws the
     * wire between them.
     */
    private JComponent wireFrom;
    private Point wireTo;
    /**
     * Set by getToolTipText and read by the following createToolTip, which is how the chosen font
     * reaches the tooltip.
     */
    private Font tipFont;

    EltanorCanvas (Eltanor e) {
        // With no layout manager, children keep the locations set on them; doLayout here only
        // resizes and centres.
        super(null);
        eltanor = e;
        setBackground(Color.white);
        // A non-null tip text registers the panel with the tooltip manager, so
        // getToolTipText(MouseEvent) is consulted.
        setToolTipText("");
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed (MouseEvent ev) {
                // The popup trigger is checked on both press and release, because platforms differ
                // on which event carries it.
                if (ev.isPopupTrigger()) {
                    popup(ev.getPoint());
                } else if (SwingUtilities.isLeftMouseButton(ev)) {
                    pressed(ev.getPoint());
                }
            }
            public void mouseDragged (MouseEvent ev) {
                dragged(ev.getPoint());
            }
            public void mouseReleased (MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    popup(ev.getPoint());
                } else if (SwingUtilities.isLeftMouseButton(ev)) {
                    released(ev.getPoint(), (ev.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0);
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The topmost element containing p. */
    JComponent elementAt (Point p) {
        // Index 0 of getComponents is painted topmost, so the first visible hit is the topmost
        // element.
        Component[] cs = getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].isVisible() && cs[i].getBounds().contains(p)) {
                return (JComponent) cs[i];
            }
        }
        return null;
    }

    /** The element whose "proximity" margin (but not its bounds) contains p. */
    JComponent nearElementAt (Point p) {
        Component[] cs = getComponents();
        for (int i = 0; i < cs.length; i++) {
            // Only elements whose proximity is an Integer have a margin; a value of 5 grows the
            // bounds 5 pixels on each side. The grown rectangle also covers the bounds, so both
            // callers try elementAt first.
            Object d = eltanor.getProperty(cs[i], "proximity");
            if (cs[i].isVisible() && d instanceof Integer) {
                Rectangle r = cs[i].getBounds();
                r.grow(((Integer) d).intValue(), ((Integer) d).intValue());
                if (r.contains(p)) {
                    return (JComponent) cs[i];
                }
            }
        }
        return null;
    }

    void pressed (Point p) {
        pressed = elementAt(p);
        dragging = false;
        if (pressed != null) {
            pressPoint = p;
            pressed.requestFocusInWindow();
        } else if ((wireFrom = nearElementAt(p)) != null) {
            wireTo = p;
        }
    }

    void dragged (Point p) {
        if (pressed != null) {
            if (!dragging) {
                dragging = true;
                EltanorDragSource src = (EltanorDragSource) EltanorItem.of(pressed).dragsrc;
                Object m = src == null ? null : src.dragStart(eltanor, pressed);
                // The drag source's result is moved only if it is a component directly on this
                // canvas, so a source can move another element or nothing.
                moving = (m instanceof JComponent && ((JComponent) m).getParent() == this) ? (JComponent) m : null;
                origin = moving == null ? null : moving.getLocation();
            }
            if (moving != null) {
                // The start location shifts by the mouse delta, clamped at 0: origin (40,30),
                // press (50,50) and mouse (20,45) give (10,25).
                moving.setLocation(Math.max(0, origin.x + p.x - pressPoint.x), Math.max(0, origin.y + p.y - pressPoint.y));
                EltanorItem.of(moving).placed = true;
                // Elements whose ends include the moved one follow it; revalidate then refreshes
                // the preferred size, and repaint redraws the lines.
                layoutEnds();
                revalidate();
                repaint();
            }
        } else if (wireFrom != null) {
            wireTo = p;
            repaint();
        }
    }

    void released (Point p, boolean ctrl) {
        // If a wire release lands on a different element, connect fires on the source with
        // connector and connectee in extras; otherwise the wire is just dropped.
        if (wireFrom != null) {
            JComponent from = wireFrom;
            JComponent to = elementAt(p);
            wireFrom = null;
            repaint();
            if (to != null && to != from) {
                Hashtable extras = new Hashtable();
                extras.put("connector", from);
                extras.put("connectee", to);
                eltanor.fire(from, "connect", extras);
            }
        } else if (pressed != null && !dragging) {
            click(pressed, ctrl);
        }
        pressed = null;
        moving = null;
    }

    /** Plain click selects the element alone, ctrl-click toggles it; then its action fires. */
    void click (JComponent el, boolean ctrl) {
        // Non-button elements skip selection and only fire action; a plain click clears every
        // other button on the canvas.
        if (el instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) el;
            if (ctrl) {
                b.setSelected(!b.isSelected());
            } else {
                Component[] cs = getComponents();
                for (int i = 0; i < cs.length; i++) {
                    if (cs[i] != el && cs[i] instanceof AbstractButton) {
                        ((AbstractButton) cs[i]).setSelected(false);
                    }
                }
                b.setSelected(true);
            }
        }
        eltanor.fire(el, "action", null);
    }

    private void popup (Point p) {
        JComponent el = elementAt(p);
        JComponent menu = el == null ? null : EltanorItem.of(el).popup;
        if (menu instanceof JPopupMenu && isShowing()) {
            ((JPopupMenu) menu).show(this, p.x, p.y);
        }
    }

    /** The components of an element's "ends" property. */
    private static Collection ends (Component c) {
        Object o = EltanorItem.of(c).props.get("ends");
        // ends may be an array or a Collection; any other value, including none, gives null.
        return o instanceof Object[] ? Arrays.asList((Object[]) o) : o instanceof Collection ? (Collection) o : null;
    }

    /** Keeps each element that has "ends" at the centre of them. */
    private void layoutEnds () {
        Component[] cs = getComponents();
        for (int i = 0; i < cs.length; i++) {
            Collection ends = ends(cs[i]);
            if (ends != null && !ends.isEmpty()) {
                // Uses the mean of the end centres with integer division: ends centred at (100,50)
                // and (200,150) place a 40x20 element at (130,90). Ends not on this canvas are
                // ignored, and if none remain the element stays put.
                int x = 0, y = 0, n = 0;
                for (Object end : ends) {
                    if (end instanceof Component && ((Component) end).getParent() == this) {
                        Rectangle r = ((Component) end).getBounds();
                        x += r.x + r.width / 2;
                        y += r.y + r.height / 2;
                        n++;
                    }
                }
                if (n > 0) {
                    cs[i].setLocation(x / n - cs[i].getWidth() / 2, y / n - cs[i].getHeight() / 2);
                }
            }
        }
    }

    public void doLayout () {
        Component[] cs = getComponents();
        for (int i = 0; i < cs.length; i++) {
            // Sizes are set before layoutEnds, because centring uses each element's width and
            // height.
            cs[i].setSize(cs[i].getPreferredSize());
        }
        layoutEnds();
    }

    /** A free spot for a new element of size d, within the visible width while there is room. */
    Point freeSpot (Dimension d) {
        // Scans rows 70 apart and columns 90 apart from (10,10); x=10 is always tried, and later
        // columns only while the right edge stays within the visible width. With a width of 300
        // and an element 80 wide, x runs 10, 100, 190. The y loop has no bound, so the search ends
        // at the first rectangle that meets no child.
        int w = getVisibleRect().width;
        for (int y = 10; ; y += 70) {
            for (int x = 10; x == 10 || x + d.width < w; x += 90) {
                Rectangle r = new Rectangle(x, y, d.width, d.height);
                if (elementAt(new Point(x, y)) == null && !intersects(r)) {
                    return r.getLocation();
                }
            }
        }
    }

    private boolean intersects (Rectangle r) {
        Component[] cs = getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].getBounds().intersects(r)) {
                return true;
            }
        }
        return false;
    }

    public Dimension getPreferredSize () {
        Dimension d = super.getPreferredSize();
        Component[] cs = getComponents();
        for (int i = 0; i < cs.length; i++) {
            // Reaching each child's far edge plus a 10-pixel margin lets an enclosing scroll pane
            // reach elements dragged right or down.
            d.width = Math.max(d.width, cs[i].getX() + cs[i].getWidth() + 10);
            d.height = Math.max(d.height, cs[i].getY() + cs[i].getHeight() + 10);
        }
        return d;
    }

    protected void paintComponent (Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.darkGray);
        Component[] cs = getComponents();
        for (int i = 0; i < cs.length; i++) {
            Collection ends = ends(cs[i]);
            // Lines join centre to centre and are drawn in paintComponent, so children paint over
            // them.
            if (ends != null && cs[i].isVisible()) {
                Rectangle a = cs[i].getBounds();
                for (Object end : ends) {
                    if (end instanceof Component && ((Component) end).getParent() == this) {
                        Rectangle b = ((Component) end).getBounds();
                        g.drawLine(a.x + a.width / 2, a.y + a.height / 2, b.x + b.width / 2, b.y + b.height / 2);
                    }
                }
            }
        }
    }

    public void paint (Graphics g) {
        // The wire is drawn after super.paint, which paints the children, so it lies on top of the
        // elements.
        super.paint(g);
        if (wireFrom != null) {
            Rectangle a = wireFrom.getBounds();
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Color.red);
            g2.setStroke(new BasicStroke(2));
            g2.drawLine(a.x + a.width / 2, a.y + a.height / 2, wireTo.x, wireTo.y);
        }
    }

    public String getToolTipText (MouseEvent e) {
        JComponent el = elementAt(e.getPoint());
        if (el != null) {
            // Inside an element, the tip is its own text in the item's tooltipfont; in a margin,
            // it is proximitytooltip in the default font.
            tipFont = (Font) EltanorItem.of(el).props.get("tooltipfont");
            return el.getToolTipText();
        }
        el = nearElementAt(e.getPoint());
        tipFont = null;
        return el == null ? null : (String) EltanorItem.of(el).props.get("proximitytooltip");
    }

    public JToolTip createToolTip () {
        JToolTip t = super.createToolTip();
        if (tipFont != null) {
            t.setFont(tipFont);
        }
        return t;
    }

    /** The togglebutton kind; on a canvas its mouse events go to the canvas. */
    static final class Toggle extends JToggleButton {
        boolean round;
        boolean gradient;

        /**
         * Forwarding converted events to the canvas keeps the button from toggling itself, so
         * selection follows the canvas click rules and drags move elements.
         */
        protected void processMouseEvent (MouseEvent e) {
            if (getParent() instanceof EltanorCanvas) {
                getParent().dispatchEvent(SwingUtilities.convertMouseEvent(this, e, getParent()));
            } else {
                super.processMouseEvent(e);
            }
        }
        protected void processMouseMotionEvent (MouseEvent e) {
            if (getParent() instanceof EltanorCanvas) {
                getParent().dispatchEvent(SwingUtilities.convertMouseEvent(this, e, getParent()));
            } else {
                super.processMouseMotionEvent(e);
            }
        }
        protected void paintComponent (Graphics g) {
            if (round) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color bg = getBackground();
                g2.setPaint(gradient ? new GradientPaint(0, 0, bg.brighter(), 0, getHeight(), bg.darker()) : bg);
                // The corner arc is half the shorter side: 60x30 gives 15.
                int arc = Math.min(getWidth(), getHeight()) / 2;
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
                if (isSelected()) {
                    g2.setColor(getForeground());
                    g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, arc, arc);
                }
                g2.dispose();
            }
            // Called after the rounded fill, so the text and icon draw over it.
            super.paintComponent(g);
        }
    }
}
