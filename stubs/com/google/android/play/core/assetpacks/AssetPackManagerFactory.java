package com.google.android.play.core.assetpacks;

import android.content.Context;

/**
 * Stand-in for Play asset delivery's factory: a manager over the local store (see AssetPackManager).
 */
public class AssetPackManagerFactory {
    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context);
    }
}
