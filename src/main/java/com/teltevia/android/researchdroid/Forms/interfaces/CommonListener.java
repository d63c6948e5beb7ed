package com.teltevia.android.researchdroid.Forms.interfaces;

import android.content.Intent;
import android.view.View;

/**
 * Receives the clicks of the field buttons and the named button actions of the fields.
 */
public interface CommonListener extends View.OnClickListener {

    /**
     * buttonName is "next", "save" or "finish"; finish ends the form with finishIntent and
     * finishResult.
     */
    void onButtonClick(String buttonName, Intent finishIntent, int finishResult);
}
