package net.dalbetix.netlab.client;

import java.net.URL;

/**
 * Shows the progress of a download in the progress dialog; its Cancel halts the download through
 * the ProgressHalter the download gave.
 */
public class ProgressController implements ProgressObserver {

    protected final NetlabClient netlab;

    protected Object view;

    protected ProgressHalter halter;

    protected boolean halted;

    protected long contentLength = -1;

    public ProgressController(NetlabClient netlab) {
        this.netlab = netlab;
    }

    public void setView(Object view) {
        this.view = view;
    }

    public void setProgressHalter(URL url, ProgressHalter halter) {
        this.halter = halter;
    }

    public void setStage(URL url, String message) {
        netlab.setString(netlab.find(view, "stage"), "text", message);
    }

    public void setContentLength(URL url, long length) {
        contentLength = length;
    }

    public void updateContentRemaining(URL url, long count) {
        String text = contentLength < 0 ? count + " bytes left"
            : (contentLength - count) + " of " + contentLength + " bytes";
        netlab.setString(netlab.find(view, "stage"), "text", text);
    }

    /**
     * The dialog's Cancel: halts the download and closes the dialog.
     */
    public void cancel() {
        halted = true;
        if (halter != null) {
            halter.haltProgress();
        }
        stop();
    }

    public boolean wasHalted() {
        return halted;
    }

    /**
     * Closes the progress dialog.
     */
    public void stop() {
        netlab.remove(view);
    }

    public String toString() {
        return "ProgressController[halted=" + halted + "]";
    }

}
