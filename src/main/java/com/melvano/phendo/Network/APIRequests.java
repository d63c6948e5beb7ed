package com.melvano.phendo.Network;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class used for all general API requests. It accepts POST and GET requests.
 *
 */
public class APIRequests {
    Context mContext;
    NetworkInterface networkInterface;
    int request_code;

    /**
     * APIRequests Constructor
     * @param context application context
     */
    public APIRequests(Context context, NetworkInterface networkInterface) {
        mContext = context;
        this.networkInterface = networkInterface;
    }

    /**
     *
     * @param URL Api endpoint URL
     * @param requestMethod GET or POST request
     * @param data data to be sent in POST call
     * @param header security token header
     * @param request_code request code for this call
     */
    public void callServer(String URL, int requestMethod, final HashMap<String, String> data, final HashMap<String, String> header, final int request_code) {
        // Form variant: Volley sends the params from getParams in the body of POST or PUT calls
        // only, so for GET the data map is not sent.
        Log.i("Phendo", "Preforming Api Request");

        StringRequest stringRequest = new StringRequest(requestMethod, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Phendo", "Got response");
                        // Every response and error carries request_code so one NetworkInterface
                        // can tell apart several calls that are in flight at once.
                        networkInterface.getNetworkResponse(response,request_code);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        networkInterface.getNetworkError(error,request_code);

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                return data;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return header;
            }
        };

        // Uses the shared queue from CallRequestQueue, as every request does.
        CallRequestQueue.getInstance(mContext).getRequestQueue().add(stringRequest);
    }

    /**
     *
     * @param URL Api endpoint URL
     * @param header security token header
     * @param request_code request code for this call
     */
    public void callServer(String URL,final HashMap<String, String> header,final int request_code) {
        Log.i("Phendo", "Preforming Api Request");
        // Always a GET with no body. The reply must parse as a JSON object, or Volley calls the
        // error listener instead.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Phendo", "Got response");
                try {
                    // The object is turned back into a string so callers share the string
                    // callback. Any exception thrown by that callback is caught and printed here,
                    // not passed on to Volley.
                    networkInterface.getNetworkResponse(String.valueOf(response),request_code);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                networkInterface.getNetworkError(error,request_code);

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };
        // Adding request to request queue
        CallRequestQueue.getInstance(mContext).getRequestQueue().add(jsonObjReq);
    }

    /**
     *
     * @param URL Api endpoint URL
     * @param httpMethod GET or POST request
     * @param data data to be sent in POST call
     * @param header security token header
     * @param request_code request code for this call
     */
    public void callServer(String URL, int httpMethod, final String data, final HashMap<String, String> header,final int request_code) {
        // Raw-body variant: data is sent unchanged as the body and labelled application/json. It
        // must not be null by the time Volley builds the body.
        Log.i("Phendo", "Preforming Api Request");

        StringRequest stringRequest = new StringRequest(httpMethod, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Phendo", "Got response");
                        networkInterface.getNetworkResponse(response,request_code);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        networkInterface.getNetworkError(error,request_code);

                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                return data.getBytes();
            }
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

        };

        CallRequestQueue.getInstance(mContext).getRequestQueue().add(stringRequest);
    }

    /**
     *
     * @param url url of the PDF that needs to be downloaded
     * @param fileName file name to be used to save the PDF
     * @param headers any security headers if they exist
     * @return return a string of the path of the saved file
     */
    public static String downloadPDF(String url, String fileName, final HashMap<String, String> headers){
        // The file goes in the root of external storage. An existing file with the same name is
        // overwritten.
        String filePath = Environment.getExternalStorageDirectory().getPath()+"/"+fileName;
        try {
            // This does blocking network and file I/O, so Android throws
            // NetworkOnMainThreadException if it runs on the main thread.
            FileOutputStream fos = new FileOutputStream(filePath);
            HttpURLConnection
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");

            if (headers != null) {
                for (String headerKey : headers.keySet()) {
                    urlConnection.setRequestProperty(headerKey, headers.get(headerKey));
                }
            }
            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((size = in.read(buffer)) > 0) {
                fos.write(buffer, 0, size);
            }
            fos.close();
        }
        catch (Exception e){
            e.printStackTrace();
            // Any failure is reported by returning an empty path instead of throwing.
            filePath="";
        }

        return filePath;
    }
}
