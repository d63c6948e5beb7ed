/*
 * Shows one survey question and lets the user build a list of items that is handed to the hosting
 * activity. The question's title, subtitle, item type and field count come from a JSON string in
 * the arguments. onCreate reads the arguments, and onCreateView binds the views and gives the item
 * list to an ItemAdapter. onClick switches between the list and an entry form, builds an Item when
 * done is tapped and passes it to saveItemDetails, which appends it and notifies the adapter. The
 * adapter and the continue callback share the same mItemList, so added items are the ones passed
 * on. The host activity must implement OnFragmentInteractionListener or onAttach throws.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvano.phendo.ModelsAndAdapters.Item;
import com.melvano.phendo.ModelsAndAdapters.ItemAdapter;
import com.melvano.phendo.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragmentCustomQuestion.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FragmentCustomQuestion#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentCustomQuestion extends Fragment implements View.OnClickListener {

    /**
     * Parsed survey question; title, subtitle, type and numberOfFields are read from it once in
     * onCreate.
     */
    JSONObject jsonObject;
    TextView mAddItem,mCancelItem,itemStartedDay,mContinueView;
    Button doneBtn;
    ImageView backImage;
    EditText itemName,itemDose;
    RelativeLayout mItemFieldView;
    RecyclerView recyclerView;
    ArrayList<Item> mItemList= new ArrayList<>();
    String title,subtitle,type,backString;
    /**
     * Field count from the "field" key: 1 shows only the name input, 3 also shows dose and start
     * day. It is read in onClick and also passed to the adapter.
     */
    Integer numberOfFields;
    /**
     * Set to true by validateViewFields and read by saveItemDetails and the done branch. It goes
     * back to false only after an item is accepted.
     */
    boolean isViewValid=false;
    /**
     * pickerFormat parses the text the date picker writes into itemStartedDay, and storageFormat
     * formats the day kept in the Item.
     */
    DateFormat pickerFormat= new SimpleDateFormat("yyyy-mm-dd");
    DateFormat storageFormat= new SimpleDateFormat("mm-dd-yyyy");
    private OnFragmentInteractionListener mListener;

    public FragmentCustomQuestion() {
        // Required empty public constructor
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment FragmentCustomQuestion.
     */
    public static FragmentCustomQuestion newInstance(String surveyJson,String backStr,ArrayList<Item> itemList) {
        FragmentCustomQuestion fragment = new FragmentCustomQuestion();
        Bundle args = new Bundle();
        args.putString("survey_json", surveyJson);
        args.putString("back", backStr);
        args.putParcelableArrayList("custom_item_list", itemList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null) {
            String str = getArguments().getString("survey_json");
            try {
                jsonObject=new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            title= jsonObject.optString("title");
            subtitle= jsonObject.optString("subtitle");
            type= jsonObject.optString("type");
            // The "field" value must be a decimal integer string such as "3". A missing key gives
            // an empty string, which Integer.parseInt rejects with NumberFormatException.
            numberOfFields=Integer.parseInt(jsonObject.optString("field"));
        }
        backString=getArguments().getString("back");
        // Replaces the list created at field initialisation with the one from the arguments. This
        // is the instance later given to the adapter and to getNextQuestion.
        mItemList=getArguments().getParcelableArrayList("custom_item_list");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       View view= inflater.inflate(R.layout.fragment_custom_question, container, false);
        TextView titleTxtView= (TextView) view.findViewById(R.id.question_title_view);
        TextView subtitleTxtView= (TextView) view.findViewById(R.id.question_subtitle_view);
        titleTxtView.setText(title);
        subtitleTxtView.setText(subtitle);
        mItemFieldView = (RelativeLayout) view.findViewById(R.id.item_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        itemName=(EditText) mItemFieldView.findViewById(R.id.edittxt_item_name);
        itemDose=(EditText) mItemFieldView.findViewById(R.id.Edittxt_item_dose);
        itemStartedDay=(TextView) mItemFieldView.findViewById(R.id.edittxt_item_trackday);
        backImage= (ImageView) view.findViewById(R.id.back);
        doneBtn= (Button) view.findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(this);
        mAddItem=(TextView) view.findViewById(R.id.add_view);
        mAddItem.setOnClickListener(this);
        mCancelItem=(TextView) view.findViewById(R.id.cancel_view);
        mCancelItem.setOnClickListener(this);
        mContinueView=(TextView) view.findViewById(R.id.continue_view);
        mContinueView.setOnClickListener(this);

        // Gets the click listener so that tapping the start-day field opens the date picker in
        // onClick instead of taking typed text.
        itemStartedDay=(TextView) mItemFieldView.findViewById(R.id.edittxt_item_trackday);
        itemStartedDay.setOnClickListener(this);
        if (backString!=null)
        {
            mContinueView.setText(backString);
            // Only the exact string "Back To Profile" shows the tinted back arrow. Any other
            // non-null value just relabels the continue view.
            if (backString.equals("Back To Profile"))
            {
                backImage.setVisibility(View.VISIBLE);
                backImage.setColorFilter(getResources().getColor(R.color.buttonColor));
            }
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the same list reference, so an add in saveItemDetails followed by
        // notifyItemInserted is enough to show the new row.
        ItemAdapter mAdapter=new ItemAdapter(mItemList,numberOfFields,getActivity());
        recyclerView.setAdapter(mAdapter);
        return view;
    }
    /**
     * A valid item is appended, shown in the list, and the form is cleared for the next entry. An
     * invalid one leaves the typed text in place and shows a toast.
     */
    public void saveItemDetails(Item mItem)
    {
        validateViewFields(mItem);
        if (isViewValid==true) {
            mItemList.add(mItem);
            // The new item's index is size minus one: with two items before the add, size becomes
            // 3 and the insert is reported at position 2.
            recyclerView.getAdapter().notifyItemInserted(mItemList.size() - 1);
           itemName.setText(null);
            itemDose.setText(null);
            itemStartedDay.setText(null);
        }
        else {
            Toast.makeText(getActivity(),"Enter all fields",Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    /**
     * Sets the flag only when the name is non-empty and never clears it. An empty name therefore
     * leaves whatever value the flag already had, which is false after each accepted item.
     */
    public void validateViewFields(Item mItem)
    {
        if (!mItem.getItemName().isEmpty())
            isViewValid=true;
    }


    @Override
    public void onClick(View view) {
        Item mItem = null;


        switch (view.getId()) {
            // Entry mode hides the list, continue, add and back controls and shows the form,
            // cancel and done. With a single field, dose and day are hidden and the keyboard
            // action on the name becomes done.
            case R.id.add_view:
                mContinueView.setVisibility(View.GONE);
                mAddItem.setVisibility(View.GONE);
                mCancelItem.setVisibility(View.VISIBLE);
                backImage.setVisibility(View.GONE);
                mItemFieldView.setVisibility(View.VISIBLE);
                if (numberOfFields.equals(1))
                {
                    itemName.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    itemDose.setVisibility(View.GONE);
                    itemStartedDay.setVisibility(View.GONE);
                }
                recyclerView.setVisibility(View.GONE);
                doneBtn.setVisibility(View.VISIBLE);

    break;
            // Returns to list mode without clearing the form, so text typed before cancelling is
            // still there on the next add.
            case R.id.cancel_view:
                backImage.setVisibility(View.VISIBLE);

                mAddItem.setVisibility(View.VISIBLE);
                mContinueView.setVisibility(View.VISIBLE);
                mCancelItem.setVisibility(View.GONE);
                mItemFieldView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                doneBtn.setVisibility(View.GONE);
    break;

            case R.id.continue_view:
                // Hands the whole current list to the host, which decides what comes next.
                mListener.getNextQuestion(mItemList);
                break;
            case R.id.btn_done:
                          backImage.setVisibility(View.VISIBLE);
                itemName=(EditText) mItemFieldView.findViewById(R.id.edittxt_item_name);
                itemDose=(EditText) mItemFieldView.findViewById(R.id.Edittxt_item_dose);

try {
    // With three fields, the name is always taken as typed, while an empty day or dose stays null
    // in the Item.
    if (numberOfFields.equals(3)) {


        Boolean check = itemStartedDay.getText() != null;
        check = !itemStartedDay.getText().toString().isEmpty();
        String day = null;
        String dose = null;
        // Picker date is reformatted for storage
        if (check)
            day = storageFormat.format(pickerFormat.parse(itemStartedDay.getText().toString()));
        check = !itemDose.getText().toString().isEmpty();
        if (check)
            dose = itemDose.getText().toString();
        mItem = new Item(itemName.getText().toString(), dose, day, type);
    } else if (numberOfFields==1) {
        mItem = new Item(itemName.getText().toString());
    }
}
catch (ParseException e) {
    e.printStackTrace();

}
    saveItemDetails(mItem);

    // The form closes only when the item was accepted; otherwise it stays open with the typed
    // text. Resetting the flag makes the next entry be validated afresh.
    if (isViewValid==true) {
        mItemFieldView.setVisibility(View.GONE);
        mContinueView.setVisibility(View.VISIBLE);

        mAddItem.setVisibility(View.VISIBLE);
        mCancelItem.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        doneBtn.setVisibility(View.GONE);

        isViewValid = false;
    }
        break;




            case R.id.edittxt_item_trackday:
                // The dialog opens on today's date, and setMaxDate below stops days after now from
                // being chosen.
                Calendar calendar = Calendar.getInstance();
                final int year = calendar.get(Calendar.YEAR);
                final int month = calendar.get(Calendar.MONTH);
                final int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int month, int day)
                            {

                                // The picker's month is zero-based, so March arrives as 2 and is
                                // written as 3. Month and day are not zero-padded.
                                itemStartedDay.setText(year + "-"
                                        + (month + 1) + "-" + day);

                            }
                        }, year, month, day);
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();

                break;
        }
    }
    /**
     * Implemented by the host activity; getNextQuestion receives the item list when continue is
     * tapped.
     */
    public interface OnFragmentInteractionListener {
        void getNextQuestion(ArrayList<Item> mItemList);
    }
}
