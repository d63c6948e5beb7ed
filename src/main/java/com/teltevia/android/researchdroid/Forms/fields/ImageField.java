/*
 * Builds an image picker question: getView inflates item_image with a label, a read-only path view
 * and a button wired to the CommonListener, and previews any saved image. When a file is chosen,
 * onImageSelected decodes it, shows it, keeps a centered square crop and records the path.
 * getBase64Image later encodes that crop, and validate checks the path view's text. The
 * constructor also asks the activity to check camera and storage permissions.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Constants;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.ValidationStatus;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Image picker question. The views, the picked path and the cropped bitmap are static, so the
 * static methods act on the most recently built field.
 */
public class ImageField {
    Context context;
    private CommonListener listener;
    String title;
    private String key;
    private String type;
    private boolean show_question;
    private boolean single;
    /**
     * Set by onImageSelected and read by getBase64Image; it stays null until an image has been
     * chosen.
     */
    static Bitmap croppedImage;
    static String file_path;
    static TextView txtImageError;
    static TextView imageFilePath;
    /**
     * Checked with REQUEST_CODE_IMAGE in the constructor and returned by getImagePermissions.
     */
    private static String[] permissions = {CAMERA,WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    public boolean is_required;

    public ImageField(Context context, JSONObject jsonObject, CommonListener commonListener, boolean single) {
        this.listener = commonListener;
        this.single = single;
        try {
            // Read first: getBoolean and getString throw when a key is missing, which skips every
            // later read. file_path is written through "this" but static; each new field resets
            // the shared path.
            this.file_path = jsonObject.optString("value", "");
            this.is_required = jsonObject.optBoolean("is_required",false);
            this.show_question = jsonObject.getBoolean("show_question");
            this.title = jsonObject.getString("title");
            this.key = jsonObject.getString("id");
            this.type = jsonObject.getString("display_type");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The check uses the activity's static instance rather than the passed context, and runs
        // even if parsing failed.
        JsonFormActivity.verifyStoragePermissions(JsonFormActivity.getInstance(),Constants.REQUEST_CODE_IMAGE,permissions);
        this.context = context;
    }

    public View getView() {

        View mView = LayoutInflater.from(context).inflate(R.layout.item_image, null);
        ImageView image = (ImageView) mView.findViewById(R.id.imageview_container);
        TextView imageViewLabel = (TextView) mView.findViewById(R.id.imageview_label);
        imageFilePath = (TextView) mView.findViewById(R.id.editTextImage);

        imageViewLabel.setText(title);
        if (!this.show_question) {
            imageViewLabel.setVisibility(View.GONE);
        }
        imageFilePath.setTag(R.id.key, this.key);
        imageFilePath.setTag(R.id.type, this.type);
        imageFilePath.setTag(R.id.single, this.single);
        // The field's own flag rides on its view, so validate judges each image field by itself.
        imageFilePath.setTag(R.id.v_required, this.is_required);

        Typeface boldTypeface = Typeface.createFromAsset(context.getAssets(),
                "font/Roboto-Bold.ttf");
        imageFilePath.setTypeface(boldTypeface);

        // With no key listener, the user cannot type into the path, so its text comes only from
        // the saved value or onImageSelected.
        imageFilePath.setKeyListener(null);

        txtImageError = (TextView) mView.findViewById(R.id.imagefield_error);
        txtImageError.setTypeface(boldTypeface);
        txtImageError.setVisibility(View.GONE);

        Button imageBtn_photo = (Button) mView.findViewById(R.id.btnSelect);

        // The key tag lets the shared click listener tell which image field's button was pressed.
        imageBtn_photo.setTag(R.id.key,key);
        imageBtn_photo.setTransformationMethod(null);
        imageBtn_photo.setTypeface(boldTypeface);
        imageBtn_photo.setOnClickListener(listener);


        // if a saved path is present, show it
        if (!file_path.isEmpty()) {
            imageFilePath.setText(file_path);
            Bitmap bitmapOrg = BitmapFactory.decodeFile(file_path);
            image.setImageBitmap(bitmapOrg);
        }


        return mView;
    }

    /**
     * The required flag is the one getView put on this field's own path view.
     */
    public static ValidationStatus validate(TextView editTextImage) {


        // A missing tag or anything other than Boolean.TRUE counts as not required.
        if (!Boolean.TRUE.equals(editTextImage.getTag(R.id.v_required)))
            return new ValidationStatus(true, null);

        if (isImageMissing(editTextImage)) {
            return new ValidationStatus(false, "Image field is required.");
        } else
            return new ValidationStatus(true, null);
    }

    /**
     * An empty path or the bare text "Source: " both count as no image.
     */
    private static boolean isImageMissing(TextView editTextImage) {

        return TextUtils.isEmpty(editTextImage.getText().toString()) || editTextImage.getText().toString().equals("Source: ");
    }


    /**
     * The path view is only logged; the bytes come from croppedImage. PNG is lossless, so the
     * quality value 60 has no effect, and Base64.DEFAULT output contains line breaks.
     */
    public static String getBase64Image(TextView pathView) throws IOException {
        Log.i("ResearchDroid","Path of image\n" + pathView.getText().toString());

        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        croppedImage.compress(Bitmap.CompressFormat.PNG, 60, byteArrayOS);
        String encodedImage = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
        Log.i("ResearchDroid","Base 64 of image\n" + encodedImage);
        return encodedImage;
    }

    public static void onImageSelected(View view, String path) {
        ImageView imageContainer = (ImageView) view.findViewById(R.id.imageview_container);
        Bitmap bitmapOrg = BitmapFactory.decodeFile(path);
        // A file that does not decode as an image is not taken.
        if (bitmapOrg == null) {
            return;
        }
        // set to imageview for preview
        imageContainer.setImageBitmap(bitmapOrg);

        // Crops the largest centered square. For example, a 400x300 image gives newWidth 300,
        // cropW (400-300)/2 = 50 and cropH 0, so columns 50 to 349 are kept at full height.
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        int newWidth = Math.min(width, height);
        int newHeight = newWidth;
        int cropW = (width - newWidth) / 2;
        int cropH = (height - newHeight) / 2;

        // A usable image has been chosen, so any earlier required-field error is hidden.
        hideErrorView();
        croppedImage = Bitmap.createBitmap(bitmapOrg, cropW, cropH, newWidth, newHeight);

        // Both the static path view and file_path are updated, so validate and getImagePath see
        // the new file.
        imageFilePath.setText(path);
        file_path = path;
    }

    public static String getImagePath() {
        return file_path;
    }

    public static String[] getImagePermissions() {
        return permissions;
    }

    public static void hideErrorView() {
        if (txtImageError.getVisibility() == View.VISIBLE) {
            txtImageError.setVisibility(View.GONE);
        }
    }
}
