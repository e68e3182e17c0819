/*
 * Works out where the game client JAR comes from and where it goes, then installs or refreshes it.
 * resolveTarget merges config values with an optional server manifest into a ClientTarget.
 * ensureClientReady seeds that path from a copy beside the launcher and skips updating while a
 * tracked client runs. Otherwise it calls downloadAndReplace, falling back to an existing valid
 * JAR if the download fails. isValidClientJar is the one test of a usable JAR used throughout.
 */
package com.alnovia.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class ClientDownloader {
    private static final int BUFFER_SIZE = 131072;
    private static final int PROGRESS_INTERVAL_MS = 200;
    /**
     * JARs under about 2 MB are rejected before their manifest is read.
     */
    private static final long MIN_CLIENT_BYTES = 2_000_000L;

    /** Resolved client download URL and local file name (from config and optional server manifest). */
    public static final class ClientTarget {
        private final String url;
        private final String fileName;
        private final Path fullPath;

        public ClientTarget(String url, String fileName, Path fullPath) {
            this.url = url;
            this.fileName = fileName;
            this.fullPath = fullPath;
        }

        public String url() {
            return url;
        }

        public String fileName() {
            return fileName;
        }

        public Path fullPath() {
            return fullPath;
        }
    }

    private ClientDownloader() {}

    /**
     * Manifest values override config one field at a time. A blank url or an unsafe filename
     * leaves the config value in place, and any manifest failure keeps both config values.
     */
    public static ClientTarget resolveTarget(LauncherConfig config) throws IOException {
        if (config == null) {
            throw new IOException("Launcher configuration is missing.");
        }
        String url = config.clientUrl;
        String fileName = config.clientFileName;
        Path installDir = Jdk.path(config.expandedInstallDir());
        if (!Jdk.isBlank(config.clientManifestUrl)) {
            try {
                LauncherConfig.ClientManifest manifest = fetchManifest(config.clientManifestUrl);
                if (!Jdk.isBlank(manifest.url)) {
                    url = manifest.url;
                }
                // A manifest file name must resolve strictly inside the install folder; see
                // staysInside.
                if (!Jdk.isBlank(manifest.filename) && staysInside(installDir, manifest.filename)) {
                    fileName = manifest.filename;
                }
            } catch (IOException ignored) {
                // Fall back to clientUrl / clientFileName from config.json.
            }
        }
        if (Jdk.isBlank(url)) {
            throw new IOException("Client download URL is not configured.");
        }
        if (Jdk.isBlank(fileName)) {
            // When neither source names a file, a fixed default name is used.
            fileName = "Alnovia614.jar";
        }
        Files.createDirectories(installDir);
        return new ClientTarget(url, fileName, installDir.resolve(fileName));
    }

    /**
     * Normalizes both paths before comparing. For example, "../client.jar" resolves above dir and
     * is rejected, and "." resolves to dir itself and is also rejected. Invalid path strings are
     * rejected through the caught exception.
     */
    private static boolean staysInside(Path dir, String name) {
        try {
            Path base = dir.toAbsolutePath().normalize();
            Path resolved = base.resolve(name).normalize();
            return !resolved.equals(base) && resolved.startsWith(base);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** Makes sure a valid client JAR is installed, updating it from the server when possible. */
    public static void ensureClientReady(ClientTarget target, ProgressListener listener) throws IOException {
        Path jarPath = target.fullPath();
        Path installDir = jarPath.getParent();
        if (installDir == null) {
            throw new IOException("Invalid client install path.");
        }
        Files.createDirectories(installDir);

        // A client JAR with the same file name placed next to the launcher serves as an offline
        // seed.
        Path packed = AppPaths.installDirectory().resolve(jarPath.getFileName().toString());
        // The seed is copied only when it is valid, has a different path, and the install location
        // has no valid JAR, so a good installed client is never overwritten by it.
        if (isValidClientJar(packed) && !packed.equals(jarPath) && !isValidClientJar(jarPath)) {
            Files.copy(packed, jarPath, StandardCopyOption.REPLACE_EXISTING);
            listener.onProgress(100, "Using packed Alnovia614 client...");
        }

        // While a tracked client process is alive, the JAR is left untouched and no download
        // happens.
        if (isValidClientJar(jarPath) && ClientRuntime.hasRunningClients(jarPath)) {
            listener.onProgress(100, "Client already open. Launching another...");
            return;
        }

        try {
            downloadAndReplace(target, listener);
        } catch (IOException downloadError) {
            // On download failure the seed copy is tried again, and then any valid installed JAR
            // is accepted. The download error is rethrown only when no usable JAR remains.
            if (isValidClientJar(packed) && !packed.equals(jarPath) && !isValidClientJar(jarPath)) {
                Files.copy(packed, jarPath, StandardCopyOption.REPLACE_EXISTING);
            }
            if (isValidClientJar(jarPath)) {
                listener.onProgress(100, "Using installed client (update skipped).");
                return;
            }
            throw downloadError;
        }

        if (!isValidClientJar(jarPath)) {
            throw new IOException("Client download finished but " + jarPath.getFileName() + " is invalid.");
        }
    }

    /**
     * Can be called directly, and it repeats the running-client check so it never replaces the JAR
     * under a live tracked process.
     */
    public static void downloadAndReplace(ClientTarget target, ProgressListener listener) throws IOException {
        Path jarPath = target.fullPath();
        Path installDir = jarPath.getParent();
        if (installDir == null) {
            throw new IOException("Invalid client install path.");
        }
        Files.createDirectories(installDir);

        if (isValidClientJar(jarPath) && ClientRuntime.hasRunningClients(jarPath)) {
            listener.onProgress(100, "Client already open. Launching another...");
            return;
        }

        if (Jdk.isBlank(target.url())) {
            throw new IOException("Client download URL is not configured.");
        }

        // Downloads go to <jar>.download so that a broken transfer never leaves a half-written
        // file at the real JAR path.
        Path tempPath = downloadTempPath(jarPath);
        Files.deleteIfExists(tempPath);

        listener.onProgress(0, "Downloading latest Alnovia614 client...");
        HttpURLConnection connection = HttpSupport.openNoCacheConnection(target.url(), true);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);

        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("Client download failed: HTTP " + code);
        }

        long total = connection.getContentLengthLong();
        long downloaded = 0;
        long lastProgressAt = 0;
        int lastPercent = -1;

        try (InputStream in = connection.getInputStream();
             OutputStream out = Files.newOutputStream(tempPath)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                downloaded += read;
                long now = System.currentTimeMillis();
                // Progress is reported when the whole percent changes or at least
                // PROGRESS_INTERVAL_MS has passed. For example, 5,000,000 of 20,000,000 bytes
                // gives 25. Without a content length, percent stays -1 and byte counts are shown
                // instead.
                int percent = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : -1;
                if (percent == lastPercent && now - lastProgressAt < PROGRESS_INTERVAL_MS) {
                    continue;
                }
                lastPercent = percent;
                lastProgressAt = now;
                if (percent >= 0) {
                    listener.onProgress(percent, "Downloading latest Alnovia614 client... " + percent + "%");
                } else {
                    listener.onProgress(0, "Downloading latest Alnovia614 client... "
                        + formatBytes(downloaded)
                        + (total > 0 ? " / " + formatBytes(total) : ""));
                }
            }
            out.flush();
        } finally {
            connection.disconnect();
        }

        // Checks run from cheapest to strictest, and each failure deletes the temp file so the
        // next attempt starts clean.
        if (!Files.isRegularFile(tempPath) || Files.size(tempPath) == 0) {
            Files.deleteIfExists(tempPath);
            throw new IOException("Download failed - file was not saved.");
        }

        if (!isValidClientJar(tempPath)) {
            long badSize = Files.size(tempPath);
            Files.deleteIfExists(tempPath);
            throw new IOException("Downloaded client is invalid ("
                + formatBytes(badSize) + "). Check the file at " + target.url());
        }

        // A size that differs from the advertised Content-Length is treated as a truncated
        // transfer, even if the JAR opens.
        if (total > 0 && Files.size(tempPath) != total) {
            long gotSize = Files.size(tempPath);
            Files.deleteIfExists(tempPath);
            throw new IOException("Download incomplete. Expected " + formatBytes(total)
                + " but got " + formatBytes(gotSize) + ". Try again.");
        }

        try {
            // The real JAR is replaced in a single move. If the move fails, a still-valid existing
            // JAR is kept and launched.
            Files.move(tempPath, jarPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            Files.deleteIfExists(tempPath);
            if (isValidClientJar(jarPath)) {
                listener.onProgress(100, "Update skipped — client already open. Launching another...");
                return;
            }
            throw new IOException(
                "Could not install client. Close Alnovia614 and click Play again.");
        }

        listener.onProgress(100, "Download complete. Starting Alnovia614...");
    }

    /**
     * Valid means a regular file of at least MIN_CLIENT_BYTES whose manifest has a non-blank
     * Main-Class. Open or read errors count as invalid.
     */
    public static boolean isValidClientJar(Path jarPath) {
        if (!Files.isRegularFile(jarPath)) {
            return false;
        }
        try {
            long size = Files.size(jarPath);
            if (size < MIN_CLIENT_BYTES) {
                return false;
            }
            try (JarFile jar = new JarFile(jarPath.toFile())) {
                Manifest manifest = jar.getManifest();
                String mainClass = manifest == null
                    ? null
                    : manifest.getMainAttributes().getValue("Main-Class");
                return !Jdk.isBlank(mainClass);
            }
        } catch (IOException ex) {
            return false;
        }
    }

    /** Throws when the client JAR is missing or not a valid runnable JAR. */
    public static void validateClientJar(Path jarPath) throws IOException {
        if (isValidClientJar(jarPath)) {
            return;
        }
        // The reported size is 0 when the file does not exist.
        long size = Files.exists(jarPath) ? Files.size(jarPath) : 0;
        throw new IOException("Client JAR is invalid ("
            + formatBytes(size) + "). Click Play to download again.");
    }

    private static Path downloadTempPath(Path jarPath) {
        return Jdk.path(jarPath.toString() + ".download");
    }

    /**
     * Below 1 MiB the result is whole KB, so 1,500 bytes gives "1 KB". At 1 MiB or more it shows
     * one decimal of MiB, so 3,145,728 gives "3.0 MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024 * 1024) {
            return (bytes / 1024) + " KB";
        }
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Uses 15-second timeouts, shorter than the client download. HTTP errors, an empty body that
     * Gson maps to null, and malformed JSON all become IOException, which resolveTarget answers by
     * falling back to config.
     */
    private static LauncherConfig.ClientManifest fetchManifest(String manifestUrl) throws IOException {
        HttpURLConnection connection = HttpSupport.openNoCacheConnection(manifestUrl, true);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("Manifest request failed: HTTP " + code);
        }
        try (InputStream in = connection.getInputStream()) {
            LauncherConfig.ClientManifest manifest = new Gson().fromJson(
                new InputStreamReader(in, StandardCharsets.UTF_8),
                LauncherConfig.ClientManifest.class
            );
            if (manifest == null) {
                throw new IOException("Manifest is empty.");
            }
            return manifest;
        } catch (JsonParseException ex) {
            throw new IOException("Manifest is not valid JSON.", ex);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Receives a 0 to 100 percent and a status message. Callers here pass 0 with a byte-count
     * message when the total size is unknown.
     */
    public interface ProgressListener {
        void onProgress(int percent, String message);
    }
}
