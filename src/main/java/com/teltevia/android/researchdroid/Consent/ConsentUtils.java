package com.teltevia.android.researchdroid.Consent;

import android.content.Context;
import android.util.Log;

import com.teltevia.android.researchdroid.Constants;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Storage helpers of the consent flow.
 */
public class ConsentUtils {

    private ConsentUtils() {

    }

    /**
     * Writes data as UTF-8 to the app's private file fileName (for example the participant's
     * signature.txt), replacing an earlier one. A failure is only logged.
     */
    public static void writeFileToStorage(Context context, String data, String fileName) {
        try {
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.e(Constants.TAG, "Cannot write " + fileName, e);
        }
    }
}
