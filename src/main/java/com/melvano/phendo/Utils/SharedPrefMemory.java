/*
 * Wraps one SharedPreferences file, PhendoSharedPreferences, behind typed getters and setters with
 * one key per setting. Getters read the stored values directly, each with its own default. Setters
 * only stage values in an editor, and that editor exists only when the instance is built with
 * isWritable true. Most setters leave the change pending until apply() or commit() is called on
 * the same instance, and a getter called before then still returns the old value. setAlertFlag,
 * setQuesAddedToTrkSet, the cache setters and setCalendarMonth commit at once, which also writes
 * every change staged earlier on that editor.
 */
package com.melvano.phendo.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvano.phendo.ModelsAndAdapters.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SharedPrefMemory {
    /**
     * Name of the single preferences file that every instance opens. The constants below are keys
     * inside it, and renaming one leaves values already saved under the old key unread.
     */
    private static final String PHENDO_SHARED_PREFERENCES = "PhendoSharedPreferences";
    private static final String PHENDO_PICKER_POSITION = "PickerPosition";
    private static final String PHENDO_IS_SWITCH_STATE = "IsSwitchState";
    private static final String PHENDO_IS_PICKER_CLICKED = "IsPickerClicked";
    private static final String PHENDO_IS_RECORDED_VOICE_POSTED = "IsRecordedVoicePosted";
    private static final String PHENDO_SAVE_REMINDER = "SaveReminder";
    private static final String PHENDO_IS_ALERT_FLAG_SET = "IsAlertFlagSet";
    private static final String PHENDO_IS_PROFILE_SEEN = "IsProfileSeen";
    private static final String PHENDO_IS_REVIEW_SEEN = "IsReviewSeen";
    private static final String PHENDO_IS_TRACK_SEEN = "IsTrackSeen";
    private static final String PHENDO_IS_INSIGHT_SEEN = "IsInsightsSeen";
    private static final String PHENDO_IS_CITIZENSCIENCE_SEEN = "IsCitizenSeen";
    private static final String PHENDO_FLOW_CHECKPOINT = "FlowCheckpoint";
    private static final String PHENDO_IS_USER_CREATED = "IsUserCreated";
    private static final String PHENDO_SOURCE = "source";
    private static final String PHENDO_DEVICE = "device";
    private static final String PHENDO_ELIGIBLE_AS_CONTROL = "EligibleAsControl";
    private static final String PHENDO_IS_QUESTION_ADDED_TO_TRK = "questionAddedToTrk";
    private static final String PHENDO_HORMONE_CACHE = "hormoneCache";
    private static final String PHENDO_SUPPLEMENT_CACHE = "supplementCache";
    private static final String PHENDO_MEDICATION_CACHE = "medicationCache";
    private static final String PHENDO_FOOD_IMPROVE_CACHE = "foodImproveCache";
    private static final String PHENDO_EXERCISE_IMPROVE_CACHE = "exerciseImproveCache";
    private static final String PHENDO_FOOD_WORSEN_CACHE = "foodWorsenCache";
    private static final String PHENDO_EXERCISE_WORSEN_CACHE = "exerciseWorsenCache";
    private static final String PHENDO_CALENDAR_MONTH = "calendarMonth";
    private static final String PARTICIPANT_TOKEN_VALUE = "ParticipantToken";
    private static final String STUDY_TOKEN_VALUE = "StudyToken";
    private static final String STUDY_ID = "StudyId";
    private static final String CLIENT_SECRET = "ClientSecret";
    private static final String PARTICIPANT_ID = "ParticipantId";
    private static final String PARTICIPANT_UUID = "ParticipantUuid";
    private static final String PDF_FILE_PATH = "PdfFilePath";
    private static final String FIRST_NAME = "FirstName";
    private static final String LAST_NAME = "LastName";
    private static final String EMAIL = "Email";
    private static final String PHENDO_RECORDED_VOICE = "Recording";
    private static final String PHENDO_IS_MOMENT_FRAGMENT_CALLED = "IsMomentFragmentCalled";
    private static final String PHENDO_IS_DASHBOARD_LAUNCHED = "DashboardLaunched";
    private static final String PHENDO_IS_DATA_LOADED_FIRST_TIME = "IsDataLoaded";
    private static final String PHENDO_START_DATE_TIME = "DateTime";

    /**
     * sp serves all reads. edt is created only for writable instances and stays null otherwise, so
     * calling any setter on a read-only instance throws NullPointerException.
     */
    SharedPreferences sp;
    SharedPreferences.Editor edt;
    /**
     * These private fallbacks are never assigned in this class, so the getters that use them
     * default to null, 0 or false.
     */
    private String tempSaveReminder;
    private int tempPos;
    private boolean tempProfileSeen = false;
    private boolean tempReviewSeen = false;
    private boolean tempTrackSeen = false;
    private boolean tempInsightsSeen = false;
    private boolean tempCitizenSeen = false;


    private boolean tempIsRecordedVoicePosted = false;

    private boolean tempSwitchChecked = false;

    private boolean tempIsPickerClicked = false;
    Context context;
    private Set<String> tempQuestionAddedToTrk;

    private boolean tempDataLoaded = false;

    private boolean tempEligibleAsControl = false;

    private boolean tempIsUserCreated = false;
    ArrayList<Item> medicationCache =new ArrayList<>();

    private boolean tempDashboardLaunched=false;
    private boolean tempIsMomentFragmentCalled=false;

    private long tempDateTime;
    /**
     * mode is passed straight to getSharedPreferences. Instances built on the same context share
     * the stored data, but each one has its own editor, so edits staged on one instance are not
     * written by another instance's apply or commit.
     */
    public SharedPrefMemory(Context context, int mode, boolean isWritable)
    {
        sp= context.getSharedPreferences(PHENDO_SHARED_PREFERENCES,mode);
        if (isWritable) {
            edt = sp.edit();
        }

    }
    public int getPos()
    {
        // Falls back to tempPos, so the result is 0 when no position was stored.
        return sp.getInt(PHENDO_PICKER_POSITION, tempPos);
    }

    public void setPos(int pos)
    {
        // Staged only. The value persists after this instance's apply() or commit().
        edt.putInt(PHENDO_PICKER_POSITION, pos);
    }

    public boolean isSwitchChecked()
    {
        // Unlike most flags here, this one defaults to true when unset.
        return sp.getBoolean(PHENDO_IS_SWITCH_STATE, true);
    }
    public void setSwitchState(boolean isSwitchState)
    {
        edt.putBoolean(PHENDO_IS_SWITCH_STATE, isSwitchState);
    }
    public boolean isPickerClicked()
    {
        return sp.getBoolean(PHENDO_IS_PICKER_CLICKED, tempIsPickerClicked);
    }
    public void setPickerClickedState(boolean isPickerClicked)
    {
        edt.putBoolean(PHENDO_IS_PICKER_CLICKED, isPickerClicked);
    }
    public boolean isRecordedVoicePosted()
    {
        return sp.getBoolean(PHENDO_IS_RECORDED_VOICE_POSTED, tempIsRecordedVoicePosted);
    }
    public void setRecordVoice(boolean isRecordVoicePosted)
    {
        edt.putBoolean(PHENDO_IS_RECORDED_VOICE_POSTED, isRecordVoicePosted);
    }
    public String getSaveReminder()
    {
        // Returns null when no reminder was stored, because tempSaveReminder is never assigned.
        return sp.getString(PHENDO_SAVE_REMINDER, this.tempSaveReminder);
    }
    public void setSaveReminder(String saveReminder)
    {
        edt.putString(PHENDO_SAVE_REMINDER, saveReminder);
    }
    public boolean isProfileSeen(){
        return sp.getBoolean(PHENDO_IS_PROFILE_SEEN, tempProfileSeen);
    }
    public void setProfileSeen(boolean isProfileSeen){
        edt.putBoolean(PHENDO_IS_PROFILE_SEEN, isProfileSeen);
    }
    public boolean isAlertFlagSet() {
        // Defaults to true when unset, like isSwitchChecked.
        return sp.getBoolean(PHENDO_IS_ALERT_FLAG_SET, true);
    }
    /**
     * Commits synchronously right away. The commit also writes any other edits staged earlier on
     * this instance.
     */
    public void setAlertFlag(boolean alertFlag) {
        edt.putBoolean(PHENDO_IS_ALERT_FLAG_SET, alertFlag);
        edt.commit();
    }
    public boolean isReviewSeen(){
        return sp.getBoolean(PHENDO_IS_REVIEW_SEEN, tempReviewSeen);
    }
    public void setReviewSeen(boolean isReviewSeen){
        edt.putBoolean(PHENDO_IS_REVIEW_SEEN, isReviewSeen);
    }
    public boolean isTrackSeen(){
        return sp.getBoolean(PHENDO_IS_TRACK_SEEN, tempTrackSeen);
    }
    public void setTrackSeen(boolean isTrackSeen){
        edt.putBoolean(PHENDO_IS_TRACK_SEEN, isTrackSeen);
    }
    public boolean isInsightsSeen(){
        return sp.getBoolean(PHENDO_IS_INSIGHT_SEEN, tempInsightsSeen);
    }
    public void setInsightsSeen(boolean isInsightsSeen){
        edt.putBoolean(PHENDO_IS_INSIGHT_SEEN, isInsightsSeen);
    }
    public boolean isCitizenSeen(){
        return sp.getBoolean(PHENDO_IS_CITIZENSCIENCE_SEEN, tempCitizenSeen);
    }
    public void setCitizenSeen(boolean isCitizenSeen){
        edt.putBoolean(PHENDO_IS_CITIZENSCIENCE_SEEN, isCitizenSeen);
    }
    /**
     * The stored int is boxed into an Integer, and the value is 0 when unset.
     * MyFirebaseMessagingService compares it with 4 to decide whether to show a notification.
     */
    public Integer getFlowCheckpoint(){
        return sp.getInt(PHENDO_FLOW_CHECKPOINT,0);
    }
    public void setFlowCheckpoint(int checkPoint){
        // Staged only. A checkpoint that is never applied or committed is not seen by readers such
        // as the push-message handler.
        edt.putInt(PHENDO_FLOW_CHECKPOINT,checkPoint);
    }
    public void setIsUserCreated(boolean isUserCreated)
    {
        edt.putBoolean(PHENDO_IS_USER_CREATED, isUserCreated);
    }
    public boolean getIsUserCreated()
    {
        return sp.getBoolean(PHENDO_IS_USER_CREATED,tempIsUserCreated);
    }
    public void setSource(String source){
        edt.putString(PHENDO_SOURCE,source);
    }
    public String getSource(){
        // Defaults to the text "ANDROID" when no source was stored.
        return sp.getString(PHENDO_SOURCE,"ANDROID");
    }

    public void setDevice(String dev){
        edt.putString(PHENDO_DEVICE,dev);
    }
    public String getDevice(){
        // The default is the four-character text "null", not a null reference, so a caller's null
        // check never matches an unset device.
        return sp.getString(PHENDO_DEVICE,"null");
    }

    public boolean getEligibleAsControl()
    {
        return sp.getBoolean(PHENDO_ELIGIBLE_AS_CONTROL, tempEligibleAsControl);
    }

    public void setEligibleAsControl(boolean isEligibleAsControl)
    {
        edt.putBoolean(PHENDO_ELIGIBLE_AS_CONTROL, isEligibleAsControl);
    }

    /**
     * Commits at once. Under the Editor contract, passing null removes the key.
     */
    public void setQuesAddedToTrkSet(Set<String> quesAddedTotrk)
    {
        edt.putStringSet(PHENDO_IS_QUESTION_ADDED_TO_TRK, quesAddedTotrk);
        edt.commit();
    }
    public Set<String>  getQuesAddedToTrkSet()
    {
        // Falls back to tempQuestionAddedToTrk, which is null, so an unset key makes this method
        // return null.
        Set<String> stringSet= sp.getStringSet(PHENDO_IS_QUESTION_ADDED_TO_TRK, tempQuestionAddedToTrk);
        Set<String> setValue=null;
        // The set returned by getStringSet must not be modified, so a HashSet copy is handed out
        // instead. Changes to the copy persist only after it is passed back through
        // setQuesAddedToTrkSet.
        if(stringSet!=null)
            setValue=new HashSet<>(stringSet);
       return setValue;
    }
    /**
     * Like every cache setter below, this one commits synchronously on the calling thread. The
     * matching getters return null until a value has been stored.
     */
    public void setHormoneCache(String hormoneCache){
        edt.putString(PHENDO_HORMONE_CACHE,hormoneCache);
        edt.commit();
    }
    public String getHormoneCache(){
        return sp.getString(PHENDO_HORMONE_CACHE,null);
    }
    public void setSupplementCache(String supplementCache){
        edt.putString(PHENDO_SUPPLEMENT_CACHE,supplementCache);
        edt.commit();
    }
    public String getSupplementCache(){
        return sp.getString(PHENDO_SUPPLEMENT_CACHE,null);
    }
    public void setMedicationCache(String medicationCache){
        edt.putString(PHENDO_MEDICATION_CACHE,medicationCache);
        edt.commit();
    }
    public String getMedicationCache(){
        return sp.getString(PHENDO_MEDICATION_CACHE,null);
    }
    public void setFoodImproveCache(String foodImproveCache){
        edt.putString(PHENDO_FOOD_IMPROVE_CACHE,foodImproveCache);
        edt.commit();
    }
    public String getFoodImproveCache(){
        return sp.getString(PHENDO_FOOD_IMPROVE_CACHE,null);
    }

    /**
     * The read and write pairs for the exercise and worsen caches are ordered differently but
     * follow the same commit-at-once rule.
     */
    public String getExerciseImproveCache(){
        return sp.getString(PHENDO_EXERCISE_IMPROVE_CACHE,null);
    }
    public void setExerciseImproveCache(String exerciseImproveCache){
        edt.putString(PHENDO_EXERCISE_IMPROVE_CACHE,exerciseImproveCache);
        edt.commit();
    }
    public void setFoodWorsenCache(String foodWorsenCache){
        edt.putString(PHENDO_FOOD_WORSEN_CACHE,foodWorsenCache);
        edt.commit();
    }
    public void setExerciseWorsenCache(String exerciseWorsenCache){
        edt.putString(PHENDO_EXERCISE_WORSEN_CACHE,exerciseWorsenCache);
        edt.commit();
    }

    public String getFoodWorsenCache(){
        return sp.getString(PHENDO_FOOD_WORSEN_CACHE,null);
    }

    public String getExerciseWorsenCache(){
        return sp.getString(PHENDO_EXERCISE_WORSEN_CACHE,null);
    }
    /**
     * Commits at once, like the cache setters.
     */
    public void setCalendarMonth(String month){
        edt.putString(PHENDO_CALENDAR_MONTH,month);
        edt.commit();
    }
    public String getCalendarMonth(){
        return sp.getString(PHENDO_CALENDAR_MONTH,null);
    }
    /**
     * The identity and token getters default to "" for strings and -1 for ids. Callers can
     * therefore detect an unset value without checking for null.
     */
    public String getParticipantToken() {
        return sp.getString(PARTICIPANT_TOKEN_VALUE, "");
    }
    public void setParticipantToken(String participantToken) {
        // Staged only, like the other identity setters below. Call apply() or commit() afterwards.
        edt.putString(PARTICIPANT_TOKEN_VALUE, participantToken);
    }

    public String getStudyToken() {
        return sp.getString(STUDY_TOKEN_VALUE, "");
    }
    public void setStudyToken(String studyToken) {
        edt.putString(STUDY_TOKEN_VALUE, studyToken);
    }

    /**
     * Returns -1 when no study id was stored.
     */
    public int getStudyId() {
        return sp.getInt(STUDY_ID, -1);
    }
    public void setStudyId(int studyId) {
        edt.putInt(STUDY_ID, studyId);
    }

    public String getClientSecret() {
        return sp.getString(CLIENT_SECRET, "");
    }
    public void setClientSecret(String clientSecret) {
        edt.putString(CLIENT_SECRET, clientSecret);
    }

    /**
     * Returns -1 when no participant id was stored.
     */
    public int getParticipantId() {
        return sp.getInt(PARTICIPANT_ID, -1);
    }
    public void setParticipantId(int participantId) {
        edt.putInt(PARTICIPANT_ID, participantId);
    }

    public String getParticipantUuid() {
        return sp.getString(PARTICIPANT_UUID, "");
    }
    public void setParticipantUuid(String participantUuid) {
        edt.putString(PARTICIPANT_UUID, participantUuid);
    }

    public String getPdfFilePath() {
        return sp.getString(PDF_FILE_PATH, "");
    }
    public void setPdfFilePath(String pdfFilePath) {
        edt.putString(PDF_FILE_PATH, pdfFilePath);
    }

    public String getFirstName() {
        return sp.getString(FIRST_NAME, "");
    }
    public void setFirstName(String firstName) {
        edt.putString(FIRST_NAME, firstName);
    }

    public String getLastName() {
        return sp.getString(LAST_NAME, "");
    }
    public void setLastName(String lastName) {
        edt.putString(LAST_NAME, lastName);
    }

    public String getEmail() {
        return sp.getString(EMAIL, "");
    }
    public void setEmail(String email) {
        edt.putString(EMAIL, email);
    }

    public void setRecordVoiceValue(String recording) {
        edt.putString(PHENDO_RECORDED_VOICE, recording);
    }
    /**
     * Returns "" when no recording was stored.
     */
    public String getRecordVoiceValue() {
        return sp.getString(PHENDO_RECORDED_VOICE, "");
    }

    public boolean getIsMomentFragmentCalled()
    {
        return sp.getBoolean(PHENDO_IS_MOMENT_FRAGMENT_CALLED, tempIsMomentFragmentCalled);
    }

    public void setIsMomentFragmentCalled(boolean isMomentFragmentCalled)
    {
        // Staged only, so the flag persists only after apply() or commit().
        edt.putBoolean(PHENDO_IS_MOMENT_FRAGMENT_CALLED, isMomentFragmentCalled);
    }

    public boolean getIsDashboardLaunched() {
        return sp.getBoolean(PHENDO_IS_DASHBOARD_LAUNCHED, tempDashboardLaunched);
    }

    public void setIsDashboardLaunched(boolean isDashboardLaunched) {
        edt.putBoolean(PHENDO_IS_DASHBOARD_LAUNCHED, isDashboardLaunched);
    }


    public boolean isDataLoaded()
    {
        return sp.getBoolean(PHENDO_IS_DATA_LOADED_FIRST_TIME, tempDataLoaded);
    }

    public void setDataLoaded(boolean isDataLoaded)
    {
        // Staged only, like the other flag setters.
        edt.putBoolean(PHENDO_IS_DATA_LOADED_FIRST_TIME, isDataLoaded);
    }

    public void setStartDateTime(long dateTime)
    {
        // Staged only. getStartDateTime returns 0 when unset, because tempDateTime is never
        // assigned.
        edt.putLong(PHENDO_START_DATE_TIME,dateTime);
    }
    public long getStartDateTime()
    {
        return sp.getLong(PHENDO_START_DATE_TIME,tempDateTime);
    }
    /**
     * The editor applies clear() before any puts staged on it, whatever the order of the calls.
     * Values set on this instance but not yet committed are therefore written again after the
     * wipe. The commit runs synchronously.
     */
    public void resetSharedPref() {
        edt.clear();
        edt.commit();
    }
    public void apply() {
        // Writes the staged edits to memory at once and to disk in the background, and returns
        // nothing.
        edt.apply();
    }
    public void commit() {
        // Writes the staged edits synchronously. The success flag returned by Editor.commit is
        // discarded.
        edt.commit();
    }
}
