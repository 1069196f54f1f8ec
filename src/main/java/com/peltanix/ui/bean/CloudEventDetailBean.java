/*
 * One event inside a day group: it keeps the raw seconds timestamp and an HH:mm:ss time derived
 * from it, on top of the day key that CloudEventBean builds.
 */
package com.peltanix.ui.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CloudEventDetailBean extends CloudEventBean {
	private String strTime;
    private String strTimeStamp;
	public CloudEventDetailBean(String strUID, String strDate, String eventID) {
		super(strUID, strDate, eventID);
		this.strTime = formatDate(strDate);
        this.strTimeStamp = strDate;
	}

    public String getStrTimeStamp() {
        return strTimeStamp == null ? "" : strTimeStamp;
    }

    /**
     * Private, so it does not override the parent's formatDate; the super constructor still
     * produces the yy-MM-dd day key while this method yields the clock time.
     */
    private String formatDate(String strDate) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		int time_int = Integer.parseInt(strDate);
        long time = (long) time_int * 1000;
		return format.format(new Date(time));
	}

	public String getStrTime() {
		return strTime;
	}

	@Override
	public String toString() {
		return "strTime = " + strTime + "," + super.toString();
	}
}
