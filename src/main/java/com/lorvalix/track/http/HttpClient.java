/*
 * Sends one form-encoded POST and reads the whole reply as UTF-8 text, turning every failure into
 * a null result. post builds the body from the map, opens the connection with one timeout for
 * connecting and for reading, writes the body, checks the status and only then reads the stream.
 * The connection is released in finally on every path, so callers can tell success from failure
 * only by null.
 */
package com.lorvalix.track.http;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.utils.TrackLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {

    /**
     * Milliseconds, applied separately to the connect and to the read timeout.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * Posts params form-url-encoded (UTF-8). Returns the response body, or null when the url is
     * bad, the server can't be reached or it answers an error status.
     */
    public String post(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The separator goes only between pairs: for {a=1, b=2} the body becomes a=1&b=2,
                // in the order the map iterates.
                if (body.length() != 0)
                    body.append("&");
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append("=");
                body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Statuses of 400 and above give null before any body is read.
            if (conn.getResponseCode() >= 400)
                return null;

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KB chunks until end of stream and decodes all the bytes at once, so a
            // multi-byte character split across two chunks still decodes correctly.
            while ((len = in.read(buffer)) != -1) {
                response.write(buffer, 0, len);
            }
            in.close();
            return response.toString("UTF-8");
        } catch (Exception e) {
            TrackLog.e(TrackConstants.LOG_TAG, e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
