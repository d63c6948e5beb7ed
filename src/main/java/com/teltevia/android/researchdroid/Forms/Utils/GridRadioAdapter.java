/*
 * Feeds a RecyclerView with image tiles that the user taps to pick one value or, in multi mode,
 * several. The click listener in MyViewHolder updates selectedItems and calls
 * notifyDataSetChanged, and onBindViewHolder then redraws every tile from that map with a tick, an
 * accent label color and an optional border. Constructor defaults are loaded into the map before
 * any tile is drawn, and getSelectedItems hands the map to the caller.
 */
package com.teltevia.android.researchdroid.Forms.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvano.phendo.ModelsAndAdapters.ImageGridViewItem;
import com.teltevia.android.researchdroid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class responsible for populating data in a grid of selectable image items
 */

public class GridRadioAdapter extends RecyclerView.Adapter<GridRadioAdapter.MyViewHolder> {

    private List<ImageGridViewItem> mGridViewItemList;
    List<String> defaultValueList = new ArrayList<String>();
    public Context context;
    /**
     * Used as a set: each selected value is stored as both key and value, so membership checks use
     * containsKey.
     */
    private HashMap<String, String> selectedItems = new HashMap<String, String>();

    /**
     * True while selectedItems holds at least one value; when false, every tile is drawn
     * unselected without consulting the map.
     */
    private Boolean valueSelected = false;
    private Boolean setBorder;
    private Boolean showLabels;
    private Boolean isMultiGrid;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        private ImageView image;
        private ImageView tickView;
        private LinearLayout parentLayout;

        public MyViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.grid_item_label);
            image = (ImageView) view.findViewById(R.id.grid_item_image);
            tickView = (ImageView) view.findViewById(R.id.grid_tick_view);
            parentLayout = (LinearLayout) view.findViewById(R.id.grid_parent_layout);

            if (!showLabels)
                label.setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because a recycled holder can be showing
                    // a different item than when it was bound.
                    int pos = getAdapterPosition();
                    if(isMultiGrid){
                        // Multi mode toggles: tapping B with {A} selected gives {A, B}, and
                        // tapping A again then gives {B}.
                        if(selectedItems.containsKey(mGridViewItemList.get(pos).getGridItemValue())){
                            selectedItems.remove(mGridViewItemList.get(pos).getGridItemValue());
                        } else{
                            selectedItems.put(mGridViewItemList.get(pos).getGridItemValue(), mGridViewItemList.get(pos).getGridItemValue());
                        }
                    } else {
                        // Single mode empties the map before adding, so tapping an already
                        // selected tile keeps it selected: A then A again still yields {A}.
                        selectedItems.clear();
                        selectedItems.put(mGridViewItemList.get(pos).getGridItemValue(), mGridViewItemList.get(pos).getGridItemValue());
                    }
                    if(selectedItems.isEmpty()){
                        valueSelected = false;
                    } else {
                        valueSelected = true;
                    }
                    // Every tile is rebound, not just the tapped one, since in single mode the
                    // previously selected tile must lose its tick too.
                    notifyDataSetChanged();
                }
            });
        }
    }

    public GridRadioAdapter(List<ImageGridViewItem> gridViewItemList, Context context, List<String> defaultValueList, Boolean showLabels, Boolean setBorder, Boolean isMultiGrid) {
        this.mGridViewItemList = gridViewItemList;
        this.context = context;
        this.defaultValueList = defaultValueList;
        this.setBorder = setBorder;
        this.showLabels = showLabels;
        this.isMultiGrid = isMultiGrid;
        if(defaultValueList != null && !defaultValueList.isEmpty())
            updateSelectedItems();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_radio_item_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        ImageGridViewItem mGridViewItem = mGridViewItemList.get(position);
        holder.label.setText(mGridViewItem.getLabel());

        if (valueSelected) {
            if (selectedItems.containsKey(mGridViewItem.getGridItemValue())) {
                if (setBorder)
                    holder.parentLayout.setBackground(context.getResources().getDrawable(R.drawable.grid_selected_border));
                holder.label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, null));
                holder.tickView.setVisibility(View.VISIBLE);
            } else {
                if (setBorder)
                    holder.parentLayout.setBackground(context.getResources().getDrawable(R.drawable.grid_field_border));
                holder.label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.textview_textcolor, null));
                holder.tickView.setVisibility(View.GONE);
            }
        } else {
            // Tick and label color are reset on every branch because a recycled holder may still
            // carry the selected look of an earlier tile; the border changes only when setBorder
            // is true.
            if (setBorder)
                holder.parentLayout.setBackground(context.getResources().getDrawable(R.drawable.grid_field_border));
            holder.tickView.setVisibility(View.GONE);
            holder.label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.textview_textcolor, null));
        }
        // If opening an asset throws IOException, the rest of the block is skipped and the holder
        // keeps whatever drawables it already had.
        try {

            AssetManager assetManager = context.getAssets();
            // get the Drawable
            InputStream image_is = assetManager.open(mGridViewItem.getImageResId());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = 240;
            // inDensity tells the decoder what density to assume for the asset, so Android scales
            // the image against the screen's density.
            Drawable d = Drawable.createFromResourceStream(context.getResources(), null, image_is, null, options);
            image_is.close();
            holder.image.setImageDrawable(d);

            // The tick asset is opened and decoded again on each bind, whether or not the tick is
            // visible.
            InputStream tick_image_is = assetManager.open("grid_tick.png");
            Drawable t = Drawable.createFromResourceStream(context.getResources(), null, tick_image_is, null, options);
            tick_image_is.close();
            holder.tickView.setImageDrawable(t);

        } catch (IOException e) {

        }
    }

    @Override
    public int getItemCount() {
        return mGridViewItemList.size();
    }

    public HashMap<String, String> getSelectedItems(){
        // Returns the adapter's own map, not a copy, so later taps keep changing what the caller
        // holds.
        return selectedItems;
    }

    public void updateSelectedItems(){
        Log.i("grid", "map updated");
        // Needs a non-null defaultValueList and adds to the map without clearing it; with defaults
        // [x, y] the map becomes {x, y} and valueSelected turns true.
        for(int i=0;i<defaultValueList.size();i++){
            selectedItems.put(defaultValueList.get(i), defaultValueList.get(i));
            Log.i("grid", "in updated loop");
            Log.i("grid", defaultValueList.get(i));
            valueSelected = true;
        }
    }
}
