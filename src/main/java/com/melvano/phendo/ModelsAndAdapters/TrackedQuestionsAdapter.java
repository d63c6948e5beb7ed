/*
 * Shows a list of question labels, each with an icon telling whether that question is tracked, and
 * reports taps on a row to a callback. The constructor reads the tracked question ids from shared
 * preferences once. Each bind picks a minus icon when the row's id is in that set and a plus icon
 * otherwise. A tap takes the question id at the row's current position, notifies removal at that
 * position, and passes the id to the AdapterInterface.
 */
package com.melvano.phendo.ModelsAndAdapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvano.phendo.Interfaces.AdapterInterface;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.util.List;
import java.util.Set;

public class TrackedQuestionsAdapter extends RecyclerView.Adapter<TrackedQuestionsAdapter.ViewHolder> {
    List<QuestionItem> items;
    Context context;
    AdapterInterface adapterInterface;
    /**
     * Holds question ids as strings, so onBindViewHolder matches String.valueOf(id); a question
     * with id 7 matches the entry "7".
     */
    Set<String> quesAddedToTrkSet;
    SharedPrefMemory mSharedPrefMemory;


    public TrackedQuestionsAdapter(Context context, List<QuestionItem> items, AdapterInterface adapterInterface) {
        this.context = context;
        this.items = items;
        this.adapterInterface = adapterInterface;
        mSharedPrefMemory=new SharedPrefMemory(context, Context.MODE_PRIVATE, true);
        // Read only here; the adapter never rereads preferences, so a later change shows only in a
        // newly built adapter.
        quesAddedToTrkSet =mSharedPrefMemory.getQuesAddedToTrkSet();
    }

    @Override
    public TrackedQuestionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TrackedQuestionsAdapter.ViewHolder holder, int position) {
        QuestionItem item = items.get(position);
        String questionLabel = item.getQuestionLabel();
        holder.label.setText(questionLabel);

        // A null set is allowed: every row then gets the plus icon.
        if(quesAddedToTrkSet!=null) {
            if (quesAddedToTrkSet.contains(String.valueOf(item.getQuestionId()))) {
                holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.minus_circle));
                Log.i("adopter","in adapter");
            }
            else
                holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.plus_circle));
        }
        else
        {
            holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.plus_circle));
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView image;
        LinearLayout itemRow;

        public ViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.questionText);
            image = (ImageView) itemView.findViewById(R.id.imageView);
            itemRow = (LinearLayout) itemView.findViewById(R.id.item_row);
            itemRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at tap time, so the lookup uses the row's current
                    // place rather than the position it had when the holder was created.
                    int quesId = items.get(getAdapterPosition()).getQuestionId();

                    notifyItemRemoved(getAdapterPosition());
                    // The callback receives the question id, not the list position.
                    adapterInterface.quesAddedTrackedList(quesId);
                }
            });
        }
    }


}
