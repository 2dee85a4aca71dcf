/*
 * Drives the alarm from end to end under Robolectric: the scheduled stages, phone-state
 * broadcasts, the alarm screen, the boot receiver and Tool's time rules. Effects are checked
 * through shared preferences, the saved JSON log, posted notifications, started activities and
 * scheduled alarms. Each test first calls arm, which saves a person and an alarm a set number of
 * milliseconds ahead and schedules its stages. It then fires a stage or sends a broadcast and
 * idles the main looper, so the receivers run before anything is asserted. Calls are simulated by
 * setting the shadow TelephonyManager's call state and, where the call log matters, by
 * HostProvider rows under the call log authority.
 */
package com.prinevia.toy.AutoWakeUpCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

public class AlarmFlowTest extends AppTest {

    /**
     * The column order must match the values that callLogHolds passes for each row: type, number,
     * then date.
     */
    private static final String[] CALL_COLUMNS = {CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.DATE};

    private void callLogHolds(int type, String number) {
        // Sets up a HostProvider under the call log authority holding one call of the given type
        // and number, dated now.
        Robolectric.setupContentProvider(HostProvider.class, CallLog.AUTHORITY)
                .row("/calls", CALL_COLUMNS, type, number, System.currentTimeMillis());
    }

    /** The phone's state changes and the system broadcasts it. */
    private TelephonyManager phoneState(int state, String number) {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's setCallState also reaches listeners registered with the manager, which is
        // why later steps can change the state again with no broadcast.
        shadowOf(phone).setCallState(state, number);
        // The broadcast carries no state or number extras, so only the shadowed call state
        // describes the call.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Runs the receiver's work on the main looper before the caller asserts anything.
        idle();
        // Returned so that callers can move the call to another state, such as idle, through the
        // same shadow.
        return phone;
    }

