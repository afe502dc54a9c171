package com.renvolia.framework.player;

import android.media.MediaPlayer;
import android.os.Bundle;

import com.renvolia.framework.R;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

/**
 * OnDemand service binder - uses Android Media Player
 *
 */
public class OnDemandServiceBinderSimple extends OnDemandServiceBinder {

	protected int bufferedPercent = 0;
	protected MediaPlayer mediaPlayer;

	@Override
	public void startStreaming() {
		if (playlist != null && playlistIdx >= 0 && playlistIdx < playlist.size()) {
			final OnDemandItem onDemandItem = playlist.get(playlistIdx);
			// Update remote control (lock screen)
			updateRemoteControlClientCompat(onDemandItem.title, onDemandItem.description, mDummyAlbumArt);
			// Perform base call to startStreaming
			super.startStreaming();
			// The previous player is released below, but the field keeps pointing to it until
			// createMediaPlayer returns the new one.
			paused = false;
			// If media player isnt set to null we should release it
			if (mediaPlayer != null)
				mediaPlayer.release();
			// If minimal notification use is disabled and we have a handle to notify
			if (!minimalNotifications && notify != null) {
				// Push a notification
				notify.createNotification(12345678, notificationSmallImageId, notificationLargeImage,
						appContext.getString(R.string.notification_buffering), onDemandItem.title, onDemandItem.description,
						isPlaying(), paused);
			}
			// Create new media player
			mediaPlayer = createMediaPlayer();
			// Start processing playlist item URL and trying to load media stream
			try {
				// Fire PLAYER_STATE_BUFFERING event
				if (onDemandServiceListener != null) {
					onDemandServiceListener.setState(PlayerState.BUFFERING);
					onDemandServiceListener.setPlaylistIdx(playlistIdx);
					// currentState is set here only when a listener exists, while fireAudioEvent
					// is always sent.
					currentState = PlayerState.BUFFERING;
				}
				fireAudioEvent(PlayerState.BUFFERING);
				// Are we playing a pre-roll?
				if (preRollUrl != null) {
					// With stopStreamDuringPreRoll set, the main stream is not loaded here and the
					// locks are not taken; the method returns with the new player still
					// unprepared.
					startPreRoll(); // Start playing pre roll
					if (stopStreamDuringPreRoll)
						return;
				}
				// Determine if we should request the high or low quality streams?
				String url = (Utils.isNetworkWiFiOrLan(onDemandService)) ? onDemandItem.hqUrl : onDemandItem.lqUrl;
				// Pass URL in to player
				mediaPlayer.setDataSource(url);
				// Prepare the media player asynchronously
				mediaPlayer.prepareAsync();
				// Hold the wake and wifi locks while streaming
				lock(true);
			} catch (Exception e) {
				// Exception on playing stream: reported, and the unprepared player let go
				e.printStackTrace();
				if (onDemandServiceListener != null) {
					onDemandServiceListener.setError("");
					onDemandServiceListener.setState(PlayerState.ERROR);
				}
				fireAudioEvent(PlayerState.ERROR);
				stopStreaming();
			}
		}
	}

