/*
 * Describes a radar option with a title, a type string and two integer icon values, icon and
 * iconActive, all set by the constructor.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.radar;

public class RadarType {
    public String title = "";
    public String type = "";
    public int icon = 0;
    public int iconActive = 0;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
