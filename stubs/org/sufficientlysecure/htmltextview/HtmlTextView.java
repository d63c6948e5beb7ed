// Stand-in for the HtmlTextView library (org.sufficientlysecure.htmltextview), written for this
// project because the Maven registry does not serve it.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that shows HTML with clickable links. */
public class HtmlTextView extends TextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtml(String html) {
        setHtml(html, null);
    }

    public void setHtml(String html, Html.ImageGetter imageGetter) {
        String source = html == null ? "" : html;
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= 24) {
            spanned = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        } else {
            spanned = fromHtmlLegacy(source, imageGetter);
        }
        // fromHtml ends block elements with line breaks; drop the trailing ones.
        int end = spanned.length();
        while (end > 0 && Character.isWhitespace(spanned.charAt(end - 1))) {
            end--;
        }
        setText(spanned.subSequence(0, end));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtmlLegacy(String source, Html.ImageGetter imageGetter) {
        return Html.fromHtml(source, imageGetter, null);
    }
}
