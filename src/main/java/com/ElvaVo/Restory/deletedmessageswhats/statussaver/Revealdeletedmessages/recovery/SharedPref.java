/*
 * Wraps the app's default preferences, the same store PreferenceManager returns to any other
 * caller, so a test reading that store directly sees what the services put here.
 */
package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences: the listed counts that the backup services store and the switches they
 * read.
 */
public class SharedPref {
    /**
     * Each key's string equals its constant's name; the five FOLDERSIZE keys hold longs, and
     * GALLERYDUPLICATION and HIDEDATA are read as booleans.
     */
    public static final String IMAGEFOLDERSIZE = "IMAGEFOLDERSIZE";
    public static final String VIDEOFOLDERSIZE = "VIDEOFOLDERSIZE";
    public static final String AUDIOFOLDERSIZE = "AUDIOFOLDERSIZE";
    public static final String DOCFOLDERSIZE = "DOCFOLDERSIZE";
    public static final String STATUSFOLDERSIZE = "STATUSFOLDERSIZE";
    public static final String GALLERYDUPLICATION = "GALLERYDUPLICATION";
    public static final String HIDEDATA = "HIDEDATA";

    private final SharedPreferences preferences;

    public SharedPref(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * apply changes the in-memory store at once and writes to disk later, so a read right after
     * this call already sees the new value.
     */
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
