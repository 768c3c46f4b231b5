/*
 * Stores failed photo uploads in one SQLite table of auto-numbered rows, each holding a file path
 * and a news id. Callers add a row with addNewImage, test for rows with getIfExistPendingImages,
 * read the queue with getPendingImagesToSend and remove each row with deleteImage once it is sent.
 * Every method opens the database itself and closes it before returning, so no connection is held
 * between calls.
 */
package com.quarato.api.local_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quarato.api.local_db.models.MobPendingImages;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of mobilization photos whose upload failed, kept across restarts. mob_id is the id of the
 * news item the photo is uploaded to.
 */
public class DBHandler extends SQLiteOpenHelper {

    private static final String DB_NAME = "quarato_db";
    /**
     * onUpgrade drops the table, so raising this number discards every queued photo.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "pending_images";
    private static final String ID_COL = "id";
    private static final String ROUTE_COL = "route";
    private static final String MOB_ID_COL = "mob_id";

    public DBHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses them, which lets ordering by id stand
        // for insertion order.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ROUTE_COL + " TEXT NOT NULL, "
                + MOB_ID_COL + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Queues the photo at route for the news item newsId.
     */
    public void addNewImage(String route, int newsId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ROUTE_COL, route);
        values.put(MOB_ID_COL, newsId);
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public boolean getIfExistPendingImages() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts the rows without reading them; an empty table gives false.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        db.close();
        return count > 0;
    }

    /**
     * All queued photos, oldest first. The list is a new ArrayList the caller may change.
     */
    public List<MobPendingImages> getPendingImagesToSend() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{ID_COL, ROUTE_COL, MOB_ID_COL},
                null, null, null, null, ID_COL + " ASC");
        List<MobPendingImages> images = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The column indexes 0, 1 and 2 follow the projection order id, route, mob_id.
            images.add(new MobPendingImages(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
        }
        cursor.close();
        db.close();
        return images;
    }

    public void deleteImage(MobPendingImages image) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by row id only; an image whose row is already gone deletes nothing.
        db.delete(TABLE_NAME, ID_COL + " = ?", new String[]{String.valueOf(image.getId())});
        db.close();
    }
}
