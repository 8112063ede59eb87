/*
 * Builds the ordered list of radar menu entries, one RadarType per overlay type known to
 * RadarOverlayUtils. Each entry carries its localized title, its type string and the same pair of
 * icons.
 */
package com.jaldetia.hourlyforecast.realtime.weather.utils.radar;

import android.content.Context;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.models.radar.RadarType;
import com.jaldetia.hourlyforecast.realtime.weather.util.radar.RadarOverlayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of the radar drop menu; the first is the default.
 */
public class RadarTypeRepository {

    /**
     * A new list is built on every call, in a fixed order that starts with rain, which is also
     * DEFAULT_TYPE.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        types.add(create(context, RadarOverlayUtils.TYPE_RAIN));
        types.add(create(context, RadarOverlayUtils.TYPE_WIND));
        types.add(create(context, RadarOverlayUtils.TYPE_TEMPERATURE));
        types.add(create(context, RadarOverlayUtils.TYPE_CLOUDS));
        types.add(create(context, RadarOverlayUtils.TYPE_PRESSURE));
        types.add(create(context, RadarOverlayUtils.TYPE_HUMIDITY));
        return types;
    }

    private static RadarType create(Context context, String type) {
        // The constant itself is stored as the type. The title comes from getTitle, so it follows
        // the given context's resources.
        return new RadarType(RadarOverlayUtils.getTitle(context, type), type, R.drawable.ic_radar_type, R.drawable.ic_radar_type_active);
    }
}
