/*
 * Declares the operation set of a Chromecast controller: setup and route discovery, media-router
 * buttons, casting of live and on-demand media, playback commands and state queries, on-demand
 * playlist indexing, pre-roll, notification handling and listener registration.
 * AimChromecastService calls methods of the same names on AimChromecast.getInstance(), such as
 * isConnected, isInitialised, isLive, isPlaying, isPaused and the playback commands. Its
 * notification methods have the same signatures as the service's updateNotification and
 * initNotification overloads, and it returns that service through getChromecastService.
 */
package com.renvolia.framework.chromecast;

import android.graphics.Bitmap;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;

import com.google.android.gms.cast.MediaInfo;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.PreRollListener;
import com.renvolia.framework.player.StreamingApplication;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

public interface AimChromecastType {

    boolean isInitialised();

    boolean isMediaLoaded();

    StreamingApplication.PlayerState getOnDemandState();

    int getOnDemandPosition();

    void startCastDiscovery();

    String getSessionGuid();

    void setSessionGuid(String sessionGuid);

    String getSelectedCastRoutName();

    boolean isLive();

    boolean isLivePlaying();

    boolean isPlaying();

    boolean isPaused();

    boolean isStopped();

    OnDemandInfo getOnDemandInfo(String baseUrl);

    void setOnDemandPlaylistIdx(int onDemandPlaylistIdx);

    void updateOnDemandPlaylistIdx(int onDemandPlaylistIdx);

    int getOnDemandPlaylistIdx();

    void clearOnDemandInfo();

    int getOnDemandDuration();

    /**
     * Casts a prepared MediaInfo; castOnDemand takes no media argument, so it works from state set
     * earlier, such as the selected stream or stream list.
     */
    void cast(MediaInfo mediaInfo, boolean autoPlay, int startTime, JSONObject customData);

    void castOnDemand(boolean autoPlay, int startTime, JSONObject customData);

    void addObserver(Observer o);

    void deleteObserver(Observer o);

    AimPlayerNotification.Builder getNotificationBuilder();

    AimPlayerNotificationProtocol getNotification();

    void setNotificationBuilder(AimPlayerNotification.Builder builder);

    /**
     * Same shape as the service's five-argument initNotification, whose two flags go to the
     * notification builder.
     */
    void initNotification(Class activityClass, String title, Object object, boolean useNewNotificationBehaviour, boolean showNewNotificationInForeground);

    void initNotificationOnDemand(Class activityClass, String title, Object object);

    void initNotificationOnDemand(Class activityClass, String title, Object object, boolean useNewNotificationBehaviour, boolean showNewNotificationInForeground);

    void updateNotification(int smallIcon, String imgUrl, String line1, String line2);

    void showNotification(String showOnTicker);

    void hideNotification();

    void updateNotification(String line1);

    void updateNotification();

    void updateNotification(int smallIcon, Bitmap largeImage);

    void updateNotification(int smallIcon, Bitmap largeImage, String line1, String line2, String tickerText);

    void updateNotification(int smallIcon, Bitmap largeImage, String line1, String line2);

    void updateNotification(int smallIcon, String imgUrl);

    void addMediaRouterButton(MediaRouteButton castButton);

    void addMediaRouterButton(Menu menu, int menuResourceId);

    void setMediaButtonConfig(MediaButtonConfig mediaButtonConfig);

    void setMediaButtonOnDemandConfig(MediaButtonConfig mediaButtonOnDemandConfig);

    /**
     * Takes the audio service listener, the receiver application ID and the media button receiver
     * class, the same kind of class the service's initRemoteControl turns into a component.
     */
    void initialise(AudioServiceListener audioServiceListner, String receiverApplicationId, Class mediaButtonReceiverClass);

    void setNamespace(String namespace);

    boolean isRouteAvailable();

    void addAudioEventListener(AudioEventListener audioEventListener);

    void removeAudioEventListener(AudioEventListener audioEventListener);

    boolean isPreRollPlaying();

    boolean isOnDemandPlaying();

    void cleanUp();

    void disconnect();

    AimChromecastService getChromecastService();

    void setOnDemandListener(ChromecastOnDemandListener onDemandListener);

    ChromecastOnDemandListener getOnDemandListener();

    void setSelectedStream(final String url, final String name, final String description);

    void setSelectedStream(final String url, final String name, final String imgUrl, final String secondaryImgUrl);

    void setSelectedStream(final String url, final String name, final String description, final String imgUrl, final String imgUrlLarge, final String secondaryImgUrl);

    void setSelectedStream(final OnDemandItem stream);

    /**
     * The array and list forms take the same index and playlist flag; the list form accepts any
     * list whose element type is OnDemandItem or a supertype of it.
     */
    void setSelectedStreamList(final OnDemandItem[] onDemandItems, final int idx, final boolean isPlaylist);

    void setSelectedStreamList(final ArrayList<? super OnDemandItem> onDemandItemList, final int idx, final boolean isPlaylist);

    OnDemandItem getSelectedStream();

    boolean isConnected();

    void seekTo(int positionInSeconds);

    void setForwardSeekDuration(int forwardSeekDuration);

    void setRewindSeekDuration(int rewindSeekDuration);

    void setPreRollUrl(final String preRollUrl);

    void setPreRollListener(PreRollListener preRollListener);

    void stop();

    void pauseResumeOnDemand();

    void previous();

    /**
     * Counted forms of previous and next, beside the no-argument forms that the service's STOP,
     * NEXT and PREVIOUS intent handling calls.
     */
    void previous(int n);

    void next();

    void next(int n);

    void rewind();

    void forward();

    void play();

    void stopPreRoll();
}
