/*
 * Watches call-state changes for the auto wake-up call. Each broadcast re-reads Tool.isEnable and
 * either registers one shared MyPhoneStateListener with the TelephonyManager, or unregisters it
 * and resets the flags. On every state change the listener reloads name, number, alarm time,
 * calling time and auto_called from user_preferences. It cancels alarms when the incoming number
 * contains the saved one, and records a LogItem plus lastlog_time and lastlog_ret. For an
 * auto-dialed call, going off-hook schedules killRunnable after calling_time ms to end the call,
 * falling back to airplane mode, and restartRunnable WAIT_TIME_TO_RESTART ms later to undo it. All
 * state sits in static fields shared by the receiver, the listener and both runnables on one
 * static Handler.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 電話状態変化のブロードキャストメッセージを受け取り<br>
 * MyPhoneStateListener を生成するクラス
 * 
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	private final String TAG = "AutoWackUpCall";
	private final boolean DEBUG = false;
	/**
	 * 電話終話から設定を戻すまで待つ時間
	 */
	public final static int WAIT_TIME_TO_RESTART = 3000;
	/**
	 * 電話終話のデフォルト時間 
	 */
	public final static int DEF_CALLING_TIME = 15001;

	// Handler for runnables
	private static Handler handler = new Handler();
	// Runnable for killCall()
	private static Runnable killRunnable;
	// Runnable for restartCall()
	private static Runnable restartRunnable;

	// 受信時の context を保存
	private static Context mContext;

	// この電話状態の情報を提供するクラス
	static TelephonyManager telephony;
	// 電話状態変化を受け取るコールバッククラス
	static MyPhoneStateListener phoneListener;

	// 自動発信に利用した番号
	private static String num = "";
	// 番号の相手の名前
	private static String name = "";
	// ログを保存したか
	static boolean isSaved = false;

	// アラーム時刻。ログにも利用
	private static long alarmTimeInMillis = -1L;
	// 着信や通話時刻など
	private static long time = -1L;
	
	// 着信があったか
	static boolean isRing = false;
	// 通話があったか
	static boolean isHook = false;
	// JellyBean4.2?
	static boolean isJB_MR1 = false;
	// 機内モードになる前のWiFi設定
	static boolean isWIFI = false;

	// 自動発信に成功したか
	private static boolean auto_called = false;
	// 通話を切るまでの時間
	private static int calling_time = -1;
	// 着信した番号
	static String targetNum = "";

	// 着信、通話の回数
	static int callCount = 0;

	// GUIを表示したか
	static boolean isShown = false;
	// ITelephony.endCall() で切断できたか
	static boolean isAIDL = false;
	// 通常設定されているか
	static boolean enableFlag = false;
	
	/**
	 * Preference file name, the same string StartupReceiver uses; every setting read or written in
	 * this class lives there.
	 */
	static private String PREFS = "user_preferences";
	
	/**
	 * Runs on every broadcast delivered to this receiver. Because the listener and
	 * TelephonyManager are static, the listener is registered only once while enabled, and later
	 * broadcasts leave it and its flags as they are.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept in a static field because the listener and the delayed runnables read it after
		// onReceive has returned.
		mContext = context;

		enableFlag = Tool.isEnable(mContext);
		if (enableFlag) {
			// Flags are reset only when a new listener is created, so a call already in progress
			// keeps its isSaved and isShown state across repeated broadcasts.
			if (phoneListener == null) {
				phoneListener = new MyPhoneStateListener();
				isRing = false;
				isHook = false;
				targetNum = "";
				isSaved = false;
				isShown = false;
				auto_called = false;
			}
			if (telephony == null) {
				telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		} else {
			// Unregistering and dropping the references makes the next enabled broadcast create and
			// register a fresh listener with clean flags.
			if (telephony != null) telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
			telephony = null;
			isRing = false;
			isHook = false;
			targetNum = "";
			isSaved = false;
			isShown = false;
			auto_called = false;
			isAIDL = false;
		}
	}

	/**
	 * 電話状態が変化された時に処理するクラス
	 * 
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		private final String TAG = "AutoWackUpCall";
		private final boolean DEBUG = false;

		/**
		 * Settings are reloaded on each state change, so values changed since registration take
		 * effect; the number match and the state switch run only while enabled.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			enableFlag = Tool.isEnable(mContext);

			if (enableFlag) {
				// setting value
				SharedPreferences sharedPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				name = sharedPrefs.getString("name", "");
				num = sharedPrefs.getString("num", "");
				alarmTimeInMillis = sharedPrefs.getLong("alarm_time_in_millis", -1L);
				calling_time = sharedPrefs.getInt("calling_time", DEF_CALLING_TIME);
				auto_called = sharedPrefs.getBoolean("auto_called", false);

				Log.d(TAG, "MyPhoneStateListner: state=onCallStateChanged. auto_called=" + auto_called + ", calling_time=" + calling_time + ", name=" + name);

				// Numbers of length 0 or 1 are skipped. Dashes are stripped from both sides before
				// the containment test, e.g. incoming 0312345678 contains saved 12-345678 as
				// 12345678, so alarms are cancelled.
				if (incomingNumber != null && incomingNumber.length() > 1) {
					targetNum = incomingNumber.replaceAll("-", "").trim();
					// 設定番号と一致したらアラームを止める
					if (targetNum.indexOf(num.replaceAll("-", "")) >= 0) {
						Log.d(TAG, "PhoneState: state=match_num, cancelAlarms()");
						Tool.cancelAlarms(mContext);
					}
				}

				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: 
			    	// 通話終了になると

					if (!auto_called) {
						try {
							// Pauses 900 ms on the callback thread before Tool.isThereCall is
							// consulted below.
							Thread.sleep(900);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// 自動発信ではない
						LogItem logItem = new LogItem();
						logItem.setName(name);
						logItem.setNum(num);
						logItem.setAlarm(alarmTimeInMillis);
						// time holds the last RINGING or OFFHOOK moment; while it is still the
						// initial -1 the current time is used instead.
						if (time > 0) {
							logItem.setDate(time);
						} else {
							logItem.setDate(System.currentTimeMillis());
						}

						// 結果判断
						int res = (int)Tool.isThereCall(mContext);
						// A negative result leaves alarms running and nothing logged; any value of
						// 0 or more becomes the log flag.
						if (res >= 0) {
							// 動いていたアラームを止める。
							Tool.cancelAlarms(mContext);
							logItem.setFlag(res);
							
							// Only the shared static flag is cleared; the next callback or
							// broadcast re-reads it through Tool.isEnable.
							enableFlag = false;
							// isSaved keeps this to one log entry per call; it is reset by a
							// non-auto off-hook, a new listener or a disabled broadcast.
							if (!isSaved) {
								Tool.addLogItem(logItem, mContext);
								SharedPreferences.Editor editor = sharedPrefs.edit();
								editor.putBoolean("alarm_enable_flag", false);
								editor.putLong("lastlog_time", logItem.getDate());
								editor.putInt("lastlog_ret", logItem.getFlag());
								editor.commit();
								isSaved = true;
								// isShown limits Main to a single launch; FLAG_ACTIVITY_NEW_TASK
								// is needed because the context comes from a broadcast receiver,
								// not an activity.
								if (!isShown) {
									Intent intent = new Intent(mContext, Main.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(intent);
									isShown = true;
								}
							}

						}

					} else {
						/** 自動発信のこと **/

						SharedPreferences.Editor editor = sharedPrefs.edit();
						// For an auto-dialed call, idle only clears auto_called and the alarm
						// flag; its log entry was already written when the call went off-hook.
						editor.putBoolean("auto_called", false);
						editor.putBoolean("alarm_enable_flag", false);
						editor.commit();
						enableFlag = false;
						if (!isShown) {
							Intent intent = new Intent(mContext, Main.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
							isShown = true;
						}

					}

					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// 着信があったとき
						callCount++;
						// callCount grows on both ringing and off-hook, so one answered incoming
						// call adds 2.
						isRing = true;
						time = System.currentTimeMillis();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// 通話を開始が許可されたとき

					isHook = true;
					callCount++;
					// While isRing is set the ring time is kept as the call time; only a call that
					// never rang takes its time here.
					if (!isRing) {
						// 着信なしの場合、ここで、時刻を確認
						time = System.currentTimeMillis();
					}

					if (auto_called) {

						LogItem logItem = new LogItem();
						logItem.setName(name);
						logItem.setNum(num);
						logItem.setAlarm(alarmTimeInMillis);
						if (time > 0) {
							logItem.setDate(time);
						} else {
							logItem.setDate(System.currentTimeMillis());
						}
						// ret は１０
						logItem.setFlag(10);

						// Unlike the idle path, lastlog_time here is the raw time field, not the
						// current-time fallback used for the LogItem date.
						if (!isSaved) {
							Tool.addLogItem(logItem, mContext);
							isSaved = true;
							// 最終時刻を記録
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putLong("lastlog_time", time);
							editor.putInt("lastlog_ret", 10);
							editor.putBoolean("alarm_enable_flag", false);
							editor.commit();
						}

						/** 一定時間後に呼び出しを切る **/
						// A kill still pending from an earlier off-hook is cancelled before it is
						// replaced.
						handler.removeCallbacks(killRunnable);
						// Ends the call by invoking the hidden endCall through getITelephony by
						// reflection; any exception, such as a missing method, sets isAIDL false
						// and switches to airplane mode instead.
						killRunnable = new Runnable() {
							public void run() {

								/**
								 * ITelephony.endCall() をリフレクションで呼び出す
								 */
								try {
									// Re-registers the listener if a disabled callback dropped it
									// while this kill was pending.
									if (telephony == null) {
										telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
										telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
									}
									TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
									Method method = telephonyManager.getClass().getDeclaredMethod("getITelephony");
									method.setAccessible(true);
									Object telephonyInterface = method.invoke(telephonyManager);
									method = telephonyInterface.getClass().getDeclaredMethod("endCall");
									method.invoke(telephonyInterface);
									isAIDL = true;
								} catch (Exception e) {
									e.printStackTrace();
									isAIDL = false;
								}
								
								// endCall() で切れなかった場合は機内モードにする
								if (!isAIDL) {

									// Build.VERSION.SDK is the API level as a string, and isJB_MR1
									// is cached once true. From API 17 on, only AIRPLANE_MODE_ON
									// is written; below it, AIRPLANE_MODE_RADIOS is first limited
									// to the cell radio.
									if (!isJB_MR1 && Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR1) isJB_MR1 = true;
									
									if (isJB_MR1) {
										// this is JellyBean
										WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
										// Records whether Wi-Fi was on or turning on, so
										// restartRunnable can switch it back on afterwards.
										int status = wifiManager.getWifiState();
										if (status == WifiManager.WIFI_STATE_ENABLED || status == WifiManager.WIFI_STATE_ENABLING)
											isWIFI = true;

										try {
											// need android.permission.WRITE_SETTINGS
											Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
	
											Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
											intent.putExtra("state", true);
											mContext.sendBroadcast(intent);
	
										} catch (SecurityException e) {
										}
									} else {
										// !isJellyBean
										try {
											Settings.System.putString(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS,Settings.System.RADIO_CELL);
											Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
											Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
											intent.putExtra("state", true);
											mContext.sendBroadcast(intent);
										} catch (SecurityException e) {
				
										}
									}
								}

							}
						};
						// どのくらいの時間が過ぎてから動作を発動し、既存の電話を切る。
						if (calling_time > 0)
							handler.postDelayed(killRunnable, calling_time);

						/** 一定時間後に昔の設定に戻す **/
						handler.removeCallbacks(restartRunnable);
						restartRunnable = new Runnable() {
							public void run() {
								// With calling_time 0 or less no kill was posted, so only the
								// preferences below are written; isAIDL true means endCall worked
								// and there is no airplane mode to undo.
								if (calling_time > 0) {
									
									if (!isAIDL) {
										if (!isJB_MR1 && Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR1) isJB_MR1 = true;
										
										// On API 17 and later this branch sends the off broadcast
										// and re-enables Wi-Fi when isWIFI was set.
										if (isJB_MR1) {
											try {
												// Fire the Airplane Mode Broadcast
												Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
												intent.putExtra("state", false);
												mContext.sendBroadcast(intent);
											} catch (SecurityException e) {
											}
											if (isWIFI) {
												WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
												wifiManager.setWifiEnabled(true);
											}
											
										} else {
											try {
												Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
												Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
												intent.putExtra("state", false);
												mContext.sendBroadcast(intent);
												
												// Puts the radio list back to cell, Wi-Fi and
												// Bluetooth once airplane mode is off.
												Settings.System.putString(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, Settings.System.RADIO_CELL + "," + Settings.System.RADIO_WIFI + "," + Settings.System.RADIO_BLUETOOTH);
											} catch (SecurityException e) {
											}
										}
									}
								}

								// Written whether or not a kill ran, so auto_called is cleared
								// even when calling_time is 0.
								SharedPreferences sharePref = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor2 = sharePref.edit();
								editor2.putLong("lastlog_time", time);
								editor2.putInt("lastlog_ret", 10);
								editor2.putBoolean("auto_called", false);
								editor2.putBoolean("alarm_enable_flag", false);

								editor2.commit();
							}
						};
						// Runs WAIT_TIME_TO_RESTART after the kill; with the default 15001 ms that
						// is 18001 ms after off-hook.
						// どのくらいの時間が過ぎてから動作を発動したら前の状態を戻す。
						handler.postDelayed(restartRunnable, calling_time + WAIT_TIME_TO_RESTART);
					} else {

						/** 着信があったが、自動発信ではない場合 **/
						// Log はとる
						Log.d(TAG, "MyPhoneStateListner: state=non auto call, targetNum(not null)=" + targetNum);
						// A non-auto off-hook re-arms isSaved so that the following idle state may
						// log this call.
						isSaved = false;
					}
				}
			} else {
				// resource release
				if (telephony != null) telephony.listen(this, PhoneStateListener.LISTEN_NONE);
				phoneListener = null;
				telephony = null;
			}
		}
	}

}
