/*
 * Starts the game client as a separate JVM. It makes sure a working Java is available, fetching a
 * JRE if needed, and checks the client JAR. It then builds a java command whose flags depend on
 * the Java major version, the operating system and the configured extra arguments. Finally it
 * launches that command from the install folder and registers the process with ClientRuntime.
 */
package com.alnovia.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class GameLauncher {
    private GameLauncher() {}

    public static void start(LauncherConfig config, ClientDownloader.ClientTarget target, String javaExecutable) throws IOException {
        if (config == null) {
            throw new IOException("Launcher configuration is missing.");
        }
        // A missing or unsuitable Java triggers a JRE install with progress ignored. The result is
        // checked again, and a second failure stops the launch.
        if (Jdk.isBlank(javaExecutable) || !JavaFinder.isRequiredJavaVersion(javaExecutable)) {
            javaExecutable = JreDownloader.ensureJreReady(config, (percent, message) -> {});
        }
        if (Jdk.isBlank(javaExecutable) || !JavaFinder.isRequiredJavaVersion(javaExecutable)) {
            throw new IOException("No working Java found.");
        }
        if (target == null || target.fullPath() == null) {
            throw new IOException("Client install path is missing.");
        }

        Path clientJar = target.fullPath();
        Path installDir = clientJar.getParent();
        if (installDir == null) {
            throw new IOException("Client install path is invalid.");
        }
        Files.createDirectories(installDir);
        ClientDownloader.validateClientJar(clientJar);

        List<String> command = new ArrayList<>();
        command.add(javaExecutable);
        int major = JavaFinder.getMajorVersion(javaExecutable);
        // From Java 9 on, module encapsulation applies, so reflective access to these packages is
        // opened for the client.
        if (major >= 9) {
            command.add("--add-opens");
            command.add("java.base/java.lang=ALL-UNNAMED");
            command.add("--add-opens");
            command.add("java.desktop/java.awt=ALL-UNNAMED");
            command.add("--add-opens");
            command.add("java.desktop/sun.awt=ALL-UNNAMED");
        }
        // On Java 24 and later the applet stubs are patched into java.desktop. If extraction
        // fails, only the export is added and the launch still goes ahead.
        if (major >= 24) {
            try {
                Path stubs = AppletStubs.ensureExtracted(installDir);
                command.add("--patch-module");
                command.add("java.desktop=" + stubs);
                command.add("--add-exports");
                command.add("java.desktop/java.applet=ALL-UNNAMED");
            } catch (IOException ex) {
                command.add("--add-exports");
                command.add("java.desktop/java.applet=ALL-UNNAMED");
            }
        }
        if (OsUtil.isMac()) {
            // Turn off the Metal and OpenGL pipelines on macOS and use Quartz.
            command.add("-Dsun.java2d.metal=false");
            command.add("-Dsun.java2d.opengl=false");
            command.add("-Dapple.awt.graphics.UseQuartz=true");
        }
        String javaArgs = config.javaArgs == null ? "" : config.javaArgs;
        // Extra arguments are split on whitespace, so quoting is not honored, and blank pieces
        // from leading spaces are dropped. They sit before -jar so the JVM reads them as its own
        // options.
        for (String arg : javaArgs.split("\\s+")) {
            if (!Jdk.isBlank(arg)) {
                command.add(arg);
            }
        }
        command.add("-jar");
        command.add(clientJar.toAbsolutePath().toString());

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(installDir.toFile());
        builder.inheritIO();
        Process process = builder.start();
        ClientRuntime.track(process);
    }
}
