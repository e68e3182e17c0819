/*
 * Drives a real LauncherFrame through FrameDriver against one StubServer shared by both tests,
 * while each test builds its own config whose install folder sits under a different name in tmp,
 * so their caches and clients stay apart. Play Now is checked for installing the cache and client,
 * starting the client with the expected JVM flag, and reusing the installed jar on a second click.
 * Update Cache is checked for clearing a file planted in the cache folder and leaving a cache that
 * validates.
 */
package com.alnovia.launcher;

import com.alnovia.launcher.ui.LaunchButton;
import com.alnovia.launcher.ui.UpdateCacheButton;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Play Now and Update Cache, clicked in the window, against the stand-in server. */
class DownloadJobsTest {
    @TempDir
    static Path tmp;
    private static StubServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new StubServer(tmp.resolve("server"));
    }

    @AfterAll
    static void stopServerAndClients() {
        server.close();
        // Clients started by Play are stopped here, once all tests have run, rather than when each
        // frame closes.
        TestSupport.stopChildProcesses();
    }

    private static LauncherConfig config(String name) throws Exception {
        LauncherConfig config = server.config(tmp.resolve(name));
        // Points the config at the java that runs the tests, so the started client uses a known
        // JVM.
        config.javaPath = TestSupport.runningJava();
        return config;
    }

    @Test
    void playNowInstallsCacheAndClientThenStartsIt() throws Exception {
        LauncherConfig config = config("play");
        Path log = Jdk.path(config.expandedInstallDir(), "stub-client.log");
        try (FrameDriver ui = new FrameDriver(new LauncherFrame(config))) {
            LaunchButton play = ui.all(LaunchButton.class).get(0);
            ui.click(play);
            // waitForStatus also stops waiting on a status starting with "Error", so a failed
            // download fails here with that text instead of waiting out the timeout.
            ui.waitForStatus("Launched! Click again for another.");
            // The client's log is written after the launch returns, so it is polled until the "jvm
            // args" line shows before its flags are checked.
            assertTrue(TestSupport.waitUntil(() -> TestSupport.readOrEmpty(log).contains("jvm args")));
            assertTrue(TestSupport.readOrEmpty(log).contains("--add-opens=java.base/java.lang=ALL-UNNAMED"));
            assertTrue(CacheInstaller.isCacheReady(config));

            // A second Play while that client runs starts another without downloading again.
            Path jar = Jdk.path(config.expandedInstallDir(), "Alnovia614.jar");
            FileTime installed = Files.getLastModifiedTime(jar);
            ui.click(play);
            // Splitting on the marker gives one piece more than the number of markers when text
            // follows the last one, so 3 pieces means two clients have started.
            assertTrue(TestSupport.waitUntil(() -> TestSupport.readOrEmpty(log).split("stub client started").length == 3));
            // An unchanged modification time shows the second Play did not rewrite the jar.
            assertEquals(installed, Files.getLastModifiedTime(jar));
        }
    }

    @Test
    void updateCacheReplacesTheCache() throws Exception {
        LauncherConfig config = config("update");
        Path stale = CacheInstaller.cacheDirectory(config).resolve("stale.dat");
        Files.createDirectories(stale.getParent());
        // A one-byte file planted in the cache folder before the update, whose absence afterwards
        // shows the old cache was replaced.
        Files.write(stale, new byte[] {1});
        try (FrameDriver ui = new FrameDriver(new LauncherFrame(config))) {
            ui.click(ui.all(UpdateCacheButton.class).get(0));
            ui.waitForStatus("Cache updated!");
        }
        // Checked after the frame is closed; the status had already reported success.
        assertFalse(Files.exists(stale));
        assertTrue(CacheInstaller.validateCache(config).ok);
    }
}
