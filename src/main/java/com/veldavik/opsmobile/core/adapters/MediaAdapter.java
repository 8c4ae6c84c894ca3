/*
 * Shows media items as square thumbnails, decoding each thumbnail from its file path whenever a
 * cell is bound. The cell edge length comes from setSize, which must be called before the first
 * views are made. Until then size stays 0, and it is applied only to newly created ImageViews.
 */
package com.veldavik.opsmobile.core.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.veldavik.opsmobile.core.common.MediaHolder;
import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;

/**
 * The Class MediaAdapter.
 *
 * 
 */
public class MediaAdapter extends BaseAdapter {

    public static final String TAG = "MediaAdapter";
    private ArrayList<MediaHolder> list;
    private Context context;
    /**
     * Edge length in pixels of each square cell, one third of the value passed to setSize.
     */
    private int size;

    /**
     * Instantiates a new media adapter.
     * 
     * @param activity
     *            the activity
     * @param arrList
     *            the media items
     */
    public MediaAdapter(Context activity, ArrayList<MediaHolder> arrList) {
        context = activity;
        list = arrList;
    }

    /**
     * Sets the size.
     * 
     * @param value
     *            the new size
     */
    public void setSize(int value) {
        // Integer division, so 1000 becomes 333 and the remainder is dropped.
        size = value / 3;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return list.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        PLog.i(TAG, "MediaAdapter getview called for position: " + position);
        // Layout params are set only when a view is created. A recycled view keeps the size it was
        // built with, even after setSize changes.
        if (convertView == null) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(size, size);
            imageView = new ImageView(context);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (ImageView) convertView;
        }
        // Decoded from the file on every call, with no caching.
        Drawable bd = Drawable.createFromPath(list.get(position).getThumbNail());
        imageView.setImageDrawable(bd);

        return imageView;
    }
}
