/*
 * Checks the stored call log and the screens around it. Tool.addLogItem writes LogItem entries
 * into the JSON array in preferences. LogViewer lists them in a ListView whose rows show text1, an
 * icon message and the alarm time, and tapping a row copies its person and time back into the
 * alarm. The file also covers LogItem's JSON round trip, the terms-of-use page, and the backup
 * agent that is told each time the log is saved. Rows are built straight from the adapter, so the
 * assertions do not depend on layout.
 */
package com.prinevia.toy.AutoWakeUpCall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LogTest extends AppTest {

    /**
     * Builds an entry dated now. alarm is an epoch-millisecond time, and flag picks the row's
     * label.
     */
    private static LogItem item(int flag, String name, String num, long alarm) {
        LogItem item = new LogItem();
        item.setFlag(flag);
        item.setName(name);
        item.setNum(num);
        item.setAlarm(alarm);
        item.setDate(System.currentTimeMillis());
        return item;
    }

    private ListView shownLog(Intent intent) {
        // visible() attaches the window so the list lays out its children, which getChildCount
        // depends on.
        LogViewer viewer = Robolectric.buildActivity(LogViewer.class, intent).setup().visible().get();
        return viewer.findViewById(R.id.log_list);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter with no view to recycle.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void logListsEntriesNewestFirst() {
        long alarm = Tool.alarmTimeInMillis(6, 15);
        Tool.addLogItem(item(1, "Bob", "080-5555", alarm), app);
        Tool.addLogItem(item(20, NAME, NUM, alarm), app);

        ListView list = shownLog(null);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, list.getChildCount());
        View newest = row(list, 0);
        // text1 joins the name and number as "name <number>".
        assertEquals(NAME + " <" + NUM + ">", text(newest, R.id.text1));
        assertTrue(text(newest, R.id.icon_msg).startsWith("Stopped\n"));
        assertEquals("06:15", text(newest, R.id.text2));
        // The flag 1 entry was added first, so it sits at position 1 and is labelled Incoming.
        assertTrue(text(row(list, 1), R.id.icon_msg).startsWith("Incoming\n"));
    }

    @Test
    public void emptyLogShowsOneNoneRow() {
        ListView list = shownLog(null);

        // An empty log still yields one placeholder row, labelled None.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(row(list, 0), R.id.icon_msg).startsWith("None\n"));
    }

    @Test
    public void tappingARowTakesItsTimeAndPersonAndReschedules() {
        // Arming first means an alarm is on, so stage "1" exists to be rescheduled.
        arm(100_000);
        Tool.addLogItem(item(2, "Bob", "080-5555", Tool.alarmTimeInMillis(5, 40)), app);

        row(shownLog(null), 0).performClick();

        assertEquals("Bob", prefs.getString("name", ""));
        assertEquals("080-5555", prefs.getString("num", ""));
        assertEquals(5, prefs.getInt("alarm_hour", -1));
        assertEquals(40, prefs.getInt("alarm_min", -1));
        // Rescheduling moves stage "1" to the time taken from the row.
        assertEquals(Tool.alarmTimeInMillis(5, 40), stage("1").getTriggerAtMs());
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backReturnsWhereTheLogWasOpenedFromAndCloseFinishes() {
        arm(100_000);
        AlarmDialog screen = Robolectric.buildActivity(AlarmDialog.class).setup().get();
        screen.findViewById(R.id.log_inside_layout).performClick();
        // The screen's log row starts the viewer with an intent that marks the alarm screen as its
        // origin, so Back returns there.
        LogViewer fromAlarm = Robolectric.buildActivity(LogViewer.class, nextStarted()).setup().get();
        fromAlarm.findViewById(R.id.button_back).performClick();
        assertEquals(AlarmDialog.class.getName(), nextStarted().getComponent().getClassName());

        // Built with no intent, the viewer's Back goes to Main.
        LogViewer fromMain = Robolectric.buildActivity(LogViewer.class).setup().get();
        fromMain.findViewById(R.id.button_back).performClick();
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());

        LogViewer closing = Robolectric.buildActivity(LogViewer.class).setup().get();
        closing.findViewById(R.id.button_close).performClick();
        assertTrue(closing.isFinishing());
    }

    // The rules under the log.

    @Test
    public void onlyPositiveFlagsAreLoggedAndTheNewest100Kept() throws Exception {
        // Flags 0 and -1 are dropped, so nothing is written.
        Tool.addLogItem(item(0, NAME, NUM, 1), app);
        Tool.addLogItem(item(-1, NAME, NUM, 1), app);
        assertEquals(0, log().length());

        // Adding 101 entries, each placed first, keeps the newest 100. That runs from alarm 101 at
        // index 0 down to alarm 2 at index 99, so alarm 1 drops off.
        for (int i = 1; i <= 101; i++) {
            Tool.addLogItem(item(1, NAME, NUM, i), app);
        }
        JSONArray kept = log();
        assertEquals(100, kept.length());
        assertEquals(101, kept.getJSONObject(0).getLong("alarm"));
        assertEquals(2, kept.getJSONObject(99).getLong("alarm"));
    }

    @Test
    public void logThatIsNotJsonShowsTheLastOneLoaded() {
        Tool.addLogItem(item(3, NAME, NUM, 1), app);
        ActivityController<LogViewer> viewer = Robolectric.buildActivity(LogViewer.class).setup();

        // Once the saved string is no longer JSON, resuming keeps the list loaded earlier: the one
        // flag 3 entry, labelled Missed.
        prefs.edit().putString("log", "not a JSON array").commit();
        viewer.pause().resume();

        ListView list = viewer.get().findViewById(R.id.log_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(row(list, 0), R.id.icon_msg).startsWith("Missed\n"));
    }

    @Test
    public void logItemKeepsItsFieldsThroughJsonAndNamesItsPerson() {
        LogItem item = item(10, NAME, NUM, 12345);
        LogItem back = new LogItem();
        // setJSONObject restores the fields that getJSONObject wrote.
        back.setJSONObject(LogItem.getJSONObject(app, item));
        assertEquals(10, back.getFlag());
        assertEquals(NAME + " <" + NUM + ">", back.getText1());
        assertEquals(12345, back.getAlarm());
        assertEquals(item.getDate(), back.getDate());

        // An empty number leaves text1 as the name alone, and a null name leaves the number alone.
        assertEquals(NAME, item(1, NAME, "", 0).getText1());
        assertEquals(NUM, item(1, null, NUM, 0).getText1());
    }

    @Test
    public void termsOfUseShowTheEnglishOrJapanesePageAndClose() throws Exception {
        TermOfUseActivity terms = Robolectric.buildActivity(TermOfUseActivity.class).setup().get();
        WebView page = terms.findViewById(R.id.webview);
        assertEquals("file:///android_asset/term_of_use.html", shadowOf(page).getLastLoadedUrl());
        terms.findViewById(R.id.button_close).performClick();
        assertTrue(terms.isFinishing());

        Locale before = Locale.getDefault();
        // The default locale changes only while the activity is built, and finally restores it
        // even if setup throws.
        Locale.setDefault(Locale.JAPAN);
        try {
            terms = Robolectric.buildActivity(TermOfUseActivity.class).setup().get();
        } finally {
            Locale.setDefault(before);
        }
        page = terms.findViewById(R.id.webview);
        assertEquals("file:///android_asset/term_of_use_ja.html", shadowOf(page).getLastLoadedUrl());
        // Opening both assets shows the files exist, since open throws if either one is missing.
        app.getAssets().open("term_of_use.html").close();
        app.getAssets().open("term_of_use_ja.html").close();
    }

    /**
     * Reads a private field declared on the object's own class by reflection; fields of its
     * superclasses are not looked up.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void backupHoldsUserPreferencesAndSavingTheLogTellsIt() throws Exception {
        assertEquals(MyPrefsBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        MyPrefsBackupAgent agent = Robolectric.setupBackupAgent(MyPrefsBackupAgent.class);
        java.lang.reflect.Method dispatcher = BackupAgentHelper.class.getDeclaredMethod("getDispatcher");
        // BackupAgentHelper keeps its helpers in a private dispatcher, so they are reached through
        // reflection. The helper under key "prefs" must back up only the user_preferences file.
        Map<?, ?> helpers = (Map<?, ?>) field(dispatcher.invoke(agent), "mHelpers");
        assertArrayEquals(new String[] {"user_preferences"}, (String[]) field(helpers.get("prefs"), "mPrefGroups"));

        Tool.addLogItem(item(1, NAME, NUM, 1), app);
        // addLogItem tells BackupManager that data changed, which the shadow records.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
    }
}
