/*
 * Lists questions with labels in the tracked colour and a tick on tracked ones. Tapping a row
 * passes the question id and that row's loading spinner to the TrackDayInterface, which decides
 * what happens next. The adapter keeps no state beyond the list it was given.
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

import com.melvano.phendo.Interfaces.TrackDayInterface;
import com.melvano.phendo.R;
import com.gmail.samehadar.iosdialog.CamomileSpinner;

import java.util.List;

public class TrackDayAdapter extends RecyclerView.Adapter <TrackDayAdapter.ViewHolder>{
    Context context;

    List<QuestionItem> items;
    TrackDayInterface trackDayInterface;
    public TrackDayAdapter(Context context, List<QuestionItem> items, TrackDayInterface trackDayInterface){
        this.context = context;
        this.items = items;
        this.trackDayInterface = trackDayInterface;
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
        // Every label gets the same colour whether or not its question is tracked; only the tick
        // shows the difference.
        holder.label.setTextColor(context.getResources().getColor(R.color.trackedColor));

        // A question whose id was missing from the tracked map has a null flag: no tick.
        if(Boolean.TRUE.equals(questionItem.isTracked())){
            holder.mTickImage.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the tick's space, so labels line up whether or not
            // a tick is shown.
            holder.mTickImage.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView label;
        CamomileSpinner loader;
        RelativeLayout itemRow;
        ImageView mTickImage;

        public ViewHolder(View view) {
            super(view);

            label = (TextView) view.findViewById(R.id.questionText2);
            itemRow = (RelativeLayout) view.findViewById(R.id.item_row2);
            // The spinner belongs to this row and is passed to the callback, so the receiver can
            // show loading on the row that was tapped.
            loader = view.findViewById(R.id.trackDayLoader);
            mTickImage = view.findViewById(R.id.tickImage);



            itemRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read at tap time, so the id matches the question currently
                    // shown in this row.
                    int pos = getAdapterPosition();

                    int questionID = items.get(pos).getQuestionId();

                    trackDayInterface.displayQuestion(questionID, loader);


                }
            });


        }

    }
}
