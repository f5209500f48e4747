/*
 * Shows the history list of a QrHistoryManager as numbered rows, each with a model, a serial
 * number and a close icon. Row positions come from RecycleAdapterBase with any header already
 * subtracted. As a result, the indices that reach onBind and the delete callback point straight
 * into the histories list.
 */
package android.com.atlascopco.adapter

import android.com.atlascopco.R
import android.com.atlascopco.Util.QrHistoryManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class QrHistoryAdapter(context: Context, data: QrHistoryManager?,  clickCallback: ((Int)->Unit)?,  var delete:((index:Int)->Unit)? ) : RecycleAdapterBase<QrHistoryManager>(context, data, clickCallback ) {

    /**
     * The count is 0 when data is null, and it includes one extra row when a header is set; for
     * example, 3 histories plus a header give 4.
     */
    override fun getItemCount(): Int {
        return data?.run{
            val count = histories.size
            if(headerView == null)
                count
            else
                count + 1
        }?:0
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        val view = mLayoutInflater.inflate(R.layout.recycleview_item_qr_history, parent, false)
        return QrHistoryHolder(view)
    }

    override fun onBind(holder: BaseHolder, index: Int) {
        data?.run {
            holder as QrHistoryHolder
            val item = histories[index]
            // The index is 0-based, so the first history is shown as "1.".
            holder.tIndex.text = "${index + 1}."
            holder.tModel.text = item.getDisplayModel()
            holder.tSn.text = item.getDisplaySn()
            holder.iClose.setOnClickListener {
                // The index is captured at bind time and is passed to delete as a position in
                // histories.
                delete?.invoke(index)
            }
        }
    }

    class QrHistoryHolder(view: View ) : BaseHolder(view) {
        var tModel:TextView = view.findViewById(R.id.tModel)
        var tIndex:TextView = view.findViewById(R.id.tIndex)
        var tSn:TextView = view.findViewById(R.id.tSn)
        var iClose:ImageView = view.findViewById(R.id.iClose)
    }
}
