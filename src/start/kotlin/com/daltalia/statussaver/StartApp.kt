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
import java.io.File
import java.time.Duration

/**
 * The app's start in its host, Robolectric, which plays the device: copies the files of the folder
 * given as -Dstatus.folder into the device's WhatsApp/Media/.Statuses, starts the launcher
 * activity, opens the HomeActivity it asks for, grants storage as a user would and prints what the
 * home screen shows once the scan is done. Run by the README's start command, not by `mvn test`.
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
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        shadowOf(home.application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        home.onRequestPermissionsResult(1, arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
                intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val deadline = System.currentTimeMillis() + 10000
        while (home.findViewById<View>(R.id.progressBar).visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout)
        println("Tab: " + tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        val adapter = home.findViewById<RecyclerView>(R.id.recyclerView).adapter as RecyclerViewAdapter
        for (item in adapter.list) println(File(item.filePath).name)
        val empty = home.findViewById<TextView>(R.id.textView)
        if (empty.visibility == View.VISIBLE) println(empty.text)
    }
}
