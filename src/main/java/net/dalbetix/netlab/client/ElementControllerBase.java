package net.dalbetix.netlab.client;

import java.awt.Font;

import net.dalbetix.ns.NSObject;

/**
 * Base of the element controllers: the model of the element's component is kept in nsobject.
 */
public abstract class ElementControllerBase extends ControllerBase implements ElementController {

    /**
     * The model of the element (observable key "nsobject").
     */
    public NSObject nsobject;

    /**
     * The font of the element's tooltip (key "tooltipFont").
     */
    public Font tooltipFont;

    public ElementControllerBase(NetlabClient netlab) {
        super(netlab);
        // Also told of changes inside the model, such as its name.
        tkv.addKeyDependency(this, "shortName", "nsobject");
    }

    /**
     * Takes the component's "model" as nsobject.
     */
    public void setElement(Object component) {
        tkv.setKeyValue(this, "nsobject", netlab.getProperty(component, "model"));
    }

    /**
     * The Delete of the element's menu: does what the Delete key does.
     */
    public void deleteNSObject(Object component) {
        netlab.deleteNSObject(component);
    }

    /**
     * The model's name shortened to the client's short name length; "" without a model.
     */
    public String shortName() {
        if (nsobject == null || nsobject.getName() == null) {
            return "";
        }
        return nsobject.getName().toShortString(netlab.getShortNameLength());
    }

    public String toString() {
        return "ElementControllerBase[" + super.toString() + "; nsobject=" + nsobject + "]";
    }

}
