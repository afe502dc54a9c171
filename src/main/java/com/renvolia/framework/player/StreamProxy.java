/*
 * Runs a loopback HTTP proxy. The call order is init(), which binds a socket on a free port;
 * getPort(), which gives the port for building the URL; start(), which runs the accept loop on its
 * own thread; and stop(). Each accepted connection is served on a separate thread. That thread
 * reads the request path, fetches the URL after the leading slash with Icy-MetaData, writes a
 * minimal HTTP/1.0 response header and copies the audio across. IcyInputStream passes titles to
 * playerMetadata, which notifies the Observable observers on that serving thread.
 */
package com.renvolia.framework.player;

import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Observable;

/**
 * A local HTTP proxy on 127.0.0.1 for Shoutcast/Icecast streams: the player asks it for
 * http://127.0.0.1:port/&lt;stream url&gt;; it fetches the stream with its metadata, hands the
 * player the audio alone and notifies its observers of each stream title.
 */
public class StreamProxy extends Observable implements Runnable, IcyMetadataCallback {

    private ServerSocket socket;
    private Thread thread;
    private volatile boolean running;
    private String userAgent;

    public void init() {
        try {
            socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            // The 5-second accept timeout makes the loop wake up regularly and recheck running.
            socket.setSoTimeout(5000);
        } catch (IOException e) {
            Log.e("StreamProxy can't open its socket: " + e.getMessage());
        }
    }

    public int getPort() {
        return socket == null ? 0 : socket.getLocalPort();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void start() {
        if (socket == null) return;
        running = true;
        thread = new Thread(this, "StreamProxy");
        thread.start();
    }

    public void stop() {
        // Clears running before closing the socket, so the accept loop exits and copy loops stop
        // at their next read.
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        if (thread != null) thread.interrupt();
    }

    @Override
    public void playerMetadata(String metadataText) {
        // setChanged() is required, otherwise notifyObservers() sends nothing.
        setChanged();
        notifyObservers(metadataText);
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Each client goes to its own thread, so a long-lived stream does not block later
                // connections from being accepted.
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "StreamProxy client").start();
            } catch (IOException e) {
                // accept timed out, or the socket was closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        HttpURLConnection connection = null;
        // try-with-resources closes the client socket on every exit, including the early returns.
        try (Socket c = client) {
            String path = readRequestPath(c.getInputStream());
            if (path == null) return;
            connection = (HttpURLConnection) new URL(path.substring(1)).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            OutputStream out = c.getOutputStream();
            // A non-2xx upstream code is passed on as the status line with no headers and no body.
            if (code / 100 != 2) {
                out.write(("HTTP/1.0 " + code + " Upstream error\r\n\r\n").getBytes("US-ASCII"));
                return;
            }
            int metaInt = IcyDataSource.metaInt(connection.getHeaderField("icy-metaint"));
            InputStream audio = metaInt > 0
                    ? new IcyDataSource.IcyInputStream(connection.getInputStream(), metaInt, this)
                    : connection.getInputStream();
            String type = connection.getContentType();
            // Falls back to audio/mpeg when upstream sends no content type.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (type != null ? type : "audio/mpeg") + "\r\n\r\n").getBytes("US-ASCII"));
            byte[] buffer = new byte[8192];
            // Copies until upstream returns 0 or -1, or stop() clears running.
            for (int read; running && (read = audio.read(buffer)) > 0; ) out.write(buffer, 0, read);
            out.flush();
        } catch (IOException e) {
            Log.d("StreamProxy: " + e.getMessage());
        } finally {
            // Disconnects upstream however serving ended.
            if (connection != null) connection.disconnect();
        }
    }

    /** Reads the request line and headers; returns the path asked for. */
    private static String readRequestPath(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        String requestLine = null;
        for (int b; (b = in.read()) >= 0; ) {
            if (b == '\n') {
                String text = line.toString().trim();
                if (requestLine == null) requestLine = text;
                else if (text.isEmpty()) break;
                line.setLength(0);
            } else {
                line.append((char) b);
            }
        }
        if (requestLine == null) return null;
        String[] parts = requestLine.split(" ");
        return parts.length >= 2 ? parts[1] : null;
    }
}
