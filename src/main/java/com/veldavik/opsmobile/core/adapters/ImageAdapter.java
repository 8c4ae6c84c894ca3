package com.veldavik.opsmobile.core.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.ImageHolder;

import java.util.ArrayList;

/**
 * Adapter showing image thumbnails, highlighting those marked for printing.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private int size;
	private ArrayList<ImageHolder> list;

	/**
	 * Instantiates a new image adapter.
	 *
	 * @param c the context
	 * @param arrayList the images
	 * @param height the height
	 */
	public ImageAdapter(Context c, ArrayList<ImageHolder> arrayList, int height) {
		mContext = c;
		list = arrayList;
		// The constructor uses half the given height, while setSize uses a quarter. For example,
		// height 800 gives 400 px, and setSize(800) gives 200 px.
		size = height/2;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// No item or stable id is exposed; callers work by position in the list.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Sets the size.
	 *
	 * @param value the new size
	 */
	public void setSize(int value) {
		// size is only applied to newly created views, so recycled views keep their earlier size.
		this.size = (int) (value / 4);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding(8, 8, 8, 8);
		} else {
			imageView = (ImageView) convertView;
		}
		// Views are recycled, so the background is set on every call to clear a previous item's
		// highlight.
		if(list.get(position).isMarkedForPrinting){
			//since image is marked for printing change background to selected;
			imageView.setBackgroundResource(R.drawable.image_selected);
		}else{
		  imageView.setBackgroundResource(R.drawable.image_background);
		}
		// The thumbnail file is decoded on each call. If it cannot be read, the drawable is null
		// and the image is cleared.
		Drawable bd = Drawable.createFromPath(list.get(position).getThumbNail());
		imageView.setImageDrawable(bd);
		return imageView;

	}
}
