/*
 * Starts the client with a JDK of version 24 or newer found under /usr/lib/jvm, and is skipped
 * when there is none. It installs the client from a StubServer and launches it through
 * GameLauncher.start. It then reads the client's log to confirm that applet-stubs.jar was written
 * to the install folder, passed with --patch-module for java.desktop, and that java.applet.Applet
 * was loaded from that jar.
 */
package com.alnovia.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The client start on Java 24 and newer, where the launcher patches java.applet into java.desktop. */
class GameLauncherTest {
    @TempDir
    Path tmp;

    @AfterAll
    static void stopClients() {
        TestSupport.stopChildProcesses();
    }

    /** A JDK of version 24 or newer under /usr/lib/jvm, whatever its folder is named. */
    private static String newJava() throws IOException {
        try (Stream<Path> homes = Files.list(Jdk.path("/usr/lib/jvm"))) {
            // A folder with no java reads as version 0 and drops out; the first match in listing
            // order wins, and the listing is not sorted.
            return homes.map(home -> home.resolve("bin").resolve("java").toString())
                    .filter(java -> JavaFinder.getMajorVersion(java) >= 24)
                    .findFirst().orElse(null);
        }
    }

    @Test
    void clientOnJava24OrNewerGetsTheAppletStubs() throws Exception {
        String java = newJava();
        assumeTrue(java != null, "no Java 24+ JDK under /usr/lib/jvm");
        try (StubServer server = new StubServer(tmp.resolve("server"))) {
            LauncherConfig config = server.config();
            config.javaPath = java;
            ClientDownloader.ClientTarget target = ClientDownloader.resolveTarget(config);
            ClientDownloader.ensureClientReady(target, (percent, message) -> { });

            GameLauncher.start(config, target, null);

            Path stubs = Jdk.path(config.expandedInstallDir(), "applet-stubs.jar");
            Path log = Jdk.path(config.expandedInstallDir(), "stub-client.log");
            // The log is written after start returns, so it is polled until the line naming
            // Applet's source appears.
            assertTrue(TestSupport.waitUntil(() -> TestSupport.readOrEmpty(log).contains("applet:")));
            String report = TestSupport.readOrEmpty(log);
            assertTrue(Files.isRegularFile(stubs));
            assertTrue(report.contains("--patch-module=java.desktop=" + stubs), report);
            assertTrue(report.contains("applet: jar:file:" + stubs + "!/java/applet/Applet.class"), report);
        }
    }
}
