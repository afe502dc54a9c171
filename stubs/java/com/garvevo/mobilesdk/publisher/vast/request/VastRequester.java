/*
 * Stand-in for the ad SDK's VastRequester: fetches a VAST document over HTTP, following up to maxRedirects redirects.
 */
package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VastRequester {

    private int maxRedirects = 5;

    public void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    public VastResponse getVastResponse(String url) throws IOException {
        String location = url;
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            if (code / 100 == 3 && connection.getHeaderField("Location") != null) {
                if (redirects >= maxRedirects) throw new IOException("Too many redirects: " + url);
                location = new URL(new URL(location), connection.getHeaderField("Location")).toString();
                connection.disconnect();
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + location);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            return new VastResponse(location, body.toString("UTF-8"));
        }
    }
}
