/*
 * Shows either a remote page or an HTML string in a WebView, chosen by the type stored in the
 * fragment's arguments. newInstance writes the content, type, title and fragment type into the
 * arguments bundle. onCreateView reads them all back, so a recreated fragment shows the same
 * content and title. back moves the page one step back in its history and reports whether it did.
 */
package android.com.atlascopco.fragment

import android.com.atlascopco.R
import android.com.atlascopco.Util.initWithHtml
import android.com.atlascopco.Util.initWithURL
import android.com.atlascopco.activity.FRAGMENTS
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class WebFragment : BaseFragment() {
    /**
     * These fields are set by newInstance, which also puts them in the arguments bundle, and are
     * read back from it when the view is made again. An instance built any other way keeps these
     * defaults.
     */
    private var title: String = ""
    private var fragmentType: FRAGMENTS = FRAGMENTS.OTHER

    override fun getFragmentType(): FRAGMENTS {
        return fragmentType
    }
    override fun getTitle(): String {
        return title
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = atlasApp.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    fun getUrl(): String? {
        // Arguments must be set, as newInstance does; an instance without them fails here.
        return arguments!!.getString("data")
    }
    internal lateinit var webview: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        mainActivity.showLoading()
        webview = view.findViewById(R.id.webview_base)
        // A missing type defaults to URL. A type other than URL or HTML, or missing data, loads
        // nothing into the WebView.
        val type = arguments!!.getInt("type", URL)
        title = arguments!!.getString("title", title)
        // valueOf throws for a name that is not a FRAGMENTS constant; newInstance stores only the
        // name of a real constant, and without the key the current default name is used.
        fragmentType = FRAGMENTS.valueOf(arguments!!.getString("fragmentType", fragmentType.name))
        val data = getUrl()
        data?.let {
            when (type) {
                URL -> {
                        webview.initWithURL(it, mainActivity)
                }
                HTML -> {
                    webview.initWithHtml(it, mainActivity)
                    // Only the HTML path dismisses the loading indicator here; the URL path does
                    // not dismiss it in this method.
                    mainActivity.dismissLoading()
                }
            }

        }
        return view
    }

    /**
     * Returns true when the WebView had history and went one page back, and false when there was
     * nothing to go back to. webview is set in onCreateView, so this must not be called before the
     * view exists.
     */
    fun back(): Boolean {
        if (webview.canGoBack()){
            webview.goBack()
            return true
        }
        return false
    }

    companion object {
        /**
         * Type codes stored under the "type" key; they choose how onCreateView loads the data
         * string.
         */
        val URL = 1
        val HTML = 2
        fun newInstance(title:String,fragmentType: FRAGMENTS,data: String,type: Int): WebFragment {
            val fragment: WebFragment = WebFragment()
            val args = Bundle()
            args.putString("data", data)
            args.putInt("type", type)
            args.putString("title", title)
            args.putString("fragmentType", fragmentType.name)
            // The fields are also set directly, so getTitle and getFragmentType give the right
            // values even before onCreateView reads the arguments.
            fragment.fragmentType = fragmentType
            fragment.title = title
            fragment.arguments = args
            Log.v("WebFragmentBase", data);
            return fragment
        }
    }
}
