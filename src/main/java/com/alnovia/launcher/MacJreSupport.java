/*
 * Prepares a freshly extracted JRE to run on a Mac. prepareExtractedJre returns at once on other
 * systems, or when the root is null or not a directory. Otherwise it first sets execute permission
 * on the binaries found by a bounded walk, then runs xattr over the whole tree. An IOException
 * from the walk reaches the caller, while failures to start or wait for xattr are dropped.
 */
package com.alnovia.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** On Mac, marks an extracted JRE's binaries executable and strips the quarantine attribute from it. */
final class MacJreSupport {
    private MacJreSupport() {
    }

    static void prepareExtractedJre(Path jreRoot) throws IOException {
        if (!OsUtil.isMac() || jreRoot == null || !Files.isDirectory(jreRoot)) {
            return;
        }
        markBinariesExecutable(jreRoot);
        stripQuarantineRecursive(jreRoot);
    }

    private static void markBinariesExecutable(Path jreRoot) throws IOException {
        // Files more than 8 levels below the root are not visited; setExecutable with ownerOnly
        // false grants execute to all users, not just the owner.
        try (Stream<Path> walk = Files.walk(jreRoot, 8)) {
            walk.filter(p -> Files.isRegularFile(p))
                    .filter(MacJreSupport::isJreBinary)
                    .forEach(p -> p.toFile().setExecutable(true, false));
        }
    }

    private static boolean isJreBinary(Path path) {
        Path fileName = path.getFileName();
        // getFileName is null only for a root path, which cannot be a binary.
        if (fileName == null) {
            return false;
        }
        String name = fileName.toString();
        Path parent = path.getParent();
        // Java 9 and newer keep jspawnhelper in lib.
        if ("jspawnhelper".equalsIgnoreCase(name) && parent != null
                && "lib".equalsIgnoreCase(parent.getFileName().toString())) {
            return true;
        }
        // Otherwise counts only files whose direct parent directory is named bin, ignoring case.
        if (parent == null || !"bin".equalsIgnoreCase(parent.getFileName().toString())) {
            return false;
        }
        // For example bin/java and lib/jspawnhelper match, while bin/jar does not.
        return "java".equalsIgnoreCase(name)
                || "javaw".equalsIgnoreCase(name)
                || "jspawnhelper".equalsIgnoreCase(name)
                || "keytool".equalsIgnoreCase(name);
    }

    private static void stripQuarantineRecursive(Path jreRoot) {
        try {
            // The -d option removes the named attribute and -r applies that to every file under
            // the root.
            Process p = new ProcessBuilder("xattr", "-dr", "com.apple.quarantine",
                    jreRoot.toAbsolutePath().toString())
                    .redirectErrorStream(true)
                    .start();
            // Draining the merged output before waitFor keeps xattr from blocking on a full pipe;
            // the output itself is discarded.
            Jdk.readAllBytes(p.getInputStream());
            p.waitFor();
        } catch (IOException | InterruptedException ex) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
