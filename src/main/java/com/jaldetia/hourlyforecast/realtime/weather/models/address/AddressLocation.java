/*
 * Gson fills address_components from the JSON key of that name, next to the fields inherited from
 * Address.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.address;

import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;

import java.util.ArrayList;

/**
 * One geocoding result: the Address fields plus its address components.
 */
public class AddressLocation extends Address {
    public ArrayList<Components> address_components;
}
