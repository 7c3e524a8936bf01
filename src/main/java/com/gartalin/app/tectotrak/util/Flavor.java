package com.gartalin.app.tectotrak.util;

import com.gartalin.app.tectotrak.BuildConfig;

/**
 * The product flavour this build was made for.
 */
public class Flavor {

    public static boolean isTrial() {
        return "trial".equals(BuildConfig.FLAVOR);
    }
}
