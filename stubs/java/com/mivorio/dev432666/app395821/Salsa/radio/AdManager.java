package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt here): it takes the screens' calls and shows no ad.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout; the stand-in leaves the layout empty. */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads after the screen restarts; the stand-in has none. */
    static void reset() {
    }
}
