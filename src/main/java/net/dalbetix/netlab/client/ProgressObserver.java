/*
 * Receives per-URL progress: a halter to stop it, stage messages, total length and remaining
 * count.
 */
package net.dalbetix.netlab.client;

import java.net.URL;

public interface ProgressObserver
{
    void setProgressHalter(URL url, ProgressHalter halter);

    void setStage(URL url, String message);

    void setContentLength(URL url, long length);
    void updateContentRemaining(URL url, long count);
}
