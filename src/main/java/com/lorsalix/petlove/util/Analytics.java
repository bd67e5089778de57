package com.lorsalix.petlove.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.post.PostApi;

import java.io.File;

/**
 * Usage statistics kept in a SQLite file. Events are recorded as uncommitted rows; commit() marks
 * them committed, and upload() sends committed rows to the server and deletes them once the server
 * accepts them. The last constructed instance is the one getInstance() returns.
 *
 * Table: events(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, value TEXT,
 * time INTEGER NOT NULL (epoch ms), committed INTEGER NOT NULL DEFAULT 0).
 * Upload body: a JSON array of {"name", "value", "time"} objects, oldest first.
 * Events recorded while the database is not open are dropped.
 */
public class Analytics {

    private static final String TAG = "PetLove.Stat";
    /** Most rows sent in one upload request. */
    private static final int UPLOAD_BATCH = 500;

    private static Analytics instance;

    private final String path;
    private SQLiteDatabase db;
    private Callback callback;

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * @param path the database file; it is opened by open()
     */
    public Analytics(String path) {
        this.path = path;
        instance = this;
    }

    /**
     * Told about each recorded event and each upload; the default only logs them.
     */
    public static class Callback {

        public void onRecord(String name, String value) {
            Log.d(TAG, value == null ? name : name + " = " + value);
        }

        public void onUpload(int count, boolean success) {
            Log.d(TAG, "upload " + count + (success ? " ok" : " failed"));
        }
    }

    public synchronized void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Opens (creating when needed) the database file and its table. */
    public synchronized void open() {
        if (db != null)
            return;
        try {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.isDirectory())
                parent.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(path, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS events ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, "
                    + "value TEXT, "
                    + "time INTEGER NOT NULL, "
                    + "committed INTEGER NOT NULL DEFAULT 0)");
        } catch (RuntimeException e) {
            Log.e(TAG, "open " + path + ": " + e);
            if (db != null)
                db.close();
            db = null;
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /** Records an event without a value. */
    public void record(String name) {
        insert(name, null);
    }

    /** Records an event with a text value. */
    public void record(String name, String value) {
        insert(name, value);
    }

    /** Records an event with a number (stored as its text). */
    public void record(String name, long value) {
        insert(name, String.valueOf(value));
    }

    /** Records a UI event. */
    public void logEvent(String name) {
        record(name);
    }

    public void trackEvent(String name) {
        logEvent(name);
    }

    public void track(String name) {
        logEvent(name);
    }

    private void insert(String name, String value) {
        Callback cb;
        synchronized (this) {
            if (db == null || name == null)
                return;
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);
            values.put("time", System.currentTimeMillis());
            values.put("committed", 0);
            try {
                db.insert("events", null, values);
            } catch (RuntimeException e) {
                Log.e(TAG, "record: " + e);
                return;
            }
            cb = callback;
        }
        if (cb != null)
            cb.onRecord(name, value);
    }

    /**
     * Marks every event recorded since the last commit as committed (ready for upload).
     * @return the number of events committed
     */
    public synchronized int commit() {
        if (db == null)
            return 0;
        ContentValues values = new ContentValues();
        values.put("committed", 1);
        try {
            return db.update("events", values, "committed = ?", new String[] { "0" });
        } catch (RuntimeException e) {
            Log.e(TAG, "commit: " + e);
            return 0;
        }
    }

    /**
     * Sends the committed events to the server (PostApi.uploadStatistics, synchronous, so call it
     * off the UI thread) in batches, and deletes each batch the server accepts. Stops at the first
     * failure; the rest stays for a later upload.
     * @return the number of events uploaded
     */
    public int upload() {
        int uploaded = 0;
        while (true) {
            JSONArray events = new JSONArray();
            long lastId = -1;
            Callback cb;
            synchronized (this) {
                if (db == null)
                    return uploaded;
                cb = callback;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT id, name, value, time FROM events WHERE committed = ? ORDER BY id LIMIT ?",
                            new String[] { "1", String.valueOf(UPLOAD_BATCH) });
                    while (cursor.moveToNext()) {
                        JSONObject event = new JSONObject();
                        event.put("name", cursor.getString(1));
                        event.put("value", cursor.isNull(2) ? null : cursor.getString(2));
                        event.put("time", cursor.getLong(3));
                        events.add(event);
                        lastId = cursor.getLong(0);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "upload: " + e);
                    return uploaded;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            if (events.isEmpty())
                return uploaded;

            // The request runs without the lock, so recording is not held up by the network.
            boolean success = false;
            try {
                PostApi.Response res = PostApi.uploadStatistics(events.toJSONString());
                success = res != null && PostApi.isSuccessCode(res.code);
            } catch (Exception e) {
                Log.e(TAG, "upload: " + e);
            }
            if (success) {
                synchronized (this) {
                    if (db == null)
                        return uploaded;
                    db.delete("events", "committed = ? AND id <= ?", new String[] { "1", String.valueOf(lastId) });
                }
                uploaded += events.size();
            }
            if (cb != null)
                cb.onUpload(events.size(), success);
            if (!success || events.size() < UPLOAD_BATCH)
                return uploaded;
        }
    }
}
