package com.nordavik.Library.cloud.bean;

import java.util.List;

/**
 * A device's events counted per local day, grouped by month, newest first:
 * {"months":[{"dates":[…]}]}.
 */
public class CloudGroupEvent {

    public static class Month {
        public List<CloudGroupEventDate> dates;
    }

    public List<Month> months;
}
