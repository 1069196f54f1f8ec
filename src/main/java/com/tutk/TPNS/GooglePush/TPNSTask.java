/*
 * Sends one GET request in the background and collects the response body as text. Afterwards it
 * decides whether to retry or, after a successful client registration, to sync camera mappings.
 * Each retry starts a new task with one fewer attempt, so retryCount passes from task to task and
 * every task resends the same stored requestUrl.
 */
package com.tutk.TPNS.GooglePush;

import android.content.Context;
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

public class TPNSTask extends AsyncTask<String, Void, String>
{
    private static final String LOG_TAG = TPNSTask.class.getSimpleName();

    /**
     * Attempts left, counting this one; the default of 3 allows up to three tries in total.
     */
    private int retryCount = 3;
    private String requestUrl = null;

    public TPNSTask(){
    }

    public TPNSTask(int num){
        this.retryCount = num;
    }

    @Override
    protected String doInBackground(String... urls) {
        StringBuilder response = new StringBuilder();

        if (urls == null || urls.length == 0)
            return response.toString();

        requestUrl = urls[0];

        // The scheme is chosen by substring. Text containing "https" goes through
        // HttpsURLConnection, other text containing "http" through HttpURLConnection, and a URL
        // with neither returns an empty string.
        if (urls[0].contains("https")) {
            URL url = null;
            HttpsURLConnection conn = null;
            BufferedReader in = null;

            try {
                url = new URL(urls[0]);

                conn = (HttpsURLConnection) url.openConnection();
                //设置超时时间
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(10000);
                //设置请求方式
                conn.setRequestMethod("GET");
                conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                conn.connect();

                //获取响应码
                int responseCode = conn.getResponseCode();
                // For a status of 400 or above, getInputStream throws IOException, so the body is
                // not read and the response stays empty, which onPostExecute treats as a failure.
                Log.i(LOG_TAG,"responseCode:"+responseCode);

                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line = null;
                while ((line = in.readLine()) != null) {
                    // Each line keeps a trailing newline; text read before an IOException is still
                    // returned.
                    response.append(line).append("\n");
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null)
                        in.close();

                    if (conn != null)
                        conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (urls[0].contains("http")) {
            java.net.URL url = null;
            HttpURLConnection conn = null;
            BufferedReader in = null;

            try {
                url = new URL(urls[0]);
                conn = (HttpURLConnection) url.openConnection();
                //设置超时时间
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(10000);
                //设置请求方式
                conn.setRequestMethod("GET");
                conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                conn.connect();

                //获取响应码
                int responseCode = conn.getResponseCode();
                Log.i(LOG_TAG,"responseCode:"+responseCode);

                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line = null;
                while ((line = in.readLine()) != null) {
                    response.append(line).append("\n");
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null)
                        in.close();

                    if (conn != null)
                        conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    }

    @Override
    protected void onPostExecute(String response) {

            // Logs only the part from cmd= onward, for example cmd=client&os=android..., to show
            // which request answered.
            String cmd = requestUrl.substring(requestUrl.indexOf("cmd="));
            Log.i(LOG_TAG+" Gpush", cmd + ", No." + retryCount + " , response "+response);

        // The text 400 or 401 anywhere in the body stops further retries by zeroing the count.
        if(!TextUtils.isEmpty(response) && (response.contains("401") || response.contains("400")))
        {
            retryCount = 0;
            Log.i(LOG_TAG, "response:" + response+", Stop retry.");
        }
        // Success needs both Success and 200 in the body text. Otherwise a new task starts while
        // more than one attempt remains, so counts 3, 2, 1 give three tries. Retries use execute
        // rather than the per-request pool.
        if (TextUtils.isEmpty(response) || !response.contains("Success") || !response.contains("200"))
        {
            if(retryCount > 1){
                new TPNSTask(retryCount-1).execute(requestUrl);
            }
        }else {
            // Only a successful register request (cmd=client) triggers a mapping sync, and only
            // when PushControl.mContext has been set.
            if (requestUrl.contains("client")) {
                Context context = PushControl.mContext;
                if (context != null)
                    GooglePush.syncMapping(context);
            }
        }
    }
}
