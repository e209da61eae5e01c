/*
 * Drives VideoListActivity for one park against a new local feed server in each test. start builds
 * the activity with the park id extra. listed runs the main looper until the adapter, the laid-out
 * rows, their titles and their play icons all match the expected titles, which also waits for
 * every thumbnail. Tests tap tabs through the TabWidget, read the progress bar to see whether a
 * load is running, compare adapter objects to prove a tap loaded nothing, and count AsyncTask pool
 * tasks to see how many requests were sent.
 */
package com.evsazo.disney.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import feed.PlaylistFeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    /** Magic Kingdom's playlists in stubs/feed/playlists.tsv, titles cut at their first comma. */
    private static final String[] RIDES = {"Space Mountain", "Big Thunder Mountain Railroad", "Haunted Mansion"};
    /**
     * Order matters: listed compares row i with entry i.
     */
    private static final String[] SHOWS = {"Festival of Fantasy Parade", "Wishes fireworks"};

    /**
     * Stopped after each test. Tests that stop it early can call start again, since start creates
     * a new HttpsServer.
     */
    private PlaylistFeedServer mFeed;

    @Before
    public void startFeed() throws Exception {
        mFeed = new PlaylistFeedServer();
        mFeed.start();
    }

    @After
    public void stopFeed() {
        mFeed.stop();
    }

    private static ActivityController<VideoListActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class);
        // The park id comes from the same integer resource the main screen sends, so RIDES and
        // SHOWS must match that park's playlists.
        intent.putExtra("intent_extra_park_id",
            RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.magic_kingdom_id));
        // setup takes the activity from create through resume and makes it visible. The controller
        // is returned so that a test can later pause and destroy the screen.
        return Robolectric.buildActivity(VideoListActivity.class, intent).setup();
    }

    private static VideoListActivity open() {
        return start().get();
    }

    /** Runs the main looper for the given time. */
    private static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked only after each looper run, with 20 ms sleeps in between, so
        // the wait can run a little past millis. A value above 20000 would hit the idle timeout
        // instead.
        MainLooper.idleUntil(millis + " ms have passed", () -> System.currentTimeMillis() > end);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.video_list_item_title_textview)).getText().toString();
    }

    /**
     * Waits until each row shows its title and play icon, which the app sets once the row's
     * thumbnail has arrived; so no thumbnail download is left in flight for the next test.
     */
    private static ListView listed(Activity activity, String... titles) throws InterruptedException {
        ListView list = activity.findViewById(R.id.video_list_video_listview);
        MainLooper.idleUntil("the list shows " + titles[0], () -> {
            // The adapter and the laid-out children must both hold exactly one row per title.
            // Fewer children means the rows are not laid out yet.
            if (list.getAdapter() == null || list.getAdapter().getCount() != titles.length
                || list.getChildCount() != titles.length) {
                return false;
            }
            for (int i = 0; i < titles.length; i++) {
                View row = list.getChildAt(i);
                // A matching title with a play icon that is not VISIBLE returns false, and the
                // looper runs again.
                if (!titles[i].equals(title(row))
                    || row.findViewById(R.id.video_list_item_play_imageView).getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
        return list;
    }

    private static void tapTab(Activity activity, int index) {
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        // Clicks the tab's own view, so the change goes through the TabWidget's click handling as
        // a user's tap would.
        tabHost.getTabWidget().getChildTabViewAt(index).performClick();
    }

    private static int progressBar(Activity activity) {
        return activity.findViewById(R.id.video_list_progress_bar).getVisibility();
    }

    @Test
    public void ridesTabListsTheParksRides() throws Exception {
        VideoListActivity activity = open();
        ListView list = listed(activity, RIDES);
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.video_list_item_thumbnail_imageView);
        assertNotNull(thumbnail.getDrawable());
        // Once the list is in, the bar is INVISIBLE, so a check against GONE would fail.
        assertEquals(View.INVISIBLE, progressBar(activity));
        // getCurrentTabTag names the tab shown when the screen opens.
        assertEquals("Rides", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void showsTabListsTheShowsAndTheShownTabLoadsNothing() throws Exception {
        VideoListActivity activity = open();
        listed(activity, RIDES);
        tapTab(activity, 1);
        // Checked before the looper runs, so the tab change itself must show the bar.
        assertEquals(View.VISIBLE, progressBar(activity));
        ListAdapter shows = listed(activity, SHOWS).getAdapter();
        assertEquals(View.INVISIBLE, progressBar(activity));

        // Tapping the tab that is already shown must not show the bar. After the looper runs, the
        // adapter must still be the very object from the first load.
        tapTab(activity, 1);
        assertEquals(View.INVISIBLE, progressBar(activity));
        // A condition that is true at once runs the looper exactly once, flushing anything the tap
        // posted.
        MainLooper.idleUntil("idle", () -> true);
        assertSame(shows, ((ListView) activity.findViewById(R.id.video_list_video_listview)).getAdapter());
    }

    @Test
    public void aRecycledRowShowsNothingOfItsLastVideoUntilItsThumbnailArrives() throws Exception {
        VideoListActivity activity = open();
        ListView list = listed(activity, RIDES);
        View row = list.getChildAt(0);
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTasks are stored in held instead of running, so the tab's requests wait
        // until the test runs them.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tapTab(activity, 1);
        // Runs only the first held task, the one the tab tap queued. Tasks queued after it, such
        // as thumbnail loads, stay held.
        held.remove(0).run();
        MainLooper.idleUntil("the shows' adapter", () -> list.getAdapter().getCount() == SHOWS.length);
        // the shows' thumbnails are held back
        View shown = list.getAdapter().getView(0, row, list);
        assertEquals("", title(shown));
        assertNull(((ImageView) shown.findViewById(R.id.video_list_item_thumbnail_imageView)).getDrawable());

        // The override ends before the held tasks run, and listed then waits for every thumbnail,
        // so no load is left held or in flight.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        listed(activity, SHOWS);
    }

    @Test
    public void aboutUsTabOpensAboutAndKeepsTheShownTab() throws Exception {
        VideoListActivity activity = open();
        ListAdapter rides = listed(activity, RIDES).getAdapter();
        // Tab 2 starts the about screen instead of showing content, while the shown tab stays
        // Rides.
        tapTab(activity, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), started.getComponent().getClassName());
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        assertEquals("Rides", tabHost.getCurrentTabTag());
        // Going back to the Rides tab is no change of tab: nothing loads again.
        assertEquals(View.INVISIBLE, progressBar(activity));
        // The same adapter object shows that the rides list was not rebuilt.
        assertSame(rides, ((ListView) activity.findViewById(R.id.video_list_video_listview)).getAdapter());
    }

    @Test
    public void logoOpensAbout() throws Exception {
        VideoListActivity activity = open();
        listed(activity, RIDES);
        activity.findViewById(R.id.video_list_logo_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tappingARowOpensThatVideosPlayer() throws Exception {
        VideoListActivity activity = open();
        ListView list = listed(activity, RIDES);
        // Row 1 is the second entry of RIDES. The expected URL is the feed's player link for that
        // row's video id. The id argument 0 is not checked.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=mkThunder01"), started.getData());
    }

    @Test
    public void aFailedFeedRequestIsTriedAgainAfterAWaitUntilTheFeedAnswers() throws Exception {
        // Stopped before the screen opens, so the first feed request fails.
        mFeed.stop();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long tasksBefore = tasks.getTaskCount();
        VideoListActivity activity = open();
        pass(500);
        assertEquals(View.VISIBLE, progressBar(activity));
        // After half a second the bar is still shown and only one task has been submitted, so the
        // retry waits longer than 500 ms instead of firing at once.
        assertEquals(1, tasks.getTaskCount() - tasksBefore);
        mFeed.start();
        // Once the server is back, a later retry must succeed. listed waits up to 20 seconds for
        // it.
        listed(activity, RIDES);
        assertEquals(View.INVISIBLE, progressBar(activity));
    }

    @Test
    public void noRetryIsLeftOnceTheScreenIsGone() throws Exception {
        mFeed.stop();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ActivityController<VideoListActivity> screen = start();
        // Counted after setup, so only tasks submitted after the teardown are measured.
        long tasksBefore = tasks.getTaskCount();
        screen.pause().stop().destroy();
        pass(3000);
        // Three seconds after destroy, with the looper running, no new task has been submitted. A
        // pending retry would have added at least one.
        assertEquals(tasksBefore, tasks.getTaskCount());
    }
}
