/*
 * Shows the list of scanned QR code entries held by the app-wide history manager, and lets the
 * user open or delete each one. onCreateView inflates the shared recycler layout, picks up the
 * manager and calls initUI. initUI builds a fresh adapter with two index-based callbacks. The
 * first callback opens the entry's URL in WebviewActivity. The second asks for confirmation, then
 * removes the entry, calls atlasApp.updateQrHistory and refreshes the adapter.
 */
package android.com.atlascopco.fragment

import android.com.atlascopco.R
import android.com.atlascopco.Util.QrHistoryManager
import android.com.atlascopco.activity.FRAGMENTS
import android.com.atlascopco.activity.WebviewActivity
import android.com.atlascopco.adapter.QrHistoryAdapter
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class QrHistoryFragment : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: QrHistoryAdapter
    /**
     * Assigned in onCreateView before the first initUI call; as a lateinit, reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var qrHistoryManager: QrHistoryManager

    override fun getFragmentType(): FRAGMENTS {
        return FRAGMENTS.QR_HISTORY
    }

    override fun getTitle(): String {
        return resources.getString(R.string.Products)
    }

    companion object {
        fun newInstance(): QrHistoryFragment {
            return QrHistoryFragment()
        }
    }

    /**
     * Needs onCreateView to have run first, since rootView is lateinit and initUI also reads
     * qrHistoryManager.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The list is built again, with its manager and callbacks, for the new configuration.
        initUI(rootView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false)
        rootView.findViewById<ImageView>(R.id.iTop).setImageResource(R.drawable.service_top)
        rootView.findViewById<TextView>(R.id.tTop).text = getString(R.string.home_scanned)
        rootView.findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE

        // Taken from atlasApp rather than created here, so each initUI call and both adapter
        // callbacks work on the same instance.
        qrHistoryManager = atlasApp.qrHistoryManager

        initUI(rootView)

        return rootView
    }

    /// UI
    protected fun initUI(v: View?) {

        // An empty history only shows a toast; the list and adapter are still set up, just with no
        // rows.
        if (qrHistoryManager.histories.size == 0) {
            Toast.makeText(mainActivity, "History Unavailable", Toast.LENGTH_SHORT).show()
        }

        // The caller must pass a non-null view, otherwise the !! throws.
        recyclerView = v!!.findViewById(R.id.category_grid)

        recyclerView.layoutManager = LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false)

        adapter =
                QrHistoryAdapter(mainActivity,
                        qrHistoryManager,
                        { index ->
                            val intent = Intent(context, WebviewActivity::class.java)
                            // The index from the adapter selects the entry whose url is opened.
                            intent.putExtra(WebviewActivity.EXT_URL, qrHistoryManager.histories[index].url)
                            intent.putExtra(WebviewActivity.EXT_TITLE, "QR code")
                            startActivity(intent)
                        },
                        { index ->
                            val builder = AlertDialog.Builder(mainActivity)
                            builder.setTitle("Remove")
                            builder.setMessage("Remove this history?")

                            // The entry is removed from the list before the adapter is notified,
                            // so the adapter already sees the shorter list when it refreshes.
                            builder.setPositiveButton("YES") {
                                dialog, which ->
                                qrHistoryManager.histories.removeAt(index)
                                // Called with no argument, after the in-memory removal.
                                atlasApp.updateQrHistory()
                                adapter.notifyItemRemoved(index)
                                adapter.notifyDataSetChanged()
                            }

                            // No work on Cancel; the AlertDialog closes itself when a button is
                            // pressed, leaving the list untouched.
                            builder.setNeutralButton("Cancel") {
                                dialog, which ->
                            }

                            val dialog = builder.create()
                            dialog.show()
                        })

        recyclerView.adapter = adapter

    }

}
