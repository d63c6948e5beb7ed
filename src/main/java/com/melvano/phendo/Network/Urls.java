/*
 * Holds the server endpoints, each formed by appending a path to a base URL that the api.url
 * system property can replace. Two helpers build survey observation URLs from a survey id. The
 * webview and website URLs are written out in full and do not follow the base.
 */
package com.melvano.phendo.Network;

/**
 * API Urls of the Phendo API series.
 *
 */
public class Urls {

    /**
     * The API base; the system property api.url points the app at another server.
     */
    public static final String PHENDO_API_URL = System.getProperty("api.url", "https://api.symptomstudy.example/api");

    /**
     * These static finals are joined when the class loads, so setting api.url after Urls is first
     * used changes none of them.
     */
    public static final String studyToken_URL = PHENDO_API_URL+"/security/study/";
    public static final String participantToken_URL =PHENDO_API_URL+"/security/participant/";
    public static final String participant_URL =PHENDO_API_URL+"/participants/";
    public static final String participantConsent_URL =PHENDO_API_URL+"/participants/consent/";
    public static final String getPasscode_URL =PHENDO_API_URL+"/getcode/";
    public static final String verifyCode_URL =PHENDO_API_URL+"/verifycode/";
    public static final String citizenStatsURL =PHENDO_API_URL+"/participant/citizenstats/";

    /**
     * The id goes into the path; id 12 gives base + "/surveys/12/observations/".
     */
    public static String getSurveyURL(int survey_id){
    	// GET: observations of the given survey
    	return PHENDO_API_URL+"/surveys/"+survey_id+"/observations/";
    }
    public static final String surveyObservation_URL =PHENDO_API_URL+"/surveys/observations/";
	 /**
	  * Builds on participantConsent_URL, giving base + "/participants/consent/document/".
	  */
	 public static final String profileViewConsentURL = participantConsent_URL+"document/";
	 public static final String WEBSITE_URL = "https://www.symptomstudy.example/";

    // Webhost URLs
    public static final String citizenWebviewURL = "https://www.symptomstudy.example/citizen";
    public static final String insightsWebviewURL= "https://api.symptomstudy.example:8443/phendo/insights.jsp";
    public static final String insightsSendCodeUrl = PHENDO_API_URL+"/participant/generate_auth/";


    /**
     * Repeats the survey_id parameter to ask for several surveys in one query, together with
     * noval=1.
     */
    public static final String CUSTOM_OBSERVATION_URL = PHENDO_API_URL+"/surveys/observations/" +
            "?noval=1&survey_id=1330&survey_id=1331&survey_id=1332&survey_id=18&survey_id=20&survey_id=21&survey_id=22";

    /**
     * Passes the id as a query parameter, unlike the path form in getSurveyURL; id 5 gives base +
     * "/surveys/observations/?survey_id=5".
     */
    public static String getCustomSurveyUrl(int s_id) {
        return PHENDO_API_URL+"/surveys/observations/?survey_id="+s_id;
    }
}
