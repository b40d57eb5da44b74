/*
 * Shows a horizontally swiping pager of images, one per screen, starting at the position passed in
 * the arguments. It reports the path of the image in view to the host. onAttach stores the host as
 * ChangePath before onCreateView runs, and the scroll listener calls it on every scroll event.
 */
package com.daltalia.statussaver.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.daltalia.statussaver.R
import com.daltalia.statussaver.adapter.RecyclerViewAdapter
import com.daltalia.statussaver.models.FileModel
import java.util.ArrayList

class DetailImageFragment : Fragment() {
    private lateinit var imagesList: ArrayList<FileModel>
    private var position: Int = 0
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter
    private lateinit var changePath: DetailVideoFragment.ChangePath
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_image_detail, container, false)
        // The arguments must carry position and imageList; the !! throws if arguments are absent.
        position = arguments!!.getInt("position")
        imagesList = arguments!!.getSerializable("imageList") as ArrayList<FileModel>
        recyclerView = view.findViewById(R.id.recyclerView)
        val linearLayoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = linearLayoutManager
        // PagerSnapHelper snaps each fling to a single item, so the list behaves like pages.
        PagerSnapHelper().attachToRecyclerView(recyclerView)
        adapter = RecyclerViewAdapter(context!!, imagesList, 3)
        // Opens on the tapped image. The layout manager is already set, so the request is kept for
        // the first layout.
        recyclerView.scrollToPosition(position)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // After a snap only one page is on screen, so the last visible item is the current
                // page. For example, swiping from index 2 to 3 reports imagesList[3].filePath as
                // soon as any part of item 3 is drawn.
                changePath.changeFilePath(imagesList[linearLayoutManager.findLastVisibleItemPosition()].filePath)
            }
        })
        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host Activity must implement DetailVideoFragment.ChangePath, otherwise this cast
        // throws ClassCastException.
        changePath = context as DetailVideoFragment.ChangePath
    }
}
