/*
 * Stand-in for the game's download server, which cannot be had here. Run from the project root:
 *
 *     java stubs/GameServer.java [port] [folder]
 *
 * (defaults: 8614 and target, the folder of AlnoviaLauncher.jar; port 0 takes any free port). It
 * builds the stand-in client jar from stubs/StubClient.java, a cache zip and a client manifest in
 * <folder>/stub-server/www, writes <folder>/config.json pointing the launcher at them, with its
 * install and cache folders under <folder>/stub-server, and serves www on 127.0.0.1 until stopped.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

public final class GameServer {
    /** Seeded, so every build makes the same bytes; random bytes do not compress away. */
    private static final Random RANDOM = new Random(614);

    private GameServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8614;
        Path folder = Paths.get(args.length > 1 ? args[1] : "target").toAbsolutePath();
        Path data = folder.resolve("stub-server");
        Path www = data.resolve("www");
        Files.createDirectories(www);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        buildClientJar(www.resolve("Alnovia614.jar"), data.resolve("client-classes"));
        buildCacheZip(www.resolve("alnovia614cache.zip"));
        write(www.resolve("client-manifest.json"), "{\"url\": \"" + base + "Alnovia614.jar\", "
                + "\"filename\": \"Alnovia614.jar\", \"version\": 1}\n");
        write(folder.resolve("config.json"), "{\n"
                + "  \"clientUrl\": " + json(base + "Alnovia614.jar") + ",\n"
                + "  \"cacheUrl\": " + json(base + "alnovia614cache.zip") + ",\n"
                + "  \"clientManifestUrl\": " + json(base + "client-manifest.json") + ",\n"
                + "  \"installDir\": " + json(data.resolve("install").toString()) + ",\n"
                + "  \"cacheDir\": " + json(data.resolve("cache").toString()) + "\n}\n");

        server.createContext("/", exchange -> serve(exchange, www));
        server.start();
        System.out.println("Serving " + base + " from " + www);
    }

    /** Sends the named file of www, or 404 when there is none. */
    private static void serve(HttpExchange exchange, Path www) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        Path file = www.resolve(name).normalize();
        if (name.isEmpty() || !file.getParent().equals(www) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
        exchange.close();
    }

    /** A runnable jar of StubClient, padded past the launcher's 2,000,000-byte minimum with a stored entry. */
    private static void buildClientJar(Path jar, Path classes) throws IOException {
        Files.createDirectories(classes);
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-d", classes.toString(), Paths.get("stubs", "StubClient.java").toString());
        if (result != 0) {
            throw new IOException("Could not compile stubs/StubClient.java");
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "StubClient");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new ZipEntry("StubClient.class"));
            out.write(Files.readAllBytes(classes.resolve("StubClient.class")));
            byte[] padding = randomBytes(2_100_000);
            ZipEntry stored = new ZipEntry("padding.bin");
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(padding.length);
            CRC32 crc = new CRC32();
            crc.update(padding);
            stored.setCrc(crc.getValue());
            out.putNextEntry(stored);
            out.write(padding);
        }
    }

    /** The Runescape folder with a 5 MiB main_file_cache.dat2, idx0 to idx33 and idx255. */
    private static void buildCacheZip(Path zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Runescape/main_file_cache.dat2"));
            out.write(randomBytes(5 * 1024 * 1024));
            for (int i = 0; i <= 34; i++) {
                out.putNextEntry(new ZipEntry("Runescape/main_file_cache.idx" + (i == 34 ? 255 : i)));
                out.write(randomBytes(600));
            }
        }
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
