package com.nordavik.Library.model;

/**
 * Settings of one battery or TX sub-camera channel. iChannel is 0 until a reply names one.
 */
public class BatteryCamInfo {
    private int iChannel;
    private int camRotate;
    private int inOutDoor;
    private int infraredMode;
    private int microphone;
    private int region;
    private int resolutionLevel;
    private int voiceNum;
    private int voicePrompt;
    /** {start, end}. */
    private int[] timeRange;

    public BatteryCamInfo() {
    }

    public int getiChannel() {
        return iChannel;
    }

    public void setiChannel(int iChannel) {
        this.iChannel = iChannel;
    }

    public int getCamRotate() {
        return camRotate;
    }

    public void setCamRotate(int camRotate) {
        this.camRotate = camRotate;
    }

    public int getInOutDoor() {
        return inOutDoor;
    }

    public void setInOutDoor(int inOutDoor) {
        this.inOutDoor = inOutDoor;
    }

    public int getInfraredMode() {
        return infraredMode;
    }

    public void setInfraredMode(int infraredMode) {
        this.infraredMode = infraredMode;
    }

    public int getMicrophone() {
        return microphone;
    }

    public void setMicrophone(int microphone) {
        this.microphone = microphone;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public int getVoiceNum() {
        return voiceNum;
    }

    public void setVoiceNum(int voiceNum) {
        this.voiceNum = voiceNum;
    }

    public int getVoicePrompt() {
        return voicePrompt;
    }

    public void setVoicePrompt(int voicePrompt) {
        this.voicePrompt = voicePrompt;
    }

    public int[] getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(int[] timeRange) {
        this.timeRange = timeRange;
    }
}
