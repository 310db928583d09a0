/* Stand-in for Play asset delivery (not served on Maven Central): only what MainActivity3 calls. */
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {

    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
