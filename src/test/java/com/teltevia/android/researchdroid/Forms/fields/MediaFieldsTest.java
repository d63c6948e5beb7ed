/*
 * Tests the picture, audio and video fields of JsonFormActivity, with the test playing the parts
 * of the recorder's output, the camera and the gallery. The recording path comes from AudioField's
 * static getter. The camera writes to the URI given in its intent's EXTRA_OUTPUT, and the gallery
 * hands back a row inserted into the MediaStore content resolver. The first test checks that each
 * answer is saved with type file and its path. The others check that an audio field without
 * show_question gets a new recording path, and that a required media field in a group holds the
 * step.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.teltevia.android.researchdroid.FormRunner;
import com.teltevia.android.researchdroid.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static com.teltevia.android.researchdroid.FormRunner.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaFieldsTest {
    /**
     * Three steps: an optional audio step, then a required picture step and a required video step.
     */
    private static final String SURVEY = "{\"questions\":["
            + "{\"id\":\"voice\",\"display_type\":\"audio\",\"title\":\"Say something\",\"show_question\":true},"
            + "{\"id\":\"photo\",\"display_type\":\"picture\",\"title\":\"Your meal\",\"show_question\":true,\"is_required\":true},"
            + "{\"id\":\"clip\",\"display_type\":\"video\",\"title\":\"A short video\",\"show_question\":true,\"is_required\":true}]}";

    /** A 2x1 PNG, as a camera would write it. */
    private static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGM4IQcEJwAHIwIJ5FiIOQAAAABJRU5ErkJggg==",
            android.util.Base64.DEFAULT);

    private static String label(FormRunner form, int id) {
        return ((TextView) form.page().findViewById(id)).getText().toString();
    }

    @Test
    public void recordedAudioCapturedPictureAndChosenVideoAreAnsweredByTheirPaths() throws Exception {
        FormRunner form = FormRunner.start(SURVEY);
        ShadowActivity host = shadowOf(form.activity);
        form.allowPermissions();

        // The first click starts recording and the second stops it, each one flipping the label.
        form.click(R.id.startRecording);
        assertEquals("Stop Recording", label(form, R.id.startRecording));
        form.click(R.id.startRecording);
        assertEquals("Start Recording", label(form, R.id.startRecording));
        String audioPath = AudioField.getAudioFilepath();
        // Gives the recording three bytes of content and registers it with ShadowMediaPlayer,
        // which plays only data sources it has info for.
        Files.write(new File(audioPath).toPath(), new byte[] {1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        form.click(R.id.startPlaying);
        assertEquals("Stop Playing", label(form, R.id.startPlaying));
        form.click(R.id.startPlaying);
        assertEquals("Start Playing", label(form, R.id.startPlaying));
        form.next();
        // The picture step makes its own permission request, answered like the first.
        form.allowPermissions();

        form.click(R.id.btnSelect);
        // Item 0 of the source dialog chooses the camera. Its ACTION_IMAGE_CAPTURE intent is then
        // taken from the started-for-result queue.
        FormRunner.dialogItem(0);
        Intent camera = host.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written under DCIM, named with the last segment of the EXTRA_OUTPUT URI,
        // and the field then shows that file's absolute path. mkdirs creates DCIM in the test's
        // storage.
        File photo = new File(Environment.getExternalStorageDirectory() + "/DCIM", output.getLastPathSegment());
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        out.write(PNG);
        out.close();
        // An empty result intent, because the camera leaves the picture at the output URI.
        host.receiveResult(camera, Activity.RESULT_OK, new Intent());
        FormRunner.idle();
        assertEquals(photo.getAbsolutePath(), label(form, R.id.editTextImage));
        form.next();

        form.click(R.id.btnSelect_video);
        // Item 1 chooses the gallery.
        FormRunner.dialogItem(1);
        Intent gallery = host.getNextStartedActivityForResult().intent;
        // The gallery holds one video and hands back its content URI.
        ContentValues video = new ContentValues();
        video.put(MediaStore.MediaColumns.DISPLAY_NAME, "walk.mp4");
        video.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        Uri chosen = form.activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        // The row's DATA column is the file path that the field must resolve from the content URI
        // and show in textVideo.
        Cursor row = form.activity.getContentResolver().query(chosen, null, null, null, null);
        row.moveToFirst();
        String videoPath = row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA));
        row.close();
        host.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));
        FormRunner.idle();
        assertEquals(videoPath, label(form, R.id.textVideo));
        form.click(R.id.form_submit);

        assertEquals(Activity.RESULT_OK, form.resultCode());
        JSONObject data = form.jsonData();
        assertEquals("file", data.getJSONObject("voice").getString("type"));
        assertEquals(audioPath, data.getJSONObject("voice").getString("value"));
        // getSavedData keeps a separate entry for voice, compared after trim so trailing
        // whitespace does not matter.
        assertEquals("AQID", form.activity.getSavedData().get("voice").trim());
        assertEquals("file", data.getJSONObject("photo").getString("type"));
        assertEquals(photo.getAbsolutePath(), data.getJSONObject("photo").getString("value"));
        assertEquals("file", data.getJSONObject("clip").getString("type"));
        assertEquals(videoPath, data.getJSONObject("clip").getString("value"));
    }

    @Test
    public void aFieldWithoutShowQuestionStillTakesItsOwnValue() throws Exception {
        // The first form's audio field has a preset path. The second field has neither
        // show_question nor a value, yet must still end up with a fresh audiorecord_ path, not the
        // first form's.
        FormRunner.start("{\"questions\":[{\"id\":\"a\",\"display_type\":\"audio\",\"title\":\"A\","
                + "\"show_question\":true,\"value\":\"/sdcard/earlier.3gp\"}]}");
        FormRunner.start("{\"questions\":[{\"id\":\"b\",\"display_type\":\"audio\",\"title\":\"B\"}]}");

        assertTrue(AudioField.getAudioFilepath().contains("/audiorecord_"));
    }

    @Test
    public void aRequiredMediaFieldBeforeAnOptionalOneInAGroupStillNeedsItsAnswer() throws Exception {
        // Granted up front: two fields asking at once would have the second request refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Each kind in turn gets a group with a required field before an optional one. next with
        // neither answered must keep step 1 and show that kind's error view, and kinds[i] labels
        // any failing assertion.
        String[] kinds = {"picture", "audio", "video"};
        int[] errors = {R.id.imagefield_error, R.id.audiofield_error, R.id.videofield_error};
        for (int i = 0; i < kinds.length; i++) {
            FormRunner form = FormRunner.start("{\"questions\":[{\"id\":\"g\",\"display_type\":\"single\",\"questions\":["
                    + "{\"id\":\"one\",\"display_type\":\"" + kinds[i] + "\",\"title\":\"One\",\"show_question\":true,\"is_required\":true},"
                    + "{\"id\":\"two\",\"display_type\":\"" + kinds[i] + "\",\"title\":\"Two\",\"show_question\":true}]},"
                    + "{\"id\":\"end\",\"display_type\":\"text\",\"title\":\"End\"}]}");

            form.next();

            assertEquals(kinds[i], "Step 1 of 2", form.title());
            assertTrue(kinds[i], shown(form.page().findViewById(errors[i])));
        }
    }
}
