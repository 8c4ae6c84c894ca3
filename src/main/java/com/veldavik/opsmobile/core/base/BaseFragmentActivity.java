package com.veldavik.opsmobile.core.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.veldavik.opsmobile.core.R;

/**
 * Every setContentView call here is placed inside the drawer frame. Use setCleanContentView for a
 * plain layout without drawer or toolbar.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {
    private SlidingMenuWrapper mSlidingMenu = null;

    @Override
    public void setContentView(int layoutResId) {
        setDrawerContentView(layoutResId);

    }

    public void setCleanContentView(int layoutResId) {
        super.setContentView(layoutResId);

    }

    /**
     * Sets the content view for the sliding drawer frame within the main layout.
     *
     * @param layoutResId layout resource id for the contents of the drawer.
     */
    public void setDrawerContentView(int layoutResId) {
        // The drawer frame layout must be set first. The toolbar and sliding menu lookups below
        // need views that exist only in this layout.
        super.setContentView(R.layout.drawer_layout_frame);
        ViewGroup frame = findViewById(R.id.drawer_content_frame);
        frame.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(layoutResId, frame);



        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupSlidingMenu(true);

        // Called again here so the content-changed callback runs after the inner layout has been
        // inflated into the frame.
        onContentChanged();


    }



    /**
     * Toggle the sliding drawer of the layout.
     */
    protected void toggle(final int side) { getSlidingMenu().toggle(side); }


    protected void setSlidingActionBarEnabled(Boolean value){};

    /**
     * @return the sliding menu (a.k.a. 'drawer layout') wrapper
     */
    protected SlidingMenuWrapper getSlidingMenu() {
        // The wrapper looks up main_drawer_layout when it is created and throws if it is absent,
        // so call this only after the drawer layout is set. The cached instance keeps that first
        // DrawerLayout.
        if (mSlidingMenu == null)
            mSlidingMenu = new SlidingMenuWrapper(this);

        return mSlidingMenu;
    }

    protected abstract void setupSlidingMenu(boolean wideMenu);


    protected void runOnResume(final Runnable runnable) {
        // Skipped once the activity is destroyed. If the activity is already resumed, the
        // lifecycle registry delivers ON_RESUME to the new observer at once. The observer removes
        // itself, so the runnable runs at most once.
        if (!getLifecycle().getCurrentState().equals(Lifecycle.State.DESTROYED)) {
            getLifecycle().addObserver(new LifecycleObserver() {

                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void onLifeCycleEvent() {
                    //A view was resumed
                    getLifecycle().removeObserver(this);
                    //Run the runnable
                    runnable.run();
                }
            });
        }
    }
}
