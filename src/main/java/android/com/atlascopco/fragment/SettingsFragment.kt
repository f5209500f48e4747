/*
 * Shows two linked spinners for choosing a region and then a language, both kept in the shared
 * atlasApp settings. initUI binds the views and fills the country spinner from atlasApp.mRegions,
 * preselecting the saved region. Choosing a country stores it as selectedRegion and rebuilds the
 * language spinner from that region's languages. Choosing a language saves the settings and, when
 * its code differs from the language stored before that rebuild, asks mainActivity to switch
 * locale. onDestroyView detaches the adapters and listeners from both spinners.
 */
package android.com.atlascopco.fragment

import android.com.atlascopco.R
import android.com.atlascopco.activity.FRAGMENTS
import android.com.atlascopco.model.Regions
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

class SettingsFragment : BaseFragment() {

    private val TAG = "SettingsFragment"
    private var spCountry: Spinner ?= null
    private var spLanguages: Spinner ?= null
    private var adapter: ArrayAdapter<Regions> ?= null
    private var adapterLanguages : ArrayAdapter<Regions.LanguageCode> ?= null
    private var availableLanguages: MutableList<Regions.LanguageCode> = mutableListOf()

    override fun getFragmentType(): FRAGMENTS {
        return FRAGMENTS.SETTINGS
    }

    override fun getTitle(): String {
        return getString(R.string.Settings)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        initUI(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the listeners removes the anonymous objects that capture this fragment, so no
        // later selection callback can reach atlasApp or mainActivity through them.
        spCountry?.adapter = null
        spCountry?.onItemSelectedListener = null
        spLanguages?.adapter = null
        spLanguages?.onItemSelectedListener = null
    }

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    protected fun initUI(v: View) {
        spLanguages = v.findViewById(R.id.settings_sp_language)
        spCountry = v.findViewById(R.id.settings_sp_country)
        initCountrySpinner()
    }

    private fun initCountrySpinner() {
        // With no regions loaded, neither spinner gets an adapter and the language spinner stays
        // empty, since initLanguageSpinner is reached only through the country listener.
        if (atlasApp.mRegions==null)
            return
        adapter = ArrayAdapter(mainActivity,R.layout.settings_spinner_item,atlasApp.mRegions)
        adapter!!.setDropDownViewResource(R.layout.settings_spinner_item_dropdown)
        spCountry!!.adapter = adapter

        // The selection is set before the listener exists, so this call on its own does not run
        // initLanguageSpinner; the language list is built only when the listener reports a
        // selection.
        selectUserCountry()
        spCountry!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, p3: Long) {
                // Indexing mRegions by position is valid because the adapter was built on this
                // same list, so adapter positions and list indexes match one to one.
                val regions = atlasApp.mRegions[position]
                Log.d(TAG,"onItemSelectedListener: $position ${regions.toString()}")
                initLanguageSpinner(regions)

                logFirebaseAnalyticsClickEvent(regions.toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

    }

    /**
     * Writes the chosen region into user settings on every country selection, then rebuilds the
     * language adapter. The previous language is captured once here, and the listener below
     * compares each later pick against this value, not against anything saved since.
     */
    private fun initLanguageSpinner(thisRegions: Regions) {
        atlasApp.mUserSettings.selectedRegion = thisRegions
        val oldLanguage = atlasApp.mUserSettings.userSelectedLanguage
        availableLanguages.clear()
        availableLanguages.addAll(thisRegions.language!!)
        // Matching ignores case: with languages [en, fr] and a stored FR, fr is found at index 1;
        // with no match the first entry, index 0, is preselected.
        val userLanguage = availableLanguages.firstOrNull { language -> language.code.equals(oldLanguage,true) }
        val index = if (userLanguage!=null) availableLanguages.indexOf(userLanguage) else 0
        adapterLanguages = ArrayAdapter(mainActivity,R.layout.settings_spinner_item,availableLanguages)
        adapterLanguages!!.setDropDownViewResource(R.layout.settings_spinner_item_dropdown)
        spLanguages!!.adapter = adapterLanguages
        spLanguages!!.setSelection(index)

        spLanguages!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var hasChanged = false
                val selectedLanguage = availableLanguages[position]

                logFirebaseAnalyticsClickEvent(selectedLanguage.code.toString())

                if (!selectedLanguage.code.equals(oldLanguage,true)) {
                    hasChanged = true
                    atlasApp.mUserSettings.userSelectedLanguage = selectedLanguage.code!!
                }
                // Settings are saved on every language selection, including the one the spinner
                // reports after its preselection. The locale is updated only when the code really
                // changed, and only after saveUserSettings has run.
                atlasApp.saveUserSettings()
                if(hasChanged)
                    mainActivity.updateLocale(atlasApp.mUserSettings.userSelectedLanguage!!)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

    }

    /**
     * Leaves the spinner at its default position when no region was saved or none in mRegions
     * matches it by isEquals; otherwise it selects the matching index, so a saved region equal to
     * the third entry selects position 2.
     */
    private fun selectUserCountry() {
        val savedCountry = atlasApp.mUserSettings.selectedRegion
        savedCountry?.let {
            val userCountry = atlasApp.mRegions.firstOrNull {country-> country.isEquals(savedCountry)  }
            userCountry?.also {
                val index = atlasApp.mRegions.indexOf(userCountry)
                Log.d(TAG, "selectUserCountry: $index ${userCountry.toString()}")
                spCountry!!.setSelection(index)
            }
        }


    }
}
