package com.evsazo.disney.videos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabWidget;
import android.widget.TextView;

import feed.PlaylistFeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app with Robolectric as its host, as a user would: `mvn -q test -Dtest=AppStart`,
 * with `-Dtaps=a,b,...` to tap, in order, the view of each id name, or `id:N` for row N of a list
 * or tab N of the tab widget. The host's part: the feed stand-in, the launcher activity from the
 * manifest, the activities that the app starts, and after each step the visible views and a
 * screenshot under target/. Intents for other apps (there is no browser here) are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The first element is the activity shown on screen. push adds new activities at the front, so
     * peek always returns the shown one.
     */
    private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        PlaylistFeedServer feed = new PlaylistFeedServer();
        feed.start();
        try {
            PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
            // The manifest's launcher intent, the same one a home screen would send.
            open(packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
            report(0, "start");
            String taps = System.getProperty("taps", "");
            int step = 0;
            // Splitting an empty string gives one empty element, so an empty taps property is
            // turned into no taps at all.
            for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
                // Each tap goes to whichever activity is on top now, which an earlier tap may have
                // changed.
                tap(mScreens.peek().get(), tap.trim());
                followIntents();
                report(++step, "tap " + tap.trim());
            }
        } finally {
            feed.stop();
        }
    }

    /** Starts the activity that the intent resolves to, as the system would, over the one shown. */
    private void open(Intent intent) throws ClassNotFoundException {
        // The result is null when no activity in this app matches the intent, for example a VIEW
        // intent for a web page.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            System.out.println("  sent out (no app here takes it): " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        System.out.println("  starts " + target.activityInfo.name + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        // The order follows a device: the old activity pauses before the new one is created, and
        // stops only after the new one has resumed.
        if (!mScreens.isEmpty()) {
            mScreens.peek().pause();
        }
        Class<? extends Activity> activity = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activity, intent).setup();
        if (!mScreens.isEmpty()) {
            mScreens.peek().stop();
        }
        mScreens.push(screen);
    }

    /** Starts what the shown activity asked for; a finished activity gives way to the one below. */
    private void followIntents() throws ClassNotFoundException {
        Activity shown = mScreens.peek().get();
        // Opens every intent the shown activity has started, in order, each one on top of the
        // last.
        for (Intent intent; (intent = shadowOf(shown).getNextStartedActivity()) != null; ) {
            open(intent);
        }
        // Only when the finishing activity is still on top, with nothing opened over it, and
        // another activity remains below it to show.
        if (shown.isFinishing() && mScreens.peek().get() == shown && mScreens.size() > 1) {
            System.out.println("  " + shown.getClass().getName() + " finished");
            // The finished activity is fully torn down, then the one below comes back through
            // restart and resume.
            mScreens.pop().pause().stop().destroy();
            mScreens.peek().restart().resume();
        }
    }

    private static void tap(Activity activity, String tap) {
        String[] parts = tap.split(":");
        int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
        // getIdentifier gives 0 for a name it cannot find. In that case the lookup falls back to
        // the platform's ids, such as tabhost or list.
        View view = activity.findViewById(id != 0 ? id : activity.getResources().getIdentifier(parts[0], "id", "android"));
        if (view == null) {
            throw new IllegalArgumentException("no view " + parts[0] + " on " + activity.getClass().getName());
        }
        if (parts.length == 1) {
            view.performClick();
        } else if (view instanceof TabWidget) {
            ((TabWidget) view).getChildTabViewAt(Integer.parseInt(parts[1])).performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view;
            int row = Integer.parseInt(parts[1]);
            // getChildAt counts only the visible rows, so the first visible position is
            // subtracted. A row scrolled out of view gives null.
            list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        }
    }

    /**
     * Waits until the screen settles (no task running, nothing queued on the main looper and the
     * views unchanged for half a second; 20 seconds at most), then prints it and saves a screenshot.
     */
    private void report(int step, String what) throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        View root = mScreens.peek().get().getWindow().getDecorView();
        String views = "";
        long stableSince = System.currentTimeMillis();
        // Polls every 50 ms. If the screen never settles within 20 s, whatever is shown then is
        // reported.
        for (long end = stableSince + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = describe(root, "  ");
            // A running AsyncTask keeps the timer reset even when the views look unchanged,
            // because its result may still change them.
            if (!now.equals(views) || tasks.getActiveCount() > 0) {
                views = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 500) {
                break;
            }
        }
        File png = new File("target", "screen-" + step + ".png");
        // The decor view must already be laid out. A width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + step + "] " + what + ": " + mScreens.peek().get().getClass().getName() + ", " + png);
        System.out.print(views);
    }

    /** The shown views that have an id name or a text, one a line: id name, class, text, state. */
    private static String describe(View view, String indent) {
        // Hidden or zero-sized views are skipped together with all of their children.
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return "";
        }
        String name = "";
        if (view.getId() != View.NO_ID) {
            try {
                name = view.getResources().getResourceEntryName(view.getId()) + " ";
            } catch (RuntimeException noName) {
                // an id made at run time
            }
        }
        // For views that are not TextViews, the content description stands in for the text.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        StringBuilder lines = new StringBuilder();
        if (!name.isEmpty() || (text != null && text.length() > 0)) {
            lines.append(indent).append(name).append(view.getClass().getSimpleName())
                .append(text == null ? "" : " \"" + text + "\"").append(view.isSelected() ? " (selected)" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lines.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return lines.toString();
    }
}
