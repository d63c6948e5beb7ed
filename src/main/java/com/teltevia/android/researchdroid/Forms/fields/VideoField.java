/*
 * Builds a video-answer block for a form question. The constructor reads the question's settings,
 * asks JsonFormActivity for camera and storage permissions and creates the MediaController.
 * getView inflates the layout, tags the path TextView, hands the select button to the
 * CommonListener and replays a stored path through onVideoSelected. The path, the path and error
 * TextViews and the controller are static, so onVideoSelected, getVideoPath and hideErrorView act
 * on the field whose constructor and getView ran last.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.Manifest;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.ValidationStatus;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoField {
    static MediaController controller;
    /**
     * getVideoPermissions returns this same array rather than a copy.
     */
    private static String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private CommonListener listener;
    private boolean show_question;

    public boolean is_required;
    String title;
    Context context;
    private String key, type;
    static String file_path;
    static TextView videoFilePath, txtVideoError;

    public VideoField(Context context, JSONObject json, CommonListener listener) {


        this.listener = listener;

        try {

            // Read first: getBoolean and getString throw when a key is missing, which skips every
            // later read. file_path is static, so constructing another video field overwrites it
            // for every earlier one.
            is_required = json.optBoolean("is_required", false);
            file_path = json.optString("value", "");
            this.show_question = json.getBoolean("show_question");
            this.title = json.getString("title");
            this.key = json.getString("id");
            this.type = json.getString("display_type");


        } catch (JSONException e) {
            e.printStackTrace();

        }

        // The request goes through the activity returned by JsonFormActivity.getInstance, not
        // through the context passed in, and runs for every video field built.
        JsonFormActivity.verifyStoragePermissions(JsonFormActivity.getInstance(), 2, permissions);
        this.context = context;
        // Replaces the shared controller that onVideoSelected attaches to the video.
        controller = new MediaController(context);

    }

    public View getView() {
        View videoLayout = LayoutInflater.from(context).inflate(R.layout.item_video, null);
        TextView video_label = (TextView) videoLayout.findViewById(R.id.video_label);

        videoFilePath = (TextView) videoLayout.findViewById(R.id.textVideo);
        video_label.setText(title);

        if (!show_question) {

            video_label.setVisibility(View.GONE);
        }

        videoFilePath.setTag(R.id.key, key);
        videoFilePath.setTag(R.id.type, type);
        // The field's own flag rides on its view, so validate judges each video field by itself.
        videoFilePath.setTag(R.id.v_required, is_required);

        // Add this field for validations
        videoFilePath.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf"));
        // With no key listener the TextView takes no typed input; its text changes through
        // onVideoSelected.
        videoFilePath.setKeyListener(null);

        txtVideoError = (TextView) videoLayout.findViewById(R.id.videofield_error);
        txtVideoError.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf"));
        txtVideoError.setVisibility(View.GONE);

        Button btnSelect = (Button) videoLayout.findViewById(R.id.btnSelect_video);
        btnSelect.setTag(R.id.key, key);
        btnSelect.setTransformationMethod(null);
        btnSelect.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf"));

        btnSelect.setOnClickListener(listener);

        //If populating the already filled form, set values i.e. file path of video


        if (!file_path.isEmpty()) {
            onVideoSelected(videoLayout, file_path);
        }

        return videoLayout;
    }

    private static boolean isVideoMissing(TextView view) {

        // Text that is exactly "Source: " counts as missing, as does empty text; "Source:
        // clip.mp4" or a bare path counts as present.
        if (TextUtils.isEmpty(view.getText().toString()) || "Source: ".equals(view.getText().toString())) {
            return true;
        } else {
            return false;
        }
    }

    public static ValidationStatus validate(TextView videoField) {
        // The tag holds a Boolean set in getView; a missing tag is null, so the field is treated
        // as optional and passes.
        if (!Boolean.TRUE.equals(videoField.getTag(R.id.v_required))) {
            return new ValidationStatus(true, null);
        }

        if (isVideoMissing(videoField)) {
            return new ValidationStatus(false, "Video field is required.");
        } else {

            return new ValidationStatus(true, null);
        }
    }

    /**
     * view must contain videoView_container and videoView, and videoFilePath must already be set
     * by a getView call; the path text goes to that static view even when view belongs to another
     * field.
     */
    public static void onVideoSelected(View view, String file_path) {
        ImageView videoView_Container = (ImageView) view.findViewById(R.id.videoView_container);
        VideoView videoView = (VideoView) view.findViewById(R.id.videoView);

        videoView.setMediaController(controller);
        videoView.setVideoPath(file_path);
        videoView.setVisibility(View.VISIBLE);
        // Shows the player in place of the placeholder image.
        videoView_Container.setVisibility(View.GONE);

        videoFilePath.setText(file_path);
        VideoField.file_path = file_path;

    }

    public static String getVideoPath() {
        return file_path;

    }

    public static String[] getVideoPermissions() {
        return permissions;

    }

    /**
     * txtVideoError is set by getView, so this needs a getView call first.
     */
    public static void hideErrorView() {
        if (txtVideoError.getVisibility() == View.VISIBLE) {
            txtVideoError.setVisibility(View.GONE);
        }
    }

}
