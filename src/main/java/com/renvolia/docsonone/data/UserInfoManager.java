/*
 * Keeps a single SQLite table of podcast records keyed by podcast id, holding each podcast's
 * details with its download id, status, percent and local URI. openDb must run before any other
 * call, since every query goes through the db field it sets; closeDb clears that field so openDb
 * can reopen it later. Adds and deletes run on a fresh background thread and return at once, so a
 * read straight after may not see the change yet. Updates and reads run on the caller's thread,
 * catch errors and return fallback values instead of throwing.
 */
package com.renvolia.docsonone.data;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * Manages sql lite database and provides methods to add, update, delete podcasts to/from sql database.
 *
 */
public class UserInfoManager extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which wipes the table.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "docsonone";

	private static final String TABLE_DOWNLOADED_PODCASTS = "downloaded_podcasts";

	private static final String KEY_PODCAST_ID = "podcast_id";
	private static final String KEY_PODCAST_TITLE = "podcast_title";
	private static final String KEY_PODCAST_DESCRIPTION = "podcast_description";
	private static final String KEY_PODCAST_MEDIA_URL = "podcast_media_url";
	private static final String KEY_PODCAST_MEDIA_TYPE = "podcast_media_type";
	private static final String KEY_PODCAST_PUB_DATE = "podcast_pub_date";
	private static final String KEY_PODCAST_LINK_URL = "podcast_link_url";
	private static final String KEY_PODCAST_DURATION = "podcast_duration";
	private static final String KEY_PODCAST_DOWNLOAD_ID = "podcast_download_id";
	private static final String KEY_PODCAST_DOWNLOAD_STATUS = "podcast_download_status";
	private static final String KEY_PODCAST_DOWNLOAD_PERCENT = "podcast_download_percent";
	private static final String KEY_PODCAST_DOWNLOAD_URI = "podcast_download_uri";
	/**
	 * Holds milliseconds since the epoch at insert time; getDownloadPodcasts orders by it, newest
	 * first.
	 */
	private static final String KEY_TIMESTAMP = "timestamp";

	/**
	 * Null until openDb and again after closeDb. Methods called while it is null hit a
	 * NullPointerException, which most of them catch and turn into their fallback value.
	 */
	private SQLiteDatabase db;

	public UserInfoManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Opens database.
	 */
	public void openDb() {
		// Calling this again while the database is open reuses the existing handle.
		if (db == null)
			db = this.getWritableDatabase();
	}

	/**
	 * closes database.
	 */
	public void closeDb() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters, because getDownloadPodcasts reads columns by position 0 to 11; a
		// new or moved column must keep those positions or that loop has to change too. The id is
		// the primary key, so each id has at most one row.
		String CREATE_TABLE = "CREATE TABLE " + TABLE_DOWNLOADED_PODCASTS + "("
				+ KEY_PODCAST_ID + " STRING PRIMARY KEY,"
				+ KEY_PODCAST_TITLE + " STRING,"
				+ KEY_PODCAST_DESCRIPTION + " STRING,"
				+ KEY_PODCAST_MEDIA_URL + " STRING,"
				+ KEY_PODCAST_MEDIA_TYPE + " STRING,"
				+ KEY_PODCAST_PUB_DATE + " STRING,"
				+ KEY_PODCAST_LINK_URL + " STRING,"
				+ KEY_PODCAST_DURATION + " INTEGER,"
				+ KEY_PODCAST_DOWNLOAD_ID + " BIGINT,"
				+ KEY_PODCAST_DOWNLOAD_STATUS + " INTEGER,"
				+ KEY_PODCAST_DOWNLOAD_PERCENT + " INTEGER,"
				+ KEY_PODCAST_DOWNLOAD_URI + " STRING,"
				+ KEY_TIMESTAMP + " INTEGER)";
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop the table; downloaded podcast records are lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADED_PODCASTS);

		// Create data tables again
		onCreate(db);
	}
	/**
	 * Adds podcast to downloaded podcasts table in the database.
	 * 
	 * @param item
	 *            PodcastItem object to add to the database.
	 */
	public void addDownloadPodcast(final PodcastItem item) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The item is read on the background thread, so changes made to it after this
					// call returns may or may not be stored.
					ContentValues values = new ContentValues();
					values.put(KEY_PODCAST_ID, item.id);
					values.put(KEY_PODCAST_TITLE, item.title);
					values.put(KEY_PODCAST_DESCRIPTION, item.description);
					values.put(KEY_PODCAST_MEDIA_URL, item.hqUrl);
					values.put(KEY_PODCAST_MEDIA_TYPE, item.audioType);
					values.put(KEY_PODCAST_PUB_DATE, item.pubDate);
					values.put(KEY_PODCAST_LINK_URL, item.linkUrl);
					values.put(KEY_PODCAST_DURATION, item.duration);
					values.put(KEY_PODCAST_DOWNLOAD_ID, item.downloadId);
					values.put(KEY_PODCAST_DOWNLOAD_STATUS, item.downloadStatus);
					values.put(KEY_PODCAST_DOWNLOAD_PERCENT, item.downloadPercent);
					values.put(KEY_PODCAST_DOWNLOAD_URI, item.downloadUri);
					// The timestamp is taken at insert time, not from the podcast's publish date.
					values.put(KEY_TIMESTAMP, new Date().getTime());

					// CONFLICT_REPLACE turns a second add of the same id into a replacement of the
					// whole row. That also refreshes its timestamp and moves it to the top of
					// getDownloadPodcasts.
					db.insertWithOnConflict(TABLE_DOWNLOADED_PODCASTS, null,values,SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception e) {
					// Failures are only logged; the caller has already returned and gets no
					// signal.
					Log.e("Exception: " + e.getMessage());
					e.printStackTrace();
				}
			}
		})).start();
	}

	/**
	 * Updates a podcast item in the database with its current state.
	 * 
	 * @param item
	 *            PodcastItem object to update
	 * 
	 * @return Returns no. of rows affected.
	 */
	public int updateDownloadPodcast(PodcastItem item) {

		try {
			// Only the four download columns change; the title, URLs and timestamp keep their
			// stored values.
			ContentValues values = new ContentValues();
			values.put(KEY_PODCAST_DOWNLOAD_ID, item.downloadId);
			values.put(KEY_PODCAST_DOWNLOAD_STATUS, item.downloadStatus);
			values.put(KEY_PODCAST_DOWNLOAD_PERCENT, item.downloadPercent);
			values.put(KEY_PODCAST_DOWNLOAD_URI, item.downloadUri);

			// Returns the number of rows changed: 1 when the id exists and 0 when it does not.
			return db.update(TABLE_DOWNLOADED_PODCASTS, values, KEY_PODCAST_ID
					+ " = ?", new String[] { String.valueOf(item.id) });
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}

		// -1 marks an exception and is distinct from 0, which means no row matched.
		return -1;
	}

	/**
	 * Deletes podcast item from download table.
	 * 
	 * @param podcastId
	 *            Id of the podcast to delete.
	 * 
	 */
	public void deleteDownloadPodcast(final String podcastId) {

		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Deleting an id that has no row is not an error and changes nothing.
					db.delete(TABLE_DOWNLOADED_PODCASTS, KEY_PODCAST_ID
							+ " = ?", new String[] { podcastId });
				} catch (Exception e) {
					Log.e("Exception: " + e.getMessage());
					e.printStackTrace();
				}
			}
		})).start();
	}

	/**
	 * Checks if a podcast is already downloaded.
	 * 
	 * @param podcastId
	 *            Id of the podcast.
	 */
	public boolean containsDownloadPodcast(String podcastId) {
		try {
			Cursor cursor = db.query(TABLE_DOWNLOADED_PODCASTS, null,
					KEY_PODCAST_ID + " = ?", new String[] { podcastId }, null,
					null, null, null);

			// A row counts as present whatever its download status or percent.
			boolean exists = cursor.getCount() > 0;
			cursor.close();

			return exists;
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Gets podcast Download State
	 * 
	 * @param podcastId
	 *            Id of podcast
	 * 
	 * @return Returns download status of podcast.
	 */

	public int getDownloadPodcastState(String podcastId) {
		try {
			Cursor cursor = db.query(TABLE_DOWNLOADED_PODCASTS, null,
					KEY_PODCAST_ID + " = ?", new String[] { podcastId }, null,
					null, null, null);

			// The primary key limits the match to one row, so only the first row is read.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int downloadStatus = cursor.getInt(cursor
						.getColumnIndex(KEY_PODCAST_DOWNLOAD_STATUS));

				cursor.close();
				return downloadStatus;
			}

			cursor.close();

		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}

		// A podcast with no row, or any error, reports the download as failed.
		return DownloadManager.STATUS_FAILED;
	}

	/**
	 * gets podcast download percentage
	 * 
	 * @param podcastId
	 *            Id of podcast
	 * 
	 * @return Returns percentage progress.
	 */
	public int getDownloadPodcastPercent(String podcastId) {
		try {
			Cursor cursor = db.query(TABLE_DOWNLOADED_PODCASTS, null,
					KEY_PODCAST_ID + " = ?", new String[] { podcastId }, null,
					null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int downloadPercent = cursor.getInt(cursor
						.getColumnIndex(KEY_PODCAST_DOWNLOAD_PERCENT));

				cursor.close();
				return downloadPercent;
			}

			cursor.close();

		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}

		// With no row, or on an error, the percent is reported as 16, not 0.
		return 16;
	}

	/**
	 * Gets downloaded podcast from download table.
	 * 
	 * @param podcastId
	 *            Id of podcast
	 * 
	 * @return Returns podcast object, or null if not fully downloaded or on error.
	 */
	public PodcastItem getDownloadedPodcast(String podcastId) {
		try {
			Cursor cursor = db.query(TABLE_DOWNLOADED_PODCASTS, null,
					KEY_PODCAST_ID + " = ?", new String[] { podcastId }, null,
					null, null, null);

			// The id column is the primary key, so at most one row matches and only the first is
			// read.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				PodcastItem item = new PodcastItem();
				item.id = cursor.getString(cursor.getColumnIndex(KEY_PODCAST_ID));
				item.title = cursor.getString(cursor.getColumnIndex(KEY_PODCAST_TITLE));
				item.description = cursor.getString(cursor.getColumnIndex(KEY_PODCAST_DESCRIPTION));
				item.hqUrl = cursor.getString(cursor.getColumnIndex(KEY_PODCAST_MEDIA_URL));
				item.audioType = cursor.getString(cursor.getColumnIndex(KEY_PODCAST_MEDIA_TYPE));
				item.pubDate = cursor.getString(cursor.getColumnIndex(KEY_PODCAST_PUB_DATE));
				item.linkUrl = cursor.getString(cursor.getColumnIndex(KEY_PODCAST_LINK_URL));
				item.duration = cursor.getString(cursor.getColumnIndex(KEY_PODCAST_DURATION));
				item.downloadId = cursor.getLong(cursor.getColumnIndex(KEY_PODCAST_DOWNLOAD_ID));
				item.downloadStatus = cursor.getInt(cursor.getColumnIndex(KEY_PODCAST_DOWNLOAD_STATUS));
				item.downloadPercent = cursor.getInt(cursor.getColumnIndex(KEY_PODCAST_DOWNLOAD_PERCENT));
				item.downloadUri = cursor.getString(cursor.getColumnIndex(KEY_PODCAST_DOWNLOAD_URI));

				cursor.close();

				// Only a row with a local URI and a percent of exactly 100 is returned. A row at
				// 99, or at 100 with no URI, gives null just as a missing row does.
				if (item.downloadUri != null && item.downloadPercent == 100)
					return item;
				else
					return null;
			}

			cursor.close();
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Gets all downloaded podcasts from database.
	 * 
	 * @return ArrayList of PodcastItems.
	 */
	public ArrayList<PodcastItem> getDownloadPodcasts() {
		ArrayList<PodcastItem> podcastArray = new ArrayList<PodcastItem>();

		try {
			// Rows come back newest first, by insert timestamp.
			String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOADED_PODCASTS
					+ " ORDER BY " + KEY_TIMESTAMP + " DESC";
			Cursor cursor = db.rawQuery(selectQuery, null);

			PodcastItem item = new PodcastItem();

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					item = new PodcastItem();
					// Columns are read by position in the order onCreate declares them; the
					// timestamp at position 12 is not copied into the item.
					item.id = cursor.getString(0);
					item.title = cursor.getString(1);
					item.description = cursor.getString(2);
					item.hqUrl = cursor.getString(3);
					// Only one media URL is stored, so the low-quality URL gets the same value.
					item.lqUrl = item.hqUrl;
					item.audioType = cursor.getString(4);
					item.pubDate = cursor.getString(5);
					item.linkUrl = cursor.getString(6);
					item.duration = cursor.getString(7);
					item.downloadId = cursor.getLong(8);
					item.downloadStatus = cursor.getInt(9);
					item.downloadPercent = cursor.getInt(10);
					item.downloadUri = cursor.getString(11);

					podcastArray.add(item);
				} while (cursor.moveToNext());
			}

			cursor.close();

		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
			// On an error the result is null rather than an empty list, so callers must handle
			// both a null result and an empty one.
			return null;
		}

		return podcastArray;
	}

	/**
	 * Gets number of downloaded podcasts from database.
	 * 
	 * @return Returns no. of downloaded podcasts.
	 */
	public int getDownloadPodcastsCount() {
		try {
			String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOADED_PODCASTS
					+ " ORDER BY " + KEY_TIMESTAMP + " DESC";
			Cursor cursor = db.rawQuery(selectQuery, null);
			// Counts every row regardless of download status; the ORDER BY has no effect on the
			// count.
			int count = cursor.getCount();
			cursor.close();

			return count;
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
			// Returns 0 on error, the same value an empty table gives.
			return 0;
		}
	}

	/**
	 * Drops and recreates the table, deleting every row. Unlike the other methods it catches
	 * nothing, so it throws if the database is not open.
	 */
	public void reset() {
		// Drop podcast table if it exists
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADED_PODCASTS);

		// Create tables again
		onCreate(db);
	}
}
