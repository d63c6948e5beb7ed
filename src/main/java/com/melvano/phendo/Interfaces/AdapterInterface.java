/*
 * Callback contract with one method that receives a survey id.
 */
package com.melvano.phendo.Interfaces;

public interface AdapterInterface {
    void quesAddedTrackedList(int surveyId);
}
