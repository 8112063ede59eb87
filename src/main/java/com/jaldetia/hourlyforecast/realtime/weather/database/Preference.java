/*
 * Every change reads the whole list from the default preferences, edits it in memory and writes it
 * back as one JSON value through PreferenceHelper. No list is cached between calls, so the last
 * write wins.
 */
package com.jaldetia.hourlyforecast.realtime.weather.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;

import java.util.ArrayList;

/**
 * The places the user added, kept in the order they were added as one JSON list in the
 * preferences.
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * Returns null when no place was ever saved.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        return (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST, new TypeToken<ArrayList<Address>>() {
        }.getType(), context);
    }

    private static void saveAddressList(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    public static void addDataBase(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        // No duplicate check is made, so adding the same place twice stores it twice.
        addresses.add(address);
        saveAddressList(context, addresses);
    }

    /**
     * position counts within the saved list only; the page list from
     * ApplicationModules.getAddressList puts the current location in front when it is shown, which
     * shifts indices by one.
     */
    public static void removeDataBase(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses != null) {
            addresses.remove(position);
            saveAddressList(context, addresses);
        }
    }

    /**
     * Removes every entry with exactly this name, case-sensitively; formattedAddress must not be
     * null, and nothing is written when no list is stored.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            return;
        }
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (formattedAddress.equals(addresses.get(i).getFormatted_address())) {
                addresses.remove(i);
            }
        }
        saveAddressList(context, addresses);
    }
}
