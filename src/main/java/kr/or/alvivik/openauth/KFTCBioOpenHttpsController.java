package kr.or.alvivik.openauth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Posts a JSON message to the auth server and returns {body, cookie, date}.
 */
public class KFTCBioOpenHttpsController {
    private static final int TIMEOUT_MS = 30000;
    private static HttpURLConnection connection;

    /**
     * @param url       server address and message type
     * @param body      JSON message
     * @param retry     passed false by every caller; not used here
     * @param cookieStr session cookie of the previous reply, or null
     * @return the response body, the session cookie the server set (or null) and its Date header
     */
    public static String[] sendRequest(String url, String body, boolean retry, String cookieStr)
            throws NoSuchAlgorithmException, IOException, KeyManagementException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        try {
            if (conn instanceof HttpsURLConnection) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, null, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
            }
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (cookieStr != null) {
                conn.setRequestProperty("Cookie", cookieStr);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    buf.write(chunk, 0, n);
                }
            }
            String cookie = conn.getHeaderField("Set-Cookie");
            if (cookie != null && cookie.indexOf(';') >= 0) {
                cookie = cookie.substring(0, cookie.indexOf(';'));
            }
            return new String[]{buf.toString("UTF-8"), cookie, conn.getHeaderField("Date")};
        } finally {
            conn.disconnect();
            connection = null;
        }
    }

    public static void disConnect() {
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }
}
