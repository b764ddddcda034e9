/*
 * Lets a progress display ask the running work to stop.
 */
package net.dalbetix.netlab.client;

public interface ProgressHalter
{
    void haltProgress();
}
