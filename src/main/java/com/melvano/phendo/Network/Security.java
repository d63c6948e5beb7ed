package com.melvano.phendo.Network;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class serves to establish the study token and generate a participant's study token.
 * [NOTE] The participant token is already stored in shared preferences. This class simply returns that.
 * [NOTE] Hashing of client secrets occurs here.
 *
 */
public class Security {
    /**
     * These header names go on every call that uses getStudyHeader or getStudyToken.
     */
    private final String STUDY_TOKEN = "X-STUDY-TOKEN";
    private final String PARTICIPANT_TOKEN = "X-PARTICIPANT-TOKEN";

    private SharedPrefMemory spm;
    private Context context;
    private String study_token = null;

    /**
     * Constructor
     *
     * @param context application context
     */
    public Security(Context context) {
        this.context = context;
        spm = new SharedPrefMemory(context, Context.MODE_PRIVATE, true);
        // On first construction, the study id and client secret are copied from the bundled asset
        // into preferences. The loaded flag then stops later constructions from reading the asset
        // again.
        boolean isLoaded = spm.isDataLoaded();
        if (!isLoaded)
            loadClinicalData();
    }

    /**
     * Used to parse token value from the API response.
     *
     * @param response string response from the server
     * @return return the parsed token value
     */
    public static String parseResponse(String response) {

        // Stays empty if the response is not JSON or has no data.token.
        String token = "";

        try {
            JSONObject jObject = new JSONObject(response);
            JSONObject  dataObject = jObject.getJSONObject("data");

             token = dataObject.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }


    /**
     * Used to generate the hash by using the study id and client_secret
     *
     * @param studyId  ID of the study being participated in
     * @param clientSecret client secrete
     * @return return the hashed value
     */
    public static String generateHash(String studyId, String clientSecret) {
        // The hash input is a plain concatenation: study id "12" and secret "abc" hash the string
        // "12abc".
        String key = studyId + clientSecret;
        MessageDigest messageDigest;
        byte[] digest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the default charset, so the digest depends on it for non-ASCII
            // secrets.
            messageDigest.update(key.getBytes());
            digest = messageDigest.digest();

            return bytesToHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // null is returned only if the runtime offers no SHA-256.
            return null;
        }

    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();

        for (int iter = 0; iter < bytes.length; iter++) {
            // Masking with 0xFF keeps negative bytes in 0..255, so no sign-extended "ffffff"
            // prefix appears. A single digit is padded, so 0x0A becomes "0a". A SHA-256 digest
            // therefore gives 64 hex characters.
            String s = Integer.toHexString(0xFF & bytes[iter]);
            if (s.length() == 1)
                sb.append('0');
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Retrieves study header used in all API calls
     *
     * @return return a HashMap of headers
     */
    public HashMap<String, String> getStudyHeader() {
        HashMap<String,String> headerMap = new HashMap<String, String>();

        headerMap.put(STUDY_TOKEN,spm.getStudyToken());
        headerMap.put(PARTICIPANT_TOKEN,getParticipantToken());

        return headerMap;
    }

    /**
     *
     * @return  return the participant token if it exists
     */
    public String getParticipantToken() {
        return spm.getParticipantToken();
    }
    /**
     *
     * @return  return the study token if it exists
     */
    public HashMap<String,String> getStudyToken() {
        HashMap<String,String> headers = new HashMap<>();
        String token=spm.getStudyToken();
        // Headers are added only when a study token is stored; otherwise the map is empty. The
        // participant token header is sent as an empty string.
        if (!token.isEmpty()) {

            headers.put(STUDY_TOKEN, token);
            headers.put(PARTICIPANT_TOKEN, "");
        }

        return headers;
    }


    /**
     * This function is used to generate study token by accessing PHENDO API. The response arrives
     * after this method returns, so it returns nothing: the listener stores the new token in
     * preferences, where getStudyToken and getStudyHeader read it.
     */
    public void generateStudyToken() {
        Log.i("Phendo","Preforming Api Request for Study Token");

        StringRequest postRequest = new StringRequest(Request.Method.POST, Urls.studyToken_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Phendo","Study Token call successful");
                        study_token = parseResponse(response);
                        spm.setStudyToken(study_token);
                        spm.commit();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String data = null;
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            data=new String(response.data);
                        }
                        Log.e("Phendo","Error Response Study"+error+"\n"+data);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Params are built when the request is sent, from values in preferences, so
                // loadClinicalData must already have run. The constructor ensures this.
                int study_id = getStudyId();
                String hash = generateHash(String.valueOf(study_id), getClientSecret());
                HashMap<String, String> params = new HashMap<>();
                params.put("study_id", String.valueOf(study_id));
                params.put("hash", hash);
                return params;
            }
        };

        CallRequestQueue.getInstance(context).getRequestQueue().add(postRequest);
    }
    public void loadClinicalData() {

        String json = AppUtils.loadJSONFromAsset(context,"study_data.json");
        JSONObject jsonObject;

        try {

            jsonObject = new JSONObject(json);

            // Missing keys become 0 and "", and those values are still stored with the loaded flag
            // set.
            int study_id=jsonObject.optInt("id");
            String client_secret=jsonObject.optString("client_secret");

            spm.setClientSecret(client_secret);
            spm.setStudyId(study_id);
            spm.setDataLoaded(true);
            spm.commit();

        } catch (JSONException e) {
            // On a parse failure the loaded flag stays false, so the next construction tries the
            // asset again.
            e.printStackTrace();
        }
    }
    /**
     * Retrieves study id of the study in which the user is participating.
     *
     * @return return the study id
     */
    public int getStudyId() {

        return spm.getStudyId();
    }
    /**
     * Retrieves the UUID of the participant.
     *
     * @return return the participant UUID
     */
    public String getParticipantUuid() {

        return spm.getParticipantUuid();
    }
    /**
     * Retrieves client secret.
     *
     * @return return the client secret
     */
    public String getClientSecret() {

        return spm.getClientSecret();
    }
}
