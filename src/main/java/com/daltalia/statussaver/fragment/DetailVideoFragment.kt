/*
 * Plays one video from a list with a MediaController whose next and previous buttons step through
 * the list. It keeps the host informed of the current file path through the ChangePath callback.
 * position is the shared cursor: it starts from the arguments, and the two listeners move it by
 * one within 0 until list.size. onAttach must run before onCreateView, because changePath is read
 * there.
 */
package com.daltalia.statussaver.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import com.daltalia.statussaver.R
import com.daltalia.statussaver.models.FileModel
import java.io.File
import java.util.ArrayList

class DetailVideoFragment : Fragment() {
    private lateinit var videoViewer: VideoView
    private var position = 0
    private lateinit var list: ArrayList<FileModel>
    private lateinit var changePath: ChangePath
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_video_detail, container, false)
        position = arguments!!.getInt("position")
        list = arguments!!.getSerializable("videoList") as ArrayList<FileModel>
        videoViewer = view.findViewById(R.id.videoView)
        // Loads the starting video and reports its path at once, before any user action.
        videoViewer.setVideoURI(Uri.fromFile(File(list[position].filePath)))
        changePath.changeFilePath(list[position].filePath)
        val controller = MediaController(context)
        controller.setAnchorView(videoViewer)
        videoViewer.setMediaController(controller)
        videoViewer.seekTo(1)
        // The first listener handles next and the second handles previous, following the argument
        // order of setPrevNextListeners.
        controller.setPrevNextListeners(View.OnClickListener {
            Log.e("next", (position + 1).toString())
            // For example, with 3 videos at position 2, position + 1 is 3, which is not below 3,
            // so a toast shows and position stays 2.
            if (position + 1 < list.size) {
                // ++position increments before indexing, so the new video and the reported path
                // both use the new index.
                videoViewer.setVideoURI(Uri.fromFile(File(list[++position].filePath)))
                videoViewer.seekTo(1)
                changePath.changeFilePath(list[position].filePath)
            } else {
                Toast.makeText(context, "End of List", Toast.LENGTH_SHORT).show()
            }
        }, View.OnClickListener {
            Log.e("prev", (position - 1).toString())
            // At position 0 this check fails and a toast shows, so position never goes negative.
            if (position - 1 >= 0) {
                --position
                videoViewer.setVideoURI(Uri.fromFile(File(list[position].filePath)))
                videoViewer.seekTo(1)
                changePath.changeFilePath(list[position].filePath)
            } else {
                Toast.makeText(context, "End of List", Toast.LENGTH_SHORT).show()
            }
        })
        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The rule is the same as in DetailImageFragment: the host Activity must implement
        // ChangePath, or this cast throws.
        changePath = context as ChangePath
    }

    /**
     * Callback to the host Activity, which receives the path of the file now shown.
     */
    interface ChangePath {
        fun changeFilePath(path: String)
    }
}
