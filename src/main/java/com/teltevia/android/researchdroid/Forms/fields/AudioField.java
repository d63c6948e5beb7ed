/*
 * Builds an audio-recording form field from a JSON definition and checks the recorded clip when
 * the form is validated. The constructor reads the field settings, puts the saved value into the
 * static filePath and requests record and storage permissions. getView inflates the layout, tags
 * its container with the key, type, single and required flags, and hands both button clicks to the
 * shared listener. When there is no saved path, prepareAudioRecord picks a fresh one. Static
 * helpers read that path, convert the clip to Base64 and check its size, all through the filePath
 * shared by every instance.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Constants;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.ValidationStatus;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form field for an audio clip. filePath is static, so the most recently constructed AudioField
 * decides what getAudioFilepath uses.
 */
public class AudioField {
    private CommonListener listener;
    private boolean single;
    static Intent imageIntent;
    static String filePath;
    static TextView editTextFilename;
    private boolean show_question;
    Context context;
    String title;
    private String key;
    private String type;
    boolean is_required;
    static Bitmap imageView;

    /**
     * Used by the constructor's permission request, and returned by getAudioPermissions as this
     * same array rather than a copy.
     */
    private static String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public AudioField(Context context, JSONObject jsonObject, CommonListener listener, boolean single) {
        this.listener = listener;
        this.single = single;
        try {
            // Read first: getBoolean and getString throw when a key is missing, which skips every
            // later read.
            is_required =jsonObject.optBoolean("is_required",false);
            filePath=jsonObject.optString("value","");
            show_question = jsonObject.getBoolean("show_question");
            this.title = jsonObject.getString("title");
            this.key = jsonObject.getString("id");
            this.type = jsonObject.getString("display_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.context = context;
        try {
            // Uses the activity from JsonFormActivity.getInstance rather than the passed context.
            // Any exception here is only logged, so the field is still built.
            JsonFormActivity.verifyStoragePermissions(JsonFormActivity.getInstance(), Constants.REQUEST_CODE_AUDIO, permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public View getView() {
        View res =  LayoutInflater.from(context).inflate(R.layout.item_audio, null);
            RelativeLayout audio_container=(RelativeLayout) res.findViewById(R.id.audio_container);
            // validate later reads the v_required tag from this container, so the tags set here
            // are the only way the required flag reaches it.
            audio_container.setTag(R.id.key, this.key);
            audio_container.setTag(R.id.type, this.type);
            audio_container.setTag(R.id.single,this.single);
            audio_container.setTag(R.id.v_required, is_required);
            Button startRecording=(Button) res.findViewById(R.id.startRecording);
            Button startPlaying=(Button) res.findViewById(R.id.startPlaying);
            // Both buttons share one CommonListener, and this class itself starts no recording or
            // playback.
            startRecording.setOnClickListener(listener);
            startPlaying.setOnClickListener(listener);
            // An empty saved value means nothing has been recorded yet, so a new target path is
            // generated. A saved path is kept as it is.
            if(filePath.isEmpty()) {
                prepareAudioRecord();
            }
        return res;
    }
    public static void setButtonText(int id,String text,View mview){
        Button button=(Button)mview.findViewById(id);
        button.setText(text);
    }
    public static String getButtonText(int id,View mview){
        Button button=(Button)mview.findViewById(id);
        return button.getText().toString();
    }
    public static void setButtonBackground(int id,int res_id,View mview){
        Button button=(Button)mview.findViewById(id);
        button.setBackgroundColor(res_id);
    }
    /**
     * Optional fields (by the flag getView put on their container) always pass. Required ones
     * pass only when the clip at the given path is at least 2048 bytes.
     */
    public static ValidationStatus validate(View audioContainer, String audio) {
        // Boolean.TRUE.equals treats a missing tag (null) the same as false, so a container
        // without the flag counts as optional.
        if (!Boolean.TRUE.equals(audioContainer.getTag(R.id.v_required))) {
            return new ValidationStatus(true, null);
        } else {
            if (isOverOneKilobyte(audio)) {
                return new ValidationStatus(true, null);
            } else {
                return new ValidationStatus(false, "Audio Clip is required.");
            }
        }
    }

    /**
     * Returns true only when the file's size in whole kilobytes is above 1. Any exception while
     * reading the size is logged and leaves the size at 0, which gives false.
     */
    public static boolean isOverOneKilobyte(String audioFilePath) {
        long file_size = 0;
        try {
            File file = new File(audioFilePath);
            file_size = file.length();
            // Integer division truncates, so 2047 bytes gives 1 and fails, while 2048 bytes gives
            // 2 and passes. A missing file has length 0 and also fails.
            file_size = file_size / 1024;
            Log.i("ResearchDroid", "File Path : " + file.getPath() + ", File size : " + file_size + " KB");
        } catch (Exception e) {
            Log.i("ResearchDroid", "File not found : " + e.getMessage() + e);
        }
        if (file_size > 1) {
            return true;
        } else {
            return false;
        }
    }
    public static String base64Conversion(String filepath){
        // Stores the given path in the shared filePath before reading, so getAudioFilepath reports
        // it afterwards even if the read fails.
        filePath=filepath;
        File file = new File(filepath);
        // The buffer is sized from the file length cast to int. If reading throws, the error is
        // only logged and the zero-filled buffer is still encoded and returned; for a missing file
        // that buffer is empty.
        byte[] buffer = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }
    public static String getAudioFilepath(){
        return filePath;
    }
    /**
     * Overwrites the shared filePath with a name of the form audiorecord_<milliseconds>.3gp under
     * the external storage root. If building that path throws, the same kind of name is placed
     * under the app's internal files directory instead.
     */
    public void prepareAudioRecord(){
        try {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            filePath += "/audiorecord_" +new Date().getTime()+".3gp";
            Log.i("ResearchDroid", "Audio Record File Name" + filePath);

        } catch(Exception e) {
            filePath =context.getFilesDir().getAbsolutePath();
            filePath += "/audiorecord_" +new Date().getTime()+".3gp";
            Log.i("ResearchDroid", "Audio Record File Name" + filePath);
            e.printStackTrace();
        }
    }
    public static String[] getAudioPermissions() {
        return permissions;
    }
 }
