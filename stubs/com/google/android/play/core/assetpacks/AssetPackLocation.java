package com.google.android.play.core.assetpacks;

/**
 * Stand-in for Play asset delivery's AssetPackLocation: where an installed pack's assets are.
 */
public class AssetPackLocation {
    private final String assetsPath;

    public AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
