/*
 * Re-arms the wake-up alarm on a startup broadcast: when alarm_enable_flag or repeat_flag is set,
 * it clears all alarms, stores a new alarm time from the saved hour and minute, resets the
 * last-log values and calls Tool.setAlarms.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 起動時に実行される Receiver。アラームを再登録する。
 */
public class StartupReceiver extends BroadcastReceiver {
	private final String TAG = "AutoWackUpCall";
	private final boolean DEBUG = false;

	private static String PREFS = "user_preferences";

	public StartupReceiver() {
	}

	/**
	 * アラームを再登録する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param intent
	 *            インテント
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// ボタンがONの時だけ、処理する
		boolean enable = false;
		SharedPreferences taskSharedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		enable = taskSharedPrefs.getBoolean("alarm_enable_flag", false);
		long alarm_time_in_millis = taskSharedPrefs.getLong("alarm_time_in_millis", -1L);

		// 繰り返しアラーム
		boolean repeatFlag = taskSharedPrefs.getBoolean("repeat_flag", false);
		
		// With only repeat_flag on, alarm_enable_flag is still written true; hour and minute
		// default to 7 and 0 when none are stored.
		if (enable || repeatFlag) {
			Tool.cancelAlarmsAll(context); // アラーム削除
			// アラーム再起動処理
			taskSharedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = taskSharedPrefs.edit();

			int hour = taskSharedPrefs.getInt("alarm_hour", 7);
			int min = taskSharedPrefs.getInt("alarm_min", 0);

			editor.putBoolean("alarm_enable_flag", true);
			editor.putLong("lastlog_time", -1);
			editor.putInt("lastlog_ret", -2);
			editor.putLong("alarm_time_in_millis", Tool.alarmTimeInMillis(hour, min, context));
			// commit writes synchronously, so the new alarm_time_in_millis is stored before
			// Tool.setAlarms runs.
			editor.commit();
			 
		   	Tool.setAlarms(context);
		}

	}
}
