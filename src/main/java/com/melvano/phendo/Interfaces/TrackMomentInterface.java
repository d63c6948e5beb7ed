/*
 * Callback receiving a list position plus a CamomileSpinner, with no result.
 */
package com.melvano.phendo.Interfaces;

import com.gmail.samehadar.iosdialog.CamomileSpinner;

public interface TrackMomentInterface {
    void displayQuestion(int position, CamomileSpinner spinner);
}
