package android.com.atlascopco

import android.com.atlascopco.Util.Prefs

/**
 * Reads AtlasApp.prefs on first use, so onCreate must have run.
 */
val prefs: Prefs by lazy {
    AtlasApp.prefs
}
