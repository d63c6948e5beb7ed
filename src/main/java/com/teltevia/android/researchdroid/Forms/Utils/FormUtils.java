package com.teltevia.android.researchdroid.Forms.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the form and consent screens: asset loading, colours, dp conversion and view
 * building.
 */
public class FormUtils {

    private static final String TAG = "FormUtils";

    private FormUtils() {

    }

    /**
     * Reads a text asset, for example "survey.json". Returns null when it cannot be read.
     */
    public static String loadJSONFromAsset(Context context, String assetFileName) {
        try {
            InputStream is = context.getAssets().open(assetFileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + assetFileName, e);
            return null;
        }
    }

    /**
     * Scales each colour channel by factor and keeps alpha, so 0.7 gives a colour 30% darker.
     */
    public static int darkenColor(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    public static int dpToPixel(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Layout params of the given size with the given margins in pixels.
     */
    public static LinearLayout.LayoutParams getLayoutParams(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, right, bottom);
        return layoutParams;
    }

    /**
     * A text view tagged with key and type, with the text size in sp and the asset font.
     */
    public static TextView getTextViewWith(Context context, int textSizeSp, String text, String key, String type,
                                           LinearLayout.LayoutParams layoutParams, String fontPath) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTag(R.id.key, key);
        textView.setTag(R.id.type, type);
        textView.setTextSize(textSizeSp);
        textView.setLayoutParams(layoutParams);
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
        return textView;
    }
}
