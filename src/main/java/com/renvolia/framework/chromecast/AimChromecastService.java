/*
 * Runs as a bound Android service that mirrors Chromecast playback from the AimChromecast
 * singleton into a player notification and the system media controls. onStartCommand routes
 * intents whose action is this class's package name plus a suffix such as ".action.PLAY" to the
 * singleton's playback calls, but only while it reports a connection. The updateNotification
 * overloads store an icon, artwork and two text lines in fields, push them to the notification
 * built by an initNotification variant, and then call refreshRemoteControls. refreshRemoteControls
 * sends the same lines to a media session from Android O, or to a RemoteControlClient below it,
 * and that older path needs initRemoteControl to have run first. IDLE audio events received after
 * binding can cancel the notification.
 */
package com.renvolia.framework.chromecast;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.MediaButtonHelper;
import com.renvolia.framework.player.RemoteControlClientCompat;
import com.renvolia.framework.player.RemoteControlHelper;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class AimChromecastService extends AudioService implements AudioEventListener {

    private static final String TAG = AimChromecastService.class.getSimpleName();

    /**
     * Fixed ID passed to every notify.updateNotification and cancel call, so each update replaces
     * the same single notification and cancelNotification removes it.
     */
    protected static final int NOTIFICATION_ID = 12345678;

    /**
     * Toggle the new notification behaviour. Default false; while false, a stop action also cancels the notification.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean useNewNotificationBehaviour = false;
    /**
     * Toggle the use of any audio focus handling.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean focusHandlingEnabled = true;

    /**
     * Built in initRemoteControl from the caller's receiver class and null until then; the pre-O
     * path of refreshRemoteControls uses it as the media button broadcast target and registers it
     * with the audio manager.
     */
    private ComponentName mMediaButtonReceiverComponent;
    /**
     * Replaced by a new instance on every pre-O refresh, and each new one is registered with the
     * audio manager again.
     */
    private RemoteControlClientCompat mRemoteControlClientCompat;

    /**
     * Obtained in onCreate, so it is null for any call made before the service is created.
     */
    protected AudioManager audioManager = null;

    /**
     * Looked up by the URL-based updateNotification overloads and filled by the download task, so
     * a second request for the same URL skips the network.
     */
    private BitmapCacheManager bitmapCacheManager;

    /**
     * Playback commands and state queries of a cast controller; the service's own calls go to
     * AimChromecast.getInstance() directly.
     */
    public interface AimChromecastServiceInterface {
        boolean isConnected();

        void cleanUp();

        void play();

        void stop();

        void previous();

        void next();

        void rewind();

        void forward() ;

        void pauseResumeOnDemand();

        boolean isPlaying();

        boolean isPaused();
    }

    /**
     * Each bind returns this same binder instance.
     */
    private IBinder mBinder = new ChromecastBinder();

    /**
     * Hands bound clients the running service instance; getService is package-private, so only
     * code in this package can call it.
     */
    public class ChromecastBinder extends Binder {
        AimChromecastService getService() {
            return AimChromecastService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding registers this service for audio events, and IDLE events then drive notification
        // cancelling. onDestroy removes the listener again.
        AimChromecast.getInstance().addAudioEventListener(this);
        return mBinder;
    }

    /**
     * Removes the listener added in onBind before base-class teardown, so IDLE events no longer
     * reach a destroyed service.
     */
    @Override
    public void onDestroy() {
        AimChromecast.getInstance().removeAudioEventListener(this);
        super.onDestroy();
    }

    /**
     * Set through setNotificationBuilder; while it is null, every initNotification variant returns
     * early and notify keeps its old value.
     */
    private AimPlayerNotification.Builder notificationBuilder;
    /**
     * Built by the initNotification variants; while it is null, the update methods skip the
     * notification but still refresh the remote controls.
     */
    private AimPlayerNotificationProtocol notify;
    /**
     * Icon, image and text lines keep the last values passed in; each overload overwrites only the
     * fields it takes, so updateNotification(line1) keeps the earlier icon, image and second line.
     */
    private int notificationSmallImageId = R.drawable.status;
    private Bitmap notificationLargeImage;
    private String notificationLine1;
    private String notificationLine2;
    /**
     * Live and on-demand button sets are handed to the builder at build time, so addMediaButtons
     * or addOnDemandMediaButtons must run before the matching init call.
     */
    private MediaButtonConfig mediaButtonConfig;
    private MediaButtonConfig mediaButtonOnDemandConfig;
    /**
     * Decoded from the launcher drawable in initRemoteControl; it is the artwork sent to the
     * remote controls and media session, never the notification's large image.
     */
    private Bitmap mDummyAlbumArt;
    /**
     * Read only when an IDLE audio event arrives; the setter and the STOP action both write it.
     */
    private boolean cancelNotificationOnStop;

    /**
     * Toggle the refreshing of the remote controls on updateNotification calls. Default true, set to false to disable
     * @see #refreshRemoteControls()
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean remoteControlRefreshEnabled = true;

    /** Toggle whether album art is applied to the remote controls and media session metadata. Default true. */
    @SuppressWarnings("WeakerAccess")
    public void setApplyImageToRemoteControl(boolean applyImageToRemoteControl) {
        this.applyImageToRemoteControl = applyImageToRemoteControl;
    }
    /**
     * Read both on the pre-O path and later inside the runnable that updateMediaSessionMetadata
     * posts, so a change made before that runnable runs still takes effect.
     */
    private boolean applyImageToRemoteControl = true;

    /** Enable removal of any notification being displayed when the chromecast is stopped. Set to true to enable */
    @SuppressWarnings("WeakerAccess")
    public void setCancelNotificationOnStop(boolean cancelNotificationOnStop) {
        this.cancelNotificationOnStop = cancelNotificationOnStop;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both are fetched before any notification or remote-control call can use them;
        // audioManager is needed by the pre-O refresh path.
        bitmapCacheManager = BitmapCacheManager.getInstance();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Swiping the task away cleans up the cast singleton and stops this service instead of leaving
     * it running without a UI.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent){
        AimChromecast.getInstance().cleanUp();
        this.stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Actions are matched against the runtime package of this class plus a suffix. Intents with no
     * action, unknown actions or intents arriving while disconnected do nothing. START_NOT_STICKY
     * keeps the system from recreating the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        // Both checks come first, so a null intent from a restart, or any command while
        // disconnected, never reaches the singleton.
        if (null != intent && AimChromecast.getInstance().isConnected()) {
            final String action = intent.getAction();
            if (null != action) {
                if (action.equals(this.getClass().getPackage()
                        .getName() + ".action.PLAY")) {
                    Log.d(TAG, "ACTION_PLAY");
                    AimChromecast.getInstance().play();
                } else if (action.equals(this.getClass().getPackage()
                        .getName() + ".action.STOP")) {
                    Log.d(TAG, "ACTION_STOP");
                    AimChromecast.getInstance().stop();
                    // After a stop this overwrites any value given to the setter: with the default
                    // useNewNotificationBehaviour of false it becomes true, so the following IDLE
                    // event cancels the notification.
                    cancelNotificationOnStop = !useNewNotificationBehaviour;
                } else if (action.equals(this.getClass().getPackage()
                        .getName() + ".action.PAUSE_ONDEMAND")) {
                    Log.d(TAG, "ACTION_PAUSE");
                    AimChromecast.getInstance().pauseResumeOnDemand();
                } else if (action.equals(this.getClass().getPackage()
                        .getName() + ".action.PLAY_PAUSE")) {
                    Log.d(TAG, "ACTION_PLAY_PAUSE");
                    // Live streams have no pause here, so toggling stops a playing stream and
                    // starts a stopped one, while on-demand media toggles through
                    // pauseResumeOnDemand.
                    if (AimChromecast.getInstance().isLive()) {
                        if (AimChromecast.getInstance().isPlaying()) {
                            AimChromecast.getInstance().stop();
                        } else {
                            AimChromecast.getInstance().play();
                        }
                    } else {
                        AimChromecast.getInstance().pauseResumeOnDemand();

                    }
                } else if (action.equals(this.getClass().getPackage()
                        .getName() + ".action.NEXT")) {
                    Log.d(TAG, "ACTION_NEXT");
                    AimChromecast.getInstance().next();
                } else if (action.equals(this.getClass().getPackage()
                        .getName() + ".action.PREVIOUS")) {
                    Log.d(TAG, "ACTION_PREVIOUS");
                    AimChromecast.getInstance().previous();
                } else if (action.equals(this.getClass().getPackage()
                        .getName() + ".action.FORWARD")) {
                    Log.d(TAG, "ACTION_FORWARD");
                    AimChromecast.getInstance().forward();
                } else if (action.equals(this.getClass().getPackage()
                        .getName() + ".action.REWIND")) {
                    Log.d(TAG, "ACTION_REWIND");
                    AimChromecast.getInstance().rewind();
                }
            }
        }
        return START_NOT_STICKY;
    }

    public AimPlayerNotificationProtocol getNotification() {
        return notify;
    }

    public void setNotificationBuilder(AimPlayerNotification.Builder builder) {
        this.notificationBuilder = builder;
    }

    /**
     * Every overload without a URL returns unchanged before initialisation, so values passed
     * earlier are dropped rather than stored.
     */
    public void updateNotification(final String line1) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }
        notificationLine1 = line1;
        if (null != notify) {
            // Playing and paused flags are read fresh on each push, so the buttons follow the
            // current playback state.
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId, notificationLargeImage, null,
                    notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(), AimChromecast.getInstance().isPaused());

        }
        refreshRemoteControls();
    }

    public void updateNotification(final int smallIcon,
                                   final Bitmap largeImage) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }
        notificationSmallImageId = smallIcon;
        notificationLargeImage = largeImage;
        if (null != notify) {
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId, notificationLargeImage, null,
                    notificationLine1, notificationLine2, AimChromecast.getInstance().isPlaying(),
                    AimChromecast.getInstance().isPaused());
        }
        refreshRemoteControls();
    }

    public void updateNotification(final int smallIcon,
                                   final Bitmap largeImage, final String line1, final String line2) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }
        notificationSmallImageId = smallIcon;
        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        if (null != notify) {
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId, notificationLargeImage, null,
                    notificationLine1, notificationLine2, AimChromecast.getInstance().isPlaying(),
                    AimChromecast.getInstance().isPaused());
        }
        refreshRemoteControls();
    }

    /**
     * Unlike the Bitmap overloads, this has no initialisation check and never calls notify
     * directly. On a cache hit the new image and lines are only stored and appear on the next
     * push; on a miss the download task pushes them through updateNotification(Bitmap).
     */
    public void updateNotification(final int smallIcon, final String imgUrl,
                                   final String line1, final String line2) {
        notificationSmallImageId = smallIcon;
        notificationLine1 = line1;
        notificationLine2 = line2;
        Bitmap bitmap = bitmapCacheManager
                .getBitmapFromMemCache(imgUrl);
        if (null != bitmap) {
            notificationLargeImage = bitmap;
        } else {
            // Each call with an uncached URL starts its own download; if the cache already holds
            // the URL, no download starts.
            new SetNotificationLargeBitmapFromUrlTask()
                    .execute(new String[]{imgUrl});
        }
        // Runs before any download finishes; the remote controls get the new lines at once, and
        // their artwork is always mDummyAlbumArt.
        refreshRemoteControls();
    }

    /**
     * Only overload that forwards ticker text; the others pass null.
     */
    public void updateNotification(final int smallIcon,
                                   final Bitmap largeImage, final String line1, final String line2,
                                   final String tickerText) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }
        notificationSmallImageId = smallIcon;
        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        if (null != notify) {
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId, notificationLargeImage,
                    tickerText, notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(), AimChromecast.getInstance().isPaused());
        }
        refreshRemoteControls();
    }

    /**
     * Same cache-or-download flow as the four-argument URL overload, leaving both text lines
     * untouched.
     */
    public void updateNotification(final int smallIcon, final String imgUrl) {
        notificationSmallImageId = smallIcon;
        Bitmap bitmap = bitmapCacheManager
                .getBitmapFromMemCache(imgUrl);
        if (null != bitmap) {
            notificationLargeImage = bitmap;
        } else {
            new SetNotificationLargeBitmapFromUrlTask()
                    .execute(new String[]{imgUrl});
        }
        refreshRemoteControls();
    }

    /**
     * Also the completion target of the download task, whose result is null when the download
     * fails, so a failed download clears the stored large image.
     */
    public void updateNotification(final Bitmap largeImage) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }
        notificationLargeImage = largeImage;
        if (null != notify) {
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId, notificationLargeImage,
                    null, notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(), AimChromecast.getInstance().isPaused());
        }
        refreshRemoteControls();
    }

    /**
     * Re-pushes the stored fields unchanged, which is how the notification and controls pick up a
     * new playing or paused state.
     */
    public void updateNotification() {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }
        if (null != notify) {
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId, notificationLargeImage,
                    null, notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(), AimChromecast.getInstance().isPaused());
        }
        refreshRemoteControls();
    }

    /**
     * Stored only; it takes effect at the next live initNotification call.
     */
    public void addMediaButtons(MediaButtonConfig mediaButtonConfig) {
        this.mediaButtonConfig = mediaButtonConfig;
    }

    public void addOnDemandMediaButtons(MediaButtonConfig config) {
        this.mediaButtonOnDemandConfig = config;
    }

    /**
     * Builds the notification with the live button set; line1 and middleOfBody are not passed to
     * the builder.
     */
    public void initNotification(Class activityClass, String line1, Object middleOfBody) {
        if (null == notificationBuilder) {
            return;
        }
        notify = notificationBuilder.setService(AimChromecastService.this)
                .setMediaButtonConfig(mediaButtonConfig)
                .build(this, activityClass);
    }

    public void initNotificationOnDemand(Class activityClass, String line1, Object middleOfBody) {
        if (null == notificationBuilder) {
            return;
        }
        notify = notificationBuilder.setService(AimChromecastService.this)
                .setMediaButtonConfig(mediaButtonOnDemandConfig)
                .build(this, activityClass);
        // Marks the notification as on-demand after it is built.
        notify.setOnDemand(true);
    }

    public void initNotification(Class activityClass, String line1, Object middleOfBody,
                          boolean useNewNotificationBehaviour, boolean showInForeground) {
        if (null == notificationBuilder) {
            return;
        }
        notify = notificationBuilder.setService(AimChromecastService.this)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .setShowNewNotificationInForeground(showInForeground)
                .build(this, activityClass);
    }

    public void initNotificationOnDemand(Class activityClass, String line1, Object middleOfBody,
                          boolean useNewNotificationBehaviour, boolean showInForeground) {
        if (null == notificationBuilder) {
            return;
        }
        notify = notificationBuilder.setService(AimChromecastService.this)
                .setMediaButtonConfig(mediaButtonOnDemandConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .setShowNewNotificationInForeground(showInForeground)
                .build(this, activityClass);
        notify.setOnDemand(true);
    }

    public void initNotification(Class activityClass, String line1, Object middleOfBody,
                          boolean useNewNotificationBehaviour) {
        if (null == notificationBuilder) {
            return;
        }
        notify = notificationBuilder.setService(AimChromecastService.this)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .build(this, activityClass);
    }

    public void initNotificationOnDemand(Class activityClass, String line1, Object middleOfBody,
                          boolean useNewNotificationBehaviour) {
        if (null == notificationBuilder) {
            return;
        }
        notify = notificationBuilder.setService(AimChromecastService.this)
                .setMediaButtonConfig(mediaButtonOnDemandConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .build(this, activityClass);
        notify.setOnDemand(true);
    }

    /**
     * Pushes the current notification lines and artwork to the remote controls or media session.
     */
    public void refreshRemoteControls() {
        // While disconnected, neither the media session nor the remote control client is touched.
        if (!AimChromecast.getInstance().isConnected()) {
            return;
        }
        if (remoteControlRefreshEnabled) {
            // From Android O the media session carries the metadata; older versions use the
            // RemoteControlClient path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
            } else {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);

                // Request code 0 with FLAG_IMMUTABLE; the intent targets
                // mMediaButtonReceiverComponent, which is null if initRemoteControl never ran.
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
                mRemoteControlClientCompat = new RemoteControlClientCompat(mediaPendingIntent);
                MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);

                RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);
                // Only play and stop keys are advertised on this path, whatever the media type.
                mRemoteControlClientCompat.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                RemoteControlClient.FLAG_KEY_MEDIA_STOP);
                if (AimChromecast.getInstance().isPlaying()) {
                    mRemoteControlClientCompat
                            .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                } else {
                    mRemoteControlClientCompat
                            .setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
                // Here line1 is the album and line2 the title, while the media session path uses
                // line1 as the title and line2 as the artist.
                RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, notificationLine1)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, notificationLine2);
                if (applyImageToRemoteControl) {
                    editor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, mDummyAlbumArt);
                }
                editor.apply();
            }
        }
    }

    /**
     * Posts the work to the main looper, so media session updates run on the main thread whatever
     * thread calls refresh. Live media reports playing or stopped and offers stop. On-demand media
     * can also report paused and adds rewind and fast forward.
     */
    private void updateMediaSessionMetadata(final String title, final String artist, final Bitmap albumArt) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( new Runnable() {
            public void run() {
                try {
                    // The only caller already requires Android O, so this check holds whenever the
                    // runnable runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        MediaSessionHandler msh = MediaSessionHandler.getInstance(MainApplication.getInstance());
                        msh.setActive();

                        final MediaMetadataCompat.Builder bob = new MediaMetadataCompat.Builder();

                        int state;

                        if (AimChromecast.getInstance().isLive()) {
                            state = AimChromecast.getInstance().isPlaying() ?
                                    PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED;

                            PlaybackStateCompat s = new PlaybackStateCompat.Builder()
                                    .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime())
                                    .setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE |
                                            PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                                    .build();
                            msh.setPlaybackState(s);
                        } else {
                            // Paused is tested first, so if the singleton reports both paused and
                            // playing, the state is STATE_PAUSED.
                            state = AimChromecast.getInstance().isPaused() ? PlaybackStateCompat.STATE_PAUSED :
                                    AimChromecast.getInstance().isPlaying() ? PlaybackStateCompat.STATE_PLAYING :
                                            PlaybackStateCompat.STATE_STOPPED;
                            PlaybackStateCompat s = new PlaybackStateCompat.Builder()
                                    .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime())
                                    .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY |
                                            PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD |
                                            PlaybackStateCompat.ACTION_PLAY_PAUSE)
                                    .build();
                            msh.setPlaybackState(s);
                        }

                        // Values that Utils.isEmpty reports as empty are sent as "-", and the
                        // display and plain title and artist keys get the same text.
                        bob.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, Utils.isEmpty(title) ? "-" : title);
                        bob.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, Utils.isEmpty(artist) ? "-" : artist);
                        bob.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Utils.isEmpty(title) ? "-" : title);
                        bob.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Utils.isEmpty(artist) ? "-" : artist);
                        if (applyImageToRemoteControl) {
                            // Skips a null or recycled bitmap, since a recycled bitmap can no
                            // longer be drawn.
                            if (null != albumArt && !albumArt.isRecycled()) {
                                bob.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt);
                            }
                        }
                        msh.setMetadata(bob.build());
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run before the first pre-O refresh; it decodes the launcher drawable again on every
     * call.
     */
    public void initRemoteControl(Class mediaButtonReceiverClass) {
        mDummyAlbumArt = BitmapFactory.decodeResource(getResources(),
                R.drawable.launcher);

        mMediaButtonReceiverComponent = new ComponentName(AimChromecastService.this,
                mediaButtonReceiverClass);

    }

    /**
     * Does nothing until a notification is built; the ticker text is set before the notification
     * is shown.
     */
    public void showNotification(final String showOnTicker) {
        if (null == notify) {
            return;
        }
        notify.setTickerText(showOnTicker);
        notify.showNotification();
    }

    public void cancelNotification() {
        if (null != notify) {
            notify.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Only the IDLE state is acted on, and only when cancelNotificationOnStop is set.
     */
    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        if (audioEvent.state == StreamingApplication.PlayerState.IDLE) {
            if (cancelNotificationOnStop) {
                cancelNotification();
            }
        }
    }

    /**
     * Inner class, so its result goes back through this service's updateNotification(Bitmap) on
     * the main thread.
     */
    class SetNotificationLargeBitmapFromUrlTask extends
            AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(final String... params) {
            try {
                // Only the first URL is read; the URL overloads always pass exactly one.
                final String url = params[0];
                final HttpURLConnection connection = (HttpURLConnection) new URL(url)
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();

                final InputStream input = connection
                        .getInputStream();
                final Bitmap bitmap = BitmapFactory.decodeStream(input);
                // decodeStream returns null for data it cannot decode, and only non-null bitmaps
                // are cached, so a failed URL is fetched again on its next request.
                if (null != bitmap) {
                    bitmapCacheManager.addBitmapToMemoryCache(params[0],
                            bitmap);
                }
                return bitmap;
            } catch (final IOException e) {
                return null;
            } catch (final Error e) {
                System.gc();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            // The result goes through the initialisation check, so a download finishing before the
            // singleton is initialised is discarded.
            updateNotification(result);
        }
    }
}
