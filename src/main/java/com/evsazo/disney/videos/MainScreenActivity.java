/*
 * Shows the home screen without a title bar and wires up its image buttons. The logo opens
 * AboutUsActivity, and each of four park buttons opens VideoListActivity with that park's id, read
 * from an integer resource. The id travels as an intent extra whose key is itself a string
 * resource, so the receiving screen needs that same key to read it.
 */
package com.evsazo.disney.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;

public class MainScreenActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which here also inflates the buttons looked up below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_screen);
        
        ImageButton homeLogoButton = (ImageButton) findViewById(R.id.mainscreen_home_logo_button);
        homeLogoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent aboutUsIntent = new Intent(MainScreenActivity.this, AboutUsActivity.class);
                MainScreenActivity.this.startActivity(aboutUsIntent);
            }
        });

        ImageButton mkButton = (ImageButton) findViewById(R.id.mainscreen_mk_button);
        mkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The park id is read from resources on each tap, not once when the screen is
                // created.
                openVideoList(getResources().getInteger(R.integer.magic_kingdom_id));
            }
        });
        
        ImageButton epButton = (ImageButton) findViewById(R.id.mainscreen_ep_button);
        epButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoList(getResources().getInteger(R.integer.epcot_id));
            }
        });
        
        ImageButton hsButton = (ImageButton) findViewById(R.id.mainscreen_hs_button);
        hsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoList(getResources().getInteger(R.integer.hollywood_studios_id));
            }
        });
        
        ImageButton akButton = (ImageButton) findViewById(R.id.mainscreen_ak_button);
        akButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoList(getResources().getInteger(R.integer.animal_kingdom_id));
            }
        });
    }
    
    /**
     * No finish call follows, so pressing back in the video list returns to these buttons.
     */
    private void openVideoList(int themeParkId) {
        Intent videoListIntent = new Intent(MainScreenActivity.this, VideoListActivity.class);
        videoListIntent.putExtra(getResources().getString(R.string.intent_extra_park_id), themeParkId);
        MainScreenActivity.this.startActivity(videoListIntent);
    }
}
