/*
 * Holds one log entry (an event flag, a contact name and number, an alarm time and an event time
 * in millis) and turns it into display text, icon resources and JSON. The flag selects the icon
 * and label in the same way in getIcon, getLogName and getLogIcon: 1 incoming, 2 outgoing, 3
 * missed, 10 auto and 20 stop, with anything else falling to the default case. getJSONObject and
 * setJSONObject round-trip the five fields under the keys flag, name, num, alarm and date.
 * jsonArray2List builds a list of entries from a stored array.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogItem {
    private final String TAG = "AutoWackUpCall";
    private final boolean DEBUG = false;

    /**
     * Caches the last result of getIcon; it stays -1 until getIcon has been called.
     */
    private int icon = -1;
    private int flag = -1;
    private String name = "";
    private String num = "";
    private long alarm = -1;    // timemills
    /**
     * Time of the logged event in millis. getIconMsg compares it with the start of today to choose
     * between showing a time and showing a date.
     */
    private long date = -1;    // timemills

    private int ICON_INCOMING = R.drawable.icon_incoming;
    private int ICON_OUTGOING = R.drawable.icon_outgoing;
    private int ICON_MISSED = R.drawable.icon_missed;
    private int ICON_AUTO = R.drawable.icon_auto;
    private int ICON_STOP = R.drawable.icon_stop;
    private int ICON_NONE = R.drawable.icon_none;

    public LogItem() {
    }

    /**
     * Besides returning the drawable, this stores it in icon, which getRowIcon then returns.
     * Unmapped flags such as the default -1 give ICON_NONE.
     */
    public int getIcon() {
        switch(flag) {
            case 1:
                icon = ICON_INCOMING;
                break;
            case 2:
                icon = ICON_OUTGOING;
                break;
            case 3:
                icon = ICON_MISSED;
                break;
            case 10:
                icon = ICON_AUTO;
                break;
            case 20:
                icon = ICON_STOP;
                break;
            default:
                icon = ICON_NONE;
                break;
        }

        return icon;
    }
    public int getRowIcon() {
        return icon;
    }

    /**
     * Builds two lines: the flag's label, then the event time if the event is at or after today's
     * 00:00:00, otherwise its date. For example, an event at 07:30 today shows a time via
     * Tool.getTime, while one from yesterday shows a date via Tool.getDate.
     */
    public String getIconMsg(Context context) {
        String msg;

        msg = getLogName(context);
        msg += "\n";

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        if(date >= now.getTimeInMillis()) {
            msg += Tool.getTime(context, date);
        }
        else {
            msg += Tool.getDate(context, date);
        }

        return msg;

    }

    /**
     * Combines name and number. For example, "Ann" and "123" give "Ann <123>", a number alone
     * gives "123", and null or empty values for both give "".
     */
    public String getText1() {
        String str;

        str = "";
        if(name != null && name.length() > 0) {
            str += name;
        }
        if(num != null && num.length() > 0) {
            if(str.length() > 0) {
                str += " <" + num + ">";
            }
            else {
                str = num;
            }
        }

        return str;
    }

    /**
     * Prefixes the alarm time, in double quotes, with the labe_alarm string.
     */
    public String getText2(Context context) {
        String str;

        str = context.getString(R.string.labe_alarm)
                + " "
                + "\"" + Tool.getTime(context, alarm) + "\"";

        return str;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getNum() {
        return num;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return this.flag;
    }

    public void setAlarm(long alarm) {
        this.alarm = alarm;
    }

    public long getAlarm() {
        return alarm;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public String getAlarmDate(Context context) {
        return Tool.getDate(context, alarm);
    }

    public String getAlarmTime(Context context) {
        return Tool.getTime(context, alarm);
    }

    public String getDateDate(Context context) {
        return Tool.getDate(context, date);
    }

    public String getLogName(Context context) {
        String logName;

        switch(flag) {
            case 1:
                logName = context.getString(R.string.lastlog_incoming);
                break;
            case 2:
                logName = context.getString(R.string.lastlog_outgoing);
                break;
            case 3:
                logName = context.getString(R.string.lastlog_missed);
                break;
            case 10:
                logName = context.getString(R.string.lastlog_auto);
                break;
            case 20:
                logName =context.getString(R.string.lastlog_stop);
                break;
            default:
                logName = context.getString(R.string.lastlog_none);
                break;
        }

        return logName;
    }

    /**
     * Unlike getIcon, an unknown flag gives -1 here rather than the icon_none drawable, and
     * nothing is cached.
     */
    public int getLogIcon(Context context) {
        int iconNo;

        switch(flag) {
            case 1:
                iconNo = R.drawable.icon_incoming;
                break;
            case 2:
                iconNo = R.drawable.icon_outgoing;
                break;
            case 3:
                iconNo = R.drawable.icon_missed;
                break;
            case 10:
                iconNo = R.drawable.icon_auto;
                break;
            case 20:
                iconNo = R.drawable.icon_stop;
                break;
            default:
                iconNo = -1;
                break;
        }

        return iconNo;
    }

    /**
     * All five puts share one try block, so a failure stops the remaining keys from being added,
     * and the partly filled object is still returned.
     */
    public static JSONObject getJSONObject(Context context, LogItem item) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("flag", item.getFlag());
            obj.put("name", item.getName());
            obj.put("num", item.getNum());
            obj.put("alarm", item.getAlarm());
            obj.put("date", item.getDate());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Each key is read in its own try block, so a missing or malformed key only leaves that one
     * field at its current value while the other fields still load. org.json's getInt and getLong
     * also accept numeric strings, such as the quoted values in LogViewer's default JSON.
     */
    public void setJSONObject(JSONObject obj) {
        try {
            setFlag(obj.getInt("flag"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setName(obj.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setNum(obj.getString("num"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setAlarm(obj.getLong("alarm"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setDate(obj.getLong("date"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a raw List of LogItem in array order. An element that is not a JSON object throws in
     * getJSONObject and is skipped, and an empty array gives an empty list.
     */
    public static List jsonArray2List(JSONArray array, Context context) {
        List list = new ArrayList();
        LogItem item;

        for (int i = 0; i < array.length(); ++i) {
            item = new LogItem();
            try {
                item.setJSONObject(array.getJSONObject(i));

                list.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }
}
