package com.evsazo.disney.videos;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's default TabHost shadow keeps the tabs in a list and adds no tab views, so no tab
 * shows or can be tapped. Registered in robolectric.properties in its place, this shadow and its
 * TabSpec shadow implement nothing: the real TabHost and TabSpec run, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
