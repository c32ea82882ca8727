/*
 * Wraps async HTTP JSON callbacks: it logs each callback under the given tag, shows a spinner
 * dialog only if a request runs longer than 500 ms, and reduces the library's results to two hooks
 * for subclasses. A status-200 JSON object reaches onSuccess(JSONObject); JSON failures, string
 * failures and string successes reach onFailure(int). onStart and onFinish share the dialog and
 * its pending runnable, so one instance should serve one request at a time.
 */
package com.garvino.activites.extend;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseHandler extends JsonHttpResponseHandler {
    private Context context;
    private String tag;
    private ProgressDialog progressDialog = null;
    private Handler handler;
    private Runnable delayProgressRunnable= null;

    public JsonResponseHandler(Context context, String tag) {
        this.context = context;
        this.tag = tag;
        handler = new Handler();
    }

    @Override
    public void onStart() {
        // Delaying the dialog means requests that finish within 500 ms show no spinner at all.
        delayProgressRunnable = new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        };
        handler.postDelayed(delayProgressRunnable,500);
    }

    @Override
    public void onFinish() {
        // A dialog exists only if the delay passed; otherwise the pending runnable is cancelled so
        // no dialog appears after the request ended.
        if (progressDialog != null) {
            progressDialog.dismiss();
        } else {
            handler.removeCallbacks(delayProgressRunnable);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.i(this.tag, "onSuccess - JSONObject");
        Log.i(this.tag, "onSuccess response: " + response);
        // Only exactly 200 reaches the hook; other success codes, such as 201, are only logged.
        if (statusCode == 200) {
            try {
                // A JSONException thrown by the subclass hook is logged here and not passed on.
                onSuccess(response);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(this.tag, "Failed! Handle response error!");
            }
        } else {
            Log.i(this.tag, "Failed! StatusCode:" + statusCode);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // Array responses are only logged; no subclass hook receives them.
        Log.i(this.tag, "onSuccess - JSONArray");
        Log.i(this.tag, "onSuccess response: " + response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.i(this.tag, "onFailure - JSONObject");
        Log.i(this.tag, "onFailure statusCode: " + String.valueOf(statusCode));
        Log.i(this.tag, "onFailure headers: " + headers);
        Log.i(this.tag, "onFailure errorResponse: " + errorResponse);
        onFailure(statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        Log.i(this.tag, "onFailure - JSONArray");
        Log.i(this.tag, "onFailure statusCode: " + String.valueOf(statusCode));
        Log.i(this.tag, "onFailure headers: " + headers);
        Log.i(this.tag, "onFailure errorResponse: " + errorResponse);
        onFailure(statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.i(this.tag, "onFailure - responseString");
        Log.i(this.tag, "onFailure statusCode: " + String.valueOf(statusCode));
        Log.i(this.tag, "responseString: " + responseString);
        onFailure(statusCode);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.i(this.tag, "onSuccess - responseString");
        Log.i(this.tag, "onSuccess response: " + responseString);
        // A body that was not parsed into a JSON object or array is passed to onFailure(int) with
        // the success status code.
        onFailure(statusCode);
    }

    @Override
    protected Object parseResponse(byte[] responseBody) throws JSONException {
        Log.i(this.tag, "parseResponse");
        try {
            // Parse errors are logged, then rethrown so the library still takes its failure path.
            return super.parseResponse(responseBody);
        } catch (JSONException e) {
            Log.i(this.tag, "parseResponse Error");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Empty by default; subclasses override these two hooks.
     */
    public void onSuccess(JSONObject response) throws JSONException {
    }

    public void onFailure(int statusCode) {
    }
}
