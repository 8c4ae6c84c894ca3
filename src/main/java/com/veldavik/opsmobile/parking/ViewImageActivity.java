/*
 * Full-screen swipeable viewer for image URIs passed in the intent as a ParcelableUri under
 * "imageUris". onCreate checks the extras and finishes at once if any step yields nothing.
 * Otherwise it sets up a ViewPager whose adapter builds one zoomable TouchImageView per page on
 * demand through getTouchImageView, and removes the view when the pager drops the page. An
 * optional "position" extra picks the first page shown.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veldavik.opsmobile.parking.common.ParcelableUri;
import com.veldavik.opsmobile.parking.common.TouchImageView;

public class ViewImageActivity extends Activity {
    private static final String TAG = "ViewImageActivity";

    private ViewPager viewImagePager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every failure path finishes before setContentView, so no layout is ever shown for a
        // missing, null or empty image list.
        if (getIntent() == null || !getIntent().hasExtra("imageUris")) {
            finish();
        } else {
            ParcelableUri parcelableImageUris = getIntent().getParcelableExtra("imageUris");

            if (parcelableImageUris == null) {
                finish();
                return;
            }

            final Uri[] imageUris = parcelableImageUris.getUris();

            if (imageUris == null || imageUris.length == 0) {
                finish();
                return;
            }

            int position = 0;

            // Defaults to the first image. The value is not range-checked here, which leaves
            // out-of-range handling to the ViewPager.
            if (getIntent().hasExtra("position")) {
                position = getIntent().getIntExtra("position", 0);
            }

            setContentView(R.layout.activity_view_image);
            setTitle(getString(R.string.title_activity_viewimage));

            viewImagePager = (ViewPager) findViewById(R.id.viewImagePager);
            viewImagePager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return imageUris.length;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // Views are created only when a page is needed and are attached to the
                    // container. The returned view is the key that isViewFromObject matches
                    // against.
                    TouchImageView iv = getTouchImageView(imageUris[position]);
                    container.addView(iv);
                    return iv;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    // Titles are one-based: the third of five images has position 2 and is
                    // formatted with "3" and "5".
                    return getString(R.string.view_image_title, Integer.toString(position + 1), Integer.toString(getCount()));
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });

            viewImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }
            });

            // Called after the adapter is attached, so the pager already knows how many pages
            // exist.
            viewImagePager.setCurrentItem(position);
        }
    }

    /**
     * Sizes the view to its content, centres it, and loads the image straight from the URI.
     */
    private TouchImageView getTouchImageView(Uri imageUri) {
        TouchImageView imgView = new TouchImageView(this);
        imgView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        imgView.setLayoutParams(params);
        imgView.setImageURI(imageUri);
        return imgView;
    }
}
