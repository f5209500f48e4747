/*
 * Gives RecycleAdapterBase a view holder whose whole row view is exposed as root.
 */
package android.com.atlascopco.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    var root: View = itemView
}
