package net.dalbetix.netlab.client;

import net.dalbetix.ns.NSObject;

/**
 * The controller of one topology element (the component's "nsocontroller").
 */
public interface ElementController {

    void delete(Object component);

    Object copyElement(NSObject nsobject) throws Exception;

    boolean verifyElement(ProgressController progress, Object component) throws Exception;

    void setElement(Object component);

}
