/*
 * Shows a grid of image tiles with optional labels and lets the user pick one tile or several.
 * Picked grid values are kept in a map, and the constructor can seed that map from default values.
 * Each tap in a holder edits the map, recomputes the count, reports it through the countable
 * callback and redraws every row. Binding then reads the map to choose each label's colour and,
 * when borders are on, each tile's background. Each bind loads the tile image from the item's
 * asset path.
 */
package com.melvano.phendo.ModelsAndAdapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvano.phendo.Interfaces.CountableInterface;
import com.melvano.phendo.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.MyViewHolder> {
    private List<ImageGridViewItem> mGridViewItemList;
    public Context context;

    /**
     * Picked grid values, stored as both key and value so the map acts as a set. getSelectedItems
     * returns this same map, so callers see changes made by later taps.
     */
    private HashMap<String, String> selectedItems = new HashMap<>();
    /**
     * True once at least one value is picked. Binding checks it before looking a value up in
     * selectedItems.
     */
    private Boolean valueSelected = false;
    private Boolean showLabels;
    private Boolean setBorder;
    /**
     * Count passed to the callback. Seeding adds one per default value, and taps reset it to the
     * map size.
     */
    private Integer count = 0;
    private CountableInterface mCountableInterface;
    List<String> defaultValueList = new ArrayList<>();
    private Boolean isMultiGrid;

    public ImageGridAdapter(List<ImageGridViewItem> gridViewItemList, Context context, List<String> defaultValues, Boolean showLabels, Boolean setBorder, Boolean isMultigrid, CountableInterface countableInterface) {
        this.mGridViewItemList = gridViewItemList;
        this.context = context;
        this.mCountableInterface = countableInterface;
        this.defaultValueList = defaultValues;
        this.setBorder = setBorder;
        this.showLabels = showLabels;
        this.isMultiGrid = isMultigrid;
        // Seeding runs only for a non-null, non-empty default list. Otherwise nothing starts
        // selected and valueSelected stays false.
        if ((defaultValueList != null) && !defaultValues.isEmpty()) {
            updateSelectedItems();
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ImageGridViewItem imageGridViewItem = mGridViewItemList.get(position);
        holder.label.setText(imageGridViewItem.getLabel());

        // A tile is highlighted only when something is picked and its value is in the map. Every
        // branch sets the text colour and, with borders on, the background, so a recycled view
        // never keeps another tile's style.
        if (valueSelected) {
            if (selectedItems.containsKey(imageGridViewItem.getGridItemValue())) {
                if(setBorder == true){
                    holder.parentLayout.setBackground(context.getResources().getDrawable(R.drawable.grid_selected_border));
                }
                holder.label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, null));

            } else {
                if(setBorder == true){
                    holder.parentLayout.setBackground(context.getResources().getDrawable(R.drawable.grid_field_border));
                }
                holder.label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.textview_textcolor, null));

            }
        } else {
            if(setBorder == true){
                holder.parentLayout.setBackground(context.getResources().getDrawable(R.drawable.grid_field_border));
            }
            holder.label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.textview_textcolor, null));

        }
        try {
            // The item's image id is an asset path opened from the app's assets. If the open
            // fails, the catch below leaves the image empty.
            InputStream inputStream = context.getAssets().open(imageGridViewItem.getImageResId());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The asset bitmap is treated as 240 dpi, so the resources scale it to the device
            // density and a tile keeps one size across screens.
            options.inDensity = 240;
            Drawable drawable = Drawable.createFromResourceStream(context.getResources(), null, inputStream, null, options);
            holder.image.setImageDrawable(drawable);
            inputStream.close();

        } catch (IOException ioe) {
            // Missing asset: the image is left empty
            holder.image.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return mGridViewItemList.size();
    }

    public HashMap<String, String> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Adds each default value to the map and calls the callback once per value with a growing
     * count, so defaults ["a","b"] report 1 and then 2. The count follows the list length, not the
     * map size, so two equal defaults report 2 while the map holds one entry. The callback must be
     * non-null whenever defaults are given.
     */
    public void updateSelectedItems() {
        for (int i = 0; i < defaultValueList.size(); i++) {
            selectedItems.put(defaultValueList.get(i), defaultValueList.get(i));
            Log.i("grid", defaultValueList.get(i));
            count = count + 1;
            mCountableInterface.getCountNumber(count);
            valueSelected = true;
        }


    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        private ImageView image;
        private ConstraintLayout parentLayout;

        public MyViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.grid_item_label);
            image = (ImageView) view.findViewById(R.id.grid_item_image);
            parentLayout = (ConstraintLayout) view.findViewById(R.id.grid_parent_layout);
            // Label visibility is set once, when the holder is created; binding never changes it.
            if (showLabels == false) {
                label.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    // A second tap before the grid is laid out again has no position: ignored.
                    if (pos == RecyclerView.NO_POSITION)
                        return;

                    // In multi mode a tap toggles the tapped value. In single mode the map is
                    // cleared first, so tapping the already picked tile keeps it picked.
                    if (isMultiGrid) {
                        if (selectedItems.containsKey(mGridViewItemList.get(pos).getGridItemValue())) {
                            selectedItems.remove(mGridViewItemList.get(pos).getGridItemValue());

                        } else {
                            selectedItems.put(mGridViewItemList.get(pos).getGridItemValue(), mGridViewItemList.get(pos).getGridItemValue());

                        }
                    } else {
                        selectedItems.clear();
                        selectedItems.put(mGridViewItemList.get(pos).getGridItemValue(), mGridViewItemList.get(pos).getGridItemValue());
                    }
                    if (selectedItems.isEmpty()) {
                        valueSelected = false;
                    } else {
                        valueSelected = true;
                    }
                    // In multi mode with "a" picked, tapping "b" reports 2, and tapping "a" again
                    // then reports 1.
                    count = selectedItems.size();
                    mCountableInterface.getCountNumber(count);
                    // The whole grid is redrawn because in single mode the previously picked tile
                    // must also lose its highlight.
                    notifyDataSetChanged();

                }
            });
        }
    }
}
