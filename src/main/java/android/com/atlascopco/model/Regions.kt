/*
 * Describes a region through mutable fields for a code, a name, a contact page, languages and
 * social networks. Getters put defaults in place of null values, and country and language names
 * come from Locale display names in the device's default locale.
 */
package android.com.atlascopco.model

import java.util.Locale

const val DEFAULT_REGION = "us"

const val DEFAULT_LANGUAGE = "en"

const val DEFAULT_URL = "https://www.vendor.example/en-uk/UK-Customer-Centre"

/**
 * The social networks a region lists are the entries the social screen shows.
 */
typealias SocialNetworkData = android.com.atlascopco.adapter.SocialAdapter.Social

class Regions
{
    var code: String? = null
        get() {
            return field ?: DEFAULT_REGION
        }
    var region: String? = null
        get() {
            return field ?: DEFAULT_REGION
        }
    // Falls back to the default contact page when unset or empty
    var contact_url: String? = null
        get() {
            return if (field.isNullOrEmpty()) DEFAULT_URL else field
        }
    var language: List<LanguageCode>? = null
    var social_network: List<SocialNetworkData>? = null

    val countryName: String
        get() = Locale("", code).displayCountry

    // The code getter replaces null with the default region, so these !! never throw, and "US"
    // matches "us".
    fun isEquals(regions: Regions): Boolean {
        return regions.code!!.equals(this.code!!, ignoreCase = true)
    }

    override fun toString(): String {
        return countryName
    }

    class LanguageCode
    {
        var code: String? = null
        // Throws when code is null, because unlike the outer class this getter has no default.
        val languageName: String
            get() = Locale(code!!).displayName
        override fun toString(): String {
            return languageName
        }
    }
}
