package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Models.BackupFileModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database of the files that the backup services have handled, shared by all of them.
 * The services' passes run on their own threads, so its calls take turns.
 */
public enum Repository {
    INSTANCE;

    private static final String TABLE = "backup_files";

    private SQLiteOpenHelper helper;

    /**
     * Opens the database for the given context. A close by another service only closes the
     * connection: the next call reopens it.
     */
    public synchronized void init(Context context) {
        close();
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "backup.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT NOT NULL, path TEXT NOT NULL, uploaded INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Returns the stored records whose name and path both match. */
    public synchronized List<BackupFileModel> findFile(String name, String path) {
        List<BackupFileModel> found = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"name", "path", "uploaded"}, "name = ? AND path = ?",
                new String[]{name, path}, null, null, null)) {
            while (cursor.moveToNext()) {
                BackupFileModel model = new BackupFileModel();
                model.setName(cursor.getString(0));
                model.setPath(cursor.getString(1));
                model.setUploaded(cursor.getInt(2) != 0);
                found.add(model);
            }
        }
        return found;
    }

    public synchronized void saveTrackUploadedFile(BackupFileModel model) {
        ContentValues values = new ContentValues();
        values.put("name", model.getName());
        values.put("path", model.getPath());
        values.put("uploaded", model.isUploaded() ? 1 : 0);
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized void close() {
        if (helper != null) {
            helper.close();
        }
    }
}
