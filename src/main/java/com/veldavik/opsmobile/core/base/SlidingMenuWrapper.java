/*
 * Gives a sliding-menu style API over the DrawerLayout with id main_drawer_layout in the given
 * activity. Callers pass LEFT or RIGHT, and most methods translate them to START or END gravity
 * before acting on that drawer. The activity's content view must already contain the drawer layout
 * when this is built, or construction throws. Open state, lock modes and close listeners all live
 * on that one DrawerLayout.
 */
package com.veldavik.opsmobile.core.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.veldavik.opsmobile.core.R;

import java.util.Objects;

/**
 * A wrapper around the drawer layout that offers a sliding-menu style API.
 * <p/>
 * Get instance from the BaseFragmentActivity's getSlidingMenu method and use this instance in
 * place of the SlidingMenu methods here.
 */
public class SlidingMenuWrapper  {
    public interface OnClosedListener {
        public void onClosed();
    }
    /**
     * Bit flags; BOTH is 0x1100. Every method here compares side with ==, so BOTH matches neither
     * branch.
     */
    public static final int RIGHT = 0x1000;

    public static final int LEFT = 0x0100;

    public static final int BOTH = (LEFT | RIGHT);

    public static final int TOUCHMODE_MARGIN = 0;

    public static final int TOUCHMODE_FULLSCREEN = 1;
    private final Context mContext;
    private final DrawerLayout mDrawerLayout;

    public SlidingMenuWrapper(final AppCompatActivity context) {
        mContext = context;
        // Needs the drawer layout already inflated; otherwise the check below throws
        // NullPointerException with "drawerLayout not found".
        mDrawerLayout = context.findViewById(R.id.main_drawer_layout);
        Objects.requireNonNull(mDrawerLayout, "drawerLayout not found");
    }

    public void setTouchModeAbove(int touchModeFullscreen) {
        // Not implemented
    }

    public void setOnClosedListener(final OnClosedListener menuCloseListener) {
        // Each call adds another listener, and none is removed here, so calling twice runs both
        // callbacks on every close.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener(){
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                menuCloseListener.onClosed();
            }
        });
    }

    public boolean isBehindShowing() {
        // True when either drawer is open.
        return  mDrawerLayout.isDrawerOpen(Gravity.START) ||
                mDrawerLayout.isDrawerOpen(Gravity.END);
    }

    public void removeViewBehind(int side) {
        // Locking closed keeps that drawer shut and blocks swiping it open; values other than LEFT
        // or RIGHT change nothing.
        if (side == LEFT) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,Gravity.START);
        } else if (side == RIGHT) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,Gravity.END);
        }
    }

    public void unlockMenu(final int side) {
        // Reverses removeViewBehind for one side; other values are ignored.
        if(side == SlidingMenuWrapper.LEFT)
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,Gravity.START);
        if(side == SlidingMenuWrapper.RIGHT)
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,Gravity.END);
    }

    public void openDrawer(final int side) {
        int gravity = sideToGravity(side);
        mDrawerLayout.openDrawer(gravity);
    }

    public void closeDrawer(final int side) {
        int gravity = sideToGravity(side);
        mDrawerLayout.closeDrawer(gravity);
    }

    public void toggle(final int side) {
        int gravity = sideToGravity(side);
        // Closes the drawer if it is open, otherwise opens it, based on its state at call time.
        if (mDrawerLayout.isDrawerOpen(gravity)) {
            mDrawerLayout.closeDrawer(gravity);
        } else {
            mDrawerLayout.openDrawer(gravity);
        }
    }

    /**
     * LEFT maps to START and RIGHT to END; any other value, BOTH included, throws
     * IllegalArgumentException.
     */
    private int sideToGravity(int side) {
        int gravity;
        if (side == SlidingMenuWrapper.LEFT) {
            gravity = Gravity.START;
        } else if (side == SlidingMenuWrapper.RIGHT) {
            gravity = Gravity.END;
        } else {
            throw new IllegalArgumentException("Invalid side: " + side);
        }
        return gravity;
    }

    public void setSlidingEnabled(boolean enabled) {
        // Not implemented
    }


    public void setBehindWidth(int i, int secondaryMenuWidth) {
        // Not implemented
    }
}
