/*
 * Shows one podcast episode, with its title, an optional date, an HTML description with tappable
 * links, a seek bar, and play/pause, playlist, worksheet and share buttons. The host activity is
 * cast both to PodcastActivity (date, time formatting, seek bar listeners) and to
 * PodcastActivityV2 (button actions). The episode comes from the "podcast" argument, or else from
 * the application's current podcast, and the views are filled only once the framework is
 * initialised. The play icon follows the on-demand player: setupPlayPause compares this episode
 * with the current podcast, and updateControls applies a PlayerState pushed in from outside.
 * updateProgress and updateSecondaryProgress are called from outside to move the seek bar and the
 * time labels.
 */
package com.renvolia.docsonone.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvolia.docsonone.DocsOnOneMainApplication;
import com.renvolia.docsonone.PodcastActivity;
import com.renvolia.docsonone.PodcastActivityV2;
import com.renvolia.docsonone.R;
import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;

/**
 *
 * Fragment showing a single podcast with its playback controls
 *
 */
public class PodcastFragment extends DocsOnOneFragment {

	//
	// Memvars
	//

	// null if not initialised
	private PodcastItem podcast = null;
	protected int downloadFlags;

    protected static final int REWIND_INTERVAL_MSECS = 15000;

    // formatter for dates from an RSS feed
    private static SimpleDateFormat rssTimeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");

	//
	// Initialise & maintain the view
	//

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreateView()");
        android.util.Log.d("IMD", "onCreateView()");

