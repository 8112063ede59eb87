package com.jaldetia.hourlyforecast.realtime.weather.models.weather;

/**
 * The "currently" block of a forecast reply: the same fields as an hourly entry.
 */
public class Currently extends DataHour {
}
