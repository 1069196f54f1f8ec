package com.nordavik.Library.cloud.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One request to the cloud, run on a small pool of background threads; the reply reaches the
 * listener on the main thread. The path is appended to joylite.cloud.url.
 */
public class CloudRequest {

    /** Body code of a reply whose bearer token is no longer valid. */
    public static final int LOGIN_EXPIRED = 401002;
    /** Code handed over when no reply came. */
    public static final int NO_REPLY = 999999;

    public interface Listener {
        /** code: HTTP status, LOGIN_EXPIRED or NO_REPLY; body: the reply as a JSON object, or null. */
        void onReply(int code, JsonObject body, String text);
    }

    private static final int TIMEOUT = 15 * 1000;
    private static final String BOUNDARY = "----JoyLiteCloudBoundary";
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "cloud-request");
            t.setDaemon(true);
            return t;
        }
    });

    private final String method;
    private final String path;
    private String token;
    private byte[] body;
    private String contentType;
    private File target;

    public CloudRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public CloudRequest token(String token) {
        this.token = token;
        return this;
    }

    public CloudRequest json(String json) {
        try {
            body = json.getBytes("UTF-8");
        } catch (IOException e) {
            body = json.getBytes();
        }
        contentType = "application/json";
        return this;
    }

    /** A multipart/form-data body: the text fields, then each file as a part named "file". */
    public CloudRequest multipart(Map<String, String> fields, List<File> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
        }
        for (File file : files) {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            FileInputStream in = new FileInputStream(file);
            copy(in, out);
            in.close();
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        body = out.toByteArray();
        contentType = "multipart/form-data; boundary=" + BOUNDARY;
        return this;
    }

    /** A 200 reply's bytes go to this file; it appears whole or not at all. */
    public CloudRequest saveTo(File target) {
        this.target = target;
        return this;
    }

    public void send(final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Object[] reply = exchange();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReply((Integer) reply[0], (JsonObject) reply[1], (String) reply[2]);
                    }
                });
            }

            private Object[] exchange() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(CloudServiceConfig.getBaseUrl() + path).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod(method);
                    if (!TextUtils.isEmpty(token)) {
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", contentType);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (target != null && code == HttpURLConnection.HTTP_OK) {
                        File part = new File(target.getPath() + ".part");
                        FileOutputStream out = new FileOutputStream(part);
                        copy(in, out);
                        out.close();
                        in.close();
                        if (!part.renameTo(target)) {
                            return new Object[]{NO_REPLY, null, ""};
                        }
                        return new Object[]{code, null, ""};
                    }
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    if (in != null) {
                        copy(in, text);
                        in.close();
                    }
                    String string = text.toString("UTF-8");
                    JsonObject json = null;
                    try {
                        JsonElement element = JsonParser.parseString(string);
                        if (element.isJsonObject()) {
                            json = element.getAsJsonObject();
                        }
                    } catch (RuntimeException e) {
                        // not JSON
                    }
                    if (bodyCode(json, 0) == LOGIN_EXPIRED) {
                        code = LOGIN_EXPIRED;
                    }
                    return new Object[]{code, json, string};
                } catch (IOException e) {
                    return new Object[]{NO_REPLY, null, ""};
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /** The body's numeric "code", or fallback when it has none. */
    public static int bodyCode(JsonObject body, int fallback) {
        if (body != null && body.has("code") && body.get("code").isJsonPrimitive()) {
            try {
                return body.get("code").getAsInt();
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
