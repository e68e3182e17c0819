/*
 * prepare reads the major version of the Java running the launcher and returns true when it meets
 * the launcher minimum. Otherwise it loads the config, looks for another Java, the configured
 * javaPath first and then what JavaFinder resolves, and starts the launcher jar again with it
 * before ending this process. When nothing qualifies, or loading or relaunching throws
 * IOException, a dialog is shown and the process exits with status 1.
 */
package com.alnovia.launcher;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Ensures the launcher runs on Java 8+: relaunches it with a usable runtime when
 * the current one is too old, otherwise points users to adoptium.net.
 */
final class LauncherBootstrap {
    private LauncherBootstrap() {
    }

    static boolean prepare(String[] args) {
        String runningJava = JavaFinder.findLauncherRuntimeJava();
        // A runtime path that cannot be found counts as major 0, which the dialog reports as Java
        // not found.
        int major = runningJava != null ? JavaFinder.getMajorVersion(runningJava) : 0;
        if (major >= JavaFinder.LAUNCHER_JAVA_MAJOR) {
            return true;
        }

        // An IOException from loading the config or from relaunch falls through to the dialog.
        try {
            LauncherConfig config = LauncherConfig.load(AppPaths.configFile());
            String alternative = findAlternativeLauncherJava(config, runningJava);
            if (alternative != null) {
                relaunch(alternative, args);
                return false;
            }
        } catch (IOException ignored) {
        }

        showJavaRequired(major);
        return false;
    }

    /**
     * The configured javaPath must pass both the usability check and the version rules; otherwise
     * the finder's pick is used if it passes the version rules, or null is returned.
     */
    private static String findAlternativeLauncherJava(LauncherConfig config, String currentJava) {
        if (config != null && !Jdk.isBlank(config.javaPath)) {
            Path custom = Jdk.path(LauncherConfig.expand(config.javaPath));
            if (isBetterLauncherJava(custom, currentJava)) {
                return custom.toAbsolutePath().toString();
            }
        }

        String resolved = JavaFinder.findLauncherJava(config);
        if (isBetterPath(resolved, currentJava)) {
            return resolved;
        }

        return null;
    }

    /**
     * Rejects blank paths, the exact path already running, since relaunching on it would meet the
     * same version, and anything below the minimum major.
     */
    private static boolean isBetterPath(String candidate, String currentJava) {
        if (Jdk.isBlank(candidate)) {
            return false;
        }
        if (currentJava != null && candidate.equals(currentJava)) {
            return false;
        }
        return JavaFinder.getMajorVersion(candidate) >= JavaFinder.LAUNCHER_JAVA_MAJOR;
    }

    private static boolean isBetterLauncherJava(Path candidate, String currentJava) {
        if (!JavaFinder.isUsableLauncherJava(candidate)) {
            return false;
        }
        return isBetterPath(candidate.toAbsolutePath().toString(), currentJava);
    }

    private static void relaunch(String javaExecutable, String[] args) throws IOException {
        Path jar = AppPaths.launcherJar();
        // Relaunching needs a jar file on disk; a null path or one not ending in .jar cannot be
        // passed to -jar.
        if (jar == null || !jar.toString().endsWith(".jar")) {
            throw new IOException("Could not locate AlnoviaLauncher.jar");
        }

        List<String> command = new ArrayList<>();
        command.add(javaExecutable);
        command.add("-jar");
        command.add(jar.toAbsolutePath().toString());
        if (args != null) {
            for (String arg : args) {
                // Blank arguments are dropped; the rest are passed on in order.
                if (!Jdk.isBlank(arg)) {
                    command.add(arg);
                }
            }
        }

        // The child is started without waiting for it, then this process exits with status 0.
        new ProcessBuilder(command)
            .directory(AppPaths.installDirectory().toFile())
            .start();
        System.exit(0);
    }

    private static void showJavaRequired(int detectedMajor) {
        String versionLine = detectedMajor > 0
            ? "This PC is using Java " + detectedMajor + ", which is too old."
            : "Java was not found.";
        String message = versionLine + "\n\n"
            + "Alnovia614 needs any Java 8 or newer (Oracle, Temurin, Microsoft,\n"
            + "Amazon Corretto, Azul, Liberica, GraalVM, etc.).\n\n"
            + "Install any Java 8+ from adoptium.net, then double-click AlnoviaLauncher.jar.";

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        Object[] options = {"Open adoptium.net", "Close"};
        int choice = JOptionPane.showOptionDialog(null, message, "Alnovia614 — Java required",
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
            null, options, options[0]);
        // Index 0 is the first option; closing the dialog returns -1, which skips the browser, and
        // the exit status is 1 either way.
        if (choice == 0) {
            try {
                Desktop.getDesktop().browse(URI.create("https://adoptium.net/"));
            } catch (Exception ignored) {
            }
        }
        System.exit(1);
    }
}
