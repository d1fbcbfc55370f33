// Stand-in for the audiostream metadata library (not served here): a working ICY metadata reader.
// It asks the stream for metadata (Icy-MetaData: 1), skips icy-metaint audio bytes at a time, and
// hands the StreamTitle of each metadata block, with the stream's icy-name, to the listener on the
// main thread.
package com.vodyasov.amr;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudiostreamMetadataManager {
    private static final String TITLE = "StreamTitle='";
    private static AudiostreamMetadataManager instance;
    private Uri uri;
    private OnNewMetadataListener listener;
    private UserAgent userAgent = UserAgent.WINDOWS_MEDIA_PLAYER;
    private Reader reader;

    public static synchronized AudiostreamMetadataManager getInstance() {
        if (instance == null) instance = new AudiostreamMetadataManager();
        return instance;
    }

    public AudiostreamMetadataManager setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public AudiostreamMetadataManager setOnNewMetadataListener(OnNewMetadataListener listener) {
        this.listener = listener;
        return this;
    }

    public AudiostreamMetadataManager setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /** Drops the stream read before, then reads the current Uri on a thread of its own. */
    public synchronized void start() {
        if (reader != null) reader.halt();
        reader = new Reader(uri.toString(), listener, userAgent.value);
        reader.start();
    }

    /** The value of StreamTitle='...' in a metadata block, or null when the block has none. */
    static String streamTitle(String block) {
        int start = block.indexOf(TITLE);
        if (start < 0) return null;
        start += TITLE.length();
        int end = block.indexOf("';", start);
        return block.substring(start, end < 0 ? Math.max(start, block.lastIndexOf('\'')) : end);
    }

    private static class Reader extends Thread {
        private final String address;
        private final OnNewMetadataListener listener;
        private final String agent;
        private final Handler main = new Handler(Looper.getMainLooper());
        private volatile HttpURLConnection connection;
        private volatile boolean halted;

        Reader(String address, OnNewMetadataListener listener, String agent) {
            this.address = address;
            this.listener = listener;
            this.agent = agent;
        }

        void halt() {
            halted = true;
            if (connection != null) connection.disconnect();
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setRequestProperty("User-Agent", agent);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                final String name = connection.getHeaderField("icy-name");
                byte[] audio = new byte[Integer.parseInt(connection.getHeaderField("icy-metaint"))];
                while (!halted) {
                    in.readFully(audio);
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    final String title = streamTitle(new String(block, "UTF-8").trim());
                    if (title == null) continue;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!halted) listener.onNewStreamTitle(name, title);
                        }
                    });
                }
            } catch (IOException | RuntimeException e) {
                Log.d("AudiostreamMetadata", "stream ended: " + address + " " + e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }
}