    @Test
    public void stageRingsOpensAlarmScreenPostsActiveAndPlaysSound() {
        // Stage "31" is fired directly, and the alarm screen, notification id 1 and the playing
        // sound all come from that one broadcast.
        arm(50_000);
        fire("31");

        assertEquals(AlarmDialog.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Alarm active", title(notification(1)));
        assertTrue(Tool.alarmSound.isPlaying());
    }

    @Test
    public void callAtAlarmTimeCallsLogsAndPostsAutoCalled() throws Exception {
        arm(50_000);
        fire("1");

        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + NUM, call.getData().toString());
        // Index 0 of the log is the newest entry, because addLogItem puts each new item first.
        assertEquals(2, log().getJSONObject(0).getInt("flag"));
        Notification autoCalled = notification(20);
        assertEquals("Auto called", title(autoCalled));
        // Tapping the auto-called notification opens Main.
        assertEquals(Main.class.getName(), shadowOf(autoCalled.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The alarm was set, then turned off, and its reminder comes. */
    private void remind() {
        arm(50_000);
        // Turning the flag off after arm leaves the scheduled stages in place, so the reminder
        // stage still exists to be fired.
        prefs.edit().putBoolean("alarm_enable_flag", false).commit();
        fire("remainder");
    }

    @Test
    public void reminderNotifiesWhileAlarmIsOffAndRearmsRepeatingAlarm() {
        remind();
        Notification reminder = notification(10);
        assertEquals("Alarm set now?", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Building Main from the notification's saved intent shows the reminder text in the
        // countdown view and also cancels notification 10.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(reminder.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Alarm set now?", ((TextView) main.findViewById(R.id.countdown_timer)).getText().toString());
        assertNull(notification(10));

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so % 7 + 1 gives the next
        // day. For example, Saturday 7 becomes 1 and Tuesday 3 becomes 4.
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
        // Repeat keys are "repeat_0" followed by that day number, so Wednesday 4 gives
        // "repeat_04".
        prefs.edit().putBoolean("repeat_flag", true).putBoolean("repeat_0" + tomorrow, true).commit();
        // With a repeat day chosen, the reminder switches the alarm back on instead of only
        // notifying.
        remind();

        assertTrue(prefs.getBoolean("alarm_enable_flag", false));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(prefs.getLong("alarm_time_in_millis", -1));
        // The rearmed time lands on tomorrow, at the saved hour.
        assertEquals(tomorrow, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(prefs.getInt("alarm_hour", -1), next.get(Calendar.HOUR_OF_DAY));
        // A fresh set of stages is scheduled for the rearmed time, including "1801".
        assertNotNull(stage("1801"));
    }

    private AlarmDialog alarmScreen() {
        // The screen is built through its full lifecycle after arm, so it reads the just-saved
        // name, number and time.
        arm(100_000);
        return Robolectric.buildActivity(AlarmDialog.class).setup().get();
    }

    @Test
    public void alarmScreenShowsTheAlarmAndCallNowCalls() throws Exception {
        AlarmDialog screen = alarmScreen();
        assertEquals(NAME, ((TextView) screen.findViewById(R.id.show_name)).getText().toString());
        assertEquals(NUM, ((TextView) screen.findViewById(R.id.show_num)).getText().toString());
        assertEquals(Tool.getTime(app, alarmTime), ((TextView) screen.findViewById(R.id.alarm_timer)).getText().toString());
        assertFalse(((TextView) screen.findViewById(R.id.countdown_timer)).getText().toString().isEmpty());

        screen.findViewById(R.id.call_button).performClick();

        assertEquals("tel:" + NUM, nextStarted().getData().toString());
        assertEquals(2, log().getJSONObject(0).getInt("flag"));
        // Calling from the screen turns the alarm off and cancels stage "1", so that stage cannot
        // place a second call.
        assertFalse(prefs.getBoolean("alarm_enable_flag", true));
        assertNull(stage("1"));
    }

    @Test
    public void alarmScreenStopLogsStoppedAndOpensMain() throws Exception {
        AlarmDialog screen = alarmScreen();
        // The latest wake lock is the one the screen took during setup, and Stop must release it.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());
        screen.findViewById(R.id.stop_button).performClick();

        assertFalse(proximity.isHeld());
        // Flag 20 is the entry that LogTest shows as "Stopped".
        assertEquals(20, log().getJSONObject(0).getInt("flag"));
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alarmScreenRowsOpenMainForTheTimeOrThePerson() {
        AlarmDialog screen = alarmScreen();
        screen.findViewById(R.id.alarm_layout).performClick();
        Intent timeRow = nextStarted();
        // CODE 10 makes Main open the time picker when it starts, while CODE 20 puts the cursor
        // into the name field.
        assertEquals(10, timeRow.getIntExtra("CODE", 0));
        Robolectric.buildActivity(Main.class, timeRow).setup();
        assertTrue(ShadowTimePickerDialog.getLatestDialog().isShowing());

        screen = alarmScreen();
        screen.findViewById(R.id.name_num_layout).performClick();
        Intent personRow = nextStarted();
        assertEquals(20, personRow.getIntExtra("CODE", 0));
        Main main = Robolectric.buildActivity(Main.class, personRow).setup().get();
        assertTrue(((TextView) main.findViewById(R.id.edit_name)).isCursorVisible());
    }

    @Test
    public void alarmScreenClosesOnceTheCallIsInTheCallLog() {
        // Only the controller is built here; setup runs after arm, so the screen is created
        // against the armed alarm.
        ActivityController<AlarmDialog> screen = Robolectric.buildActivity(AlarmDialog.class);
        arm(100_000);
        screen.setup();
        assertFalse(screen.get().isFinishing());

        // The call log now holds an incoming call from the chosen number, and pausing then
        // resuming makes the screen check it again.
        callLogHolds(CallLog.Calls.INCOMING_TYPE, NUM);
        screen.pause().resume();

        assertTrue(screen.get().isFinishing());
        assertFalse(prefs.getBoolean("alarm_enable_flag", true));
    }

    @Test
    public void callFromTheChosenNumberIsLoggedStopsTheAlarmAndOpensMain() throws Exception {
        arm(100_000);
        TelephonyManager phone = phoneState(TelephonyManager.CALL_STATE_RINGING, NUM);
        // The log row's number differs from the ringing number, yet the call still counts. The
        // match therefore comes from the phone state, while the logged flag equals the row's type.
        callLogHolds(CallLog.Calls.INCOMING_TYPE, "0901234");
        // Going idle reaches the registered listener straight through the shadow, with no
        // broadcast.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, NUM);

        assertEquals(CallLog.Calls.INCOMING_TYPE, log().getJSONObject(0).getInt("flag"));
        assertFalse(prefs.getBoolean("alarm_enable_flag", true));
        assertNull(stage("1"));
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void autoCallGoingOffHookIsLoggedThenCutAndSettingsPutBack() throws Exception {
        arm(100_000);
        // auto_called marks the current call as placed by the app. With calling_time at 10,000,
        // idling 14 seconds is long enough for the cut to happen.
        prefs.edit().putBoolean("auto_called", true).putInt("calling_time", 10_000).commit();
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, NUM);

        assertEquals(10, log().getJSONObject(0).getInt("flag"));
        // lastlog_ret holds the same value as the flag just logged.
        assertEquals(10, prefs.getInt("lastlog_ret", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last two broadcasts sent are airplane mode switched on, then switched off.
        Intent cut = sent.get(sent.size() - 2);
        Intent back = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, cut.getAction());
        assertTrue(cut.getBooleanExtra("state", false));
        assertFalse(back.getBooleanExtra("state", true));
        assertFalse(prefs.getBoolean("auto_called", true));
    }

    @Test
    public void rebootSchedulesTheEnabledAlarmAgain() {
        // No alarm_time_in_millis is saved here, so the boot receiver has to derive it from the
        // hour and minute.
        prefs.edit().putBoolean("alarm_enable_flag", true).putInt("alarm_hour", 6).putInt("alarm_min", 30).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // The value stored in preferences and the trigger time of stage "1" must both equal
        // Tool.alarmTimeInMillis(6, 30).
        long expected = Tool.alarmTimeInMillis(6, 30);
        assertEquals(expected, prefs.getLong("alarm_time_in_millis", -1));
        assertEquals(expected, stage("1").getTriggerAtMs());
    }

    // The rules under the jobs.

    @Test
    public void callWithoutNumberOnlyToasts() throws Exception {
        arm(50_000);
        // An empty number turns the call stage into a toast only.
        prefs.edit().putString("num", "").commit();
        fire("1");

        assertEquals("No phone number is set.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void callMoreThanHalfAnHourLateOnlyCancels() throws Exception {
        arm(50_000);
        // An alarm 31 minutes in the past is outside the half-hour window. Stage "1" then places
        // no call, logs nothing and leaves stage "11" cancelled.
        prefs.edit().putLong("alarm_time_in_millis", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        fire("1");

        assertNull(nextStarted());
        assertEquals(0, log().length());
        assertNull(stage("11"));
    }

    @Test
    public void callWithoutCallPermissionPlacesNoCall() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        arm(50_000);
        fire("1");

        assertNull(nextStarted());
    }

    @Test
    public void stageAfterTheAlarmWasTurnedOffStopsTheSoundAndOpensNothing() {
        arm(50_000);
        fire("31");
        // Takes the alarm screen started by "31" off the queue, so the later null check sees only
        // what "11" starts.
        nextStarted();
        prefs.edit().putBoolean("alarm_enable_flag", false).commit();

        fire("11");

        assertFalse(Tool.alarmSound.isPlaying());
        assertNull(nextStarted());
    }

    @Test
    public void soundPlaysOnlyWithinTheAlarmLengthAtTheChosenVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is the user's level, which stopAlarmSound must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        arm(100_000);
        // With the default alarm length, stage "61" opens the alarm screen but plays no sound.
        fire("61");
        assertEquals(AlarmDialog.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(Tool.alarmSound.isPlaying());

        prefs.edit().putInt("alarm_length", Main.ALARM_LENGTH_02).putInt("vol_per", Main.ALARM_VOL_01).commit();
        fire("31");
        assertTrue(Tool.alarmSound.isPlaying());
        // The stream is set to 90% of its maximum using integer division. For example, a maximum
        // of 15 gives 15 * 90 / 100 = 13.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 90 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Tool.stopAlarmSound(app);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void countdownTurnsUrgentAsTheAlarmNears() {
        TextView text = new TextView(app);
        arm(100_000);
        new CountDown(text, alarmTime, app);
        // One second of looper time lets CountDown tick at least once and colour the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getColor(R.color.color_alarm_1), text.getCurrentTextColor());

        arm(8_000);
        new CountDown(text, alarmTime, app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An alarm 8 seconds away gives colour 4, and the text then shows under ten seconds left.
        assertEquals(app.getColor(R.color.color_alarm_4), text.getCurrentTextColor());
        assertTrue(text.getText().toString().startsWith("00:00:0"));
    }

    @Test
    public void callsFarFromTheAlarmOrFromOtherNumbersLeaveItRunning() throws Exception {
        arm(3600_000);
        // With the alarm an hour away, ringing from the chosen number registers no phone listener.
        phoneState(TelephonyManager.CALL_STATE_RINGING, NUM);
        assertNull(PhoneStateReceiver.phoneListener);

        arm(100_000);
        // Within range, a call from another number leaves the alarm on, unlogged and still
        // scheduled.
        callLogHolds(CallLog.Calls.INCOMING_TYPE, "0120-000");
        TelephonyManager phone = phoneState(TelephonyManager.CALL_STATE_RINGING, "0120-000");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "0120-000");

        assertEquals(0, log().length());
        assertTrue(prefs.getBoolean("alarm_enable_flag", false));
        assertNotNull(stage("1"));
    }

    @Test
    public void listenerDroppedWhileTheAlarmIsFarStopsHearingCalls() {
        arm(100_000);
        TelephonyManager phone = phoneState(TelephonyManager.CALL_STATE_RINGING, "0120-000");
        // Arming far and broadcasting again drops the listener, and arming near again registers a
        // fresh one.
        arm(3600_000);
        phoneState(TelephonyManager.CALL_STATE_RINGING, "0120-000");
        arm(100_000);
        phoneState(TelephonyManager.CALL_STATE_RINGING, "0120-000");

        int calls = PhoneStateReceiver.callCount;
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0120-000");
        // A rise of exactly one per state change shows that the dropped listener no longer hears
        // calls.
        assertEquals(calls + 1, PhoneStateReceiver.callCount);
    }

    @Test
    public void alarmAndCallCountOnlyWithinHalfAnHourOfTheAlarm() {
        callLogHolds(CallLog.Calls.MISSED_TYPE, NUM);
        // 1,900,000 ms is about 31.7 minutes ahead, outside half an hour, so neither the alarm nor
        // the missed call counts. 1,700,000 ms is about 28.3 minutes, which is inside.
        arm(1900_000);
        assertFalse(Tool.isEnable(app));
        assertEquals(-1, Tool.isThereCall(app));

        arm(1700_000);
        assertTrue(Tool.isEnable(app));
        assertEquals(CallLog.Calls.MISSED_TYPE, Tool.isThereCall(app));
        prefs.edit().putBoolean("alarm_enable_flag", false).commit();
        assertFalse(Tool.isEnable(app));
        // auto_called alone makes isEnable true, even with alarm_enable_flag off.
        prefs.edit().putBoolean("auto_called", true).commit();
        assertTrue(Tool.isEnable(app));
    }

    @Test
    public void repeatDaysMoveTheAlarmToTheNextChosenDay() {
        long base = Tool.alarmTimeInMillis(7, 0);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(base);
        // (d + 2) % 7 + 1 is three days after d. For example, Friday 6 gives 8 % 7 + 1 = 2, which
        // is Monday.
        int chosen = (day.get(Calendar.DAY_OF_WEEK) + 2) % 7 + 1;
        prefs.edit().putBoolean("repeat_flag", true).putBoolean("repeat_0" + chosen, true).commit();
        // With only that day chosen, the alarm moves exactly three days past base.
        assertEquals(base + 3 * 86400000L, Tool.alarmTimeInMillis(7, 0, app));

        prefs.edit().putBoolean("repeat_0" + chosen, false).commit();
        // With repeat still on but no day chosen, the result is one full week after base.
        assertEquals(base + 7 * 86400000L, Tool.alarmTimeInMillis(7, 0, app));
    }
}
