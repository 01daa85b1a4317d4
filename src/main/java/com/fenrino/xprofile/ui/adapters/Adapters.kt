/*
 * Provides one generic RecyclerView adapter and three subclasses, each of which fixes a row layout
 * and a binder for one model type: dashboard tiles, engaged users and popular posts. A row is
 * inflated once per view holder. On each bind, the binder fills the row and a fresh click listener
 * is set that passes that row's item to the caller.
 */
package com.fenrino.xprofile.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrino.xprofile.R
import com.fenrino.xprofile.models.FollowerDataItemModel
import com.fenrino.xprofile.utils.loadImage
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.UserMediaModel

/** A list whose rows are inflated from [layout], filled by [bind], and report a tap to [onClick]. */
open class ItemAdapter<T>(
    private val items: List<T>,
    private val layout: Int,
    private val bind: (View, T) -> Unit,
    private val onClick: (T?) -> Unit,
) : RecyclerView.Adapter<ItemAdapter.Holder>() {
    /**
     * Holds nothing but the row view, so binders look up child views by id on every bind.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))

    override fun getItemCount() = items.size

    /**
     * The click listener is set again on every bind because a recycled row view may last have
     * shown a different item. Capturing item here ties the tap to the row's current position.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        bind(holder.itemView, item)
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

class DashboardRecyclerViewAdapter(items: List<FollowerDataItemModel>, onClick: (FollowerDataItemModel?) -> Unit) :
    ItemAdapter<FollowerDataItemModel>(items, R.layout.item_dashboard, { view, item ->
        view.findViewById<ImageView>(R.id.img_icon).setImageResource(item.icon)
        /**
         * count is an Int, so it is turned into text first; setText with a bare Int would be taken
         * as a string resource id.
         */
        view.findViewById<TextView>(R.id.txt_count).text = item.count.toString()
        view.findViewById<TextView>(R.id.txt_title).text = item.title
    }, onClick)

class EngagedUsersAdapter(items: List<EngagedUserWithMetadataModel>, onClick: (EngagedUserWithMetadataModel?) -> Unit) :
    ItemAdapter<EngagedUserWithMetadataModel>(items, R.layout.item_user, { view, item ->
        view.findViewById<ImageView>(R.id.img_user).loadImage(item.userMetadataModel?.profile_pic_url)
        // Null metadata leaves the username text null, which shows as empty, and the null url goes
        // to loadImage, which keeps the view's current image.
        view.findViewById<TextView>(R.id.txt_username).text = item.userMetadataModel?.username
    }, onClick)

class PopularPostsAdapter(items: List<UserMediaModel>, onClick: (UserMediaModel?) -> Unit) :
    ItemAdapter<UserMediaModel>(items, R.layout.item_post, { view, item ->
        view.findViewById<ImageView>(R.id.img_post).loadImage(item.display_url)
        view.findViewById<TextView>(R.id.txt_likes).text = item.like_count.toString()
    }, onClick)
