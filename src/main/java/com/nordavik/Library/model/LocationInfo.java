/*
 * Holds a device location slot number with its name, picture path and saved-time text, and orders
 * instances by slot number through compareTo. Sorting a list of them therefore puts the lowest
 * slot first.
 */
package com.nordavik.Library.model;

public class LocationInfo implements Comparable{

    private int devLocation;
    private String locationName;
    private String picturePath;
    /**
     * Kept as a String rather than a number, and compareTo ignores it.
     */
    private String saveTimeMillis;

    public LocationInfo(int mDevLocation, String mLocationName, String mPicturePath, String mSaveTimeMillis) {
        this.devLocation = mDevLocation;
        this.locationName = mLocationName;
        this.picturePath = mPicturePath;
        this.saveTimeMillis = mSaveTimeMillis;
    }


    public int getmDevLocation() {
        return devLocation;
    }

    public void setmDevLocation(int devLocation) {
        this.devLocation = devLocation;
    }

    public String getmLocationName() {
        return locationName;
    }

    public void setmLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getmPicturePath() {
        return picturePath;
    }

    public void setmPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public String getmSaveTimeMillis() {
        return saveTimeMillis;
    }

    public void setmSaveTimeMillis(String saveTimeMillis) {
        this.saveTimeMillis = saveTimeMillis;
    }

    /**
     * The argument is cast to LocationInfo, so comparing with any other type throws
     * ClassCastException. The sign of the difference gives the order: slot 3 against slot 5
     * returns -2, so slot 3 sorts first.
     */
    @Override
    public int compareTo(Object another) {
        LocationInfo locationInfo = (LocationInfo) another;
        return this.getmDevLocation()-locationInfo.getmDevLocation();
    }
}
