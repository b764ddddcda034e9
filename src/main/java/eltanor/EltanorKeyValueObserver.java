package eltanor;

/**
 * Told of changes at an observed key path (see EltanorKeyValue for the change codes).
 */
public interface EltanorKeyValueObserver {
    void observedKeyValue (Object observed, String keyPath, int change, Object oldValue, Object newValue);
}
