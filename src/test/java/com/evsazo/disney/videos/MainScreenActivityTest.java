/*
 * Checks the launcher screen. launch resolves the app's launcher intent, asserts that it names
 * MainScreenActivity, and builds the activity from that intent as a real start would. The tests
 * then click the logo or each park button and read the intent Robolectric recorded, without
 * starting its target.
 */
package com.evsazo.disney.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {

    /**
     * Paired by index with PARK_IDS: button i must send the park id of entry i, so both arrays
     * need the same length and order.
     */
    private static final int[] PARK_BUTTONS = {R.id.mainscreen_mk_button, R.id.mainscreen_ep_button,
        R.id.mainscreen_hs_button, R.id.mainscreen_ak_button};
    private static final int[] PARK_IDS = {R.integer.magic_kingdom_id, R.integer.epcot_id,
        R.integer.hollywood_studios_id, R.integer.animal_kingdom_id};

    private MainScreenActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher entry names another activity, before any view is
        // checked.
        assertEquals(MainScreenActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainScreenActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherOpensTheMainScreenWithItsFiveButtons() {
        MainScreenActivity activity = launch();
        assertTrue(activity.findViewById(R.id.mainscreen_home_logo_button).isShown());
        for (int button : PARK_BUTTONS) {
            View view = activity.findViewById(button);
            assertTrue(view.isShown());
            // isShown alone passes for a view of zero size, so width and height are checked as
            // well.
            assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        }
    }

    @Test
    public void logoOpensTheAboutScreen() {
        MainScreenActivity activity = launch();
        activity.findViewById(R.id.mainscreen_home_logo_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eachParkButtonOpensTheVideoListForItsPark() {
        MainScreenActivity activity = launch();
        for (int i = 0; i < PARK_BUTTONS.length; i++) {
            activity.findViewById(PARK_BUTTONS[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoListActivity.class.getName(), started.getComponent().getClassName());
            int parkId = activity.getResources().getInteger(PARK_IDS[i]);
            // A missing extra reads as 0, so it fails unless a park id is itself 0.
            assertEquals(parkId, started.getIntExtra("intent_extra_park_id", 0));
            // Each park id must differ from every earlier one, so no two buttons open the same
            // list. With four buttons that makes 0+1+2+3 = 6 comparisons.
            for (int other = 0; other < i; other++) {
                assertTrue(parkId != activity.getResources().getInteger(PARK_IDS[other]));
            }
        }
    }
}
