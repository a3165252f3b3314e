package com.velvevel.awing.campursarikoplo;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of a live stream's server. Its body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title (which may itself hold commas).
 */
public class HttpInfoTask extends TrackInfoLoader<String, StreamInfo> {

    /**
     * Receives the answer on the main thread. A failure is reported first, with the stream's
     * address, and then the empty result, so the screen still closes its progress dialog.
     */
    public interface PlaylistCallback {
        void onInfoLoaded(StreamInfo streamInfo);

        /**
         * @param url the stream address that was asked
         * @param code -1 (the page is no status line) or -3 (an HTTP error instead of the page)
         *         when the server has no usable status page, so the screens stop asking for that
         *         address; -2 when it could not be reached this time
         */
        void onError(String url, int code);
    }

    /** The status page was served but its body is not a status line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_UNREACHABLE = -2;
    /** The server answered with no status page (an HTTP error). */
    static final int ERROR_NO_PAGE = -3;

    private final PlaylistCallback callback;
    private String url;
    private int errorCode;

    public HttpInfoTask(final PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(final String... urls) {
        url = urls[0];
        final String body;
        try {
            final HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Stream servers send the stream itself, not the page, to clients that are no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_PAGE;
                    return null;
                }
                body = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (final IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }

        final String[] values = Html.fromHtml(body).toString().trim().split(",", 7);
        try {
            final StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6].trim();
            return info;
        } catch (final NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = ERROR_BAD_PAGE;
            return null;
        }
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(final StreamInfo streamInfo) {
        if (streamInfo == null) {
            callback.onError(url, errorCode);
        }
        callback.onInfoLoaded(streamInfo != null ? streamInfo : StreamInfo.empty());
    }
}
