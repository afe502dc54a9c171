/*
 * Builds and posts the media-playback notification for an Android Service, picking play, pause and
 * stop actions from the playback state and keeping the service in the foreground while audio
 * plays. The constructor stores the display state, parses the color, clears the app's
 * notifications and prepares the tap intent. Every showNotification, createNotification and
 * updateNotification call ends in the nine-argument createNotification. That method builds the
 * notification, then queues a main-thread post: startForeground while playing, or notify plus
 * stopForeground(false) when it may be dismissed. A dismissable notification registers a broadcast
 * receiver whose swipe callback calls cancel, and the nested Builder collects the constructor
 * arguments.
 */
package com.renvolia.framework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.util.Log;
import android.util.TypedValue;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.MediaButtonItem;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/*
Basic notification for playing audio
 */
public class AimPlayerNotification implements AimPlayerNotificationProtocol {

    /**
     * When false, createNotification returns at once for every instance, so nothing new is posted;
     * cancel still works.
     */
    public static boolean enabled = true;
    /**
     * createNotification reads resources and makes foreground calls on it directly, so it must be
     * set before anything is built; only cancel allows it to be null.
     */
    protected final Service theService;
    protected final Context context;
    /**
     * Selects the playback model: on-demand content is judged by isPaused, streams by isPlaying,
     * both when choosing priority and when choosing actions.
     */
    protected boolean onDemand;
    /**
     * isShowing turns true once a post is queued and false as soon as cancel runs, without waiting
     * for the main-thread runnables.
     */
    protected boolean isShowing, isPlaying, isPaused;
    /**
     * subText is stored by the updateNotification overloads; the foreground-flag overload without
     * it resets it to null.
     */
    protected String line1, line2, subText, tickerText;
    protected int smallIconResourceId;
    protected Bitmap largeImage;
    protected MediaButtonConfig mediaButtonConfig;
    protected Notification notification;
    /**
     * The last id given to createNotification or updateNotification; the swipe receiver cancels
     * this id.
     */
    protected int id;
    protected NotificationManager notificationManager;
    protected Intent notificationIntent;
    protected PendingIntent contentIntent;
    /**
     * With this on, createNotification skips posting while the app is in the foreground, unless
     * showNewNotificationInForeground is also true.
     */
    public boolean newNotificationBehaviour = false;
    public boolean showNewNotificationInForeground = false;
    /**
     * Layout resource ids passed in by the Builder, which defaults them to the
     * streaming_notification layouts.
     */
    protected final int contentViewCollapsed, contentViewExpanded;
    /**
     * Posts from here and from cancel both go to the main looper's queue, so they run in the order
     * they were queued.
     */
    protected final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * notifColorStr stays null until a string parses, and notificationColor is read only when it
     * is non-null.
     */
    private String notifColorStr;
    private int notificationColor;
    private boolean notifColorized = false, notifColorizedUseImageColor = false;

    // max number of actions shown in the compact and expanded notification
    private final static int MAX_BUTTONS_COMPACT = 3;
    /**
     * Actions beyond the fifth accepted button are dropped, and only the first three appear in the
     * compact view.
     */
    private final static int MAX_BUTTONS_EXPANDED = 5;

