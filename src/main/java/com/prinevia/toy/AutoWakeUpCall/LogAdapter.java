/*
 * Shows each stored log entry as a row and, when a row is tapped, makes that entry the current
 * alarm setting. getView fills a log_row view from a LogItem with its event icon, its label with
 * the event time, its contact text and its alarm time. The tap handler copies the entry's alarm
 * hour and minute and its contact into the "user_preferences" file and commits. If alarms are
 * enabled it re-arms them, then it opens Main.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

public class LogAdapter extends ArrayAdapter<LogItem>
{
    private final String TAG = "AutoWackUpCall";
    private final boolean DEBUG = false;

    /**
     * Overwritten with the bound row's values on each getView call, so these hold only the most
     * recently bound row.
     */
    private int icon = -1;
    private int flag = -1;
    private long date = -1;

    private LayoutInflater inflater;
    private LayoutInflater layoutInflater;

    /**
     * The same file name as PREFS in MyPrefsBackupAgent, so the values the tap handler writes are
     * in the preferences that agent registers for backup.
     */
    private static final String PREFS = "user_preferences";

    public static boolean isFreeApp = AppIndependent.isFreeApp;

    public LogAdapter(Context context, int id, List<LogItem> list)
    {
        super(context, id, list);

        // The inflater is obtained once here and reused for every row that getView has to create.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final LogItem fItem = getItem(position);
        View view = null;

        // A recycled row view is reused as-is; all of its fields and its click listener are
        // overwritten below, so nothing from the previous row is left on it.
        if (convertView != null) {
            view = convertView;
        } else {
            view = layoutInflater.inflate(R.layout.log_row, null);
        }

        final Context context = view.getContext();

        flag = fItem.getFlag();
        // LogItem.getIcon derives the drawable from the entry's flag each time, for example flag 3
        // gives icon_missed and an unknown flag gives icon_none.
        icon = fItem.getIcon();

        ImageView img = view.findViewById(R.id.iconView);
        img.setImageResource(icon);

        TextView icmsg = view.findViewById(R.id.icon_msg);
        icmsg.setText(fItem.getIconMsg(view.getContext()));

        TextView tx1 = view.findViewById(R.id.text1);
        tx1.setText(fItem.getText1());

        TextView tx = view.findViewById(R.id.text2);
        // The second line shows the alarm time itself, not the labelled text that LogItem.getText2
        // would build.
        tx.setText(Tool.getTime(context, fItem.getAlarm()));

        if (view == null) {
            view = inflater.inflate(R.layout.log_row, null);
        }

        // A new listener is attached on every bind, so a recycled view taps through to the entry
        // it currently shows, captured as fItem.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast l_toast = Toast.makeText(getContext(),
                        v.getContext().getString(R.string.toast_set_from_log),
                        Toast.LENGTH_LONG);

                l_toast.setGravity(Gravity.TOP, 0, 60);
                l_toast.show();

                // Only the hour and minute of the logged alarm are kept; the stored millis are
                // recomputed from them by Tool.alarmTimeInMillis, so the original alarm's date is
                // dropped.
                Calendar targetCalendar = Calendar.getInstance();
                targetCalendar.setTimeInMillis(fItem.getAlarm());

                int hour = targetCalendar.get(Calendar.HOUR_OF_DAY);
                int min = targetCalendar.get(Calendar.MINUTE);

                SharedPreferences prefs = getContext().getSharedPreferences(PREFS, 0);
                // Read before the commit, so it reflects whether alarms were enabled before this
                // tap changed the settings.
                boolean running = prefs.getBoolean("alarm_enable_flag", false);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("alarm_hour", hour);
                editor.putInt("alarm_min", min);
                editor.putLong("alarm_time_in_millis", Tool.alarmTimeInMillis(hour, min, getContext()));

                editor.putString("name", fItem.getName());
                editor.putString("num", fItem.getNum());

                // The stored last-call result is reset to -1 and -2, so the new contact starts
                // with no recorded result.
                editor.putLong("lastlog_time", -1);
                editor.putInt("lastlog_ret", -2);

                // commit() writes synchronously, so setAlarms below reads the new alarm time and
                // contact.
                editor.commit();

                // Alarms are re-armed only when they are enabled: the existing ones are cancelled,
                // then set again from the values just committed.
                if (running) {
                    Tool.cancelAlarms(getContext());

                    Tool.setAlarms(getContext());
                }

                Intent intent = new Intent(getContext(), Main.class);
                getContext().startActivity(intent);
            }
        });

        return view;
    }
}
