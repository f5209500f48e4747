/*
 * Fetches the region list from the web API once and caches it on the AtlasApp object; later calls
 * answer from that cache with no network request. Results and errors reach the caller through
 * ApiListener.
 */
package android.com.atlascopco.Util

import android.com.atlascopco.AtlasApp
import android.com.atlascopco.Config
import android.com.atlascopco.model.Regions
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley

class ApiHelper : Config{

    companion object{

        /**
         * First attempt times out after 5000 ms and the single retry after 10000 ms (5000 + 5000 ×
         * 1), so about 15 s pass before onError.
         */
        var defaultPolicy = DefaultRetryPolicy(
            5000,
            1,
            1f
        )

        fun getCountries(app : AtlasApp, callback: ApiListener<MutableList<Regions>>){
            // Only an empty cache triggers a fetch, so a filled list is not refreshed by this
            // method.
            if(app.mRegions.size == 0) {
                // Every fetch builds its own request queue, stopped once the answer is in.
                val queue = Volley.newRequestQueue(app)
                // Request the region list as a JSON array.
                val jsonObjectRequest = object : JsonArrayRequest(
                    Request.Method.GET, "https://api.example/regionsWithLanguage", null,
                    Response.Listener { object1 ->
                        queue.stop()
                        // Store the regions and hand them to the caller.
                        app.updateRegions(object1)
                        callback.onSuccess(app.mRegions)
                    },
                    Response.ErrorListener { e ->
                        queue.stop()
                        Log.d("", "Error: " + e.toString())
                        callback.onError(e.toString())

                    }) {

                }

                jsonObjectRequest.setRetryPolicy(defaultPolicy)
                queue.add(jsonObjectRequest)
            }else{
                // Answered at once on the caller's thread, unlike the network path, whose
                // callbacks run when Volley delivers the response.
                callback.onSuccess(app.mRegions)
            }

        }
    }

    /**
     * For each getCountries call exactly one of these two methods is called.
     */
    interface ApiListener<T> {
        fun onSuccess(result: T)
        fun onError(msg : String)
    }


}
