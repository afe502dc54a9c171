/*
 * Runs the app's main screen, with three fragment pages in a ViewPager that is kept in step with a
 * TabLayout in both directions and starts on the middle page. When a podcast is current, it shows
 * a now-playing bar whose text and play/pause button come from the static CurrentPodcast fields
 * and the app's on-demand playback state. Each resume builds and loads a bottom banner ad from the
 * "ads" config section, and pause, stop or destroy stop it. onCreate must find the framework
 * initialised, or it finishes at once.
 */
package com.renvolia.docsonone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerView;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.renvolia.docsonone.DocsOnOneMainApplication.CurrentPodcast;
import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.docsonone.fragment.DocsOnOneFragment;
import com.renvolia.docsonone.fragment.EducationFragment;
import com.renvolia.docsonone.fragment.LibraryFragment;
import com.renvolia.docsonone.fragment.MyPlaylistFragment;
import com.renvolia.docsonone.receiver.OnDemandIntentReceiver;
import com.renvolia.docsonone.receiver.StreamingIntentReceiver;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainActivity extends DocsOnOneActivity
{
	/**
	 * Used as both the adapter's page count and the offscreen limit: with a limit of 2 and the
	 * current page at 1, pages 0 and 2 both stay alive. A new page also needs a case in getItem
	 * and getPageTitle.
	 */
	public final static int NO_OF_PAGES = 3;

	private Toolbar tlbMain;
	private MainPagerAdapter mainPagerAdapter;
	private ViewPager pgrMain;

	private GarvevoBannerView garvevoView;

	/**
	 * Locale.ENGLISH lets English day and month names in feed dates parse on any device locale.
	 * dateFormat uses the default locale for display.
	 */
	private static SimpleDateFormat rssTimeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Returning before setContentView means no views are looked up and no receivers are set up
		// while the framework is not ready.
		if (app == null || !app.frameworkInitialised) {
			finish();
			return;
		}

		setContentView(R.layout.main);

		tlbMain = (Toolbar) findViewById(R.id.tlbMain);

		initToolbar();

		showExitDialog = true;

		app.setStreamingRemoteControl(StreamingIntentReceiver.class);
		app.setOnDemandRemoteControl(OnDemandIntentReceiver.class);

		app.updateStreamingRemoteControl(R.drawable.splash_logo);
		app.updateOnDemandRemoteControl(R.drawable.splash_logo);

		// The adapter is built before it is attached below, since the pager asks it for its pages
		// when set.
		mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

		pgrMain = (ViewPager) findViewById(R.id.pgrMain);
		pgrMain.setOffscreenPageLimit(NO_OF_PAGES - 1);
		pgrMain.setAdapter(mainPagerAdapter);
		pgrMain.setCurrentItem(1);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabType);
		// Tab 1 is selected before the listener is added, so this does not move the pager. The
		// pager was set to page 1 separately.
		tabLayout.getTabAt(1).select();
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				pgrMain.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		// A swipe of the pager selects its tab.
		pgrMain.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		pgrMain.setCurrentItem(1);

		// Sends a broadcast with this action, so any receiver registered for it can react to the
		// main screen being created.
		Intent intent = new Intent();
		intent.setAction("com.renvolia.docsonone.ACTION_CLEAR_ACTIVITY_STACK");
		sendBroadcast(intent);

		// With no network the feed is not started. The activity is added as an observer before
		// startFeed so that it receives the feed's updates.
		if (Utils.isNetworkConnected(app)) {
			docsOnOneApp.refineFeed.addObserver(this);
			docsOnOneApp.refineFeed.startFeed();
		}
	}

	public void onPause()
	{
		super.onPause();

		// Service callbacks are dropped while paused. onResume registers again only when a podcast
		// is current.
		docsOnOneApp.setOnDemandServiceListener(null);

		// The view is stopped and cleared here, and onResume finds and loads it again, so each
		// resume makes a fresh ad request.
		if (garvevoView != null) {
			garvevoView.stop();
			garvevoView = null;
		}
	}

	public void onResume()
	{
		super.onResume();
		RelativeLayout lytControls = (RelativeLayout) findViewById(R.id.lytControls);

		// The bar is filled and the listener registered only when a podcast is current. setState
		// syncs the controls with the service's present state.
		if (CurrentPodcast.podcast != null) {
			lytControls.setVisibility(View.VISIBLE);
			updateNowPlaying();

			docsOnOneApp.setOnDemandServiceListener(this);
			setState(docsOnOneApp.getOnDemandState());
		}
		else {
			lytControls.setVisibility(View.GONE);
			docsOnOneApp.setOnDemandServiceListener(null);
		}

		garvevoView = (GarvevoBannerView) findViewById(R.id.garvevoView);
		if (garvevoView != null) {
			GarvevoAdConfiguration adConfig = new GarvevoAdConfiguration("Example Audio App");
			String aliasBottom = app.config.getValue("ads", "adAliasBottom");
			String hostName = app.config.getValue("ads", "adHostName");
			// Both ID settings must be decimal integers, or parseInt throws NumberFormatException
			// out of onResume.
			int networkId = Integer.parseInt(app.config.getValue("ads", "adNetworkId"));
			int subNetworkId = Integer.parseInt(app.config.getValue("ads", "adSubNetworkId"));
			adConfig.setAlias(aliasBottom);
			adConfig.setDomain(hostName);
			adConfig.setNetworkId(networkId);
			adConfig.setSubnetworkId(subNetworkId);
			garvevoView.setAdConfiguration(adConfig);
			garvevoView.setViewCallback(garvevoViewCallback);
			garvevoView.load();
		}

		// The screen is tagged on every resume, not only the first.
		ATInternetManager.getInstance().tagScreen("docsonone.main", "index");
	}

	/**
	 * Reads CurrentPodcast.podcast without a null check, so callers must make sure a podcast is
	 * current.
	 */
	private void updateNowPlaying()
	{
		TextView txtInfo1 = (TextView) findViewById(R.id.txtInfo1);
		txtInfo1.setText(CurrentPodcast.podcast.title);

		TextView txtInfo2 = (TextView) findViewById(R.id.txtInfo2);
		// A null or empty pubDate hides the second line. Otherwise the date is parsed with the
		// feed format, shown as "MMMM d, yyyy", and followed by " - " and the duration text.
		if (CurrentPodcast.podcast.pubDate != null && CurrentPodcast.podcast.pubDate.length() > 0) {
			txtInfo2.setVisibility(View.VISIBLE);
			try {
				StringBuilder subTitle = new StringBuilder(dateFormat.format(rssTimeFormat.parse(CurrentPodcast.podcast.pubDate)));
				subTitle.append(" - ");
				CurrentPodcast.podcast.appendDurationText(subTitle);
				txtInfo2.setText(subTitle.toString());
			} catch (ParseException e) {
				// If the date does not parse, the raw pubDate string is shown and no duration is
				// added.
				txtInfo2.setText(CurrentPodcast.podcast.pubDate);
			}
		}
		else {
			txtInfo2.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the success and failure events change the layout: success shows lytAds, and both
	 * failure callbacks hide it. The other events do nothing here.
	 */
	private GarvevoBannerViewCallback garvevoViewCallback = new GarvevoBannerViewCallback() {
		@Override
		public void onAdSuccess() {
			View lytAds = findViewById(R.id.lytAds);
			if (lytAds != null) {
				lytAds.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAdSuccessWithSignal(int... integers) {
			super.onAdSuccessWithSignal(integers);
		}

		@Override
		public void onAdFailure(ErrorCause errorCause) {
			super.onAdFailure(errorCause);
			View lytAds = findViewById(R.id.lytAds);
			if (lytAds != null) {
				lytAds.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAdFailureWithSignal(ErrorCause errorCause, int... integers) {
			super.onAdFailureWithSignal(errorCause, integers);
			View lytAds = findViewById(R.id.lytAds);
			if (lytAds != null) {
				lytAds.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean shouldInterceptLandingPageOpening(String s, OpenLandingPageListener.NonModalLandingPageHandlerCallback nonModalLandingPageHandlerCallback) {
			return false;
		}

		@Override
		public BannerResizeBehavior onAdWillResize(BannerResizeProperties bannerResizeProperties) {
			return null;
		}

		@Override
		public void onAdDidResize(BannerResizeProperties bannerResizeProperties) {
		}

		@Override
		public void onAdResume() {
		}

		@Override
		public void onAdSuspend() {
		}

		@Override
		public void onCustomMediation() {
		}

		@Override
		public void onAdLeave() {
		}

	};


	/**
	 * The null check means only the first of onPause, onStop and onDestroy to run stops the view.
	 */
	public void onStop()
	{
		super.onStop();
		if (garvevoView != null) {
			garvevoView.stop();
			garvevoView = null;
		}
	}

	public void onDestroy()
	{
		super.onDestroy();

		if (garvevoView != null) {
			garvevoView.stop();
			garvevoView = null;
		}
	}

	/**
	 * Only logs. setIntent is not called, so getIntent still returns the intent that created the
	 * activity.
	 */
	public void onNewIntent(Intent newIntent)
	{
		Log.d("onNewIntent()");
	}


	/**
	 * tlbMain must already be found (see onCreate) before this runs. The logo takes the place of a
	 * title, which is blanked and hidden.
	 */
	private void initToolbar()
	{
		setSupportActionBar(tlbMain);
		tlbMain.setLogo(R.drawable.doconone_header_logo4);
		ActionBar ab = getSupportActionBar();
		ab.setTitle("");
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayUseLogoEnabled(true);

		this.menuResourceId = R.menu.main_menu;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true whatever super returns, which tells Android to show the menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back is always consumed and handed to onKeyBack, so super never sees it. Other keys go to
	 * super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads CurrentPodcast.info, which must be set when the now-playing button is clicked.
	 * Position, page and filter are passed so the podcast screen can open on the same item.
	 */
	public void onNowPlayingButtonClick(View v)
	{
		Log.d("onNowPlayingButtonClick");
		Intent intent = new Intent(thisActivity, PodcastActivityV2.class);
		intent.putExtra("position", CurrentPodcast.info.position);
		intent.putExtra("podcastList", CurrentPodcast.info.page);
		intent.putExtra("podcast_filter_key", CurrentPodcast.info.filterConstraint);
		startActivity(intent);
	}

	/**
	 * Does nothing unless on-demand audio is playing. The icon is set to the state that
	 * pauseResumeOnDemand will produce: if paused, the pause icon is shown because playback is
	 * about to resume. The buffering spinner is hidden in both cases.
	 */
	public void onOnDemandPlayStopButtonListener(View v)
	{
		if (docsOnOneApp.isOnDemandPlaying()) {
			ImageButton btnOnDemandPlayStop = (ImageButton) findViewById(R.id.btnOnDemandPlayStop);
			View prgOnDemandBuffering = findViewById(R.id.prgOnDemandBuffering);
			if (docsOnOneApp.isOnDemandPaused()) {
				btnOnDemandPlayStop.setImageResource(R.drawable.pause_button);
				btnOnDemandPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
				prgOnDemandBuffering.setVisibility(View.GONE);
			}
			else {
				btnOnDemandPlayStop.setImageResource(R.drawable.play_button);
				btnOnDemandPlayStop.setContentDescription(getString(R.string.talkback_play_button));
				prgOnDemandBuffering.setVisibility(View.GONE);
			}
			docsOnOneApp.pauseResumeOnDemand();
		}
	}

	/**
	 * The pages are created on demand as new fragment instances. A position outside 0 to 2 gives a
	 * null fragment and an empty title.
	 */
	public class MainPagerAdapter extends FragmentStatePagerAdapter
	{

		public MainPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			DocsOnOneFragment fragment = null;
			switch (position) {
				case 0:
					fragment = new MyPlaylistFragment();
					break;
				case 1:
					fragment = new LibraryFragment();
					break;
				case 2:
					fragment = new EducationFragment();
					break;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			String title = "";
			switch (position) {
				case 0:
					title = getString(R.string.main_my_playlist_tab);
					break;
				case 1:
					title = getString(R.string.main_library_tab);
					break;
				case 2:
					title = getString(R.string.main_education_tab);
					break;
			}

			return title;
		}

		@Override
		public int getCount()
		{
			return NO_OF_PAGES;
		}

	}

	@Override
	public void setMetadata(String metadata) {

	}

	/**
	 * The base class updates the index first, and then the bar text is refreshed. This relies on
	 * CurrentPodcast.podcast being set.
	 */
	@Override
	public void setPlaylistIdx(int position)
	{
		super.setPlaylistIdx(position);
		updateNowPlaying();
	}

	/**
	 * Returns the activity itself as the Context.
	 */
	@Override
	public Context getContext()
	{
		return this;
	}
}
