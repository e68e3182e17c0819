/*
 * Tests how the launcher picks a Java for Play Now and the helpers behind that choice, using fake
 * java executables from TestSupport.fakeJava made with a version string, or with null for one
 * whose version cannot be read. The bundled-JRE tests put a fake java in the folder that
 * JavaFinder.bundledJreDirectory returns, with or without a revision marker; purgeBrokenBundledJre
 * must delete that folder unless both the marker and a working java are there. The Mac test runs
 * this class's main in a child JVM started with os.name set to Mac OS X.
 */
package com.alnovia.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Java setup for Play Now (bundled, configured or discovered Java) and the rules under it. */
class JavaSetupTest {
    @TempDir
    Path tmp;

    private LauncherConfig config() {
        LauncherConfig config = new LauncherConfig();
        config.installDir = tmp.resolve("install").toString();
        return config;
    }

    /** A jre-11 in the install folder, with the revision marker a finished install writes. */
    private Path bundledJre(LauncherConfig config, String version, boolean marked) throws Exception {
        Path root = JavaFinder.bundledJreDirectory(config);
        Path java = TestSupport.fakeJava(root, version);
        if (marked) {
            // A finished install's marker, written with the content "4"; the last purge case shows
            // a JRE with it and a working java is kept.
            Jdk.writeString(root.resolve(".origin-jre-version"), "4");
        }
        return java;
    }

    @Test
    void ensureJreReadyUsesTheBundledJre() throws Exception {
        LauncherConfig config = config();
        Path java = bundledJre(config, "11.0.22", true);
        List<String> messages = new ArrayList<>();

        String found = JreDownloader.ensureJreReady(config, (percent, message) -> messages.add(message));

        // The bundled java comes back as an absolute path, while a javaPath from config.json comes
        // back exactly as written.
        assertEquals(java.toAbsolutePath().toString(), found);
        assertEquals(List.of("Using bundled Java."), messages);
    }

    @Test
    void ensureJreReadyUsesTheJavaPathOfConfigJson() throws Exception {
        Path java = TestSupport.fakeJava(tmp.resolve("java8"), "1.8.0_392");
        Path file = tmp.resolve("config.json");
        // Written by hand and read through LauncherConfig.load, so JSON loading is covered too;
        // installDir names a folder this test never fills, so no bundled JRE competes.
        Jdk.writeString(file, "{\"installDir\": \"" + tmp.resolve("install") + "\", \"javaPath\": \"" + java + "\"}");
        List<String> messages = new ArrayList<>();

        String found = JreDownloader.ensureJreReady(LauncherConfig.load(file), (percent, message) -> messages.add(message));

        assertEquals(java.toString(), found);
        assertEquals(List.of("Using Java from config.json."), messages);
    }

    @Test
    void majorVersionReadsOldAndNewSchemes() throws Exception {
        // The old scheme takes the number after "1.", so 1.8.0_392 gives 8; the new one takes the
        // first number, so 11.0.22 gives 11 and 21 gives 21; text with no version gives 0.
        assertEquals(8, JavaFinder.parseMajorVersion("java version \"1.8.0_392\""));
        assertEquals(11, JavaFinder.parseMajorVersion("openjdk version \"11.0.22\" 2024-01-16"));
        assertEquals(21, JavaFinder.parseMajorVersion("openjdk version \"21\" 2023-09-19"));
        assertEquals(0, JavaFinder.parseMajorVersion("no java here"));
        assertEquals(7, JavaFinder.getMajorVersion(TestSupport.fakeJava(tmp.resolve("old"), "1.7.0_80").toString()));
        // A java whose version cannot be read, and a path with no java at all, both give 0 rather
        // than an exception.
        assertEquals(0, JavaFinder.getMajorVersion(TestSupport.fakeJava(tmp.resolve("bad"), null).toString()));
        assertEquals(0, JavaFinder.getMajorVersion(tmp.resolve("none").toString()));
    }

