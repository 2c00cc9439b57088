/*
 * Drives an Android app inside Robolectric the way the system would on a launch. launcherIntent
 * resolves the manifest's MAIN/LAUNCHER activity. start opens it and hands over to follow, which
 * advances the main looper and drains the intents the app has started, building each through open.
 * Every built activity's controller goes into one list, oldest first, and top walks it from the
 * newest end. visibleTexts and snapshot then read the screen as text and as a PNG.
 */
package com.qualaro.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a start under Robolectric, as Android does it: resolves the manifest's launcher activity,
 * creates activities from the intents the app starts, and runs the main looper while the app waits for its
 * server. It holds no app logic.
 */
public class AppRunner {
    /**
     * Controllers of every opened activity in start order; the list only grows, and top depends on
     * that order.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** The MAIN/LAUNCHER intent of the manifest. */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts the activity of the intent, then follows the activities it starts until the app settles. */
    public Activity start(Intent intent, long settleMillis) throws Exception {
        open(intent);
        return follow(settleMillis);
    }

    /** Runs the looper for up to settleMillis, opening each activity the app starts; returns the one on top. */
    public Activity follow(long settleMillis) throws Exception {
        long end = System.currentTimeMillis() + settleMillis;
        long quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric records startActivity calls instead of acting on them; each call here
            // pops the oldest recorded intent, so one round opens at most one activity.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
                quiet = 0;
                continue;
            }
            Thread.sleep(20);
            // Settled means 41 rounds in a row with no new activity, at least 41 × 20 ms = 820 ms
            // of real sleep, plus a top activity that is not finishing; otherwise the loop runs
            // until settleMillis have passed.
            if (++quiet > 40 && !top().isFinishing()) break;
        }
        return top();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, post-create, resume and visible before
        // its controller is kept.
        controllers.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** The newest activity that is not finishing (or the newest, when all are). */
    public Activity top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing()) return a;
        }
        return controllers.get(controllers.size() - 1).get();
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view drops its whole subtree, so texts inside an invisible container
        // are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the activity's window into a PNG file (needs native graphics). */
    public static File snapshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out has a zero side, and a bitmap cannot be 0 wide or high, so
        // each side is at least 1 pixel and such a window yields a 1 × 1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
