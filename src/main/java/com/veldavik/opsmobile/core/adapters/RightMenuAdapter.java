/*
 * Backs a filter menu of RightMenuItemFilter entries: entries whose text starts with "Section" are
 * drawn as headers, and the rest as rows coloured by their selected state. Both constructors end
 * up with an ArrayList in listArray, and getView reuses two layouts through a ViewHolder stored in
 * the view's tag. Row colours depend on the theme read once at construction, so a theme change
 * needs a new adapter. The item count is cached in length and refreshed only by
 * notifyDataSetChanged.
 */
package com.veldavik.opsmobile.core.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.common.RightMenuItemFilter;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class can be used for creating a basic list menu. 
 * Both text and section items are supported
 * It also supports badges
 *
 */
public class RightMenuAdapter<T> extends BaseAdapter {
    private static final int TYPE_ROW = 0;
    private static final int TYPE_SECTION = 1;
    private static final String SECTION = "Section";
    private static final int VIEWS_COUNT = 2;

    RightMenuItemFilter[] list = null;

    ArrayList<RightMenuItemFilter> listArray = null;
    int length;
    LayoutInflater inflater;
    int rowViewReference;
    int sectionViewReference;
    private Context context;
    /**
     * Theme code from ApplicationSettings. getView recognises only -2 and -1.
     */
    private int theme;

    /*
     * Use this if you want the user to be able to change the menu items
     */
    public RightMenuAdapter(Context context, int rowViewLayoutReference, int sectionViewReference, ArrayList<RightMenuItemFilter> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listArray = list;
        this.length = list.size();
        this.rowViewReference = rowViewLayoutReference;
        this.sectionViewReference = sectionViewReference;
        this.context = context;
        this.theme = ApplicationSettings.getTheme(context);
    }

    /*
     * Use this if you don't want the user to be able to change the menu items
     */
    public RightMenuAdapter(Context context, int rowViewLayoutReference, int sectionViewReference, RightMenuItemFilter[] list) {
        // The array is copied into a new ArrayList, so later writes to the caller's array are not
        // seen, and getMenuItems returns the copy.
        this(context, rowViewLayoutReference, sectionViewReference, new ArrayList<RightMenuItemFilter>(Arrays.asList(list)));
    }
    
    /**
     * Returns the live list so callers can add, remove or toggle entries. Call
     * notifyDataSetChanged afterwards so that length follows the new size.
     */
    public ArrayList<RightMenuItemFilter> getMenuItems() {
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
        String rowValue = null;
        boolean selected = false;
        
        Object o = getItem(position);
        
        
        
        int type = getItemViewType(position);

        // Each view type inflates its own layout. Because getViewTypeCount is two, a recycled
        // convertView comes back with the same type and its holder matches.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ROW:
                    convertView = inflater.inflate(rowViewReference, null);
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
        
        if(o instanceof RightMenuItemFilter) {
            RightMenuItemFilter item = (RightMenuItemFilter) o;
            
            rowValue = item.getText();
            
            selected = item.isSelected();
            
            // A section label is the text after the first dash, so "Section-Status" shows
            // "Status". Text with no dash, or nothing after it, throws.
            if (rowValue.startsWith(SECTION)) {
                rowValue = rowValue.split("-")[1];
            }
            
            holder.textView.setText(rowValue);
            
            // Only apply the selected/unselected highlighting only to items, not sections
            if (type == TYPE_ROW) {
                // Selected rows use the filter-menu highlight colours. Unselected rows reset both
                // text colour and background, since a recycled view may still show a previous
                // selection.
                if (selected) {
                    holder.textView.setTextColor(context.getResources().getColor(R.color.filter_menu_selected_text_color));
                    holder.textView.setBackgroundColor(context.getResources().getColor(R.color.filter_menu_selected_bg));
                } else {
                    // -2 is the dark theme, -1 the light theme
                    switch (theme) {
                        // For any theme code besides -2 and -1 no case matches, and the colours
                        // set on the view's previous binding stay.
                        case -2:
                            holder.textView.setTextColor(context.getResources().getColor(R.color.text_color_light));
                            holder.textView.setBackgroundResource(R.color.menu_bg_dark);
                            break;
                        case -1:
                            holder.textView.setTextColor(context.getResources().getColor(R.color.text_color_dark));
                            holder.textView.setBackgroundResource(R.color.menu_bg_light);
                            break;
                    }
                }
            }
        }else if (o instanceof MenuItemsHolder) {
            // A MenuItemsHolder with badge text gets a badge with a translucent black background
            // (alpha 0x44). Without badge text, a badge left on a recycled holder is hidden, while
            // the holder keeps its reference.
            MenuItemsHolder menuItem = (MenuItemsHolder) o;
           
         
            String badgeText = menuItem.getBadge();

            if (badgeText != null) {
                
                holder.badge = new BadgeView(context, holder.textView);
                holder.badge.setBadgePosition(6);
                holder.badge.setBadgeBackgroundColor(Color.parseColor("#44000000"));
                holder.badge.setBadgeMargin(50, 0);
                holder.badge.setPadding(20, 10, 20, 10);
                holder.badge.setText(badgeText);
                holder.badge.show();
            } else {
                if (holder.badge != null) {
                    holder.badge.hide();
                }
            }
        }else {
            // Items of any other type only hide a leftover badge.
            if (holder.badge != null) {
                holder.badge.hide();
            }
        }

        if (holder.divider != null) {
            setDividerVisibility(position, holder);
        }
        
        
        return convertView;
    }

    private void setDividerVisibility(int position, ViewHolder holder) {
        // The divider is hidden after the last row and before a section header. With length 5,
        // position 4 hides it, and position 2 hides it when item 3 is a section.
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
    public RightMenuItemFilter getItem(int position) {
        return (list == null ? listArray.get(position) : list[position]);
    }

    @Override
    public int getItemViewType(int position) {
        // The type is decided by getText rather than toString, so every entry's text must be
        // non-null.
        RightMenuItemFilter o = (list == null ? listArray.get(position) : list[position]);
        if (o.getText().startsWith(SECTION)) {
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
