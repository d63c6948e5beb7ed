/*
 * Builds a signature-capture block for a form question and turns a drawn signature into text. The
 * constructor copies the question's show_question, title, id, type and value out of the JSON.
 * getView inflates the layout, tags the SignatureView with the question's id, type and single
 * flag, and wires a clear button. The static validate and getBase64Image work on whatever
 * SignatureView a caller passes. getBase64Image uses the static context, so a SignatureField must
 * have been constructed before it runs.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Consent.ConsentUtils;
import com.teltevia.android.researchdroid.Consent.SignatureView;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.Utils.ValidationStatus;
import com.teltevia.android.researchdroid.R;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureField {

    /**
     * Static and overwritten by every constructor, so the static helpers use the context of the
     * most recently built field.
     */
    private static Context context;
    private SignatureView signatureView;
    private boolean show_question;
    private String title, key, type, value;
    private boolean is_required, single;

    public SignatureField(JSONObject json, Context context,boolean is_required, boolean single) {
        SignatureField.context = context;
        this.is_required = is_required;
        this.single=single;
        // getBoolean and getString throw on a missing key, which skips every later read and leaves
        // show_question false and the strings null; optString gives an empty string instead.
        try {
            this.show_question = json.getBoolean("show_question");
            this.title = json.getString("title");
            this.key = json.getString("id");
            this.type = json.optString("type");
            this.value = json.optString("value");


        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    public View getView() {
        FormUtils.getLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, (int) context.getResources().getDimension(R.dimen.default_bottom_margin));

        View signatureLayout = LayoutInflater.from(context).inflate(R.layout.item_signature, null);
        signatureView = (SignatureView) signatureLayout.findViewById(R.id.signature_view);


        //setting up tags
        signatureView.setTag(R.id.key, key);
        signatureView.setTag(R.id.type, type);
        signatureView.setTag(R.id.single, single);

        signatureView.setVisibility(View.VISIBLE);
        TextView txtLabel = (TextView) signatureLayout.findViewById(R.id.txtLabel);
        txtLabel.setText(title);
        String weight = getweight();
        txtLabel.setTypeface(Typeface.createFromAsset(context.getAssets(), weight));
        if (!show_question) {
            txtLabel.setVisibility(View.GONE);
        }

        TextView txtRequired = (TextView) signatureLayout.findViewById(R.id.signature_required);
        txtRequired.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf"));
        // Starts hidden whatever is_required is.
        txtRequired.setVisibility(View.GONE);

        Button clear=(Button) signatureLayout.findViewById(R.id.btnClear);
        // Removing the transformation stops the button's default all-caps styling, so the label
        // shows as written.
        clear.setTransformationMethod(null);
        clear.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf"));

        clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Clears the view stored by the latest getView call on this instance.
                signatureView.clear();
            }
        });
        return signatureLayout;
    }

    public String getweight() {
        return context.getResources().getString(R.string.font_question);
    }

    private static boolean isSignatureEmpty(SignatureView view) {
        return view.is_empty();
    }

    /**
     * is_required is not consulted: any empty signature fails, whichever question it belongs to.
     */
    public static ValidationStatus validate(SignatureView view) {

        if (isSignatureEmpty(view)) {
            return new ValidationStatus(false, "Signature field is required.");
        } else {

            return new ValidationStatus(true, null);
        }
    }

    public static String getBase64Image(SignatureView view) {

        // The drawing cache must be enabled for getDrawingCache to return a bitmap of the current
        // strokes; PNG is lossless, so the quality value 100 has no effect.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        byte[] byte_arr = stream.toByteArray();
        // Base64.DEFAULT breaks the output into lines, so the string contains newlines.
        String str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
        Log.i("signature_data",""+str);

        // Each call passes the same signature.txt name and the static context.
        ConsentUtils.writeFileToStorage(context, str, "signature.txt");

        return str;
    }

}
