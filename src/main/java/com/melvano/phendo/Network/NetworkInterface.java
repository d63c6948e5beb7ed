package com.melvano.phendo.Network;

import com.android.volley.VolleyError;

/**
 * Network Interface used for getting response and error from the Server.
 *
 *
 */
public interface NetworkInterface {
    /**
     *
     * @param response Api response
     * @param request_code request code for the API call
     */
    void getNetworkResponse(String response, int request_code);

    /**
     * Callback function for a network error
     * @param error Volley Error
     * @param request_code Request code for the error that was thrown
     */
    void getNetworkError(VolleyError error,int request_code);
}
