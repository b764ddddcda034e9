package eltanor;

/**
 * Holds one content object for bindings (key "content"), and makes new objects of its objectClass.
 */
public class ObjectController extends EltanorController {
    protected Eltanor eltanor;
    protected EltanorKeyValue tkv;
    protected Object content;
    protected Class objectClass;

    public ObjectController (Eltanor parent, Object pContent) {
        eltanor = parent;
        tkv = parent.getKeyValue();
        content = pContent;
    }
    /**
    * [SETTER] The content of this controller.
    */
    public void setContent (Object pContent) {
        content = pContent;
    }
    /**
    * [GETTER] The content of this controller.
    */
    public Object content () {
        return content;
    }
    /**
    * [BINDER] Makes the content follow the value at keyPath of pTo.
    */
    public void bindContentTo (Object pTo, String pKeyPath) {
        tkv.observeKeyValue(pTo, pKeyPath, 15, this, "content");
    }
    public void setObjectClass (Class pClass) {
        objectClass = pClass;
    }
    public Class objectClass () {
        return objectClass;
    }
    /**
    * A new instance of objectClass (null when none is set), used by insert.
    */
    public Object newObject () {
        Object r = null;
        if (objectClass != null) {
            try {
                r = objectClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot make a " + objectClass.getName(), e);
            }
        }
        return r;
    }
    /**
    * [ACTION] Makes a new object and adds it to an array controller, or makes it the content.
    */
    public void insert (Object pSender) {
        Object o = newObject();
        if (o != null) {
            if (this instanceof ArrayController) {
                ((ArrayController)this).addObject(o);
            } else {
                tkv.setKeyValue(this, "content", o);
            }
        }
    }
    public String toString () {
        return "ObjectController[" +
            "content=" + content +
            "; objectClass=" + objectClass +
            "]";
    }
}
