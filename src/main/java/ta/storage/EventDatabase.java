/*
 * Keeps analytics events in one SQLite table and carries out the storage steps the upload
 * scheduler needs. Batches are addressed by an upper _id together with a created_at cutoff, so a
 * range that one query returned can later be flagged as uploading or deleted as a unit. Every
 * operation gets the database through the one shared helper and so reopens it if it was closed.
 * After an SQLite error the helper is closed. For any error other than a full disk, the database
 * file is also deleted, so the next open rebuilds an empty table.
 */
package ta.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.transsion.mi.sdk.ta.analytics.bean.TAnalyticsData;
import com.transsion.mi.sdk.ta.analytics.bean.TaDatabaseBean;
import com.transsion.mi.sdk.ta.analytics.bean.TaEventBean;
import com.transsion.mi.sdk.ta.core.utils.L;

import java.io.File;
import java.util.ArrayList;

public class EventDatabase {
    private static final String EVENT_NAME = "event_name";
    private static final String EVENT_MESSAGE = "event_message";
    private static final String UPLOADING = "uploading";
    private static final String CREATED_AT = "created_at";
    private static final String EVENTS_TABLE = "events";
    /**
     * AUTOINCREMENT makes ids rise with insertion order and never be reused, which is what lets a
     * batch be named as all ids up to N; uploading holds 0 or 1.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + EVENTS_TABLE + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENT_NAME + " TEXT NOT NULL, " + EVENT_MESSAGE + " TEXT NOT NULL, " + UPLOADING + " INTEGER NOT NULL, " + CREATED_AT + " INTEGER NOT NULL)";
    public static final String DROP_TABLE_SQL = "DROP TABLE " + EVENTS_TABLE;

    /**
     * Shared with the idle hook, which closes it whenever the worker goes idle; each method here
     * reopens it through getWritableDatabase, so a close between calls only costs a reopen.
     */
    public final EventDatabase.DatabaseHelper databaseHelper;

    public EventDatabase(Context context, String databaseName) {
        this.databaseHelper = new DatabaseHelper(context, databaseName);
    }

