package com.alnovia.launcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: fake Java executables, waiting, and cleaning up client JVMs. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Writes home/bin/java, a script that answers -version with the given version, as java does,
     * or fails when version is null; any other call appends its arguments to home/calls.txt.
     */
    static Path fakeJava(Path home, String version) throws IOException {
        Path java = home.resolve("bin").resolve("java");
        Files.createDirectories(java.getParent());
        String answer = version == null
                ? "exit 1"
                : "echo 'openjdk version \"" + version + "\"' >&2";
        Files.write(java, ("#!/bin/sh\n"
                + "if [ \"$1\" = -version ]; then " + answer + "; exit 0; fi\n"
                + "echo \"$@\" >> '" + home.resolve("calls.txt") + "'\n").getBytes());
        Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));
        return java;
    }

    static String runningJava() {
        return Jdk.path(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Polls for up to two minutes; false when the condition never held. */
    static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    static String readOrEmpty(Path file) {
        try {
            return Jdk.readString(file);
        } catch (IOException ex) {
            return "";
        }
    }

    /** A URL on 127.0.0.1 where no server listens. */
    static String deadUrl(String name) throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/" + name;
        }
    }

    /** Ends every process this test JVM started, client JVMs included, and waits for them. */
    static void stopChildProcesses() {
        ProcessHandle.current().descendants().forEach(process -> {
            process.destroy();
            process.onExit().join();
        });
    }
}
