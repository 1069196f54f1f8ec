package com.nordavik.Library.model;

/**
 * Which operation (get, set, add, delete) is pending for each device function. The flags are
 * static, shared by every instance, so a screen can reset what ControlManager will report; all
 * start as FUNC_NONE.
 */
public class FuncFlagBean {

    public enum FuncFlag {
        FUNC_NONE, FUNC_GET, FUNC_SET, FUNC_ADD, FUNC_DELETE
    }

    private static volatile FuncFlag aiDrawBox = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag autoBitrate = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag autoCruise = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag autoTrack = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag cryDetection = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag hdrMode = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag locationSave = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag motionTimeRange = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag moveTrackRect = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag pointTrack = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag powerFrequency = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag pushRegion = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag pushSensitivity = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag pushTime = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag sdRecordResolution = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag slNightMode = FuncFlag.FUNC_NONE;
    private static volatile FuncFlag timerOnOff = FuncFlag.FUNC_NONE;

    public FuncFlag getAiDrawBox() {
        return aiDrawBox;
    }

    public void setAiDrawBox(FuncFlag flag) {
        aiDrawBox = flag;
    }

    public FuncFlag getAutoBitrate() {
        return autoBitrate;
    }

    public void setAutoBitrate(FuncFlag flag) {
        autoBitrate = flag;
    }

    public FuncFlag getAutoCruise() {
        return autoCruise;
    }

    public void setAutoCruise(FuncFlag flag) {
        autoCruise = flag;
    }

    public FuncFlag getAutoTrack() {
        return autoTrack;
    }

    public void setAutoTrack(FuncFlag flag) {
        autoTrack = flag;
    }

    public FuncFlag getCryDetection() {
        return cryDetection;
    }

    public void setCryDetection(FuncFlag flag) {
        cryDetection = flag;
    }

    public FuncFlag getHdrMode() {
        return hdrMode;
    }

    public void setHdrMode(FuncFlag flag) {
        hdrMode = flag;
    }

    public FuncFlag getLocationSave() {
        return locationSave;
    }

    public void setLocationSave(FuncFlag flag) {
        locationSave = flag;
    }

    public FuncFlag getMotionTimeRange() {
        return motionTimeRange;
    }

    public void setMotionTimeRange(FuncFlag flag) {
        motionTimeRange = flag;
    }

    public FuncFlag getMoveTrackRect() {
        return moveTrackRect;
    }

    public void setMoveTrackRect(FuncFlag flag) {
        moveTrackRect = flag;
    }

    public FuncFlag getPointTrack() {
        return pointTrack;
    }

    public void setPointTrack(FuncFlag flag) {
        pointTrack = flag;
    }

    public FuncFlag getPowerFrequency() {
        return powerFrequency;
    }

    public void setPowerFrequency(FuncFlag flag) {
        powerFrequency = flag;
    }

    public FuncFlag getPushRegion() {
        return pushRegion;
    }

    public void setPushRegion(FuncFlag flag) {
        pushRegion = flag;
    }

    public FuncFlag getPushSensitivity() {
        return pushSensitivity;
    }

    public void setPushSensitivity(FuncFlag flag) {
        pushSensitivity = flag;
    }

    public FuncFlag getPushTime() {
        return pushTime;
    }

    public void setPushTime(FuncFlag flag) {
        pushTime = flag;
    }

    public FuncFlag getSdRecordResolution() {
        return sdRecordResolution;
    }

    public void setSdRecordResolution(FuncFlag flag) {
        sdRecordResolution = flag;
    }

    public FuncFlag getSlNightMode() {
        return slNightMode;
    }

    public void setSlNightMode(FuncFlag flag) {
        slNightMode = flag;
    }

    public FuncFlag getTimerOnOff() {
        return timerOnOff;
    }

    public void setTimerOnOff(FuncFlag flag) {
        timerOnOff = flag;
    }
}
