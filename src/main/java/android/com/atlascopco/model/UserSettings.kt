/*
 * Keeps the chosen language and region; assigning null reads back as defaults, never null.
 */
package android.com.atlascopco.model

class UserSettings
{
    var userSelectedLanguage: String? = DEFAULT_LANGUAGE
        get() {
            return field ?: DEFAULT_LANGUAGE
        }

    var selectedRegion: Regions? = Regions()
        get() {
            return field ?: Regions()
        }
}
