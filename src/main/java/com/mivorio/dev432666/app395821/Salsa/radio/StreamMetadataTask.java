package com.mivorio.dev432666.app395821.Salsa.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast-style status page, executed with the
 * stream's URL, and reports it as a StreamStatus to the TrackInfoTask.Callback (or
 * trackInfoNotAvailable when the page cannot be had or read).
 * <p>
 * The status page is {@code GET /7.html} on the stream's host and port (stream
 * {@code http://127.0.0.1:8765/stream} gives {@code http://127.0.0.1:8765/7.html}). Its body is one
 * line of seven comma-separated fields, in this order, optionally inside HTML tags:
 * <pre>
 * &lt;html&gt;&lt;body&gt;current,online,peak,max,unique,bitrate,song title&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * current = listeners connected now, online = 1 while on air (else 0), peak = most listeners at
 * once, max = most listeners the server takes, unique = distinct listener addresses now,
 * bitrate = kbit/s, song title = the rest of the line (it may hold commas).
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamStatus> {

    /** No answer from the status page (no connection, or the connection broke). */
    static final int ERROR_NO_ANSWER = -1;
    /** The server answered the status page with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -2;
    /** The answer was not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    /** Why the last read failed, one of the ERROR_ codes; set by doInBackground. */
    int errorCode;
    /** The stream URL the task was executed with; set by doInBackground. */
    String streamUrl;

    public StreamMetadataTask(AudioItem item, Callback callback) {
        super(item, callback);
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StreamStatus info = parse(readAll(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        if (info != null) {
            callback.showTrackInfo(item, info);
        } else {
            callback.trackInfoNotAvailable(item);
        }
    }

    /** The status in a status page's body, or null when the body is not a status page. */
    static StreamStatus parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamStatus(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
