package assetpacks;

import com.google.android.play.core.assetpacks.AssetPackState;

/**
 * Stand-in for Play asset delivery's listener of pack state changes.
 */
public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
