/*
 * Wraps one private SharedPreferences file holding a user id, a first-launch flag, a regions list
 * and any Gson-serialized objects stored under caller-chosen keys. Regions and cache entries are
 * kept as JSON strings and parsed back with Gson on load, returning null when the key was never
 * written. clearAll empties the whole file, cache entries included.
 */
package android.com.atlascopco.Util

import android.com.atlascopco.model.Regions
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray

class Prefs(context: Context) {

    val TAG = "Prefs"

    val PREFS_FILENAME = "config"
    /**
     * The "config" file is readable only by this app.
     */
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    val NOT_FIRST_LAUNCH = "first"
    val ADAL_USER_ID = "adal_id"

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    fun getUserId() = prefs.getString(ADAL_USER_ID,null)

    fun saveUserId(id: String){
        // commit writes synchronously, unlike the apply used for the launch flag, so the id is on
        // disk when this returns.
        prefs.edit().putString(ADAL_USER_ID,id).commit()
    }

    fun isNotFirstTLaunch(): Boolean {
        return prefs.getBoolean(NOT_FIRST_LAUNCH,false)
    }

    fun setIsNotFirstTLaunch(){
        prefs.edit().putBoolean(NOT_FIRST_LAUNCH,true).apply()
    }

    fun saveRegions(jsonArray: JSONArray){
        prefs.edit().putString("regions",jsonArray.toString()).commit()
    }

    fun loadRegions():List<Regions>?{
        val json = prefs.getString("regions",null)
        // TypeToken keeps the Regions element type, which a plain Class object would lose to
        // erasure.
        val listType = object : TypeToken<List<Regions>>() {}.type
        if (json != null)
            return Gson().fromJson<List<Regions>>(json,listType)
        return null
    }

    fun <T> saveCache(objectToSave: T,name: String){
        val jsonText = Gson().toJson(objectToSave)
        prefs.edit().putString(name,jsonText).commit()
    }

    /**
     * name must match the key given to saveCache, and it shares the file with the fixed keys
     * above.
     */
    fun <T> loadCache(clazz: Class<T>,name: String): T? {
        val json = prefs.getString(name,null)
        if (json == null){
            Log.v(TAG, clazz.name+" not loaded")
            return null
        } else {
            Log.v(TAG, clazz.name+" loaded")
            return Gson().fromJson(json,clazz)
        }
    }
}
