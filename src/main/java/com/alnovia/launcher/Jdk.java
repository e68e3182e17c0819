package com.alnovia.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** Java 8 stand-ins for the newer JDK calls the launcher uses. */
final class Jdk {
    private Jdk() {
    }

    /** True for null, empty or whitespace-only text. */
    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    static Path path(String first, String... more) {
        return Paths.get(first, more);
    }

    static Path path(URI uri) {
        return Paths.get(uri);
    }

    /** Reads the stream to its end; the caller closes it. */
    static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    static String readString(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static void writeString(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Copies the rest of the stream; neither stream is closed. */
    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    /** The text up to its first line break, trimmed. */
    static String firstLine(String text) {
        return text.split("\\R", 2)[0].trim();
    }
}
