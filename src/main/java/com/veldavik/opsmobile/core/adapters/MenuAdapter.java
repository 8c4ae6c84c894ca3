/*
 * Backs a list menu whose rows come either from a caller-owned ArrayList or from a fixed array;
 * items whose string form starts with "Section" are shown as headers. getView picks one of two
 * layouts per item type and caches the text, badge and divider views in a ViewHolder tag. It also
 * redraws a badge for MenuItemsHolder items that carry badge text. The item count is cached in
 * length and refreshed only in notifyDataSetChanged, so callers that edit the ArrayList must call
 * it before the list is redrawn.
 */
package com.veldavik.opsmobile.core.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.utils.BadgeView;

import java.util.ArrayList;

/**
 * This class can be used for creating a basic list menu. 
 * Both text and section items are supported
 * It also supports badges
 *
 */
public class MenuAdapter<T> extends BaseAdapter {
    private static final int TYPE_ROW = 0;
    private static final int TYPE_SECTION = 1;
    private static final String SECTION = "Section";
    private static final int VIEWS_COUNT = 2;

    /**
     * Only one of list and listArray is set, depending on the constructor. getItem,
     * getItemViewType and notifyDataSetChanged all check list first.
     */
    T[] list = null;
    ArrayList<T> listArray = null;
    int length;
    LayoutInflater inflater;

    int rowViewReference;
    int sectionViewReference;
    private Context context;

    /*
     * Use this if you want the user to be able to change the menu items
     */
    public MenuAdapter(Context context, int rowViewLayoutReference, int sectionViewReference, ArrayList<T> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listArray = list;
        this.length = list.size();
        this.rowViewReference = rowViewLayoutReference;
        this.sectionViewReference = sectionViewReference;
        this.context = context;
    }

    /*
     * Use this if you don't want the user to be able to change the menu items
     */
    public MenuAdapter(Context context, int rowViewLayoutReference, int sectionViewReference, T[] list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        this.length = list.length;
        this.rowViewReference = rowViewLayoutReference;
        this.sectionViewReference = sectionViewReference;
        this.context = context;
    }
    
    /**
     * Returns the live ArrayList for callers to edit. With the array constructor this is null.
     */
    public ArrayList<T> getMenuItems() {
        return listArray;
    }
    
    @Override
    public void notifyDataSetChanged() {
        if (list != null) {
            this.length = list.length;
        } else {
            this.length = listArray.size();
        }
        
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        T item = (T) getItem(position);
        String rowValue = item.toString();

        // A section entry must look like "Section-Tools": the text after the first dash becomes
        // the label, so "Section-A-B" shows "A". An entry with no dash, or nothing after it, has
        // no second element and throws.
        if (rowValue.startsWith(SECTION)) {
            rowValue = rowValue.split("-")[1];
        }

        int type = getItemViewType(position);

        // ListView hands back only a view of the same type, because getViewTypeCount and
        // getItemViewType split the views into rows and sections, so the tag holder matches the
        // layout.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ROW:
                    convertView = inflater.inflate(rowViewReference, null);
                    // Only row layouts get a divider. Section holders keep it null, which skips
                    // setDividerVisibility below.
                    holder.divider = convertView.findViewById(R.id.list_divider_view);
                    break;
                case TYPE_SECTION:
                    convertView = inflater.inflate(sectionViewReference, null);
                    break;
            }

            holder.textView = (TextView) convertView.findViewById(R.id.menu_row_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(rowValue);

        // The holder may come from a recycled row, so any badge left from its previous item is
        // hidden and dropped before deciding whether this item needs one.
        if (holder.badge != null) {
            holder.badge.hide();
            holder.badge = null;
        }

        if (item instanceof MenuItemsHolder) {
            MenuItemsHolder menuItem = (MenuItemsHolder) item;
            String badgeText = menuItem.getBadge();

            if (badgeText != null) {
                TypedValue outValue = new TypedValue();

                // Resolves the theme's update_icon attribute to a resource id, which is passed to
                // the BadgeView constructor.
                context.getTheme().resolveAttribute(R.attr.update_icon, outValue, true);
                holder.badge = new BadgeView(context, null, outValue.resourceId, holder.textView, 0);
                holder.badge.setBadgePosition(6);
                holder.badge.setBadgeMargin(50, 0);
                holder.badge.setPadding(20, 10, 20, 10);
                holder.badge.setText(badgeText);
                holder.badge.show();
            }
        }

        if (holder.divider != null) {
            setDividerVisibility(position, holder);
        }

        return convertView;
    }

    private void setDividerVisibility(int position, ViewHolder holder) {
        // The divider is hidden on the last row and on any row followed by a section header. For
        // example, with length 3, position 2 hides it.
        if (length == position + 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            if (getItem(position + 1).toString().startsWith(SECTION)) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getCount() {
        return length;
    }

    @Override
    public Object getItem(int position) {
        return (list == null ? listArray.get(position) : list[position]);
    }

    @Override
    public int getItemViewType(int position) {
        T o = (list == null ? listArray.get(position) : list[position]);
        if (o.toString().startsWith(SECTION)) {
            return TYPE_SECTION;
        } else {
            return TYPE_ROW;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEWS_COUNT;
    }

    public static class ViewHolder {
        public TextView textView;
        public BadgeView badge;
        public View divider = null;
    }
}
