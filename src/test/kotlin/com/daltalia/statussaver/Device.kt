package com.daltalia.statussaver

import android.os.Environment
import android.support.v7.widget.RecyclerView
import com.daltalia.statussaver.adapter.RecyclerViewAdapter
import java.io.File

/** Writes a file into the status folder of [app] on the emulated device, last modified at [time]. */
fun status(app: String, name: String, time: Long): File {
    val dir = File(Environment.getExternalStorageDirectory(), "$app/Media/.Statuses")
    dir.mkdirs()
    return File(dir, name).apply { writeText(name); setLastModified(time) }
}

fun grid(home: HomeActivity): RecyclerView = home.findViewById(R.id.recyclerView)

/** The names of the files the home grid lists, in order. */
fun shown(home: HomeActivity) = (grid(home).adapter as RecyclerViewAdapter).list.map { File(it.filePath).name }
