package com.evsazo.disney.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    /** Magic Kingdom's playlists in stubs/feed/playlists.tsv, titles cut at their first comma. */
    private static final String[] RIDES = {"Space Mountain", "Big Thunder Mountain Railroad", "Haunted Mansion"};
    private static final String[] SHOWS = {"Festival of Fantasy Parade", "Wishes fireworks"};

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

    private static VideoListActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class);
        intent.putExtra("intent_extra_park_id",
            RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.magic_kingdom_id));
        return Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
    }

    /**
     * Waits until each row shows its title and play icon, which the app sets once the row's
     * thumbnail has arrived; so no thumbnail download is left in flight for the next test.
     */
    private static ListView listed(Activity activity, String... titles) throws InterruptedException {
        ListView list = activity.findViewById(R.id.video_list_video_listview);
        MainLooper.idleUntil("the list shows " + titles[0], () -> {
            if (list.getAdapter() == null || list.getAdapter().getCount() != titles.length
                || list.getChildCount() != titles.length) {
                return false;
            }
            for (int i = 0; i < titles.length; i++) {
                View row = list.getChildAt(i);
                TextView title = row.findViewById(R.id.video_list_item_title_textview);
                if (!titles[i].equals(title.getText().toString())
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
        assertEquals(View.INVISIBLE, progressBar(activity));
        assertEquals("Rides", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void showsTabListsTheShowsAndTheShownTabLoadsNothing() throws Exception {
        VideoListActivity activity = open();
        listed(activity, RIDES);
        tapTab(activity, 1);
        assertEquals(View.VISIBLE, progressBar(activity));
        ListAdapter shows = listed(activity, SHOWS).getAdapter();
        assertEquals(View.INVISIBLE, progressBar(activity));

        tapTab(activity, 1);
        assertEquals(View.INVISIBLE, progressBar(activity));
        MainLooper.idleUntil("idle", () -> true);
        assertSame(shows, ((ListView) activity.findViewById(R.id.video_list_video_listview)).getAdapter());
    }

    @Test
    public void aboutUsTabOpensAboutAndKeepsTheShownTab() throws Exception {
        VideoListActivity activity = open();
        ListAdapter rides = listed(activity, RIDES).getAdapter();
        tapTab(activity, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), started.getComponent().getClassName());
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        assertEquals("Rides", tabHost.getCurrentTabTag());
        // Going back to the Rides tab is no change of tab: nothing loads again.
        assertEquals(View.INVISIBLE, progressBar(activity));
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
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=mkThunder01"), started.getData());
    }

    @Test
    public void aFailedFeedRequestIsTriedAgainUntilTheFeedAnswers() throws Exception {
        mFeed.stop();
        VideoListActivity activity = open();
        long end = System.currentTimeMillis() + 500;
        MainLooper.idleUntil("half a second has passed", () -> System.currentTimeMillis() > end);
        assertEquals(View.VISIBLE, progressBar(activity));
        mFeed.start();
        listed(activity, RIDES);
        assertEquals(View.INVISIBLE, progressBar(activity));
    }
}
