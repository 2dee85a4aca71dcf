/*
 * Activity that lists the saved log entries, with back and close buttons and a banner ad. Each
 * time it resumes, it loads the JSON stored under "log" through Tool.loadJSON, falling back to a
 * one-entry default, converts it with LogItem.jsonArray2List and attaches a fresh LogAdapter. The
 * back button returns to AlarmDialog or Main, depending on the "back_alarmdialog" intent extra.
 * onPause finishes the activity, so every visit builds it again from stored data.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LogViewer extends Activity
{
    private final String TAG = "AutoWackUpCall";
    private final boolean DEBUG = false;

    /**
     * Used when nothing usable is stored: a single entry with flag -1, which is shown as the
     * "none" label and icon with an empty contact.
     */
    static final String DEF_JSON =
            "[{\"flag\":\"-1\",\"name\":\"\",\"num\":\"\",\"alarm\":\"1\",\"date\":\"1\"}]";

    private static final String LIST_OF_LOG = "log";

    public static boolean isFreeApp = AppIndependent.isFreeApp;

    /**
     * Static, so it outlives the activity; if parsing fails in onResume, the array left from the
     * last successful load (initially empty) is converted instead.
     */
    public static JSONArray jsonArray = new JSONArray();
    public static List mList = new ArrayList();

    /**
     * Set from the launching intent in onCreate and read by the back button to choose where to
     * return.
     */
    static boolean backAlarmDialog = false;

    private FrameLayout adContainerView;
    private AdView adView;

    private LogAdapter adapter = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // Must be called before setContentView for the title bar to be removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.log_viewer);

        Button button_back = findViewById(R.id.button_back);
        Button button_close = findViewById(R.id.button_close);

        Intent intent = getIntent();
        if (intent != null) {

            // A missing extra counts as false, so back then goes to Main.
            backAlarmDialog = intent.getBooleanExtra("back_alarmdialog", false);
        }

        button_back
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(backAlarmDialog) {
                            Intent intent = new Intent(v.getContext(), AlarmDialog.class);
                            v.getContext().startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(v.getContext(), Main.class);
                            v.getContext().startActivity(intent);
                        }

                        // Finishing after starting the target keeps this viewer from staying
                        // underneath it.
                        finish();
                    }
                });

        button_close
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        finish();
                    }
                });

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Find the view group where the ad will be shown.
        adContainerView = findViewById(R.id.ad_view_container2);

        // The ad view is always created and attached, even when no ad will be loaded, so that
        // onDestroy can destroy it in either case.
        adView = new AdView(this);
        adView.setAdUnitId(this.getString(R.string.admob_ad_unit_id_banner));

        adContainerView.addView(adView);

        // Only the free build loads a banner; otherwise the whole ad container is removed from the
        // layout.
        if(isFreeApp) {
            loadBanner();
        }
        else {
            adContainerView.setVisibility(View.GONE);
        }

    }

    protected void onPause()
    {
        super.onPause();

        // Leaving the screen closes it, so the next visit runs onCreate and onResume again and
        // reloads the log.
        finish();

    }

    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

    protected void onResume()
    {
        super.onResume();

        try {
            String jsonS = Tool.loadJSON(this, LIST_OF_LOG);
            // Null, empty or very short strings, such as "[]" (two characters), are replaced by
            // DEF_JSON, so the list always has at least one row.
            if (jsonS == null || jsonS.length() < 5) {
                jsonS = DEF_JSON;
            }
            jsonArray = new JSONArray(jsonS);
            mList = LogItem.jsonArray2List(jsonArray, this);
        } catch (JSONException e) {
            e.printStackTrace();
            mList = LogItem.jsonArray2List(jsonArray, this);
        }

        // A new adapter is built on every resume, so the list shows the log as it was last saved.
        adapter = new LogAdapter(this, 0, mList);

        ListView list = findViewById(R.id.log_list);
        list.setAdapter(adapter);

        return;
    }

    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Get the ad size with screen withd.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);

        // start loading ads here...
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.75 gives 392.7, truncated to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
