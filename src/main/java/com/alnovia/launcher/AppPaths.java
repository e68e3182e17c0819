/*
 * Finds where the launcher lives on disk from the code source of the Main class. installDirectory
 * returns the JAR's folder, or the class directory itself when run unpacked, and falls back to the
 * user.dir working directory when the location is absent, unusable or throws. configFile and
 * launcherJar build on the same lookup.
 */
package com.alnovia.launcher;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;

/** Install directory: the folder the launcher runs from, holding config.json. */
public final class AppPaths {
    private AppPaths() {}

    public static Path installDirectory() {
        try {
            CodeSource source = Main.class.getProtectionDomain().getCodeSource();
            if (source != null && source.getLocation() != null) {
                Path location = Jdk.path(source.getLocation().toURI());
                // Only a location whose path ends in .jar counts as a packaged launcher, and its
                // parent folder becomes the install directory.
                if (location.toString().endsWith(".jar")) {
                    return location.getParent();
                }
                if (Files.isDirectory(location)) {
                    return location;
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        return Jdk.path(System.getProperty("user.dir"));
    }

    public static Path configFile() {
        return installDirectory().resolve("config.json");
    }

    /** Absolute path to this running launcher JAR, or null if not run from a JAR. */
    public static Path launcherJar() {
        try {
            CodeSource source = Main.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return null;
            }
            Path location = Jdk.path(source.getLocation().toURI());
            // Unpacked class directories give null here, unlike installDirectory, which returns
            // them.
            if (!location.toString().endsWith(".jar")) {
                return null;
            }
            return location.toAbsolutePath();
        } catch (Exception ex) {
            return null;
        }
    }
}
