package com.garnotro.weftshare.models;

import com.google.gson.annotations.SerializedName;

/** A host's sharing session, as the backend's discover endpoint lists it or as seen on air. */
public class Hotspot {

    @SerializedName("id")
    private int sessionId;
    @SerializedName("host_user_id")
    private int hostId;
    @SerializedName("host_name")
    private String hostName;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("ssid")
    private String ssid;
    @SerializedName("passphrase")
    private String passphrase;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("weft_rate_per_gb_ghs")
    private double ratePerGb;

    public Hotspot(int sessionId, int hostId, String hostName, String createdAt, String ssid,
                   String passphrase, double latitude, double longitude, double ratePerGb) {
        this.sessionId = sessionId;
        this.hostId = hostId;
        this.hostName = hostName;
        this.createdAt = createdAt;
        this.ssid = ssid;
        this.passphrase = passphrase;
        this.latitude = latitude;
        this.longitude = longitude;
        this.ratePerGb = ratePerGb;
    }

    public int getSessionId() { return sessionId; }
    public String getHostName() { return hostName; }
    public String getSsid() { return ssid; }
    public String getPassphrase() { return passphrase; }
}
