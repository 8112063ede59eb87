/*
 * Serializable address entry with formatted text, geometry, a numeric id, and country and city
 * strings, plus flags that mark it as an ad slot or as the current address. The no-argument
 * constructor leaves the text and geometry null, and the two-argument one sets only the text and
 * the ad flag.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.location;

import java.io.Serializable;

public class Address implements Serializable {
     private String formatted_address;
     private Geometry geometry;
     private int id;
     private boolean isAdView = false;
     public boolean isCurrentAddress = false;

     public String country = "";
     public String city = "";

     public Address() {
     }

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }
}
