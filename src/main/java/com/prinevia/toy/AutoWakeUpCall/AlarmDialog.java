/*
 * Full-screen alarm activity that reads the saved contact and alarm time from the
 * "user_preferences" store, shows a live countdown and lets the user call the saved number, re-arm
 * the alarm or stop it. The static fields are shared by every instance and are refreshed from
 * preferences in onCreate, onResume and onPause. Each button writes alarm_enable_flag back with a
 * synchronous commit, so those later lifecycle reads see the new value. Call and stop add a
 * LogItem through Tool and record lastlog_time and lastlog_ret; onResume disables the alarm when
 * Tool.isThereCall returns a positive value.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class AlarmDialog extends Activity {

	private final String TAG = "AutoWackUpCall";
	private final boolean DEBUG = false;
	/**
	 * Sent to Main as the "CODE" extra when the alarm row is tapped; SHOW_EDIT_NAME_TEL_CODE is
	 * sent when the name/number row is tapped.
	 */
	private final int SHOW_ALARM_TIMER_CODE = 10;
	private final int SHOW_EDIT_NAME_TEL_CODE = 20;

	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	
	/**
	 * These fields are static, so a new instance of this activity starts with whatever the last
	 * one left until preferences are read again.
	 */
	private static String PREFS = "user_preferences";
	private static String name = "";
	private static String num = "";
	private static int alarmHour = -1;
	private static int alarmMin = -1;
	private static boolean alarmEnableFlag = true;
	private static long alarmTimeInMillis = -1;
	private static CountDown countDown = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // ウィンドウ盤にタイトルを表示
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.alart_dialog, findViewById(R.id.dialog_root));
        
        TextView countdownTimeText = layout.findViewById(R.id.countdown_timer);
        final TextView showNameView = layout.findViewById(R.id.show_name);
        final TextView showNumView = layout.findViewById(R.id.show_num);
        final TextView alarmTimerView = layout.findViewById(R.id.alarm_timer);

        final LinearLayout logLayout = layout.findViewById(R.id.log_layout);
        LinearLayout logInsideLayout = layout.findViewById(R.id.log_inside_layout);
        LinearLayout countdownLayout = layout.findViewById(R.id.countdown_layout);
        LinearLayout nameNumLayout = layout.findViewById(R.id.name_num_layout);
        LinearLayout alarmLayout = layout.findViewById(R.id.alarm_layout);

        final Button callButton = layout.findViewById(R.id.call_button);
        final Button startButton = layout.findViewById(R.id.start_button);
        Button stopButton = layout.findViewById(R.id.stop_button);

        SharedPreferences userdata = getSharedPreferences(PREFS, MODE_PRIVATE);

        name = userdata.getString("name", "");
        showNameView.setText(name);
        
        num = userdata.getString("num", "");
        showNumView.setText(num);

        // Defaults to false, so if the flag has never been stored the dialog finishes right away.
        alarmEnableFlag = userdata.getBoolean("alarm_enable_flag", false);
        alarmHour = userdata.getInt("alarm_hour", -1);
        alarmMin = userdata.getInt("alarm_min", -1);
        alarmTimeInMillis = userdata.getLong("alarm_time_in_millis", -1);
        
        // finish() only schedules the close, so the rest of onCreate still runs and builds the
        // view before the activity is destroyed.
        if(alarmEnableFlag == false){
        	finish();
        }
        
		//画面を消させない
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A proximity wake lock turns the screen off while the sensor is covered, for example when
		// the phone is held to the ear during the call.
		wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TAG");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// The lock is held with a timeout equal to the time left before the alarm. For an
			// alarm at 07:00 read at 06:59:00, remaining is 60000, so the lock is released on its
			// own after 60 s. With under 5 s left, or an alarm already past, no lock is taken.
			long remaining = alarmTimeInMillis - System.currentTimeMillis();
			if( remaining >= 5000 ){
				wakeLock.acquire(remaining);
			}
		}

        Intent intent = getIntent();
        if( intent != null ){
        	boolean isTest = intent.getBooleanExtra("test", false);
        	if( isTest ){
	    		Toast toast = Toast.makeText( this, 
	    				 getText(R.string.toast_howto_close), 
	    				 Toast.LENGTH_SHORT );
	    		toast.setGravity(Gravity.TOP, 
	    				0,
	    				60 );
	    		toast.show();
        		// This only changes the Intent object held by this instance, so a later
        		// getIntent() here reads test as false.
        		intent.putExtra("test",false);
        	}
        }
        
        // Leaves screen pinning so the user can switch to the dialer or other screens.
        stopPinScreen();

        alarmTimerView.setText(Tool.alarmTime2Text(alarmHour,alarmMin));     
		countdownTimeText.setText(Tool.countdownTime2Show(alarmTimeInMillis));
		// Replaces the shared countDown without cancelling the one held before.
		countDown = new CountDown(countdownTimeText, alarmTimeInMillis, this);

        setTitle(this.getResources().getString(R.string.app_name));

        setContentView(layout);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
        // Kept for the listeners below, where this refers to the listener and not the activity.
        final AlarmDialog alarmDialog = this;

        logInsideLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), LogViewer.class);
				intent.putExtra("back_alarmdialog", true);
				v.getContext().startActivity(intent);
				finish();
			}
    	});
        nameNumLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
		        Intent intent = new Intent(view.getContext(), Main.class);
		        intent.putExtra("CODE", SHOW_EDIT_NAME_TEL_CODE);
		        view.getContext().startActivity(intent);
				finish();
				Toast.makeText(alarmDialog, alarmDialog.getText(R.string.toast_start_main_person), Toast.LENGTH_SHORT).show();
			}
        	
        });
        alarmLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), Main.class);
				intent.putExtra("CODE", SHOW_ALARM_TIMER_CODE);
				view.getContext().startActivity(intent);
				finish();
				Toast.makeText(alarmDialog, alarmDialog.getText(R.string.toast_start_main_alarm), Toast.LENGTH_SHORT).show();
			}
        });

        // Set up the "Call" button click handler
        callButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	stopPinScreen();
            	// An empty or null number shows the invalid-number toast and leaves the alarm
            	// state untouched.
            	if(num != null && num.length() > 0){
            		finish();

            		Intent intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + num));
            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            		// Without CALL_PHONE the handler returns after finish(): no call is placed,
            		// nothing is logged and alarm_enable_flag stays true in preferences.
            		if (ActivityCompat.checkSelfPermission(alarmDialog, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						return;
					}

            		startActivity(intent);

					//画面を消えるようにする
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						// The isHeld check matters because releasing a lock that is not held
						// throws; the timed acquire above may have expired or never run.
						if (wakeLock.isHeld()) {
							// The screen stays off until the proximity sensor reads clear.
							wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
						}
					}

            		// 電話をかけたのでログを出す
            		LogItem item = new LogItem();
                    // Flag 2 matches the lastlog_ret value 2 stored below for a placed call.
                    item.setFlag(2);
                    item.setName(name);
                    item.setNum(num);
                    item.setAlarm(alarmTimeInMillis);
                    item.setDate(System.currentTimeMillis());
                    Tool.addLogItem(item, alarmDialog);

                    // アラームしてない状態に
                    Tool.cancelAlarms(alarmDialog);

                    if(countDown != null){
                    	countDown.cancelAll();
                    }
                    countdownTimeText.setText("");
            		Toast toast = Toast.makeText( alarmDialog, 
           				 alarmDialog.getText(R.string.toast_call_now), 
           				 Toast.LENGTH_SHORT );
            		toast.setGravity( Gravity.TOP, 
           		              0,
            		          60 );
            		toast.show();
                    alarmEnableFlag = false;
                    SharedPreferences userdata = getSharedPreferences(PREFS, MODE_PRIVATE);
	                SharedPreferences.Editor editor = userdata.edit();
	                editor.putBoolean("alarm_enable_flag", alarmEnableFlag);
	                editor.putLong("lastlog_time", System.currentTimeMillis());
	                editor.putInt("lastlog_ret", 2);
	                // commit() writes synchronously, so onPause and onResume of this or the next
	                // instance read false for the alarm flag.
	                editor.commit();
            	}else{
            		Toast.makeText(alarmDialog, alarmDialog.getText(R.string.toast_invalid_tel), Toast.LENGTH_SHORT).show();            		
            	}
            }
        });
        // Set up the "Start" button click handler
        startButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Re-arming keeps the stored hour and minute but recomputes the absolute time
                // through Tool.alarmTimeInMillis. lastlog_time is reset to -1 and lastlog_ret to
                // -2.
                alarmEnableFlag = true;

                SharedPreferences userdata = getSharedPreferences(PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = userdata.edit();
                editor.putBoolean("alarm_enable_flag", alarmEnableFlag);
                editor.putInt("alarm_hour", alarmHour);
                editor.putInt("alarm_min", alarmMin);
                editor.putLong("lastlog_time", -1);
                editor.putInt("lastlog_ret", -2);
                alarmTimeInMillis = Tool.alarmTimeInMillis(alarmHour, alarmMin, alarmDialog);
                editor.putLong("alarm_time_in_millis", alarmTimeInMillis);
                editor.commit();


        		Toast toast = Toast.makeText( alarmDialog, 
       				 alarmDialog.getText(R.string.toast_start_alarm), 
       				 Toast.LENGTH_SHORT );
        		toast.setGravity( Gravity.TOP, 
       		              0,
        		          60 );
        		toast.show();

        		// Scheduling runs only after the new time and flag have been committed.
        		Tool.setAlarms(alarmDialog);

        		// Switches the screen to the armed state: the call button and countdown are shown,
        		// and the start button and log area are hidden.
        		startButton.setVisibility(View.GONE);
                callButton.setVisibility(View.VISIBLE);
                logLayout.setVisibility(View.GONE);
                countdownLayout.setVisibility(View.VISIBLE);
                countdownTimeText.setText(Tool.countdownTime2Show(alarmTimeInMillis));
                countDown = new CountDown(countdownTimeText, alarmTimeInMillis, alarmDialog);
            }
        });

        stopButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// Alarms are cancelled before the flag check below, so they are cancelled even
            	// when preferences already say the alarm is off.
            	Tool.cancelAlarms(alarmDialog);

				//画面を消えるようにする
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
					if (wakeLock.isHeld()) {
						wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
					}
				}

                // As in onCreate, finish() is deferred and the logging and Main launch below still
                // run.
                finish();

                SharedPreferences userdata = getSharedPreferences(PREFS, MODE_PRIVATE);
                // The flag is read from preferences rather than the static field, so a stop entry
                // (flag 20, lastlog_ret 20) is written only if the stored alarm is still enabled.
                alarmEnableFlag = userdata.getBoolean("alarm_enable_flag", false);

                Log.d(TAG,"AlarmDialog.stopButton(): alarmFlag=" + alarmEnableFlag);
                if(alarmEnableFlag){
                	Toast toast = Toast.makeText( alarmDialog, 
                			 alarmDialog.getText(R.string.toast_stop_alarm), 
                			 Toast.LENGTH_SHORT );
                	toast.setGravity( Gravity.TOP, 
                			0,
                			60 );
                	toast.show();
            		LogItem item = new LogItem();
                    item.setFlag(20);
                    item.setName(name);
                    item.setNum(num);
                    item.setAlarm(alarmTimeInMillis);
                    item.setDate(System.currentTimeMillis());
                    Tool.addLogItem(item, v.getContext());
                    alarmEnableFlag = false;
                    SharedPreferences.Editor editor = userdata.edit();
                    editor.putBoolean("alarm_enable_flag", alarmEnableFlag);
	                editor.putLong("lastlog_time", System.currentTimeMillis());
	                editor.putInt("lastlog_ret", 20);
                    editor.commit();
                }
                if(countDown != null){
                	countDown.cancelAll();
                }
                countdownTimeText.setText("");
	    		
                // Opens Main after stopping, whether or not a stop entry was logged.
                Intent intent = new Intent(alarmDialog, Main.class);
                startActivity(intent);
            }
        });
    }

    @Override
	protected void onResume() {
		super.onResume();

        SharedPreferences userdata = getSharedPreferences(PREFS, MODE_PRIVATE);
		
		// Preferences are read again here because another screen or the call button may have
		// changed them while this one was paused.
		alarmEnableFlag = userdata.getBoolean("alarm_enable_flag", false);
        long lastlogTime = userdata.getLong("lastlog_time", -1);
        int lastlogRet = userdata.getInt("lastlog_ret", -1);
        TextView timerView = findViewById(R.id.countdown_timer);
        alarmTimeInMillis = userdata.getLong("alarm_time_in_millis", -1);
        
        if(!alarmEnableFlag){
            finish();
        }else{
            timerView.setText(Tool.countdownTime2Show(alarmTimeInMillis));
            // Each resume builds a fresh CountDown from the stored time, so the display is current
            // after the activity comes back.
            countDown = new CountDown(timerView, alarmTimeInMillis, this);
        }
        
        int callingFlag = 0;

        // Tool.isThereCall is consulted only while the alarm is enabled, and its result is
        // narrowed to int.
        if(alarmEnableFlag)callingFlag = (int) Tool.isThereCall(this);
        
        // A positive result disables the alarm and clears the countdown. Unlike the call button,
        // this branch writes no log item and no lastlog values.
        if(callingFlag > 0 && alarmEnableFlag){
        	alarmEnableFlag = false;
        	if(countDown != null) countDown.cancelAll();
            timerView.setText("");
            SharedPreferences.Editor editor = userdata.edit();
            editor.putBoolean("alarm_enable_flag", false);
            editor.commit();
            
            finish();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// While the alarm stays enabled the countdown is left running after the activity is
		// destroyed; it is cancelled only once the alarm is off.
		if(alarmEnableFlag !=true){
			if(countDown != null) countDown.cancelAll();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Runs only when the static flag is false. Preferences are checked again so an alarm
        // re-enabled elsewhere keeps this screen open. Otherwise the dialog closes and the shared
        // countdown is cancelled and cleared.
        if(alarmEnableFlag != true){
        	SharedPreferences userdata = getSharedPreferences(PREFS, MODE_PRIVATE);
        	alarmEnableFlag = userdata.getBoolean("alarm_enable_flag", false);
        	if(alarmEnableFlag == true){
                return;
        	}

        	finish();

        	if(countDown != null){
	        	countDown.cancelAll();
	        	countDown = null;
        	}
        }
	}
	
	/**
	 * On API 23 and up, lock task is stopped only in the PINNED state, not in
	 * LOCK_TASK_MODE_LOCKED. Older versions stop it whenever isInLockTaskMode() is true.
	 */
	public void stopPinScreen(){
        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
                stopLockTask();
            }
        } else if (am.isInLockTaskMode()) {
            stopLockTask();
        }
	}

}
