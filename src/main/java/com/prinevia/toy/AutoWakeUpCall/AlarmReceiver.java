/*
 * Handles this app's alarm broadcasts. On each broadcast it reads the alarm time, phone number,
 * name and repeat setting from the shared "user_preferences" store. A broadcast carrying
 * "remainder" while the alarm is disabled either re-arms a repeating alarm through Tool or posts a
 * reminder notification. Otherwise, if Tool.isEnable is false, all alarms are cancelled; if not, a
 * wake lock is taken and the "call_now" extra picks the path. Without that extra, the alarm dialog
 * opens, a persistent status notification is posted and the sound starts. With it, the alarm is
 * switched off and cancelled, and when a number and permission allow, the call is placed, logged
 * and announced.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {
	
    //define
    private final String TAG = "AutoWackUpCall";
    private final boolean DEBUG = false;

	private static final int PERMISSIONS_REQUEST_PHONE_CALL = 200;

	private static String PREFS = "user_preferences";

	/**
	 * Static and assigned only while null, so the first context this receiver gets in the process
	 * is reused on later broadcasts.
	 */
	private static Context mContext = null;

	/**
	 * Static, but reloaded from preferences on every broadcast before the reminder path reads it.
	 */
	private static boolean repeat_flag = false;

	//OS
	static int osVer = Build.VERSION_CODES.FROYO;

	/**
	 * Reloaded from preferences on each broadcast; an empty number blocks the call, the log entry
	 * and the call notification.
	 */
	private String num = "";
	private String name = "";

	//Notification
	private static int NOTIFY_ACTIVE = 1;
	/**
	 * Separate ids, together with NOTIFY_ACTIVE, let the reminder, call-log and active-alarm
	 * notifications each replace only their own earlier copy and show side by side.
	 */
	private static int NOTIFY_REMINDER = 10;
	private static int NOTIFY_LOG = 20;

	/**
	 * Set true only when the call can be placed; this class never resets it.
	 */
	static boolean auto_called = false;

	//自動かけ直すのタイムアウト時間
	private static long DELAY_TIME = -30 * 60 * 1000;

	//NotificationChannel
	String statusChannelId = "status_channel";

	public AlarmReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mContext == null) {
			mContext = context;
		}
		boolean alarmActiveFlag = Tool.isEnable(mContext);

		//SharedPreferencesから時間を取り出す

		SharedPreferences pref=mContext.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		// -1 when no time was ever stored; remaining is then about minus the current time, far
		// below DELAY_TIME, so a call_now broadcast only cancels the alarms.
		long alarmTime = pref.getLong("alarm_time_in_millis", -1);
		boolean alarmEnableFlag = pref.getBoolean("alarm_enable_flag", false);

		num = pref.getString("num", "");
		name = pref.getString("name", "");
		repeat_flag = pref.getBoolean("repeat_flag", false);

		// Negative once the alarm time has passed; an alarm 10 minutes ago gives -600000 ms.
		long remaining = alarmTime - System.currentTimeMillis();

		boolean callNow = intent.getBooleanExtra("call_now", false);

		//remainder = trueでアラームが無効なら、リマインダーを処理する
		if(intent.getBooleanExtra("remainder", false) && !alarmEnableFlag){
			if (repeat_flag) {
				//繰り返しの場合はアラームを再度有効にして設定する

				SharedPreferences.Editor edit = pref.edit();

				// 7:00 is the fallback when no hour or minute was stored; Tool.alarmTimeInMillis
				// turns them into the stored epoch time.
				int hour = pref.getInt("alarm_hour", 7);
				int min = pref.getInt("alarm_min", 0);
				edit.putBoolean("alarm_enable_flag", true);
				edit.putLong("lastlog_time", -1);
				edit.putInt("lastlog_ret", -2);
				edit.putLong("alarm_time_in_millis", Tool.alarmTimeInMillis(hour, min, mContext));
				// commit() writes synchronously, so the enabled flag and new time are stored
				// before Tool.setAlarms runs.
				edit.commit();

				//アラーム設定
				Tool.setAlarms(mContext);

				// A repeating alarm gets no reminder notification because of this return.
				return;
			}

			//通知を作成
			NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Tapping the reminder opens Main with "remainder" set; NEW_TASK with CLEAR_TASK
			// starts it as a fresh task from outside any activity.
			Intent i = new Intent(mContext, Main.class);
			i.putExtra("remainder", true);

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_MUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, statusChannelId);

			builder.setContentTitle(mContext.getText(R.string.remainder_title));
			builder.setContentText(mContext.getText(R.string.remainder_description));

			builder.setSmallIcon(R.drawable.app_remaind_icon);

			builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setColor(ContextCompat.getColor(mContext, R.color.color_alarm_1));
			}

			builder.setWhen(System.currentTimeMillis());

			builder.setContentIntent(contentIntent);
			Notification n = builder.build();

			//通知を表示
			nm.notify(NOTIFY_REMINDER, n);
			return;
		}

		// Checked only after the reminder branch, so reminders are still handled when
		// Tool.isEnable is false.
		if (!alarmActiveFlag) {
			Tool.cancelAlarms(mContext);
			return;
		}

		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock;
		osVer = Build.VERSION.SDK_INT;

		// From API 13 the screen is turned on bright; older versions keep only the CPU awake and
		// leave the screen on briefly after release.
		if(osVer >= Build.VERSION_CODES.HONEYCOMB_MR2){
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		}else{
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		}

		// On API 11 and later the lock releases itself after 3 seconds; before that it is held
		// until the release at the end of this method.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(wakeLock.isHeld() == false){
				wakeLock.acquire(3000);
			}
		}else{
			if(wakeLock.isHeld() == false){
				wakeLock.acquire();
			}
		}

		// callNow selects ringing or calling; the two ifs are exclusive because both test the same
		// value.
		if(!callNow){
			//アラーム時
			if (!alarmEnableFlag){
				//アラーム停止
				Tool.stopAlarmSound(mContext);
				return;
			}

			Main.finishFlag = false;

			// The same intent later becomes the status notification's tap target, so tapping it
			// reopens AlarmDialog.
			final Intent intent2 = new Intent(mContext, AlarmDialog.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent2);

			//statusBarNotification
			//アラーム動作中の表示をステータスバーに出す
			NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			//NotificationChannel
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = mContext.getString(R.string.channel_status_name);
				String description = mContext.getString(R.string.channel_status_description);
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				// Creating a channel that already exists does not duplicate it, so this can run on
				// every ring. The reminder path uses the same channel id, which Tool.setAlarms
				// created when it scheduled the reminder.
				NotificationChannel notificationChannel = new NotificationChannel(statusChannelId, name, importance);
				notificationChannel.setDescription(description);
				nm.createNotificationChannel(notificationChannel);
			}

			// Intentの生成.
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent2, PendingIntent.FLAG_MUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, statusChannelId);

			builder.setContentTitle(mContext.getText(R.string.notify_title));
			// Shows the scheduled alarm time as formatted by Tool.getDate.
			builder.setContentText(mContext.getText(R.string.labe_alarm) + " \"" + Tool.getDate(mContext, alarmTime) + "\"");

			builder.setSmallIcon(R.drawable.app_alarm_icon);

			builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setColor(ContextCompat.getColor(mContext, R.color.color_alarm_4));
			}

			builder.setWhen(System.currentTimeMillis());

			builder.setContentIntent(contentIntent);
			Notification notification = builder.build();
			// FLAG_NO_CLEAR keeps the entry through clear-all while the alarm is active.
			notification.flags |= Notification.FLAG_NO_CLEAR;

			// Cancelling first removes any earlier active-alarm notification before the new one is
			// posted under the same id.
			nm.cancel(NOTIFY_ACTIVE);
			nm.notify(NOTIFY_ACTIVE, notification);



			//音を鳴らす
			Tool.playAlarmSound(mContext);

		}
		// The call goes ahead only while remaining exceeds DELAY_TIME (-30 minutes). At 10 minutes
		// late, -600000 > -1800000, so it calls. At 40 minutes late, -2400000 fails the test and
		// the alarm is only cancelled.
		if (callNow) {
			//電話をかける
			if (Tool.isEnable(mContext) && remaining > DELAY_TIME) {
				//flagをtrueに

				SharedPreferences.Editor editor = pref.edit();
				// alarm_enable_flag goes false before dialing, which lets a later "remainder"
				// broadcast take the reminder path.
				editor.putBoolean("auto_called", true);
				editor.putBoolean("alarm_enable_flag", false);
				editor.commit();
				// With no number set, or from Android 6 on without the CALL_PHONE runtime permission,
				// no call is placed and none is logged or notified, but the alarm is still cancelled.
				boolean canCall = num.length() > 0 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
						|| ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
				if (canCall) {
					auto_called = true;
					Toast toast = Toast.makeText(mContext, mContext.getText(R.string.toast_call_now), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 60);
					toast.show();
				} else if (num.length() == 0) {
					//電話番号が設定されていない
					Toast toast = Toast.makeText(mContext, mContext.getText(R.string.toast_invalid_tel), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 60);
					toast.show();
				}
				//アラームを解除
				Tool.cancelAlarms(mContext);

				// Built even when num is empty; it is started only in the branches below that
				// check the number.
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
				i.putExtra("call_now", true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				//電話をかける時の時間をログに書き込む
				LogItem log = new LogItem();
				log.setFlag(2);
				log.setName(name);
				log.setNum(num);
				// The entry keeps both the scheduled alarm time and the moment of dialing.
				log.setAlarm(alarmTime);
				log.setDate(System.currentTimeMillis());

				// Logging, like the notification below, happens only when canCall was true.
				if (canCall) Tool.addLogItem(log, mContext);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// From Android 6 on, CALL_PHONE is a runtime permission. Without it the call
					// is skipped silently.
					if (num.length() > 0 && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						mContext.startActivity(i);
					}
				}else if (num.length() > 0) {
					mContext.startActivity(i);
				}

				//通知を作成
				NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent intent2 = new Intent(mContext, Main.class);
				intent2.putExtra("log", true);
				// Extras play no part in PendingIntent matching, so this data URI keeps the intent
				// distinct from the reminder intent, which also targets Main with request code 0.
				intent2.setData(Uri.parse("http://log"));

				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent2, PendingIntent.FLAG_MUTABLE);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, statusChannelId);

				builder.setContentTitle(mContext.getText(R.string.label_auto_called));
				builder.setContentText(mContext.getText(R.string.label_tap_notify));

				builder.setSmallIcon(R.drawable.app_log_icon);

				builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setColor(ContextCompat.getColor(mContext, R.color.color_gray));
				}

				builder.setWhen(System.currentTimeMillis());

				//Intentの設定
				builder.setContentIntent(contentIntent);
				Notification n = builder.build();

				if (canCall) nm.notify(NOTIFY_LOG, n);
			} else {
				// Late or disabled: nothing is dialed and the alarms are only cancelled; the
				// logged seconds are negative when overdue.
				Log.d(TAG, "Over AlarmTime! Stop alarms. sec=" +remaining/1000);

				Tool.cancelAlarms(mContext);
			}
		}


		// Released only if still held, since on API 11+ the 3-second timeout may already have
		// released it.
		if(wakeLock.isHeld()){
			wakeLock.release();
		}
	}

	private void stopPinScreen(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			am.getLockTaskModeState();
		}else {
			am.isInLockTaskMode();
		}
	}
}
