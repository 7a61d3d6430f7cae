/*
 * Binds a list of VoicePojo items to RecyclerView rows showing an image, a title and a formatted
 * count, and reports row clicks by index to one optional listener. Each holder looks up its three
 * views once. onBindViewHolder fills them from data, and updateData swaps the list and triggers a
 * full rebind.
 */
package com.torlavo.kouzidai.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.torlavo.kouzidai.GlideApp
import com.torlavo.kouzidai.R
import com.torlavo.kouzidai.pojo.VoicePojo

class VoicePackageRVAdapter(var context: Context,var data : List<VoicePojo>) : RecyclerView.Adapter<VoicePackageRVAdapter.VoicePackageViewHolder>(){
    private var onItemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int= data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoicePackageViewHolder {
        val itemView=LayoutInflater.from(parent.context).inflate(R.layout.item_voice_package_rv,parent,false)
        return VoicePackageViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: VoicePackageViewHolder, position: Int) {
        GlideApp.with(context).load(data[position].imgUrl).into(holder.ivImg)
        // Fills the count_text format string with the item's num.
        holder.tvCount.text=String.format(context.resources.getString(R.string.count_text),data[position].num)
        holder.tvName.text = data[position].title
        holder.itemView.setOnClickListener {
            // Reports the position captured at bind time; if no listener has been set, the click
            // is ignored.
            onItemClickListener?.onItemClick(position)
        }
    }

    fun updateData(data: List<VoicePojo>){
        this.data = data
        // Rebinds every row, so the captured click positions match the new list.
        notifyDataSetChanged()
    }
    class VoicePackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        internal val tvName : TextView =itemView.findViewById(R.id.tv_title)
        internal val ivImg: ImageView = itemView.findViewById(R.id.iv_img)
        internal val tvCount : TextView =itemView.findViewById(R.id.tv_count)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
    interface OnItemClickListener {
        fun onItemClick(postion: Int)
    }
}