        // Without an initialised framework nothing is inflated, and the current rootView field is
        // returned as it is, which may be null.
        if (app != null && app.frameworkInitialised) {

            Bundle arguments = getArguments();
            // An explicit argument wins over the application's current podcast. If both are
            // absent, the layout is inflated but left blank and no button listeners are attached.
            if (arguments != null && arguments.containsKey("podcast")) {
                podcast = arguments.getParcelable("podcast");
            } else {
                podcast = DocsOnOneMainApplication.CurrentPodcast.podcast;
            }
            android.util.Log.d("IMD", "podcast:" + podcast);

            rootView = (ViewGroup) inflater.inflate(R.layout.podcast_v2, container, false);

            if (podcast != null) {
                TextView title = rootView.findViewById(R.id.txtPodcastTitle);
                title.setText(podcast.title);


                TextView date = rootView.findViewById(R.id.txtPodcastDate);
                // The date row appears only for a non-empty pubDate. Its text is built by the
                // activity from the whole item, not from pubDate alone.
                if (podcast.pubDate != null && podcast.pubDate.length() > 0) {
                    date.setVisibility(View.VISIBLE);
                    date.setText(((PodcastActivity)getActivity()).getDateDuration(podcast));
                } else {
                    date.setVisibility(View.GONE);
                }

                TextView description = rootView.findViewById(R.id.txtPodcastDescription);
                // A null description becomes empty text through fromHtml, so setText never
                // receives null.
                Spanned spanned = fromHtml(podcast.description);
                description.setText(spanned);
                // Without LinkMovementMethod, the link spans produced by fromHtml would show but
                // not respond to taps.
                description.setMovementMethod(LinkMovementMethod.getInstance());
                description.setLinksClickable(true);

                // Progress Bar
                RelativeLayout lytControls = rootView.findViewById(R.id.lytControls);
                if (lytControls != null) {

                    SeekBar skBar = rootView.findViewById(R.id.skProgress);
                    if (skBar != null) {
                        // Progress runs from 0 to 99, and SeekBar clamps any larger value passed
                        // to updateProgress or updateSecondaryProgress down to 99.
                        skBar.setMax(99);
                        // Touches and seek changes go straight to the activity, so user scrubbing
                        // is handled there and not in this fragment.
                        skBar.setOnTouchListener(((PodcastActivity)getActivity()));
                        skBar.setOnSeekBarChangeListener(((PodcastActivity)getActivity()));
                    }

                }

                // Runs only with a non-null podcast, because every click handler dereferences it.
                setupControls(rootView);

            }


            return rootView;
        } else {
            return rootView;
        }
	}

    /**
     * The hint may arrive before onCreateView, hence the rootView check. Becoming visible
     * refreshes the play icon, since another page may have changed what is playing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (rootView == null) {
            return;
        }
        if (isVisibleToUser && podcast != null) {
            setupPlayPause();
        }

    }

    /**
     * Shows pause only when this episode is the current podcast and the player is playing and not
     * paused; every other case shows play. The buffering spinner is hidden in all cases. Callers
     * must ensure podcast is non-null.
     */
    private void setupPlayPause() {
        android.util.Log.d("IMD", "setupPlayPause()");
        ImageButton onDemandPlayStopButton = rootView.findViewById(R.id.btnOnDemandPlayStopPodcast);
        View onDemandBuffering = rootView.findViewById(R.id.prgOnDemandBufferingPodcast);

        android.util.Log.d("IMD", "CurrentPodcast: " +DocsOnOneMainApplication.CurrentPodcast.podcast);
        // Ids match ignoring case, so "ABC1" and "abc1" count as the same episode.
        if (DocsOnOneMainApplication.CurrentPodcast.podcast != null && podcast.id.equalsIgnoreCase(DocsOnOneMainApplication.CurrentPodcast.podcast.id)) {
            android.util.Log.d("IMD", "app.isOnDemandPlaying(): " + app.isOnDemandPlaying());
            if (app.isOnDemandPlaying()) {
                android.util.Log.d("IMD", "app.isOnDemandPaused(): " + app.isOnDemandPaused());
                if (app.isOnDemandPaused()) {
                    onDemandPlayStopButton.setImageResource(R.drawable.play_button);
                    onDemandPlayStopButton.setContentDescription(getString(R.string.talkback_play_button));
                    onDemandBuffering.setVisibility(View.GONE);
                } else {
                    onDemandPlayStopButton.setImageResource(R.drawable.pause_button);
                    onDemandPlayStopButton.setContentDescription(getString(R.string.talkback_pause_button));
                    onDemandBuffering.setVisibility(View.GONE);
                }
            } else {
                onDemandPlayStopButton.setImageResource(R.drawable.play_button);
                onDemandPlayStopButton.setContentDescription(getString(R.string.talkback_play_button));
                onDemandBuffering.setVisibility(View.GONE);
            }
        } else {
            onDemandPlayStopButton.setImageResource(R.drawable.play_button);
            onDemandPlayStopButton.setContentDescription(getString(R.string.talkback_play_button));
            onDemandBuffering.setVisibility(View.GONE);
        }
    }
	
	/**
	 * The play and playlist handlers act only when hqUrl or lqUrl is non-empty, so an episode with
	 * no audio URL ignores those taps. The worksheet and share taps are always forwarded.
	 */
	private void setupControls(View rootView) {

		// on-demand play button
        ImageButton onDemandPlayStop = rootView.findViewById(R.id.btnOnDemandPlayStopPodcast);
        onDemandPlayStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
                // setupPlayPause runs before the activity handles the click, so the icon reflects
                // the player state from before this tap.
                if ((podcast.hqUrl != null && podcast.hqUrl.length() != 0) || (podcast.lqUrl != null && podcast.lqUrl.length() != 0)) {
                    setupPlayPause();
                    android.util.Log.d("IMD", "btnOnDemandPlayStop: " + podcast.toString());
                    ((PodcastActivityV2)getActivity()).onOnDemandPlayStopButtonListener(button, podcast);
                }
			}
		});

        Button btnAddToPlaylist = rootView.findViewById(R.id.btnPlaylist);
        btnAddToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if ((podcast.hqUrl != null && podcast.hqUrl.length() != 0) || (podcast.lqUrl != null && podcast.lqUrl.length() != 0)) {
                    android.util.Log.d("IMD", "playlistButton: " + podcast.toString());
                    ((PodcastActivityV2) getActivity()).onPlaylistButtonListener(button, podcast);
                }
            }
        });

        Button btnDownloadWorksheet = rootView.findViewById(R.id.btnDownloadWorksheet);
        btnDownloadWorksheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                ((PodcastActivityV2)getActivity()).onDownloadWorksheetButtonListener(button, podcast);
            }
        });

        Button btnShare = rootView.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                ((PodcastActivityV2)getActivity()).onShareButtonListener(button, podcast);
            }
        });

        // Sets the initial icon for the state at the time the view is built.
        setupPlayPause();

	}
	
	//
	// Initialise & maintain the activity
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Both labels are recomputed on every resume, so changes made on other screens show up when
	 * the user returns.
	 */
	@Override 
	public void onResume() {
		super.onResume();

        // Leaves the buttons untouched when there is no view, application or episode.
        if (rootView == null || app == null || podcast == null) { return; }

        //update playlist button
        Button btnAddToPlaylist = rootView.findViewById(R.id.btnPlaylist);
        // The label offers removal when infoManager already holds a download for this id, and
        // addition otherwise.
        if(app.infoManager.containsDownloadPodcast(podcast.id)) {
            btnAddToPlaylist.setText(R.string.podcast_remove_from_playlist_button);
        }
        else {
            btnAddToPlaylist.setText(R.string.podcast_add_to_playlist_button);
        }

        Button btnDownloadWorksheet = rootView.findViewById(R.id.btnDownloadWorksheet);
        // The match is case-sensitive: "sheet.pdf" shows the button but "sheet.PDF" hides it.
        if (podcast.linkUrl != null && podcast.linkUrl.endsWith("pdf")) {
            btnDownloadWorksheet.setVisibility(View.VISIBLE);
        } else {
            btnDownloadWorksheet.setVisibility(View.GONE);
        }
	}

    /**
     * The bundle should carry a parcelable under "podcast", which onCreateView reads.
     */
    public static PodcastFragment newInstance(Bundle data) {
        PodcastFragment fragment = new PodcastFragment();
        fragment.setArguments(data);
        return fragment;
    }

	/**
	 * The position only moves the bar, on its 0–99 scale. The time labels instead read the
	 * position and duration in milliseconds from the application. Requires rootView to exist.
	 */
	public void updateProgress(int position) {
        SeekBar skProgress = rootView.findViewById(R.id.skProgress);

        if (skProgress != null) {
            skProgress.setProgress(position);

            setTimeOnDemandTimeInfo(app.getOnDemandPosition(),
                    app.getOnDemandDuration());
        }
	}
	
	/**
	 * Remaining time is duration minus position, shown with a leading minus sign. For example, a
	 * duration of 300000 ms at a position of 120000 ms formats 180000 ms. Spoken descriptions use
	 * the activity's accessible form.
	 */
	private void setTimeOnDemandTimeInfo(int secsMs, int duration) {
        TextView txtProgress = rootView.findViewById(R.id.txtProgress);
        TextView txtDuration = rootView.findViewById(R.id.txtDuration);
        if (txtProgress != null) {
            txtProgress.setText(((PodcastActivity)getActivity()).getTimeFromMs(secsMs));
            txtProgress.setContentDescription("Progress " + ((PodcastActivity)getActivity()).getAccesibleTimeFromMs(secsMs));
            txtDuration.setText("-"+((PodcastActivity)getActivity()).getTimeFromMs(duration - secsMs));
            txtDuration.setContentDescription("Remaining " + ((PodcastActivity)getActivity()).getAccesibleTimeFromMs(duration - secsMs));
        }
	}

    /**
     * Buffered amount, shown on the same 0–99 scale as the progress.
     */
    public void updateSecondaryProgress(int buffering) {
        SeekBar skProgress = rootView.findViewById(R.id.skProgress);

        if (skProgress != null) {
            skProgress.setSecondaryProgress(buffering);
        }

    }

    public PodcastItem getPodcast() {
        return podcast;
    }

    /**
     * Only swaps the stored item; the views already built are not refreshed.
     */
    public void setPodcast(PodcastItem podcast) {
        this.podcast = podcast;
    }

    /**
     * Maps the player state to the icon. IDLE, PAUSED and STOPPED show play, BUFFERING shows a
     * blank icon with the spinner visible, PLAYING shows pause, and any other state leaves the
     * controls unchanged.
     */
    public void updateControls(StreamingApplication.PlayerState state) {
        // Controls
        if (rootView == null) { return; }

        ImageButton onDemandPlayStopButton = rootView.findViewById(R.id.btnOnDemandPlayStopPodcast);
        View onDemandBuffering = rootView.findViewById(R.id.prgOnDemandBufferingPodcast);

        if (onDemandPlayStopButton != null && onDemandBuffering != null) {
            switch (state) {
                case IDLE:
                case PAUSED:
                case STOPPED:
                    Log.d("IDLE/PAUSED/STOPPED");
                    onDemandPlayStopButton.setImageResource(R.drawable.play_button);
                    onDemandPlayStopButton.setContentDescription(getString(R.string.talkback_play_button));
                    onDemandBuffering.setVisibility(View.GONE);
                    break;
                case BUFFERING:
                    Log.d("BUFFERING");
                    onDemandPlayStopButton.setImageResource(R.drawable.blank_button);
                    onDemandPlayStopButton.setContentDescription(getString(R.string.talkback_buffering_button));
                    onDemandBuffering.setVisibility(View.VISIBLE);
                    break;
                case PLAYING:
                    Log.d("PLAYING");
                    onDemandPlayStopButton.setImageResource(R.drawable.pause_button);
                    onDemandPlayStopButton.setContentDescription(getString(R.string.talkback_pause_button));
                    onDemandBuffering.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Converts HTML to styled text, returning empty text for null. On Android N and later it
     * passes FROM_HTML_MODE_LEGACY, and older versions use the single-argument call.
     */
    public static Spanned fromHtml(String html){
        if(html == null){
            // return an empty spannable if the html is null
            return new SpannableString("");
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            // we are using this flag to give a consistent behaviour
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }else{
            return Html.fromHtml(html);
        }
    }
}
