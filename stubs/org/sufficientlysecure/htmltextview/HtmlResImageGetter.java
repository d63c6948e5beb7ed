// Stand-in for the HtmlTextView library (org.sufficientlysecure.htmltextview), written for this
// project because the Maven registry does not serve it.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

/** Loads {@code <img src="name">} from the app's drawable resources. */
public class HtmlResImageGetter implements Html.ImageGetter {

    private final Context context;

    public HtmlResImageGetter(HtmlTextView textView) {
        this.context = textView.getContext();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Drawable getDrawable(String source) {
        String name = source == null ? "" : source;
        // Resource names hold no folders or extensions: "img/logo.png" -> "logo".
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        if (dot >= 0) {
            name = name.substring(0, dot);
        }
        int id = name.isEmpty() ? 0
                : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        Drawable drawable = id == 0 ? null : context.getResources().getDrawable(id);
        if (drawable == null) {
            // Shows nothing instead of the framework's "unknown image" placeholder.
            drawable = new ColorDrawable(Color.TRANSPARENT);
            drawable.setBounds(0, 0, 0, 0);
            return drawable;
        }
        drawable.setBounds(0, 0, Math.max(0, drawable.getIntrinsicWidth()),
                Math.max(0, drawable.getIntrinsicHeight()));
        return drawable;
    }
}
