/*
 * Shows the about screen. onCreateView inflates the instructions layout, and initUI looks up its
 * ViewPager and sets its page limit. initUI runs again on configuration changes whenever a view
 * exists.
 */
package android.com.atlascopco.fragment

import android.com.atlascopco.R
import android.com.atlascopco.activity.FRAGMENTS
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

class InstructionsFragment : BaseFragment() {
    /**
     * Reading this before initUI has run throws, since it is lateinit.
     */
    lateinit var instructions: ViewPager
    override fun getFragmentType(): FRAGMENTS {
        return FRAGMENTS.INSTRUCTIONS
    }

    override fun getTitle(): String {
        return resources.getString(R.string.About)
    }


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_instructions, container, false)

        initUI(v)

        return v
    }

    /**
     * Re-finds the pager in the current view, so the field and its page limit stay set after a
     * configuration change. If there is no view yet, nothing happens.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val v  = view
        if (v != null) {
            initUI(v)
        }
    }

    protected fun initUI(v: View) {
        instructions = v.findViewById(R.id.pagedata_vp_imagecontent)
        // Keeps up to five pages on each side of the current one alive, so swiping among nearby
        // pages does not recreate them.
        instructions.offscreenPageLimit = 5


    }

    companion object {
        fun newInstance(): InstructionsFragment {
            return InstructionsFragment()
        }
    }
}
