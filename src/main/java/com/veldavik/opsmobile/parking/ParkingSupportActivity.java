package com.veldavik.opsmobile.parking;

import com.veldavik.opsmobile.core.SupportActivity;

/**
 * The parking app's support screen (side menu item 7): the shared support screen, recognised as
 * this app's support activity.
 */
public class ParkingSupportActivity extends SupportActivity {

    @Override
    protected boolean isSupportActivity() {
        return true;
    }
}
