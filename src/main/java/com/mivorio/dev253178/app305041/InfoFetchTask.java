/*
 * Runs as an AsyncTask: doInBackground builds the statistics URL with statsUrl, fetches it with
 * 15-second timeouts and reads it with parse, and onPostExecute then hands the StreamInfo to the
 * listener on the main thread. onCancelled drops the listener, so a late result is thrown away.
 */
package com.mivorio.dev253178.app305041;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server in the background: the SHOUTcast-style
 * document at /stats?sid=ID of the server of a stream at /stream/ID. The listener gets
 * StreamInfo.empty() when the server can't be read, and nothing once the task is cancelled.
 */
public final class InfoFetchTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {
    private StreamInfoListener listener;

    public InfoFetchTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    /** The statistics URL of a stream URL. */
    static String statsUrl(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        String path = uri.getPath() != null ? uri.getPath() : "";
        String sid = path.startsWith("/stream/") ? path.substring("/stream/".length()) : "1";
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/stats?sid=" + Uri.encode(sid);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statsUrl(urls[0])).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 gives the empty result rather than an exception.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return StreamInfo.empty();
                return parse(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | XmlPullParserException | NumberFormatException e) {
            // A malformed number in a numeric element also lands here, so one bad value discards
            // the whole document.
            return StreamInfo.empty();
        }
    }

    private static StreamInfo parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        StreamInfo info = new StreamInfo();
        // The first nextTag reaches the root element and the second its first child; the loop then
        // reads children until it meets an event other than a start tag, such as the root's end
        // tag.
        parser.nextTag();
        parser.nextTag();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            String value = XmlUtils.readTextAndAdvance(parser).trim();
            // readTextAndAdvance stops on the element's closing tag.
            if (parser.getEventType() == XmlPullParser.END_TAG && name.equals(parser.getName())) parser.nextTag();
            // Names match case-insensitively; unknown elements are read and skipped, and fields
            // with no element keep what new StreamInfo() gave them.
            if ("STREAMSTATUS".equalsIgnoreCase(name)) info.status = Integer.parseInt(value);
            else if ("CURRENTLISTENERS".equalsIgnoreCase(name)) info.currentListeners = Integer.parseInt(value);
            else if ("PEAKLISTENERS".equalsIgnoreCase(name)) info.peakListeners = Integer.parseInt(value);
            else if ("MAXLISTENERS".equalsIgnoreCase(name)) info.maxListeners = Integer.parseInt(value);
            else if ("UNIQUELISTENERS".equalsIgnoreCase(name)) info.uniqueListeners = Integer.parseInt(value);
            else if ("BITRATE".equalsIgnoreCase(name)) info.bitrate = Integer.parseInt(value);
            else if ("SONGTITLE".equalsIgnoreCase(name)) info.songTitle = value;
        }
        return info;
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (!isCancelled() && listener != null) listener.onStreamInfo(info);
    }
}
