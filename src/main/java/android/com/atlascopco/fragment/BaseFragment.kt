/*
 * Base class for screens hosted by MainActivity. Each resume tells the activity which fragment is
 * now showing, and subclasses supply the type and title that the activity reads. The Firebase
 * helpers reach analytics through the application object.
 */
package android.com.atlascopco.fragment

import android.com.atlascopco.AtlasApp
import android.com.atlascopco.activity.FRAGMENTS
import android.com.atlascopco.activity.MainActivity
import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    /**
     * A single Bundle is reused for every click event, and each call overwrites the same key
     * before logging.
     */
    private val bundle = Bundle()

    override fun onResume() {
        super.onResume()
        mainActivity.notifyFragmentChange(this)
    }

    /**
     * The cast assumes the host is MainActivity, so it throws before attach or when the fragment
     * is hosted by any other activity.
     */
    val mainActivity: MainActivity
        get() = activity as MainActivity
    val atlasApp get() = activity?.application as AtlasApp

    abstract fun getFragmentType():FRAGMENTS
    abstract fun getTitle():String

    fun logFirebaseAnalyticsScreenView( value: String) {
        atlasApp.mFirebaseAnalytics.setCurrentScreen(mainActivity, value, null)
    }

    fun logFirebaseAnalyticsClickEvent( value: String) {
        bundle.putString("click_event_id", value)
        atlasApp.mFirebaseAnalytics.logEvent("click_event",bundle)
    }

}
