/*
 * Callback taking a list position and a CamomileSpinner, returning nothing.
 */
package com.melvano.phendo.Interfaces;

import com.gmail.samehadar.iosdialog.CamomileSpinner;

public interface TrackDayInterface {
    void displayQuestion(int position, CamomileSpinner spinner);

}