    @Test
    void purgeRemovesBundledJreWithoutMarkerOrWhoseJavaFails() throws Exception {
        LauncherConfig config = config();
        Path root = JavaFinder.bundledJreDirectory(config);
        // No marker, though its java works: removed.
        bundledJre(config, "11.0.22", false);
        JreDownloader.purgeBrokenBundledJre(config);
        assertFalse(Files.exists(root));

        // Marked, but its java reports no version: removed.
        bundledJre(config, null, true);
        JreDownloader.purgeBrokenBundledJre(config);
        assertFalse(Files.exists(root));

        // Marked, with a working java: kept.
        bundledJre(config, "11.0.22", true);
        JreDownloader.purgeBrokenBundledJre(config);
        assertTrue(Files.exists(root));
    }

    @Test
    void missingOrTooOldJavaPathIsClearedAndDiscoveryTakesOver() throws Exception {
        String tooOld = TestSupport.fakeJava(tmp.resolve("old"), "1.7.0_80").toString();
        // A javaPath that does not exist and one that is Java 7 must both be cleared to an empty
        // string, with discovery returning another java of version 8 or newer, so the host needs
        // one.
        for (String javaPath : new String[] {tmp.resolve("none").resolve("java").toString(), tooOld}) {
            LauncherConfig config = config();
            config.javaPath = javaPath;
            String found = JavaFinder.findUsableJava(config);
            assertEquals("", config.javaPath);
            assertNotEquals(javaPath, found);
            assertTrue(JavaFinder.getMajorVersion(found) >= 8, found);
        }
    }

    @Test
    void expandPathTurnsOnlyALeadingTildeIntoHome() {
        String home = Jdk.isBlank(System.getenv("HOME")) ? System.getProperty("user.home") : System.getenv("HOME");
        // Only the leading tilde becomes the home folder; the one in a~b stays, and in the Windows
        // path backslashes become slashes while PROGRA~1 keeps its tilde.
        assertEquals(home + "/games/a~b", OsUtil.expandPath("~/games/a~b"));
        assertEquals("C:/PROGRA~1/Java/jdk/bin/java.exe", OsUtil.expandPath("C:\\PROGRA~1\\Java\\jdk\\bin\\java.exe"));
    }

    /** Started by the next test in a JVM that takes itself for a Mac: prepares the JRE at args[0]. */
    public static void main(String[] args) throws Exception {
        // Runs in the child JVM below; an exception here ends that JVM with a non-zero exit code,
        // which fails the test.
        MacJreSupport.prepareExtractedJre(Jdk.path(args[0]));
    }

    @Test
    void macMarksJspawnhelperInLibExecutable() throws Exception {
        // The layout of an unpacked macOS JRE, with the Java home under Contents/Home; the helper
        // is a one-byte file written with default permissions.
        Path helper = tmp.resolve("jre").resolve("jdk-11.0.22+7-jre/Contents/Home/lib/jspawnhelper");
        Files.createDirectories(helper.getParent());
        Files.write(helper, new byte[] {0});
        // The child gets the test classpath so it can load this class and MacJreSupport, and its
        // output goes to the test's own output.
        Process mac = new ProcessBuilder(TestSupport.runningJava(), "-Dos.name=Mac OS X",
                "-cp", System.getProperty("java.class.path"), JavaSetupTest.class.getName(),
                tmp.resolve("jre").toString()).inheritIO().start();
        assertEquals(0, mac.waitFor());
        // Execute permission for others is checked, not only for the owner.
        assertTrue(Files.getPosixFilePermissions(helper).contains(PosixFilePermission.OTHERS_EXECUTE));
    }

    @Test
    void jreDownloadAsksForTheArchiveTypeItUnpacks() {
        // The extension carries a leading dot that is dropped before matching, so ".tar.gz" must
        // end the URL as "&archive_type=tar.gz".
        String extension = OsUtil.adoptiumArchiveExtension();
        assertTrue(OsUtil.adoptiumJreUrl().endsWith("&archive_type=" + extension.substring(1)));
        // Only Linux is tied to one value; on other systems the URL need only match the extension
        // returned.
        if (OsUtil.isLinux()) {
            assertEquals(".tar.gz", extension);
        }
    }
}
