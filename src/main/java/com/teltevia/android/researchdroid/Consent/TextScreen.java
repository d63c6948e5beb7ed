/*
 * Fills one text widget from a JSON object. The TextView constructor applies text_value,
 * font_color and font_size through the public setters. The HtmlTextView constructor renders only
 * text_value as HTML, resolving images from resources. Invalid JSON or a bad property is printed
 * rather than thrown, and each property is tried in its own try block so one failure does not stop
 * the others.
 */
package com.teltevia.android.researchdroid.Consent;

import android.graphics.Color;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Only the widget passed to the constructor is set. The public setters use textWidget, so they
 * need the TextView constructor.
 */
public class TextScreen {
    TextView textWidget;

    HtmlTextView htmlTextView;

    public TextScreen(TextView textwidget, String json) {
        // assigning a TextView
        this.textWidget = textwidget;
       parseJson(json);
    }
    public TextScreen(HtmlTextView htmlTextView,String json){
        this.htmlTextView = htmlTextView;
        parseJsonwithHtml(json);
    }

    //for html text
    private void parseJsonwithHtml(String json){
        if(json != null){
            JSONObject jo;
            try {
                jo = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                jo = null;
            }

            // If the JSON was invalid, jo is null here, so optString throws and the exception is
            // printed; the widget is left untouched.
            try{
                // optString returns an empty string when text_value is absent.
                String text = jo.optString("text_value");
                setHtmlText(text);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void setHtmlText(String body){
        htmlTextView.setHtml(body, new HtmlResImageGetter(htmlTextView));
    }

    public void parseJson(String json) {
        if(json != null){
            JSONObject jo;
            try {
                jo = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                jo = null;
            }

            try{
                String text = jo.optString("text_value");
                setText(text);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try{
                // An absent font_color gives an empty string, which Color.parseColor rejects by
                // throwing, so the widget keeps its current color.
                String color = jo.optString("font_color");
                setTextColor(color);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try{
                jo.optString("http_url");
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try{
                // font_size must be an integer string such as "16", which setTextSize treats as
                // scaled pixels. A value like "16.5", or a missing value, makes parseInt throw and
                // leaves the size unchanged.
                String font = jo.optString("font_size");
                setFontSize(font);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    public void setFontSize(String font) {
        textWidget.setTextSize(Integer.parseInt(font));
    }

    /**
     * Expects a color string that Color.parseColor accepts, such as "#FF0000". parseJson never
     * calls this method.
     */
    public void setBackgroundColor(String bgColor) {
        textWidget.setBackgroundColor(Color.parseColor(bgColor));
    }

    public void setTextColor(String color) {
        textWidget.setTextColor(Color.parseColor(color));
    }

    public void setText(String text) {
        textWidget.setText(text);
    }
}
