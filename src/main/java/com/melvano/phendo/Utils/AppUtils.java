package com.melvano.phendo.Utils;

import android.content.Context;

import com.melvano.phendo.R;

import java.io.IOException;
import java.io.InputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Static helpers shared by the app's screens.
 */
public class AppUtils {

    /**
     * Reads a whole asset as UTF-8 text.
     *
     * @return the text, or null when the asset cannot be read
     */
    public static String loadJSONFromAsset(Context context, String assetFileName) {
        try {
            InputStream is = context.getAssets().open(assetFileName);
            byte[] buffer = new byte[is.available()];
            int read = 0;
            while (read < buffer.length) {
                int n = is.read(buffer, read, buffer.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            is.close();
            return new String(buffer, 0, read, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes the font asset at fontAssetPath the default of the views that Calligraphy inflates.
     */
    public static void setDefaultFont(String fontAssetPath) {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(fontAssetPath)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }
}
