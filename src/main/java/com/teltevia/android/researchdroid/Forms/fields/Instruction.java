/*
 * Shows an instruction item with no answer: a title, the description when it is non-empty and,
 * unless "image" is false, a picture from assets at imageset/<id>, tried as .jpg and then .png.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class Instruction {
    Context context;
    private String title = "";
    private String body = "";
    private String key;
    private String type;
    boolean has_image;
    String image_path;

    public Instruction(Context context, JSONObject jsonObject) {
        this.context = context;
        this.title = jsonObject.optString("title");
        this.body = jsonObject.optString("description");
        this.key = jsonObject.optString("id");
        this.type = jsonObject.optString("type", "");
        // A missing "image" key counts as true, so an image is looked up by default.
        has_image = jsonObject.optBoolean("image", true);
    }

    public View getView() {
        View v = LayoutInflater.from(context).inflate(R.layout.item_instruction, null);
        LinearLayout container = (LinearLayout) v.findViewById(R.id.instruction_container);
        container.setTag(R.id.key, this.key);
        container.setTag(R.id.type, this.type);
        TextView titleView = (TextView) v.findViewById(R.id.instructionTitle);
        TextView bodyView = (TextView) v.findViewById(R.id.instructionBody);
        ImageView imageView = (ImageView) v.findViewById(R.id.instruction_image);
        titleView.setText(title);
        // An empty description leaves the body view with its layout text.
        if (!body.isEmpty()) {
            if (body != null) {
                bodyView.setText(body);
            }
        }
        if (has_image) {
            setImageView(imageView);
        }
        return v;
    }

    /**
     * For id "intro" it opens imageset/intro.jpg and then imageset/intro.png. A missing file is
     * logged and skipped; if both exist, the PNG wins because it is set second.
     */
    private void setImageView(ImageView imageView) {
        Drawable d;
        image_path = "imageset/" + key;
        try (InputStream in = context.getAssets().open(image_path + ".jpg")) {
            d = Drawable.createFromStream(in, null);
            imageView.setImageDrawable(d);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("ResearchDroid",image_path);
        try (InputStream in = context.getAssets().open(image_path + ".png")) {
            d = Drawable.createFromStream(in, null);
            imageView.setImageDrawable(d);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
