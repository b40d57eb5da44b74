package com.daltalia.statussaver

import android.os.Environment
import java.io.File

/** Writes a file into the status folder of [app] on the emulated device, last modified at [time]. */
fun status(app: String, name: String, time: Long): File {
    val dir = File(Environment.getExternalStorageDirectory(), "$app/Media/.Statuses")
    dir.mkdirs()
    return File(dir, name).apply { writeText(name); setLastModified(time) }
}
