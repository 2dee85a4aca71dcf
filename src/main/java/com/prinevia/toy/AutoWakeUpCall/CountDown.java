/*
 * Drives a once-per-second countdown in a TextView toward an alarm time, recoloring it as time
 * runs out. The handler and runnable are static, so each new CountDown, and cancelAll, removes
 * whatever tick was pending from any instance. If the alarm is disabled in preferences or no more
 * than a second remains, the text shows the zero reading and no tick is scheduled.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class CountDown {

	//define
	private final String TAG = "AutoWackUpCall";
	private final boolean DEBUG = false;
	private static String PREFS = "user_preferences";

	//アラーム時間をレベルをする
	//この値は残り時間を表す秒数を表す
	private final int ALARM_LV_1 = 1801;
	private final int ALARM_LV_2 = 301;
	private final int ALARM_LV_3 = 181;
	private final int ALARM_LV_4 = 61;
	private final int ALARM_LV_5 = 31;
	private final int ALARM_LV_6 = 11;
	private final int ALARM_LV_10 = 1;

	/**
	 * new Handler() binds to the Looper of the thread that first loads this class, so ticks run on
	 * that thread.
	 */
	private static Handler handler = new Handler();
	private static Runnable runnable;

	private int countNum = 0;

	public CountDown(final TextView countDownTimerText, final long alarmTime, final Context mContext) {
		long millis = alarmTime - System.currentTimeMillis();

		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		boolean alarmEnableFlag = prefs.getBoolean("alarm_enable_flag", false);
		
		if(!alarmEnableFlag)
		{
			countDownTimerText.setText(Tool.countdownTime2Show(0));
			Log.d(TAG, "CountDown: alarmEnableFlag = false.");
			handler.removeCallbacks(runnable);
			return;
		}

		if (millis > 1000) {
			// The cast applies to millis before the division. For 5300 ms, countNum = 5 + 1 = 6;
			// the first tick comes after 5300 % 1000 = 300 ms and decrements it to 5, then one
			// tick follows per second.
			countNum = (int)millis/1000 + 1;
			
			long startTime = millis%1000;

			handler.removeCallbacks(runnable);

			runnable = new Runnable() {
				public void run() {
					countNum--;
					// Below 0 the loop ends on the zero reading. Otherwise the color comes from
					// the first threshold countNum falls under (11, 31, 61, 1801): 45 gets
					// color_alarm_2, 2000 gets color_alarm_0.
					if (countNum < 0) {
						handler.removeCallbacks(runnable);
						countDownTimerText.setText(Tool.countdownTime2Show(0));
					} else {

						//残り時間にレベルをかける
						if (countNum < ALARM_LV_6) {
							countDownTimerText.setTextColor(ContextCompat.getColor(mContext, R.color.color_alarm_4));
						} else if (countNum < ALARM_LV_5) {
							countDownTimerText.setTextColor(ContextCompat.getColor(mContext, R.color.color_alarm_3));
						} else if (countNum < ALARM_LV_4) {
							countDownTimerText.setTextColor(ContextCompat.getColor(mContext, R.color.color_alarm_2));
						} else if (countNum < ALARM_LV_1) {
							countDownTimerText.setTextColor(ContextCompat.getColor(mContext, R.color.color_alarm_1));
						} else {
							countDownTimerText.setTextColor(ContextCompat.getColor(mContext, R.color.color_alarm_0));
						}

						// The text is recomputed from alarmTime each tick; countNum only drives
						// the colors and when ticking stops.
						countDownTimerText.setText(Tool.countdownTime2Show(alarmTime));

						handler.postDelayed(runnable, 1000);
					}
				}
			};

			handler.postDelayed(runnable, startTime);

		} else {
			countDownTimerText.setText(Tool.countdownTime2Show(0));
			handler.removeCallbacks(runnable);
		}
	}
	
	public void cancelAll()
	{
		// Because runnable is static, this stops whichever countdown was scheduled last, not only
		// this instance's.
		handler.removeCallbacks(runnable);
	}
}
