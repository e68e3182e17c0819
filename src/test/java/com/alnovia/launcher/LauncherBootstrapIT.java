package com.alnovia.launcher;

import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The packaged AlnoviaLauncher.jar: what it carries. */
class LauncherBootstrapIT {
    private static final Path JAR = Jdk.path("target", "AlnoviaLauncher.jar").toAbsolutePath();

    @Test
    void jarCarriesAppletStubsAsAResourceNotAsClasses() throws Exception {
        try (ZipFile zip = new ZipFile(JAR.toFile())) {
            assertNotNull(zip.getEntry("applet-stubs.bin"));
            assertNotNull(zip.getEntry("com/google/gson/Gson.class"));
            assertFalse(zip.stream().anyMatch(entry -> entry.getName().startsWith("java/")));
        }
    }
}
