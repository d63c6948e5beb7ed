/*
 * Builds a read-only text label for a form from a JSON field spec. The JSON constructor copies
 * text, margins, size, colour and alignment into fields, and getView turns them into a styled
 * TextView using the context given to that constructor. getViewsFromJson reads text, key and type
 * straight from the JSON it receives and ignores the stored fields, so the two paths can render
 * the same spec differently.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.Forms.interfaces.FormWidgetFactory;
import com.teltevia.android.researchdroid.R;
import com.rey.material.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Label implements FormWidgetFactory {

    LinearLayout.LayoutParams layoutParams;
    String field;
    int text_size;
    String text_color;
    int margin_top;
    int margin_bottom;

    private String type;
    private String key;
    String text_alignment = "Left";
    HashMap<String,String> Options;

    Context context;

    public Label(Context context, JSONObject jsonObject) {
        field = jsonObject.optString("text");
        key = jsonObject.optString("key");
        margin_top = jsonObject.optInt("margin_top", 0);
        margin_bottom = jsonObject.optInt("margin_bottom", 0);
        type = jsonObject.optString("type");
        text_size = jsonObject.optInt("text_size",16);
        // Colour is kept as a decimal integer string, and the default String.valueOf(Color.BLACK)
        // is "-16777216". getView parses it back with Integer.valueOf, so a value such as
        // "#000000" would throw NumberFormatException there.
        text_color = jsonObject.optString("text_color",String.valueOf(Color.BLACK));
        text_alignment = jsonObject.optString("text_alignment", "Left");
        this.context = context;
    }

    public Label() {

    }


    LinearLayout.LayoutParams setLayoutParams(int width, int height, int left, int top, int right, int bottom) {
        layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, right, bottom);
        return layoutParams;
    }

    /**
     * Wrap-content in both directions with only a bottom margin, taken from the
     * default_bottom_margin dimension; the result is cached in layoutParams, so later
     * getLayoutParams calls reuse it.
     */
    LinearLayout.LayoutParams getdefaultLayoutParams() {
        return layoutParams = setLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, (int) context.getResources().getDimension(R.dimen.default_bottom_margin));
    }

    public LinearLayout.LayoutParams getLayoutParams() {
        return layoutParams != null ? layoutParams : getdefaultLayoutParams();
    }

    
    int getcolor() {
        String color = Options.get("color");
        return color != null ? Integer.parseInt(color) : Color.BLACK;
    }

    int gettextsize() {
        return text_size;
    }

    String gettextcolor() {
        return text_color;
    }

    String getweight() {
        return context.getResources().getString(R.string.font_family);
    }


    public View getView() {
        // Full width, with top and bottom margins from the JSON; these params are local and leave
        // the cached layoutParams field untouched.
        LinearLayout.LayoutParams layoutParams = FormUtils.getLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, margin_top, 0, margin_bottom);

        TextView textView = new TextView(context);
        textView.setText(field);
        textView.setId(ViewUtil.generateViewId());
        textView.setTextSize(gettextsize());
        textView.setTextColor(Integer.valueOf(gettextcolor()));
        textView.setLayoutParams(layoutParams);
        // The font_family string is used as an asset path, so it must name a font file in the
        // assets folder or createFromAsset throws.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), getweight()));
        textView.setTag(R.id.key, field);

        // Only the exact, case-sensitive "Center" changes gravity; "Left", "center" or any other
        // value keeps the TextView's default gravity.
        if (text_alignment.equals("Center")) {
            textView.setGravity(Gravity.CENTER);
        }
        return textView;
    }

    @Override
    public List<View> getViewsFromJson(String step, Context context, JSONObject jsonObject, CommonListener listener) throws Exception {
        List<View> labelViews = new ArrayList<>(1);

        LinearLayout.LayoutParams layoutParams = FormUtils.getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, (int) context.getResources().getDimension(R.dimen.default_bottom_margin));
        // getString throws JSONException when text, key or type is absent, so all three are
        // required here; size 16 and the bold Roboto asset are fixed whatever the spec says.
        TextView labelview = FormUtils.getTextViewWith(context, 16, jsonObject.getString("text"), jsonObject.getString("key"), jsonObject.getString("type"), layoutParams, "font/Roboto-Bold.ttf");
        labelViews.add(labelview);
        return labelViews;
    }
}
