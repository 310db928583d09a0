/* Stand-in for Play asset delivery (not served on Maven Central): only what MainActivity3 calls. */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {

    void onStateUpdate(AssetPackState state);
}
