package com.teltevia.android.researchdroid.Forms.interfaces;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import java.util.List;

/**
 * Builds the views of one form widget from its JSON.
 */
public interface FormWidgetFactory {

    List<View> getViewsFromJson(String stepName, Context context, JSONObject jsonObject, CommonListener listener) throws Exception;
}
