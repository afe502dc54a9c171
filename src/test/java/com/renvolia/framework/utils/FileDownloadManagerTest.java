/*
 * Tests FileDownloadManager on top of Robolectric's DownloadManager shadow. Each test finds the
 * queued request by its title, sets sizes and status on the shadow row, and sends the completion
 * broadcast. It then waits for the matching DownloadStatus among the reports. Reports arrive from
 * the manager's polling on other threads, so they go into a copy-on-write list that `await` scans.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.renvolia.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The test plays the device's DownloadManager: it fetches each queued request from a server on
 * 127.0.0.1 into the request's destination and reports its rows and the completion broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadManagerTest {

    /**
     * 36 bytes served as the episode, so the progress arithmetic below uses 36 and 72.
     */
    private static final byte[] AUDIO = "ID3 fake audio bytes for the episode".getBytes();

    private LocalServer server;
    private Application context;
    private DownloadManager dm;
    private FileDownloadManager manager;
    private final List<FileDownloadManager.DownloadStatus> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().put("/episode.mp3", AUDIO);
        context = RuntimeEnvironment.getApplication();
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager = new FileDownloadManager(context) { };
        manager.addObserver((o, arg) -> heard.add((FileDownloadManager.DownloadStatus) arg));
    }

    @After
    public void tearDown() {
        // The manager is closed before the server, so polling ends before the server it refers to
        // goes away.
        manager.close();
        server.close();
    }

    /** Fetches the request's URI into its destination; returns the HTTP status. */
    private int fetch(DownloadManager.Request request) throws Exception {
        ShadowDownloadManager.ShadowRequest row = Shadow.extract(request);
        HttpURLConnection connection = (HttpURLConnection) new URL(row.getUri().toString()).openConnection();
        int code = connection.getResponseCode();
        // A non-200 status returns at once and writes no file, as a failed download would leave
        // things.
        if (code != 200) return code;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(bytes);
        }
        File target = new File(row.getDestination().getPath());
        // The destination directory may not exist yet, so it is created before writing.
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(bytes.toByteArray());
        }
        return code;
    }

    /** The id the DownloadManager gave the request titled with this download id. */
    private long queued(String title) {
        ShadowDownloadManager shadowDm = Shadow.extract(dm);
        // Scans ids 0 to 99 for a request whose title equals the download id, which is how
        // addDownload labels its request. It throws if none matches.
        for (long id = 0; id < 100; id++) {
            DownloadManager.Request request = shadowDm.getRequest(id);
            if (request != null && title.equals(((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getTitle().toString())) {
                return id;
            }
        }
        throw new AssertionError(title + " was not queued");
    }

    private void complete(long id) {
        // The broadcast carries the row id, and idling the looper lets the manager's receiver
        // handle it before the test goes on.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    private FileDownloadManager.DownloadStatus await(FileDownloadManager.DownloadStatus.StatusType type, float progress) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            for (FileDownloadManager.DownloadStatus status : heard) {
                // A negative progress accepts any value. Exact float comparison works because 50.0
                // and 100.0 are exact.
                if (status.status == type && (progress < 0 || status.progress == progress)) return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type + " in " + heard.size() + " reports");
    }

    @Test
    public void downloadsIntoItsTargetAndReportsProgress() throws Exception {
        // Before any download there is no stored path.
        assertNull(manager.getFilePath("ep1"));
        manager.addDownload(server.url("/episode.mp3"), "ep1", true);

        ShadowDownloadManager shadowDm = Shadow.extract(dm);
        long id = queued("ep1");
        DownloadManager.Request request = shadowDm.getRequest(id);
        ShadowDownloadManager.ShadowRequest row = Shadow.extract(request);

        // 36 of 72 bytes with status RUNNING should be reported as 50 percent progress.
        row.setTotalSize(AUDIO.length * 2L);
        row.setBytesSoFar(AUDIO.length);
        row.setStatus(DownloadManager.STATUS_RUNNING);
        FileDownloadManager.DownloadStatus running = await(FileDownloadManager.DownloadStatus.StatusType.IN_PROGRESS, 50.0f);
        assertEquals("ep1", running.id);

        // The file is written to the request's destination, which getFilePath returns after
        // completion.
        assertEquals(200, fetch(request));
        // Equal sizes make the completion report 100 percent.
        row.setTotalSize(AUDIO.length);
        row.setBytesSoFar(AUDIO.length);
        row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(id);

        FileDownloadManager.DownloadStatus done = await(FileDownloadManager.DownloadStatus.StatusType.COMPLETE_SUCCESS, 100.0f);
        assertEquals("ep1", done.id);
        String path = manager.getFilePath("ep1");
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(new File(path).toPath()));
        assertEquals(FileDownloadManager.DownloadStatus.StatusType.COMPLETE_SUCCESS, manager.getStatus("ep1").status);

        // Deleting gives a final DELETED report, and afterwards both the path and the status are
        // gone.
        manager.deleteDownload(server.url("/episode.mp3"), "ep1");
        assertEquals(FileDownloadManager.DownloadStatus.StatusType.DELETED, heard.get(heard.size() - 1).status);
        assertNull(manager.getFilePath("ep1"));
        assertNull(manager.getStatus("ep1"));
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        manager.addDownload(server.url("/missing.mp3"), "ep2", false);
        ShadowDownloadManager shadowDm = Shadow.extract(dm);
        long id = queued("ep2");
        DownloadManager.Request request = shadowDm.getRequest(id);
        assertEquals(404, fetch(request));
        ShadowDownloadManager.ShadowRequest row = Shadow.extract(request);
        // The row is marked FAILED after the 404, so the completion broadcast reports a failure.
        row.setStatus(DownloadManager.STATUS_FAILED);
        complete(id);

        FileDownloadManager.DownloadStatus failed = await(FileDownloadManager.DownloadStatus.StatusType.COMPLETE_FAILED, -1);
        assertEquals("ep2", failed.id);
        // A failed download leaves no path.
        assertTrue(manager.getFilePath("ep2") == null);
        // and its polling ends
        Thread.sleep(1000);
        // After a one-second settle, no further report arrives in the next 1.6 seconds.
        int reports = heard.size();
        Thread.sleep(1600);
        assertEquals(reports, heard.size());
    }
}