	@Override
	public void pauseResumeStreaming() {
		if (playlist == null)
			return;
		// playlistIdx is not checked against a negative value here, unlike in startStreaming.
		if (playlist.size() > 0 && playlistIdx < playlist.size()) {
			// Media player ?
			if (mediaPlayer != null) {
				// Are we currently paused?
				if (!paused) {
					// Give up audio focus
					giveUpAudioFocus();
					// No, so now we are
					mediaPlayer.pause();
					// Set state to paused
					if (onDemandServiceListener != null) {
						onDemandServiceListener.setState(PlayerState.PAUSED);
					}
					// Unlike the BUFFERING and STOPPED paths, pause and resume update currentState
					// even when no listener is set.
					currentState = PlayerState.PAUSED;
					fireAudioEvent(PlayerState.PAUSED);
					paused = true;
					// Update remote control (lock screen) state to paused
					if (remoteControlRefreshEnabled)
						updateRemoteControlPlayerState(PlayerState.PAUSED);
				} else {
					// Try to get audio focus
					tryToGetAudioFocus();
					// On resuming stream start player again
					mediaPlayer.start();
					// Start updating primary seekbar
					primarySeekBarProgressUpdater();
					// Set state to playing
					if (onDemandServiceListener != null) {
						onDemandServiceListener.setState(PlayerState.PLAYING);
					}
					currentState = PlayerState.PLAYING;
					fireAudioEvent(PlayerState.PLAYING);
					paused = false;
					// Update remote control (lock screen) state to playing
					if (remoteControlRefreshEnabled)
						updateRemoteControlPlayerState(PlayerState.PLAYING);
				}
			}
			// If minimal notification use is disabled and we have a handle to notify
			if (!minimalNotifications && notify != null) {
				OnDemandItem onDemandItem = playlist.get(playlistIdx);
				// Update notification with paused or resumed state
				notify.createNotification(12345678, notificationSmallImageId, notificationLargeImage,
						appContext.getString(R.string.notification_buffering), onDemandItem.title, onDemandItem.description,
						isPlaying(), paused);
			}
		}
	}

	@Override
	public void stopStreaming() {
		// Unregister receiver that detects when headphones get unplugged
		try {
			appContext.unregisterReceiver(noisyAudioStreamReceiver);
		} catch (Exception ex) {
			// Exception on unregistering 'noisy audio stream receiver'
		}

		// Abandon audio focus
		giveUpAudioFocus();
		// Update remote control (lock screen) state to stopped
		if (remoteControlRefreshEnabled)
			updateRemoteControlPlayerState(PlayerState.STOPPED);
		// Release the wake and wifi locks
		lock(false);
		paused = false;
		prepared = false;
		// If media player isnt set to null we should release it
		if (mediaPlayer != null) {
			// stop() is only called while playing, because calling it in other states can throw
			// IllegalStateException; the release in the catch makes sure the native player is
			// still freed.
			try {
				// Fire events for current state
				if (onDemandServiceListener != null) {
					onDemandServiceListener.setState(PlayerState.STOPPED);
					currentState = PlayerState.STOPPED;
				}
				fireAudioEvent(PlayerState.STOPPED);
				// Stop the media player if it is playing
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				// Release the player explicitly
				mediaPlayer.release();
			} catch (IllegalStateException e) {
				// If stop throws an exception we release the player anyway
				mediaPlayer.release();
			} catch (Exception ex) {
				// Unexpected exception on stopping stream
			}
			// Whatever happens with the stop method of the media player, we set
			// it to null and continue
			mediaPlayer = null;
		}
		// Hide the notification
		hideNotification();
	}

	/**
	 * Reports true whenever a player instance exists, including while buffering or paused, so the
	 * notification's playing flag follows the player's existence, not its actual playback.
	 */
	@Override
	public boolean isPlaying() {
		// Are we playing?
		return mediaPlayer != null;
	}

	@Override
	public int getDuration() {
		// The prepared check is needed because MediaPlayer throws IllegalStateException for these
		// queries before preparation finishes.
		if (prepared && mediaPlayer != null)
			return mediaPlayer.getDuration();
		else
			return 0;
	}

	@Override
	public int getPosition() {
		if (prepared && mediaPlayer != null)
			return mediaPlayer.getCurrentPosition();
		else
			return 0;
	}

	@Override
	public void seekTo(final int to) {
		if (mediaPlayer != null)
			mediaPlayer.seekTo(to);
	}

	@Override
	public void clean() {
		// stopStreaming already releases the player and sets the field to null, so the release
		// below only runs if the field was set again afterwards.
		stopStreaming();
		// Release the media player first
		if (mediaPlayer != null)
			mediaPlayer.release();
		// Release the wake and wifi locks
		lock(false);
		if (notify != null) {
			notify.cancel(12345678);
		}

		if (onDemandService != null)
			onDemandService.stopSelf();
		super.clean();
	}