    /**
     * Returns the table's total row count after the insert, or -1 if an error stopped it before
     * the count. It returns -2 whenever the file is over the size limit, even though the new row
     * is then already inserted. Example: a file of 10,485,761 bytes, one past 10 MB, yields -2.
     */
    public int insertEvent(TableName table, TAnalyticsData analyticsData) {
        L.d("addEvent" + analyticsData.toString());
        String tableName = table.tableName;

        int insertCount = -1;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            String eventName = analyticsData.getEventName();
            String message = analyticsData.getEventContent();
            String sql = "SELECT * FROM " + tableName + " WHERE " + UPLOADING + "=" + 0;
            cursor = db.rawQuery(sql, null);

            ContentValues cv = new ContentValues();
            cv.put(EVENT_NAME, eventName);
            cv.put(EVENT_MESSAGE, message);
            // New rows start as not uploading; created_at in milliseconds is the value later batch
            // cutoffs compare against.
            cv.put(UPLOADING, 0); // init false
            cv.put(CREATED_AT, System.currentTimeMillis());
            db.insert(tableName, null, cv);

            if (cursor != null) {
                cursor.close();
            }
            // get current table count
            String totalCountSql = "SELECT COUNT(*) FROM " + tableName;
            cursor = db.rawQuery(totalCountSql, null);
            if (cursor != null && cursor.moveToNext()) {
                insertCount = cursor.getInt(0);
                L.d("database count is " + insertCount);
            }
        } catch (SQLiteException e) {
            if (cursor != null) {
                cursor.close();
            }
            // When handleDbError deletes the file, the finally check finds no file, counts 0
            // bytes, and the result stays -1 rather than -2.
            handleDbError(e);
        } catch (Exception e) {
            // other errors are ignored, the count stays -1
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs after every outcome, so an oversized file turns both a real count and -1 into
            // -2.
            if (!databaseHelper.hasEnoughSpace()) {
                Log.e(DatabaseHelper.TAG, "There is not enough space left");
                insertCount = -2;
            }
        }
        return insertCount;
    }

    /**
     * Deletes rows with _id at most lastDbId and created_at at most lastCreateTime, the range an
     * earlier queryEvents batch covered, and returns how many went; an SQLite error is handled,
     * then rethrown to the caller.
     */
    public int deleteEventsInRange(TableName table, long lastDbId, long lastCreateTime) {
        String tableName = table.tableName;
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            return db.delete(tableName, "_id<=" + lastDbId + " AND " + CREATED_AT + "<=" + lastCreateTime, null);
        } catch (SQLiteException e) {
            handleDbError(e);
            throw e;
        }
    }

    /**
     * Sets uploading to 1 or 0 on the same _id and created_at range that deleteEventsInRange uses;
     * an SQLite error is handled, then rethrown.
     */
    public boolean markUploading(TableName table, long lastDbId, long lastCreateTime, boolean uploading
    ) {
        String tableName = table.tableName;
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(UPLOADING, uploading ? 1 : 0);
            db.update(tableName, cv, "_id<=" + lastDbId + " AND " + CREATED_AT + "<=" + lastCreateTime, null
            );
            return false;
        } catch (SQLiteException e) {
            handleDbError(e);
            throw e;
        }
    }

    /**
     * Reads the lowest limit ids in ascending order, keeps the last one read, then deletes every
     * row up to it. Example: with ids 7 to 500 and limit 100 it deletes ids 7 through 106. On an
     * empty table lastDbId stays 0 and nothing is deleted, since autoincrement ids start at 1.
     */
    public int deleteOldestEvents(TableName table, int limit) {
        long lastDbId = 0;

        String tableName = table.tableName;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            String sql = "SELECT _id FROM " + tableName + " ORDER BY _id" + " LIMIT " + limit;
            cursor = db.rawQuery(sql, null);
            while (cursor != null && cursor.moveToNext()) {
                lastDbId = cursor.getLong(0);
            }
            if (cursor != null) cursor.close();
            return db.delete(tableName, "_id" + "<=" + lastDbId, null);
        } catch (SQLiteException e) {
            if (cursor != null) cursor.close();
            handleDbError(e);
            throw e;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reads up to queryCount rows with _id above lastDbId and created_at at or before
     * lastCreateTime, lowest id first, whatever their uploading flag. The bean echoes the given
     * lastCreateTime and sets lastDbId to the _id of the last row read, or -1 when none was, so
     * passing both back bounds exactly this batch. Example: lastDbId 0, queryCount 100 and ids 3
     * to 250 give ids 3 to 102, lastDbId 102, count 100.
     */
    public TaDatabaseBean queryEvents(TableName table, long lastDbId, long lastCreateTime, int queryCount) {
        Cursor cursor = null;
        String tableName = table.tableName;
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            String sql = "SELECT * FROM " + tableName + " WHERE " + "_id>" + lastDbId + " AND " + CREATED_AT + "<=" + lastCreateTime + " ORDER BY _id LIMIT " + queryCount;
            cursor = db.rawQuery(sql, null);

            int count = 0;
            long endId = -1;
            final int nameColumnIndex = cursor.getColumnIndex(EVENT_NAME);
            final int messageColumnIndex = cursor.getColumnIndex(EVENT_MESSAGE);
            final int rowIdIndex = cursor.getColumnIndex("_id");
            TaDatabaseBean taDatabaseBean = new TaDatabaseBean();
            ArrayList<TaEventBean> eventList = new ArrayList<>();
            while (cursor.moveToNext()) {
                try {
                    TaEventBean taEventBean = new TaEventBean();
                    taEventBean.eventName = cursor.getString(nameColumnIndex);
                    taEventBean.eventContent = cursor.getString(messageColumnIndex);
                    eventList.add(taEventBean);
                    endId = cursor.getLong(rowIdIndex);
                    count++;
                } catch (Exception e) {
                    // A read error on one row is logged and the loop goes on to the next row.
                    L.e(e);
                }
            }
            cursor.close();

            taDatabaseBean.eventList = eventList;
            taDatabaseBean.lastCreateTime = lastCreateTime;
            taDatabaseBean.lastDbId = endId;
            taDatabaseBean.eventCount = count;
            return taDatabaseBean;
        } catch (SQLiteException e) {
            if (cursor != null) cursor.close();
            handleDbError(e);
            throw e;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * A full disk only closes the helper, so the stored rows survive. Any other SQLite error also
     * deletes the file, and the next getWritableDatabase creates a new one and runs onCreate,
     * losing every stored event.
     */
    public final void handleDbError(SQLiteException e) {
        if ((e instanceof SQLiteFullException)) {
            this.databaseHelper.close();
        } else {
            // the database may be corrupt, drop the file
            this.databaseHelper.close();
            this.databaseHelper.databaseFile.delete();
        }
    }

    /**
     * Maps each table constant to its SQL name; EVENTS is the only one.
     */
    public enum TableName {
        EVENTS(EVENTS_TABLE);

        public final String tableName;

        TableName(String tableName) {
            this.tableName = tableName;
        }
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        private final static String TAG = "DbHelper";
        private final static int DATABASE_VERSION = 1;
        private final static long ONE_KB = 1024L;
        private final static long ONE_MB = ONE_KB * ONE_KB;
        // Max allowed database file size (10MB)
        private final static long MAX_DATABASE_SIZE = 10 * ONE_MB;
        /**
         * Same path the helper opens under the app's database directory; used for the size check
         * and for deleting the file after errors.
         */
        public final File databaseFile;

        public DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
            this.databaseFile = context.getDatabasePath(name);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }

        /**
         * Opening a file written with a higher version drops and recreates the table, discarding
         * all stored events.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DROP_TABLE_SQL);
            db.execSQL(CREATE_TABLE_SQL);
        }

        /**
         * Checks whether the database file is within the size limit
         */
        public boolean hasEnoughSpace() {
            long databaseSize = 0;
            // Get database file length in bytes
            if (databaseFile.exists()) {
                databaseSize = databaseFile.length();
            }
            // A missing file counts as 0 bytes. The limit is 10 × 1,048,576 = 10,485,760 bytes,
            // and a file of exactly that size still passes.
            return databaseSize <= MAX_DATABASE_SIZE;
        }
    }
}
