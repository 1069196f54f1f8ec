/*
 * Groups one device's cloud-recorded events under a calendar day and maps their image and video
 * resource ids to local files. The constructor turns a seconds-since-epoch string into a yy-MM-dd
 * day key, compareTime tests whether another timestamp falls on that same key, and detail beans
 * are appended to a list owned by this object. getImagePath and getVideoPath build the directory
 * root/uid/day/image or video, creating it if needed, and name the file after the matching
 * resource id.
 */
package com.peltanix.ui.bean;

import android.text.TextUtils;

import io.zendavel.joylite.YsxCamApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudEventBean {
    public int strCount = 1;
    public String strDate;
    public String eventID;
    public String imageResourceID;
    public String videoResourceID;

    private String uid;
    private File resourceFile;
    /**
     * Evaluated once when the class is initialized, so the application's static instance must
     * already be set by then or the initializer throws.
     */
    private static final String cloudRootDir = YsxCamApplication.ysxCamApplication.getExternalFilesDir("").getAbsolutePath() +
            "/YsxCloud/";

    private List<CloudEventDetailBean> cloudEventDetailBeanList = new ArrayList<CloudEventDetailBean>();

    public CloudEventBean(String uid, String strDate, String eventID) {
        this.uid = uid;
        this.strDate = formatDate(strDate);
        this.eventID = eventID;
    }

    private String formatDate(String strDate) {
        // Uses the default time zone, so the same timestamp can give different day keys on devices
        // in different zones.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd");
        int time_int = Integer.parseInt(strDate);
        // Widening to long before multiplying avoids int overflow: 1700000000 seconds times 1000
        // exceeds the int range but fits in a long. The input must still parse as an int,
        // otherwise parseInt throws NumberFormatException.
        long time = (long) time_int * 1000;
        return format.format(new Date(time));
    }

    public void addCloudEventDetailBean(CloudEventDetailBean cloudEventDetailBean) {
        cloudEventDetailBeanList.add(cloudEventDetailBean);
    }

    public boolean compareTime(String strDate) {
        return this.strDate.equals(formatDate(strDate));
    }

    private File getOrCreateDir(String subfolder) {
        String strPath = cloudRootDir + this.uid + "/" + this.strDate + "/" + subfolder;
        File file = new File(strPath);
        if (!file.exists())
            file.mkdirs();
        return file;
    }

    public File getImagePath() {
        // Overwrites resourceFile, which getVideoPath also writes, so it holds whichever path was
        // asked for last; a null imageResourceID yields a file named null.jpeg.
        resourceFile = new File(getOrCreateDir("image"), imageResourceID + ".jpeg");
        return resourceFile;
    }

    public File getVideoPath() {
        resourceFile = new File(getOrCreateDir("video"), videoResourceID + ".mp4");
        return resourceFile;
    }

    public List<CloudEventDetailBean> getCloudEventDetailBeanList() {
        return cloudEventDetailBeanList;
    }

    public String getStrUID() {
        return uid;
    }

    public void setStrUID(String strUID) {
        this.uid = strUID;
    }

    public String getStrDate() {
        String strDay = "";

        long millis = System.currentTimeMillis() / 1000;
        long millisBefore = millis - 24*60*60;
        long millisDayBefore = millis - 2 * 24*60*60;
        // Compares the stored key against today and one and two days back, each formatted the same
        // way, so the labels follow the device's local date; any other day returns the key itself.
        if (strDate.equals(formatDate(String.valueOf(millis)))) {
            strDay = "today";
        } else if (strDate.equals(formatDate(String.valueOf(millisBefore)))) {
            strDay = "yesterday";
        }
        else if (strDate.equals(formatDate(String.valueOf(millisDayBefore)))){
            strDay = "dayBeforeYesterday";
        }
        else {
            if (!TextUtils.isEmpty(strDate))
                strDay = strDate;
            else
                strDay = "null";
        }
        return strDay;
    }

    public void setStrDate(String strDate) {
        // Stores the argument as given, without the yy-MM-dd formatting the constructor applies.
        this.strDate = TextUtils.isEmpty(strDate) ? "null" : strDate;
    }

    @Override
    public String toString() {
        return "strDate = " + strDate + " , strCount = " + strCount + " , eventID = " + eventID + ",imageID = " + imageResourceID + ", videoID = " + videoResourceID;
    }
}
