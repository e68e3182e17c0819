/*
 * Checks, repairs and installs the game cache under a fixed subfolder of the configured cache
 * path. validateCache runs ordered file checks and returns the first failure as a readable reason.
 * ensureCacheReady either reports success or wipes the folder and calls downloadCache, which
 * streams a zip, extracts it, re-validates the result and removes the zip whether or not those
 * steps succeed.
 */
package com.alnovia.launcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class CacheInstaller {
    /** The cache uses a single main_file_cache.dat2 plus idx files. */
    private static final int INDEX_COUNT = 34;
    /**
     * A dat2 of 0 or 1 byte (up to JAGEX_STUB_BYTES) is reported as empty; anything larger but
     * under about 5 MB is reported as too small.
     */
    private static final long MIN_DAT2_BYTES = 5_000_000L;
    private static final long JAGEX_STUB_BYTES = 1L;
    private static final String CACHE_SUBDIR = "Runescape";

    private CacheInstaller() {}

    /**
     * reason is never null, and it is empty when ok is true.
     */
    public static final class ValidationResult {
        public final boolean ok;
        public final String reason;

        ValidationResult(boolean ok, String reason) {
            this.ok = ok;
            this.reason = reason == null ? "" : reason;
        }

        static ValidationResult valid() {
            return new ValidationResult(true, "");
        }

        static ValidationResult invalid(String reason) {
            return new ValidationResult(false, reason);
        }
    }

    /**
     * Every cache file lives in CACHE_SUBDIR beneath the config's expanded cache directory.
     */
    public static Path cacheDirectory(LauncherConfig config) {
        return Jdk.path(config.expandedCacheDir()).resolve(CACHE_SUBDIR);
    }

    public static boolean isCacheReady(LauncherConfig config) {
        return validateCache(config).ok;
    }

    /**
     * Checks stop at the first failure, in this order: folder, dat2 presence, dat2 size, idx255,
     * idx0 to idx33, then a header read. The reason therefore names only one problem.
     */
    public static ValidationResult validateCache(LauncherConfig config) {
        if (config == null) {
            return ValidationResult.invalid("missing launcher config");
        }
        Path dir = cacheDirectory(config);
        if (!Files.isDirectory(dir)) {
            return ValidationResult.invalid("cache folder missing");
        }
        Path dat2 = dir.resolve("main_file_cache.dat2");
        if (!Files.isRegularFile(dat2)) {
            // If dat2 is absent here but present one CACHE_SUBDIR level deeper, the archive was
            // extracted with its top folder kept, so that case gets its own message.
            if (hasMisplacedCache(config)) {
                return ValidationResult.invalid("cache extracted into wrong folder");
            }
            return ValidationResult.invalid("main_file_cache.dat2 missing");
        }
        try {
            long datSize = Files.size(dat2);
            // Worked case: a 1-byte file takes the empty branch, a 3,000,000-byte file takes the
            // too-small branch, and a 6,000,000-byte file passes on.
            if (datSize <= JAGEX_STUB_BYTES) {
                return ValidationResult.invalid("main_file_cache.dat2 is empty");
            }
            if (datSize < MIN_DAT2_BYTES) {
                return ValidationResult.invalid("main_file_cache.dat2 too small");
            }
        } catch (IOException ex) {
            return ValidationResult.invalid("cannot read main_file_cache.dat2");
        }
        if (!isUsableIndex(dir.resolve("main_file_cache.idx255"))) {
            return ValidationResult.invalid("main_file_cache.idx255 missing or empty");
        }
        List<String> missingIdx = new ArrayList<>();
        for (int i = 0; i < INDEX_COUNT; i++) {
            Path idx = dir.resolve("main_file_cache.idx" + i);
            if (!Files.isRegularFile(idx)) {
                missingIdx.add("idx" + i);
            }
        }
        // Up to three gaps are listed by name; for example, missing idx3 and idx7 gives "missing
        // idx3, idx7". Four or more gaps collapse into one generic message.
        if (!missingIdx.isEmpty()) {
            if (missingIdx.size() > 3) {
                return ValidationResult.invalid("cache index files missing");
            }
            return ValidationResult.invalid("missing " + String.join(", ", missingIdx));
        }
        if (!canReadCacheHeader(dat2)) {
            return ValidationResult.invalid("main_file_cache.dat2 unreadable");
        }
        return ValidationResult.valid();
    }

    /**
     * Any failed check deletes the whole cache folder before downloading, so old files are cleared
     * rather than mixed with the new archive. listener must not be null.
     */
    public static void ensureCacheReady(LauncherConfig config, ClientDownloader.ProgressListener listener)
            throws IOException {
        ValidationResult validation = validateCache(config);
        if (validation.ok) {
            listener.onProgress(100, "Cache OK.");
            return;
        }
        listener.onProgress(0, "Repairing cache (" + validation.reason + ")...");
        deleteCache(config);
        downloadCache(config, listener);
    }

    private static boolean hasMisplacedCache(LauncherConfig config) {
        Path nested = cacheDirectory(config).resolve(CACHE_SUBDIR).resolve("main_file_cache.dat2");
        return Files.isRegularFile(nested);
    }

    private static boolean isUsableIndex(Path idx) {
        if (!Files.isRegularFile(idx)) {
            return false;
        }
        try {
            return Files.size(idx) > 0;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Opens dat2 read-only and requires at least 6 bytes. A file that exists but cannot be opened
     * or read reports false.
     */
    private static boolean canReadCacheHeader(Path dat2) {
        try (RandomAccessFile raf = new RandomAccessFile(dat2.toFile(), "r")) {
            if (raf.length() < 6) {
                return false;
            }
            raf.read(new byte[6]);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Does not validate or clear the folder first; callers such as ensureCacheReady do that. Any
     * IOException propagates after cache.zip is removed.
     */
    public static void downloadCache(LauncherConfig config, ClientDownloader.ProgressListener listener) throws IOException {
        Path cacheDir = cacheDirectory(config);
        Files.createDirectories(cacheDir);
        String url = config.cacheUrl;
        Path zip = cacheDir.resolve("cache.zip");
        try {
            listener.onProgress(0, "Downloading cache...");
            HttpURLConnection conn = HttpSupport.openNoCacheConnection(url, true);
            conn.setConnectTimeout(30_000);
            conn.setReadTimeout(30_000);
            int code = conn.getResponseCode();
            if (code >= 400) {
                conn.disconnect();
                throw new IOException("Cache download failed: HTTP " + code);
            }
            // The length is -1 when the server omits it, and in that case DownloadProgress reports
            // byte counts instead of a percentage.
            long total = conn.getContentLengthLong();
            long downloaded = 0;
            DownloadProgress.State progress = new DownloadProgress.State();
            try (InputStream in = conn.getInputStream(); OutputStream out = Files.newOutputStream(zip)) {
                byte[] buf = new byte[65536];
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                    downloaded += read;
                    DownloadProgress.report(progress, downloaded, total, listener::onProgress, "Downloading cache...");
                }
            } finally {
                conn.disconnect();
            }
            // A zip under 1,000,000 bytes is taken as an error page or a missing file rather than
            // a cache.
            if (Files.size(zip) < 1_000_000L) {
                Files.deleteIfExists(zip);
                throw new IOException("Cache download too small — file may not exist on server.");
            }
            listener.onProgress(0, "Extracting cache...");
            try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Backslashes become slashes and a leading CACHE_SUBDIR folder is dropped, so
                    // archives built with or without that top folder land in the same place.
                    String entryName = normalizeCacheEntryName(entry.getName());
                    if (entryName.isEmpty()) {
                        continue;
                    }
                    // The normalized path must stay inside cacheDir. An entry such as ../x would
                    // resolve outside it and aborts the whole extraction.
                    Path outFile = cacheDir.resolve(entryName).normalize();
                    if (!outFile.startsWith(cacheDir)) {
                        throw new IOException("Invalid cache archive entry.");
                    }
                    Path parent = outFile.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    try (OutputStream out = Files.newOutputStream(outFile)) {
                        byte[] buf = new byte[65536];
                        int read;
                        while ((read = zin.read(buf)) != -1) {
                            out.write(buf, 0, read);
                        }
                    }
                }
            }
            // The extracted files are re-checked with the same rules used at startup, so an
            // archive with the wrong layout fails here instead of at launch.
            ValidationResult validation = validateCache(config);
            if (!validation.ok) {
                throw new IOException("Cache extract failed — " + validation.reason
                        + ". Check alnovia614cache.zip on the server.");
            }
            listener.onProgress(100, "Cache ready.");
        } finally {
            // Runs on success and failure alike, and a failed delete is ignored so it cannot hide
            // the original error.
            try {
                Files.deleteIfExists(zip);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Example: "<CACHE_SUBDIR>\main_file_cache.idx0" becomes "main_file_cache.idx0". A null name
     * gives an empty string, which the caller skips.
     */
    private static String normalizeCacheEntryName(String entryName) {
        if (entryName == null) {
            return "";
        }
        String normalized = entryName.replace('\\', '/');
        if (normalized.startsWith(CACHE_SUBDIR + "/")) {
            normalized = normalized.substring(CACHE_SUBDIR.length() + 1);
        }
        return normalized;
    }

    /**
     * Walks the tree in reverse path order so files and subfolders go before their parents. A
     * missing folder is a no-op, and a single failed delete does not throw.
     */
    public static void deleteCache(LauncherConfig config) throws IOException {
        Path dir = cacheDirectory(config);
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(dir)) {
            stream.sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(File::delete);
        }
    }
}
