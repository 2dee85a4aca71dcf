package com.prinevia.toy.AutoWakeUpCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    private Main launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Main.class, launch).setup().get();
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsSavedNameNumberAndAlarmTime() {
        prefs.edit().putString("name", "Alice").putString("num", "090-1234")
                .putInt("alarm_hour", 6).putInt("alarm_min", 5).commit();

        Main main = launch();

        assertEquals("Alice", text(main, R.id.edit_name));
        assertEquals("090-1234", text(main, R.id.edit_tel));
        assertEquals("06:05", text(main, R.id.alarm_timer));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
    }
}
