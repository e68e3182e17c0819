/*
 * Throttles progress callbacks during a download. Each caller keeps one State per transfer and
 * calls report after every chunk.
 */
package com.alnovia.launcher;

/** Shared download progress throttling for client and cache installers. */
final class DownloadProgress {
    private static final int INTERVAL_MS = 200;

    interface Callback {
        void onProgress(int percent, String message);
    }

    /**
     * Remembers the last reported percent and time for one download. The initial values make the
     * first report call always fire.
     */
    static final class State {
        int lastPercent = -1;
        long lastAt;
    }

    private DownloadProgress() {}

    static void report(State state, long downloaded, long total, Callback listener, String label) {
        long now = System.currentTimeMillis();
        // A callback fires when the percent changes or 200 ms have passed. With an unknown total
        // (percent -1), only the time limit applies.
        int percent = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : -1;
        if (percent == state.lastPercent && now - state.lastAt < INTERVAL_MS) {
            return;
        }
        state.lastPercent = percent;
        state.lastAt = now;
        if (percent >= 0) {
            listener.onProgress(percent, label + " " + percent + "%");
        } else {
            listener.onProgress(0, label + " "
                + formatBytes(downloaded)
                + (total > 0 ? " / " + formatBytes(total) : ""));
        }
    }

    static String formatBytes(long bytes) {
        if (bytes < 1024 * 1024) {
            return (bytes / 1024) + " KB";
        }
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
