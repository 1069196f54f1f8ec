package com.nordavik.Library.cloud.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.cloud.request.CloudRequest;
import com.nordavik.Library.model.MediaFileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the user's feedback (contact, text of at least 8 characters, picked pictures) as one
 * multipart upload; the delegate hears onResponse(sequence, code), 200 when it was taken.
 */
public class CloudPlatform {

    private static final int MIN_CONTENT = 8;

    private CloudServiceResponseDelegate delegate;
    private int sequence;

    public CloudPlatform(CloudServiceResponseDelegate delegate) {
        this.delegate = delegate;
    }

    public void RunFeedback(String contact, String content, List<MediaFileInfo> files) {
        final int seq = ++sequence;
        CloudRequest request = new CloudRequest("POST", "/feedback");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("contact", contact);
        fields.put("content", content);
        // The grid's trailing "add" tile carries no file.
        List<File> attached = new ArrayList<>();
        for (MediaFileInfo info : files) {
            if (info.mediaFile != null) {
                attached.add(info.mediaFile);
            }
        }
        try {
            if (content == null || content.length() < MIN_CONTENT) {
                throw new IOException("content shorter than " + MIN_CONTENT);
            }
            request.multipart(fields, attached);
        } catch (IOException e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    delegate.onResponse(seq, 400);
                }
            });
            return;
        }
        request.send(new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                delegate.onResponse(seq, code);
            }
        });
    }
}
