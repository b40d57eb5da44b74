package com.daltalia.statussaver

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.daltalia.statussaver.adapter.RecyclerViewAdapter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.time.Duration

/** Writes a file into the status folder of [app] on the emulated device, last modified at [time]. */
fun status(app: String, name: String, time: Long): File {
    val dir = File(Environment.getExternalStorageDirectory(), "$app/Media/.Statuses")
    dir.mkdirs()
    return File(dir, name).apply { writeText(name); setLastModified(time) }
}

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Starts the launcher activity and returns the HomeActivity it opens, with storage granted if [grant]. */
fun startHome(grant: Boolean = true): HomeActivity {
    // The scans run at once on the main thread, so each one is done when the looper is idle.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    idle(5)
    val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    if (grant) grantStorage(home)
    idle()
    return home
}

fun grantStorage(home: HomeActivity) {
    shadowOf(home.application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    home.onRequestPermissionsResult(1, arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
            intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
    idle()
}

fun grid(home: HomeActivity): RecyclerView = home.findViewById(R.id.recyclerView)

/** The names of the files the home grid lists, in order. */
fun shown(home: HomeActivity) = (grid(home).adapter as RecyclerViewAdapter).list.map { File(it.filePath).name }
