/*
 * Stores developer payload strings in a one-table SQLite database, one row per payload, with each
 * row numbered by an id that only grows. Each public method opens the database through the shared
 * helper, runs one query, insert or delete, and closes the helper in a finally block. No
 * connection stays open between calls, and callers need no open or close order.
 */
package jp.melvoza.game.android.purchase.payload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The developer payloads (the purchase server's security keys) that purchases have been started
 * with, kept in SQLite so that one key starts one purchase only.
 */
public class PayloadDao {

    private static final String DB_NAME = "ahg_purchase_payload.db";
    private static final String TABLE = "payload";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PAYLOAD = "payload";

    private final SQLiteOpenHelper helper;

    public PayloadDao(Context appContext) {
        // Schema version is 1, and onCreate runs only when the database file does not exist yet.
        helper = new SQLiteOpenHelper(appContext, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE constraint makes a second insert of the same payload fail instead of
                // adding a duplicate row.
                db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_PAYLOAD + " TEXT NOT NULL UNIQUE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** @return id → payload, in the order they were saved */
    public Map<Long, String> selectAll() {
        Map<Long, String> map = new LinkedHashMap<Long, String>();
        // Rows are ordered by the AUTOINCREMENT id, so the LinkedHashMap iterates in the order the
        // payloads were inserted.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{COLUMN_ID, COLUMN_PAYLOAD},
                null, null, null, null, COLUMN_ID)) {
            while (c.moveToNext()) {
                map.put(c.getLong(0), c.getString(1));
            }
        } finally {
            // Try-with-resources closes the cursor before this finally block closes the helper.
            helper.close();
        }
        return map;
    }

    public boolean isExistPayload(String payload) {
        try (Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{COLUMN_ID},
                COLUMN_PAYLOAD + " = ?", new String[]{payload}, null, null, null)) {
            // Returns true when at least one row matches. The payload is bound as a selection
            // argument, so it is never spliced into the SQL.
            return c.moveToFirst();
        } finally {
            helper.close();
        }
    }

    /** @return the row id of the saved payload */
    public long insertPayload(String payload) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PAYLOAD, payload);
        try {
            // insertOrThrow throws on a duplicate payload, and the helper is still closed by the
            // finally block.
            return helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
        } finally {
            helper.close();
        }
    }

    public void deleteAll() {
        try {
            // A null where-clause deletes every row. AUTOINCREMENT does not reuse ids, so rows
            // inserted later get higher ids than any deleted row.
            helper.getWritableDatabase().delete(TABLE, null, null);
        } finally {
            helper.close();
        }
    }
}