    /**
     * Constructor
     *
     * @param context                       A context
     * @param theActivityClass              The class of the activity to be opened when notification is touched
     * @param theService                    The service that will hold the notification
     * @param contentViewCollapsed          The layout of the collapsed notification
     * @param contentViewExpanded           The layout of the expanded notification
     * @param line1                         First row text (title)
     * @param line2                         Second row text (artist)
     * @param tickerText                    The ticker text
     * @param smallIconResourceId           The resource id of the small icon image
     * @param largeImage                    The large image to display on lock screen and expanded notification tray
     * @param mediaButtonConfig             The notification buttons
     * @param newNotificationBehaviour      Use new notification behaviour (only show while the app is in background)
     * @param showNewNotificationInForeground Show even if the app is in foreground
     * @param notifColorStr                 The desired color of the notification as a hex ie "#FF0000"
     * @param notifColorized                Set the notification to be colorized, or not
     * @param notifColorizedUseImageColor   Set the notification to be colored using the color from the image or not (but can also be overridden using notifColorStr and notifColorized ie always have a certain color)
     */
    public AimPlayerNotification(Context context, Class<?> theActivityClass, Service theService, String line1, String line2, String tickerText, int contentViewCollapsed, int contentViewExpanded, int smallIconResourceId, Bitmap largeImage, MediaButtonConfig mediaButtonConfig, boolean newNotificationBehaviour, boolean showNewNotificationInForeground, String notifColorStr, boolean notifColorized, boolean notifColorizedUseImageColor) {
        this.context = context;
        this.theService = theService;
        this.line1 = line1;
        this.line2 = line2;
        this.tickerText = tickerText;
        this.contentViewCollapsed = contentViewCollapsed;
        this.contentViewExpanded = contentViewExpanded;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.mediaButtonConfig = mediaButtonConfig;
        this.newNotificationBehaviour = newNotificationBehaviour;
        this.showNewNotificationInForeground = showNewNotificationInForeground;
        this.notifColorized = notifColorized;
        this.notifColorizedUseImageColor = notifColorizedUseImageColor;

        // A null or unparsable string leaves no color set, so builds fall back to
        // R.color.notification_tint.
        setNotificationColor(notifColorStr);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only one id, each time an
        // instance is constructed.
        notificationManager.cancelAll();

        // The PendingIntent to launch our activity if the user selects this notification
        notificationIntent = new Intent(context, theActivityClass);
        // Request code 0 and no update flag mean that an existing matching PendingIntent is reused
        // as it is.
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Tracks registration so the receiver is registered at most once and is unregistered only
     * while registered, since unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean listeningForDelete = false;

    /**
     * The delete receiver is registered only while a notification that can be swiped away is
     * posted, so it goes with that notification.
     */
    private synchronized void listenForDelete(boolean listen) {
        // Repeated calls with the same value are no-ops, so createNotification can call this on
        // every rebuild.
        if (listen == listeningForDelete) return;
        if (listen) context.registerReceiver(deleteIntentReceiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
        else context.unregisterReceiver(deleteIntentReceiver);
        listeningForDelete = listen;
    }

    // Constants
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

    // BroadcastReceiver to handle the notification dismissal
    private final BroadcastReceiver deleteIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("IMD", "Notification deleted");
            // Uses the id field, which holds the last posted id, rather than any value carried by
            // the intent.
            cancel(id);
        }
    };

    /**
     * Create the pending intent that will open the main activity
     *
     * @param theActivityClass The main activity class
     */
    protected void createPendingIntent(Class<?> theActivityClass) {
        // Replaces the intent built by the constructor.
        notificationIntent = new Intent(context, theActivityClass);

        // With extras, a random action makes each intent distinct and FLAG_UPDATE_CURRENT writes
        // the new extras into it. Without extras, flags 0 plus FLAG_IMMUTABLE reuse any matching
        // PendingIntent unchanged.
        Bundle extras = getExtras();
        if (extras != null) {
            notificationIntent.putExtras(extras);

            // unique action so the intent with the new extras is not reused
            notificationIntent.setAction("" + Math.random());
        }


        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, (extras == null ? 0 : PendingIntent.FLAG_UPDATE_CURRENT) | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Override to provide extras for notification intent. If implemented, a new unique activity will always be created.
     *
     * @return A bundle of extras to provide to notification intent
     */
    protected Bundle getExtras() {
        // Returning null keeps the single reusable content intent.
        return null;
    }

    @Override
    public void showNotification() {
        // Rebuilds from the stored fields and always asks for foreground; on Lollipop and above
        // createNotification may still downgrade a paused or stopped state to a dismissable one.
        createNotification(id, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, true);
    }


    @Override
    public void cancel(final int id) {
        com.renvolia.framework.utils.Log.d("cancel(" + id + ")");
        // The receiver is unregistered along with the notification it listens for.
        listenForDelete(false);

        // stop from theService too
        if (theService != null) {
            // On the service's main looper this runs after any startForeground or notify already
            // queued by createNotification. stopForeground(true) removes a foreground
            // notification, and cancel(id) removes one posted with notify.
            Handler handler = new Handler(theService.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (theService != null) {
                        theService.stopForeground(true);
                    }

                    if (notificationManager != null) {
                        notificationManager.cancel(id);
                    }
                }
            });
        } else {
            // Without a service the notification is cancelled only if one was ever built.
            if (notification != null) {
                notificationManager.cancel(id);
            }
        }

