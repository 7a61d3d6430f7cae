/*
 * Shows collection folders as single-line rows, each with the folder's title, and reports the
 * position of a tapped row to a listener the caller sets. Every bind reads the list given to the
 * constructor or to updateData. updateData swaps in a new list and redraws every row, and a null
 * list shows as empty.
 */
package com.torlavo.kouzidai.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.torlavo.kouzidai.R
import com.torlavo.kouzidai.pojo.CollectionFolderPojo

class FloatDetailFavoritesAdapter(data: ArrayList<CollectionFolderPojo>?) : RecyclerView.Adapter<FloatDetailFavoritesAdapter.DirViewHolder>() {
    private var mDirData: List<CollectionFolderPojo>? = data

    private var floatDetailOnClickListener: FloatDetailOnClickListener? = null
    private var Type = 0

    fun updateData(data: List<CollectionFolderPojo>) {
        this.mDirData = data
        notifyDataSetChanged()
    }

    fun setFloatDetailOnClickListener(listener: FloatDetailOnClickListener) {
        this.floatDetailOnClickListener = listener
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_float_detail_rv, parent, false)
        return DirViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DirViewHolder, position: Int) {
        // The !! depends on getItemCount: while the list is null it reports 0 rows, so no row is
        // bound.
        holder.mTv.text = mDirData!![position].title
        // The listener is checked at tap time, so a listener set after binding still gets clicks.
        // The position sent is the one this row had when it was bound.
        holder.itemView.setOnClickListener {
            if (floatDetailOnClickListener != null) {
                floatDetailOnClickListener!!.onClick(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (mDirData != null) mDirData!!.size else 0
    }

    class DirViewHolder(itemView: View, internal var mTv: TextView = itemView.findViewById(R.id.tv_item)) : RecyclerView.ViewHolder(itemView)

    class VoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var mTv: TextView

        init {
            mTv = itemView.findViewById(R.id.tv_item)
        }
    }


    private var mVoiceData: List<String>? = null
    //        点击回调
    interface FloatDetailOnClickListener {
        fun onClick(position: Int)
    }

}
