/*
 * Calls CacheInstaller and ClientDownloader directly, without the window, against one StubServer
 * per class, each test with its own install folder under tmp. The cache test grows a cache folder
 * step by step and expects validateCache to name the first rule still broken at each step, which
 * fixes the order of its checks. The client tests expect a bad download to leave the installed jar
 * untouched and a dead server to fall back to it. The manifest tests cover fallback to config.json
 * and a file name that tries to leave the install folder; the last covers the message for an HTTP
 * error status.
 */
package com.alnovia.launcher;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that Play Now and Update Cache rest on: cache checks, client checks, manifest, HTTP errors. */
class DownloadRulesTest {
    @TempDir
    static Path tmp;
    private static StubServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new StubServer(tmp.resolve("server"));
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private static LauncherConfig config(String name) throws IOException {
        return server.config(tmp.resolve(name));
    }

    private static String reason(LauncherConfig config) {
        return CacheInstaller.validateCache(config).reason;
    }

    /**
     * Creates or resizes the file to exactly the given length through setLength, without writing
     * content, so size limits can be reached cheaply; parent folders are made first.
     */
    private static void sized(Path file, long bytes) throws IOException {
        Files.createDirectories(file.getParent());
        try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
            out.setLength(bytes);
        }
    }

    @Test
    void validateCacheNamesWhatIsWrong() throws IOException {
        LauncherConfig config = config("validate");
        Path dir = CacheInstaller.cacheDirectory(config);
        assertEquals("cache folder missing", reason(config));

        Files.createDirectories(dir);
        assertEquals("main_file_cache.dat2 missing", reason(config));
        // A dat2 only inside a nested Runescape folder, with none at the top level, is reported as
        // an archive unpacked one level too deep.
        sized(dir.resolve("Runescape").resolve("main_file_cache.dat2"), 10);
        assertEquals("cache extracted into wrong folder", reason(config));

        Path dat2 = dir.resolve("main_file_cache.dat2");
        sized(dat2, 1);
        assertEquals("main_file_cache.dat2 is empty", reason(config));
        // 4,999,999 bytes fails while the next size tried, 5,000,000, passes this check, so the
        // limit is 5,000,000 bytes inclusive.
        sized(dat2, 4_999_999);
        assertEquals("main_file_cache.dat2 too small", reason(config));

        sized(dat2, 5_000_000);
        // An empty idx255 is reported as missing or empty.
        sized(dir.resolve("main_file_cache.idx255"), 0);
        assertEquals("main_file_cache.idx255 missing or empty", reason(config));
        sized(dir.resolve("main_file_cache.idx255"), 6);
        assertEquals("cache index files missing", reason(config));
        // Makes idx0 to idx33 except idx7 as empty files; unlike idx255, these pass when empty.
        for (int i = 0; i < 34; i++) {
            if (i != 7) {
                sized(dir.resolve("main_file_cache.idx" + i), 0);
            }
        }
        assertEquals("missing idx7", reason(config));
        sized(dir.resolve("main_file_cache.idx7"), 0);
        // Passes with a 5,000,000-byte dat2, a non-empty idx255 and idx0 to idx33 present, even if
        // empty.
        assertTrue(CacheInstaller.validateCache(config).ok);
    }

    @Test
    void invalidClientDownloadIsRejectedAndTheInstalledClientKept() throws Exception {
        Path jar = Jdk.path(config("client").expandedInstallDir(), "Alnovia614.jar");
        Files.createDirectories(jar.getParent());
        Files.copy(server.www.resolve("Alnovia614.jar"), jar);
        byte[] installed = Files.readAllBytes(jar);
        // Three million zero bytes, which are not a jar, served as the update.
        Files.write(server.www.resolve("broken.jar"), new byte[3_000_000]);

        ClientDownloader.ClientTarget broken =
                new ClientDownloader.ClientTarget(server.url("broken.jar"), "Alnovia614.jar", jar);
        IOException error = assertThrows(IOException.class,
                () -> ClientDownloader.downloadAndReplace(broken, (percent, message) -> { }));
        assertTrue(error.getMessage().startsWith("Downloaded client is invalid"), error.getMessage());
        // The installed jar keeps its bytes and the temporary .download file beside it is gone, so
        // a failed update leaves no partial file.
        assertArrayEquals(installed, Files.readAllBytes(jar));
        assertFalse(Files.exists(Jdk.path(jar + ".download")));

        // With the server down, Play goes on with the installed client.
        List<String> messages = new ArrayList<>();
        // A dead URL makes the update fail; with a jar already installed, ensureClientReady is
        // expected to return normally and report the skipped update.
        ClientDownloader.ensureClientReady(
                new ClientDownloader.ClientTarget(TestSupport.deadUrl("Alnovia614.jar"), "Alnovia614.jar", jar),
                (percent, message) -> messages.add(message));
        assertTrue(messages.contains("Using installed client (update skipped)."), messages.toString());
    }

    @Test
    void manifestFileNameThatLeavesTheInstallFolderIsIgnored() throws IOException {
        // A manifest whose filename climbs out of the install folder with "..".
        Jdk.writeString(server.www.resolve("escape.json"),
                "{\"url\": \"" + server.url("Alnovia614.jar") + "?v=2\", \"filename\": \"../escaped.jar\", \"version\": 2}");
        LauncherConfig config = config("manifest");
        config.clientManifestUrl = server.url("escape.json");

        ClientDownloader.ClientTarget target = ClientDownloader.resolveTarget(config);
        assertEquals(server.url("Alnovia614.jar") + "?v=2", target.url());
        // The manifest URL is kept with its ?v=2 query, but the escaping filename is dropped for
        // the default Alnovia614.jar in the install folder.
        assertEquals(Jdk.path(config.expandedInstallDir(), "Alnovia614.jar"), target.fullPath());
    }

    @Test
    void emptyOrMalformedManifestFallsBackToConfigJson() throws IOException {
        LauncherConfig config = config("bad-manifest");
        config.clientManifestUrl = server.url("bad.json");
        // Both an empty body and a truncated JSON object must make resolveTarget fall back to the
        // clientUrl from config.json.
        for (String body : new String[] {"", "{\"url\": "}) {
            Jdk.writeString(server.www.resolve("bad.json"), body);
            assertEquals(config.clientUrl, ClientDownloader.resolveTarget(config).url());
        }
    }

    @Test
    void httpErrorStatusFailsTheCacheDownload() throws IOException {
        LauncherConfig config = config("missing");
        config.cacheUrl = server.url("no-such-cache.zip");
        IOException error = assertThrows(IOException.class,
                () -> CacheInstaller.downloadCache(config, (percent, message) -> { }));
        // The status code is expected in the message, not just a general failure.
        assertEquals("Cache download failed: HTTP 404", error.getMessage());
    }
}
