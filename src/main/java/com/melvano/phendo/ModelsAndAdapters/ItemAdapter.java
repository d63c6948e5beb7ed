/*
 * Lists items with a bold name and, when more than one field is configured, a dose and a "Started
 * on" line. Each row's delete button removes that entry from the list passed in, and that is the
 * same list object the caller holds. numberOfFields is fixed in the constructor and decides the
 * layout of every row.
 */
package com.melvano.phendo.ModelsAndAdapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvano.phendo.R;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.MyViewHolder> {

    private List<Item> itemList;
    public Context context;
    /**
     * Compared only with 1; any other value shows the dose and the start day.
     */
    private int numberOfFields;

    public ItemAdapter(List<Item> itemList,int numberOfFields,Context context) {
        this.itemList = itemList;
        this.context = context;
        this.numberOfFields = numberOfFields;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.questions_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Item item = itemList.get(position);
        holder.mItemName.setText(item.getItemName());
        //Making text bold
        holder.mItemName.setTypeface(Typeface.DEFAULT_BOLD);
        //If there is only one field in item then Dose and started day field is gone
        if(numberOfFields == 1){
            holder.mItemDose.setVisibility(View.GONE);
            holder.mItemStartingDay.setVisibility(View.GONE);
        }else{
            holder.mItemDose.setText(item.getItemDose());
            // The "Started on" text is set only when a start day is present; a recycled row is
            // cleared otherwise.
            if (item.getStartedDay() != null) {
                // For example, a start day of "Monday" is shown as "Started on Monday".
                holder.mItemStartingDay.setText("Started on "+ item.getStartedDay());
            } else {
                holder.mItemStartingDay.setText("");
            }
        }

    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView mDelete;
        public TextView mItemName, mItemDose, mItemStartingDay;

        public MyViewHolder(View view) {
            super(view);
            mItemName = (TextView) view.findViewById(R.id.item_name);
            mItemDose = (TextView) view.findViewById(R.id.item_dose);
            mItemStartingDay = (TextView) view.findViewById(R.id.item_started_day);
            mDelete = (ImageView) view.findViewById(R.id.delete_item_btn);

            mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    // A second tap before the list is laid out again has no position: ignored.
                    if (pos == RecyclerView.NO_POSITION)
                        return;
                    // Removes the entry at the adapter position and redraws the whole list, so the
                    // rows below move up by one.
                    itemList.remove(pos);
                    notifyDataSetChanged();
                }
            });
        }
    }

}
