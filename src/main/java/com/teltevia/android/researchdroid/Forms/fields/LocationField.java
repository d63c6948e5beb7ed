/*
 * Captures a device location for a form question through the Google Play services fused location
 * API. The constructor picks fine or coarse permission from location_type, asks the form activity
 * for it and builds a GoogleApiClient. getView inflates the widget, and its button either starts
 * updates or connects the client, which leads to onConnected. The first fix that reaches
 * onLocationChanged is written into the latitude and longitude TextViews, and updates are then
 * removed. Views, coordinates, the required flag and the permission array are static, so all
 * instances and the static helpers share the state of the field built last.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevia.android.researchdroid.Constants;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.ValidationStatus;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.R;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationField implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLocation;
    private String type;
    private String key;
    String title;
    /**
     * Static like the view fields below: each new LocationField overwrites these for every
     * instance, and setLatLon and setErrorviewVisibility act on whichever views getView assigned
     * last.
     */
    static String locationProvider;
    private boolean show_question;
    static TextView latitude;
    static TextView errorView;
    static TextView longitude;
    static String lat;
    static String lon;
    static boolean is_required;
    Context context;
    /**
     * One-element array whose single slot the constructor overwrites; getLocationPermissions
     * returns this same array.
     */
    private static String[] permissions = new String[1];
    String location_type = "";
    private LocationManager locationManager;
    boolean isGPSEnabled = false;
    private CommonListener listener;
    static CircularProgressView progressView;

    public LocationField(Context context, JSONObject jsonObject, CommonListener listener) {
        this.listener = listener;
        // Read first: if show_question, title, id or display_type is missing, the later
        // assignments are skipped.
        try {
            location_type = jsonObject.optString("location_type");
            is_required = jsonObject.optBoolean("is_required", false);
            show_question = jsonObject.getBoolean("show_question");
            title = jsonObject.getString("title");
            key = jsonObject.getString("id");
            type = jsonObject.getString("display_type");
            this.listener = listener;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "coarse" selects the coarse permission and the network provider; any other value,
        // including the empty default when the key is absent, selects fine permission and GPS.
        if (location_type.equals("coarse")) {
            permissions[0] = android.Manifest.permission.ACCESS_COARSE_LOCATION;
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else{
            permissions[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;
            locationProvider = LocationManager.GPS_PROVIDER;

        }

        this.context = context;
        try {
            // Any exception from the permission request is printed and construction continues, so
            // the client is built whether or not permission is held.
            JsonFormActivity.verifyStoragePermissions(JsonFormActivity.getInstance(), Constants.REQUEST_CODE_LOCATION, permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The client is built here but not connected; connect is first called from the button's
        // click handler.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    }

    public View getView() {
        View v = LayoutInflater.from(context).inflate(R.layout.item_location, null);
        RelativeLayout location_container = v.findViewById(R.id.location_container);
        latitude = v.findViewById(R.id.latitude);
        longitude = v.findViewById(R.id.longitude);
        errorView = v.findViewById(R.id.locationErrorview);
        progressView = v.findViewById(R.id.progress_view);
        location_container.setTag(R.id.key, key);
        location_container.setTag(R.id.type, type);

        Button currentLocation = (Button) v.findViewById(R.id.currentLocation);
        currentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = validateLocation(latitude.getText().toString(), longitude.getText().toString());
                if (valid) {
                    progressView.setVisibility(View.GONE);
                }
                // When the client is already connected, updates start at once; otherwise connect()
                // is asynchronous and onConnected starts them once the connection is up.
                if (mGoogleApiClient.isConnected()) {
                    startLocationUpdates();
                } else {
                    mGoogleApiClient.connect();
                }
                progressView.setVisibility(View.VISIBLE);
            }
        });
        return v;
    }

    /**
     * A location counts as missing only when both strings are exactly "0": ("0","0") gives false,
     * while ("0","12.5"), "0.0" or empty strings all count as valid.
     */
    private static boolean validateLocation(String lat, String lon) {
        boolean valid = true;
        if (lat.equals("0") && lon.equals("0")) {
            valid = false;
        }
        return valid;
    }

    /**
     * When is_required is false the result is always valid whatever the coordinates; when it is
     * true, ("0","0") yields the status with "Location is required.".
     */
    public static ValidationStatus validate(String lat, String lon) {
        Log.i("ResearchDroid", "Location validation is being called");
        ValidationStatus isvalid = new ValidationStatus(true, null);
        if (is_required) {
            boolean valid = validateLocation(lat, lon);
            if (!valid) {
                isvalid = new ValidationStatus(false, "Location is required.");
                return isvalid;
            }
        }
        return isvalid;
    }

    public static String getLocationProvider() {
        return locationProvider;
    }

    /**
     * Writes to the static views from the latest getView call, so getView must have run first or
     * these fields are null.
     */
    public static void setLatLon(String lat, String lon) {
        latitude.setText(lat);
        longitude.setText(lon);
        progressView.setVisibility(View.GONE);
    }

    public static void setErrorviewVisibility(String visibility) {
        // Only the exact string "visible" shows the error view; any other value, including null,
        // hides it.
        if ("visible".equals(visibility)) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    public static String[] getLocationPermissions() {
        return permissions;
    }

    /**
     * Needs fine or coarse permission. Without either nothing is requested and the spinner stays
     * visible.
     */
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startLocationUpdates();
        // Updates are requested before the last known location is read, so a cached fix fills the
        // fields at once while a fresh one may still arrive through onLocationChanged.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation != null) {
            lat = String.valueOf(mLocation.getLatitude());
            lon = String.valueOf(mLocation.getLongitude());
            setLatLon(lat, lon);
        }
    }

    public void onConnectionSuspended(int i) {

    }

    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Takes a single fix: the coordinates go into the static lat/lon and onto the views, and the
     * listener is removed, so updates stop after the first fix.
     */
    public void onLocationChanged(Location location) {
        Toast.makeText(context, "Location:" + location.getLatitude() + location.getLongitude(), Toast.LENGTH_SHORT).show();
        lat = String.valueOf(location.getLatitude());
        lon = String.valueOf(location.getLongitude());
        setLatLon(lat, lon);
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    protected void startLocationUpdates() {
        // Checks GPS_PROVIDER; when that provider is off, the settings dialog is shown and no
        // request is made.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnabled) {
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(1000)
                    .setFastestInterval(1000);
            // Without either location permission the method returns silently and no fix arrives.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, mLocationRequest, this);
            Log.d("reque", "--->>>>");
        } else {
            showSettingsAlert();
        }
    }

    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("GPS is settings");
        alertDialog.setMessage("Location provider is not enabled. Do you want to go to settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location-source settings screen through the field's context.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Serialises the shared lat/lon under location_lat and location_lng. Before any fix both are
     * null and String.valueOf turns them into the text "null", e.g.
     * {"location_lat":"null","location_lng":"null"}.
     */
    public static String getLocationData() {
        JSONObject json = new JSONObject();
        try {
            json.put("location_lat", String.valueOf(lat));
            json.put("location_lng", String.valueOf(lon));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ResearchDroid", "Location data is: " + json);
        return String.valueOf(json);
    }
}
