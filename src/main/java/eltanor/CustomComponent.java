/*
 * Gives an AWT Component a drawing surface inside eltanor's output. getGraphics returns eltanor's
 * graphics moved to the held object's position and clipped to its size, and repaint hands off to
 * eltanor. setEltanor and setComponent must be called first, since both methods use those fields.
 */
package eltanor;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

public class CustomComponent extends Component {
    protected Object component;
    protected Eltanor eltanor;
    public CustomComponent () {
        super();
    }
    void setComponent (Object comp) {
        component = comp;
    }
    void setEltanor (Eltanor e) {
        eltanor = e;
    }
    public Eltanor getEltanor () {
        return eltanor;
    }
    public Graphics getGraphics (){
        Object comp = component;
        int dx = 0;
        int dy = 0;
        // Sums the bounds offsets of the component and every ancestor to get its position in
        // eltanor coordinates. Any level without bounds yields null.
        while (comp != null) {
            Rectangle r = eltanor.getRectangle(comp, "bounds");
            if (r == null) {
                return null;
            }
            dx += r.x;
            dy += r.y;
            comp = eltanor.getParent(comp);
        }
        // The component's own bounds give the clip size: bounds 40 by 20 clip to the rectangle 0,
        // 0, 40, 20.
        Rectangle r = eltanor.getRectangle(component, "bounds");
        Graphics g = eltanor.getGraphics();
        g.translate(dx, dy);
        g.clipRect(0, 0, r.width, r.height);

        return g;
    }
    public void repaint() {
        eltanor.repaint(component);
    }
}
