package net.dalbetix.netlab.client;

/**
 * A controller started by the client for a component: it gets its view (a parsed layout) and is
 * told which component triggered it.
 */
public interface Controller {

    void showView(Object component) throws Exception;

    Controller setView(Object view);

    Controller triggeredBy(Object component) throws Exception;

    Controller modelChanged(Object model);

}
