/*
 * Gets a Java runtime path for the game, downloading and unpacking a JRE into the bundled
 * directory when no working one exists. ensureJreReady first purges stale leftovers through
 * purgeBrokenBundledJre, then prefers the bundled runtime, then any other usable Java, and only
 * then calls downloadAndExtract. The download streams an archive into the install directory,
 * unpacks it with the system tar command or the zip reader, checks that a java executable inside a
 * bin folder starts, and deletes the archive either way. A marker file in the bundled directory
 * records the install revision, and a missing or older marker gets the whole directory deleted on
 * the next check.
 */
package com.alnovia.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class JreDownloader {
    /**
     * Chunk size for copying the HTTP response to disk: 131,072 bytes per read.
     */
    private static final int BUFFER_SIZE = 128 * 1024;
    /**
     * Resolved once when the class is first loaded, so every download in this process uses the
     * same URL.
     */
    private static final String ADOPTIUM_JRE_URL = OsUtil.adoptiumJreUrl();
    /**
     * Lowest integer the marker file must hold for an existing bundled JRE to be kept; raising it
     * makes every older install count as outdated, so purgeBrokenBundledJre deletes it.
     */
    private static final int JRE_INSTALL_REVISION = 4;
    private static final String JRE_VERSION_FILE = ".origin-jre-version";

    /**
     * Receives a percent in 0..100 and a status message; ensureJreReady reports 0 or 100 itself
     * and passes download progress through DownloadProgress.report.
     */
    public interface ProgressListener {
        void onProgress(int percent, String message);
    }

    private JreDownloader() {
    }

    /** Removes leftover download archives, the legacy bundled Java folder and a bundled JRE that fails or is outdated. */
    public static void purgeBrokenBundledJre(LauncherConfig config) {
        // A null config gives no paths to check, so nothing is deleted.
        if (config == null) {
            return;
        }

        Path installDir = Jdk.path(config.expandedInstallDir());
        Path jreRoot = JavaFinder.bundledJreDirectory(config);
        Path legacyJre = JavaFinder.legacyBundledJreDirectory(config);
        // The current archive names depend on the bundled major version, while the fixed jre-17
        // names below are removed whatever that version is.
        String archiveBase = "jre-" + OsUtil.bundledJreMajor() + "-download";
        try {
            Files.deleteIfExists(installDir.resolve(archiveBase + ".zip"));
            Files.deleteIfExists(installDir.resolve(archiveBase + ".tar.gz"));
            Files.deleteIfExists(installDir.resolve("jre-17-download.zip"));
            Files.deleteIfExists(installDir.resolve("jre-17-download.tar.gz"));
        } catch (IOException ignored) {
        }

        // The legacy directory is removed unconditionally, before the early return below.
        deleteBundledJreDirectory(legacyJre);
        if (!Files.exists(jreRoot)) {
            return;
        }

        // Both checks run; for example a runtime that starts but whose marker holds 3 is below
        // revision 4 and is deleted.
        boolean bundledWorks = JavaFinder.findBundledJava(config) != null;
        boolean revisionCurrent = isBundledJreRevisionCurrent(jreRoot);
        if (!bundledWorks || !revisionCurrent) {
            deleteBundledJreDirectory(jreRoot);
        }
    }

    public static String ensureJreReady(LauncherConfig config, ProgressListener listener) throws IOException {
        // Purging first keeps an outdated or broken bundled JRE from being returned by the lookup
        // below.
        purgeBrokenBundledJre(config);

        // The bundled runtime wins over any other installed Java; listener must be non-null, since
        // every path calls it.
        String bundled = JavaFinder.findBundledJava(config);
        if (bundled != null) {
            listener.onProgress(100, "Using bundled Java.");
            return bundled;
        }

        String existing = JavaFinder.findUsableJava(config);
        if (existing != null) {
            listener.onProgress(100, describeJavaSource(existing, config));
            return existing;
        }

        Path jreRoot = JavaFinder.bundledJreDirectory(config);
        // The message depends on whether a bundled directory still exists after the purge, which
        // means it was kept but no runtime in it was found.
        listener.onProgress(0, Files.exists(jreRoot)
            ? "Repairing Java (replacing old install)..."
            : "Need Java 8 or newer — downloading Temurin " + OsUtil.bundledJreMajor() + " (one-time)...");

        downloadAndExtract(config, listener);

        // Looking the runtime up again confirms the fresh install is found the same way later runs
        // will find it.
        bundled = JavaFinder.findBundledJava(config);
        if (bundled == null) {
            throw new IOException(
                "Could not set up Java. Install any Java 8+ JDK (Temurin, Oracle, Microsoft, "
                    + "Corretto, Azul) or set javaPath in config.json.");
        }

        writeBundledJreRevision(jreRoot);
        listener.onProgress(100, "Java ready.");
        return bundled;
    }

    /**
     * Picks a message by exact string comparison of javaPath against each known source in a fixed
     * order; the config.json message is used whenever javaPath is set in the config, even if it
     * did not match.
     */
    private static String describeJavaSource(String javaPath, LauncherConfig config) {
        String launcherJava = JavaFinder.findLauncherRuntimeJava();
        if (launcherJava != null && launcherJava.equals(javaPath)) {
            return "Using your installed Java.";
        }
        String pathJava = JavaFinder.findPathJava();
        if (pathJava != null && pathJava.equals(javaPath)) {
            return "Using Java from your system PATH.";
        }
        String macJava = JavaFinder.findMacJavaHome();
        if (macJava != null && macJava.equals(javaPath)) {
            return "Using Java installed on your Mac.";
        }
        String bundled = JavaFinder.findBundledJava(config);
        if (bundled != null && bundled.equals(javaPath)) {
            return "Using bundled Java.";
        }
        if (config != null && !Jdk.isBlank(config.javaPath)) {
            return "Using Java from config.json.";
        }
        return "Using Java.";
    }

    private static void downloadAndExtract(LauncherConfig config, ProgressListener listener) throws IOException {
        Path installDir = Jdk.path(config.expandedInstallDir());
        Path jreRoot = JavaFinder.bundledJreDirectory(config);
        String archiveExtension = OsUtil.adoptiumArchiveExtension();
        // Example: with extension .zip and bundled major N the archive is
        // installDir/jre-N-download.zip, one of the names purgeBrokenBundledJre cleans up.
        Path archivePath = installDir.resolve("jre-" + OsUtil.bundledJreMajor() + "-download" + archiveExtension);

        // Emptying the JRE directory first means extraction always starts from an empty folder,
        // whatever a partial earlier install left.
        clearDirectory(jreRoot);
        Files.createDirectories(jreRoot);
        Files.createDirectories(installDir);
        Files.deleteIfExists(archivePath);

        HttpURLConnection connection = HttpSupport.openNoCacheConnection(ADOPTIUM_JRE_URL, true);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);

        // Redirects are followed, so only the final status is checked; any status of 400 or above
        // aborts before anything is written.
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("Java download failed (HTTP " + code + "). Try again.");
        }

        // The length is -1 when the server sends none; it is passed as is with the running byte
        // count after every chunk.
        long total = connection.getContentLengthLong();
        long downloaded = 0;
        DownloadProgress.State progress = new DownloadProgress.State();
        try (InputStream in = connection.getInputStream();
             OutputStream out = Files.newOutputStream(archivePath)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                downloaded += read;
                DownloadProgress.report(progress, downloaded, total,
                    (percent, message) -> listener.onProgress(percent, message),
                    "Downloading Java...");
            }
            out.flush();
        } finally {
            connection.disconnect();
        }

        // Anything under 1,000,000 bytes is treated as a failed or truncated download and removed.
        if (!Files.isRegularFile(archivePath) || Files.size(archivePath) < 1_000_000) {
            Files.deleteIfExists(archivePath);
            throw new IOException("Java download failed. Click Play to retry.");
        }
        listener.onProgress(100, "Installing Java...");
        try {
            // The archive type follows the extension chosen for the OS, not the file's contents.
            if (archiveExtension.equals(".tar.gz")) {
                extractTarGz(archivePath, jreRoot);
            } else {
                extractZip(archivePath, jreRoot);
            }
            MacJreSupport.prepareExtractedJre(jreRoot);
        } finally {
            // The archive is deleted whether extraction succeeded or threw.
            Files.deleteIfExists(archivePath);
        }

        // The extracted folder layout is not fixed, so the executable is searched for rather than
        // built from a known path.
        Path javaExe = locateJavaExecutable(jreRoot);
        if (javaExe != null && OsUtil.isMac()) {
            MacJreSupport.prepareExtractedJre(jreRoot);
        }
        // A missing or non-starting executable leaves no half-working install behind: the whole
        // directory is deleted before throwing.
        if (javaExe == null || !JavaFinder.isValidBundledJava(javaExe)) {
            deleteBundledJreDirectory(jreRoot);
            throw new IOException("Java could not start. Click Play again or install any Java 8+ from adoptium.net.");
        }
        writeBundledJreRevision(jreRoot);
    }

    private static void extractTarGz(Path archivePath, Path destination) throws IOException {
        // Relies on a tar command being on the PATH; if it cannot be started, the message below is
        // thrown.
        ProcessBuilder builder = new ProcessBuilder(
            "tar", "-xzf", archivePath.toAbsolutePath().toString(), "-C", destination.toAbsolutePath().toString());
        // Merging stderr into stdout lets a single read capture tar's error text for the
        // exception.
        builder.redirectErrorStream(true);
        Process process;
        try {
            process = builder.start();
        } catch (IOException ex) {
            throw new IOException("Could not extract Java (tar missing). Install Java from adoptium.net.", ex);
        }
        try {
            // Reading all output before waitFor keeps tar from blocking on a full pipe.
            String output = new String(Jdk.readAllBytes(process.getInputStream()));
            if (process.waitFor() != 0) {
                throw new IOException("Failed to install Java: " + output.trim());
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before converting to IOException so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Java install was interrupted.");
        }
    }

    /**
     * Walks at most 8 levels below jreRoot, keeps files named like the OS java executable whose
     * parent folder is bin, and returns the one with the fewest path segments, or null; for
     * example root/a/bin/java beats root/a/b/c/bin/java.
     */
    private static Path locateJavaExecutable(Path jreRoot) throws IOException {
        try (Stream<Path> walk = Files.walk(jreRoot, 8)) {
            return walk
                .filter(path -> path.getFileName() != null
                    && path.getFileName().toString().equalsIgnoreCase(OsUtil.javaExecutableName()))
                .filter(path -> path.getParent() != null
                    && path.getParent().getFileName().toString().equalsIgnoreCase("bin"))
                .min(Comparator.comparingInt(Path::getNameCount))
                .orElse(null);
        }
    }

    private static void extractZip(Path zipPath, Path destination) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Normalizing and then checking the prefix rejects entries that climb out of
                // destination; an entry named ../x resolves outside it and aborts the whole
                // extraction.
                Path target = destination.resolve(entry.getName()).normalize();
                if (!target.startsWith(destination)) {
                    throw new IOException("Invalid Java archive.");
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parents are created for files too, since an archive need not list directory
                    // entries before their files.
                    Files.createDirectories(target.getParent());
                    try (OutputStream out = Files.newOutputStream(target)) {
                        Jdk.copy(zip, out);
                    }
                    // This extraction sets no file modes from the archive, so on non-Windows hosts
                    // java and jspawnhelper are made executable for every user, since ownerOnly is
                    // false.
                    if (!OsUtil.isWindows() && isJreBinary(target)) {
                        target.toFile().setExecutable(true, false);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    private static boolean isJreBinary(Path path) {
        Path fileName = path.getFileName();
        if (fileName == null) {
            return false;
        }
        String name = fileName.toString();
        return "java".equalsIgnoreCase(name) || "jspawnhelper".equalsIgnoreCase(name);
    }

    /**
     * Deletes everything under directory but keeps the directory itself; reverse path order visits
     * children before their parents, so folders are empty when reached, and failed deletions are
     * skipped, which can leave files behind.
     */
    static void clearDirectory(Path directory) {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(directory)) {
            walk.sorted(Comparator.reverseOrder())
                .forEach(path -> {
                    if (!path.equals(directory)) {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException ignored) {
                        }
                    }
                });
        } catch (IOException ignored) {
        }
    }

    /**
     * Like clearDirectory but also removes jreRoot itself; a null or missing path is ignored.
     */
    static void deleteBundledJreDirectory(Path jreRoot) {
        if (jreRoot == null || !Files.exists(jreRoot)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(jreRoot)) {
            walk.sorted(Comparator.reverseOrder())
                .forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException ignored) {
                    }
                });
        } catch (IOException ignored) {
        }
    }

    /**
     * False for a missing marker, an unreadable file or non-integer text, any of which makes
     * purgeBrokenBundledJre delete the install.
     */
    private static boolean isBundledJreRevisionCurrent(Path jreRoot) {
        try {
            Path marker = jreRoot.resolve(JRE_VERSION_FILE);
            if (!Files.isRegularFile(marker)) {
                return false;
            }
            String text = Jdk.readString(marker).trim();
            return Integer.parseInt(text) >= JRE_INSTALL_REVISION;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Errors are ignored; without the marker the next purge treats the install as outdated and
     * deletes it.
     */
    private static void writeBundledJreRevision(Path jreRoot) {
        try {
            Files.createDirectories(jreRoot);
            Jdk.writeString(jreRoot.resolve(JRE_VERSION_FILE), Integer.toString(JRE_INSTALL_REVISION));
        } catch (IOException ignored) {
        }
    }
}
