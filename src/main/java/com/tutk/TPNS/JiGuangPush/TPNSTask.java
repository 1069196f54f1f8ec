/*
 * Performs one HTTP or HTTPS GET on a background thread, collecting the body as UTF-8 lines, then
 * inspects the reply on the main thread. doInBackground keeps the URL in a field because
 * onPostExecute needs it. A reply containing Success to a client registration starts camera
 * mapping, and any other reply starts a fresh task for the same URL with one fewer attempt left.
 */
package com.tutk.TPNS.JiGuangPush;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.tutk.TPNS.PushControl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class TPNSTask extends AsyncTask<String, Void, String> {

    private final String logTag = TPNSTask.class.getSimpleName();
    /**
     * Attempts left, including the current one; the default of 3 gives at most three requests for
     * a URL, logged as No.3, No.2 and No.1.
     */
    private int retryCount = 3;
    private String url = null;

    public TPNSTask(int retryCount) {
        this.retryCount = retryCount;
    }

    public TPNSTask() {
    }

    @Override
    protected String doInBackground(String... url) {
        StringBuilder response = new StringBuilder();
        if (url == null || url.length == 0) return response.toString();
        this.url = url[0];
        // The https test comes first because every https URL also contains http; a URL with
        // neither yields an empty response.
        if (url[0].contains("https")) {
            HttpsURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL controlUrl = new URL(url[0]);
                urlConnection = (HttpsURLConnection) controlUrl.openConnection();
                // Connection attempts give up after 30 seconds and end in the IOException handler.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("GET");
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                String line = null;
                while ((line = reader.readLine()) != null)
                    response.append(line).append("\n");
                reader.close();
            } catch (IOException e) {
                // After a failed request the response keeps whatever lines were read, often none,
                // and onPostExecute treats it as a failure.
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                    if (urlConnection != null)
                        urlConnection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (url[0].contains("http")) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL controlUrl = new URL(url[0]);
                urlConnection = (HttpURLConnection) controlUrl.openConnection();
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("GET");
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                String line = null;
                while ((line = reader.readLine()) != null)
                    response.append(line).append("\n");
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                    if (urlConnection != null)
                        urlConnection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    @Override
    protected void onPostExecute(String s) {
        // Logs only the part from cmd= onward, which leaves out the server address.
        String parameter = url.substring(url.indexOf("cmd="));
        Log.i(logTag + " Jpush", parameter + ", No." + retryCount + " , response " + s);
        // A reply counts as success only when it is non-empty and contains Success anywhere in its
        // text.
        if (!TextUtils.isEmpty(s) && s.contains("Success")) {
            // Mapping runs on a worker thread, because syncMapping pauses between cameras.
            if (url.contains("client"))
                if (PushControl.mContext != null)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JiGuangPush.syncMapping(PushControl.mContext);
                        }
                    }).start();
        } else {
            // retry against the same server
            if (retryCount > 1) {
                // Retries go through execute on AsyncTask's default executor rather than a new
                // pool, and they stop once retryCount reaches 1.
                new TPNSTask(retryCount - 1).execute(url);
            }
        }
    }
}
