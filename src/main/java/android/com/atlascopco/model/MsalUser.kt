/*
 * Holds a user profile whose id, name and email come from JSON keys id, displayName and mail, with
 * the other fields set later. update copies every field from another profile, logout blanks them
 * all, and an empty id means not logged in.
 */
package android.com.atlascopco.model

import com.google.firebase.database.Exclude
import org.json.JSONObject

class MsalUser (json : JSONObject = JSONObject())
{
    /**
     * The Exclude annotation on the getter keeps the id out of what Firebase Realtime Database
     * writes for this object.
     */
    @get:Exclude var msalId = json.optString("id","")
    var username = json.optString("displayName","")
    var address = ""
    var company = ""
    var country = ""
    var email = json.optString("mail","")
    var phone = ""

    val isLogin get() = !msalId.equals("")

    fun update(other: MsalUser)
    {
        msalId = other.msalId
        username = other.username
        address = other.address
        company = other.company
        country = other.country
        email = other.email
        phone = other.phone
    }
    fun logout()
    {
        msalId = ""
        username = ""
        address = ""
        company = ""
        country = ""
        email = ""
        phone = ""
    }

    /**
     * Equality ignores msalId, so two profiles with different ids but matching other fields
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MsalUser

        if(!username.equals(other.username)) return false
        if(!address.equals(other.address)) return false
        if(!company.equals(other.company)) return false
        if(!country.equals(other.country)) return false
        if(!email.equals(other.email)) return false
        if(!phone.equals(other.phone)) return false
        return true
    }
    /**
     * Validity needs both a non-empty id and a non-empty email, while isLogin checks only the id.
     */
    fun isValid() = !msalId.isNullOrEmpty() && !email.isEmpty()
}