        isShowing = false;
    }

    @Override
    public void setOnDemand(boolean isOnDemand) {
        // Takes effect on the next build only; the current notification is not rebuilt.
        this.onDemand = isOnDemand;
    }

    @Override
    public void setMediaButtons(MediaButtonConfig mediaButtonConfig) {
        // A null config brings back the built-in default actions on the next build.
        this.mediaButtonConfig = mediaButtonConfig;
    }

    /**
     * Color.parseColor("#FF0000") gives 0xFFFF0000 and both fields are updated. A null color is
     * ignored, and an unparsable string throws IllegalArgumentException, which is caught, so both
     * fields keep their previous values.
     */
    public void setNotificationColor(String color) {
        if (color == null) return;
        try {
            this.notificationColor = Color.parseColor(color);
            this.notifColorStr = color;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setNotificationColorized(boolean b) {
        // Read on the next build; it is passed to setColorized whatever color is chosen.
        this.notifColorized = b;
    }

    @Override
    public void createNotification(final int id, final int smallIconResourceId, final Bitmap largeImage, final String tickerText, final String line1, final String line2, final boolean isPlaying, final boolean isPaused) {
        // The fields are stored first because the nine-argument overload reads them only as
        // parameters and does not save id, texts or state itself. The call then goes through
        // showNotification, which always asks for foreground.
        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;
        showNotification();
    }

    @Override
    public void createNotification(final int id, final int smallIconResourceId, final Bitmap largeImage, final String tickerText, final String line1, final String line2, final boolean isPlaying, final boolean isPaused, boolean showAsForeground) {
        com.renvolia.framework.utils.Log.d("createNotification()");
        // Checked before anything is cancelled, so when disabled an existing notification stays as
        // it was.
        if (!enabled) return;

        // if app is in foreground don't show (in most cases) for new notification behaviour
        if (!MainApplication.isBackground() && !showNewNotificationInForeground)
            if (newNotificationBehaviour) return;

        final long when = System.currentTimeMillis();
        this.smallIconResourceId = smallIconResourceId;
        // Removes any notification posted under this id before the replacement is queued.
        notificationManager.cancel(id);

        // Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // scale the image to the large icon size
            final float large_icon_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, theService.getResources().getDisplayMetrics());
            Bitmap tempImage;
            // When no image is given, the launcher drawable is used. If decoding or scaling fails,
            // tempImage is null and the notification has no large icon.
            if (largeImage == null)
                tempImage = scaleImage(getBitmapFromRes(R.drawable.launcher), (int) large_icon_size, (int) large_icon_size);
            else tempImage = scaleImage(largeImage, (int) large_icon_size, (int) large_icon_size);


            // The app name serves as channel id, name and description. Creating a channel that
            // already exists does not change its importance, so this runs safely on every build.
            String channelId = theService.getString(R.string.app_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = theService.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription(channelId);
                // A null sound keeps updates on a default-importance channel silent.
                notificationChannel.setSound(null, null);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(theService, channelId);

            builder.setContentIntent(contentIntent);
            builder.setTicker(tickerText);
            builder.setContentTitle(line1);
            builder.setContentText(line2);
            builder.setSmallIcon(smallIconResourceId);
            builder.setLargeIcon(tempImage);
            // Local only keeps the notification from being bridged to connected devices, and
            // setShowWhen(false) hides the timestamp set just above.
            builder.setLocalOnly(true);
            builder.setWhen(when);
            builder.setShowWhen(false);

            // set the color of the notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notifColorized && notifColorizedUseImageColor)
                ;
            else builder.setColor(notifColorStr != null
                    ? this.notificationColor
                    : theService.getResources().getColor(R.color.notification_tint));
            builder.setColorized(notifColorized);

            // if no need for a foreground notification... lower its priority and let it be dismissed
            if ((onDemand && isPaused) || (!onDemand && !isPlaying)) {
                builder.setPriority(Notification.PRIORITY_LOW);
                builder.setOngoing(false);
                builder.setAutoCancel(false);
                showAsForeground = false;

                // listen for when it's swiped away
                Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
                // The broadcast reaches deleteIntentReceiver when the user swipes the notification
                // away.
                builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE));
                listenForDelete(true);

            } else {// ensure to make a foreground notification so service will stay in memory
                // An ongoing foreground notification can't be swiped, so no delete listener is
                // kept for it.
                listenForDelete(false);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setOngoing(true);
                builder.setAutoCancel(true);
                showAsForeground = true;
            }

            // Positions in the action list of the buttons shown in the compact media view.
            List<Integer> sirIndexes = new ArrayList<Integer>();

            // if no custom config provided (backward compatibility)
            if (mediaButtonConfig == null) {
                // The default path adds exactly one action and leaves sirIndexes empty, so the
                // compact view lists no actions. Each action string is the service's package name
                // plus a suffix, such as "p.action.PLAY" for package p.
                if (onDemand)// ondemand
                {
                    if (!isPaused) {// playing

                        PendingIntent pendingIntent = PendingIntent.getService(theService, 123, new Intent(theService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, theService, theService.getClass()), PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.pause_button, context.getString(R.string.talkback_pause_button), pendingIntent).build());

                    } else {// paused
                        PendingIntent pendingIntent = PendingIntent.getService(theService, 123, new Intent(theService.getClass().getPackage().getName() + ".action.PLAY", null, theService, theService.getClass()), PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.play_button, context.getString(R.string.talkback_play_button), pendingIntent).build());
                    }

                } else if (!isPlaying) {// streaming, not playing

                    PendingIntent pendingIntent = PendingIntent.getService(theService, 123, new Intent(theService.getClass().getPackage().getName() + ".action.PLAY", null, theService, theService.getClass()), PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(new NotificationCompat.Action.Builder(R.drawable.play_button, context.getString(R.string.talkback_play_button), pendingIntent).build());
                } else {// streaming, playing

                    PendingIntent pendingIntent = PendingIntent.getService(theService, 123, new Intent(theService.getClass().getPackage().getName() + ".action.STOP", null, theService, theService.getClass()), PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(new NotificationCompat.Action.Builder(R.drawable.stop_button, context.getString(R.string.talkback_stop_button), pendingIntent).build());
                }

            } else {// use mediaButtonConfig
                List<MediaButtonItem> buttons = mediaButtonConfig.getButtons();
                if (!Utils.isEmpty(buttons)) {
                    // ix counts only accepted buttons, so hidden transport buttons don't use up
                    // action slots.
                    int ix = 0;
                    for (MediaButtonItem button : buttons) {

                        // The action suffix is compared exactly and must be non-null, because
                        // equals is called on it.
                        boolean isStop = button.getAction().equals(".action.STOP");
                        boolean isPlay = button.getAction().equals(".action.PLAY");
                        boolean isPauseOndemand = button.getAction().equals(".action.PAUSE_ONDEMAND");
                        boolean isPlayPauseOndemand = button.getAction().equals(".action.PLAY_PAUSE");

                        boolean isRequiredButton = false;
                        if (isStop || isPlay || isPauseOndemand || isPlayPauseOndemand)
                            isRequiredButton = true;

                        // Non-transport buttons are always shown, and transport buttons only when
                        // valid for the state. For a stream that is playing, only STOP passes. For
                        // on-demand content playing and not paused, only PAUSE_ONDEMAND. For
                        // on-demand content that is paused while isPlaying is true, PLAY and
                        // PLAY_PAUSE. For a stopped stream, PLAY and PLAY_PAUSE.
                        boolean isValidStop = !onDemand && isPlaying && isStop;
                        boolean isValidPauseOndemand = onDemand && isPlaying && !isPaused && isPauseOndemand;
                        boolean isValidPlayPauseOndemand = onDemand && isPlaying && isPaused && isPlayPauseOndemand;

                        // True only for a PLAY or PLAY_PAUSE button when the state is not 'playing
                        // and not paused'.
                        boolean isValidPlay = ((isPlaying && !isPaused) || (!isPlay && !isPlayPauseOndemand)) ? false : true;

                        boolean ok = true;
                        if (isRequiredButton) {
                            if (isValidPlay || isValidStop || isValidPauseOndemand || isValidPlayPauseOndemand)
                                ok = true;
                            else ok = false;
                        }

                        if (ok) {
                            int flags = PendingIntent.FLAG_IMMUTABLE;
                            Intent intent = new Intent(theService.getClass().getPackage().getName() + button.getAction(), null, theService, theService.getClass());
                            // Every action uses request code 123 with the same flags; the intents
                            // differ by action string, which keeps their PendingIntents distinct.
                            PendingIntent pendingIntent = PendingIntent.getService(theService, 123, intent, flags);

                            int icon = button.getImageResourceId();
                            NotificationCompat.Action action = new NotificationCompat.Action.Builder(icon, button.getName(), pendingIntent).build();
                            // With seven accepted buttons, buttons 0 to 4 are added as actions and
                            // 0, 1 and 2 are marked compact; buttons 5 and 6 are dropped.
                            if (ix < MAX_BUTTONS_EXPANDED) {
                                builder.addAction(action);

                                if (ix < MAX_BUTTONS_COMPACT)
                                    sirIndexes.add(ix);
                            }
                            ix++;
                        }
                    }
                }
            }


            // sirIndexes holds at most the indexes 0, 1 and 2, each once, so the array copies it
            // whole.
            int[] sir_int = new int[sirIndexes.size()];
            for (int i = 0; i < sirIndexes.size(); i++) {
                if (i < MAX_BUTTONS_COMPACT) // allow max 3 compact buttons
                    sir_int[i] = sirIndexes.get(i);
            }

            // The compact view shows the actions at the indexes in sir_int; an empty array shows
            // none.
            MediaStyle ms = new MediaStyle().setShowActionsInCompactView();
            ms.setShowActionsInCompactView(sir_int);
            builder.setStyle(ms);

            // Kept in a field because the posting runnables and cancel read it.
            notification = builder.build();
        } else {

            // scale the image to the large icon size
            final float large_icon_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, theService.getResources().getDisplayMetrics());
            Bitmap tempImage;
            if (largeImage == null)
                tempImage = scaleImage(getBitmapFromRes(smallIconResourceId), (int) large_icon_size, (int) large_icon_size);
            else tempImage = scaleImage(largeImage, (int) large_icon_size, (int) large_icon_size);

            NotificationCompat.Builder paint = new NotificationCompat.Builder(theService);

            paint.setContentIntent(contentIntent);
            paint.setTicker(tickerText);
            paint.setContentTitle(line1);
            paint.setContentText(line2);
            paint.setSmallIcon(smallIconResourceId);
            paint.setLargeIcon(tempImage);
            paint.setAutoCancel(false);
            // Here the caller's showAsForeground is used unchanged, as this branch doesn't look at
            // playback state.
            paint.setOngoing(showAsForeground);
            paint.setLocalOnly(true);
            paint.setWhen(when);

            // mediaButtonConfig is not used here: on-demand content gets one PAUSE_ONDEMAND action
            // and streams get one STOP action.
            if (onDemand) {
                paint.addAction(R.drawable.play_pause, "Play/Pause", PendingIntent.getService(theService, 123, new Intent(theService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, theService, theService.getClass()), PendingIntent.FLAG_IMMUTABLE));
            } else {
                paint.addAction(R.drawable.stop, "Stop", PendingIntent.getService(theService, 123, new Intent(theService.getClass().getPackage().getName() + ".action.STOP", null, theService, theService.getClass()), PendingIntent.FLAG_IMMUTABLE));
            }

            notification = paint.build();
        }


        // The runnables read the notification field when they run, so if another build finishes
        // first, the newer notification is the one posted. stopForeground(false) drops foreground
        // status but leaves the notification just posted with notify.
        if (showAsForeground) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    theService.startForeground(id, notification);
                }
            });
        } else {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    notificationManager.notify(id, notification);
                    theService.stopForeground(false);
                }
            });
        }


        // Set as soon as the post is queued, before the runnable has run.
        isShowing = true;
    }

    /**
     * Fits the source to the target width and centers it vertically. A 400x200 source into 216x216
     * scales by 0.54 to 216x108, shifted down (216-108)/2 = 54 px, leaving transparent bands. A
     * 200x400 source scales by 1.08 to 432 px tall with translateY -108, cropping top and bottom.
     */
    protected Bitmap scaleImage(Bitmap source, int newWidth, int newHeight) {
        Bitmap dest = null;
        try {
            dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            float srcW = source.getWidth();
            float srcH = source.getHeight();

            Canvas canvas = new Canvas(dest);

            // scale to the new width and center vertically
            float scaleFactor = (float) newWidth / srcW;
            float translateY = (newHeight - (srcH * scaleFactor)) / 2.0f;

            Matrix m = new Matrix();
            m.postTranslate(0, translateY);
            // preScale puts the scale before the earlier translate, so points are scaled first and
            // then shifted by translateY in target pixels.
            m.preScale(scaleFactor, scaleFactor);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(source, m, paint);
        } catch (Exception e) {
            dest = null;
        }
        return dest;
    }

    /**
     * Decodes a resource at full size as RGB_565, which has no alpha. BitmapFactory returns null
     * when the resource can't be decoded as a bitmap, and scaleImage then returns null too.
     */
    protected Bitmap getBitmapFromRes(int resourceId) {

        Bitmap tempImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inSampleSize = 1;

        try {
            tempImage = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tempImage;
    }


    /**
     * The updateNotification overloads store every argument in the fields so later
     * showNotification calls and the swipe receiver use the current id and state. The two
     * overloads without showAsForeground always ask for foreground.
     */
    @Override
    public void updateNotification(final int id, final int smallIconResourceId, final Bitmap largeImage, final String tickerText, final String line1, final String line2, final boolean isPlaying, final boolean isPaused) {
        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;

        createNotification(id, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, true);
    }

    @Override
    public void updateNotification(final int id, final int smallIconResourceId, final Bitmap largeImage, final String tickerText, final String line1, final String line2, final String subText, final boolean isPlaying, final boolean isPaused) {
        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        this.subText = subText;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;

        createNotification(id, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, true);
    }

    @Override
    public void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2, boolean isPlaying, boolean isPaused, boolean showAsForeground) {
        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        // Clears any earlier subText, unlike the overload that takes one.
        this.subText = null;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;

        createNotification(id, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, showAsForeground);
    }

    @Override
    public void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2, String subText, boolean isPlaying, boolean isPaused, boolean showAsForeground) {
        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        this.subText = subText;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;
        createNotification(id, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, showAsForeground);
    }

    @Override
    public boolean isShowing() {
        // Reflects queued posts and cancels, not what the system is showing.
        return isShowing;
    }

    @Override
    public void setTickerText(String newText) {
        // Only stores the text; it appears the next time the notification is built.
        this.tickerText = newText;
    }

    /**
     * Collects constructor arguments with chained setters. Unset values stay null, 0 or false,
     * apart from the two layout ids, and setService must be called, since createNotification uses
     * the service directly.
     */
    public static class Builder implements AimNotificationBuilderProtocol {

        protected Service service;
        protected int smallIconResourceId;
        protected String line1, line2, tickerText;
        protected int contentViewCollapsed = R.layout.streaming_notification;
        protected int contentViewExpanded = R.layout.streaming_notification_expanded;
        protected Bitmap largeImage;
        protected MediaButtonConfig mediaButtonConfig;
        protected boolean newNotificationBehaviour, showNewNotificationInForeground;
        protected String notifColorStr;
        protected boolean notifColorized = false, notifColorizedUseImageColor = false;

        public Builder setLine1(String str) {
            this.line1 = str;
            return this;
        }

        public Builder setLine2(String str) {
            this.line2 = str;
            return this;
        }

        public Builder setTickerText(String str) {
            this.tickerText = str;
            return this;
        }

        @Override
        public Builder setContentViewCollapsed(int contentView) {
            this.contentViewCollapsed = contentView;
            return this;
        }

        @Override
        public Builder setContentViewExpanded(int contentView) {
            this.contentViewExpanded = contentView;
            return this;
        }

        public Builder setUseNewNotificationBehaviour(boolean b) {
            this.newNotificationBehaviour = b;
            return this;
        }

        public Builder setShowNewNotificationInForeground(boolean b) {
            this.showNewNotificationInForeground = b;
            return this;
        }

        public Builder setSmallIconResourceId(int smallIconResourceId) {
            this.smallIconResourceId = smallIconResourceId;
            return this;
        }

        public Builder setLargeImage(Bitmap largeImage) {
            this.largeImage = largeImage;
            return this;
        }

        public Builder setMediaButtonConfig(MediaButtonConfig mediaButtonConfig) {
            this.mediaButtonConfig = mediaButtonConfig;
            return this;
        }

        public Builder setService(Service str) {
            this.service = str;
            return this;
        }

        public Builder setNotificationColor(String color) {
            this.notifColorStr = color;
            return this;
        }

        /**
         * Both flags are set together because the use-image-color option only affects builds on
         * Android O and above when colorized is also true.
         */
        public Builder setNotificationColorized(boolean colorized, boolean useImageColor) {
            this.notifColorized = colorized;
            this.notifColorizedUseImageColor = useImageColor;
            return this;
        }

        @Override
        public AimPlayerNotification build(Context context, Class<?> theActivityClass) {
            return new AimPlayerNotification(context, theActivityClass, service, line1, line2, tickerText, contentViewCollapsed, contentViewExpanded, smallIconResourceId, largeImage, mediaButtonConfig, newNotificationBehaviour, showNewNotificationInForeground, notifColorStr, notifColorized, notifColorizedUseImageColor);
        }
    }
}
