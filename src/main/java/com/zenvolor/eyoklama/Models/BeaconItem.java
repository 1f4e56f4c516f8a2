package com.zenvolor.eyoklama.Models;

/**
 * One beacon seen in a scan. Major and minor are kept as text.
 */
public class BeaconItem {
    private String uuid;
    private String major;
    private String minor;
    private String address;

    public BeaconItem(String uuid, String major, String minor, String address) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.address = address;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }
}
