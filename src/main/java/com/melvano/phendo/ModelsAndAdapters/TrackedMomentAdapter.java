/*
 * Lists questions in the same row layout as TrackDayAdapter, with labels in the app text colour
 * and a tick on tracked ones. Tapping a row sends the question id and that row's spinner to
 * TrackMomentInterface. The adapter keeps no state beyond the list it was given and has no
 * selection logic of its own.
 */
package com.melvano.phendo.ModelsAndAdapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvano.phendo.Interfaces.TrackMomentInterface;
import com.melvano.phendo.R;
import com.gmail.samehadar.iosdialog.CamomileSpinner;

import java.util.List;

public class TrackedMomentAdapter extends RecyclerView.Adapter <TrackedMomentAdapter.ViewHolder>{
    Context context;
    List<QuestionItem> items;
    TrackMomentInterface adapterInterface;
    /**
     * The list is kept by reference, so caller changes appear after the adapter is notified.
     */
    public TrackedMomentAdapter(Context context, List<QuestionItem> items,TrackMomentInterface adapterInterface){
        this.context = context;
        this.items = items;
        this.adapterInterface = adapterInterface;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the cell layout from xml when needed
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_question2, parent, false);
        return new ViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        QuestionItem questionItem = items.get(position);
        String label = questionItem.getQuestionLabel();
        holder.label.setText(label);
        // Every row uses the app text colour; only the tick marks tracked questions.
        holder.label.setTextColor(context.getResources().getColor(R.color.appTextColor));

        // A null tracked flag shows no tick.
        if(Boolean.TRUE.equals(questionItem.isTracked())){
            holder.tickImage.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the tick's space so labels stay aligned.
            holder.tickImage.setVisibility(View.INVISIBLE);
        }

    }
    @Override
    public int getItemCount() {
       return items.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView label;
        CamomileSpinner loader;
        RelativeLayout itemRow;
        ImageView tickImage;
        public ViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.questionText2);
            itemRow = (RelativeLayout) view.findViewById(R.id.item_row2);
            // The view ids match those in TrackDayAdapter because both adapters inflate
            // item_question2.
            loader = view.findViewById(R.id.trackDayLoader);
            tickImage = view.findViewById(R.id.tickImage);

            itemRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read at tap time, so the id sent matches the row currently
                    // shown.
                    int pos = getAdapterPosition();
                    int questionID = items.get(pos).getQuestionId();
                    adapterInterface.displayQuestion(questionID, loader);
                }
            });

        }
    }
}
