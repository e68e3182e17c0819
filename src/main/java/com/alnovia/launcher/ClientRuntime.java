/*
 * Keeps a process-wide list of launched client processes and prunes dead ones before every add or
 * query, so the counts reflect only live processes.
 */
package com.alnovia.launcher;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ClientRuntime {
    private static final List<Process> TRACKED = new CopyOnWriteArrayList<>();

    private ClientRuntime() {}

    public static void track(Process process) {
        if (process == null) {
            return;
        }
        cleanup();
        TRACKED.add(process);
    }

    /** True when any tracked Alnovia614 JVM is still running. */
    public static boolean hasRunningClients(Path clientJar) {
        // The answer depends only on the tracked list; clientJar is not consulted.
        cleanup();
        return !TRACKED.isEmpty();
    }

    public static int runningCount() {
        cleanup();
        return TRACKED.size();
    }

    private static void cleanup() {
        TRACKED.removeIf(process -> !process.isAlive());
    }
}
