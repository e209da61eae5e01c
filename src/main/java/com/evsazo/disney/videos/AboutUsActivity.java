/*
 * Shows the about screen without a title bar; tapping its visit button opens the URL from the
 * about_us_url string resource in whichever app handles ACTION_VIEW, then closes this screen.
 */
package com.evsazo.disney.videos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_us_screen);
        
        Button visitUsButton = (Button) findViewById(R.id.about_us_visit_us_button);
        visitUsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent aboutUsWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.about_us_url)));
                AboutUsActivity.this.startActivity(aboutUsWebIntent);
                // Finishing here means that coming back from the browser skips this screen and
                // returns to the one that opened it.
                AboutUsActivity.this.finish();
            }
        });
    }
}
