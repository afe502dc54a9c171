/*
 * Queues file downloads with the Android DownloadManager and reports their progress and outcome to
 * java.util.Observable observers as DownloadStatus objects. Callers get one shared instance, may
 * set the target directory, network types and roaming, and then call addDownload. Each added id
 * gets a Downloader that enqueues a request, records the system download id in fileIds and starts
 * a thread that polls that download every 750 ms. The registered receiver handles the completion
 * broadcast, looks the id up in fileIds and sends a final status at 100 percent. The file is saved
 * in the Downloads directory with the id as its name, which is the path that getFilePath and
 * downloadExists check.
 */
package com.renvolia.framework.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class FileDownloadManager extends Observable {

    /**
     * System download service, looked up once in the constructor and used by the receiver and by
     * every Downloader.
     */
    private DownloadManager dm;
    /**
     * Maps a system download id to the caller's id; written when a request is enqueued, read to
     * label statuses, and cleared by Downloader.delete.
     */
    private HashMap<Long, String> fileIds = new HashMap<>();
    /**
     * Maps the caller's id to its Downloader; calling addDownload with an id that is already
     * present replaces the entry.
     */
    private HashMap<String, Downloader> downloaderMap = new HashMap<>();

    /**
     * Chooses public or app-private Downloads for new requests; change it only through
     * setPublicDownloadDir so that downloadDir keeps naming the same directory.
     */
    private boolean publicDownloadDir = true;
    private String downloadDir = null;
    /**
     * Passed to each new request; by default both Wi-Fi and mobile data are allowed.
     */
    private int allowedNetworkTypeFlags = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
    private boolean allowedOverRoaming = false;

    private final Context context;
    private static FileDownloadManager instance = null;

    /**
     * Handles each completion broadcast the context receives; the download id comes from
     * EXTRA_DOWNLOAD_ID and is 0 when the extra is absent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE: {

                    // Get the ID of the download in question from the Intent
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    // Query the DownloadManager for the completed download
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    // Get a cursor for the query
                    Cursor c = dm.query(q);

                    // Get the id associated with this file
                    String id = fileIds.get(downloadId);

                    // Setup status object for notification
                    final DownloadStatus status = new DownloadStatus();
                    status.id = id;
                    // Progress is set to 100 for success and failure alike; the polling thread
                    // stops once it reaches 99 percent, so this is the status that closes out a
                    // download. The id is null if fileIds no longer holds the download.
                    status.progress = 100.0f;

                    // If the query finds no row, status.status stays null and the status is still
                    // sent.
                    if(c.moveToFirst()) {

                        // Get the result code
                        int result = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // Handle result code
                        if(DownloadManager.STATUS_SUCCESSFUL == result) {
                            status.status = DownloadStatus.StatusType.COMPLETE_SUCCESS;
                        } else {
                            status.status = DownloadStatus.StatusType.COMPLETE_FAILED;
                        }
                    }
                    c.close();

                    // Observable skips notifyObservers unless setChanged was called first;
                    // observers run on the receiver's thread here.
                    setChanged();
                    notifyObservers(status);
                    break;
                }
            }
        }
    };

    /**
     * Sent to observers and returned by getStatus; progress is a percentage from 0 to 100, and
     * fields stay unset when the download has no row.
     */
    public static class DownloadStatus {
        public String id;
        public float progress;
        public StatusType status;

        public enum StatusType {
            NOT_STARTED, IN_PROGRESS, COMPLETE_SUCCESS, COMPLETE_FAILED, CANCELED, DELETED
        }
    }

    /**
     * Registers the completion receiver, which close unregisters, and starts out with the public
     * Downloads directory.
     */
    protected FileDownloadManager(Context c) {
        context = c;
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Returns the shared instance, built on the first call with a non-null context; later contexts
     * are ignored, and a null context returns null without creating anything.
     */
    public static FileDownloadManager getInstance(Context context) {
        if(context == null){
            // ERROR
            return null;
        }
        if(instance==null){
            instance = new FileDownloadManager(context);
        }
        return instance;
    }

    /**
     * Sets both the flag read by new requests and downloadDir, which getFilePath and
     * downloadExists read, so the two name the same directory; requests already queued keep their
     * old destination.
     */
    public void setPublicDownloadDir(boolean isPublic) {
        publicDownloadDir = isPublic;
        if(publicDownloadDir){
            // Public
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else{
            // Private
            downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
    }

    public void setAllowedNetworkTypes(int flags) {
        allowedNetworkTypeFlags = flags;
    }

    public void setAllowedOverRoaming(boolean onoff) {
        allowedOverRoaming = onoff;
    }

    /**
     * Returns downloadDir, a separator and the id only when that file is already on disk,
     * otherwise null.
     */
    public String getFilePath(String id) {
        if(!downloadExists(id)) return null;
        return downloadDir + File.separator + id;
    }

    /**
     * A null url or id adds nothing; with replaceExisting, any file of that name in downloadDir is
     * deleted before the new request is queued.
     */
    public void addDownload(String url, String id, boolean replaceExisting) {
        if(url == null || id == null) return;
        if(replaceExisting){
            deleteFile(id);
        }
        Downloader downloader = new Downloader(url, id);
        downloaderMap.put(id, downloader);
    }

    private void deleteFile(String id) {
        FileUtils.delete(downloadDir, id);
    }

    /**
     * Removes the system download through its Downloader, stops its polling thread, drops it from
     * the map and deletes the file; observers get a DELETED status even when no Downloader was
     * found.
     */
    public void deleteDownload(String url, String id) {
        if(url == null || id == null) return;
        Downloader downloader = downloaderMap.get(id);
        if(downloader != null){
            downloader.delete();
            downloader.close();
        }
        downloaderMap.remove(id);
        deleteFile(id);

        // Setup status object for notification
        final DownloadStatus status = new DownloadStatus();
        status.id = id;
        status.status = DownloadStatus.StatusType.DELETED;

        setChanged();
        notifyObservers(status);
    }

    /**
     * Queries the system for a fresh status each call; returns null for an id that has no
     * Downloader in the map.
     */
    public DownloadStatus getStatus(String id) {
        // Lookup downloader
        Downloader dl = downloaderMap.get(id);
        if(dl != null){
            return dl.getStatus();
        }
        return null;
    }

    /**
     * Goes through deleteDownload, so observers see DELETED, not CANCELED.
     */
    public void cancelDownload(String url, String id) {
        deleteDownload(url, id);
    }

    public boolean downloadExists(String downloadId) {
        if(downloadId == null) return false;
        return FileUtils.exists(downloadDir, downloadId);
    }

    /**
     * Unregisters the receiver and asks every polling thread to stop, so no completion statuses
     * follow; the map entries stay in place.
     */
    public void close() {
        context.unregisterReceiver(receiver);
        for (Map.Entry<String, Downloader> entry : downloaderMap.entrySet()) {
            entry.getValue().close();
        }
    }

    /**
     * One queued request: its system download id and the polling thread that reports on it.
     */
    private class Downloader {

        private long downloadId;
        private ProgressUpdateRunnable progressUpdateRunnable;

        public Downloader(String url, String id) {
            this(url, id, null);
        }

        /**
         * A null url or id returns before anything is queued; the request is titled and named by
         * the id, so the saved file is the id inside the Downloads directory.
         */
        public Downloader(String url, String id, String description) {
            if(url == null || id == null) return;

            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(id);
            if(description != null) {
                request.setDescription(description);
            }
            request.setAllowedNetworkTypes(allowedNetworkTypeFlags);
            request.setAllowedOverRoaming(allowedOverRoaming);
            if(publicDownloadDir){
                // Public
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, id);
            } else{
                // Private
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, id);
            }

            // The polling thread starts before enqueue, and its first 750 ms sleep comes before it
            // reads downloadId.
            progressUpdateRunnable = new ProgressUpdateRunnable();
            Thread t = new Thread(progressUpdateRunnable);
            t.start();

            downloadId = dm.enqueue(request);

            // Recorded so that the receiver and status queries can map the system id back to the
            // caller's id.
            fileIds.put(downloadId, id);
        }

        /**
         * Removing the download from DownloadManager cancels it and drops its record; the fileIds
         * entry goes as well, so a later broadcast for it carries a null id.
         */
        public void delete() {
            dm.remove(downloadId);
            fileIds.remove(downloadId);
        }

        /**
         * Reads the download's row once; with no row, the result keeps a null id, a null status
         * and zero progress, and an exception is logged and returns whatever was filled so far.
         */
        public DownloadStatus getStatus() {

            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);

            DownloadStatus status = new DownloadStatus();

            Cursor c = null;
            try {
                c = dm.query(q);

                if(c.moveToFirst()) {
                    int totalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int soFarIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    long totalBytes = c.getLong(totalIndex);
                    long bytesSoFar = c.getLong(soFarIndex);
                    int status1 = c.getInt(statusIndex);

                    float progress = 0.0f;
                    // A total of -1 means the size is not known yet and leaves progress at 0;
                    // otherwise, for example, 512 of 2048 bytes gives 25.0.
                    if(totalBytes != -1){
                        progress = (bytesSoFar*100.0f)/totalBytes;
                    }

                    String resId = fileIds.get(downloadId);

                    status.id = resId;

                    // Map the download manager status
                    switch(status1) {
                        // Paused is reported as in progress because StatusType has no paused
                        // state.
                        case DownloadManager.STATUS_PAUSED:{
                            status.status = DownloadStatus.StatusType.IN_PROGRESS;
                            break;
                        }
                        case DownloadManager.STATUS_FAILED:{
                            status.status = DownloadStatus.StatusType.COMPLETE_FAILED;
                            break;
                        }
                        case DownloadManager.STATUS_PENDING: {
                            status.status = DownloadStatus.StatusType.NOT_STARTED;
                            break;
                        }
                        case DownloadManager.STATUS_RUNNING: {
                            status.status = DownloadStatus.StatusType.IN_PROGRESS;
                            break;
                        }
                        case DownloadManager.STATUS_SUCCESSFUL: {
                            status.status = DownloadStatus.StatusType.COMPLETE_SUCCESS;
                            break;
                        }
                        default:{
                            status.status = DownloadStatus.StatusType.NOT_STARTED;
                            break;
                        }
                    }
                    status.progress = progress;
                }
            } catch(Exception ex) {
                Log.w(ex.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }

            return status;
        }

        /**
         * Only clears the flag, so the polling thread finishes its current pass and may still send
         * one more status.
         */
        public void close() {
            if(progressUpdateRunnable != null){
                progressUpdateRunnable.setRunning(false);
            }
            progressUpdateRunnable = null;
        }

        /**
         * Polls the download every 750 ms and sends each reading to observers until it fails, its
         * row is gone, it reaches 99 percent or setRunning(false) is called.
         */
        private class ProgressUpdateRunnable implements Runnable {

            private boolean running;
            private float progress;

            public void setRunning(boolean on) {
                running = on;
            }

            @Override
            public void run() {
                running = true;
                Cursor c = null;
                try {
                    while(running){
                        try {
                            Thread.sleep(750);
                        } catch (InterruptedException ex) {
                            // An interrupt only cuts the wait short; it is logged and the loop
                            // goes on to the next query.
                            Log.w(android.util.Log.getStackTraceString(ex));
                        }
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);
                        // A new cursor is assigned each pass; the one before is closed first, and
                        // the last one in finally.
                        if (c != null) c.close();
                        c = dm.query(q);

                        if(c.moveToFirst()) {
                            int totalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            int soFarIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            long totalBytes = c.getLong(totalIndex);
                            long bytesSoFar = c.getLong(soFarIndex);
                            int status = c.getInt(statusIndex);

                            // Reset on each pass so that an unknown total of -1 reports 0 rather
                            // than the last value.
                            progress = 0.0f;
                            if(totalBytes != -1){
                                progress = (bytesSoFar*100.0f)/totalBytes;
                            }

                            String resId = fileIds.get(downloadId);

                            final DownloadStatus status1 = new DownloadStatus();
                            status1.id = resId;

                            // Map the download manager status
                            switch(status) {
                                case DownloadManager.STATUS_PAUSED:{
                                    status1.status = DownloadStatus.StatusType.IN_PROGRESS;
                                    break;
                                }
                                case DownloadManager.STATUS_FAILED:{
                                    status1.status = DownloadStatus.StatusType.COMPLETE_FAILED;
                                    // A failed download makes no more progress.
                                    running = false;
                                    break;
                                }
                                case DownloadManager.STATUS_PENDING: {
                                    status1.status = DownloadStatus.StatusType.NOT_STARTED;
                                    break;
                                }
                                case DownloadManager.STATUS_RUNNING: {
                                    status1.status = DownloadStatus.StatusType.IN_PROGRESS;
                                    break;
                                }
                                case DownloadManager.STATUS_SUCCESSFUL: {
                                    status1.status = DownloadStatus.StatusType.COMPLETE_SUCCESS;
                                    break;
                                }
                                default: {
                                    status1.status = DownloadStatus.StatusType.NOT_STARTED;
                                    break;
                                }
                            }
                            status1.progress = progress;

                            // Observers are called on this background thread, not the main thread.
                            setChanged();
                            notifyObservers(status1);
                        } else {
                            // The download is gone.
                            running = false;
                        }

                        // Check if we have finished
                        if(progress >= 99.0f){
                            // At 99 percent or more the loop ends, for example at 990 of 1000
                            // bytes; the completion broadcast then sends the 100 percent status.
                            running = false;
                        }
                    }
                } catch(Exception ex) {
                    Log.w(ex.getMessage());
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
        }
    }
}
