/*
 * Checks the built AlnoviaLauncher.jar from outside, through the file itself. One test runs the
 * jar on the real JVM with java.home pointed at a fake Java 7 home, beside a config.json naming a
 * fake Java 8, and expects the launcher to exit 0 after the fake Java 8 records the arguments
 * "-jar <jar>". The other opens the jar as a zip and checks that it holds applet-stubs.bin and the
 * Gson classes, and no entries under java/.
 */
package com.alnovia.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The packaged AlnoviaLauncher.jar: its start's Java check, and what it carries. */
class LauncherBootstrapIT {
    private static final Path JAR = Jdk.path("target", "AlnoviaLauncher.jar").toAbsolutePath();

    @TempDir
    Path tmp;

    @Test
    void tooOldJavaRelaunchesTheJarThroughConfiguredJavaPath() throws Exception {
        Path oldHome = tmp.resolve("java7");
        // The launcher sees this home as its java.home, so a version check through it reads
        // 1.7.0_80.
        TestSupport.fakeJava(oldHome, "1.7.0_80");
        // The JVM starts processes through lib/jspawnhelper of its java.home.
        Files.createSymbolicLink(oldHome.resolve("lib"), Jdk.path(System.getProperty("java.home"), "lib"));
        Path newHome = tmp.resolve("java8");
        Path newJava = TestSupport.fakeJava(newHome, "1.8.0_392");
        // The copy puts config.json beside the jar, and its path is what the relaunch must pass.
        Path jar = Files.copy(JAR, tmp.resolve("AlnoviaLauncher.jar"));
        Jdk.writeString(tmp.resolve("config.json"), "{\"javaPath\": \"" + newJava + "\"}");

        // inheritIO sends the launcher's output to the test log instead of an unread pipe.
        Process launcher = new ProcessBuilder(TestSupport.runningJava(), "-Djava.home=" + oldHome, "-jar", jar.toString())
                .inheritIO().start();

        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, launcher.exitValue());
        Path calls = newHome.resolve("calls.txt");
        // The relaunched process may write calls.txt after the launcher has already exited, so
        // this polls.
        assertTrue(TestSupport.waitUntil(() -> Files.exists(calls)));
        // trim drops the newline that echo appends.
        assertEquals("-jar " + jar, TestSupport.readOrEmpty(calls).trim());
    }

    @Test
    void jarCarriesAppletStubsAsAResourceNotAsClasses() throws Exception {
        try (ZipFile zip = new ZipFile(JAR.toFile())) {
            assertNotNull(zip.getEntry("applet-stubs.bin"));
            assertNotNull(zip.getEntry("com/google/gson/Gson.class"));
            // Any java/ entry would mean the applet classes ship as classes rather than inside the
            // resource.
            assertFalse(zip.stream().anyMatch(entry -> entry.getName().startsWith("java/")));
        }
    }
}
