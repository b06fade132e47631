package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;

/**
 * The running application's context, for the cache classes that their callers use without one
 * (NetworkState's static checks, AudioCacheMap's download directory). The framework keeps the
 * application in ActivityThread, which has no public getter, so it is read by reflection.
 */
final class AppContext {

    private AppContext() {
    }

    static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
