package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;

/**
 * Names of the stations the app plays, from R.array.station_names; the screens share with them.
 */
final class StationNames {

    private StationNames() {
    }

    /** The station a screen names when nothing else is chosen. */
    static int getDefaultStationId(Context context) {
        return 0;
    }

    /** The station's name, or the app's name for an id that names no station. */
    static String getName(Context context, int stationId) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        if (stationId >= 0 && stationId < names.length) {
            return names[stationId];
        }
        return context.getString(R.string.app_name);
    }
}
