/*
 * Under Robolectric, the test looks up the launcher activity and runs it until it is visible. It
 * then renders the activity's decor view into a bitmap and writes that as a PNG. Last, it reads
 * the text of six views by id through the text helper.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the host: brings the manifest's launcher activity to the screen,
 * draws its window to target/screens/start.png and prints what it shows.
 * Run by: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when the manifest declares no launcher activity, and the getComponent call
        // below would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches and lays out the window, so the decor view has a non-zero size.
        // Bitmap.createBitmap throws on a zero width or height.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/start.png");
        // Creates target/screens so the stream can open. The boolean result is ignored when the
        // directory already exists.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Started " + launcher.getSimpleName() + ", screen drawn to " + png);
        System.out.println("Name:   " + text(activity, R.id.edit_name));
        System.out.println("Number: " + text(activity, R.id.edit_tel));
        System.out.println("Alarm:  " + text(activity, R.id.alarm_timer));
        System.out.println("Buttons: " + text(activity, R.id.button_contact) + " | "
                + text(activity, R.id.start_button) + " | " + text(activity, R.id.stop_button));
    }

    /**
     * Throws if the id is missing from the layout or is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
