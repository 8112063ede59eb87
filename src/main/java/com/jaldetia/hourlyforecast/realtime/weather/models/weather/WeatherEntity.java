/*
 * Serializable bean for one weather result: current, hourly and daily sections, flags, timezone
 * and offset text, coordinates as strings, a formatted address and an update time. Each field has
 * a plain getter and setter, and none of them checks or derives a value. The sections, flags,
 * timezone, offset and address start null, the coordinates start empty and the update time starts
 * at 0.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.weather;

import java.io.Serializable;

public class WeatherEntity implements Serializable{

    private Currently currently;
    private String offset;
    private Daily daily;
    private String timezone;
    private Hourly hourly;
    private Flags flags;
    private String longitude = "";
    private String latitude = "";

    private String addressFormatted;
    /**
     * Passing 0 as lastUpdatedTime to WeatherDataFetcher's refresh methods makes them request data
     * regardless of age, since they treat any value of 0 or less as stale.
     */
    private long updatedTime = 0L;

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public Flags getFlags() {
        return flags;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOffset() {
        return offset;
    }

    public String getTimezone() {
        return timezone;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public void setCurrently(Currently currently) {
        this.currently = currently;
    }

    public void setDaily(Daily daily) {
        this.daily = daily;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    public void setHourly(Hourly hourly) {
        this.hourly = hourly;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
