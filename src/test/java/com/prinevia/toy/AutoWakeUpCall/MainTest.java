/*
 * Exercises the Main screen from launch onward. This covers loading and saving the person and
 * alarm time, the contact picker, Start and Stop with their stages, notification and countdown,
 * the test run, and the settings menu. It also covers repeat days in the free and paid editions,
 * screen pinning, and moving old default preferences. Most tests save preferences first and launch
 * afterwards, because Main reads them during setup. started() is the usual path to an armed alarm:
 * it clicks Start after saving a time 50 minutes ahead. Dialog buttons go through click, which
 * idles the main looper so posted work runs.
 */
package com.prinevia.toy.AutoWakeUpCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTest {

    private ActivityController<Main> launched() {
        // Main is built from the package's launcher intent, which is checked to target Main.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Main.class, launch).setup();
    }

    private Main launch() {
        return launched().get();
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Saves an alarm time this many minutes ahead, not yet started. */
    private void alarmAhead(int minutes) {
        // Only the hour and minute of now plus the given minutes are saved, with no enable flag
        // and no milliseconds.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        prefs.edit().putString("name", NAME).putString("num", NUM)
                .putInt("alarm_hour", at.get(Calendar.HOUR_OF_DAY)).putInt("alarm_min", at.get(Calendar.MINUTE)).commit();
    }

    private Main started() {
        alarmAhead(50);
        Main main = launch();
        main.findViewById(R.id.start_button).performClick();
        return main;
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling afterwards runs whatever the button's handler posted to the main looper.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void startShowsSavedNameNumberAndAlarmTime() {
        prefs.edit().putString("name", NAME).putString("num", NUM)
                .putInt("alarm_hour", 6).putInt("alarm_min", 5).commit();

        Main main = launch();

        assertEquals(NAME, text(main, R.id.edit_name));
        assertEquals(NUM, text(main, R.id.edit_tel));
        // Hour 6 and minute 5 show zero-padded as 06:05.
        assertEquals("06:05", text(main, R.id.alarm_timer));
        // On first launch a dialog is shown, and its shown-once key is saved.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(prefs.contains("first_show_android_10_dialog"));
    }

    @Test
    public void settingTheAlarmTimeShowsAndSavesItAndReschedulesWhenOn() {
        Main main = launch();
        main.findViewById(R.id.alarm_layout).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        click(picker, DialogInterface.BUTTON_POSITIVE);

        assertEquals("06:30", text(main, R.id.alarm_timer));
        assertEquals(6, prefs.getInt("alarm_hour", -1));
        assertEquals(Tool.alarmTimeInMillis(6, 30), prefs.getLong("alarm_time_in_millis", -1));
        // While the alarm is off, the picked time is saved and a toast asks for Start, with
        // nothing scheduled yet.
        assertEquals("Tap Start to set the alarm.", ShadowToast.getTextOfLatestToast());
        assertNull(stage("1"));

        // After Start, picking a new time reschedules stage "1" at once.
        main.findViewById(R.id.start_button).performClick();
        main.findViewById(R.id.alarm_layout).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(5, 45);
        click(picker, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Tool.alarmTimeInMillis(5, 45), stage("1").getTriggerAtMs());
    }

    @Test
    public void pickedContactFillsAndSavesNameAndFirstNumber() {
        // The picked URI path /contacts/7 gives the name row. Both phone rows sit under
        // /data/phones whatever the query selects, and Main takes the first one.
        Robolectric.setupContentProvider(HostProvider.class, ContactsContract.AUTHORITY)
                .row("/contacts/7", new String[] {"_id", "display_name"}, "7", "Bob")
                .row("/data/phones", new String[] {"data1"}, "080-5555")
                .row("/data/phones", new String[] {"data1"}, "080-6666");
        ActivityController<Main> screen = launched();
        Main main = screen.get();
        main.findViewById(R.id.button_contact).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

        shadowOf(main).receiveResult(picker.intent, Main.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));

        assertEquals("Bob", text(main, R.id.edit_name));
        assertEquals("080-5555", text(main, R.id.edit_tel));
        assertEquals("080-5555", prefs.getString("num", ""));

        ((EditText) main.findViewById(R.id.edit_name)).setText("Carol");
        // The edited name reaches preferences once Main pauses.
        screen.pause();
        assertEquals("Carol", prefs.getString("name", ""));
    }

    @Test
    public void contactsWithoutPermissionToastAndAsk() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        Main main = launch();
        main.findViewById(R.id.button_contact).performClick();

        // With permission denied, a toast appears and the permission is requested. There is then
        // exactly one start for result, with request code 100, so no second start follows.
        assertEquals("Permission needed. Allow it and tap again.", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void startSchedulesEveryStageNotifiesAndCountsDown() {
        Main main = started();

        for (String stage : new String[] {"1801", "301", "181", "61", "31", "11", "1", "remainder"}) {
            assertNotNull(stage, stage(stage));
        }
        assertEquals("Alarm active", title(notification(1)));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's channel must be registered with the NotificationManager.
        assertNotNull(notifications.getNotificationChannel(notification(1).getChannelId()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The alarm was saved as hour and minute only, dropping seconds, so after one second the
        // remaining minutes read 40 to 50.
        assertTrue(text(main, R.id.countdown_timer).matches("00:(4\\d|50):\\d\\d"));
        assertEquals("Restart", text(main, R.id.start_button));
        assertEquals("Stop", text(main, R.id.stop_button));
    }

    @Test
    public void startWithoutCallPermissionSchedulesNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        alarmAhead(50);
        launch().findViewById(R.id.start_button).performClick();

        // Without CALL_PHONE, Start schedules nothing and leaves the alarm off.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(prefs.getBoolean("alarm_enable_flag", false));
    }

    @Test
    public void stopLogsCancelsStagesKeepsReminderThenCloses() throws Exception {
        Main main = started();
        main.findViewById(R.id.stop_button).performClick();

        // Stop logs flag 20, cancels the stages but keeps the reminder, shows the log row, and
        // leaves Main open.
        assertEquals(20, log().getJSONObject(0).getInt("flag"));
        assertNull(stage("1801"));
        assertNull(stage("1"));
        assertNotNull(stage("remainder"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.log_layout).getVisibility());
        assertEquals("Stopped", text(main, R.id.show_log));
        assertFalse(main.isFinishing());

        // A second click on the same button, now in its closed state, finishes Main.
        main.findViewById(R.id.stop_button).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void testRunSetsAnAlarmHalfAMinuteAheadAndOpensTheAlarmScreen() {
        alarmAhead(50);
        // The configured time is kept so the end of the test can check that Start restores it
        // after the test run.
        long configured = Tool.alarmTimeInMillis(prefs.getInt("alarm_hour", -1), prefs.getInt("alarm_min", -1));
        Main main = launch();
        main.findViewById(R.id.test_layout).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Test cancelled.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        main.findViewById(R.id.test_layout).performClick();
        // before is taken just ahead of confirming, so the gap is measured from the click.
        long before = System.currentTimeMillis();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        long ahead = prefs.getLong("alarm_time_in_millis", -1) - before;
        // The test alarm must land between 31.9 and 33 seconds ahead.
        assertTrue(ahead >= 31_900 && ahead < 33_000);
        assertNotNull(stage("11"));
        Intent screen = nextStarted();
        assertEquals(AlarmDialog.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("test", false));

        main.findViewById(R.id.start_button).performClick();
        assertEquals(configured, stage("1").getTriggerAtMs());
    }

    @Test
    public void settingsMenuSavesChoicesAndOpensItsScreens() {
        Main main = launch();
        shadowOf(main).clickMenuItem(R.id.calling_time_01);
        shadowOf(main).clickMenuItem(R.id.alarm_length_03);
        shadowOf(main).clickMenuItem(R.id.alarm_vol_04);
        // The -2 defaults tell an unsaved key apart from any saved value.
        assertEquals(Main.CALLING_TIME_01, prefs.getInt("calling_time", -2));
        assertEquals(Main.ALARM_LENGTH_03, prefs.getInt("alarm_length", -2));
        assertEquals(Main.ALARM_VOL_04, prefs.getInt("vol_per", -2));

        // The parent menu items only show a toast explaining their group.
        shadowOf(main).clickMenuItem(R.id.calling_time);
        assertEquals("The call may not be ended by itself on this phone.", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.alarm_length);
        assertEquals("Choose how long the alarm rings.", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.alarm_vol);
        assertEquals("Choose the alarm volume.", ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.if_not_call);
        assertEquals("If no call is made", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.term_of_use);
        assertEquals(TermOfUseActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void repeatInTheFreeEditionClearsTheDaysAndOffersThePaidOne() {
        // The free edition clears saved repeat days as soon as the menu item opens, then offers
        // the paid edition, whose positive button starts an ACTION_VIEW.
        prefs.edit().putBoolean("repeat_flag", true).putBoolean("repeat_02", true).commit();
        Main main = launch();
        shadowOf(main).clickMenuItem(R.id.alarm_repeat);

        assertFalse(prefs.getBoolean("repeat_flag", true));
        assertFalse(prefs.getBoolean("repeat_02", true));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.label_free_app), shadowOf(offer).getMessage().toString());
        click(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void repeatInThePaidEditionSavesAndLabelsTheChosenDays() {
        AppIndependent.isFreeApp = false;
        Main main = launch();
        shadowOf(main).clickMenuItem(R.id.alarm_repeat);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        // List item 1 saves repeat_02 and item 5 saves repeat_06, labelled Mon/Fri, so item i maps
        // to repeat_0 followed by i + 1.
        shadowOf(days).clickOnItem(1);
        shadowOf(days).clickOnItem(5);
        click(days, DialogInterface.BUTTON_POSITIVE);

        assertTrue(prefs.getBoolean("repeat_flag", false));
        assertTrue(prefs.getBoolean("repeat_02", false));
        assertTrue(prefs.getBoolean("repeat_06", false));
        assertFalse(prefs.getBoolean("repeat_01", true));
        assertEquals("Mon/Fri", text(main, R.id.alarm_timer_label));
    }

    /** Turns the switch on; the phone pins the app, which is no device owner's. */
    private void pin(Main main) {
        main.findViewById(R.id.pinSwitch).performClick();
        // The shadow only records startLockTask, so the pinned state is set by hand for Main to
        // see the app as pinned.
        assertTrue(shadowOf(main).isLockTask());
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
    }

    @Test
    public void pinSwitchPinsAndTheAlarmUnpinsTenSecondsBefore() {
        Main main = started();
        pin(main);
        main.findViewById(R.id.pinSwitch).performClick();
        assertFalse(shadowOf(main).isLockTask());

        pin(main);
        // untilUnpin is the alarm time minus now minus 10,000 ms. Idling one second less keeps the
        // pin, and two more seconds cross the point where Main unpins.
        long untilUnpin = prefs.getLong("alarm_time_in_millis", 0) - System.currentTimeMillis() - 10_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(untilUnpin - 1000));
        assertTrue(shadowOf(main).isLockTask());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(main).isLockTask());
    }

    @Test
    public void oldDefaultPreferencesMoveOnceIntoUserPreferences() {
        // Values in the default preferences are copied into user_preferences on launch and the
        // default store is emptied. db_convert is then set false, so the move happens once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("name", "Dave").putInt("alarm_hour", 5).commit();

        Main main = launch();

        assertEquals("Dave", text(main, R.id.edit_name));
        assertEquals(5, prefs.getInt("alarm_hour", -1));
        assertFalse(prefs.getBoolean("db_convert", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
    }

    @Test
    public void savedAlarmTimeAlreadyPastIsTurnedOffOnResume() {
        // An enabled alarm one second in the past is switched off when Main resumes, and the
        // buttons then read Start and Close.
        prefs.edit().putBoolean("alarm_enable_flag", true).putLong("alarm_time_in_millis", System.currentTimeMillis() - 1000).commit();

        Main main = launch();

        assertFalse(prefs.getBoolean("alarm_enable_flag", true));
        assertEquals("Start", text(main, R.id.start_button));
        assertEquals("Close", text(main, R.id.stop_button));
    }
}
