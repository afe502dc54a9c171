/*
 * Loads a remote feed over HTTP on a background daemon thread, repeats the load at a set interval,
 * and passes the body to parseData, which subclasses override along with setContentType and
 * handleError. startFeed runs run() on a FeedThread, and each pass calls load(). load() starts a
 * TimeoutCheck task that runs loadFeed() and polls for its result until loadTimeout runs out.
 * loadFeed sends a GET, or a POST when post data is set, with optional basic auth, gzip and
 * If-Modified-Since; with caching on it writes the body to the app cache directory before parsing
 * and falls back to that file on errors. Observers are told only of failures, and a static store
 * of Last-Modified values is shared by every instance.
 */
package com.renvolia.framework.model;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.renvolia.framework.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

import okhttp3.OkHttpClient;

@Deprecated
public class Feed extends Observable implements Runnable {

	/**
	 * Sentinel interval. Any stored value at or below zero makes run() load once and end;
	 * setUpdateInterval(-1) stores -1000, which is still a single load.
	 */
	public static final int FEED_NO_UPDATE = -1;

	/**
	 * Default limit on consecutive failures. incrementErrorCount returns the count before adding
	 * one, so 4 ends the loop on the fifth failure in a row (it returns 0, 1, 2, 3, then 4).
	 */
	private static final int MAX_LOAD_ERRORS = 4;
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;
	/**
	 * Total milliseconds load() waits for the background load. It checks every 250 ms, so 10000
	 * allows up to 40 checks.
	 */
	private static final int LOAD_TIMEOUT = 10000;
	
	/**
	 * Static, so one store of URL to Last-Modified pairs serves every Feed. Only the first
	 * setCache call creates and loads it.
	 */
	private static Settings modifiedDates;
	
	private FeedThread updateThread;
	/**
	 * Written by the TimeoutCheck task and polled by load(). It is reset to false at the start of
	 * each load.
	 */
	private boolean loaded = false;

	/**
	 * Loop flag for run(). It is cleared by stopFeed, setUrl, setPostData, reaching the error
	 * limit, or a non-positive interval.
	 */
	public boolean feedRunning = false;;

	protected String url = null;
	protected DocumentBuilder builder = null;
	protected Context context = null;
	
	private int maxLoadErrors = MAX_LOAD_ERRORS;
	private int connectionTimeout = CONNECTION_TIMEOUT;
	private int readTimeout = READ_TIMEOUT;
	private int loadTimeout = LOAD_TIMEOUT;
	private HttpEntity postData = null;
	/**
	 * Device time minus the server Date header, in milliseconds, from the last 200 response. A
	 * positive value means the device clock is ahead.
	 */
	private int feedHttpServerOffset = 0;

	/**
	 * Held in milliseconds; the setter and getter convert from and to seconds.
	 */
	private int updateInterval = FEED_NO_UPDATE;

	private boolean dataLoaded = false;
	private boolean ignoreUnmodified = false;
	/**
	 * Last-Modified value from the HEAD check, stored only after a load succeeds.
	 */
	private String lastModified = null;
	/**
	 * Counts consecutive failed passes. It is cleared at the end of each pass that does not fail.
	 */
	private int errorCount = 0;
	private String username = null;
	private String password = null;
	private DocumentBuilderFactory factory = null;

	private boolean cache = false;
	private boolean ignoreSSLCertificate = false;
	private String hostType = null;
	
	private boolean backgroundUpdate = false;
	private boolean paused = false;
	
	private boolean useIfModifiedSinceHeader = true;
	
	private String responseDate = null;
	
	/**
	 * Set by setHTTPServerOffset, with the same sign convention as feedHttpServerOffset.
	 */
	public static int httpServerOffset;
	/**
	 * Global switch read by run(). While it is true, feeds without backgroundUpdate sleep instead
	 * of loading.
	 */
	public static boolean background;

	private static String defaultUserAgent = null;
	/**
	 * One static instance handed out by getOkHttpClient. The requests in this class go through
	 * Apache HttpClient and HttpURLConnection instead.
	 */
	private static final OkHttpClient okHttpClient = new OkHttpClient();

