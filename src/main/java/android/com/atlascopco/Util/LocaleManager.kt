/*
 * Saves a chosen language in the default shared preferences and applies it to a Context. setLocale
 * always saves first, then picks the route by API level: from API 24 it returns a new Context
 * built from the changed configuration, and below that it changes the given Context's resources in
 * place and returns that same Context. The onAttach overloads and getLanguage read the saved
 * language, falling back to a given default or to the language of the process's default locale.
 */
package android.com.atlascopco.Util

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import java.util.Locale

class LocaleManager {

    companion object {

        private const val SELECTED_LANGUAGE = "locale-language"

        fun onAttach(context: Context): Context {
            // setLocale calls Locale.setDefault, so after one call this fallback is the last
            // applied language, not the device language.
            val lang = Locale.getDefault().language
            return setLocale(context, getPersistedData(context, lang))
        }

        fun onAttach(context: Context, defaultLanguage: String): Context {
            val lang = getPersistedData(context, defaultLanguage)
            return setLocale(context, lang)
        }

        fun getLanguage(context: Context): String?{
            val lang = Locale.getDefault().language
            return getPersistedData(context, lang)
        }

        fun setLocale(context: Context, language: String?): Context {
            // A null language removes the key from the preferences, so later reads fall back to
            // their default.
            persist(context, language)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                updateResources(context, language)
            } else updateResourcesLegacy(
                context,
                language
            )
        }

        private fun getPersistedData(context: Context, defaultLanguage: String): String? {
            val preferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString(SELECTED_LANGUAGE, defaultLanguage)
        }

        private fun persist(context: Context, language: String?) {
            val preferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString(SELECTED_LANGUAGE, language)
             // apply writes to disk in the background; the in-memory preferences already hold the
             // value for the next getPersistedData call.
             editor.apply()
        }

        @TargetApi(Build.VERSION_CODES.N)
        private fun updateResources(context: Context, language: String?): Context {
            val locale = Locale(language)
            Locale.setDefault(locale)
            val configuration = context.resources.configuration
            configuration.setLocale(locale)
            // Callers must use the returned Context for the new language to take effect.
            return context.createConfigurationContext(configuration)
        }

        private fun updateResourcesLegacy(context: Context, language: String?): Context {
            val locale = Locale(language)
            Locale.setDefault(locale)
            val resources = context.resources
            val configuration = resources.configuration
            // Pre-API-24 route: the given Context's resources are changed in place, so returning
            // that Context is enough.
            configuration.locale = locale
            resources.updateConfiguration(
                configuration,
                resources.displayMetrics
            )
            return context
        }
    }

}
