/*
 * Static helpers for external storage: creating a uniquely named file in the public Downloads
 * directory, checking for and deleting a file given either as directory plus name or as a full
 * path, and checking that external storage is mounted.
 */
package com.renvolia.framework.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

    public static File createAudioFile() {
        return createdFile("3gp");
    }

    /**
     * The name is the upper-cased extension, an underscore, a yyyyMMdd_HHmmss timestamp and
     * another underscore, followed by digits from createTempFile and then the dot and extension,
     * so for 3gp it starts with 3GP_; a null ext or an IOException returns null.
     */
    public static File createdFile(String ext) {
        if(ext == null) return null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = ext.toUpperCase() + "_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    "." + ext,         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    public static boolean exists(String dir, String resId) {
        if(dir == null || resId == null) return false;
        return new File(dir + File.separator + resId).exists();
    }

    public static boolean exists(String file) {
        if(file == null) return false;
        return new File(file).exists();
    }

    /**
     * Returns true only when the file existed and was removed; a missing file or a null argument
     * returns false.
     */
    public static boolean delete(String dir, String resId) {
        if(dir == null || resId == null) return false;
        if(exists(dir, resId)){
            return new File(dir + File.separator + resId).delete();
        } else{
            return false;
        }
    }

    public static boolean delete(String file) {
        if(file == null) return false;
        if(exists(file)){
            return new File(file).delete();
        } else{
            return false;
        }
    }

    public static boolean externalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
