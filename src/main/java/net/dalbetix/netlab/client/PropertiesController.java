package net.dalbetix.netlab.client;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import net.dalbetix.ns.NSObject;

import eltanor.EltanorController;

/**
 * A set of helper routines to be used by properties panel controllers.
 */
public class PropertiesController extends ControllerBase {

    /**
     * Pointed at the single selected NSObject, and cleared to null when zero or several objects
     * are selected.
     */
    public final UniqueNameFormatter nameFormatter;
    
    /**
     * The component that triggered this controller.
     */
    protected Object component;

    /**
     * The NSObject component of this panel.
     */
    protected NSObject nsobject;

    /**
     * The selection of the topology panel.
     */
    protected Object topologySelection;

    /**
     * The actual selection of the view.
     */
    protected Object selection;

    /**
     * Whether the properties panel is locked.
     */
    public boolean locked;

    /**
     * Component visibility in the view, hashed according to group names.
     */
    public final Hashtable vis = new Hashtable();

    /**
     * Create an <tt>PropertiesController</tt>.
     * 
     * @param netlab The netlab client front-end.
     */
    protected PropertiesController(NetlabClient netlab) {
        super(netlab);
        this.nameFormatter = new UniqueNameFormatter(netlab.getTopologyController());
        // Both derived keys read only the selection field, so they are refreshed whenever the
        // selection key changes.
        tkv.addKeyDependency(this, "isSingleSelection", "selection");
        tkv.addKeyDependency(this, "isMultipleNSObjectSelection", "selection");
        // Changes to the topology controller's selection are pushed into this controller's
        // topologySelection key.
        tkv.observeKeyValue(netlab.getTopologyController(), "selection", 1, this, "topologySelection");
    }

    /**
     * Set this controller's selection.
     * @param selection The new selection.
     */
    public void setSelection(Object selection) {
        this.selection = selection;
    }

    /**
     * Get the topology selection.
     * @return The topology selection.
     */
    public Object getTopologySelection() {
        return topologySelection;
    }

    /**
     * Set the topology selection.
     * @param topologySelection The new topology selection.
     */
    public void setTopologySelection(Object topologySelection) {
        // Maps a raw topology selection onto the models this panel edits. Only models whose class
        // is exactly objectClass() count, so subclasses are excluded.
        this.topologySelection = topologySelection;
        Object newSelection;
        if (topologySelection instanceof List) {
            List modelList = new Vector();
            List components = (List)topologySelection;
            for (int i = 0, n = components.size(); i < n; i++) {
                Object component = components.get(i);
                Object model = netlab.getProperty(component, "model");
                // For example, three toggles holding two NSNodes and one link, with objectClass
                // NSNode, give a list of two nodes.
                if (model.getClass() == objectClass()) {
                    modelList.add(model);
                }
            }
            NSObject nsobject;
            // Zero matches give a null selection, one match gives the object itself, and two or
            // more give the List. NSObject is set only in the single case.
            switch (modelList.size()) {
            case 0:
                nsobject = null;
                newSelection = null;
                break;

            case 1:
                newSelection = modelList.get(0);
                nsobject = (NSObject)newSelection;
                break;

            default:
                nsobject = null;
                newSelection = modelList;
                break;
            }
            // The name formatter and the NSObject key are updated before the selection key.
            // Observers of the selection therefore already see the matching NSObject.
            nameFormatter.setNSObject(nsobject);
            tkv.setKeyValue(this, "NSObject", nsobject);
        } else {
            // A single component counts only if its model exists and has exactly the panel's
            // class. Anything else clears both NSObject and selection.
            NSObject nsobject = (NSObject)netlab.getProperty(topologySelection, "model");
            if (nsobject != null && nsobject.getClass() == objectClass()) {
                tkv.setKeyValue(this, "NSObject", nsobject);
                nameFormatter.setNSObject(newSelection = nsobject);
            } else {
                newSelection = null;
                nameFormatter.setNSObject(null);
                tkv.setKeyValue(this, "NSObject", null);
            }
        }
        // Published last, after NSObject, so anything that reacts to the selection sees consistent
        // state.
        tkv.setKeyValue(this, "selection", newSelection);
    }

    /**
     * Is the current selection single?
     * 
     * @return <tt>true</tt> if a single object is selected.
     */
    public boolean isSingleSelection() {
        // A null selection or a List of several objects is not a single selection.
        return (selection != null && !(selection instanceof List));
    }

    /**
     * This controller was chosen to handle the component. We record the component and switch to this
     * controller's panel in the properties window.
     * 
     * @param component The component who chose us, typically the topology component that was clicked.
     */
    public Controller triggeredBy(Object component) {
        setComponent(component);
        // Switches the properties window to the panel index that holds this controller's view.
        tkv.setKeyValue(netlab, "propertiesIndex", new Integer(netlab.propertyPanelIndex(view)));
        return this;
    }

    /**
     * Set the component run on this controller.
     * 
     * @param component The new component.
     */
    public void setComponent(Object component) {
        this.component = component;
    }

    /**
     * Get the component run on this controller.
     * 
     * @return The component run on this controller.
     */
    public Object getComponent() {
        return component;
    }

    /**
     * Set the NSObject in this controller.
     * @param nsobject The new NSObject.
     */
    public void setNSObject(NSObject nsobject) {
        this.nsobject = nsobject;
    }

    /**
     * Get the NSObject referenced by this controller.
     * @return The NSObject associated with this controller.
     */
    public NSObject getNSObject() {
        return nsobject;
    }

    /**
     * By default we just return true, but this may be overriden in a subclass, to do some further checking of the
     * element contents.
     */
    public boolean verifyElement(ProgressController progress, Object element) throws Exception {
        return true;
    }

    /**
     * Are multiple objects being selected?
     * 
     * @return <tt>true</tt> if multiple objects are selected.
     */
    public boolean isMultipleNSObjectSelection() {
        return selection instanceof List;
    }

    /**
     * This method is used bind the selection to the "Apply to All" option.  If no 
     * selection is present, we can't allow an "Apply to All" and so this method returns
     * an illegal selection value.
     */
    public Object selection() {
        Object s;
        if (selection != null) {
            s = selection;
        } else {
            s = EltanorController.NO_SELECTION;
        }
        return s;
    }

    public String toString() {
        return "PropertiesController[netlab=" + netlab
                             + "; component=" + component
                             + "; nsobject=" + nsobject + "]";
    }
    
}
