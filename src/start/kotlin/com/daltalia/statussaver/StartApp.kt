package com.daltalia.statussaver

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.daltalia.statussaver.adapter.RecyclerViewAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.time.Duration

// The host's part of the app's start, in Robolectric, which plays the device; the tests start the
// app through it too.

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Starts the launcher activity and returns the HomeActivity it opens, with storage granted if [grant]. */
fun startHome(grant: Boolean = true): HomeActivity {
    // Each scan runs at once, so it is done when the main looper is idle.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    idle(5)
    val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    if (grant) grantStorage(home)
    idle()
    return home
}

/** What a user's "allow" on the permission dialog does. */
fun grantStorage(home: HomeActivity) {
    shadowOf(home.application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    home.onRequestPermissionsResult(1, arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
            intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
    idle()
}

fun grid(home: HomeActivity): RecyclerView = home.findViewById(R.id.recyclerView)

/** The names of the files the home grid lists, in order. */
fun shown(home: HomeActivity) = (grid(home).adapter as RecyclerViewAdapter).list.map { File(it.filePath).name }

/**
 * The app's start: copies the files of the folder given as -Dstatus.folder into the device's
 * WhatsApp/Media/.Statuses, starts the app and prints what the home screen shows. Run by the
 * README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val folder = File(System.getProperty("status.folder") ?: error("give -Dstatus.folder=FOLDER"))
        val statuses = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")
        statuses.mkdirs()
        for (file in folder.listFiles()!!.filter { it.isFile }) {
            file.copyTo(File(statuses, file.name)).setLastModified(file.lastModified())
        }
        val home = startHome()
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout)
        println("Tab: " + tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        shown(home).forEach(::println)
        val empty = home.findViewById<TextView>(R.id.textView)
        if (empty.visibility == View.VISIBLE) println(empty.text)
    }
}
