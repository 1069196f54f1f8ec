package com.peltanix.utils.request;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs one HTTP request off the UI thread: execute(url, method, body). The reply body is parsed as a
 * JSONObject and handed with the HTTP status to the listener on the UI thread.
 */
public class HttpBaseRequest extends AsyncTask<String, Void, Object[]> {

    private static final int TIMEOUT = 15 * 1000;
    private RequestListener listener;

    public HttpBaseRequest(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object[] doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new BaseHttpSSLSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(new TrustAnyHostnameVerifier());
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(params.length > 1 ? params[1] : "GET");
            if (params.length > 2 && params[2] != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(params[2].getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            Object json = null;
            try {
                json = new JSONObject(body.toString("UTF-8"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new Object[]{json, code};
        } catch (Exception e) {
            e.printStackTrace();
            return new Object[]{null, -1};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object[] result) {
        if (listener != null) {
            listener.onRequestResponse(result[0], (Integer) result[1]);
        }
    }
}
