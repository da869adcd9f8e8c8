/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry serves: the progress of a
 * transfer.
 */
package com.lzy.okgo.model;

/**
 * Bytes transferred so far out of the total; the caller derives the fraction from the two.
 */
public class Progress {
    /** Reports are spaced at least this far apart (ms), except the one at completion. */
    private static final long REFRESH_INTERVAL = 300;

    public long currentSize;
    public long totalSize;
    private long lastRefreshTime;

    /**
     * Counts writeSize more bytes out of total and hands the progress to action, at most once per
     * refresh interval and always when the transfer reaches its total.
     */
    public static void changeProgress(Progress progress, long writeSize, long total, Action action) {
        progress.totalSize = total;
        progress.currentSize += writeSize;
        long now = System.currentTimeMillis();
        if (now - progress.lastRefreshTime >= REFRESH_INTERVAL || progress.currentSize >= total) {
            progress.lastRefreshTime = now;
            action.call(progress);
        }
    }

    /** Receives the progress as it changes. */
    public interface Action {
        void call(Progress progress);
    }
}
