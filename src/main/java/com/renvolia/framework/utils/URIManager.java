package com.renvolia.framework.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Turns a URI into the Intent that opens it (web page, mail, phone, ...).
 */
public class URIManager {

    /**
     * Returns null when the URI is empty or has no scheme. A mailto: intent carries the subject and
     * text when they are given.
     */
    public static Intent actionURI(String uri, String subject, String text) {
        if (Utils.isEmpty(uri)) return null;
        Uri parsed = Uri.parse(uri.trim());
        if (parsed.getScheme() == null) return null;
        Intent intent;
        // Scheme matching ignores case, so "MAILTO:" also builds a send intent.
        if ("mailto".equalsIgnoreCase(parsed.getScheme())) {
            intent = new Intent(Intent.ACTION_SENDTO, parsed);
            if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        } else if ("tel".equalsIgnoreCase(parsed.getScheme())) {
            // Opens the dialer with the number filled in; it does not place the call.
            intent = new Intent(Intent.ACTION_DIAL, parsed);
        } else {
            // Any other scheme gets a VIEW intent. Whether an app handles it is not checked here.
            intent = new Intent(Intent.ACTION_VIEW, parsed);
        }
        return intent;
    }
}
