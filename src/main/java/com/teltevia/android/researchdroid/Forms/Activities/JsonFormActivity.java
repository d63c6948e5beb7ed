/*
 * Hosts a survey form described by JSON and keeps the live answers. onCreate reads the
 * "survey_json" extra, and call_surveyJSONFragment parses it through init into surveyJSONObject
 * and an id-to-index map, then adds FormWizardJsonFragment at step 0; on recreation it re-parses
 * the "jsonState" copy saved by onSaveInstanceState. Fragments reach the activity through the
 * JsonApi methods and the static getters: writeValue variants store answers as "value" on question
 * objects, while DataSaved and dataSavedAsJson collect answers for display and export. Work on the
 * survey and on the saved stores is synchronized on those objects themselves. Missing runtime
 * permissions lead to a dialog that either asks again or sends the user to the home screen.
 */
package com.teltevia.android.researchdroid.Forms.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Constants;
import com.teltevia.android.researchdroid.Forms.Fragments.FormWizardJsonFragment;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.fields.AudioField;
import com.teltevia.android.researchdroid.Forms.fields.ImageField;
import com.teltevia.android.researchdroid.Forms.fields.LocationField;
import com.teltevia.android.researchdroid.Forms.interfaces.JsonApi;
import com.teltevia.android.researchdroid.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class JsonFormActivity extends AppCompatActivity implements JsonApi {

    private static final String TAG = "JsonFormActivity";
    /**
     * Set to the latest created instance in each onCreate, so static callers such as the dialog
     * listeners reach whichever activity was created last.
     */
    private static JsonFormActivity mInstance;
    private JSONObject surveyJSONObject;
    /**
     * Key to display string, filled by writeSaveddata and writeSavedDataCheck; a new empty map
     * replaces it on every call_surveyJSONFragment, so it is not kept across recreation.
     */
    HashMap<String,String> DataSaved; 
    /**
     * Key to an object {"type": widget, "value": text}; like DataSaved it starts empty on each
     * call_surveyJSONFragment, because only the survey itself goes into the saved state.
     */
    JSONObject dataSavedAsJson;
    /**
     * Question id to its position in the "questions" array, rebuilt by init; for questions
     * [{"id":"a"},{"id":"b"}] it holds a=0, b=1.
     */
    HashMap<String, Integer> IdIndexMap;
    String surveyJSON = null;
    /**
     * These views are static so fragments can reach them through the static getters; they stay
     * null until onCreate has run.
     */
    static TextView toolbar_title;
    private  static  Toolbar mToolbar;
    static RelativeLayout buttonPanel;
    static LinearLayout agree_button_panel;

    public HashMap<String, Integer> getIdIndexMap() {
        return IdIndexMap;
    }

    /**
     * The map is only replaced once the text parses; on invalid JSON only a debug line is logged
     * and surveyJSONObject and IdIndexMap keep their earlier values.
     */
    public void init(String data) {
        try {
            surveyJSONObject = new JSONObject(data);
            IdIndexMap = new HashMap<>();
            CreateMapper();
        } catch (JSONException e) {
            Log.d(TAG, "Initialization error. Json passed is invalid : " + e.getMessage());
        }
    }

    /**
     * Walks "questions" in order and maps each "id" to its index; with duplicate ids the later
     * index overwrites the earlier one. A question without "id" or a missing array throws, and
     * init catches it, leaving the map filled only up to that point.
     */
    public void CreateMapper() throws JSONException{
      synchronized (surveyJSONObject)
      {
      JSONArray stepsJsonArray = surveyJSONObject.getJSONArray("questions");
        for (int k = 0; k < stepsJsonArray.length(); k++) {
            JSONObject stepJSONObject = stepsJsonArray.getJSONObject(k);
            String id = stepJSONObject.getString("id");
            IdIndexMap.put(id,k);
        }

      }  
    }

    public static JsonFormActivity getInstance(){
        return mInstance;
    }

    /**
     * The first missing entry triggers one request for the whole array.
     */
    public static void verifyStoragePermissions(Activity activity, int request_code,String[] permissions) {
        // Request the permissions if any of them is missing
        for(int p=0;p<permissions.length;p++)
        {
              int permission = ActivityCompat.checkSelfPermission(activity, permissions[p]);
     if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    request_code
            );
            break;
        }
        }
              
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default font must be configured before the layout is inflated; attachBaseContext
        // wraps the context so the font is applied to inflated views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getResources().getString(R.string.font_family))
                .setFontAttrId(R.attr.fontPath)
                .build());
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar gets the accent color passed through FormUtils.darkenColor with
            // factor 0.7.
            getWindow().setStatusBarColor(FormUtils.darkenColor(getResources().getColor(R.color.colorAccent),0.7f));
        }
        setContentView(R.layout.activity_forms);
        // The instance and the static views are assigned before the fragment is added, so the
        // fragment can use getToolbar, getButtonPanel and setToolbarTitle once it starts.
        mInstance = JsonFormActivity.this;
        surveyJSON=getIntent().getStringExtra("survey_json");
        mToolbar = findViewById(R.id.tb_top);
        toolbar_title = mToolbar.findViewById(R.id.toolbar_title);
        buttonPanel= findViewById(R.id.buttonform);
        agree_button_panel = findViewById(R.id.agree_button_panel);
        setSupportActionBar(mToolbar);
        // Without the extra, no survey is parsed and no fragment is added, and DataSaved and
        // dataSavedAsJson stay null.
        if(surveyJSON!=null)
        call_surveyJSONFragment(savedInstanceState,surveyJSON);
        
    }

    @Override
    public void
    onRequestPermissionsResult(int requestCode,
                               String[] permissions,
                               int[] grantResults){
        // Codes match showAlertandExit: 1 is audio, 2 is image, 3 is location, asking for 2, 3
        // and 1 permissions. A missing entry (an interrupted request brings empty arrays) counts
        // as not granted.
        switch (requestCode) {
            case Constants.REQUEST_CODE_AUDIO:
                boolean p1 = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean p2 = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;

                if(!p1 || !p2) {
                    showAlertandExit(Constants.REQUEST_CODE_AUDIO);
                }
                break;

            case Constants.REQUEST_CODE_IMAGE:
                p1 = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                p2 = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean p3 = grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_GRANTED;

                if(!p1 || !p2 || !p3){
                    showAlertandExit(Constants.REQUEST_CODE_IMAGE);
                }
                break;

            case Constants.REQUEST_CODE_LOCATION: p1 = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if(!p1){
                    showAlertandExit(Constants.REQUEST_CODE_LOCATION);
                }
                break;

        }
                             
    }

    /**
     * request_code selects which permission list the OK button asks for again; it must be one of
     * the three codes handled below, otherwise OK does nothing beyond closing the dialog.
     */
    public void showAlertandExit(final  int request_code)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permissions Error");
        builder.setMessage("Please provide sufficient permissions for the app to work properly");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Asks again through verifyStoragePermissions, whose result comes back to
                        // onRequestPermissionsResult, so repeated denials show this dialog again.
                        switch(request_code) {
                            case Constants.REQUEST_CODE_AUDIO:
                                verifyStoragePermissions(mInstance, request_code, AudioField.getAudioPermissions());
                                break;

                            case Constants.REQUEST_CODE_IMAGE:
                                verifyStoragePermissions(mInstance, request_code,ImageField.getImagePermissions());break;
                            case Constants.REQUEST_CODE_LOCATION:verifyStoragePermissions(mInstance, request_code, LocationField.getLocationPermissions());break;

                        }
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("status","CONSENT_DISAGREE");

                    }
                });

        builder.setNegativeButton(
                "Exit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       // Starts the launcher's home screen in a new task; this activity is not
                       // finished and stays in its own task.
                       Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                        homeIntent.addCategory( Intent.CATEGORY_HOME );
                                        homeIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(homeIntent);

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    public void FormNext(View view)
    {

    }

    /**
     * Both saved stores are created anew here, before the survey is parsed.
     */
    public void call_surveyJSONFragment(Bundle savedInstanceState,String survey_JSON)
    {
           Log.i(TAG, "************survey json method***************");
           DataSaved = new HashMap<String,String>();
           dataSavedAsJson = new JSONObject();
        // On a fresh start the wizard fragment is added at step 0, with the survey's "title"
        // (default empty) and "show_question_step" (default true). On recreation only the survey
        // with its written values is restored, because the fragment manager brings back the
        // existing fragment.
        if (savedInstanceState == null) {
            init(survey_JSON);
            String title = surveyJSONObject.optString("title", "");
            boolean showQuestionStep = surveyJSONObject.optBoolean("show_question_step", true);

            
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, FormWizardJsonFragment.newSurveyJSONInstance(0, showQuestionStep, title))
                            .commit();
        } else {
            init(savedInstanceState.getString("jsonState"));
        }
        
    }

    
  public static Toolbar getToolbar() {
        return mToolbar;
    }
   
    public static RelativeLayout getButtonPanel() {
        return buttonPanel;
    }

    public static LinearLayout getAgreeButtonPanel() {
        return agree_button_panel;
    }

    /**
     * Requires onCreate to have run, since toolbar_title is assigned there.
     */
    public static void setToolbarTitle(String t)
    {
         toolbar_title.setText(t);
    }

    @Override
    public  synchronized  JSONObject getStep(String stepName) {
        synchronized (surveyJSONObject) {
            try {
                JSONArray stepsJsonArray = surveyJSONObject.getJSONArray("questions");
               return stepsJsonArray.getJSONObject(Integer.parseInt(stepName));
              }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
                
      }
    }

    @Override
    public void writeValue(String stepName, String key, String value) throws JSONException {
        synchronized (surveyJSONObject)
        {
            // stepName picks the question by position and key must equal that question's id;
            // otherwise nothing is written. A matching call replaces any earlier "value".
            JSONArray stepsJsonArray = surveyJSONObject.getJSONArray("questions");
            JSONObject stepObject = stepsJsonArray.getJSONObject(Integer.parseInt(stepName));
            String stepId =stepObject.getString("id");
           
              if(key.equals(stepId))
              {

                 Log.i(TAG, "Writing value in json: " + "\n" + "Parent key:" + stepId + "Value Inserted: " + value);

                stepObject.put("value", value);
                Log.i("Saved JSOn",String.valueOf(stepObject));
              }  



        }
    }
     
    /**
     * Finds the question by id; stepName is not used. In the array named parentKey, the first
     * choice whose "value" equals value gets "checked" set to the given string, and the question's
     * "value" becomes value. When no choice matches, nothing is written.
     */
    @Override
    public void writeValue(String stepName, String key,String parentKey, String value,String writeAsKeyValue) throws JSONException {
        // Same lock as the other survey readers and writers, so no fragment reads the question
        // list while a choice is being marked.
        synchronized (surveyJSONObject)
        {
            
                JSONArray stepsJsonArray = surveyJSONObject.getJSONArray("questions");
             
             for (int k = 0; k < stepsJsonArray.length(); k++) {
                 
                 JSONObject stepObject= stepsJsonArray.getJSONObject(k);
                 String stepId =stepObject.getString("id");

                 if(key.equals(stepId))
                 {
                     JSONArray choiceArray = stepObject.getJSONArray(parentKey);
                     for(int y=0;y< choiceArray.length() ;y++)
                   {
                      JSONObject choiceobj = choiceArray.getJSONObject(y);
                      String choiceValue = choiceobj.getString("value");
                      if(value.equals(choiceValue))
                      {
                      choiceobj.put("checked", writeAsKeyValue);
                      stepObject.put("value",value);
                      return;
                      }

                    }
                    
                }
             

              }

        }
           
            
    }

    @Override
    public String currentJsonState() {
          // Serializes the whole survey including every written "value" and "checked" flag;
          // onSaveInstanceState stores this same text.
          synchronized (surveyJSONObject)
           {
           return surveyJSONObject.toString();
      
           }
    }

    @Override
    public String getCount() {
          synchronized (surveyJSONObject)
           {
               try{
                   // Gives the number of questions as text, e.g. "5" for five entries, or null
                   // after logging when "questions" is missing.
                   return String.valueOf(surveyJSONObject.getJSONArray("questions").length());
               }
               catch(JSONException e) {
                e.printStackTrace();
            }
            return null;
      
           }
       
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the agree panel is hidden and the normal button panel
        // and toolbar are shown again.
        getAgreeButtonPanel().setVisibility(View.GONE);
        getButtonPanel().setVisibility(View.VISIBLE);
        getToolbar().setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (surveyJSONObject != null) {
            // Saved under "jsonState", the key call_surveyJSONFragment reads on recreation;
            // nothing is stored before a survey has been parsed.
            out.putString("jsonState", surveyJSONObject.toString());
        }
       
    }

    public HashMap<String,String> getSavedData() 
    {
        
        return DataSaved;
    }

    /**
     * Appends instead of replacing: "red" then "blue" under one key gives "red,blue". The same
     * value sent twice appears twice, and stepName is not used.
     */
    public void writeSavedDataCheck(String stepName, String key, String value) {
        synchronized (DataSaved) {


               
                    String current = DataSaved.get(key);
                    if(current==null)
                    DataSaved.put(key,value);
                    else
                    DataSaved.put(key,current + ","+ value);
                
         }
    }

    /*
        This method stores data to display as a plain string
     */
    public void writeSaveddata(String stepName, String key, String value) {
        synchronized (DataSaved) {



            // Replaces any earlier text for the key, unlike writeSavedDataCheck, which appends;
            // stepName is not used.
            DataSaved.put(key,value);

            Log.i("saved_data",String.valueOf(DataSaved));



        }
    }

    /*
        This method write data on "dataSavedAsJson" json object
     */
    public void saveDataAsJson(String key, String value, String widget) {
        synchronized (dataSavedAsJson) {
            try{

                JSONObject dataObject = new JSONObject();
                dataObject.put("type", widget);
                dataObject.put("value",value);

                // Replaces the whole entry for the key, so the latest widget type and value win.
                dataSavedAsJson.put(key, dataObject);
            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }

    /*
        This method writes data only for checkbox widget as data format is different for checkbox widget.
     */
    public void saveDataAsJsonCheckbox(String key, String value, String widget){
        synchronized (dataSavedAsJson) {
            try{
                // Instantiate dataObject and fill with data
                JSONObject dataObject = new JSONObject();
                dataObject.put("type", widget);

                // Values collect under one key joined by ";;": "a" then "b" gives {"type": widget,
                // "value": "a;;b"}, and "type" is taken from the latest call.
                JSONObject dataObj = dataSavedAsJson.optJSONObject(key);
                // This is check for next check box data. This creates json with required format.
                if(dataObj==null)
                    dataObject.put("value", value);
                else
                    dataObject.put("value",dataObj.getString("value")+";;"+value);
                // save data
                dataSavedAsJson.put(key, dataObject);

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /*
        This method returns data in json as a String
     */
    public String getSavedDataAsJson(){
        // Yields the JSON text of all saved entries, or "null" if call_surveyJSONFragment never
        // ran.
        return String.valueOf(dataSavedAsJson);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void writeValue(String stepName, String key, String value, boolean nested) throws JSONException {
        // stepName is a position, as in the three-argument variant. With nested set, key is
        // matched against the ids in that question's inner "questions" array and the first match
        // gets the value; without it, key must equal the outer question's id.
        synchronized (surveyJSONObject) {
            JSONArray stepsJsonArray = surveyJSONObject.getJSONArray("questions");
            JSONObject stepObject = stepsJsonArray.getJSONObject(Integer.parseInt(stepName));
            String stepId = stepObject.getString("id");
            if (nested) {
                JSONArray questionArray = stepObject.optJSONArray("questions");
                for(int j=0;j<questionArray.length();j++){
                    JSONObject question_object = questionArray.getJSONObject(j);
                    String questionKey = question_object.getString("id");
                    if (key.equals(questionKey)){
                        Log.i(TAG, "Writing value in json: " + "\n" + "Parent key:" + stepId + "Value Inserted: " + value);
                        question_object.put("value", value);
                        Log.i("Saved JSOn", String.valueOf(stepObject));
                        return;
                    }
                }
            } else if (key.equals(stepId)) {
                Log.i(TAG, "Writing value in json: " + "\n" + "Parent key:" + stepId + "Value Inserted: " + value);
                stepObject.put("value", value);
                Log.i("Saved JSOn", String.valueOf(stepObject));

            }
        }
    }

    // this method deletes data from dataSavedAsJson
    public void deleteDataFromJson(String key){
        // Removing a key that is absent leaves the object unchanged.
        synchronized (dataSavedAsJson) {
            try{
                // Delete the data from json
                dataSavedAsJson.remove(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * position is the question's index in "questions". With nested set, every inner question loses
     * its "value" and its entry in dataSavedAsJson; otherwise only the outer question's entry and
     * value go. DataSaved is left as it is.
     */
    public void deleteValue(int position,boolean nested){
        // deleteDataFromJson is called while this lock is held, so the order is surveyJSONObject
        // first, then dataSavedAsJson; code that takes both must keep that order.
        synchronized (surveyJSONObject) {
            JSONObject stepObject = surveyJSONObject.optJSONArray("questions").optJSONObject(position);
            String stepId = stepObject.optString("id");
            if(nested){
                JSONArray questionsArray = stepObject.optJSONArray("questions");

                for(int i=0;i<questionsArray.length();i++){
                    JSONObject questionObject = questionsArray.optJSONObject(i);
                    String questionId = questionObject.optString("id","");
                    questionObject.remove("value");
                   deleteDataFromJson(questionId);
                }
            }else
            {
                deleteDataFromJson(stepId);
                stepObject.remove("value");
            }
        }

    }

    /**
     * Returns the view that call_surveyJSONFragment adds the wizard fragment into.
     */
    public FrameLayout getActivityFrame() {
        return (FrameLayout)findViewById(R.id.container);
    }


}
