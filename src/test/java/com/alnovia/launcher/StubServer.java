package com.alnovia.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

/** Runs the stand-in game server, stubs/GameServer.java, in a child JVM on a free port. */
final class StubServer implements AutoCloseable {
    final Path folder;
    final Path www;
    private final String base;
    private final Process process;

    StubServer(Path folder) throws IOException {
        this.folder = folder;
        this.www = folder.resolve("stub-server").resolve("www");
        process = new ProcessBuilder(TestSupport.runningJava(), "stubs/GameServer.java", "0", folder.toString())
                .redirectErrorStream(true)
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        do {
            line = out.readLine();
            if (line == null) {
                throw new IOException("stand-in server did not start");
            }
        } while (!line.startsWith("Serving "));
        base = line.split(" ")[1];
    }

    String url(String name) {
        return base + name;
    }

    /** The config.json that the server wrote, loaded as the launcher loads it. */
    LauncherConfig config() throws IOException {
        return LauncherConfig.load(folder.resolve("config.json"));
    }

    /** The same, with its install and cache folders moved into dir. */
    LauncherConfig config(Path dir) throws IOException {
        LauncherConfig config = config();
        config.installDir = dir.resolve("install").toString();
        config.cacheDir = dir.resolve("cache").toString();
        return config;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
