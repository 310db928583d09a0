/*
 * Fetches the body of a single URL with an HTTP GET; setUrl must be called before
 * getResponseAsString.
 */
package com.zalnerel.googleplay.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpConnect {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    /** HTTP GET of the url: the body as UTF-8 text. A failed connection or an answer other than 200 throws. */
    public String getResponseAsString(int connectTimeout, int readTimeout, boolean followRedirects) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setInstanceFollowRedirects(followRedirects);
            // This call performs the request; a redirect that is not followed returns a 3xx code
            // and so throws.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1, so the whole body is held in
            // memory.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs after the return and after every throw that follows opening the connection.
            conn.disconnect();
        }
    }
}
