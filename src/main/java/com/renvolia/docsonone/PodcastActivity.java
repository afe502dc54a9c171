/*
 * Drives a single podcast's screen: it takes the podcast from the launching intent or from the
 * app-wide current podcast. It routes play, playlist, worksheet and share taps to the
 * application's on-demand player, its info manager and the system DownloadManager. The podcast
 * field is the state every handler reads, so callers must set it before a handler runs. Playing
 * registers this activity as the on-demand service listener and pushes the current player state
 * through setState. onPause unregisters the listener, and onResume registers it again only while a
 * current podcast exists.
 */
package com.renvolia.docsonone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PodcastActivity extends DocsOnOneActivity implements MessageDialogFragment.MessageDialogListener {

    /**
     * Request code that links the storage-permission request, made when a download throws
     * SecurityException, to its branch in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1234;

    protected static final int REWIND_INTERVAL_MSECS = 15000; // 15 seconds

    /**
     * Podcast that every handler acts on; it stays null if onCreate finishes early, and is
     * replaced by the downloaded copy when play starts.
     */
    protected PodcastItem podcast = null;

    /**
     * Allowed-network bit mask last built by download or downloadWorksheet; Wi-Fi is always in it,
     * and mobile only in the cases those methods choose.
     */
    protected int downloadFlags;
    /**
     * SimpleDateFormat is not thread-safe and these two are shared statics, so they should only be
     * used from the UI thread. RSS dates are parsed with English day and month names, and shown
     * in the default locale.
     */
    private static SimpleDateFormat rssTimeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If the framework isn't initialised the activity closes at once, and podcast stays null.
        if (app != null && app.frameworkInitialised) {

            final Bundle extras = this.getIntent().getExtras();
            // An explicit podcast extra wins; otherwise the screen shows whatever the player
            // currently holds, which may itself be null.
            if (extras != null && extras.containsKey("podcast")) {

                podcast = extras.getParcelable("podcast");
            } else {

                podcast = DocsOnOneMainApplication.CurrentPodcast.podcast;
            }
        } else {

            finish();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stops player callbacks while the activity isn't in front.
        docsOnOneApp.setOnDemandServiceListener(null);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Registers again only when something is loaded, then pushes the current player state at
        // once so the controls match anything that changed while paused.
        if (DocsOnOneMainApplication.CurrentPodcast.podcast != null) {

            docsOnOneApp.setOnDemandServiceListener(this);
            setState(docsOnOneApp.getOnDemandState());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {

                // If request is cancelled, the result arrays are empty.
                for (int i = 0, len = permissions.length; i < len; i++) {

                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    // Only WRITE_EXTERNAL_STORAGE is checked, and a grant is only logged; no
                    // download is retried here.
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        if (grantResult == PackageManager.PERMISSION_GRANTED) { // permission granted !

                            Log.d("grantResult == PackageManager.PERMISSION_GRANTED");
                        }
                    }
                }


                return;
            }
        }
    }

    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
    }

    public void onOnDemandPlayStopButtonListener(View view) {

        android.util.Log.d("IMD", "onOnDemandPlayStopButtonListener: " + podcast.toString() + " [PodcastActivity]");

        boolean isPodcastCurrentPlayerPodcast = true;

        // Podcasts are matched by hqUrl: if the player holds a different one, it is stopped before
        // this one starts. With no current podcast, this one counts as current.
        if (DocsOnOneMainApplication.CurrentPodcast.podcast != null && !podcast.hqUrl.equals(DocsOnOneMainApplication.CurrentPodcast.podcast.hqUrl)) {

            isPodcastCurrentPlayerPodcast = false;
        }

        try {

            if (isPodcastCurrentPlayerPodcast == false) {

                docsOnOneApp.stopOnDemand();
            }

            // Tapping the podcast that is already playing toggles pause; every other case (paused,
            // stopped or a different podcast) starts playback again.
            if (isPodcastCurrentPlayerPodcast && docsOnOneApp.isOnDemandPlaying()) {

                docsOnOneApp.pauseResumeOnDemand();
            } else {

                // Without a network, only a podcast with a downloadUri can play. For example,
                // offline with downloadUri null shows the error and returns before the current
                // podcast changes.
                if (Utils.isNetworkConnected(this) == false && podcast.downloadUri == null) {

                    Toast.makeText(thisActivity, R.string.play_no_network_error, Toast.LENGTH_LONG).show();

                    return;
                }

                DocsOnOneMainApplication.CurrentPodcast.podcast = podcast;

                // Swaps in the stored downloaded record when the info manager has one, so both the
                // field and the player use that record.
                PodcastItem downloadedPodcast = docsOnOneApp.infoManager.getDownloadedPodcast(DocsOnOneMainApplication.CurrentPodcast.podcast.id);

                if (downloadedPodcast != null) {

                    DocsOnOneMainApplication.CurrentPodcast.podcast = downloadedPodcast;
                    podcast = downloadedPodcast;
                }

                // The listener is registered before the start, so state changes caused by
                // startCurrentPodcast reach this activity.
                docsOnOneApp.setOnDemandServiceListener(this);
                setState(docsOnOneApp.getOnDemandState());

                android.util.Log.d("IMD", "startCurrentPodcast(): " + podcast.toString() + " [PodcastActivity]");

                startCurrentPodcast();
            }
        } catch (Exception ex) {

            // Any failure while stopping or starting is reported with the same no-network message.
            Toast.makeText(thisActivity, R.string.play_no_network_error, Toast.LENGTH_LONG).show();
        }
    }

    public void onPlaylistButtonListener(View view) {

        android.util.Log.d("IMD", "onPlaylistButtonListener()");

        try {

            Button playlistButton = (Button) view;

            android.util.Log.d("IMD", "docsOnOneApp.infoManager.containsDownloadPodcast(podcast.id): " + docsOnOneApp.infoManager.containsDownloadPodcast(podcast.id));

            // The button toggles. A podcast already in the download list is removed and the label
            // goes back to add; otherwise the label changes to remove before the download starts.
            if (docsOnOneApp.infoManager.containsDownloadPodcast(podcast.id)) {

                playlistButton.setText(R.string.podcast_add_to_playlist_button);
                removeDownload(podcast);
            } else {

                playlistButton.setText(R.string.podcast_remove_from_playlist_button);

                // On Wi-Fi the download is enqueued as Wi-Fi only. Otherwise a dialog asks, and
                // onDialogPositiveClick or onDialogNegativeClick decides whether mobile data is
                // allowed.
                if (isConnectedWifi()) {

                    download(podcast, true);
                } else {

                    MessageDialogFragment newFragment = new MessageDialogFragment();

                    newFragment.init(getString(R.string.podcast_add_to_playlist_dialog_title), getString(R.string.podcast_add_to_playlist_dialog_message), true);
                    newFragment.setButtonText(getString(R.string.podcast_add_to_playlist_dialog_ok_button), getString(R.string.podcast_add_to_playlist_dialog_queue_button));
                    newFragment.show(getSupportFragmentManager(), "DownloadDialogFragment");
                }
            }
        } catch (Exception ex) {

            android.util.Log.e("IMD", "Exception: " + ex.getMessage());

            ex.printStackTrace();
        }
    }

    public void onDownloadWorksheetButtonListener(final View v) {

        Log.d("onDownloadWorksheetButtonListener()");

        // #TITLE# in the dialog message is replaced by the podcast title.
        new AlertDialog.Builder(this).setTitle(R.string.podcast_worksheet_dialog_title).setMessage(getString(R.string.podcast_worksheet_dialog_message).replace("#TITLE#", podcast.title))
                .setPositiveButton(R.string.podcast_worksheet_download_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        downloadWorksheet(podcast.linkUrl);
                    }
                })
                .setNeutralButton(R.string.podcast_worksheet_share_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        String shareSubject = app.config.getValue("text", "shareWorksheetSubject");
                        // The config templates take #DOC_NAME# and #LINK_URL#; here the link is
                        // the worksheet URL itself.
                        String shareMessage = app.config.getValue("text", "shareWorksheetMessage").replace("#DOC_NAME#", podcast.title).replace("#LINK_URL#", podcast.linkUrl);

                        share(podcast.linkUrl, shareSubject, shareMessage);
                    }
                })
                .setNegativeButton(R.string.podcast_worksheet_cancel_button, new DialogInterface.OnClickListener() { // cancel

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public void onShareButtonListener(final View v) {

        Log.d("onShareButtonListener()");

        String shareSubject = app.config.getValue("text", "shareSubject");
        // Unlike the worksheet share, the link here is the configured page URL, not one specific
        // to the podcast.
        String shareMessage = app.config.getValue("text", "shareMessage").replace("#DOC_NAME#", podcast.title);
        String pageUrl = app.config.getValue("urls", "pageUrl");

        share(pageUrl, shareSubject, shareMessage.replace("#LINK_URL#", pageUrl));
    }

    /**
     * Builds one ACTION_SEND intent for each app that accepts plain text, each pinned to its
     * package with setPackage. The first intent becomes the chooser's main target and the rest go
     * in as EXTRA_INITIAL_INTENTS.
     */
    private void share(String url, String subject, String shareText) {

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {

            for (ResolveInfo resInfo : resInfos) {

                String packageName = resInfo.activityInfo.packageName;

                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                // This one package receives only the bare URL in EXTRA_TEXT; every other app gets
                // the full share text.
                if (TextUtils.equals(packageName, "com.facebook.katana")) {

                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                } else {

                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                }

                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);
            }
        }

        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.podcast_share_title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        startActivity(chooserIntent);
    }

    protected boolean isConnectedWifi() {

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        // True only for an active, connected network of Wi-Fi type; with no active network it
        // returns false.
        return mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    protected void download(PodcastItem podcast, boolean wifi) {

        File docDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        docDirectory.mkdirs();

        // Wi-Fi is always allowed, and mobile is added only when wifi is false. For example, the
        // OK button of the mobile-data dialog gives NETWORK_WIFI | NETWORK_MOBILE.
        downloadFlags = DownloadManager.Request.NETWORK_WIFI;

        if (wifi == false) {

            downloadFlags |= DownloadManager.Request.NETWORK_MOBILE;
        }

        try {

            // Spaces in the URL become %20 before parsing. Each download gets a random UUID file
            // name, so repeated downloads never reuse a name. The returned id is stored on the
            // podcast so that removeDownload can remove it from the DownloadManager.
            podcast.downloadId = docsOnOneApp.podcastDownloadManager.enqueue(
                    new DownloadManager.Request(Uri.parse(podcast.hqUrl.replace(" ", "%20"))).setAllowedNetworkTypes(downloadFlags)
                            .setTitle(podcast.title).setDescription(podcast.description).setMimeType("audio/mpeg")
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "DocOnOne_" + UUID.randomUUID().toString() + ".mp3"));

            // Recorded only after enqueue succeeds; a SecurityException skips this, so the podcast
            // is not listed as downloaded.
            docsOnOneApp.infoManager.addDownloadPodcast(podcast);

            // A Wi-Fi-only download started off Wi-Fi waits in the queue. The toast explaining
            // this is shown once, and a saved setting then suppresses it.
            if (wifi && !isConnectedWifi() && app.settings.getBoolean("DownloadQueuedWarningDisplayed") == false) {

                Toast.makeText(thisActivity, R.string.download_queued_message, Toast.LENGTH_LONG).show();
                app.settings.set("DownloadQueuedWarningDisplayed", true);
                app.settings.save();
            }
        } catch (SecurityException secEx) {

            ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    protected void downloadWorksheet(String worksheetUrl) {

        if (worksheetUrl == null) {

            return;
        }

        File docDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        docDirectory.mkdirs();

        downloadFlags = DownloadManager.Request.NETWORK_WIFI;

        // Unlike podcast audio, worksheet downloads take mobile data from the downloadOn3G4G
        // setting instead of a dialog.
        if (app.settings.getBoolean("downloadOn3G4G")) {

            downloadFlags |= DownloadManager.Request.NETWORK_MOBILE;
        }

        final Uri docUri = Uri.parse(worksheetUrl.replace(" ", "%20"));

        try {

            // Saved under the URL's last path segment. The returned id is not kept, and the
            // worksheet is not added to the info manager.
            docsOnOneApp.podcastDownloadManager.enqueue(
                    new DownloadManager.Request(docUri).setAllowedNetworkTypes(downloadFlags)
                            .setTitle(podcast.title + "Worksheet").setDescription(podcast.description).setMimeType("application/pdf")
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, docUri.getLastPathSegment()));
        } catch (SecurityException secEx) {

            ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    public void removeDownload(PodcastItem podcast) {

        // A null podcast does nothing. Otherwise the player is stopped first if it holds this
        // podcast, matched by id rather than the hqUrl used when playing.
        if (podcast != null) {

            // stop if active
            if (DocsOnOneMainApplication.CurrentPodcast.podcast != null && podcast.id.equals(DocsOnOneMainApplication.CurrentPodcast.podcast.id)) {

                docsOnOneApp.stopOnDemand();
            }

            // delete download
            docsOnOneApp.podcastDownloadManager.remove(podcast.downloadId);
            docsOnOneApp.infoManager.deleteDownloadPodcast(podcast.id);
        }
    }

    public String getDateDuration(PodcastItem podcast) {

        // Starts as the raw pubDate text, which is returned unchanged with no duration if parsing
        // fails. On success the RSS date is reformatted as full month name, day and year, then " -
        // " and the text from appendDurationText are added.
        String stringDateDuration = podcast.pubDate;

        try {

            StringBuilder dateBuilder = new StringBuilder(dateFormat.format(rssTimeFormat.parse(podcast.pubDate)));
            dateBuilder.append(" - ");
            podcast.appendDurationText(dateBuilder);

            stringDateDuration = dateBuilder.toString();
        } catch (ParseException ex) {

            ex.printStackTrace();
        }

        return stringDateDuration;
    }

    /**
     * The positive (OK) button of the mobile-data dialog allows mobile networks for this download.
     */
    public void onDialogPositiveClick(DialogFragment dialog) {

        download(podcast, false);
    }

    /**
     * The negative (queue) button keeps the download Wi-Fi only, so it waits in the queue until
     * Wi-Fi is available.
     */
    public void onDialogNegativeClick(DialogFragment dialog) {

        download(podcast, true);
    }
}
