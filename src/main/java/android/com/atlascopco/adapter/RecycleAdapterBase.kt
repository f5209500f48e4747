/*
 * Forms the base for the app's list adapters and can put a single header view at position 0. It
 * shifts every later position down by one before a subclass binds it. Subclasses inflate and fill
 * the normal rows and supply getItemCount, which must add one when headerView is set. Clicks on a
 * row's root report the shifted data index, so with a header, position 3 binds and reports index
 * 2. In a grid layout the header spans the full row width.
 */
package android.com.atlascopco.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class RecycleAdapterBase<T> : RecyclerView.Adapter<BaseHolder> {
    protected var data:T?
    protected val mContext: Context
    protected val mLayoutInflater: LayoutInflater
    private var onClickListener: RecycleOnClickListener? = null


    companion object {
        private const val HEADER = 0
        private const val NORMAL = 1
    }
    /**
     * The header is never bound; the same View instance is wrapped each time a HEADER holder is
     * created.
     */
    var headerView: View? = null

    constructor(mContext: Context, data:T?){
        this.mContext = mContext
        this.data = data
        mLayoutInflater = LayoutInflater.from(mContext)
    }
    constructor(context: Context, data:T?, clickCallback: ((Int)->Unit)?) : this(context, data){
        setOnClickListener(clickCallback)
    }
    constructor(context: Context, data:T?, listener: RecycleOnClickListener) : this(context, data){
        setOnClickListener(listener)
    }


    /**
     * A listener is installed even when callback is null, so row clicks are still wired but do
     * nothing.
     */
    fun setOnClickListener(callback: ((Int) -> Unit)?) {
        onClickListener = object : RecycleOnClickListener{
            override fun onItemClick(index: Int) {
                callback?.invoke(index)
            }
        }
    }
    fun setOnClickListener(listener: RecycleOnClickListener?){
        onClickListener = listener
    }



    override fun getItemViewType(position: Int): Int {
        if (headerView == null) {
            return NORMAL
        }
        return if (position == 0) {
            HEADER
        } else NORMAL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {

        // This checks headerView as well as the type, so a subclass whose view types collide with
        // HEADER still gets its own holders when no header is set.
        return if (viewType == HEADER && headerView != null) {
            BaseHolder(headerView!!)
        } else {
            onCreateHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        var index = position
        if(headerView == null){
            onBind(holder,index)
        }else {
            // Position 0 is the header, so it returns before any binding or click wiring takes
            // place.
            if( index > 0)
                onBind(holder,--index)
            else
                return
        }

        onClickListener?.run {
            holder.root.setOnClickListener{
                // The index here is already decremented, so the click reports the same data index
                // that onBind received.
                onClickListener!!.onItemClick(index)
            }
        }
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The header takes every span, while each item takes one span.
                    return if (getItemViewType(position) == HEADER) manager.spanCount else 1
                }
            }
        }
    }


    protected abstract fun onCreateHolder(parent: ViewGroup, viewType: Int): BaseHolder
    protected abstract fun onBind(holder: BaseHolder, index: Int)

    interface RecycleOnClickListener {
        fun onItemClick(index: Int)
    }

}
