/*
 * Sends POST requests over HttpURLConnection and returns the status with the body. post encodes a
 * string body as UTF-8, and post_data_and_files first builds a multipart body in memory. Both end
 * in send, which writes the bytes, reads the whole reply and disconnects on every path. The calls
 * block, so Android requires them to run off the main thread.
 */
package pt.cytafen.core.ggutils.server;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import pt.cytafen.core.ggutils.GGLogger;

/**
 * Blocking HTTP POST helpers. Each returns (status code, response body), with the error body for
 * status 400 and up, or null when the server cannot be reached.
 */
public class GGHTTPClient {

    public static Pair<Integer, String> post(String url, String body, ArrayList<Pair<String, String>> headers) {
        // contentType is null here, so any Content-Type comes only from the caller's headers. A
        // null body throws NullPointerException.
        return send(url, null, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    /**
     * Sends a multipart/form-data body: a text part "data", then each non-null bitmap as a JPEG
     * part named file0, file1, ...
     */
    public static Pair<Integer, String> post_data_and_files(String url, String data, ArrayList<Bitmap> bitmaps
            , ArrayList<Pair<String, String>> headers) {
        // A random boundary of 32 hex characters from the UUID makes a clash with the text or JPEG
        // bytes unlikely.
        String boundary = "GGBoundary" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + data + "\r\n");
        if (bitmaps != null) {
            // n counts only images actually written, so null entries leave no gaps: [a, null, b]
            // gives file0 and file1.
            int n = 0;
            for (Bitmap b : bitmaps) {
                if (b == null) continue;
                String name = "file" + n++;
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                        + "\"; filename=\"" + name + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n");
                // The JPEG, at quality 90, is written straight into the same buffer, between its
                // part header and the closing CRLF.
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                write(out, "\r\n");
            }
        }
        // The boundary with a trailing "--" closes the multipart body.
        write(out, "--" + boundary + "--\r\n");
        return send(url, "multipart/form-data; boundary=" + boundary, out.toByteArray(), headers);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }

    private static Pair<Integer, String> send(String url, String contentType, byte[] body
            , ArrayList<Pair<String, String>> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            if (headers != null)
                for (Pair<String, String> h : headers)
                    conn.setRequestProperty(h.first, h.second);
            if (contentType != null)
                conn.setRequestProperty("Content-Type", contentType);
            // The full body is already in memory, so its length is known and streaming needs no
            // buffering. This must be set before getOutputStream.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int status = conn.getResponseCode();
            // For a status of 400 or more getInputStream throws, so the error stream is read
            // instead. It may be null, which leaves the body empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buf = new byte[8192];
                    for (int r; (r = is.read(buf)) != -1; )
                        res.write(buf, 0, r);
                }
            }
            // The whole body is decoded as UTF-8, whatever charset the response declares.
            return new Pair<>(status, new String(res.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            GGLogger.log_exception(GGHTTPClient.class, e);
            // Any IOException becomes null, including a 15 s connect timeout or a 30 s read
            // timeout, so callers must check for null before reading the pair.
            return null;
        } finally {
            // finally also runs after either return, so the connection is always released.
            if (conn != null)
                conn.disconnect();
        }
    }
}
