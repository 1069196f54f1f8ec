/*
 * Shows saved locations in a grid whose cells are a quarter of the parent width, where the list's
 * last element is an "add" cell rather than a location. Real cells show a thumbnail and a name,
 * plus a selection icon in select mode. The add cell shows only the add icon and is hidden once
 * there are 8 or more locations. Selection flags live in a map keyed by index that covers only the
 * real cells. Views are kept per position in a cache instead of through convertView, and the cache
 * is trimmed around the GridView's visible range once it holds more than 20 entries.
 */
package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.nordavik.Library.model.LocationInfo;
import com.nordavik.Library.util.ScreenUtils;

import io.zendavel.joylite.R;

import java.util.HashMap;
import java.util.List;

public class LocationAdapter extends BaseAdapter {
    private Context context;
    private List<LocationInfo> locations;
    private GridView gridView;
    /**
     * Maps index to selected flag, for indices 0 to size−2. getView and fanSelectState unbox these
     * values, so each real index needs an entry, which initSelectState supplies.
     */
    private HashMap<Integer, Boolean> selectStates;
    /**
     * Maps a position to its inflated cell; the trimming at the end of getView drops entries.
     */
    private HashMap<Integer, View> viewCache;
    private boolean selectMode = false;

    private class LocationViewHolder {
        ImageView thumbnailView;
        TextView nameText;
        ImageView selectIcon;
    }

    public LocationAdapter(Context context, List<LocationInfo> locations, GridView gridView) {
        this.context = context;
        this.locations = locations;
        this.gridView = gridView;
        selectStates = new HashMap<>();
        viewCache = new HashMap<>();
        initSelectState();
    }

    /**
     * Marks every real cell selected, skipping the add cell. It does not redraw, so the caller
     * must request that.
     */
    public void allSelectState() {
        for (int i = 0; i < locations.size() - 1; i++) {
            getIsSelected().put(i, true);
        }
    }

    /**
     * Inverts each real cell's flag, so [true, false] becomes [false, true]. Like allSelectState,
     * it does not redraw.
     */
    public void fanSelectState() {
        for (int i = 0; i < locations.size() - 1; i++) {
            if (getIsSelected().get(i) == true) {
                getIsSelected().put(i, false);
            } else {
                getIsSelected().put(i, true);
            }
        }
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    public HashMap<Integer, Boolean> getIsSelected() {
        return selectStates;
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationViewHolder viewHolder = null;

        // Views are cached per position instead of recycled
        if (!viewCache.containsKey(position)) {
            viewHolder = new LocationViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.adapter_location_grid, parent, false);
            viewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.img_location);
            viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.img_location_select);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_location_name);
            convertView.setTag(viewHolder);

            viewCache.put(position, convertView);
        } else {
            // A key stored with a null view gets a freshly inflated cell put back under it.
            if (viewCache.get(position) != null) {
                convertView = viewCache.get(position);
                viewHolder = (LocationViewHolder) convertView.getTag();
            } else {
                viewHolder = new LocationViewHolder();
                convertView = LayoutInflater.from(this.context).inflate(R.layout.adapter_location_grid, parent, false);
                viewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.img_location);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.img_location_select);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_location_name);
                convertView.setTag(viewHolder);

                viewCache.put(position, convertView);
            }
        }

        // Same sizing as the feedback grid: a 1080 px parent at density 3 gives 266 × 149 cells.
        // The select icon is a 49 px square at the top right, and the name strip spans the full
        // width, a third of the height, along the bottom.
        int deviceWidth = (parent.getWidth() - 5 * ScreenUtils.getScreenDensity(this.context)) / 4;
        int deviceHeight = deviceWidth * 9 / 16;

        viewHolder.thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(deviceWidth, deviceHeight));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(deviceHeight / 3, deviceHeight / 3);
        layoutParams.gravity = Gravity.RIGHT;
        viewHolder.selectIcon.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(deviceWidth, deviceHeight / 3);
        layoutParams.gravity = Gravity.BOTTOM;
        viewHolder.nameText.setLayoutParams(layoutParams);
        if (position < locations.size() - 1) {
            String path = locations.get(position).getmPicturePath();

            // The signature is the save time, so a location saved again at the same path gets a
            // fresh thumbnail. Disk caching is off.
            Glide.with(this.context)
                    .load(path)
                    .thumbnail(0.1F)
                    .dontAnimate()
                    .centerCrop()
                    .signature(new StringSignature(locations.get(position).getmSaveTimeMillis()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.img_location_default)
                    .error(R.drawable.img_location_default)
                    .into(viewHolder.thumbnailView);

            if (selectMode) {
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE);
            }
            if (getIsSelected().get(position) == true) {
                viewHolder.selectIcon.setSelected(true);
            } else {
                viewHolder.selectIcon.setSelected(false);
            }

            viewHolder.nameText.setVisibility(View.VISIBLE);
            // Visibility is restored because the add cell may have been hidden earlier under this
            // same cached position.
            convertView.setVisibility(View.VISIBLE);
            viewHolder.nameText.setText(locations.get(position).getmLocationName());
        } else {
            // For the add cell, the placeholder and error drawables are both the add icon.
            Glide.with(this.context)
                    .load("")
                    .thumbnail(0.1F)
                    .dontAnimate()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.icon_add_location)
                    .error(R.drawable.icon_add_location)
                    .into(viewHolder.thumbnailView);
            viewHolder.nameText.setVisibility(View.GONE);
            viewHolder.selectIcon.setVisibility(View.GONE);

            // The add cell's index equals the number of locations, so with 8 locations it sits at
            // index 8 and is GONE.
            if (position >= 8) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }
        }

        // Drop cached views that are far outside the visible range
        if (viewCache.size() > 20) {
            synchronized (convertView) {
                // Removes positions from 1 up to 4 below the first visible, and from 3 past the
                // last visible to the end. For example, first 30, last 45 and count 60 remove
                // positions 1–26 and 48–59. Position 0 is never removed here.
                for (int i = 1; i < gridView.getFirstVisiblePosition() - 3; i++) {
                    viewCache.remove(i);
                }
                for (int i = gridView.getLastVisiblePosition() + 3; i < getCount(); i++) {
                    viewCache.remove(i);
                }
            }
        }

        return convertView;
    }

    /**
     * Sets false for indices 0 to size−2, overwriting existing entries but leaving any keys above
     * that range.
     */
    public void initSelectState() {
        for (int i = 0; i < locations.size() - 1; i++) {
            getIsSelected().put(i, false);
        }
    }

    /**
     * getView reads this to show or hide the select icon on every real cell, so all cells are
     * redrawn.
     */
    public void setIsSelectedMode(boolean isSelected) {
        selectMode = isSelected;
        notifyDataSetChanged();
    }

    /**
     * Resets the new list's real cells to unselected and redraws. viewCache is kept, so cached
     * cells are reused by position and rebound with the new items.
     */
    public void setLocationInfoList(List<LocationInfo> locations) {
        this.locations = locations;
        initSelectState();
        notifyDataSetChanged();
    }
}
