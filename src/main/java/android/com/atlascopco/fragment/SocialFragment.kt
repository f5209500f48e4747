/*
 * Lists a fixed set of social media links in a vertical RecyclerView and opens the one that is
 * tapped. The list is built once into the data field, so a new view for the same fragment instance
 * reuses it rather than adding duplicates. A tap shows the loading indicator, then launches the
 * entry's deeplink if its package is installed, or its web url otherwise. onResume dismisses the
 * indicator when the fragment resumes, which also covers the return from the opened app or
 * browser.
 */
package android.com.atlascopco.fragment

import android.com.atlascopco.R
import android.com.atlascopco.activity.FRAGMENTS
import android.com.atlascopco.adapter.RecycleAdapterBase
import android.com.atlascopco.adapter.SocialAdapter
import android.com.atlascopco.adapter.SocialAdapter.Social
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SocialFragment : BaseFragment() {
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var adapter: SocialAdapter
    private  val data : ArrayList<Social> = ArrayList()
    private lateinit var rootView: View

    companion object {
        fun newInstance(): SocialFragment {
            return SocialFragment()
        }

    }
    override fun getFragmentType(): FRAGMENTS {
        return FRAGMENTS.SOCIAL
    }
    override fun getTitle(): String {
        return resources.getString(R.string.social_media)
    }
    /**
     * Setting the same adapter again makes the RecyclerView drop and rebind its item views, so the
     * rows are redrawn with resources for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        recyclerView.adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false)
        initUI(rootView)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Runs on first display as well as on return, so it also clears any indicator left by the
        // screen that came before.
        mainActivity.dismissLoading()
    }
    protected fun initUI(v: View) {
        val layoutTop = v.findViewById<RelativeLayout>(R.id.layoutTop)
        // The layout's top section is hidden; only the list is shown here.
        layoutTop.visibility = View.GONE;
        // Filling only when the list is empty keeps it at five entries when the view is recreated
        // for the same fragment instance.
        if(data.size == 0){
            initData();
        }
        recyclerView = v.findViewById(R.id.category_grid)
        recyclerView.layoutManager = LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false)

        adapter = SocialAdapter(mainActivity, data,object : RecycleAdapterBase.RecycleOnClickListener{
            override fun onItemClick(index: Int) {

                mainActivity.showLoading()
                val social = data[index]
                // Open the deeplink when the app is installed, the web page otherwise
                try {
                    logFirebaseAnalyticsClickEvent(social.type.toString())
                    // getPackageInfo throws NameNotFoundException when the package is absent,
                    // which sends control to the catch and the web url. The click is logged before
                    // this check, so it is recorded in either case.
                    context!!.packageManager.getPackageInfo(social.packageName, 0)
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(social.deeplink)))
                } catch (e: PackageManager.NameNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(social.url)))
                }
            }
        })
        recyclerView.adapter = adapter
    }

    /**
     * Each entry carries a deeplink for its app, a url for the browser and the package name that
     * is checked before the deeplink is used. The displayed order comes from the adds at the end,
     * not from the order the entries are built here: youtube, linkedin, instagram, twitter, then
     * facebook.
     */
    private fun initData() {
        val facebook = Social(SocialAdapter.SocialType.Facebook)
        facebook.deeplink = "fb://page/FACEBOOK_PAGE_ID"
        facebook.url = "https://www.facebook.com/examplecorp/"
        facebook.packageName = "com.facebook.katana"

        val youTubeDeepLink = "https://www.youtube.com/c/ExampleCorpPower"
        val youTubePackage = "com.google.android.youtube"
        val url = "youtube://www.youtube.com/c/ExampleCorpPower"
        val youtube= Social(SocialAdapter.SocialType.Youtube)
        youtube.deeplink = youTubeDeepLink
        youtube.url = url
        youtube.packageName  = youTubePackage

        val linkedinDeepLink = "linkedin://company/LINKEDIN_COMPANY_ID"
        val linkedinPackage = "com.linkedin.android"
        val linkedinUrl = "https://www.linkedin.com/company/example-corp/"
        val linkedin = Social(SocialAdapter.SocialType.LinkedIn)
        linkedin.deeplink = linkedinDeepLink
        linkedin.url = linkedinUrl
        linkedin.packageName = linkedinPackage

        val instagram= Social(SocialAdapter.SocialType.Instagram)
        instagram.deeplink = "instagram://user?username=examplecorpgroup"
        instagram.url = "https://www.instagram.com/examplecorpgroup/"
        instagram.packageName = "com.instagram.android"

        val twitter= Social(SocialAdapter.SocialType.Twitter)
        twitter.deeplink = "twitter://user?screen_name=ExampleCorpGroup"
        twitter.url = "https://twitter.com/ExampleCorpGroup"
        twitter.packageName = "com.twitter.android"

        data.add(youtube)
        data.add(linkedin)
        data.add(instagram)
        data.add(twitter)
        data.add(facebook)
    }


}
