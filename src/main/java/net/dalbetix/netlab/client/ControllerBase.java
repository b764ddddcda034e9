package net.dalbetix.netlab.client;

import eltanor.EltanorKeyValue;

/**
 * Base of the client's controllers: holds the client, its key-value coder and the controller's view.
 */
public class ControllerBase implements Controller {

    protected final NetlabClient netlab;
    protected final EltanorKeyValue tkv;

    protected Object view;

    protected Class objectClass;

    public ControllerBase(NetlabClient netlab) {
        this.netlab = netlab;
        this.tkv = netlab.getKeyValue();
    }

    public void showView(Object component) throws Exception {
        netlab.showView(component);
    }

    public Controller setView(Object view) {
        this.view = view;
        return this;
    }

    /**
     * Shows a dialog view; a properties panel view is already a tab of the client.
     */
    public Controller triggeredBy(Object component) throws Exception {
        if (view != null && netlab.propertyPanelIndex(view) < 0) {
            netlab.add(view);
        }
        return this;
    }

    public Controller modelChanged(Object model) {
        return this;
    }

    public void setObjectClass(Class objectClass) {
        this.objectClass = objectClass;
    }

    public Class objectClass() {
        return objectClass;
    }

    public String toString() {
        return "ControllerBase[view=" + view + "; objectClass=" + objectClass + "]";
    }

}
