package com.prinevia.toy.AutoWakeUpCall;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Includes the user preferences, which hold the alarm time and target contact, in Android backup
 * and restore.
 */
public class MyPrefsBackupAgent extends BackupAgentHelper {
    // An arbitrary string used within the BackupAgentHelper implementation to
    // identify the SharedPreference backup data.
    static final String PREFS_BACKUP_KEY = "prefs";

    private static final String TAG = "AutoWackUpCall";
    private static final boolean DEBUG = false;

    /**
     * Must match the preference file name used in LogAdapter, or a different file would be backed
     * up.
     */
    static final String PREFS = "user_preferences";

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
