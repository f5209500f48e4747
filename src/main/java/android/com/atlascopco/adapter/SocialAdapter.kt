package android.com.atlascopco.adapter

import android.com.atlascopco.R
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * Lists social-network entries, with the type's name as the title and a matching icon drawable.
 * Click handling uses the RecycleOnClickListener constructor, so a click reports the entry's index
 * in the list. Each Social object also carries url, deeplink and packageName values, which this
 * adapter does not read.
 */
class SocialAdapter : RecycleAdapterBase<List<SocialAdapter.Social>> {

    constructor(context: Context, data:List<Social>, listener: RecycleOnClickListener): super(context, data, listener)

    /**
     * Adds one row for the header when headerView is set, in line with the index shift in the base
     * class.
     */
    override fun getItemCount(): Int {
        return data?.run{
            val count = size
            if(headerView == null)
                count
            else
                count + 1
        }?:0
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        var view = mLayoutInflater.inflate(R.layout.recycleview_item_social, parent, false)
        return SocialHolder(view)
    }

    override fun onBind(holder: BaseHolder, index: Int) {
        val item = data!![index]
        holder as SocialHolder
        // The title is the enum constant's name, for example "LinkedIn".
        holder.tTitle.text = item.type.toString()
        // The branches cover all five SocialType values, so every entry gets an icon.
        when(item.type){
            SocialType.Facebook -> holder.iIcon.setImageResource(R.drawable.ic_facebook)
            SocialType.Instagram -> holder.iIcon.setImageResource(R.drawable.ic_instagram)
            SocialType.Youtube -> holder.iIcon.setImageResource(R.drawable.ic_youtube)
            SocialType.LinkedIn -> holder.iIcon.setImageResource(R.drawable.ic_linkedin)
            SocialType.Twitter -> holder.iIcon.setImageResource(R.drawable.ic_twitter)
        }
    }

    enum class SocialType {
        Facebook , Youtube, LinkedIn, Instagram, Twitter
    }
    class Social(var type: SocialType) {
        var url: String? = null
        var deeplink: String? = null
        var packageName: String? = null
    }

    inner class SocialHolder(view: View ) : BaseHolder(view) {
        var tTitle:TextView = view.findViewById(R.id.tTitle)
        var iIcon: ImageView = view.findViewById(R.id.iIcon)
    }
}
