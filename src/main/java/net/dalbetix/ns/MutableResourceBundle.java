/*
 * Overlays put entries on a wrapped bundle: ResourceBundle asks handleGetObject first and falls
 * back to the parent when it returns null.
 */
package net.dalbetix.ns;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A resource bundle whose entries can be replaced; entries not replaced come from the bundle it
 * wraps.
 */
public class MutableResourceBundle extends ResourceBundle
{
  protected final Hashtable entries = new Hashtable();


  public MutableResourceBundle(ResourceBundle bundle)
  { setParent(bundle); }


  /**
   * Hashtable rejects a null key or value with NullPointerException.
   */
  public void put(String key, Object value)
  { entries.put(key, value); }


  protected Object handleGetObject(String key)
  { return entries.get(key); }


  public Enumeration getKeys()
  {
    // Local keys come first; a parent key already put is skipped, so each key is listed once.
    Vector keys = new Vector(entries.keySet());
    for (Enumeration e = parent.getKeys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      if (!keys.contains(key))
        keys.add(key);
    }
    return keys.elements();
  }


  public String toString()
  { return "MutableResourceBundle[bundle=" + parent.getBaseBundleName() + "; entries=" + entries + "]"; }
}
