package com.gartalin.app.tectotrak.util;

import android.content.Intent;
import android.net.Uri;

public class Intents {

    /**
     * Opens the store page of the given package.
     */
    public static Intent makePlayStoreLink(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
}