	/*
	 * Acquires or releases the wake lock and the wifi lock
	 */
	@Override
	protected void lock(boolean lock) {
		// The isHeld checks keep acquire and release balanced, so repeated lock(true) or
		// lock(false) calls have no extra effect.
		if (lock && !wakeLock.isHeld()) {
			// Lock on if lock is true
			wakeLock.acquire();
		} else if (!lock && wakeLock.isHeld()) {
			// Lock off if lock is false
			wakeLock.release();
		}
		// Same for the wifi lock
		if (lock && !wifiLock.isHeld()) {
			// Lock on if lock is true
			wifiLock.acquire();
		} else if (!lock && wifiLock.isHeld()) {
			// Lock off if lock is false
			wifiLock.release();
		}
	}

	/**
	 * Creates and returns new media player instance with all event listeners set up
	 */
	protected MediaPlayer createMediaPlayer() {
		// Create the media player
		MediaPlayer player = new MediaPlayer();
		// Set error listener
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("onError [" + what + "] with extra [" + extra + "]");
				prepared = false;
				// Cancel any notifications
				if (notify != null) {
					notify.cancel(12345678);
				}
				// Release the failed player
				mp.release();
				// Set mediaPlayer to null to flag that this is released
				mediaPlayer = null;
				// Release the wake and wifi locks
				lock(false);
				// Fire PLAYER_STATE_ERROR and PLAYER_STATE_STOPPED events
				if (onDemandServiceListener != null) {
					onDemandServiceListener.setError("");
					onDemandServiceListener.setState(PlayerState.ERROR);
					// ERROR and STOPPED are sent back to back, so listeners end in STOPPED rather
					// than staying in ERROR.
					onDemandServiceListener.setState(PlayerState.STOPPED);
					currentState = PlayerState.STOPPED;
				}
				fireAudioEvent(PlayerState.ERROR);
				fireAudioEvent(PlayerState.STOPPED);
				// Returning false makes MediaPlayer also call onCompletion; that listener runs on
				// the released player and may advance to the next item.
				return false;
			}
		});
		// Set on info listener to be informed about buffering events
		player.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			/**
			 * Method which updates the buffering states based on the mediaplayer
			 * events
			 */
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// This is the buffering start event which we listen for
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					// Upon starting buffering, update the UI to reflect this
					// Fire PLAYER_STATE_BUFFERING event
					if (onDemandServiceListener != null) {
						onDemandServiceListener.setState(PlayerState.BUFFERING);
						currentState = PlayerState.BUFFERING;
					}
					fireAudioEvent(PlayerState.BUFFERING);
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					// This is buffering end event that we listen for
					// Upon finishing buffering, we can update our views
					// Fire PLAYER_STATE_PLAYING event
					if (onDemandServiceListener != null) {
						onDemandServiceListener.setState(PlayerState.PLAYING);
						currentState = PlayerState.PLAYING;
					}
					fireAudioEvent(PlayerState.PLAYING);
				}
				// Returning false leaves other info codes unhandled; only buffering start and end
				// change the state.
				return false;
			}
		});
		// Set on buffering update listener
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Fire PLAYER_BUFFER_UPDATED event
				if (onDemandServiceListener != null) {
					onDemandServiceListener.setBufferPercent(percent);
				}
				bufferedPercent = percent;
			}
		});
		// Set on prepared listener
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Put is into prepared state
				prepared = true;
				// Start playing
				mp.start();
				// Seek to start position if set
				if (seekAtStartPosition != -1) {
					// The start offset is applied once and then reset to -1, so later prepares of
					// following items begin at zero.
					mp.seekTo(seekAtStartPosition);
					seekAtStartPosition = -1;
				}
				// Fire PLAYER_STATE_PLAYING event
				if (onDemandServiceListener != null) {
					onDemandServiceListener.setState(PlayerState.PLAYING);
					currentState = PlayerState.PLAYING;
				}
				fireAudioEvent(PlayerState.PLAYING);
				// Start updating primary seekbar
				primarySeekBarProgressUpdater();
				// Update notification state
				if (notify != null && playlist != null && playlistIdx < playlist.size()) {
					final OnDemandItem onDemandItem = playlist.get(playlistIdx);
					if (onDemandItem != null) {
						// In minimal mode nothing was posted during buffering, so the notification
						// is created here; otherwise the buffering notification posted earlier is
						// updated.
						if (minimalNotifications) {
							notify.createNotification(12345678, notificationSmallImageId, notificationLargeImage, appContext
									.getString(R.string.notification_playing).replace("#STREAM#", onDemandItem.title),
									onDemandItem.title, onDemandItem.description, isPlaying(), paused);
						} else {
							notify.updateNotification(12345678, notificationSmallImageId, notificationLargeImage, appContext
									.getString(R.string.notification_playing).replace("#STREAM#", onDemandItem.title),
									onDemandItem.title, onDemandItem.description, isPlaying(), paused);
						}
					}
				}
			}
		});
		// Set on completion listener
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Duration and position read as 0 from here until the next item is prepared.
				prepared = false;
				// Check for the next playlist item
				final int nextItem = getOnDemandNextPlaylistIdx();
				// Valid next item?
				if (nextItem > -1) {
					// Place in to playlistIdx
					playlistIdx = nextItem;
					// NEXT is fired before STOPPED and before the restart, so listeners see the
					// index change ahead of the new BUFFERING state.
					fireAudioEvent(PlayerState.NEXT);
					// Ensure that listener gets stopped event
					fireAudioEvent(PlayerState.STOPPED);
					// Relaunch stream
					startStreaming();
				} else {
					// No, cancel any notifications
					if (notify != null) {
						notify.cancel(12345678);
					}
					// Fire PLAYER_STATE_STOPPED event
					if (onDemandServiceListener != null) {
						onDemandServiceListener.setState(PlayerState.STOPPED);
						currentState = PlayerState.STOPPED;
					}
					fireAudioEvent(PlayerState.STOPPED);
					// Give up audio focus
					giveUpAudioFocus();
				}
			}
		});
		return player;
	}

	/**
	 * Handler solution for updating primary seek bar progress
	 */
	private void primarySeekBarProgressUpdater() {
		try {
			// Are we playing?
			if (mediaPlayer != null && mediaPlayer.isPlaying() && playlist != null && playlist.size() > 0) {
				// Create duration [ms]
				final int duration = mediaPlayer.getDuration();
				// Create percentage
				final int percent = (int) (((float) mediaPlayer.getCurrentPosition() / duration) * 100);
				// Create data to pass along with listener
				Bundle data = new Bundle();
				// Values are a snapshot from this tick; bufferedPercent holds the latest figure
				// reported by onBufferingUpdate and stays 0 until the first report arrives.
				data.putInt("bufferedPercent", bufferedPercent);
				data.putInt("progressPercent", percent);
				data.putInt("progressMs", mediaPlayer.getCurrentPosition());
				data.putInt("durationMs", duration);
				fireAudioEvent(PlayerState.PROGRESS, data);
				// Fire progress update event with percentage
				if (onDemandServiceListener != null) {
					onDemandServiceListener.setProgressPercent(percent);
				}

				// Set up a handler to post a callback to run in 1000 milliseconds
				// (1 second)
				Runnable notification = new Runnable() {
					@Override
					public void run() {
						primarySeekBarProgressUpdater();
					}
				};
				// The loop reschedules itself only while the player is playing, so pausing,
				// stopping or an error ends it; resuming and onPrepared each start it again.
				// Calling it while a loop is still pending would add a second one.
				handler.postDelayed(notification, 1000);

				// Update info manager
				if (infoManager != null) {
					final OnDemandItem onDemandItem = playlist.get(playlistIdx);
					// The id is used as the key when present, and the high quality URL is used
					// otherwise.
					infoManager.updateOnDemandInfo(onDemandItem.id != null ? onDemandItem.id : onDemandItem.hqUrl, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
				}
			}
		} catch (Exception ex) {

			Log.e("Exception: " + ex.getMessage());
		}
	}

	@Override
	public void unMute() {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(1, 1);
		}
	}

	@Override
	public void mute() {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(0,0);
		}
	}

}
