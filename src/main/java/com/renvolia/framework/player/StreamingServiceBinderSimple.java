package com.renvolia.framework.player;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;

import com.renvolia.framework.R;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Streaming binder that plays the stream directly through a MediaPlayer,
 * without any extra buffering code for older Android versions.
 */
public class StreamingServiceBinderSimple extends StreamingServiceBinder implements Observer {

	protected StreamProxy proxy;

	@Override
	public void startStreaming() {
		startStreaming(parseShoutcastMetaData);
	}

	/**
	 * Begin the streaming of the MP3 if one is not already in progress. The
	 * low quality url is used when it is available and highQuality is not set,
	 * otherwise the high quality url is used.
	 */
	@Override
	public void startStreaming(boolean parseShoutcastMetaData) {

		// if the service is already streaming just return
		if (streamer != null)
			return;

		// choose a media url to buffer
		final String mediaUrl = (mediaUrlLowQuality == null || highQuality ? mediaUrlHighQuality
				: mediaUrlLowQuality);

		this.parseShoutcastMetaData = parseShoutcastMetaData;

		// set to false always when you first start so we can tell if it works
		// or not
		onError = false;

		// if we actually have a MediaPlayer then destroy it in a separate
		// thread.
		if (mediaPlayer != null) {
			// must do in own thread
			final MediaPlayer oldMediaPlayer = mediaPlayer;
			// The old player is reset and released off the calling thread. The local copy is
			// needed because mediaPlayer is reassigned to the new player just below.
			new Thread() {
				public void run() {
					// reset can fail when the player is used from other
					// threads, so it is guarded
					try {
						oldMediaPlayer.reset();
					} catch (Exception e) {
						Log.e("Exception: " + e.getMessage());
					}
					// release still runs when reset throws, so a failed reset never leaks the
					// native player.
					oldMediaPlayer.release();
				}
			}.start();
		}
		
		// Only replace notification just before staring
		notify.createNotification(12345678,
						notificationSmallImageId,
						notificationLargeImage,
						appContext.getString(R.string.notification_connecting),
						notificationLine1,
						notificationLine2,
						isPlaying(),
						false);

		// create a new MediaPlayer and create the listeners and set the handler
		// for the error listener
		mediaPlayer = createMediaPlayer();

		Runnable doStream = new Runnable() {
			public void run() {
				try {
					if(parseShoutcastMetaData){
						// The url is resolved on the streaming thread. Any exception during setup
						// is logged and sent to retryOnError instead of ending the thread
						// silently.
						downloadAudioWithMetaData(getStreamingUrl(mediaUrl, playlistIdx, true));
					}else{
						downloadAudio(getStreamingUrl(mediaUrl, playlistIdx, true));
					}
				} catch (Exception e) {
					Log.e(e.getClass().getName() + ": " + e.getMessage());
					e.printStackTrace();
					retryOnError();
				}
			}
		};
		// The thread only starts an asynchronous prepare. The result arrives later through
		// onPrepared or onError.
		streamer = new Thread(doStream);
		streamer.start(); // the onPrepared method will find if there was a
							// problem preparing the audio

		// tell the binder we are streaming now / notify the UI
		if (streamingServiceListener != null)
			streamingServiceListener.setState(PlayerState.BUFFERING);
		fireAudioEvent(PlayerState.BUFFERING);

		if (preRollUrl != null) {
			startPreRoll();
		}

		startBufferingTimer();
				

		// lock(true) here pairs with the lock(false) in stopStreaming.
		lock(true);
	}

	/**
	 * Stop the streaming of the audio
	 */
	@Override
	public void stopStreaming() {

		// clear previous metadata entries
		metaDataList.clear();
		
		// clear metadata sender
		handler.removeCallbacks(sendMetaDataTask);		

		// if streaming then end
		if (streamer != null) {
			// interrupt does not stop a prepare that is already running. The player is stopped
			// separately below.
			streamer.interrupt();
			streamer = null;
		}

		// if streaming then end
		if (mediaPlayer != null) {
			final MediaPlayer oldMediaPlayer = mediaPlayer;
			new Thread() {
				public void run() {
					// Unlike the copy in startStreaming, this reset is not guarded, so an
					// exception here ends the thread before release is called.
					oldMediaPlayer.reset();
					oldMediaPlayer.release();
				}
			}.start();
			// The field is cleared at once, so listener callbacks from the old player fail the
			// identity check while it is being released.
			mediaPlayer = null;
		}

		if(useNewNotificationBehaviour){
			refreshRemoteControls();
		}else{
			hideNotification();
		}
		// tell the binder we are stopped now / notify the UI
		if (streamingServiceListener != null)
			streamingServiceListener.setState(PlayerState.STOPPED);
		fireAudioEvent(PlayerState.STOPPED);
		
		// Allow for services to auto manage 
		lock(false);
	}

