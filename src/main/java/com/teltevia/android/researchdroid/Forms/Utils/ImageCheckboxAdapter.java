/*
 * Feeds a RecyclerView with image items that swap between a default and a selected picture when
 * tapped. The click listener in MyViewHolder updates the selectedItems map and rebinds all rows.
 * onBindViewHolder picks each row's picture from that map, loads it from assets through
 * getImageFromAsset, and sizes it with setImageDimensions. Constructor defaults preselect values,
 * and getSelectedItems hands the map to the caller.
 */
package com.teltevia.android.researchdroid.Forms.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltevia.android.researchdroid.Forms.widget.ImageCheckboxItemView;
import com.teltevia.android.researchdroid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageCheckboxAdapter extends RecyclerView.Adapter<ImageCheckboxAdapter.MyViewHolder>{
    List<String> defaultValueList = new ArrayList<String>();
    private List<ImageCheckboxItemView> mImageItemList;
    public Context context;

    private Boolean valueSelected = false;
    private Boolean isMulti;

    /**
     * Used as a set of chosen item values, each stored as its own key and value.
     */
    private HashMap<String, String> selectedItems = new HashMap<String, String>();

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.checkbox_item_image);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if (isMulti) {
                        if (selectedItems.containsKey(mImageItemList.get(pos).getItemValue())) {
                            selectedItems.remove(mImageItemList.get(pos).getItemValue());
                        } else {
                            selectedItems.put(mImageItemList.get(pos).getItemValue(), mImageItemList.get(pos).getItemValue());
                        }
                    } else {
                        // Single mode here toggles: with {A} selected, tapping A leaves the map
                        // empty and tapping B gives {B}.
                        if (selectedItems.containsKey(mImageItemList.get(pos).getItemValue())) {
                            selectedItems.clear();
                        } else {
                            selectedItems.clear();
                            selectedItems.put(mImageItemList.get(pos).getItemValue(), mImageItemList.get(pos).getItemValue());
                        }
                    }

                    if (selectedItems.isEmpty()) {
                        valueSelected = false;
                    } else {
                        valueSelected = true;
                    }
                    // All rows are rebound because one change can deselect another row.
                    notifyDataSetChanged();
                }
            });
        }
    }

    public ImageCheckboxAdapter(List<ImageCheckboxItemView> imageItems, Context context, List<String> defaultValueList, Boolean isMulti) {
        this.context = context;
        this.defaultValueList = defaultValueList;
        this.mImageItemList = imageItems;
        this.isMulti = isMulti;

        if (defaultValueList != null && !defaultValueList.isEmpty())
            updateSelectedItems();
    }


    @Override
    public ImageCheckboxAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_checkbox_item_layout, parent, false);

        return new ImageCheckboxAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ImageCheckboxAdapter.MyViewHolder holder, final int position) {
        Drawable drawable;
        ImageCheckboxItemView mImageCheckboxItem = mImageItemList.get(position);

        // When nothing is selected, every row gets its default picture without looking at the map.
        if (valueSelected) {
            if (selectedItems.containsKey(mImageCheckboxItem.getItemValue())) {
                drawable = getImageFromAsset(mImageCheckboxItem.getSelImageId());
                holder.image.setImageDrawable(drawable);
            } else {
                drawable = getImageFromAsset(mImageCheckboxItem.getDefaultImageId());
                holder.image.setImageDrawable(drawable);
            }
        } else {
            drawable = getImageFromAsset(mImageCheckboxItem.getDefaultImageId());
            holder.image.setImageDrawable(drawable);
        }
        // Size is set on every bind, so each row's ImageView gets the same fixed dimensions.
        setImageDimensions(holder.image);

    }

    private void setImageDimensions(ImageView image){
        int currentWidth, currentHeight;
        // Width comes from the system Resources' display metrics, not from the context.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        double w = (metrics.widthPixels - FormUtils.dpToPixel(context, 32));
        // Four and a half items fit in the width left after the 32 dp margin. On a 1080 px screen
        // where dpToPixel returns 96 for 32, (1080 - 96) / 4.5 = 218.67, which the cast truncates
        // to 218; height is that width plus the pixels for 5 dp.
        w = w/4.5;
        currentWidth = (int)w;
        currentHeight = currentWidth + FormUtils.dpToPixel(context, 5);

        LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(currentWidth, currentHeight);
        image.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() {
        return mImageItemList.size();
    }

    public HashMap<String, String> getSelectedItems() {
        // Returns the live map, so the caller sees later taps.
        return selectedItems;
    }

    public void updateSelectedItems() {
        // Needs a non-null defaultValueList; each default is added without clearing the map, and
        // any added value marks the adapter as having a selection.
        for (int i = 0; i < defaultValueList.size(); i++) {
            selectedItems.put(defaultValueList.get(i), defaultValueList.get(i));
            valueSelected = true;
        }
    }

    public Drawable getImageFromAsset(String imagePath) {
        // Stays null if the asset cannot be opened, and setImageDrawable(null) then shows no image
        // in that row.
        Drawable d = null;
        try {
            InputStream image_is = context.getAssets().open(imagePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inDensity sets the density the decoder assumes for the asset, so it is scaled to the
            // screen.
            options.inDensity = 240;
            d = Drawable.createFromResourceStream(context.getResources(), null, image_is, null, options);
            image_is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return d;
    }

    public Drawable getImageFromDrawable(String fileName) {
        // The name is resolved through getIdentifier in this app's package; an unknown name yields
        // 0, and getDrawable then throws Resources.NotFoundException.
        fileName = "@drawable/"+fileName;
        int iconResId = context.getResources().getIdentifier(fileName , null, context.getPackageName());
        return context.getResources().getDrawable(iconResId);
    }
}
