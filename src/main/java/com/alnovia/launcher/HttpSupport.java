package com.alnovia.launcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP connections for the launcher's downloads. */
final class HttpSupport {
    private HttpSupport() {
    }

    /**
     * Opens a connection with local and proxy caching turned off, so the server's current file is
     * what arrives.
     */
    static HttpURLConnection openNoCacheConnection(String url, boolean followRedirects) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setInstanceFollowRedirects(followRedirects);
        return connection;
    }
}
