/*
 * Sets up the shared world that every test class in this package runs in. That world is the
 * application and its user_preferences store, a reset of static fields the app keeps between runs,
 * granted permissions, and a media player stub. Helpers arm an alarm, find and fire its scheduled
 * stages, and read notifications, started activities and the JSON log. Callers must arm before
 * using stage or fire, because stage looks alarms up by the host of each pending intent's data
 * URI.
 */
package com.prinevia.toy.AutoWakeUpCall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app as one process would hold it: a fresh start for each test, with the statics that the
 * receivers and Tool keep from an earlier one cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String NAME = "Alice";
    static final String NUM = "090-1234";

    Application app;
    SharedPreferences prefs;
    /**
     * Absolute time of the alarm last saved by arm, in epoch milliseconds.
     */
    long alarmTime;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // The receivers and Tool keep a context, vibrator, sound and phone listener in static
        // fields that would otherwise carry over between tests. Private ones are cleared by
        // reflection.
        setStatic(AlarmReceiver.class, "mContext", null);
        setStatic(PhoneStateReceiver.class, "mContext", null);
        setStatic(Tool.class, "vib", null);
        Tool.alarmSound = null;
        // Tests start as the free edition, and paid-edition tests set this to false themselves.
        AppIndependent.isFreeApp = true;
        PhoneStateReceiver.telephony = null;
        PhoneStateReceiver.phoneListener = null;
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        // Every media source reports a 1000 ms duration with no preparation delay, so the alarm
        // sound can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Writes a static field by name, even a private one, passing a null owner because the field is
     * static.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Saves the person and an alarm this far ahead, switched on, and schedules it as Start does. */
    void arm(long aheadMillis) {
        alarmTime = System.currentTimeMillis() + aheadMillis;
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmTime);
        // Hour and minute are taken from alarmTime in the default time zone, so they agree with
        // the stored milliseconds.
        prefs.edit().putString("name", NAME).putString("num", NUM)
                .putInt("alarm_hour", at.get(Calendar.HOUR_OF_DAY)).putInt("alarm_min", at.get(Calendar.MINUTE))
                .putLong("alarm_time_in_millis", alarmTime).putBoolean("alarm_enable_flag", true).commit();
        // Scheduling reads the preferences just committed, so the synchronous commit must come
        // first.
        Tool.setAlarms(app);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled broadcast of a stage ("1801" ... "1", "remainder"), or null. */
    ShadowAlarmManager.ScheduledAlarm stage(String name) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The first scheduled alarm whose saved intent has this data host is returned.
            if (shadowOf(alarm.operation).getSavedIntent().getData().getHost().equals(name)) {
                return alarm;
            }
        }
        return null;
    }

    void fire(String name) {
        // fireAlarm sends the stage's pending intent, and idle then runs the receiver it reaches.
        alarms().fireAlarm(stage(name));
        idle();
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextStarted() {
        // Removes and returns one started activity intent, or returns null when none is waiting,
        // so each call consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    Notification notification(int id) {
        // Returns null when no notification with that id is currently posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    JSONArray log() throws JSONException {
        // The log is kept as a JSON array string in preferences, and a missing key reads as empty.
        return new JSONArray(prefs.getString("log", "[]"));
    }

    /** The host's contacts or call log: rows by path, handed out as a new cursor for each query. */
    public static class HostProvider extends ContentProvider {
        /**
         * Both maps are keyed by URI path. A path keeps the last column names given for it, while
         * its rows accumulate.
         */
        private final Map<String, String[]> columns = new HashMap<>();
        private final Map<String, List<Object[]>> rows = new HashMap<>();

        HostProvider row(String path, String[] names, Object... values) {
            columns.put(path, names);
            rows.computeIfAbsent(path, p -> new ArrayList<>()).add(values);
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An unknown path yields an empty cursor with no columns. Projection, selection,
            // arguments and order are ignored, so every row of the path comes back.
            MatrixCursor cursor = new MatrixCursor(columns.getOrDefault(uri.getPath(), new String[0]));
            for (Object[] values : rows.getOrDefault(uri.getPath(), new ArrayList<>())) {
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so queries can reach it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
