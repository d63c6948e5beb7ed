/*
 * Shows the Profile tab: it fills the name and email from SharedPrefMemory, adds one tappable row
 * per question of the custom_profile_ques.json asset, and links to the medical history and to the
 * consent PDF. Tapping a row remembers its question in selectedQuestion and fetches the study's
 * custom observations. getNetworkResponse then picks the data entry whose "survey" matches that
 * question's type through LIST_SURVEYS, turns its observations into Items with toItems, and opens
 * CustomQuestionsActivity with a one-question survey and those items. The consent link first needs
 * the external-storage write permission, asking for it if needed, then downloads the PDF on a
 * worker thread, stores its path and opens it through the FileProvider authority.
 */
package com.melvano.phendo.DashboardPackage;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.melvano.phendo.ModelsAndAdapters.Item;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Profile tab: the participant's name and email, the medical history, the signed consent
 * document, and one row per custom list of custom_profile_ques.json, which opens that list for
 * editing with the items the participant already has on the server.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, NetworkInterface {

    /**
     * Serves the downloaded consent PDF to the viewer app (authority in the manifest).
     */
    public static class ConsentFileProvider extends FileProvider {
    }

    /**
     * Authority handed to FileProvider.getUriForFile in showPdf; it has to match the authority the
     * manifest gives ConsentFileProvider, or no content URI can be built for the file.
     */
    static final String CONSENT_PROVIDER = "com.melvano.phendo.consentprovider";
    /**
     * Request codes: REQ_CUSTOM_ITEMS goes to callServer and is checked in getNetworkResponse, and
     * REQ_STORAGE is checked in onRequestPermissionsResult.
     */
    static final int REQ_CUSTOM_ITEMS = 1401;
    static final int REQ_STORAGE = 1402;

    /**
     * Survey of each custom list type, as CustomQuestionsActivity posts them.
     */
    static final HashMap<String, String> LIST_SURVEYS = new HashMap<>();
    static {
        // Keys are the "type" values of the custom questions, and values are compared as text with
        // each data entry's "survey" field. A type missing here gives null, which equals no
        // survey, so that list opens empty.
        LIST_SURVEYS.put("hormone", "1330");
        LIST_SURVEYS.put("medicine", "1331");
        LIST_SURVEYS.put("supplement", "1332");
        LIST_SURVEYS.put("food_worsen", "18");
        LIST_SURVEYS.put("food_improve", "20");
        LIST_SURVEYS.put("exercise_improve", "21");
        LIST_SURVEYS.put("exercise_worsen", "22");
    }

    TextView nameView, emailView, medicalHistoryLink, consentLink;
    LinearLayout customLists;
    CamomileSpinner spinner;
    SharedPrefMemory sharedPrefMemory;
    Security security;
    APIRequests apiRequests;
    /**
     * The custom question whose list is being fetched.
     */
    JSONObject selectedQuestion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        nameView = (TextView) view.findViewById(R.id.profile_name);
        emailView = (TextView) view.findViewById(R.id.profile_email);
        medicalHistoryLink = (TextView) view.findViewById(R.id.medical_history_link);
        medicalHistoryLink.setOnClickListener(this);
        consentLink = (TextView) view.findViewById(R.id.view_consent_link);
        consentLink.setOnClickListener(this);
        customLists = (LinearLayout) view.findViewById(R.id.custom_lists);
        spinner = (CamomileSpinner) view.findViewById(R.id.spinner);

        sharedPrefMemory = new SharedPrefMemory(getActivity(), Context.MODE_PRIVATE, true);
        security = new Security(getActivity());
        // Replies come back to this fragment's getNetworkResponse and getNetworkError, the
        // NetworkInterface methods.
        apiRequests = new APIRequests(getActivity(), this);

        // trim drops the joining space when one name is empty, e.g. "Ann" and "" give "Ann".
        nameView.setText((sharedPrefMemory.getFirstName() + " " + sharedPrefMemory.getLastName()).trim());
        emailView.setText(sharedPrefMemory.getEmail());
        addListRows(inflater);
        return view;
    }

    /**
     * One row, titled as the question, for each custom list.
     */
    private void addListRows(LayoutInflater inflater) {
        // A JSON failure is only logged, and the rows added before it stay on screen.
        try {
            JSONArray questions = new JSONObject(AppUtils.loadJSONFromAsset(getActivity(),
                    "custom_profile_ques.json")).getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                // Final so that each row's listener captures its own question.
                final JSONObject question = questions.getJSONObject(i);
                TextView row = (TextView) inflater.inflate(R.layout.profile_list_row, customLists, false);
                row.setText(question.optString("title"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read later by getNetworkResponse; a second tap before the reply arrives
                        // replaces it, so the reply is matched against the last row tapped.
                        selectedQuestion = question;
                        spinner.setVisibility(View.VISIBLE);
                        spinner.start();
                        // Fetches the custom observations of every list at once; the entry for
                        // this list is picked out in getNetworkResponse.
                        apiRequests.callServer(Urls.CUSTOM_OBSERVATION_URL, security.getStudyHeader(), REQ_CUSTOM_ITEMS);
                    }
                });
                customLists.addView(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.medical_history_link:
                // Put on the back stack so Back returns to the profile.
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_layout, new MedicalHistoryFragment())
                        .addToBackStack(null).commit();
                break;
            case R.id.view_consent_link:
                // The PDF is saved on external storage.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    downloadConsent();
                } else {
                    // The answer arrives in onRequestPermissionsResult, which starts the download
                    // only if the permission was granted.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, because one permission was requested; a denial does
        // nothing.
        if (requestCode == REQ_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadConsent();
        }
    }

    /**
     * Downloads the consent document off the main thread, keeps its path and shows it.
     */
    private void downloadConsent() {
        spinner.setVisibility(View.VISIBLE);
        spinner.start();
        // Taken before the thread starts, so the worker does not call getActivity while the
        // fragment may be detaching.
        final Activity activity = getActivity();
        // Read on the main thread before the download starts.
        final HashMap<String, String> header = security.getStudyHeader();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks until the download ends; an empty path means it failed.
                final String path = APIRequests.downloadPDF(Urls.profileViewConsentURL, "consent.pdf", header);
                // The spinner, toast and viewer have to be handled on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.GONE);
                        spinner.stop();
                        if (path.isEmpty()) {
                            Toast.makeText(activity, R.string.consent_not_loaded, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Committed so the stored path of the consent document persists.
                        sharedPrefMemory.setPdfFilePath(path);
                        sharedPrefMemory.commit();
                        showPdf(activity, path);
                    }
                });
            }
        }).start();
    }

    /**
     * Wraps the file in a content URI of CONSENT_PROVIDER and grants read access, so the viewer
     * app can open it; when no app handles PDFs, a toast is shown.
     */
    private void showPdf(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity, CONSENT_PROVIDER, new File(path)), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_pdf_viewer, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void getNetworkResponse(String response, int requestCode) {
        // The spinner stops on any reply before the request code is checked.
        spinner.setVisibility(View.GONE);
        spinner.stop();
        // getActivity is null once the fragment is detached, and then the reply is dropped.
        if (requestCode != REQ_CUSTOM_ITEMS || getActivity() == null)
            return;
        String type = selectedQuestion.optString("type");
        ArrayList<Item> items = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(response).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                // If several entries share the survey, the last one wins, because items is
                // reassigned each time. A parse error leaves items as far as they got, and the
                // screen still opens.
                if (data.getJSONObject(i).getString("survey").equals(LIST_SURVEYS.get(type)))
                    items = toItems(type, data.getJSONObject(i).getJSONArray("observations"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Wraps the chosen question as {"questions":[question]}, so CustomQuestionsActivity shows
        // only this list.
        JSONObject survey = new JSONObject();
        try {
            survey.put("questions", new JSONArray().put(selectedQuestion));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getActivity(), CustomQuestionsActivity.class);
        intent.putExtra("survey_json", survey.toString());
        intent.putExtra("back", "Back To Profile");
        intent.putParcelableArrayListExtra("custom_item_list", items);
        startActivity(intent);
    }

    /**
     * A food or exercise list is posted whole as ";;A;;B;;", so its newest observation holds it.
     * Other lists have one observation per item, with a dose child and a start-date child; the
     * newest observation of a name wins.
     */
    private ArrayList<Item> toItems(String type, JSONArray observations) throws JSONException {
        ArrayList<Item> items = new ArrayList<>();
        // Example: ";;A;;B;;" splits into "", "A" and "B" (Java drops the trailing empty parts);
        // the leading "" is skipped, which gives items A and B.
        if (type.startsWith("food") || type.startsWith("exercise")) {
            if (observations.length() > 0) {
                // The last observation in the array is taken as the newest.
                for (String name : observations.getJSONObject(observations.length() - 1).optString("str_value").split(";;")) {
                    if (!name.isEmpty())
                        items.add(new Item(name));
                }
            }
            return items;
        }
        // Insertion order is kept, and removing a name before putting it moves it to the end.
        // Observations A, B, A therefore give B, then A with the second A's dose and day.
        LinkedHashMap<String, Item> byName = new LinkedHashMap<>();
        for (int i = 0; i < observations.length(); i++) {
            JSONObject observation = observations.getJSONObject(i);
            String dose = null, day = null;
            JSONArray children = observation.optJSONArray("children");
            // A child with date_value sets the day, and any other child sets the dose; a later
            // child of the same kind overwrites an earlier one.
            for (int c = 0; children != null && c < children.length(); c++) {
                JSONObject child = children.getJSONObject(c);
                if (child.has("date_value"))
                    day = toItemDay(child.getString("date_value"));
                else
                    dose = child.optString("str_value");
            }
            String name = observation.optString("str_value");
            byName.remove(name);
            byName.put(name, new Item(name, dose, day, type));
        }
        items.addAll(byName.values());
        return items;
    }

    /**
     * The server's "yyyy-MM-dd" back in the item's "MM-dd-yyyy".
     */
    private String toItemDay(String dateValue) {
        try {
            // Example: "2018-03-07" becomes "03-07-2018"; text that does not parse gives a null
            // day.
            return new SimpleDateFormat("MM-dd-yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(dateValue));
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public void getNetworkError(VolleyError error, int requestCode) {
        // On failure a toast appears if the fragment is still attached; selectedQuestion keeps the
        // last tapped question.
        spinner.setVisibility(View.GONE);
        spinner.stop();
        if (getActivity() != null)
            Toast.makeText(getActivity(), R.string.lists_not_loaded, Toast.LENGTH_SHORT).show();
    }
}
