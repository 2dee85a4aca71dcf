/*
 * Runs the main screen of a wake-up call alarm: it shows and edits one contact, one alarm time and
 * the settings for call time, alarm length, volume and repeat days, and it starts, tests or stops
 * the alarm. Settings live in static fields backed by the private "user_preferences" store.
 * onCreate loads them and wires the listeners, most changes are committed at once, and onResume
 * reloads the alarm state and redraws the screen, which is why click handlers call onResume after
 * a change. Scheduling and cancelling go through Tool.setAlarms and Tool.cancelAlarms, the
 * remaining time through CountDown, and log entries through LogItem. On Android 10 and above the
 * screen also stays awake with a proximity wake lock and can be pinned, with a handler task that
 * unpins 10 seconds before the alarm.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Most settings are static fields, so they outlive a single instance and are shared by any
 * instance in the process. onCreate and onResume reload them from the "user_preferences" store,
 * which holds the values that count after a restart.
 */
public class Main extends Activity {

    /*******************************************************/
    /******************** Constants & debug ****************/
    /*******************************************************/
    public static final int     DEF_VOL_PER = 50;                                             // 目覚まし音量％。 0 ... 消音、 10 ... 小、50 ... 中、 90 ... 大、-1 ... そのまま
    /**
     * Volume choices offered in the options menu. onPrepareOptionsMenu matches volPer against
     * these to tick an item, so a stored value outside this set ticks nothing. DEF_VOL_PER, 50, is
     * the same as ALARM_VOL_02.
     */
    public static final int     ALARM_VOL_01 = 90;
    public static final int     ALARM_VOL_02 = 50;
    public static final int     ALARM_VOL_03 = 10;
    public static final int     ALARM_VOL_04 = 0;
    public static final int     ALARM_VOL_10 = -1;

    /**
     * Alarm lengths in milliseconds: 60000 is one minute, 180000 is three and 300000 is five, and
     * -1 selects the keep-ringing item. The default of 180000 equals ALARM_LENGTH_02, so a fresh
     * install shows that item ticked.
     */
    public static final int     DEF_ALARM_LENGTH = 180000;                                      // 未指定時デフォルト値（ミリ秒）
    public static final int     ALARM_LENGTH_01 = 60000;
    public static final int     ALARM_LENGTH_02 = 180000;
    public static final int     ALARM_LENGTH_03 = 300000;
    public static final int     ALARM_LENGTH_10 = -1;

    public static final int     CALLING_TIME_01 = 10000;                                    // Call Time セレクトボックス　短（10秒）
    public static final int     CALLING_TIME_02 = 15000;                                    // 中（15秒）
    public static final int     CALLING_TIME_03 = 20000;                                    // 長（20秒）
    public static final int     CALLING_TIME_10 = -1;                                       // 鳴らし続ける

    /**
     * 15000 equals CALLING_TIME_02, so an unset "calling_time" key ticks the middle item.
     */
    public static final int     DEF_CALLING_TIME = 15000;                                      // 未指定時デフォルト値（ミリ秒）

    /**
     * Name of the private preferences store that every read and write in this class uses. The keys
     * inside it are plain string literals spread over the methods, so a renamed key must be
     * changed at each use.
     */
    private static String       PREFS = "user_preferences";
    private static String       KEY_FIRST_SHOW_10_DIALOG = "first_show_android_10_dialog";  // 1回だけAndroid 10警告ダイアログ表示用
    /**
     * Notification ids passed to NotificationManager.cancel in onResume. NOTIFY_ACTIVE is cleared
     * whenever the alarm is off, while NOTIFY_REMINDER and NOTIFY_LOG are cleared only when the
     * launching intent carries the matching extra.
     */
    private static int          NOTIFY_REMINDER = 10;
    private static int          NOTIFY_ACTIVE = 1;
    private static int          NOTIFY_LOG = 20;

    /**
     * Request codes handed to requestPermissions. The permission checks below return false right
     * after asking, so the calling click handler stops there and the action runs only on a later
     * tap.
     */
    private static final int    PERMISSIONS_REQUEST_READ_CONTACTS = 100;                    // コンタクト参照許可リクエスト
    private static final int    PERMISSIONS_REQUEST_PHONE_CALL = 200;                      // 通話許可リクエスト
    private static final int    PERMISSIONS_REQUEST_READ_CONTACT = 300;                     // コンタクト参照許可リクエスト

    // テスト時の目覚ましまでの追加時間（ミリ秒）
    static final long           TEST_ADD_SEC = 31900L;

    /*******************************************************/
    /******************** Members **************************/
    /*******************************************************/
    private final String TAG = "AutoWackUpCall";
    private final boolean DEBUG = false;

    /**
     * Fallback wake-up time of 7:00. It is used when "alarm_hour" or "alarm_min" is absent, and
     * also by the time picker when it finds a negative hour or minute.
     */
    private static int DEF_alarmHour = 7;
    private static int DEF_alarmMin  = 0;

    /**
     * Request code that ties the contact picker started by the contact button to the branch in
     * onActivityResult.
     */
    private final int CONTACT_REQUEST_CODE = 2;  // request code

    /**
     * Read once when the class is initialised. onCreate uses it to decide on banner ads, while the
     * repeat menu reads AppIndependent.isFreeApp directly.
     */
    public static boolean isFreeApp = AppIndependent.isFreeApp;

    // 目覚まし設定時刻
    private static int alarmHour = -1;
    /**
     * -1 marks "not loaded yet"; onCreate replaces both with the stored values or with
     * DEF_alarmHour and DEF_alarmMin.
     */
    private static int alarmMin  = -1;

    // 目覚まし時刻（ミリ秒）
    private static long alarmTimeInMillis = -1;

    // 有効フラグ
    private static boolean alarmEnableFlag = false;

    // 連絡先
    private static String name = "";
    /**
     * Contact shown in the name and number fields. It is filled from preferences in onCreate or
     * from the contact picker, and it is copied into each LogItem this screen builds.
     */
    private static String num = "";

    // カウントダウン
    private static CountDown countDown;

    // 目覚まし音量％。 0 ... 消音、 10 ... 小、50 ... 中、 90 ... 大、-1 ... そのまま
    private static int volPer = DEF_VOL_PER;

    // 目覚まし時間
    private static int alarmLength = DEF_ALARM_LENGTH;

    // Call Time
    private static int callingTime = DEF_CALLING_TIME;

    // Android 10以上用WakeLock
    PowerManager powerManager;
    /**
     * Created only on Android 10 and above. Each use outside onCreate either tests it for null or
     * sits under the same version check.
     */
    PowerManager.WakeLock wakeLock;

    // Android 4.0(ICS)以上判定
    static boolean isICS = false;

    // Android 4.4以上判定
    static boolean isKK = false;

    // JB_MR1判定
    static boolean isJB_MR1 = false;

    // アプリ終了フラグ
    static boolean finishFlag = true;

    /**
     * Values of the "CODE" intent extra that onCreate reacts to: 10 opens the time picker and 20
     * shows the text cursors. Any other value does nothing.
     */
    private final int SHOW_ALARM_TIMER_CODE = 10;
    private final int SHOW_EDIT_NAME_TEL_CODE = 20;

