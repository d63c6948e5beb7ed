/*
 * Holds the string keys, request codes and file names shared by the activities, so the sender and
 * the receiver of an intent extra or a preference match by using the same constant.
 */
package com.teltevia.android.researchdroid;

public class Constants {

    public static final String TAG = "ResearchDroid";
    public static final String JSON_PATH_KEY = "JSON_PATH_KEY";

    /** Request Codes used in the forms. */
    public static final int REQUEST_CODE_AUDIO = 1;
    public static final int REQUEST_CODE_IMAGE = 2;
    public static final int REQUEST_CODE_LOCATION = 3;
    /**
     * These two reuse the values 1 and 2 of the audio and image codes. Codes only need to differ
     * among the requests one activity starts, and MainActivity tells these two apart by them.
     */
    public static final int REQUEST_CODE_GET_JSON = 1;
    public static final int REQUEST_CODE_CONSENT = 2;

    /** Consent Strings. */
    public static final String INTENT_JSON = "json";
    /**
     * Key for the survey JSON, which MainActivity hands to the form activity alongside
     * INTENT_JSON.
     */
    public static final String INTENT_SURVEY_JSON = "survey_json";
    public static final String RESULT_AGREE = "CONSENT_AGREE";
    public static final String RESULT_DISAGREE = "CONSENT_DISAGREE";
    public static final String RESULT_REPEAT_CONSENT = "RESULT_REPEAT_CONSENT";
    /**
     * Sent by ConsentActivity when data.screens is empty, missing or fails to parse.
     */
    public static final String RESULT_NO_CONSENT_SCREENS = "NO_CONSENT_SCREENS";
    public static final String RESULT_CANCEL = "CONSENT_CANCEL";
    public static final String RESULT_NO_QUESTIONS = "NO_QUESTIONS";
    public static final String STATUS_SUCCESS = "STATUS_SUCCESS";
    public static final String STATUS_UNSUCCESS = "STATUS_UNSUCCESS";

    public static final String REQUIRE_SIGN = "is_sign_reqd";
    public static final String PARTICIPANT_SIGNATURE = "signature.txt";
    /**
     * Extra key under which ConsentActivity puts one of the RESULT_ values; the agree path sets
     * none.
     */
    public static final String ACTIVITY_STATUS = "status";
    public static final String REQUIRE_NAME = "is_name_reqd";
    public static final String SHOW_THANKS = "show_thanks";
    public static final String EXPECTED_VALUE_NOT_MATCHED = "EXPECTED_VALUE_NOT_MATCHED";
    public static final String JSON_PATH = "consent.json";
    public static final String SURVEY_JSON_PATH = "survey.json";
    public static final String DATA_JSON_PATH = "data.json";

    /** Shared Preference keys and signature file names. */
    public static final String SHARED_PREF_NAME = "Web2RK_Shared_Pref";
    public static final String SHARED_PREF_ENCODE_SIGN = "SHARED_PREF_ENCODE_SIGN";
    public static final String SHARED_PREF_FIRST_NAME = "SHARED_PREF_FIRST_NAME";
    public static final String SHARED_PREF_LAST_NAME = "SHARED_PREF_LAST_NAME";
    public static final String SHARED_PREF_SIGN_PATH = "SHARED_PREF_SIGN_PATH";
    public static final String INVESTIGATOR_SIGNATURE = "in_signature.txt";

    /** Keys used to save current survey JSON instance**/
    public static final String CURRENT_SURVEY = "currentsurvey";

    /**Request Codes**/
    public static final int REQUEST_IMAGE = 17;
    /**
     * These codes, from 15 to 19, do not overlap the codes 1 to 3 above.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 15;
    public static final int REQUEST_IMAGE_CAPTURE_HQ = 16;
    public static final int REQUEST_VIDEO = 19;
    public static final int REQUEST_VIDEO_CAPTURE = 18;

    public static final String SHARED_PREF_TRIAL_ID = "trial_id";
    public static final String USER_DETAILS = "user_details";
}
