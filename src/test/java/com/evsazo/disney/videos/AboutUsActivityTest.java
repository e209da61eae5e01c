/*
 * Checks the about screen's single button: its label is the visit_us string, and a click must
 * start an ACTION_VIEW intent for about_us_url and finish the activity. Robolectric records
 * started intents instead of launching them, so getNextStartedActivity returns what the click
 * asked for.
 */
package com.evsazo.disney.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void visitUsOpensTheWebsiteAndFinishes() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        Button visitUs = activity.findViewById(R.id.about_us_visit_us_button);
        assertEquals(activity.getString(R.string.visit_us), visitUs.getText().toString());
        visitUs.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.about_us_url)), started.getData());
        assertTrue(activity.isFinishing());
    }
}
