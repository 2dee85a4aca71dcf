/*
 * Schedules a staged wake-up alarm, rings it, checks the call log for a matching call, formats
 * times for display and keeps a capped JSON log, all as static helpers over one SharedPreferences
 * file. setAlarms reads the stored alarm time and enable flag, posts a status notification and
 * sets exact AlarmManager broadcasts to AlarmReceiver at fixed lead times before the alarm, plus a
 * reminder. cancelAlarms and cancelAlarmsAll tear those down. playAlarmSound and stopAlarmSound
 * share a static MediaPlayer, a Vibrator and the user's music volume saved under "old_vol", so a
 * stop must follow a play to restore that volume. isEnable and isThereCall read the same keys and
 * look only at the final 1801 s before the alarm time or later. Log entries go through addLogItem
 * newest first under "log", and saveJSON trims them to 100 and requests a backup.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.CallLog;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Tool {
    /**
     * Default returned by loadJSON when a key is absent, so a caller parsing it gets an empty
     * JSONArray.
     */
    static final String DEF_JSON = "[]";
    final static public boolean DEBUG = false;
    final static public String TAG = "AutoWackUpCall";
    /**
     * Name of the single SharedPreferences file that every method here reads and writes; alarm
     * settings, the saved volume and the JSON log all share it.
     */
    static private final String PREFS = "user_preferences";
    static String statusChannelId = "status_channel";
    /**
     * Rebuilt by loadJSON and saveJSON on each call; saveJSON uses it to ask for a backup after
     * writing.
     */
    static private BackupManager backupManager;

    static private int DEF_alarmHour = 7;
    static private int DEF_alarmMin = 0;
    /**
     * Default ringing window in milliseconds (60 s), used when "alarm_length" is not stored.
     */
    static private int DEF_alarm_length = 60 * 1000;
    /**
     * Lead times in seconds before the alarm time for the staged broadcasts set by setAlarms; for
     * example LV_1 fires 1801 s, just over 30 minutes, before. LV_10 is the exception: it is
     * scheduled at the alarm time itself. ALARM_LV_1 also bounds the window checked in isEnable
     * and isThereCall.
     */
    static final public int ALARM_LV_10 = 1; // 001sec
    static final public int ALARM_LV_6 = 11; // 011sec
    static final public int ALARM_LV_5 = 31; // 031sec
    static final public int ALARM_LV_4 = 61;
    static final public int ALARM_LV_3 = 181;
    static final public int ALARM_LV_2 = 301;
    static final public int ALARM_LV_1 = 1801;

    /**
     * These four mirror the named preference keys and are reloaded from SharedPreferences by
     * playAlarmSound (oldVol also by stopAlarmSound) before use, so their initial values matter
     * only until then.
     */
    private static int alarmLength = DEF_alarm_length;  // SharedPreferences.alarm_length
    static private int oldVol = -1;  // SharedPreferences.old_vol
    static private double volPer = 50; // SharedPreferences.vol_per
    static private boolean vibFlag = true; // SharedPreferences.vib_flag

    /**
     * Slack in milliseconds added to the ringing window in playAlarmSound, so the sound may start
     * up to 3 s earlier than alarmLength alone allows.
     */
    static private int ALARM_ADJUST = 3000;

    public static long NOTIFY_REMINDER_SPAN = 86400000;// one day
    public static long NOTIFY_REMINDER_SPAN2 = 50400000;// 14 hours

    /**
     * Notification ids: NOTIFY_ACTIVE is the status notification posted by setAlarms;
     * NOTIFY_REMINDER and NOTIFY_LOG are only cancelled here.
     */
    static private int NOTIFY_REMINDER = 10;
    static private int NOTIFY_ACTIVE = 1;
    static private int NOTIFY_LOG = 20;

    final static public int DEF_VOL_PER = 50;

    /**
     * Held across calls so that stopAlarmSound can stop the player an earlier playAlarmSound
     * started.
     */
    static MediaPlayer alarmSound;
    static private Vibrator vib;
    /**
     * Passed to Vibrator.vibrate with repeat index 0: values alternate wait and vibrate times in
     * milliseconds, starting with a 300 ms wait, and the pattern loops until vib.cancel() in
     * stopAlarmSound.
     */
    static private long vib_pattern[] = {300, 300, 300, 1100, 500};

    static private boolean repeat_flag = false;
    /**
     * Sized 1+7 so indices 1 to 7 line up with Calendar.DAY_OF_WEEK (1 is Sunday, 7 Saturday);
     * filled from "repeat_01" to "repeat_07" in alarmTimeInMillis.
     */
    static boolean[] repeat = new boolean[1+7];

    /**
     * @return ret : "HH:MM" or "" if paramater hour or min is negative.
     */
    static public String alarmTime2Text(int hour, int min){
        String ret = "";
        if((hour < 0) || (min < 0))
            return ret;
        // Each part is padded to two digits, so (7, 5) gives "07:05" and (12, 30) gives "12:30".
        if(hour < 10)
            ret = "0" + hour;
        else
            ret = "" + hour;
        if(min < 10)
            ret = ret + ":" + "0" + min;
        else
            ret = ret + ":"  + min;
        return ret;
    }

    /**
     * Next occurrence of hour:min, today or tomorrow.
     */
    static public long alarmTimeInMillis(int hour, int min){
        // Sets today's date to the given hour and minute in the default time zone, then moves to
        // tomorrow when that moment is not strictly after now.
        long nowInMillis = System.currentTimeMillis();
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(nowInMillis);
        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, min);
        alarmTime.set(Calendar.SECOND, 0);
        // The millisecond field is set to 1, so the result is always hh:mm:00.001.
        alarmTime.set(Calendar.MILLISECOND, 1);
        long ret = 0;
        // Example: at 08:30 with (7, 0), today's 07:00:00.001 has passed, so 86400000 ms is added
        // and tomorrow's 07:00:00.001 is returned; at 06:59 today's value is returned. Because the
        // test is strict, a moment equal to now also rolls to tomorrow.
        if(alarmTime.getTimeInMillis() > nowInMillis)
            ret = alarmTime.getTimeInMillis();
        else
            ret = alarmTime.getTimeInMillis() + 86400000; // + 24h
        return ret;
    }

    /**
     * Next occurrence of hour:min, moved forward to the next enabled repeat day if repeating is on.
     */
    static public long alarmTimeInMillis(int hour, int min, Context context){
        // Starts from the plain next occurrence and shifts it only by whole days, so the time of
        // day stays the same.
        long ret = alarmTimeInMillis(hour, min);
        long grace = 24 * 60 * 60 * ONESEC;
        int delay_day = 0; // Days to skip until an enabled repeat day.
        SharedPreferences sp = context.getSharedPreferences(PREFS,  Context.MODE_PRIVATE);
        // The repeat flag is read into the static field on each call; repeat[] is refilled only
        // when the flag is on and otherwise keeps its previous contents.
        repeat_flag = sp.getBoolean("repeat_flag", false);
        if(repeat_flag) {
            for (int i = 1; i < repeat.length; i++){
                repeat[i] = sp.getBoolean("repeat_" +  "0" + i, false);
            }
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.setTimeInMillis(ret);
            int day_of_week = alarmTime.get(Calendar.DAY_OF_WEEK);
            // Walks forward from the candidate's weekday, wrapping 7 back to 1, and counts
            // disabled days until an enabled one. Example: the candidate falls on Friday (6) and
            // only Monday (2) is on; Friday, Saturday and Sunday are skipped, delay_day is 3 and
            // the alarm moves three days later. With no day enabled the loop ends after 7 steps
            // and the alarm moves a full week.
            for(int i = 0; i < 7; i++){
                if(repeat[day_of_week] == false){
                    delay_day++;
                }else{
                    break;
                }
                day_of_week++;
                if(day_of_week>7)day_of_week = 1;
            }
            // Adds delay_day times 24 hours in milliseconds.
            ret += delay_day * grace;
        }
        return ret;
    }

    /**
     * @return remaining time as "HH:MM:SS", or "" if the time has passed.
     */
    static public String countdownTime2Show(long countdownTime){
        String ret = "";
        long now = System.currentTimeMillis();
        // A negative difference means the target has passed; a difference of zero is still
        // formatted, as "00:00:00".
        long diff = countdownTime-now;
        if(diff < 0)
            return ret;
        // Splits the milliseconds into hours, minutes and seconds by division and remainder,
        // dropping leftover milliseconds. Example: 3725400 ms gives 1 h, then 125400 ms gives 2
        // min, then 5400 ms gives 5 s, shown as "01:02:05". Hours are not wrapped at 24, so 30
        // hours show as "30:00:00".
        int hour = (int)(diff / 3600000);
        diff = diff % 3600000;
        int min = (int)(diff / 60000);
        diff = diff % 60000;
        int sec = (int)(diff / 1000);

        if(hour < 10)
            ret = "0" + hour;
        else
            ret = "" + hour;
        if(min < 10)
            ret = ret + ":" + "0" + min;
        else
            ret = ret + ":"  + min;
        if(sec < 10)
            ret = ret + ":" + "0" + sec;
        else
            ret = ret + ":" + sec;
        return ret;
    }

    /**
     * Shows the status notification and schedules the staged alarms and the reminder.
     */
    static public void setAlarms(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS,  Context.MODE_PRIVATE);
        // The scheduled moment comes from the stored "alarm_time_in_millis"; it is -1 when absent,
        // which makes diffTime negative, so no stage is scheduled.
        long alarmTimeInMillis = sp.getLong("alarm_time_in_millis",-1);
        boolean flag = sp.getBoolean("alarm_enable_flag",false);
        int hour = sp.getInt("alarm_hour", DEF_alarmHour);
        int min = sp.getInt("alarm_min", DEF_alarmMin);

        SharedPreferences.Editor editor = sp.edit();
        // Recording when scheduling happened lets isThereCall ignore calls logged before this
        // moment, and "auto_called" is reset for the new schedule; commit writes synchronously, so
        // later reads see these values.
        editor.putLong("set_alarm_time_in_millis", System.currentTimeMillis());
        editor.putBoolean("auto_called", false);
        editor.commit();

        String alarmTimeInText = alarmTime2Text(hour, min);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent alarmIntent = new Intent(context, AlarmDialog.class);
        // NEW_TASK is needed because the activity is started from a notification rather than from
        // an activity context.
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, alarmIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,statusChannelId);
        builder.setContentTitle(context.getText(R.string.notify_title));
        // Shows the stored alarm time through getDate, for example "12/25 07:00" in a month-first
        // locale.
        builder.setContentText(context.getText(R.string.labe_alarm)  + "\""  + Tool.getDate(context,alarmTimeInMillis) + "\"");
        builder.setSmallIcon(R.drawable.app_start_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setColor(ContextCompat.getColor(context, R.color.color_alarm_0));
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Without its channel, Android 8 and later drop this and the reminder's notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(statusChannelId,
                    context.getString(R.string.channel_status_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(NOTIFY_ACTIVE, notification);

        Intent intent1 = new Intent();
        intent1.setClass(context, AlarmReceiver.class);
        // Every broadcast targets AlarmReceiver with request code 0, so the data URI carrying the
        // stage number is what keeps the PendingIntents distinct; Intent matching compares data
        // but not extras. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same
        // data.
        intent1.setData(Uri.parse("http://" + ALARM_LV_1));
        PendingIntent pi1 = PendingIntent.getBroadcast(context, 0, intent1,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent2 = new Intent();
        intent2.setClass(context, AlarmReceiver.class);
        intent2.setData(Uri.parse("http://" + ALARM_LV_2));
        PendingIntent pi2 = PendingIntent.getBroadcast(context, 0, intent2,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent3 = new Intent();
        intent3.setClass(context, AlarmReceiver.class);
        intent3.setData(Uri.parse("http://" + ALARM_LV_3));
        PendingIntent pi3 = PendingIntent.getBroadcast(context, 0, intent3,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent4 = new Intent();
        intent4.setClass(context, AlarmReceiver.class);
        intent4.setData(Uri.parse("http://" + ALARM_LV_4));
        PendingIntent pi4 = PendingIntent.getBroadcast(context, 0, intent4,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent5 = new Intent();
        intent5.setClass(context, AlarmReceiver.class);
        intent5.setData(Uri.parse("http://" + ALARM_LV_5));
        PendingIntent pi5 = PendingIntent.getBroadcast(context, 0, intent5,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent6 = new Intent();
        intent6.setClass(context, AlarmReceiver.class);
        intent6.setData(Uri.parse("http://" + ALARM_LV_6));
        PendingIntent pi6 = PendingIntent.getBroadcast(context, 0, intent6,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent10 = new Intent();
        intent10.setClass(context, AlarmReceiver.class);
        // Only this final stage carries the "call_now" extra set to true.
        intent10.putExtra("call_now", true);
        intent10.setData(Uri.parse("http://" + ALARM_LV_10));
        PendingIntent pi10 = PendingIntent.getBroadcast(context, 0, intent10,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

        // The reminder fires one day from now, or 14 hours after the alarm time if that is sooner
        // and still in the future.
        long reminderTime = System.currentTimeMillis() + NOTIFY_REMINDER_SPAN;
        // Example: an alarm for 07:00 tomorrow set at 22:00 today gives alarm + 14 h = 21:00
        // tomorrow, earlier than 22:00 tomorrow, so 21:00 is used. With a stored alarm time of -1,
        // reminderTime2 is in the past and the one-day value stays.
        long reminderTime2 = alarmTimeInMillis + NOTIFY_REMINDER_SPAN2;
        if (reminderTime2 < reminderTime && reminderTime2 > System.currentTimeMillis()){
            reminderTime = reminderTime2;
        }

        Intent intentReminder = new Intent();
        intentReminder.setClass(context, AlarmReceiver.class);
        intentReminder.putExtra("remainder", true);
        // The "remainder" data URI keeps this PendingIntent separate from the stage broadcasts.
        intentReminder.setData(Uri.parse("http://" + "remainder"));
        PendingIntent piReminder = PendingIntent.getBroadcast(context, 0, intentReminder,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

        AlarmManager alarmManager =	(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Positive while the alarm is ahead; each stage below is scheduled only if more than its
        // lead time remains.
        long diffTime = alarmTimeInMillis - System.currentTimeMillis();

        // Cancelling first means a disabled or past alarm leaves no stage scheduled, while the
        // status notification above is still posted.
        alarmManager.cancel(pi1);
        alarmManager.cancel(pi2);
        alarmManager.cancel(pi3);
        alarmManager.cancel(pi4);
        alarmManager.cancel(pi5);
        alarmManager.cancel(pi6);
        alarmManager.cancel(pi10);
        alarmManager.cancel(piReminder);

        if(flag == true && diffTime >= 0){
            // Example: with the alarm 20 minutes (1200 s) away, stages LV_2 to LV_6 (301 s down to
            // 11 s before) and the final call are set, but LV_1 at 1801 s before is skipped
            // because that moment has passed. A diffTime of exactly 0 passes the outer test yet
            // schedules only the reminder.
            if(diffTime > ALARM_LV_1 * ONESEC){
                setAlarmManager(alarmManager,alarmTimeInMillis - (ALARM_LV_1 * ONESEC), pi1);
            }
            if(diffTime > ALARM_LV_2 * ONESEC){
                setAlarmManager(alarmManager,alarmTimeInMillis - (ALARM_LV_2 * ONESEC), pi2);
            }
            if(diffTime > ALARM_LV_3 * ONESEC){
                setAlarmManager(alarmManager,alarmTimeInMillis - (ALARM_LV_3 * ONESEC), pi3);
            }
            if(diffTime > ALARM_LV_4 * ONESEC){
                setAlarmManager(alarmManager,alarmTimeInMillis - (ALARM_LV_4 * ONESEC), pi4);
            }
            if(diffTime > ALARM_LV_5 * ONESEC){
                setAlarmManager(alarmManager,alarmTimeInMillis - (ALARM_LV_5 * ONESEC), pi5);
            }
            if(diffTime > ALARM_LV_6 * ONESEC){
                setAlarmManager(alarmManager, alarmTimeInMillis - (ALARM_LV_6 * ONESEC), pi6);
            }
            if(diffTime > 0){
                setAlarmManager(alarmManager, alarmTimeInMillis, pi10);
            }
            // The reminder is set only for an enabled, future alarm, and the reminder and log
            // notifications from an earlier cycle are cleared.
            setAlarmManager(alarmManager, reminderTime, piReminder);
            notificationManager.cancel(NOTIFY_REMINDER);
            notificationManager.cancel(NOTIFY_LOG);
        }
    }

    /**
     * Stops any ringing and cancels the seven staged broadcasts and the status notification. The
     * reminder broadcast and its notifications are kept; cancelAlarmsAll also clears the
     * notifications.
     */
    public static void cancelAlarms(Context context){

        // Stopping first silences an alarm that is already ringing and restores the saved volume.
        stopAlarmSound(context);

        // These intents rebuild the same component and data URIs as setAlarms, which is all
        // AlarmManager.cancel matches on; intent10 lacks the "call_now" extra, but extras are not
        // compared.
        Intent intent1 = new Intent();
        intent1.setClass(context, AlarmReceiver.class);
        intent1.setData(Uri.parse("http://" + ALARM_LV_1));
        PendingIntent pi1 = PendingIntent.getBroadcast(context, 0, intent1,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent2 = new Intent();
        intent2.setClass(context, AlarmReceiver.class);
        intent2.setData(Uri.parse("http://" + ALARM_LV_2));
        PendingIntent pi2 = PendingIntent.getBroadcast(context, 0, intent2,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent3 = new Intent();
        intent3.setClass(context, AlarmReceiver.class);
        intent3.setData(Uri.parse("http://" + ALARM_LV_3));
        PendingIntent pi3 = PendingIntent.getBroadcast(context, 0, intent3,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent4 = new Intent();
        intent4.setClass(context, AlarmReceiver.class);
        intent4.setData(Uri.parse("http://" + ALARM_LV_4));
        PendingIntent pi4 = PendingIntent.getBroadcast(context, 0, intent4,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent5 = new Intent();
        intent5.setClass(context, AlarmReceiver.class);
        intent5.setData(Uri.parse("http://" + ALARM_LV_5));
        PendingIntent pi5 = PendingIntent.getBroadcast(context, 0, intent5,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent6 = new Intent();
        intent6.setClass(context, AlarmReceiver.class);
        intent6.setData(Uri.parse("http://" + ALARM_LV_6));
        PendingIntent pi6 = PendingIntent.getBroadcast(context, 0, intent6,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent intent10 = new Intent();
        intent10.setClass(context, AlarmReceiver.class);
        intent10.setData(Uri.parse("http://" + ALARM_LV_10));
        PendingIntent pi10 = PendingIntent.getBroadcast(context, 0, intent10,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        AlarmManager alarmManager =	(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pi1);
        alarmManager.cancel(pi2);
        alarmManager.cancel(pi3);
        alarmManager.cancel(pi4);
        alarmManager.cancel(pi5);
        alarmManager.cancel(pi6);
        alarmManager.cancel(pi10);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the status notification is removed; the reminder and log notifications stay.
        notificationManager.cancel(NOTIFY_ACTIVE);
    }

    /**
     * Does everything cancelAlarms does and also clears the reminder and log notifications; the
     * reminder broadcast stays scheduled here too.
     */
    public static void cancelAlarmsAll(Context context) {
        cancelAlarms(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_REMINDER);
        notificationManager.cancel(NOTIFY_LOG);
    }

    /**
     * Plays the looping alarm sound (and vibration) while the alarm time is within the alarm length,
     * otherwise stops it.
     */
    static public void playAlarmSound(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS,  Context.MODE_PRIVATE);
        long alarmTimeInMillis = sp.getLong("alarm_time_in_millis",-1);
        boolean flag = sp.getBoolean("alarm_enable_flag", false);
        // Settings are reloaded on each call, so a change to length, vibration or volume applies
        // from the next call.
        alarmLength = sp.getInt("alarm_length", DEF_alarm_length);
        vibFlag = sp.getBoolean("vib_flag", true);
        oldVol = sp.getInt("old_vol", -1);
        volPer = sp.getInt("vol_per", DEF_VOL_PER);


        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxStreamVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // get the maximum volume number as counts
        // The user's music volume is saved only when no value is stored (-1), so repeated calls
        // while ringing don't overwrite it with the alarm volume; stopAlarmSound restores it and
        // resets the key to -1.
        if (oldVol < 0) {
            oldVol = am.getStreamVolume(AudioManager.STREAM_MUSIC); // get the nuber as counts
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("old_vol", oldVol);
            editor.commit();
        }

        // set volume
        if(volPer > 0) {
            // Example: a maximum of 15 with volPer 50 gives (int)7.5 = 7. A negative volPer leaves
            // the volume unchanged.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(maxStreamVolume * volPer / 100), 0); // volPer is a percentage.
        }else if(volPer == 0){
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); // mute
        }

        if(vib == null)vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A new player is created whenever none exists or the current one is not playing, and the
        // old one is released; a player that is already playing is kept, so repeated calls don't
        // restart the sound.
        if(alarmSound == null || !alarmSound.isPlaying() ){

            vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (alarmSound != null) alarmSound.release();
            alarmSound = MediaPlayer.create(context, R.raw.alarm);
        }

        long diffTime = alarmTimeInMillis - System.currentTimeMillis();

        if(flag == true && diffTime > 0){
            // Ringing starts only while the alarm time is ahead and no more than alarmLength plus
            // ALARM_ADJUST away. Example: with 60000 ms the sound starts once 63 s or less remain,
            // and at 90 s nothing happens. An alarmLength of 0 or less never rings.
            if(alarmLength > 0 && diffTime <= (alarmLength + ALARM_ADJUST)){
                try {
                    alarmSound.setLooping(true);
                    alarmSound.start();
                    if(vibFlag)vib.vibrate(vib_pattern, 0);
                } catch (Exception e) {
                }
            }
            // An enabled future alarm returns here even outside the window, leaving any current
            // sound untouched.
            return;
        }
        // Reached when the alarm is disabled or its time has passed; only then is a playing sound
        // stopped.
        if(alarmSound.isPlaying()){
            stopAlarmSound(context);
        }
    }

    /**
     * Stops the alarm sound and vibration and restores the saved volume.
     */
    static public void stopAlarmSound(Context context) {
        // A player is created if none exists, so stop() has an object to act on.
        if (alarmSound == null)
            alarmSound = MediaPlayer.create(context, R.raw.alarm);
        if (alarmSound != null) {
            alarmSound.stop();
        }

        if (vib == null)
            vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) {
            vib.cancel();
        }

        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The volume is read from preferences rather than from the static field, so a process that
        // did not start the sound can still restore it.
        oldVol = sp.getInt("old_vol", -1);

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // set back to old volume.
        if (oldVol >= 0) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, oldVol, 0); // back to old volume.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("old_vol", -1);
            editor.commit();
        }
    }

    /**
     * Returns true only inside the final window, where the alarm time is at most 1801 s away or
     * already past by any amount, and only when "alarm_enable_flag" or "auto_called" is set.
     * Example: 40 minutes before an enabled alarm gives false, and 10 minutes before gives true.
     */
    static public boolean isEnable(Context context){
        boolean ret = false;
        SharedPreferences sp = context.getSharedPreferences(PREFS,  Context.MODE_PRIVATE);
        long alarmTimeInMillis = sp.getLong("alarm_time_in_millis",-1);
        boolean flag = sp.getBoolean("alarm_enable_flag",false);
        boolean autoCalled = sp.getBoolean("auto_called",false);

        long diffTime = alarmTimeInMillis - System.currentTimeMillis();
        if( diffTime > (ALARM_LV_1 * ONESEC)){ // alarm time not approaching
            Log.d(TAG,"Tool.isEnable: diffTime over.");
            ret = false;
        }else if (flag){
            ret = true;
        }else if (autoCalled){
            ret = true;
        }
        return ret;
    }

    /**
     * @param context application context.
     * @return call type as int of android.provider.CallLog.Calls.TYPE if call exist, or -1 if no calls.
     */
    public static long isThereCall(Context context) {
        return isThereCall(context, true);
    }


    /**
     * @param context application context.
     * @param type true=return type, false=return time as milli seconds.
     * @return -1 if no call, or -100 if context is null
     */
    @SuppressLint("MissingPermission")
    public static long isThereCall(Context context, boolean type){
        // Returns -1 outside the window, without READ_CALL_LOG permission, or when no matching
        // call is found.
        long ret = -1;
        if(context == null){
            // error
            return -100;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS,  Context.MODE_PRIVATE);
        long alarmTimeInMillis = sp.getLong("alarm_time_in_millis",-1);
        long setAlarmTimeInMillis = sp.getLong("set_alarm_time_in_millis",-1);
        String num = sp.getString("num", "");
        long diffTime = alarmTimeInMillis - System.currentTimeMillis();
        // Uses the same window as isEnable: calls are looked up only when 1801 s or less remain
        // before the alarm time, or after it.
        if(diffTime > (ALARM_LV_1 * ONESEC)){ // call time not approaching
            ret = -1;
        }else{
            long startTimeM = alarmTimeInMillis - (ALARM_LV_1 * ONESEC);
            // The search starts at the later of 1801 s before the alarm and the moment setAlarms
            // last ran. Example: with the alarm at 07:00 and setAlarms run at 06:50, 06:30 is
            // earlier, so only calls from 06:50 on count.
            long startTime = (startTimeM > setAlarmTimeInMillis)?startTimeM:setAlarmTimeInMillis;
            String[] strLogs = new String[]{
                    CallLog.Calls.TYPE,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.DATE
            };
            // The lower bound goes into the selection string directly as milliseconds since the
            // epoch.
            String where = CallLog.Calls.DATE + " >= " + "" + startTime;
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                // newest calls first
                Cursor c = context.getContentResolver().query(
                        CallLog.Calls.CONTENT_URI,
                        strLogs,
                        where,
                        null,
                        CallLog.Calls.DATE + " desc ");
                if(c != null) {
                    int icol_type = 0;
                    int icol_num = 0;
                    int icol_date = 0;
                    // Rows come newest first, so the first matching number is the most recent call
                    // in the window.
                    if (c.moveToFirst()) {
                        do {
                            icol_date = c.getColumnIndexOrThrow(CallLog.Calls.DATE);
                            long date = c.getLong(icol_date);
                            icol_num = c.getColumnIndexOrThrow(CallLog.Calls.NUMBER);
                            String callNo = c.getString(icol_num);
                            icol_type = c.getColumnIndexOrThrow(CallLog.Calls.TYPE);
                            int callTyp = c.getInt(icol_type);

                            // Hyphens are stripped from both sides and case is ignored, so "12-34"
                            // matches "1234"; other separators such as spaces still make numbers
                            // differ.
                            num = num.replaceAll("-", "");
                            callNo = callNo.replaceAll("-", "");
                            if (num.equalsIgnoreCase(callNo)) {
                                // The cursor is closed before the early return, which skips the
                                // close after the loop.
                                c.close();
                                if (type) {
                                    return callTyp;
                                } else {
                                    return date;
                                }
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
        }
        return ret;
    }

    /**
     * @return "MM/DD HH:MM" or "DD/MM HH:MM" following the locale's date order.
     */
    static public String getDate(Context context, long when){
        // Whichever of 'd' or 'm' comes first in the locale's date order decides; other characters
        // such as 'y' are skipped, and if neither appears, month first stays.
        boolean order = false; // default is month first
        char[] dayMonth = DateFormat.getDateFormatOrder(context);

        int len = dayMonth.length;
        for(int i = 0; i < len; i++) {
            if( (dayMonth[i]+"").equalsIgnoreCase("d")) {
                order = true;
                break;
            }else if( (dayMonth[i]+"").equalsIgnoreCase("m")){
                break;
            }
        }
        Calendar calAlarmTimeInMillis = Calendar.getInstance();
        calAlarmTimeInMillis.setTimeInMillis(when);
        int month = calAlarmTimeInMillis.get(Calendar.MONTH) + 1;
        int day = calAlarmTimeInMillis.get(Calendar.DAY_OF_MONTH);
        int hour = calAlarmTimeInMillis.get(Calendar.HOUR_OF_DAY);
        int min = calAlarmTimeInMillis.get(Calendar.MINUTE);
        String month_s = null;
        String day_s = null;
        String hour_s = null;
        String min_s = null;
        // Each field is padded to two digits. Example: 5 March at 07:05 gives "03/05 07:05" month
        // first or "05/03 07:05" day first; the year is never included.
        if(month < 10)month_s = "0" + month;
        else month_s = "" +month;
        if(day < 10)day_s = "0" + day;
        else day_s = "" +day;
        if(hour < 10)hour_s = "0" + hour;
        else hour_s = "" +hour;
        if(min < 10)min_s = "0" + min;
        else min_s = "" +min;

        String ret = "";
        if(order) ret = day_s + "/" + month_s + " " + hour_s + ":" + min_s;
        else ret = month_s + "/" + day_s + " " + hour_s + ":" + min_s;
        return ret;
    }

    /**
     * @return "HH:MM".
     */
    static public String getTime(Context context, long when){
        // Reads the hour and minute in the default time zone; for example 9:07 gives "09:07".
        Calendar calAlarmTimeInMillis = Calendar.getInstance();
        calAlarmTimeInMillis.setTimeInMillis(when);
        int hour = calAlarmTimeInMillis.get(Calendar.HOUR_OF_DAY);
        int min = calAlarmTimeInMillis.get(Calendar.MINUTE);
        String hour_s = null;
        String min_s = null;
        if(hour < 10)hour_s = "0" + hour;
        else hour_s = "" +hour;
        if(min < 10)min_s = "0" + min;
        else min_s = "" +min;

        String ret = hour_s + ":" + min_s;

        return ret;
    }

    static public String loadJSON(Context ctx, String jsonName){
        // Besides reading, this also refreshes the shared backupManager field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            backupManager = new BackupManager(ctx);
        }
        SharedPreferences prefs =  ctx.getSharedPreferences(PREFS, 0);
        // Returns the raw stored string, or "[]" when the key is absent, and leaves parsing to the
        // caller.
        String strJSONArray = prefs.getString(jsonName, DEF_JSON);
        return strJSONArray;
    }

    static public void saveJSON(Context ctx, String jsonName, String json){
        SharedPreferences prefs =  ctx.getSharedPreferences(PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(jsonName, json);
        // commit writes synchronously before the backup request, so the data is already stored
        // when the backup is asked for.
        editor.commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            backupManager = new BackupManager(ctx);
            // dataChanged only asks the backup service to schedule a backup of this app's data.
            backupManager.dataChanged();
        }
    }
    static public void saveJSON(Context ctx, String jsonName, JSONArray jsonArray){
        // Entries past index 99 are removed one at a time from the end until 100 (MAX_JSON_ARRAY)
        // remain; because addLogItem inserts at index 0, the oldest entries are the ones dropped.
        // Example: 101 entries lose the one at index 100.
        if(jsonArray != null){
            int length = jsonArray.length();
            while( length > Tool.MAX_JSON_ARRAY){
                jsonArray = Tool.removeJSONArrayItem(jsonArray, --length);
                length = jsonArray.length();
            }
        }
        saveJSON(ctx, jsonName, jsonArray.toString());
    }

    /**
     * Wraps each array element in its own LogItem through setJSONObject, keeping the order.
     */
    static public List<LogItem> jsonArray2List(JSONArray jsonArray){
        List<LogItem> list = new ArrayList<>();
        JSONObject jsonObject = null;
        for(int i = 0; i < jsonArray.length(); i++ ) {

            LogItem logItem = new LogItem();

            try {
                jsonObject = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                Log.d(TAG, "JSONException! i=" + i + ", jsonObj=" + jsonObject.toString());
                e.printStackTrace();
            }
            logItem.setJSONObject(jsonObject);
            list.add(logItem);
        }
        return list;
    }

    /**
     * @return a copy without the item at index, or the list itself if index is out of range.
     */
    static public List removeItem(List list, int index){
        // Builds a new list with every element except the one at index; for example [A,B,C] with
        // index 1 gives [A,C]. A negative index returns the same list object rather than a copy.
        List listAfter = new ArrayList();
        int listsize = list.size();
        if(index > listsize || index < 0)return list;
        for(int i = 0; i < listsize; i++ ){
            try{
                if(i != index){
                    listAfter.add(list.get(i));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return listAfter;
    }
    /**
     * @return a copy with the item at index1 moved to index2, or the list itself if indexes are invalid.
     */
    static public List moveItem(List list, int index1, int index2){
        // Example of the resulting order: [A,B,C,D] moving 0 to 2 gives [B,A,C,D], with the item
        // placed just before the target's element, while moving 3 to 1 gives [A,B,D,C], with the
        // item placed just after it. Equal indexes return the input list itself.
        List listAfter = new ArrayList();
        int listsize = list.size();
        if(index1 > listsize || index2 > listsize || index1 < 0 || index2 < 0 ||index1 == index2 )return list;
        boolean actionForward = false;
        if(index1 < index2)actionForward = true;
        else actionForward = false;
        for(int i = 0; i < listsize; i++ ){
            if(i != index1){
                if(i == index2) {
                    if(actionForward) {
                        listAfter.add(list.get(index1));
                        listAfter.add(list.get(i));
                    }else{
                        listAfter.add(list.get(i));
                        listAfter.add(list.get(index1));
                    }
                }else
                    listAfter.add(list.get(i));
            }
        }
        return listAfter;
    }

    /**
     * JSONArray counterpart of removeItem: copies every element except the one at index into a new
     * array, and a negative index returns the input array itself.
     */
    static public JSONArray removeJSONArrayItem(JSONArray jsonArray, int index){
        JSONArray jsonArrayAfter = new JSONArray();
        int listsize = jsonArray.length();
        if(index > listsize || index < 0)return jsonArray;
        for(int i = 0; i < listsize; i++ ){
            if(i != index){
                try {
                    jsonArrayAfter.put(jsonArray.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArrayAfter;
    }

    /**
     * Same reordering as moveItem on a JSONArray: a forward move puts the element before the
     * target's element, a backward move after it.
     */
    static public JSONArray moveJSONArrayItem(JSONArray jsonArray, int index1, int index2) {

        JSONArray jsonArrayAfter = new JSONArray();

        int listsize = jsonArray.length();
        if (index1 > listsize || index2 > listsize || index1 < 0 || index2 < 0 || index1 == index2)
            return jsonArray;
        boolean actionForward = false;
        if (index1 < index2) actionForward = true;
        else actionForward = false;
        for (int i = 0; i < listsize; i++) {
            if (i != index1) {
                if (i == index2) {
                    if (actionForward) {
                        try {
                            jsonArrayAfter.put(jsonArray.get(index1));
                            jsonArrayAfter.put(jsonArray.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            jsonArrayAfter.put(jsonArray.get(i));
                            jsonArrayAfter.put(jsonArray.get(index1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    try {
                        jsonArrayAfter.put(jsonArray.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
        return jsonArrayAfter;
    }

    /**
     * Inserts the item at index; appends it if index is past the end.
     */
    static public JSONArray insertItemToJSONArray(LogItem logItem, int index, JSONArray jsonArrayOld, Context context){
        // The item is converted through LogItem.getJSONObject first; with a null or empty array
        // the result is a new one-element array.
        JSONArray jsonArrayNew = new JSONArray();
        JSONObject jsonObj = null;
        try {
            jsonObj = LogItem.getJSONObject(context, logItem);
            if(jsonArrayOld == null || jsonArrayOld.length() == 0) {
                jsonArrayNew.put(jsonObj);
                return jsonArrayNew;
            }
            // For an index inside the array a new array is built with the item placed just before
            // the element that was at index; for example [X,Y] with index 0 gives [new,X,Y], and
            // with index 1 gives [X,new,Y].
            if(index < jsonArrayOld.length()) {
                for(int i = 0; i < jsonArrayOld.length(); i++ ){
                    if(i == index){
                        jsonArrayNew.put(jsonObj);
                    }
                    jsonArrayNew.put(jsonArrayOld.get(i));
                }
                return jsonArrayNew;
            }else{
                // For an index at or past the end, the item is appended to the array passed in,
                // which is changed in place and returned.
                jsonArrayOld.put(jsonObj);
                return jsonArrayOld;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, and returns whatever was copied so far.
        return jsonArrayNew;
    }

   public static void addLogItem(LogItem logItem, Context context) {
        // Items whose flag is 0 or less are not logged.
        if (logItem.getFlag() <= 0) return;
        JSONArray jsonArray = new JSONArray();
        try {
            // If the stored "log" string does not parse, the empty array above is used, so the new
            // item starts a fresh log.
            jsonArray = new JSONArray(loadJSON(context, "log"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Index 0 keeps the log newest first, and saveJSON then trims it to 100 entries.
        JSONArray jsonArrayNew = insertItemToJSONArray(logItem, 0, jsonArray, context);
        saveJSON(context, "log", jsonArrayNew);
    }

    /**
     * Copy SharedPreferences from one to the other.
     **/
    static void copySP(SharedPreferences sp_src, SharedPreferences sp_dest) {
        // Copies boolean, float, int, long and String values under their stored type; other value
        // types are not copied. Keys that are in the destination but not in the source stay as
        // they are, and all writes are committed together at the end.
        Map<String, ?> allEntries = sp_src.getAll(); // gets SharedPreferences.
        SharedPreferences.Editor editor = sp_dest.edit();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Object pref = entry.getValue();
            String prefName = entry.getKey();

            if (pref instanceof Boolean) {
                boolean bool = Boolean.parseBoolean(pref.toString());
                editor.putBoolean(prefName, bool);

            } else if (pref instanceof Float) {
                float f = Float.parseFloat(pref.toString());
                editor.putFloat(prefName, f);

            } else if (pref instanceof Integer) {
                int i = Integer.parseInt(pref.toString());
                editor.putInt(prefName, i);

            } else if (pref instanceof Long) {
                long l = Long.parseLong(pref.toString());
                editor.putLong(prefName, l);

            } else if (pref instanceof String) {
                String s = pref.toString();
                editor.putString(prefName, s);
            }
        }
        editor.commit();
    }

    static private final String LIST_OF_LOG = "log";
    private static final int MAX_JSON_ARRAY = 100;
    private static final int ONESEC = 1000;


    // Picks the exact alarm call available on the running API level.
    @TargetApi(Build.VERSION_CODES.M)
    static void setAlarmManager(AlarmManager alarmManager, long alarmTimeInMillis, PendingIntent pendingIntent) {
        // setExactAndAllowWhileIdle also fires while the device is in Doze idle mode; from KitKat
        // plain set may be batched, hence setExact, while before KitKat set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeInMillis,
                    pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, pendingIntent);
        }
    }
}