    /**
     * Seven slots, index 0 to 6, that onResume lays out from Sunday onward, one day per index.
     * repeat_flags mirrors the keys "repeat_01" to "repeat_07", and the repeat dialog edits it in
     * place.
     */
    static String[] repeat_items = new String[7];
    static boolean[] repeat_flags = new boolean[7];

    private String url = "https://play.google.com/store/apps/details?id=com.prinevia.toy.AutoWakeUpCallPlus";

    /**
     * adView is always created and added to the container in onCreate and destroyed in onDestroy,
     * but only the free build loads an ad into it.
     */
    private FrameLayout adContainerView;
    private AdView adView;

    /**
     * setStopPinScreenTimer posts this task and cancelStopPinScreenTimer removes it. The task only
     * calls stopPinScreen, so a run after the pin was already lifted does nothing.
     */
    Handler stopPinScreenHandler = new Handler();
    Runnable stopPinScreenRunnable = new Runnable() {
        @Override
        public void run() {
            stopPinScreen();
        }
    };

    float orgBrightValue = 0.5f;

    /*******************************************************/
    /******************** Methods **************************/
    /*******************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        orgBrightValue = getWindow().getAttributes().screenBrightness;

        // The SDK checks are cached in static flags, so instances after the first skip them.
        // Build.VERSION.SDK holds the version as a string, which is why it is parsed before
        // comparing.
        if (!isICS) {
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Android 4.0(ICS)以上判定
                isICS = true;
            }
        }

        if (!isKK) {
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT) {
                // Android 4.4以上判定
                isKK = true;
            }
        }

        /* ウィンドウ機能設定 */
        if(isICS) {
            // A window feature must be requested before setContentView below, or the framework
            // throws. ICS and later get an action bar; older versions drop the title bar.
            getWindow().requestFeature( Window.FEATURE_ACTION_BAR );
        }
        else {
            requestWindowFeature( Window.FEATURE_NO_TITLE );
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10以上の場合は1回表示で警告ダイアログ表示
            SharedPreferences savedPreferences = getSharedPreferences(PREFS,
                    MODE_PRIVATE);

            // The stored flag defaults to true, so the dialog appears on the first start and the
            // false written right after keeps it from showing again. The if_not_call menu item can
            // still show it at any time.
            boolean isfirst = true; // 初回起動チェック用フラグ
            isfirst = savedPreferences.getBoolean(
                    KEY_FIRST_SHOW_10_DIALOG, isfirst);
            if(isfirst) {
                showIfNotCallDialog();

                // 初回表示フラグをOFF
                SharedPreferences.Editor editor = savedPreferences.edit();
                editor.putBoolean(KEY_FIRST_SHOW_10_DIALOG, false);
                editor.apply();
            }

            // Android 10以上の場合はWakeLock生成
            powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
            // A proximity wake lock turns the screen off while something is near the sensor.
            // onResume acquires it only while an alarm is enabled.
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TAG");
            // onResume acquires again each time it runs, so one release in onPause must free it.
            wakeLock.setReferenceCounted(false);
        }

		/* レイアウト初期化処理 */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The layout is set only after the window feature request above. The soft-input mode set
        // just before it keeps the keyboard closed when the screen opens.
        setContentView(R.layout.main);

        LinearLayout testLayout = findViewById(R.id.test_layout);
        LinearLayout logViewLayout = findViewById(R.id.logview_layout);
        // Views looked up here are captured by the listeners below; onResume looks up its own
        // references each time it runs.
        Button startButton = findViewById(R.id.start_button);
        Button stopButton = findViewById(R.id.stop_button);
        Button contactButton = findViewById(R.id.button_contact);

        EditText editName = findViewById(R.id.edit_name);
        EditText editTel = findViewById(R.id.edit_tel);
        TextView alarmTimerView = findViewById(R.id.alarm_timer);
        TextView countdownTimeText = findViewById(R.id.countdown_timer);

        LinearLayout alarmLayout = findViewById(R.id.alarm_layout);
        LinearLayout logLayout = findViewById(R.id.log_layout);

