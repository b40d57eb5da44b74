/*
 * Binds a list of FileModel entries to a RecyclerView in one of three layouts, chosen once by the
 * constructor's type: 1 gives video thumbnails, 3 gives full-width pages, and any other value
 * gives image thumbnails. onCreateViewHolder and onBindViewHolder branch on the same type, so the
 * holder cast in binding matches the holder created for it. Tapping a video or image thumbnail
 * opens DetailActivity with the file path, the whole list, the tapped position and a numeric type
 * (1 for video, 0 for image). Page items get no click handler.
 */
package com.daltalia.statussaver.adapter

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daltalia.statussaver.DetailActivity
import com.daltalia.statussaver.R
import com.daltalia.statussaver.models.FileModel
import java.util.ArrayList

/**
 * type is read on every create and bind, not per item, so all rows share one layout. Changing it
 * after holders exist would make the casts in onBindViewHolder fail on those holders.
 */
class RecyclerViewAdapter(
        var context: Context,
        var list: ArrayList<FileModel>,
        var type: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is ignored, and the layout depends only on type. For example, type 2 falls to the
     * else branch and inflates image_view_list_item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (type) {
            1 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.video_view_list_item, parent, false)
                return VideoViewHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.image_view, parent, false)
                return PageViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.image_view_list_item, parent, false)
                return ImageViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (type) {
            1 -> {
                val holder = viewHolder as VideoViewHolder
                // Glide decodes a still bitmap taken 1000 microseconds into the video as the
                // thumbnail, and shows ic_menu_gallery until it loads.
                val options = RequestOptions().frame(1000L).placeholder(R.drawable.ic_menu_gallery)
                Glide.with(context)
                        .asBitmap()
                        .load(list[position].filePath)
                        .apply(options)
                        .into(holder.videoView)
                // The listener captures the position of this bind. The keys video and videoList,
                // with type 1, mark the list for DetailActivity as videos.
                holder.view.setOnClickListener(View.OnClickListener {
                    val intent = Intent(context, DetailActivity::class.java)
                    intent.putExtra("video", list[position].filePath)
                    intent.putExtra("videoList", list)
                    intent.putExtra("position", position)
                    intent.putExtra("type", 1)
                    context.startActivity(intent)
                })
            }
            // Page items show the image across the view and have no click handler;
            // DetailImageFragment uses this layout for its swipeable pager.
            3 -> {
                val holder = viewHolder as PageViewHolder
                holder.imageView.setImageBitmap(
                        BitmapFactory.decodeFile(list[position].filePath)
                )
                Glide.with(context).load(list[position].filePath)
                        .apply(RequestOptions().placeholder(R.drawable.ic_menu_gallery)).into(holder.imageView)
            }
            else -> {
                val holder = viewHolder as ImageViewHolder
                Glide.with(context).load(list[position].filePath)
                        .apply(RequestOptions().placeholder(R.drawable.ic_menu_gallery)).into(holder.imageView)
                // Mirrors the video branch, using the keys image and imageList with type 0.
                holder.view.setOnClickListener(View.OnClickListener {
                    val intent = Intent(context, DetailActivity::class.java)
                    intent.putExtra("image", list[position].filePath)
                    intent.putExtra("imageList", list)
                    intent.putExtra("position", position)
                    intent.putExtra("type", 0)
                    context.startActivity(intent)
                })
            }
        }
    }

    /**
     * view keeps the whole item, so the click target is the entire row rather than just the
     * ImageView.
     */
    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        val view = itemView
    }

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val videoView = itemView.findViewById<ImageView>(R.id.videoView)
        val view = itemView
    }
    /**
     * Has the same fields as ImageViewHolder but is built from the image_view layout.
     */
    class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        val view = itemView
    }
}
