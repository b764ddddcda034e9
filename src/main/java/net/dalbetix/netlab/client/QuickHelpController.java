/*
 * Shows quick help for a clicked component: it stores that component's "docid" property as an
 * integer, and ok removes the view.
 */
package net.dalbetix.netlab.client;

public class QuickHelpController extends ControllerBase {

    public int docid;

    public QuickHelpController(NetlabClient netlab) {
        super(netlab);
    }

    public Controller triggeredBy(Object component) throws Exception {
        super.triggeredBy(component);
        // The docid property must be a numeric String, so "12" gives 12; other text or null throws
        // NumberFormatException, letting the error escape triggeredBy.
        tkv.setKeyValue(this, "docid", Integer.valueOf((String)netlab.getProperty(component, "docid")));
        return this;
    }

    public void ok() {
        netlab.remove(view);
    }

    public String toString() {
        return "QuickHelpController[" + super.toString() + "]";
    }

}
