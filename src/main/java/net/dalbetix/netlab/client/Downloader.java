package net.dalbetix.netlab.client;

/**
 * Runs download() on a background thread while the progress dialog shows; then finished(), or
 * downloadCancelled() when the user halted it. A failure shows the error dialog.
 */
public abstract class Downloader {

    private final NetlabClient client;
    private final ProgressController progress;

    public Downloader(NetlabClient client, ProgressController progress) {
        this.client = client;
        this.progress = progress;
    }

    public abstract void download() throws Throwable;

    public void downloadCancelled() {
    }

    /**
     * Closes the progress dialog.
     */
    public void finished() {
        progress.stop();
    }

    public void start() {
        new Thread("Downloader") {
            public void run() {
                try {
                    download();
                    if (progress.wasHalted()) {
                        downloadCancelled();
                    } else {
                        finished();
                    }
                } catch (Throwable t) {
                    t.printStackTrace(System.err);
                    if (progress.wasHalted()) {
                        downloadCancelled();
                    } else {
                        progress.stop();
                        client.showErrorDialog(t.getMessage(), null);
                    }
                }
            }
        }.start();
    }

}
