/*
 * Reads three text settings from a JSON object; any missing key leaves its field as an empty
 * string.
 */
package android.com.atlascopco.model

import org.json.JSONObject

class AppConfig (json : JSONObject = JSONObject())
{
    var lightPower : String = json.optString("lightThePower-Android","")
    var termOfUse : String = json.optString("term_of_use","")
    var message : String = json.optString("message","")
}
