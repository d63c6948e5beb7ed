/*
 * Builds a seek bar question from JSON: an optional title label and a scale laid out horizontally
 * or vertically, chosen by scale_options.scale_type. The bar works in whole steps, so the range
 * min to max is mapped to progress 0 to (max - min) / step. Each move maps back to min + progress
 * * step and is written as text into the count label. Nothing is stored on change; getSeekbarValue
 * later reads the answer from that label. The constructor must run before getView, because it sets
 * the shared static context every instance uses.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SeekbarField {

    /**
     * Static, so it is shared by every instance.
     */
    private static Context context;
    /**
     * Defaults to true, so the title label is shown unless show_question is false.
     */
    private boolean show_question;
    private String title;
    private String key;
    private String type;
    /**
     * Starting value as text; it must parse as a number, or Double.parseDouble throws when the
     * scale is built.
     */
    String value;
    String scaleType;

    /**
     * Defaults that match the fallbacks the constructor uses when scale_options is absent.
     */
    int max = 10;
    int min = 0;
    double step = 1.0;


    /**
     * Set during getView; they hold the two alternative layouts, only one of which is made
     * visible.
     */
    RelativeLayout horizantalLayout;
    LinearLayout verticalLayout;
    /**
     * Count label written by both scales; it is the view that getSeekbarValue reads.
     */
    TextView seekbarCount;
    TextView verticalSeekbarCount;

    public SeekbarField(JSONObject jsonObject, Context context) {
        SeekbarField.context = context;
        this.show_question = jsonObject.optBoolean("show_question", true);
        this.title = jsonObject.optString("title");
        this.key = jsonObject.optString("id");
        this.type = jsonObject.optString("type");
        // max is overwritten below by scale_options.max_value, or 10 without it.
        this.max = jsonObject.optInt("max_value", 10);
        this.value = jsonObject.optString("value", "0");

        JSONObject scaleObject = jsonObject.optJSONObject("scale_options");
        // scale_options supplies the range, the step and the scale type; without it the defaults
        // below apply.
        if (scaleObject == null) {
            scaleObject = new JSONObject();
        }
        max = scaleObject.optInt("max_value", 10);
        min = scaleObject.optInt("min_value", 0);
        // Read as a double, so fractional steps such as 0.5 are allowed.
        step = scaleObject.optDouble("step", 1);
        scaleType = scaleObject.optString("scale_type", "horizontal");
    }

    public List<View> getView() {
        List<View> views = new ArrayList<>();
        if (show_question)
            views.add(showLabel(context, title));

        View view = LayoutInflater.from(context).inflate(R.layout.item_seekbar, null);


        RelativeLayout seekbarContainer = (RelativeLayout) view.findViewById(R.id.seekbar_container);
        seekbarContainer.setTag(R.id.key, key);
        seekbarContainer.setTag(R.id.type, type);

        horizantalLayout = (RelativeLayout) view.findViewById(R.id.horizantal_seekbar);
        verticalLayout = (LinearLayout) view.findViewById(R.id.vertical_seekbar);

        // "horizontal" in any case, or "Horizantal", shows the horizontal scale; any other
        // scale_type shows the vertical scale.
        if (scaleType.equalsIgnoreCase("horizontal") || scaleType.equals("Horizantal")) {
            horizantalLayout.setVisibility(View.VISIBLE);
            verticalLayout.setVisibility(View.GONE);
            getHorizantalScale(view);
        } else {
            horizantalLayout.setVisibility(View.GONE);
            verticalLayout.setVisibility(View.VISIBLE);
            getVerticalScale(view);
        }
        views.add(view);
        return views;
    }


    public View getHorizantalScale(View view) {

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setTag(R.id.key, key);
        seekBar.setTag(R.id.type, type);
        seekbarCount = (TextView) view.findViewById(R.id.seekbar_text);
        TextView seekbarMaxValue = (TextView) view.findViewById(R.id.seekbar_maxValue);
        TextView seekbarMinValue = (TextView) view.findViewById(R.id.seekbar_minValue);
        seekbarMaxValue.setText(String.valueOf(max));
        seekbarMinValue.setText(String.valueOf(min));
        // With min 0, max 10 and step 0.5 the bar max is 20; a range the step does not divide is
        // truncated, so step 3 gives a max of 3 and the top reachable value is 9.
        double seekbarMax = max - min;
        seekBar.setMax((int) (seekbarMax / step));
        //Setting Value on load
        double seekbarValue = Double.parseDouble(value);
        // A stored "3" with min 0 and step 0.5 becomes progress 6; a value between steps such as
        // "3.3" gives 6.6, which is truncated to 6.
        seekBar.setProgress((int) ((seekbarValue - min) / step));
        // Shows the stored text as given, e.g. "3", while after a move the label shows the
        // formatted double, e.g. "3.0".
        seekbarCount.setText(String.valueOf(value));


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 7 with min 0 and step 0.5 displays 3.5.
                double progressValue = min + progress * step;
                seekbarCount.setText(String.valueOf(progressValue));
                Log.i("ResearchDroid", "Seekbar Count: " + progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return view;
    }


    public View getVerticalScale(View view) {
        SeekBar verticalSeekbar = (SeekBar) view.findViewById(R.id.verticalSeekBar);

        // The horizontal layout's count label is looked up and written here too, so
        // getSeekbarValue finds the value whichever scale is shown.
        seekbarCount = (TextView) view.findViewById(R.id.seekbar_text);
        TextView seekbarMaxValue = (TextView) view.findViewById(R.id.verticalSeekbar_maxValue);
        TextView seekbarMinValue = (TextView) view.findViewById(R.id.verticalSeekbar_minValue);
        verticalSeekbarCount = (TextView) view.findViewById(R.id.verticalSeekbar_value);
        seekbarMaxValue.setText(String.valueOf(max));
        seekbarMinValue.setText(String.valueOf(min));
        double seekbarMax = max - min;
        verticalSeekbar.setMax((int) (seekbarMax / step));
        double seekbarValue = Double.parseDouble(value);
        verticalSeekbar.setProgress((int) ((seekbarValue - min) / step));
        seekbarCount.setText(String.valueOf(value));
        // A second label inside the vertical layout shows the same number for the vertical bar.
        verticalSeekbarCount.setText(String.valueOf(value));

        verticalSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double progressValue = min + progress * step;
                seekbarCount.setText(String.valueOf(progressValue));
                verticalSeekbarCount.setText(String.valueOf(progressValue));
                Log.i("ResearchDroid", "Seekbar Count: " + progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return view;
    }


    public View showLabel(Context context, String text) {
        // The bottom margin from default_bottom_margin separates the title from the scale below
        // it.
        LinearLayout.LayoutParams tvparam = FormUtils.getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, (int) context.getResources().getDimension(R.dimen.default_bottom_margin));
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(context.getResources().getColor(R.color.textview_textcolor));
        label.setTextSize(gettextsize());
        label.setLayoutParams(tvparam);
        label.setLineSpacing(10, 1);
        // getweight ignores its flag and returns the font_question string, which is used here as
        // the font's asset path.
        label.setTypeface(Typeface.createFromAsset(context.getAssets(), getweight(true)));
        return label;
    }

    /**
     * Size in scaled pixels, because TextView.setTextSize(float) interprets its argument as sp.
     */
    static int gettextsize() {
        return 24;
    }

    public String getweight(boolean focus) {
        return context.getResources().getString(R.string.font_question);
    }

    /**
     * Returns the text displayed in the given seek bar container, e.g. "3.0", not a number.
     */
    public static String getSeekbarValue(View seekbarContainer) {
        return ((TextView) seekbarContainer.findViewById(R.id.seekbar_text)).getText().toString();
    }
}
