/*
 * Shows HTML that is passed in through fragment arguments inside a WebView. newInstance stores the
 * string under the "html" key, and initUI reads that same key when the view is created, so both
 * places must keep the key in sync. Because the HTML travels in arguments, the fragment can be
 * recreated with it.
 */
package android.com.atlascopco.fragment

import android.com.atlascopco.R
import android.com.atlascopco.Util.initWithHtml
import android.com.atlascopco.activity.FRAGMENTS
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class AboutTermsFragment : BaseFragment() {

    /* ui refs */
    lateinit var wvContent: WebView

    override fun getFragmentType() = FRAGMENTS.OTHER
    override fun getTitle() = resources.getString(R.string.About)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val v:View = inflater.inflate(R.layout.fragment_about_terms, container, false)

        initUI(v)

        return v
    }

    protected fun initUI(v: View) {

        wvContent = v.findViewById(R.id.about_terms_wv_content)

        val bundle: Bundle? = arguments

        // If there are no arguments or no "html" entry, the WebView is left without content
        // instead of failing.
        bundle?.let {
            val html = bundle.getString("html")
            html?.let {
                wvContent.initWithHtml(html, mainActivity)
            }
        }

    }

    companion object {

        fun newInstance(html: String): AboutTermsFragment {
            val fragment = AboutTermsFragment()
            val b = Bundle().apply {
                putString("html", html)
            }
            fragment.arguments = b
            return fragment
        }
    }

}
