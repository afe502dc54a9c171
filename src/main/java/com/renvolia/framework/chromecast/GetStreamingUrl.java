package com.renvolia.framework.chromecast;

import android.content.Context;

import com.renvolia.framework.model.PlayList;
import com.renvolia.framework.model.PlayListEntry;

import java.util.LinkedList;

/**
 * Resolves a PLS or M3U playlist URL to the stream URLs it lists (a plain stream URL resolves to
 * itself), so a cast device is given the stream rather than the playlist.
 */
public class GetStreamingUrl {

    public GetStreamingUrl(Context context) {
    }

    public LinkedList<String> getStreamingUrl(String url) {
        LinkedList<String> urls = new LinkedList<>();
        PlayList playList = new PlayList();
        // A null or unparsable URL gives an empty list, never null.
        if (url == null || !playList.parse(url)) return urls;
        PlayListEntry entry;
        // Runs until getStream gives null.
        for (int i = 0; (entry = playList.getStream(i)) != null; i++) {
            // Blank entries are skipped and the rest trimmed, so the list holds only non-empty
            // URLs in playlist order.
            if (entry.file != null && !entry.file.trim().isEmpty()) urls.add(entry.file.trim());
        }
        return urls;
    }
}
