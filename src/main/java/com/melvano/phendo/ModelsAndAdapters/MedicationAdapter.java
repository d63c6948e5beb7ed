/*
 * Shows medicines with a count and plus and minus buttons. Each holder is its own click listener
 * and edits the MedicationItem at its position directly, then redraws every row. Changes stay in
 * the list the adapter was given, which getMedicationItemList returns, and any item whose count
 * changes is flagged as clicked.
 */
package com.melvano.phendo.ModelsAndAdapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvano.phendo.R;

import java.util.List;

public class MedicationAdapter extends RecyclerView.Adapter<MedicationAdapter.ViewHolder> {

        private List<MedicationItem> mMedicationItemList;

    public MedicationAdapter(List<MedicationItem> medicationItemList ){
        mMedicationItemList = medicationItemList;
        // The list must be non-null, because its size is read here at once.
        Log.i("phendoo",String.valueOf(medicationItemList.size()));
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.medication_adapter_layout,parent,false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MedicationItem medicationItem = mMedicationItemList.get(position);

        // The name is limited to one line. Calling toString on the name and on the count requires
        // both to be non-null.
        holder.medicineNameView.setText(medicationItem.getMedicineName().toString());
        holder.medicineNameView.setMaxLines(1);
        holder.medicineNumberView.setText(medicationItem.getMedicineNumber().toString());


    }

    @Override
    public int getItemCount() {
        return mMedicationItemList.size();
    }

    public List<MedicationItem> getMedicationItemList(){
        return mMedicationItemList;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView medicineNameView,medicineNumberView;
        private Button incrementNumberBtn,decrementNumberBtn;
        public ViewHolder(View itemView) {
            super(itemView);

            medicineNameView = (TextView)itemView.findViewById(R.id.medicine_name_view);
            medicineNumberView =(TextView) itemView.findViewById(R.id.medicine_number);
            incrementNumberBtn = itemView.findViewById(R.id.increment_btn);
            decrementNumberBtn = itemView.findViewById(R.id.decrement_btn);

            incrementNumberBtn.setOnClickListener(this);
            decrementNumberBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // A second tap before the list is laid out again has no position: ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // The current count is read before the switch, and the switch then decides which way
            // to move it.
            int originalNumberOfMedicine = mMedicationItemList.get(getAdapterPosition()).getMedicineNumber();

            switch (v.getId()){
                case R.id.decrement_btn:
                    // The count stops at zero: tapping minus at 0 changes nothing and leaves the
                    // clicked flag as it was.
                    if(originalNumberOfMedicine > 0){
                        originalNumberOfMedicine--;
                        mMedicationItemList.get(getAdapterPosition()).setMedicineNumber(originalNumberOfMedicine);
                        mMedicationItemList.get(getAdapterPosition()).setItemClicked(true);
                    }
                    break;
                // There is no upper bound: 3 becomes 4, and the item is flagged as clicked.
                case R.id.increment_btn:
                    originalNumberOfMedicine++;
                    mMedicationItemList.get(getAdapterPosition()).setMedicineNumber(originalNumberOfMedicine);
                    mMedicationItemList.get(getAdapterPosition()).setItemClicked(true);
            }
            // The redraw runs for either button, including a refused decrement.
            notifyDataSetChanged();
        }
    }
}