	/**
	 * Sent as the User-Agent header on every feed request; null sends the client's own.
	 */
	public static void setDefaultUserAgent(String userAgent) {
		defaultUserAgent = userAgent;
	}

	/**
	 * The one OkHttp client the framework's requests are built from.
	 */
	public static OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}

	/**
	 * Builds one namespace-aware DocumentBuilder for subclasses to parse with. If the parser
	 * configuration fails, builder stays null.
	 */
	public Feed() {
		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Sends a HEAD request and stores device time minus server time in the static
	 * httpServerOffset. For example, a device at 12:00:03 and a server Date of 12:00:00 give 3000.
	 * Any network or parse error leaves the previous value unchanged.
	 */
	@Deprecated
	public static void setHTTPServerOffset(String url) {
		try {
			GregorianCalendar cal = new GregorianCalendar();
			URL httpURL = new URL(url);
			HttpURLConnection uc = (HttpURLConnection) httpURL.openConnection();
			uc.setRequestMethod("HEAD");
			uc.connect();
			String dateOfServer = uc.getHeaderField("Date");
			long deviceTime = new Date().getTime();

			if (dateOfServer != null) {
				try {
					Date date = DateUtils.parseDate(dateOfServer);
					cal.setTime(date);
					long serverTime = cal.getTimeInMillis();

					// The int cast limits the offset to about 24 days either way.
					httpServerOffset = (int) (deviceTime - serverTime);
				} catch (DateParseException e) {
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Must run on a FeedThread, because the loop condition casts the current thread; startFeed
	 * ensures this. Each pass may do a HEAD check, then loads, sleeps for updateInterval and
	 * clears the error count. A failed pass sleeps 5 s and retries without clearing the count.
	 */
	@Override
	public void run() {

		feedRunning = true;

		while (feedRunning && (!Thread.interrupted())
				&& (!((FeedThread) Thread.currentThread()).stopped)) {

			// Feeds with backgroundUpdate set skip the pause check and load even while paused or
			// with no observers.
			if( backgroundUpdate == true ){
			}else{
				// Polls every 2.5 s until the feed is resumed, the app leaves background, or an
				// observer is added.
				if (paused == true || background == true
						|| this.countObservers() == 0) {
					// Only update if one of the activities is running
					try {
						Thread.sleep(2500);
						continue;
					} catch (InterruptedException e) {
						// An interrupt from stopFeed arrives with feedRunning already false and
						// ends the loop. Any other interrupt is cleared and the loop goes on.
						if (feedRunning) {
							Thread.interrupted();
							continue;
						}
						break;
					}
				}
			}

			if (this.url != null) {
				try {

					/**
					 * If ignoreUnmodified is set then use the "HEAD" request
					 * and check if the file has been modified before
					 * requesting the whole file.
					 */
					String lastModifiedNew = null;
					// The HEAD request lets an unchanged file be skipped without downloading its
					// body.
					if (ignoreUnmodified) {
						URL _url = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) _url
								.openConnection();
						conn.setRequestMethod("HEAD");

						conn.setDefaultUseCaches(false);
						conn.setUseCaches(false);
						conn.setRequestProperty("Cache-Control", "no-cache");
						conn.setRequestProperty("Pragma", "no-cache");

						// Basic auth sends username:password in Base64 without line breaks, the
						// same as in loadFeed.
						if (username != null && password != null) {
							String encoding = Base64.encodeToString(
									(username + ":" + password).getBytes(),
									Base64.NO_WRAP);
							conn.setRequestProperty("Authorization", "Basic "
									+ encoding);
						}

						conn.connect();

						lastModifiedNew = conn
								.getHeaderField("Last-Modified");

						conn.disconnect();
					}

					// If ignoreUnmodified is set to false then load the file
					// anyway
					if (lastModifiedNew == null || lastModified == null
							|| !lastModified.equals(lastModifiedNew)) {
						// A missing header on either side forces a full load. With
						// ignoreUnmodified off, lastModifiedNew stays null, so every pass loads.
						Log.d("Requesting and parsing a new feed [" + url
								+ "]");
						// load() returns false on timeout or failure. Throwing here sends that
						// case through the retry and error-count path below.
						if (!load()) {
							throw new Exception("Failed to load feed");
						}
						// Kept only once loaded, so a failed load is tried again
						lastModified = lastModifiedNew;
					}

				} catch (Exception e) {

					Log.e("Exception [" + e.getMessage() + "]");
					Log.e("Class: " + getClass().getSimpleName());
					Log.e("URL: " + url);
					Log.e("maxLoadErrors: " + maxLoadErrors);

					// The count is taken before incrementing: with maxLoadErrors at 4, the fifth
					// straight failure stops the loop and sends observers an Exception.
					int val = incrementErrorCount();

					if ( val >= maxLoadErrors) {
						Log.e("Failed to open feed...");
						feedRunning = false;
						setChanged();
						notifyObservers(new Exception("Failed to open feed"));
					} else {
						Log.e("Trying again...");
					}
					// Fixed 5 s wait before the next attempt. The continue skips the interval
					// sleep and clearErrorCount, so failures keep counting.
					try {
						Thread.sleep(5000);
						continue;
					} catch (InterruptedException e2) {
						if (feedRunning) {
							Thread.interrupted();
							continue;
						}
						break;
					}
				}
			} else {
				// With no URL, observers get this error on every pass, spaced by updateInterval; a
				// one-shot feed reports it once and ends.
				Log.e("URL == null");
				setChanged();
				notifyObservers(new Exception("URL cannot be null"));
			}

			// Interval sleep. A non-positive interval ends the loop after this single pass.
			if (updateInterval > 0) {
				try {
					Thread.sleep(updateInterval);
				} catch (InterruptedException e) {
					if (!feedRunning) {
						break;
					}
					Thread.interrupted();
				}
			} else {
				feedRunning = false;
			}

			// Reached only after a pass without an exception, so errorCount holds consecutive
			// failures.
			clearErrorCount();
		}
	}

	/**
	 * Synchronized so that two callers cannot start two threads. The thread is a daemon, so it
	 * does not keep the process alive.
	 */
	public synchronized void startFeed() {
		// A thread that ended (a one-shot load, or the error limit) is replaced
		if (updateThread == null || !updateThread.isAlive()) {
			updateThread = new FeedThread(this);
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}

	/**
	 * Sets stopped before interrupting, so a thread woken from sleep sees it in the loop
	 * condition. A thread interrupted inside load() stops waiting for the task early.
	 */
	public synchronized void stopFeed() {

		if (updateThread != null) {

			feedRunning = false;

			FeedThread dlt = updateThread;
			dlt.stopped = true;
			updateThread = null;

			dlt.interrupt();
		}

	}

	public void setHostType(String hostType) {
		this.hostType = hostType;
	}

	/**
	 * Switches loadFeed to POST with a UTF-8 string body and stops any running thread; startFeed
	 * must be called again to resume.
	 */
	public void setPostData(String postData) {
		try {
			this.postData = new StringEntity(postData, "utf-8");
			if (updateThread != null) {
				feedRunning = false;
				FeedThread dlt = updateThread;
				dlt.stopped = true;
				updateThread = null;
				dlt.interrupt();
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("UnsupportedEncodingException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Form-encoded POST body. Like the string form, it stops the running update thread.
	 */
	public void setPostData(List<NameValuePair> nameValuePairs) {
		try {
			postData = new UrlEncodedFormEntity(nameValuePairs);
			if (updateThread != null) {
				feedRunning = false;
				FeedThread dlt = updateThread;
				dlt.stopped = true;
				updateThread = null;
				dlt.interrupt();
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("UnsupportedEncodingException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Does not stop the thread; its next load uses GET.
	 */
	public void clearPostData() {
		postData = null;
	}

	public void setIgnoreSSLCertificate(boolean ignoreSSLCertificate) {
		this.ignoreSSLCertificate = ignoreSSLCertificate;
	}

	/**
	 * Hook for subclasses to set headers on each GET or POST before it is sent; the base adds
	 * none.
	 */
	protected void setContentType(HttpRequest request) {

	}

	public boolean hasDataLoaded() {
		return dataLoaded;
	}

	public void setHTTPAuthorization(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Subclasses override this to read the feed body; the base ignores it. It is called from
	 * loadFeed, both loadFromCache methods and the resource loaders.
	 */
	public void parseData(InputSource input) {

	}

	public void parseData(InputStream inputStream) {
		parseData(new InputSource(inputStream));
	}

	public int getUpdateInterval() {
		// Integer division: the default of -1 ms reads back as 0.
		return updateInterval / 1000;
	}

	public void setUpdateInterval(int updateInterval) {
		// Seconds in, milliseconds stored, so 30 becomes 30000. A running thread picks it up at
		// its next interval sleep.
		this.updateInterval = updateInterval * 1000;
	}

	public void setMaxLoadErrors(int maxLoadErrors) {
		this.maxLoadErrors = maxLoadErrors;
	}

	public void setConnectTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setLoadTimeout(int loadTimeout) {
		this.loadTimeout = loadTimeout;
	}

	public long getHttpServerOffset() {
		return feedHttpServerOffset;
	}

	/**
	 * Returns the value before incrementing, so the first failure yields 0.
	 */
	private synchronized int incrementErrorCount() {
		int count = errorCount++;
		return count;
	}

	private synchronized void clearErrorCount() {
		errorCount = 0;
	}

	public void setIgnoreUnmodified(boolean ignoreUnmodified) {
		this.ignoreUnmodified = ignoreUnmodified;
	}

	/**
	 * Caching needs a context for the cache directory. The shared modifiedDates store is built
	 * from the first context only.
	 */
	public void setCache(Context context, boolean cache) {
		this.context = context;
		this.cache = cache;

		if (modifiedDates == null) {
			modifiedDates = new Settings();
			modifiedDates.load(context, "ModifiedDates");
		}
	}

	/**
	 * Parses a raw resource on a new thread and returns at once. dataLoaded is set before parsing
	 * begins, not after it ends.
	 */
	public void loadFromResource(Context context, int id) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Feed.this.dataLoaded = true;

				Resources res = context.getResources();
				InputStream inputStream = res.openRawResource(id);
				parseData(inputStream);
			}
		});
		thread.start();
	}

	public void loadFromResourceSingleThread(Context context, int id) {
		this.dataLoaded = true;
		Resources res = context.getResources();
		InputStream inputStream = res.openRawResource(id);
		parseData(inputStream);
	}

	/**
	 * Blocks the calling thread, which is the feed thread when called from run(), while a
	 * TimeoutCheck task runs loadFeed. Only the loaded flag is checked, so a loadFeed that fails
	 * returns false only after the full loadTimeout, 10 s by default.
	 */
	public boolean load() {
		
		Log.d("TIME load("+url+")");
		
		int timeout = 0;
		loaded = false;
		
		// load the feed on an async task
		TimeoutCheck mtask = new TimeoutCheck();
		mtask.execute();

		// wait for time out or loaded
		try {
			while (!loaded && timeout < loadTimeout) {
				
				Log.d("TIME Waiting ["+url+"]");
				
				Thread.sleep(250);
				timeout += 250;
			}
		} catch (InterruptedException e) {
			// Restores the interrupt status so that run()'s next sleep sees it and stopFeed can
			// end the loop.
			Thread.currentThread().interrupt();
		}

		if (!loaded) {
			Log.d("TIME Failed to load ["+url+"]");
		}else{
			Log.d("TIME Loaded ["+url+"]");
		}

		// Cancels a task still running after the timeout. The result is whatever loaded holds at
		// this moment.
		if (!mtask.isCancelled()) {
			mtask.cancel(true);
		}

		return loaded;
	}

	/**
	 * Sends the HTTP request synchronously and returns true once data is parsed, either from the
	 * response or from the cache file. Any non-200 status, including 304 Not Modified after an
	 * If-Modified-Since request, falls back to the cached file. A malformed URL reports 404
	 * through handleError.
	 */
	public boolean loadFeed() {

		URI uri = null;

		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			Log.d("URISyntaxException: " + e.getMessage());
			handleError(404);

			return false;
		}

		// The cache file name is the URL path with slashes turned into underscores, so
		// /news/feed.xml becomes _news_feed.xml. The host and query are not part of it.
		String filename = uri.getPath().replace("/", "_");

		try {

			HttpClient httpClient;
			// getNewHttpClient is the override point used when ignoreSSLCertificate is set; the
			// base returns a default client.
			if (ignoreSSLCertificate == true) {
				httpClient = getNewHttpClient();
			} else {
				httpClient = new DefaultHttpClient();
			}

			HttpResponse response = null;

			// Set timeout params
			HttpParams timeoutParms = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(timeoutParms,
					connectionTimeout);
			HttpConnectionParams.setSoTimeout(timeoutParms, readTimeout);

			long startTime = new Date().getTime();

			// No post data means GET; both branches set the same headers.
			if (postData == null) {
				HttpGet get = new HttpGet(uri);
				setContentType(get);
				if (username != null && password != null) {
					String encoding = Base64.encodeToString((username + ":"
							+ password).getBytes(), Base64.NO_WRAP);
					get.setHeader("Authorization", "Basic " + encoding);
				}

				// Gzip is requested by hand, so the body is decompressed below after checking
				// Content-Encoding.
				get.setHeader("Accept-Encoding", "gzip");
				if (defaultUserAgent != null) get.setHeader("User-Agent", defaultUserAgent);

				// If the file is in the cache then check if the file has been
				// modified before downloading
				// Include the date header in the get if the info exists
				if ( useIfModifiedSinceHeader && modifiedDates != null && cache == true && modifiedDates.contains(url) == true) {
					// The header is sent only when caching is on and a Last-Modified was stored
					// for this exact URL. That happens only after a body was written to the cache
					// file.
					Log.e("If-Modified-Since:" + modifiedDates.getString(url));
					get.setHeader("If-Modified-Since", modifiedDates.getString(url));
				}

				try {
					response = httpClient.execute(get);
				} catch (IllegalStateException e) {
					Log.e("IllegalStateException: " + e.getMessage());
					Log.e("Class: " + getClass().getSimpleName());
					Log.e("URL: " + url);
					e.printStackTrace();
					
					return false;
				}

			} else {
				HttpPost post = new HttpPost(uri);
				post.setEntity(postData);
				setContentType(post);

				if (username != null && password != null) {
					String encoding = Base64.encodeToString((username + ":"
							+ password).getBytes(), Base64.NO_WRAP);
					post.setHeader("Authorization", "Basic " + encoding);
				}

				// If the file is in the cache then check if the file has been
				// modified before downloading
				if ( useIfModifiedSinceHeader && modifiedDates != null && cache == true && modifiedDates.contains(url) == true) {
					post.setHeader("If-Modified-Since",
							modifiedDates.getString(url));
				}

				post.setHeader("Accept-Encoding", "gzip");
				if (defaultUserAgent != null) post.setHeader("User-Agent", defaultUserAgent);

				try {
					response = httpClient.execute(post);
				} catch (IllegalStateException e) {
					Log.e("IllegalStateException: " + e.getMessage());
					Log.e("Class: " + getClass().getSimpleName());
					Log.e("URL: " + url);
					e.printStackTrace();
					
					return false;
				}
			}

			// Record the response time
			long responseTime = new Date().getTime() - startTime;

			// Response time in ms, from before the request to the arrival of the response,
			// reported per host type.
			if (hostType != null)
				DynamicHostManager.getInstance().setResponseTime(hostType, url,
						responseTime);

			// Any status other than 200 goes to the cache fallback below.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				if (response.containsHeader("Date")) {
					responseDate = response.getFirstHeader("Date").getValue();
				}

				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();

				/**
				 * If the data is in gzip format then unzip it on the fly
				 */
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					inputStream = new GZIPInputStream(inputStream);
				}

				// Marked loaded before parsing, so hasDataLoaded returns true even if parseData
				// fails.
				dataLoaded = true;

				// Calculate the difference between the device time
				// and the server time
				try {
					Header httpServerDate = response.getFirstHeader("Date");
					if (httpServerDate != null) {

						String dateOfServer = httpServerDate.getValue();

						if (dateOfServer != null) {
							GregorianCalendar cal = new GregorianCalendar();
							Date date = DateUtils.parseDate(dateOfServer);
							cal.setTime(date);
							long serverTime = cal.getTimeInMillis();

							// For example, a device at 10:00:02 and a server at 10:00:00 give
							// 2000. A missing or unparsable Date leaves the previous value.
							feedHttpServerOffset = (int) (new Date().getTime() - serverTime);
						}
					}
				} catch (Exception e) {

				}

				// If the cache is on then download to the local file system
				// before parsing.
				if (cache && context != null) {

					// The body is copied in 32 KB chunks to the cache file and then parsed from
					// that file, so the cached copy is what gets parsed.
					File cacheFile = new File(context.getCacheDir(), filename);

					try {

						InputStream readStream = new BufferedInputStream(
								inputStream);

						cacheFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(cacheFile);
						BufferedOutputStream writeStream = new BufferedOutputStream(
								fos);

						int count;
						byte[] bytes = new byte[32 * 1024];
						while ((count = readStream.read(bytes)) > 0) {
							writeStream.write(bytes, 0, count);
						}

						// Close readers / writers
						readStream.close();
						writeStream.close();

						// Parse data from file
						parseData(new FileInputStream(cacheFile));

						// Finally update last modified date if a date has been
						// defined
						Header lastModified = response
								.getFirstHeader("Last-Modified");
						// The date is stored only after the file is written, so the next request
						// can send If-Modified-Since.
						if (modifiedDates != null && lastModified != null
								&& lastModified.getValue() != null) {
							modifiedDates.set(url, lastModified.getValue());
							modifiedDates.save();
						}

					} catch (IOException e) {
						/*
						 * If caching fails try parsing the data straight
						 * from the response
						 */
						parseData(inputStream);
					}
				} else {
					/*
					 * If the cache is off try parsing the data straight from
					 * the URL
					 */
					parseData(inputStream);
				}

				// Releases the response body so the connection can be reused or closed.
				entity.consumeContent();
			} else {

				Log.e("Status: " + response.getStatusLine());
				Log.e("URL: " + url);

				if (hostType != null)
					DynamicHostManager.getInstance().setError(hostType, url);

				// Parses the cached file if caching is on; otherwise reports 404 through
				// handleError.
				if (!loadFromCache(filename, HttpStatus.SC_NOT_FOUND)) {
					return false;
				}

			}

		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			Log.e("Class: " + getClass().getSimpleName());
			Log.e("URL: " + url);
			e.printStackTrace();

			if (hostType != null)
				DynamicHostManager.getInstance().setError(hostType, url);

			// Try to load from cache
			if (!loadFromCache(filename, HttpStatus.SC_NOT_FOUND)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * If the cache file is missing or unreadable, the stored date for this URL is deleted. The
	 * next request then omits If-Modified-Since and gets a full 200 body instead of another 304.
	 */
	private boolean loadFromCache(String filename, int error) {

		Log.d("loadFromCache("+filename+ ", "+error+")");
		
		if (cache && context != null) {

			File cacheFile = new File(context.getCacheDir(), filename);
			try {
				parseData(new FileInputStream(cacheFile));
			} catch (Exception e) {

				Log.e("Class: " + getClass().getSimpleName());
				Log.e("URL: " + url);

				if (modifiedDates != null) {
					Log.e("Delete modified date for " + url
							+ " (cache file missing)");
					modifiedDates.delete(url);
					modifiedDates.save();
				}

				handleError(error);

				return false;
			}
		} else {
			handleError(error);
			return false;
		}

		return true;
	}

	/**
	 * Loads the cached copy of the feed and parses it.
	 */
	public boolean loadFromCache() {
		// Uses the same file-name rule as loadFeed. Every failure, including caching being off,
		// goes to handleError with 404.
		if (cache && context != null) {

			URI uri = null;

			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				handleError(HttpStatus.SC_NOT_FOUND);
				return false;
			}

			String filename = uri.getPath().replace("/", "_");

			File cacheFile = new File(context.getCacheDir(), filename);
			try {
				parseData(new FileInputStream(cacheFile));
			} catch (Exception e) {
				handleError(HttpStatus.SC_NOT_FOUND);
				return false;
			}
		} else {
			handleError(HttpStatus.SC_NOT_FOUND);
			return false;
		}

		return true;
	}

	/**
	 * Returns the file URI of the cached copy of the feed, or null if there
	 * is none.
	 */
	public String getUriFromCache() {
		if (cache && context != null) {

			URI uri = null;

			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				return null;
			}

			String filename = uri.getPath().replace("/", "_");

			File cacheFile = new File(context.getCacheDir(), filename);

			if (cacheFile.exists()) {
				return Uri.fromFile(cacheFile).toString();
			}
		}
		return null;
	}

	/**
	 * Returns the path for the file in the cache folder.
	 */
	public String getPathFromCache() {
		if (cache && context != null) {

			URI uri = null;

			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				return null;
			}

			String filename = uri.getPath().replace("/", "_");

			File cacheFile = new File(context.getCacheDir(), filename);

			if (cacheFile.exists()) {
				return cacheFile.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * The \\A delimiter matches only at the start of input, so next() returns the whole stream as
	 * one UTF-8 string. An empty stream gives an empty string.
	 */
	protected String getTextFromStream(InputStream stream) {
		Scanner s = new Scanner(stream, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public void handleError(int errorCode) {

	}

	public String getUrl() {
		return url;
	}

	/**
	 * With a hostType, only the host is replaced by the dynamic host's name; protocol, port, path
	 * and query stay. Both timeouts become host.timeout seconds, so 8 gives 8000 ms. Any error
	 * keeps the URL as given.
	 */
	public void setUrl(String url) {

		// Look up the dynamic host API to get the current host address
		if (hostType != null) {
			try {
				URL aURL = new URL(url);

				DynamicHostManager dhm = DynamicHostManager.getInstance();

				DynamicHost host = dhm.getHost(hostType);

				if (host != null) {

					URL newURL = new URL(aURL.getProtocol(), host.hostName,
							aURL.getPort(), aURL.getFile());

					setReadTimeout(host.timeout * 1000);
					setConnectTimeout(host.timeout * 1000);

					url = newURL.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.url = url;

		/*
		 * If the url changes and the feed thread is running then stop it so it
		 * can be started again with the new url.
		 */
		if (updateThread != null) {
			// Stops the running thread; the caller must call startFeed to load the new URL.
			feedRunning = false;
			FeedThread dlt = updateThread;
			dlt.stopped = true;
			updateThread = null;
			dlt.interrupt();
		}

	}

	/**
	 * Override point for the client used when ignoreSSLCertificate is set.
	 */
	protected HttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}

	public void setBackgroundUpdate(boolean backgroundUpdate) {
		this.backgroundUpdate = backgroundUpdate;
	}

	/**
	 * While paused, run() sleeps in 2.5 s steps unless backgroundUpdate is set.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setUseIfModifiedSinceHeader(boolean useIfModifiedSinceHeader) {
		this.useIfModifiedSinceHeader = useIfModifiedSinceHeader;
	}

	/**
	 * Raw Date header of the last 200 response, or null.
	 */
	public String getResponseDate() {
		return responseDate;
	}

	/*
	 * The stopped flag lets an old update thread end once it has been
	 * replaced or the feed has been stopped.
	 */
	private class FeedThread extends Thread {
		/**
		 * Checked in run()'s loop condition. stopFeed, setUrl and setPostData set it before
		 * interrupting.
		 */
		boolean stopped = false;

		public FeedThread(Runnable runnable) {
			super(runnable);
		}
	}

	/*
	 * Loads the feed in the background and records whether it succeeded.
	 */
	private class TimeoutCheck extends AsyncTask<Void, Void, Void> {

		/**
		 * Exceptions are swallowed and loaded stays false, so load() waits out its timeout.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			try {
				loaded = loadFeed();
			} catch (Exception ex) {
			}

			return null;
		}

	}

}