        CompoundButton pinSwitch = findViewById(R.id.pinSwitch);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // BackupManagerの生成
            BackupManager backupManager = new BackupManager(this);
        }

        // 過去データのコンバート
        SharedPreferences savedPreferences = getSharedPreferences(PREFS,
                        MODE_PRIVATE);

        // One-time move of settings from the app's default preferences into "user_preferences".
        // The key defaults to true, so the move runs on the first start: it copies through
        // Tool.copySP, marks itself done, and then empties the default store.
        if(savedPreferences.getBoolean("db_convert",true)){
            // コンバートが必要な場合
            SharedPreferences dbPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);

            Tool.copySP(dbPreferences, savedPreferences);

            SharedPreferences.Editor editor = savedPreferences.edit();
            editor.putBoolean("db_convert", false);
            editor.commit();

            editor.clear();
            // The default store is cleared and committed after the copy, so from here on only
            // "user_preferences" holds the settings.
            editor = dbPreferences.edit();
            editor.clear();
            editor.commit();
        }

        // 名前
        name = savedPreferences.getString("name", "");

        // 番号
        num = savedPreferences.getString("num", "");

        // View
        editName.setText(name);
        // The fields show the stored contact. onPause writes whatever is in them back to the same
        // keys.
        editTel.setText(num);

        // 目覚ましの時(hour)
        alarmHour = savedPreferences.getInt("alarm_hour", DEF_alarmHour);

        // 目覚ましの分(min)
        alarmMin = savedPreferences.getInt("alarm_min", DEF_alarmMin);

        // 目覚ましの時刻のミリ秒
        alarmTimeInMillis = savedPreferences.getLong("alarm_time_in_millis", -1);

        // 目覚ましの有効/無効フラグ
        alarmEnableFlag = savedPreferences.getBoolean("alarm_enable_flag",
                false);

        // CallTime
        callingTime = savedPreferences.getInt("calling_time", DEF_CALLING_TIME);

        // 目覚まし時間
        alarmLength = savedPreferences.getInt("alarm_length", DEF_ALARM_LENGTH);

        // 音量（パーセント）
        volPer = savedPreferences.getInt("vol_per", DEF_VOL_PER);

        // repeat 曜日リスト
        repeat_flags[0] = savedPreferences.getBoolean("repeat_01", false);
        // Each weekday flag is stored under its own key, from repeat_01 for index 0 through
        // repeat_07 for index 6. The combined "repeat_flag" is stored separately by the repeat
        // dialog.
        repeat_flags[1] = savedPreferences.getBoolean("repeat_02", false);
        repeat_flags[2] = savedPreferences.getBoolean("repeat_03", false);
        repeat_flags[3] = savedPreferences.getBoolean("repeat_04", false);
        repeat_flags[4] = savedPreferences.getBoolean("repeat_05", false);
        repeat_flags[5] = savedPreferences.getBoolean("repeat_06", false);
        repeat_flags[6] = savedPreferences.getBoolean("repeat_07", false);

        // Labels for the repeat dialog's checklist, in the same index order as repeat_flags.
        repeat_items[0] = getString(R.string.menu_alarm_repeat_01);
        repeat_items[1] = getString(R.string.menu_alarm_repeat_02);
        repeat_items[2] = getString(R.string.menu_alarm_repeat_03);
        repeat_items[3] = getString(R.string.menu_alarm_repeat_04);
        repeat_items[4] = getString(R.string.menu_alarm_repeat_05);
        repeat_items[5] = getString(R.string.menu_alarm_repeat_06);
        repeat_items[6] = getString(R.string.menu_alarm_repeat_07);

        Intent intent = getIntent();

        // The time field shows the set hour and minute even while the alarm is off.
        alarmTimerView.setText(Tool.alarmTime2Text(alarmHour, alarmMin));

        // 有効な場合はカウントダウン表示
        if (alarmEnableFlag) {
            // Only an enabled alarm gets a remaining-time text here. onResume, which runs after
            // onCreate, then attaches a live CountDown to the same view.
            countdownTimeText.setText(Tool
                    .countdownTime2Show(alarmTimeInMillis));
        }

        if (intent != null) {
            int code = intent.getIntExtra("CODE", 0);
            // Another screen can open this one with a "CODE" extra. After it is handled, the extra
            // is overwritten with 0 on this activity's own intent, so a later getIntent() does not
            // act on it again.
            if (code == SHOW_ALARM_TIMER_CODE) {
                // 時間の設定表示（手動起動）
                showAlarmTimer();

                // コードクリア
                intent.putExtra("CODE", 0);
            } else if (code == SHOW_EDIT_NAME_TEL_CODE) {
                // 名前、番号の手動編集コード

                // カーソル表示
                editName.setCursorVisible(true);
                editTel.setCursorVisible(true);

                // コードクリア
                intent.putExtra("CODE", 0);
            }
        }

        // The anonymous listeners below need the activity as a Context, because inside them 'this'
        // is the listener.
        final Context mContext = this;

        // アドレス帳ボタンアクション
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the contacts permission is missing, the check has already asked for it and
                // the tap ends here.
                if(!checkContactPermission()){
                    // 連絡先参照許可が取れなかった時
                    Toast.makeText(mContext, getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                    return;
                }
                // finishFlag false marks the coming pause as a switch to another screen of this
                // app, so onPause skips its warning toast. onPause resets the flag to true
                // afterwards.
                finishFlag = false;
                // 連絡先選択
                ContactAccessor ca = ContactAccessor.getInstance();
                // The chosen contact comes back through onActivityResult under
                // CONTACT_REQUEST_CODE.
                startActivityForResult(ca.getContactPickerIntent(), CONTACT_REQUEST_CODE);

            }
        });

        // Tapping the time area opens the same picker that the CODE 10 extra opens.
        alarmLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // 編集のためにタイマー画面を表示（手動起動）
                showAlarmTimer();
            }
        });

        // ログ表示ボタンアクション
        logViewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ログ表示
                Intent intent = new Intent(v.getContext(),
                        LogViewer.class);
                // Both log areas open LogViewer. finishFlag is cleared after startActivity, which
                // still comes before this activity's onPause.
                v.getContext().startActivity(intent);
                finishFlag = false;
            }
        });

        // ログ表示(非表示時）ボタンアクション
        logLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ログ表示
                Intent intent = new Intent(v.getContext(),
                        LogViewer.class);
                v.getContext().startActivity(intent);
                finishFlag = false;
            }
        });

        // テストボタンアクション
        testLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The test path checks the call permission and asks for confirmation. On OK it
                // schedules a one-off alarm about 32 seconds ahead and opens the alarm dialog in
                // test mode.
                finishFlag = false;
                // パーミッションチェック
                if(!checkCallPhonePermission()){
                    // 電話許可が取れなかった時
                    Toast.makeText(mContext, getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                    return;
                }
                final Context context = v.getContext();
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(getString(R.string.label_test_dialog));
                dialog.setIcon(R.drawable.test_icon);
                dialog.setMessage(getString(R.string.label_test_discription));
                dialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // 「はい」を選択した場合の処理
                                // test toast
                                Toast toast = Toast.makeText(context,
                                        getString(R.string.toast_start_alarm),
                                        Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP, 0, 60);
                                toast.show();

                                long nowMills = System.currentTimeMillis();
                                Calendar now = Calendar.getInstance();
                                now.setTimeInMillis(nowMills);

                                // The test alarm fires TEST_ADD_SEC (31.9 s) after now. The hour
                                // and minute saved below stay the set wake-up time, which Start,
                                // repeat days and a reboot use again.
                                alarmTimeInMillis = now.getTimeInMillis() + TEST_ADD_SEC;

                                SharedPreferences savedPreferences = context
                                        .getSharedPreferences(
                                                PREFS,
                                                MODE_PRIVATE);

                                // 変更内容を保存
                                SharedPreferences.Editor editor = savedPreferences
                                        .edit();
                                // The alarm is stored as enabled with the test time. lastlog_time
                                // -1 and lastlog_ret -2 clear the last result, which onResume
                                // reads as "no log yet" because neither value is above zero.
                                editor.putBoolean("alarm_enable_flag", true);
                                editor.putInt("alarm_hour", alarmHour);
                                editor.putInt("alarm_min", alarmMin);

                                editor.putLong("lastlog_time", -1);
                                editor.putInt("lastlog_ret", -2);

                                editor.putLong("alarm_time_in_millis",
                                        alarmTimeInMillis);

                                // commit() writes synchronously, so the new values are stored
                                // before Tool.setAlarms runs; that method receives only the
                                // context.
                                editor.commit();

                                Tool.setAlarms(context);

                                // When the screen is pinned, unpinning is scheduled 10 seconds
                                // before the test time. With 31.9 s to go, that is about 21.9 s
                                // from now.
                                if(isPinScreen()) {
                                    setStopPinScreenTimer(alarmTimeInMillis);
                                }

                                // 目覚ましONでない場合はトースト表示して目覚ましON
                                if (!alarmEnableFlag) {
                                    // The toast appears only when the alarm was off before; the
                                    // stored flag was already set to true above.
                                    Toast startToast = Toast.makeText(context,
                                            context.getText(R.string.toast_start_alarm),
                                            Toast.LENGTH_SHORT);
                                    startToast.setGravity(Gravity.TOP, 0, 60);
                                    startToast.show();

                                    alarmEnableFlag = true;
                                }

                                // テスト用ダイアログを表示する
                                Intent it = new Intent(context,
                                        AlarmDialog.class);
                                // The "test" extra is passed to AlarmDialog. finishFlag is cleared
                                // so that the pause caused by opening it shows no warning toast.
                                it.putExtra("test", true);
                                context.startActivity(it);
                                finishFlag = false;
                            }
                        });

                // Cancel only confirms with a toast; nothing is stored or scheduled.
                dialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // 「いいえ」を選択した場合の処理
                                Toast toast = Toast.makeText(context,
                                        getString(R.string.toast_cancel),
                                        Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP, 0, 60);
                                toast.show();
                            }
                        });

                // ダイアログ表示
                dialog.show();
            }
        });

        // 開始ボタンアクション
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // パーミッションチェック
                if(!checkCallPhonePermission()){
                    // 電話許可が取れなかった時
                    Toast.makeText(mContext, getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                    return;
                }
                // Start writes the enabled state and the next alarm time, then schedules it. When
                // the alarm is already on, the button reads label_restart and the same steps run
                // again.
                SharedPreferences savedPreferences = mContext
                        .getSharedPreferences(
                                PREFS,
                                MODE_PRIVATE);

                // 変更内容を保存
                SharedPreferences.Editor editor = savedPreferences
                        .edit();
                editor.putBoolean("alarm_enable_flag", true);
                editor.putInt("alarm_hour", alarmHour);
                editor.putInt("alarm_min", alarmMin);

                editor.putLong("lastlog_time", -1);
                editor.putInt("lastlog_ret", -2);

                // The alarm time is recomputed from alarmHour and alarmMin by
                // Tool.alarmTimeInMillis on every press, not reused from the stored value.
                alarmTimeInMillis = Tool.alarmTimeInMillis(alarmHour, alarmMin, mContext);
                editor.putLong("alarm_time_in_millis",
                        alarmTimeInMillis);
                editor.commit();

                Tool.setAlarms(mContext);

                if(isPinScreen()) {
                    // On a pinned screen, the unpin is timed for 10 seconds before the alarm.
                    // setStopPinScreenTimer drops any unpin still pending from an earlier time
                    // first.
                    setStopPinScreenTimer(alarmTimeInMillis);
                }

                // 目覚ましONでない場合はトースト表示して目覚ましON
                if (!alarmEnableFlag) {
                    Toast toast = Toast.makeText(
                            mContext,
                            mContext.getText(R.string.toast_start_alarm),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 60);
                    toast.show();

                    // Only a first start, with the alarm off before, shows the toast and tells
                    // BackupManager that the settings changed.
                    alarmEnableFlag = true;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if(isPinScreen()) {
                            setStopPinScreenTimer(alarmTimeInMillis);
                        }
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                        // 設定変更でBackUp
                        BackupManager backupManager = new BackupManager(mContext);
                        backupManager.dataChanged();
                    }
                }

                // onResume is called directly to redraw the buttons, countdown, wake lock and pin
                // switch from the values just committed.
                onResume();
            }
        });

        // 停止ボタンアクション
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stop works in two modes. With the alarm on, it turns the alarm off, logs the
                // stop and cancels everything; with the alarm off, the button reads label_close
                // and finishes the activity.
                if (alarmEnableFlag) {
                    // 目覚まし設定をOFF
                    alarmEnableFlag = false;

                    Toast toast = Toast.makeText(mContext,
                            mContext.getText(R.string.toast_stop_alarm),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 60);
                    toast.show();

                    stopButton.setText(getString(R.string.label_close));
                    startButton.setText(getString(R.string.label_start));

                    // ログ追加
                    LogItem item = new LogItem();
                    // Flag 20 is the code this screen logs for a manual stop. The same 20 goes
                    // into "lastlog_ret", so onResume shows this entry in the log area.
                    item.setFlag(20);
                    item.setName(name);
                    item.setNum(num);
                    item.setAlarm(alarmTimeInMillis);
                    item.setDate(System.currentTimeMillis());
                    Tool.addLogItem(item, mContext);

                    SharedPreferences savedPreferences = mContext
                            .getSharedPreferences(PREFS,
                                    MODE_PRIVATE);

                    // 停止設定をSharedPreferenceに保存
                    SharedPreferences.Editor editor = savedPreferences.edit();

                    // 各パラメータ更新
                    editor.putBoolean("alarm_enable_flag", false);
                    editor.putLong("lastlog_time", System.currentTimeMillis());
                    editor.putInt("lastlog_ret", 20);
                    editor.commit();

                    // キャンセル処理
                    Tool.cancelAlarms(mContext);

                    // 固定表示の場合は停止
                    if(isPinScreen()) {
                        // Unchecking the switch runs its listener, which ends the pinning. The
                        // pending unpin task is then removed in any case.
                        pinSwitch.setChecked(false);
                    }
                    cancelStopPinScreenTimer();

                    // On Android 10 and above, the keep-screen-on flag and the proximity wake lock
                    // are dropped at once instead of waiting for onResume.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // WakeLock保持中なら解除
                        if(wakeLock.isHeld()) {
                            wakeLock.release( PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY );
                        }
                    }

                    // Redraws the screen in its alarm-off state from the values just committed.
                    onResume();
                } else {
                    finish();
                }

                // カウントダウンキャンセル
                if (countDown != null) {
                    // These last steps run in both modes, so even Close cancels any countdown and
                    // any scheduled alarms.
                    countDown.cancelAll();
                }
                countdownTimeText.setText("");

                Tool.cancelAlarms(mContext);
            }
        });

        // 名前フィールドアクション
        editName.setOnClickListener(new View.OnClickListener(){
            // The cursor appears on a tap. The CODE 20 extra turns it on without a tap.
            @Override
            public void onClick(View view){
                // カーソル表示
                editName.setCursorVisible(true);
            }
        });

        // Done on the keyboard hides it. Returning false lets the default editor handling run as
        // well.
        editName.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard();
                }
                return false;
            }
        });

        // 電話番号フィールドアクション
        editTel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // カーソル表示
                editTel.setCursorVisible(true);
            }
        });

        editTel.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard();
                }
                return false;
            }
        });

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Gather a reference to the top level parent layout for your activity.
        adContainerView = findViewById(R.id.ad_view_container);
        // Create a new ad view.
        adView = new AdView(this);
        // The ad unit id comes from a string resource. The view is added before the free/paid
        // choice, so the paid build keeps an empty view inside a hidden container.
        adView.setAdUnitId(getString(R.string.admob_ad_unit_id_banner));

        // Add the new ad view to the ad container.
        adContainerView.addView(adView);

        // フリー版のみバナー広告設定
        if(isFreeApp) {
            // Only the free build requests an ad, with a size worked out from the screen width in
            // getAdSize.
            loadBanner();
        } else {
            // Free版コンテナ非表示
            adContainerView.setVisibility(View.GONE);
        }

        // Android 10以上でなければスクリーン固定スイッチ非表示
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ){
            // Screen pinning is offered only on Android 10 and above, the same versions that
            // create the wake lock.
            pinSwitch.setVisibility(View.GONE);
        }

        // 画面固定ON/OFFスイッチリスナー
        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onResume calls setChecked to mirror the real pin state, which fires this
                // listener. The isPinScreen guards keep that echo from pinning or unpinning a
                // second time.
                if(isChecked) {
                    if(!isPinScreen()) {
                        // 画面固定
                        startLockTask();
                        // タイマーセット
                        if (alarmEnableFlag) {
                            // An unpin is scheduled only for an enabled alarm. With the alarm off,
                            // the pin stays until the user lifts it.
                            setStopPinScreenTimer(alarmTimeInMillis);
                        }
                    }
                } else {
                    if(isPinScreen()) {
                        // 画面固定解除
                        stopPinScreen();
                        // 待機中のタイマーを必ずキャンセル
                        if (alarmEnableFlag) {
                            cancelStopPinScreenTimer();
                        }
                    }
                }
            }
        });

    }

    /**
     * Ends lock task mode only while the screen is pinned, so the delayed task and the switch can
     * call it without checking first.
     */
    private void stopPinScreen(){
        // 画面固定中の場合のみ解除
        if(isPinScreen()) {
            stopLockTask();
        }
    }

    /**
     * On Android 6 and above only the user-pinned state counts, not LOCK_TASK_MODE_LOCKED. Older
     * versions fall back to whether any lock task mode is on.
     */
    private boolean isPinScreen(){
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (manager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED);
        }
        else {
            //noinspection deprecation
            return manager.isInLockTaskMode();
        }
    }

    /**
     * The delay is the time to the alarm minus 10 seconds: an alarm 5 minutes away gives 300000 -
     * 10000 = 290000 ms. An alarm less than 10 seconds away gives zero or a negative delay, and
     * the handler then runs the task as soon as it can.
     */
    private void setStopPinScreenTimer(long alarmTime){
        long stopPinScreenTime = alarmTime - System.currentTimeMillis() - 10000;
        // A stop still pending for an earlier alarm time is removed first.
        cancelStopPinScreenTimer();
        stopPinScreenHandler.postDelayed(stopPinScreenRunnable, stopPinScreenTime);
    }

    /**
     * Removes every pending post of the single runnable, so repeated scheduling never leaves two
     * unpins queued.
     */
    private void cancelStopPinScreenTimer(){
        stopPinScreenHandler.removeCallbacks(stopPinScreenRunnable);
    }

    // オプションメニュー生成

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds the calling time, alarm length, volume and repeat entries that
        // the two methods below tick and handle.
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Ticks the item matching each current setting every time the menu opens. The switches
        // have no default, so a value outside the constants leaves its group unticked. With
        // isJB_MR1 set, the keep-calling item is shown ticked whatever callingTime holds.
        if(isJB_MR1) {
            // メニューにチェック表示
            menu.findItem(R.id.calling_time_10).setChecked(true);
        } else {
            switch (callingTime) {
                case CALLING_TIME_01:
                    // 短時間
                    menu.findItem(R.id.calling_time_01).setChecked(true);
                    break;
                case CALLING_TIME_02:
                    // 中時間
                    menu.findItem(R.id.calling_time_02).setChecked(true);
                    break;
                case CALLING_TIME_03:
                    // 長時間
                    menu.findItem(R.id.calling_time_03).setChecked(true);
                    break;
                case CALLING_TIME_10:
                    // 鳴らし続ける
                    menu.findItem(R.id.calling_time_10).setChecked(true);
                    break;
            }
        }

        switch (alarmLength) {
            case ALARM_LENGTH_01:
                // 短時間
                menu.findItem(R.id.alarm_length_01).setChecked(true);
                break;
            case ALARM_LENGTH_02:
                // 中時間
                menu.findItem(R.id.alarm_length_02).setChecked(true);
                break;
            case ALARM_LENGTH_03:
                // 長時間
                menu.findItem(R.id.alarm_length_03).setChecked(true);
                break;
            case ALARM_LENGTH_10:
                // 鳴らし続ける
                menu.findItem(R.id.alarm_length_10).setChecked(true);
                break;
        }

        switch (volPer) {
            case ALARM_VOL_01:
                menu.findItem(R.id.alarm_vol_01).setChecked(true);
                break;
            case ALARM_VOL_02:
                menu.findItem(R.id.alarm_vol_02).setChecked(true);
                break;
            case ALARM_VOL_03:
                menu.findItem(R.id.alarm_vol_03).setChecked(true);
                break;
            case ALARM_VOL_04:
                menu.findItem(R.id.alarm_vol_04).setChecked(true);
                break;
            case ALARM_VOL_10:
                menu.findItem(R.id.alarm_vol_10).setChecked(true);
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection updates the static setting and shows a toast. The shared save at the end
        // then writes calling_time, alarm_length and vol_per for any item, even one that changed
        // nothing.
        SharedPreferences.Editor editor = null;
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        switch (item.getItemId()) {
            // Each calling-time item stores its value. With isJB_MR1 set, the toast shows
            // toast_jb_mr1 instead of confirming the choice.
            case R.id.calling_time_01:
                callingTime = CALLING_TIME_01;
                if(isJB_MR1) {
                    Toast.makeText(this, getString(R.string.toast_jb_mr1), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "\"" + getString(R.string.menu_short_time) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.calling_time_02:
                callingTime = CALLING_TIME_02;
                if(isJB_MR1) {
                    Toast.makeText(this, getString(R.string.toast_jb_mr1), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "\"" + getString(R.string.menu_middle_time) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.calling_time_03:
                callingTime = CALLING_TIME_03;
                if(isJB_MR1) {
                    Toast.makeText(this, getString(R.string.toast_jb_mr1), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "\"" + getString(R.string.menu_long_time) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.calling_time_10:
                callingTime = CALLING_TIME_10;
                if(isJB_MR1) {
                    Toast.makeText(this, getString(R.string.toast_jb_mr1), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "\"" + getString(R.string.menu_non_stop) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                }
                break;
            // The group header only shows a hint, chosen by the version flags: isJB_MR1 is checked
            // first, then isKK, and otherwise the selection prompt appears.
            case R.id.calling_time:
                // JBMR1判定
                if(isJB_MR1) {
                    Toast.makeText(this, getString(R.string.toast_jb_mr1), Toast.LENGTH_SHORT).show();
                } else if(isKK) {
                    Toast.makeText(this, getString(R.string.toast_no_auto_kill), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.toast_select_calling_time), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.term_of_use:
                // 利用規約画面表示
                Intent intent = new Intent(this , TermOfUseActivity.class);
                startActivity(intent);
                finishFlag = false;
                break;
            // This is the same warning dialog that onCreate shows once on Android 10 and above.
            case R.id.if_not_call:
                // 未着信警告
                showIfNotCallDialog();
                break;
            case R.id.alarm_length:
                Toast.makeText(this, getString(R.string.toast_select_alarm_length), Toast.LENGTH_LONG).show();
                break;
            case R.id.alarm_length_01:
                alarmLength = ALARM_LENGTH_01;
                Toast.makeText(this, "\"" + getString(R.string.menu_alarm_length_01) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                break;
            case R.id.alarm_length_02:
                alarmLength = ALARM_LENGTH_02;
                Toast.makeText(this, "\"" + getString(R.string.menu_alarm_length_02) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                break;
            case R.id.alarm_length_03:
                alarmLength = ALARM_LENGTH_03;
                Toast.makeText(this, "\"" + getString(R.string.menu_alarm_length_03) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                break;
            case R.id.alarm_length_10:
                alarmLength = ALARM_LENGTH_10;
                Toast.makeText(this, "\"" + getString(R.string.menu_alarm_length_10) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                break;
            case R.id.alarm_vol:
                Toast.makeText(this, getString(R.string.toast_select_alarm_vol), Toast.LENGTH_LONG).show();
                break;
            case R.id.alarm_vol_01:
                volPer = ALARM_VOL_01;
                Toast.makeText(this, "\"" + getString(R.string.menu_alarm_vol_01) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                break;
            case R.id.alarm_vol_02:
                volPer = ALARM_VOL_02;
                Toast.makeText(this, "\"" + getString(R.string.menu_alarm_vol_02) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                break;
            case R.id.alarm_vol_03:
                volPer = ALARM_VOL_03;
                Toast.makeText(this, "\"" + getString(R.string.menu_alarm_vol_03) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                break;
            case R.id.alarm_vol_04:
                volPer = ALARM_VOL_04;
                Toast.makeText(this, "\"" + getString(R.string.menu_alarm_vol_04) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                break;
            case R.id.alarm_vol_10:
                volPer = ALARM_VOL_10;
                Toast.makeText(this, "\"" + getString(R.string.menu_alarm_vol_10) + "\" " + getString(R.string.toast_selected), Toast.LENGTH_SHORT).show();
                break;
            // Repeat days in the free build reset all seven day keys and repeat_flag to false and
            // offer the url below. The other build edits repeat_flags in a checklist dialog.
            case R.id.alarm_repeat:
                if(AppIndependent.isFreeApp) {
                    // フリー版保存
                    editor = sp.edit();
                    editor.putBoolean("repeat_01", false);
                    editor.putBoolean("repeat_02", false);
                    editor.putBoolean("repeat_03", false);
                    editor.putBoolean("repeat_04", false);
                    editor.putBoolean("repeat_05", false);
                    editor.putBoolean("repeat_06", false);
                    editor.putBoolean("repeat_07", false);
                    editor.putBoolean("repeat_flag", false);
                    editor.commit();

                    // フリー版警告ダイアログ
                    AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
                    alertDlgBuilder.setTitle(getString(R.string.menu_alarm_repeat));
                    alertDlgBuilder.setMessage(getString(R.string.label_free_app));
                    alertDlgBuilder.setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK opens url with ACTION_VIEW. finishFlag false keeps
                                    // onPause from showing its warning.
                                    Uri uri=Uri.parse(url);
                                    Intent intent =new Intent(Intent.ACTION_VIEW,uri);
                                    startActivity(intent);
                                    finishFlag = false;
                                }
                            });
                    alertDlgBuilder.setNegativeButton(
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 何もしない
                                }
                            });
                    alertDlgBuilder.setCancelable(true);
                    // ダイアログの作成と表示
                    AlertDialog alertDlg = alertDlgBuilder.create();
                    alertDlg.show();
                } else {
                    // Checklist taps change repeat_flags at once, before OK is pressed, so Cancel
                    // must reload the array from the stored keys to undo them.
                    final Context mContext = this;
                    // プラス版フラグ設定ダイアログ
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.menu_alarm_repeat))
                            .setMultiChoiceItems(repeat_items, repeat_flags, new DialogInterface.OnMultiChoiceClickListener() {
                                // dialog: ダイアログインターフェース, which: 押されたアイテムのインデックス
                                // isChecked: チェックの真偽値（チェックを入れたときは真）
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // checkedItemsはアイテムのindex=0が0、以降1、2、...となる
                                    repeat_flags[which] = isChecked;
                                }
                            })
                            // OKボタン
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // dialog: ダイアログインターフェース, which: 押されたボタンのインデックス
                                public void onClick(DialogInterface dialog, int which) {
                                    // 設定保存
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putBoolean("repeat_01", repeat_flags[0]);
                                    editor.putBoolean("repeat_02", repeat_flags[1]);
                                    editor.putBoolean("repeat_03", repeat_flags[2]);
                                    editor.putBoolean("repeat_04", repeat_flags[3]);
                                    editor.putBoolean("repeat_05", repeat_flags[4]);
                                    editor.putBoolean("repeat_06", repeat_flags[5]);
                                    editor.putBoolean("repeat_07", repeat_flags[6]);
                                    // repeat_flag is true when any day is ticked. onResume uses it
                                    // to choose the repeat icon and the day-list label; for
                                    // example, indexes 1 and 3 ticked give true and a label like
                                    // Mon/Wed.
                                    if (repeat_flags[0] || repeat_flags[1] || repeat_flags[2] || repeat_flags[3] || repeat_flags[4] || repeat_flags[5] || repeat_flags[6]) {
                                        editor.putBoolean("repeat_flag", true);
                                    } else {
                                        editor.putBoolean("repeat_flag", false);
                                    }
                                    editor.commit();

                                    Toast.makeText(mContext, getString(R.string.toast_select_alarm_repeat_ok), Toast.LENGTH_LONG).show();

                                    // Redraws at once so the label shows the new days.
                                    onResume();
                                }
                            })
                            // Cancelボタン
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                // which: 押されたボタンのインデックス
                                public void onClick(DialogInterface dialog, int which) {
                                    // 保存済みの設定に戻してキャンセル
                                    Toast.makeText(mContext, getString(R.string.toast_select_alarm_repeat_cancel), Toast.LENGTH_LONG).show();
                                    repeat_flags[0] = sp.getBoolean("repeat_01", false);
                                    repeat_flags[1] = sp.getBoolean("repeat_02", false);
                                    repeat_flags[2] = sp.getBoolean("repeat_03", false);
                                    repeat_flags[3] = sp.getBoolean("repeat_04", false);
                                    repeat_flags[4] = sp.getBoolean("repeat_05", false);
                                    repeat_flags[5] = sp.getBoolean("repeat_06", false);
                                    repeat_flags[6] = sp.getBoolean("repeat_07", false);
                                }
                            })
                            .show();
                }
            // The show() calls return immediately, so the shared save below runs before the user
            // answers either repeat dialog. It writes only the three non-repeat settings.
            break;
        }
        // 設定保存
        editor = sp.edit();
        editor.putInt("calling_time", callingTime);
        editor.putInt("alarm_length", alarmLength);
        editor.putInt("vol_per", volPer);
        // commit() is synchronous, so the three settings are stored before the method returns.
        editor.commit();

        return true;
    }

    // 連絡先参照結果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the contact picker's OK result when it carries a URI. The map from
        // ContactAccessor.getTelData is read under "name" and "num", and both values are stored at
        // once instead of waiting for onPause.
        if (requestCode == CONTACT_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                ContactAccessor ca = ContactAccessor.getInstance();
                Map telData = ca.getTelData(this, data);
                name = (String) telData.get("name");
                num = (String) telData.get("num");

                // 名前、番号を設定
                EditText editName = findViewById(R.id.edit_name);
                EditText editTel = findViewById(R.id.edit_tel);

                editName.setText(name);
                editTel.setText(num);

                // 設定保存
                SharedPreferences preferences = getSharedPreferences(
                        PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("name", name);
                editor.putString("num", num);
                editor.commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An enabled alarm's countdown is left alone here; only an idle one is cancelled. The ad
        // view is destroyed either way.
        if (!alarmEnableFlag && countDown != null) {
            // カウントダウンキャンセル
            countDown.cancelAll();

        }
        adView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The fields' current text is saved on every pause, so typed edits are kept even without
        // the contact picker. Prefixing "" turns each Editable into a String.
        EditText editName = findViewById(R.id.edit_name);
        EditText editTel = findViewById(R.id.edit_tel);

        // プリファレンスのオブジェクトを作成
        SharedPreferences preferences = getSharedPreferences(PREFS,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("name", "" + editName.getText());
        editor.putString("num", "" + editTel.getText());
        editor.commit();

        // finishFlag true means this screen's own launches did not cause the pause. In that case,
        // on Android 10 and above with an alarm on, a toast repeats the not-call warning.
        if (finishFlag) {
            // 終了時に未着信警告
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && alarmEnableFlag) {
                Toast.makeText(this, getString(R.string.if_not_call_msg), Toast.LENGTH_LONG).show();
            }
        }
        // 初期値に戻して終了
        finishFlag = true;

        // スクリーン属性解除
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // WakeLock保持中なら解除
        if(wakeLock != null && wakeLock.isHeld()) {
            // The wake lock is not reference counted, so one release frees it however many times
            // onResume acquired it. Below Android 10 it is null, hence the check.
            wakeLock.release( PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY );
        }
    }

    @Override
    protected void onResume() {
        // Rebuilds the screen from preferences: the alarm time and flag, the repeat label, the
        // wake lock, the countdown or last log entry, and the pin switch. Click handlers also call
        // it directly to refresh after a change.
        super.onResume();


        TextView countdownTimerView = findViewById(R.id.countdown_timer);

        SharedPreferences savedPreferences = getSharedPreferences(PREFS,
                MODE_PRIVATE);
        // 目覚ましの時刻のミリ秒
        alarmTimeInMillis = savedPreferences.getLong("alarm_time_in_millis", -1);

        // 目覚ましの有効/無効フラグ
        alarmEnableFlag = savedPreferences.getBoolean("alarm_enable_flag",
                false);

        // 目覚まし時間が現在時刻より過去の場合には表示と設定値を修正
        long leftTime = alarmTimeInMillis - System.currentTimeMillis();
        // A stored time already in the past turns the alarm off and stores that. For example, an
        // alarm set for 07:00 seen at 07:05 has leftTime -300000 ms. An unset time of -1 always
        // lands here.
        if (leftTime < 0) {
            Log.d(TAG, "Main.onResume(): Time over.");

            alarmEnableFlag = false;
            SharedPreferences.Editor editor = savedPreferences.edit();
            editor.putBoolean("alarm_enable_flag", alarmEnableFlag);
            editor.commit();
        }

        // The -1 defaults, like the -1 and -2 written by Start and Test, read as "no result yet"
        // further down.
        long lastLogTime = savedPreferences.getLong("lastlog_time", -1);
        int lastLogRet = savedPreferences.getInt("lastlog_ret",
                -1);

        LinearLayout logLayout = findViewById(R.id.log_layout);
        LinearLayout countdownLayout = findViewById(R.id.countdown_layout);
        Button startButton = findViewById(R.id.start_button);
        Button stopButton = findViewById(R.id.stop_button);
        ImageView alarmIcon = findViewById(R.id.alarm_icon);
        TextView alarmTimerLabel = findViewById(R.id.alarm_timer_label);

        boolean repeat_flag = savedPreferences.getBoolean("repeat_flag", false);

        // With repeat days, the label lists the ticked weekdays; without them, it shows the plain
        // alarm label.
        if (repeat_flag) {
            alarmIcon.setImageResource(R.drawable.alarm_icon_repeat);

            Calendar cal = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK is 1 for Sunday, so subtracting (dow - 1) days gives this
            // week's Sunday at the current time of day. On a Wednesday, dow is 4 and 3 × 86400000
            // ms are taken off. Only the weekday of these dates is formatted, so the time of day
            // does not matter.
            int dow = cal.get(Calendar.DAY_OF_WEEK);

            // 今日の時間をミリ秒に
            long nowMills = cal.getTimeInMillis();

            // 今週の日曜日のミリ秒
            long weekMills = nowMills - (dow - 1) * (24 * 60 * 60 * 1000);
            Date weekDateTime = new Date(weekMills);

            int weekCount = 0;

            for (int i = 0; i <= 6; i++) {
                weekCount++;
            }

            // 短縮形
            SimpleDateFormat week = new SimpleDateFormat("E"); // 曜日
            if (weekCount < 3) {
                // フル表記
                week = new SimpleDateFormat("EEEE"); // 曜日
            }
            String weekS = null;
            // Index i becomes Sunday plus i days, so repeat_flags[0] is Sunday and repeat_flags[6]
            // is Saturday. Names are joined with "/"; for example, indexes 1 and 5 give something
            // like Mon/Fri in an English locale.
            for (int i = 0; i <= 6; i++) {
                if (repeat_flags[i]) {
                    weekDateTime.setTime(weekMills + (i * 24 * 60 * 60 * 1000));
                    if (weekS == null) {
                        weekS = week.format(weekDateTime);
                    } else {
                        weekS = weekS + "/" + week.format(weekDateTime);
                    }
                }
            }
            alarmTimerLabel.setText(weekS);

        } else {
            alarmIcon.setImageResource(R.drawable.alarm_icon);
            alarmTimerLabel.setText(getString(R.string.labe_alarm));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // スクリーン属性設定
            if(alarmEnableFlag) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Wakeロックの取得
                long releaseMillis = (alarmTimeInMillis - System.currentTimeMillis()) - 1000;
                if(releaseMillis < 0) {
                    releaseMillis = 3000L;
                }
                // wakeLock is created only on SDK 29 and above in onCreate, which is why this
                // block sits under the same Android 10 (Q) check.
                wakeLock.acquire(releaseMillis);
            } else {
                // With the alarm off, the screen may sleep again and a held wake lock is let go.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // WakeLock保持中なら解除
                if(wakeLock.isHeld()) {
                    wakeLock.release( PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY );
                }
            }
        }

        // With the alarm off, the pending unpin, the countdown and the active notification are
        // cleared, and the bottom area shows either the countdown row or the last log entry.
        if (!alarmEnableFlag) {
            // 待機中のタイマーを必ずキャンセル
            cancelStopPinScreenTimer();

            stopButton.setText(getString(R.string.label_close));
            startButton.setText(getString(R.string.label_start));

            // カウントダウンキャンセル
            if (countDown != null) {
                countDown.cancelAll();
            }
            countdownTimerView.setText("");

            // NotificationManagerの取得
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // 表示中の通知をキャンセル
            notificationManager.cancel(NOTIFY_ACTIVE);

            // ログ
            ImageView showLogIcon = findViewById(R.id.show_log_icon);
            TextView showTime = findViewById(R.id.show_time);
            TextView showLog = findViewById(R.id.show_log);

            // Both values at or below zero mean no log result since the last Start or Test, so the
            // empty countdown row is shown. Otherwise a LogItem built from them fills the log row,
            // with the current time used when no time is stored.
            if( lastLogTime <= 0 && lastLogRet <= 0){
                // 未設定の場合
                countdownLayout.setVisibility(View.VISIBLE);

                logLayout.setVisibility(View.GONE);
            }else{
                LogItem item = new LogItem();
                item.setFlag(lastLogRet);
                item.setName(name);
                item.setNum(num);
                item.setAlarm(alarmTimeInMillis);
                if(lastLogTime > 0){
                    item.setDate(lastLogTime);
                }else{
                    item.setDate(System.currentTimeMillis());
                }

                // 日時
                showTime.setText(item.getDateDate(this));

                // アイコン
                showLogIcon.setImageResource(item.getIcon());

                // ログ
                showLog.setText(item.getLogName(this));

                countdownLayout.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
            }
            Intent intent = getIntent();

            // Extras of the intent that opened the activity. "remainder" replaces the log row with
            // the alarm-set text and clears the reminder notification, while "log" only clears the
            // log notification. Both are read only while the alarm is off.
            if(intent != null){
                // 別画面から再開
                if(intent.getBooleanExtra("remainder", false)){
                    // リマインダからの再開
                    countdownTimerView
                            .setText(getString(R.string.alarm_set_now));
                    logLayout.setVisibility(View.GONE);
                    countdownLayout.setVisibility(View.VISIBLE);

                    // test toast
                    Toast toast = Toast.makeText(this,
                            getText(R.string.toast_remainder),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 60);
                    toast.show();

                    // リマインダ通知のキャンセル
                    notificationManager.cancel(NOTIFY_REMINDER);
                }

                if(intent.getBooleanExtra("log", false)){
                    // ログから再開
                    // ログ通知のキャンセル
                    notificationManager.cancel(NOTIFY_LOG);
                }
            }
        } else {
            // カウントダウン
            countDown = new CountDown(countdownTimerView,
                    alarmTimeInMillis,
                    this);

            countdownLayout.setVisibility(View.VISIBLE);

            logLayout.setVisibility(View.GONE);

            stopButton.setText(getString(R.string.label_stop));
            startButton.setText(getString(R.string.label_restart));
        }


        // ロック表示
        CompoundButton pinSwitch = findViewById(R.id.pinSwitch);
        // The switch mirrors the actual pin state, which can change outside the app. Setting it
        // fires the listener, whose guards make that call do nothing further.
        if(isPinScreen()) {
            pinSwitch.setChecked(true);
        } else {
            pinSwitch.setChecked(false);
        }
    }

    /**
     * Opens a 24-hour time picker on the current setting. Choosing a time stores it; if the alarm
     * is on, it is rescheduled at once, otherwise the user is asked to press Start.
     */
    public void showAlarmTimer() {
        TextView alarmTime = findViewById(R.id.alarm_timer);
        TextView countdownTimeText = findViewById(R.id.countdown_timer);
        final Context mContext = this;
        // タイマーを設定するダイアログを作成する
        TimePickerDialog dialog;

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

            // onTimeSet()
            // timerPicker： 設定を行ったTimePickerのインスタンス
            // hourOfDay： TimePickerで選択された時（時刻は24時間表記）
            // minute： TimePickerで選択された分
            @Override
            public void onTimeSet(TimePicker timerPicker, int hourOfDay,
                    int minute) {

                // カウントダウンキャンセル
                if (countDown != null) {
                    // The old countdown is stopped first because the new time makes it wrong. A
                    // new one is created only when the alarm is on.
                    countDown.cancelAll();
                }

                // 時間の保存
                alarmHour = hourOfDay;
                alarmMin = minute;
                alarmTime.setText(Tool.alarmTime2Text(alarmHour, alarmMin));

                // Converted once here, so the field, the preferences and the new CountDown all get
                // the same millisecond value.
                alarmTimeInMillis = Tool.alarmTimeInMillis(hourOfDay, minute, mContext);

                SharedPreferences savedPreferences = mContext
                        .getSharedPreferences(PREFS, MODE_PRIVATE);

                // 変更内容を保存
                SharedPreferences.Editor editor = savedPreferences.edit();
                editor.putInt("alarm_hour", hourOfDay);
                editor.putInt("alarm_min", minute);
                editor.putLong("alarm_time_in_millis",alarmTimeInMillis);
                editor.commit();

                // 目覚ましON状態で時間を変更したらAlarm設定を変更
                if (alarmEnableFlag) {
                    // カウントダウン開始
                    countDown = new CountDown(countdownTimeText, alarmTimeInMillis, mContext);
                    // 残り時間表示
                    countdownTimeText.setText(Tool.countdownTime2Show(alarmTimeInMillis));

                    // アラーム設定
                    Tool.setAlarms(mContext);
                } else {
                    countdownTimeText.setText("");
                    // 開始ボタンを押すよう促す
                    Toast toast = Toast.makeText(mContext,mContext.getText(R.string.toast_push_start_button),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 60);
                    toast.show();
                }
            }
        };


        // インスタンスを作成し設定画面を表示する
        // 引数1： コンテキスト
        // 引数2： 時刻設定リスナー
        // 引数3：初期表示用 時間
        // 引数4：初期表示用 分
        // 引数5：BooleanでhourOfDayを24時間表記にするかどうかを設定する。
        if (alarmHour >= 0 && alarmMin >= 0) {
            // A negative hour or minute falls back to 7:00, the same default onCreate uses.
            dialog = new TimePickerDialog(
                    this,
                    timeListener,
                    alarmHour,
                    alarmMin,
                    true);
        } else {
            dialog = new TimePickerDialog(
                    this,
                    timeListener,
                    DEF_alarmHour,
                    DEF_alarmMin,
                    true);
        }

        dialog.setMessage(getString(R.string.alarm_timepicker));
        dialog.setIcon(R.drawable.alarm_icon);

        // ダイアログ枠外タッチ時に閉じる
        dialog.setCanceledOnTouchOutside(true);

        // ダイアログ表示
        dialog.show();
    }

    /**
     * When no view has focus, a fresh unattached View stands in, so the call still has a view to
     * take a window token from.
     */
    public void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // フォーカスを外す
        View view = getCurrentFocus();
        if (view == null)
            view = new View(this);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The message joins the main warning and a second text with a blank line. OK only closes the
     * dialog, and it can also be dismissed with back.
     */
    public void showIfNotCallDialog(){
        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
        alertDlgBuilder.setTitle(getString(R.string.if_not_call_title));
        alertDlgBuilder.setMessage(getString(R.string.if_not_call_msg) + "\n\n" + getString(R.string.if_not_call_msg2));
        alertDlgBuilder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                });
        alertDlgBuilder.setCancelable(true);
        // ダイアログの作成と表示
        AlertDialog alertDlg = alertDlgBuilder.create();
        alertDlg.show();
    }

    /* コンタクト/連絡先アクセス権限確認処理 */
    public boolean checkContactPermission() {
        // Below Android 6 permissions are granted at install, so the result is true. From Android
        // 6 on, a missing grant triggers the system request and returns false at once, without
        // waiting for the user's answer.
        boolean status = false;
        //パーミッションチェック
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android6以上へのパーミッション取得ダイアログ表示

            if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);

                return false;
            } else {
                status = true;
            }
        } else {
            status = true;
        }
        return status;
    }

    /* アクセス権限確認処理 */
    public boolean checkCallPhonePermission() {

        // Same pattern for CALL_PHONE, which Start and Test need before they schedule anything.
        boolean status = false;
        //パーミッションチェック
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){


            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED){

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                        PERMISSIONS_REQUEST_PHONE_CALL);

                return false;
            } else {
                status = true;

            }
        } else {
            status = true;
        }
        return status;
    }

    /**
     * Builds a plain request and sets the adaptive size before loadAd, because an AdView must have
     * its size before it loads.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Get the ad size with screen width. You can also set the ad size and adUnitId
        // statically in the layout XML instead of programmatically.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    // 画面幅(dp)から広告サイズを取得する
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp is pixels divided by density: 1080 px at density 2.625 gives 411.43, and the
        // cast cuts it to 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Here, an anchored adaptive ad is requested. To get an inline adaptive ad, use the
        // AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize method.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
