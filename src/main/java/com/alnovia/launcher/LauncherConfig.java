/*
 * Holds launcher settings read from JSON with Gson, each public field mapping to a key of the same
 * name. Field initializers supply defaults for keys missing from the file, and normalize then
 * replaces null or blank values, since an explicit null in the JSON overrides an initializer. load
 * reads the external file when it exists, falls back to the config.json resource, and always
 * normalizes before returning.
 */
package com.alnovia.launcher;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class LauncherConfig {
    private static final String DEFAULT_CLIENT_URL =
        "https://game-server.example/play/Alnovia614.jar";
    private static final String DEFAULT_CACHE_URL =
        "https://game-server.example/play/alnovia614cache.zip";
    /**
     * Default JVM options used when javaArgs is blank; they end with a 768 MB maximum heap, a 256
     * MB starting heap and a 2 MB thread stack.
     */
    private static final String DEFAULT_JAVA_ARGS =
        "-XX:+DisableAttachMechanism"
            + " -Drunelite.launcher.blacklistedDlls="
            + "RTSSHooks.dll,RTSSHooks64.dll,NahimicOSD.dll,NahimicMSIOSD.dll,"
            + "Nahimic2OSD.dll,Nahimic2DevProps.dll,k_fps32.dll,k_fps64.dll,"
            + "SS2DevProps.dll,SS2OSD.dll,GTIII-OSD64-GL.dll,GTIII-OSD64-VK.dll,"
            + "GTIII-OSD64.dll"
            + " -Xmx768m -Xms256m -Xss2m";

    public String name = "Spawnscape614";
    public String clientUrl = DEFAULT_CLIENT_URL;
    public String cacheUrl = DEFAULT_CACHE_URL;
    /** Optional URL of a {@link ClientManifest} JSON document. */
    public String clientManifestUrl = "";
    public String clientFileName = "Alnovia614.jar";
    public String installDir = defaultInstallDir();
    public String cacheDir = defaultCacheDir();
    /**
     * Empty means no configured Java; normalize keeps it empty rather than filling in a default.
     */
    public String javaPath = "";
    public String javaArgs = DEFAULT_JAVA_ARGS;
    public boolean debugConsole = false;
    public Links links = new Links();

    public static final class Links {
        public String website = "https://game-server.example/";
        public String store = "https://game-server.example/store.html";
        public String vote = "https://game-server.example/vote.html";
        public String discord = "https://discord.gg/example-invite";
    }

    /** Remote client manifest: download URL, file name and version. */
    public static final class ClientManifest {
        public String url;
        public String filename;
        public int version;
    }

    /**
     * Paths are stored unexpanded, as with the %USERPROFILE% default of cacheDir; code that builds
     * file paths uses these expanded forms.
     */
    public String expandedInstallDir() {
        return expand(installDir);
    }

    public String expandedCacheDir() {
        return expand(cacheDir);
    }

    public static String expand(String value) {
        return OsUtil.expandPath(value);
    }

    private static String defaultInstallDir() {
        return OsUtil.defaultInstallDir();
    }

    private static String defaultCacheDir() {
        // Kept as a placeholder string; it is resolved through expandedCacheDir.
        return "%USERPROFILE%\\Alnovia614";
    }

    /**
     * Strings with a default are reset when null or blank; clientManifestUrl and javaPath only go
     * from null to empty, because empty is their unset value, and link fields are reset only when
     * null, so an empty link stays empty. Example: JSON with javaArgs set to a single space gets
     * the default JVM options back.
     */
    public void normalize() {
        if (Jdk.isBlank(name)) {
            name = "Spawnscape614";
        }
        if (Jdk.isBlank(clientUrl)) {
            clientUrl = DEFAULT_CLIENT_URL;
        }
        if (clientManifestUrl == null) {
            clientManifestUrl = "";
        }
        if (Jdk.isBlank(clientFileName)) {
            clientFileName = "Alnovia614.jar";
        }
        if (Jdk.isBlank(installDir)) {
            installDir = defaultInstallDir();
        }
        if (Jdk.isBlank(cacheUrl)) {
            cacheUrl = DEFAULT_CACHE_URL;
        }
        if (Jdk.isBlank(cacheDir)) {
            cacheDir = defaultCacheDir();
        }
        if (javaPath == null) {
            javaPath = "";
        }
        if (Jdk.isBlank(javaArgs)) {
            javaArgs = DEFAULT_JAVA_ARGS;
        }
        if (links == null) {
            links = new Links();
        }
        if (links.website == null) {
            links.website = "https://game-server.example/";
        }
        if (links.store == null) {
            links.store = "https://game-server.example/store.html";
        }
        if (links.vote == null) {
            links.vote = "https://game-server.example/vote.html";
        }
        if (links.discord == null) {
            links.discord = "https://discord.gg/example-invite";
        }
    }

    public static LauncherConfig load(Path externalConfig) throws IOException {
        Gson gson = new Gson();
        LauncherConfig config;
        // A file beside the launcher wins over the bundled resource; when neither exists an
        // IOException is thrown.
        if (Files.isRegularFile(externalConfig)) {
            try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(externalConfig), StandardCharsets.UTF_8)) {
                config = gson.fromJson(reader, LauncherConfig.class);
            }
        } else {
            try (InputStream in = LauncherConfig.class.getResourceAsStream("/config.json")) {
                if (in == null) {
                    throw new IOException("config.json not found beside launcher or in resources.");
                }
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    config = gson.fromJson(reader, LauncherConfig.class);
                }
            }
        }
        // Gson returns null for an empty document, so an empty file yields the defaults.
        if (config == null) {
            config = new LauncherConfig();
        }
        // Normalizing on both paths means no string field is null when load returns, whichever
        // source was read.
        config.normalize();
        return config;
    }
}
