/*
 * Holds scanned QR URLs as History entries, each parsing its serial number and model from the
 * URL's query string when created. checkSnModel parses again only for entries whose sn or model is
 * null or empty.
 */
package android.com.atlascopco.Util

import android.net.Uri
import java.util.Date

class QrHistoryManager {

    var histories = arrayListOf<History>()
    fun checkSnModel(){
        histories.forEach {
            if (it.sn.isNullOrEmpty() || it.model.isNullOrEmpty()){
                it.initSnModel()
            }
        }
    }

    class History(var url: String){

        var model: String? = null
        var sn: String? = null
        var date = Date().time

        init {
            initSnModel()
        }

        fun getDisplayString():String{
            // Gives an empty string only when both values are empty; since model defaults to "-",
            // that takes a URL such as "?sn=&model=".
            if (sn!!.equals("", true) && model!!.equals("", true)) return ""
            return "SN: $sn, Model: $model"
        }

        fun getDisplaySn():String{
            return "Serial Number: $sn"
        }

        fun getDisplayModel():String{
            return "Model: $model"
        }

        fun initSnModel(){
            sn = ""
            model = "-"
            url = url.toLowerCase()
            var uri = Uri.parse(url)
            uri.queryParameterNames.forEach {
                if (it.equals("sn",true)){
                    sn = uri?.getQueryParameter(it)
                }
                if (it.equals("model",true)){
                    model = uri?.getQueryParameter(it)
                }
            }
        }
        fun getDate_2():String{
            return ""
        }
    }
}
