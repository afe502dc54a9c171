/*
 * Returns a random UUID string for the install. It is written on the first call to a file named
 * INSTALLATION in the app's private files directory, and read back from there after that. A static
 * field caches it, and synchronization keeps concurrent first calls in one process from racing.
 */
package com.renvolia.framework.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * An id made on first use and kept in a private file, so it stays the same across calls and
 * restarts.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";
    private static String id = null;

    public static synchronized String id(Context context) {
        if (id == null) {
            File file = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!file.exists()) {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    out.close();
                }
                FileInputStream in = new FileInputStream(file);
                byte[] bytes = new byte[(int) file.length()];
                int read = in.read(bytes);
                in.close();
                // Decodes only the bytes actually read; Math.max stops a -1 end-of-stream result
                // from becoming a negative length.
                id = new String(bytes, 0, Math.max(read, 0), "UTF-8");
            } catch (IOException e) {
                // IO failures become unchecked and leave id null, so a later call tries again.
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
