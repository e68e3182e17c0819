/*
 * Copies the bundled applet-stubs resource from the launcher's classpath into a given folder as
 * applet-stubs.jar, and returns its absolute path for module patching on newer Java.
 */
package com.alnovia.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Ships applet-stubs.jar into the install folder for Java 24+ on-top of java.desktop. */
final class AppletStubs {
    private static final String RESOURCE = "/applet-stubs.bin";
    private static final String FILE_NAME = "applet-stubs.jar";

    private AppletStubs() {}

    static Path ensureExtracted(Path installDir) throws IOException {
        Files.createDirectories(installDir);
        Path target = installDir.resolve(FILE_NAME);
        try (InputStream in = AppletStubs.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException("applet-stubs.jar missing from launcher. Re-download OriginLauncher.");
            }
            // Every call overwrites any earlier file, so a stale or partial stub jar is replaced.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // A result under 100 bytes is treated as a failed copy.
        if (!Files.isRegularFile(target) || Files.size(target) < 100) {
            throw new IOException("Failed to install applet compatibility stubs.");
        }
        return target.toAbsolutePath();
    }
}
