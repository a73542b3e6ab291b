// Stand-in for the StartApp ad SDK's load options (see StartApp.kt).
package com.startapp.sdk.adsbase.model

class AdPreferences {
    /**
     * Does nothing here, while the SDK's call mutes video ads.
     */
    fun muteVideo() {}
}