	/**
	 * Check to see if streaming is playing.
	 * 
	 * @return true if streaming, false otherwise
	 */
	@Override
	public boolean isPlaying() {
		// true if already there with either high quality or low quality
		if (mediaPlayer != null)
			return (mediaPlayer.isPlaying());
		return false;
	}

	@Override
	public boolean isPlayingOnly() {
		return (isPlaying());
	}

	/**
	 * clean up
	 */
	@Override
	public void clean() {
		// Streaming is stopped before the notification is cancelled and the service stops itself.
		if (mediaPlayer != null)
			stopStreaming();
		if (notify != null)
			notify.cancel(12345678);
		if (streamingService != null)
			streamingService.stopSelf();
	}

	/**
	 * Create a new MediaPlayer and sets the onError handler
	 */
	private MediaPlayer createMediaPlayer() {
		MediaPlayer mp = new MediaPlayer();

		mp.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer multiPlayer, int what, int extra) {
				// Callbacks from a player that has already been replaced by startStreaming or
				// cleared by stopStreaming are ignored, so a stale player can never trigger a
				// retry.
				if (multiPlayer == mediaPlayer) {
					Log.e("onError [" + what + "] with extra [" + extra + "]");
					// On API 16 and later, MEDIA_ERROR_UNKNOWN is returned as handled, without
					// setting onError or retrying, so this error never restarts the stream.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
							Log.e("Ignore Error(1,-110)");
							return true;
						}
					}
					// as soon a MediaPlayer gets in an error state (i.e.
					// something went wrong, such as the network
					// went down) we will not be able to use it again *ever*
					// so must create a new one to retry....
					onError = true;
					retryOnError();
				}
				// the error is not consumed here
				return false;
			}
		});

		mp.setOnInfoListener(new OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					bufferStartTime = System.currentTimeMillis();
					if (streamingServiceListener != null)
						streamingServiceListener.setState(PlayerState.BUFFERING);
					fireAudioEvent(PlayerState.BUFFERING);
					remoteControlUpdated = true;
					refreshRemoteControls();
					startBufferingTimer();
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					// A rebuffer adds its stall time to the total delay, so later titles are
					// delayed by the same amount. For example, 3000 ms from the initial prepare
					// plus a 1500 ms stall gives 4500 ms.
					bufferTime += System.currentTimeMillis() - bufferStartTime;
					if (streamingServiceListener != null)
						streamingServiceListener.setState(PlayerState.PLAYING);
					fireAudioEvent(PlayerState.PLAYING);
					remoteControlUpdated = true;
					refreshRemoteControls();
					cancelBufferingTimer();
				}
				// the info event is not consumed here
				return false;
			}
		});

		mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// not used
			}
		});

		// handles what to do when mp3 is ready (buffered), and starts
		// MediaPlayer
		mp.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer multiPlayer) {
				// its ready to go, start it
				if (multiPlayer == mediaPlayer) {
					// This records the time from the call to prepareAsync to playback, and
					// update() uses it as the metadata delay.
					bufferTime = new Date().getTime() - bufferStartTime;
					onError = false;

					mediaPlayer.start();
					sendAllMetaData();

					// because a user might have problems one day but be
					// ok the next, set startup errors to zero so next time
					// is another chance
					retryCount = 0;

					// tell the binder we are playing now / notify the UI
					if (streamingServiceListener != null)
						streamingServiceListener.setState(PlayerState.PLAYING);
					fireAudioEvent(PlayerState.PLAYING);

					try {
						remoteControlUpdated = true;
						refreshRemoteControls();
					} catch (Exception e) {
						// failures refreshing the remote controls are ignored
					}

					cancelBufferingTimer();
				}
			}
		});

		// what to do when mp3 ends - i.e. is interrupted so we need to
		// try to restart it
		mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer multiPlayer) {
				// onError is checked because a player that has already reported an error may also
				// report completion, and without this check a single failure would start two
				// retries.
				if (multiPlayer == mediaPlayer && !onError) {
					Log.e("Trying to restart the stream...");

					// some network connection breaks will not throw an error
					// code, so we need to catch that here where we would
					// usually have an error code
					retryOnError();
				}
			}
		});

		return mp;
	}

	/**
	 * Download the audio from the MP3 url
	 * 
	 * @param mediaUrl
	 *            The url of the MP3 we want to play
	 * @throws UnknownHostException
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	@SuppressLint("NewApi")
	public void downloadAudio(String mediaUrl) throws IOException, URISyntaxException,
			UnknownHostException {

		try {
			if (headers == null) {
				mediaPlayer.setDataSource(mediaUrl);
			} else {
				mediaPlayer.setDataSource(appContext, Uri.parse(mediaUrl), headers);
			}
		} catch (IllegalStateException e) {
			// IllegalStateException means the player is not idle. reset returns it to idle so the
			// data source can be set once more. A second failure is passed up to the streaming
			// thread, which calls retryOnError.
			mediaPlayer.reset();
			if (headers == null) {
				mediaPlayer.setDataSource(mediaUrl);
			} else {
				mediaPlayer.setDataSource(appContext, Uri.parse(mediaUrl), headers);
			}
		}

		restart = false;
		mediaPlayer.prepareAsync();
			notify.updateNotification(12345678,
					notificationSmallImageId,
					notificationLargeImage,
					appContext
							.getString(R.string.notification_buffering),
					notificationLine1, notificationLine2, isPlaying(),false);

		// Both values are reset when prepare is requested, so bufferTime measures only the startup
		// of this stream.
		bufferTime = 0;
		bufferStartTime = new Date().getTime();
	}

	
	/**
	 * Download the audio (and metadata) from the MP3 url
	 * 
	 * @param mediaUrl
	 *            The url of the MP3 we want to play
	 * @throws UnknownHostException
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	@SuppressLint("NewApi")
	public void downloadAudioWithMetaData(String mediaUrl) throws IOException, URISyntaxException,
			UnknownHostException, NumberFormatException {

		// Any previous proxy is stopped and its observers are removed before a new one is created,
		// so only one local proxy serves the stream at a time.
		if(proxy!=null){
			proxy.stop();
			proxy.deleteObservers();
			proxy=null;
		}
		proxy = new StreamProxy();
		proxy.init();
		proxy.setUserAgent(userAgent);
		proxy.start();
		proxy.addObserver(this);	
		
		String proxyURL = String.format("http://127.0.0.1:%d/%s", proxy.getPort(),
				mediaUrl);

		if (!minimalNotifications) {
			notify.updateNotification(12345678,
					notificationSmallImageId,
					notificationLargeImage,
					appContext
							.getString(R.string.notification_buffering),
					notificationLine1, notificationLine2, isPlaying(),false);
		}

		restart = false;

		try {
			if (headers == null) {
				mediaPlayer.setDataSource(proxyURL);
			} else {
				mediaPlayer.setDataSource(appContext, Uri.parse(proxyURL), headers);
			}
		} catch (IllegalStateException e) {
			mediaPlayer.reset();
			if (headers == null) {
				mediaPlayer.setDataSource(proxyURL);
			} else {
				mediaPlayer.setDataSource(appContext, Uri.parse(proxyURL), headers);
			}
		}
		mediaPlayer.prepareAsync();
		notify.updateNotification(12345678,
				notificationSmallImageId,
				notificationLargeImage,
				appContext
						.getString(R.string.notification_buffering),
				notificationLine1, notificationLine2, isPlaying(),false);
		bufferTime = 0;
		bufferStartTime = new Date().getTime();

	}	
	
	@Override
	public void setStreamParams(String params) {
		streamParams = params;
	}

	@Override
	public void update(Observable observable, Object data) {
		if(observable == proxy){
			// Only String notifications from the current proxy become metadata. Notifications from
			// a proxy that has since been replaced are ignored.
			if(data.getClass() == String.class){
				if (streamingServiceListener != null) {
					metaDataList.add(new MetaData((String)data, (new Date().getTime())));
					if (isPlayingOnly()) {
						// The title is sent after bufferTime milliseconds so that it appears
						// roughly when the buffered audio reaches the listener. For example, 3000
						// ms of buffering delays the title by 3 s.
						handler.postDelayed(sendMetaDataTask, bufferTime);
					}
				}
			}
				
		}
		
	}
}
