package com.google.android.play.core.assetpacks;

/**
 * Stand-in for Play asset delivery's listener of pack state changes.
 */
public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
