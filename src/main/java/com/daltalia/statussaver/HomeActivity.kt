/*
 * Shows a two-column grid of status pictures or videos and keeps it filled from storage. The field
 * `type` picks the kind, with 0 for pictures and 1 for videos. Tabs, drawer items, swipe refresh,
 * onResume and the permission result all lead to fetch() or fetchVideo(). These clear the list,
 * mark the drawer item and start a FetchFilesTask that scans folders off the main thread. The task
 * hands its results to updateUI(), which refills, sorts and redraws the list. `adapter` must be
 * set before either fetch runs, because both use it with !!.
 */
package com.daltalia.statussaver

import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.daltalia.statussaver.adapter.RecyclerViewAdapter
import com.daltalia.statussaver.models.FileModel
import com.daltalia.statussaver.utils.FileComparator
import kotlinx.android.synthetic.main.activity_home.*
import java.io.File
import java.util.Collections

/**
 * Main screen with a Pictures tab and a Videos tab. Both share filesList and fill it from status
 * folders in a background task.
 */
class HomeActivity : AppCompatActivity(),NavigationView.OnNavigationItemSelectedListener {
    /**
     * Tells swipe refresh, onResume and the permission result which fetch to rerun, and is passed
     * into each new adapter.
     */
    var type = 0
    /**
     * One instance is given to every adapter built here, so changes to it show after
     * notifyDataSetChanged(). It is cleared in fetch()/fetchVideo() and refilled in updateUI().
     */
    val filesList = ArrayList<FileModel>()
    private lateinit var progressBar :ProgressBar
    var adapter :RecyclerViewAdapter? = null
    val TAG = "MainActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)


        // If access is still missing when fetch() runs just below, fetch() shows a toast and
        // returns. The list is loaded later from onRequestPermissionsResult once the user grants
        // access.
        requestPermission()
        progressBar = findViewById(R.id.progressBar)
        tabLayout.addTab(tabLayout.newTab().setText("Pictures"), true)
        tabLayout.addTab(tabLayout.newTab().setText("Videos"))
        type = 0
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // The adapter gets type here. Switching kinds later builds a new adapter over the same
        // filesList instead of changing this one.
        adapter = RecyclerViewAdapter(this, filesList, type)
        recyclerView.adapter = adapter
        // Must run after the adapter is assigned, since fetch() calls adapter!!.
        fetch()
        swipeRefresh.setOnRefreshListener {
            // Emptying the list and notifying first blanks the grid before the new task refills
            // it.
            filesList.clear()
            adapter!!.notifyDataSetChanged()
            if (type == 0) {
                fetch()
            } else {
                fetchVideo()
            }
            // The spinner stops at once, because the loading is shown by the task's progress bar
            // instead.
            swipeRefresh.isRefreshing = false
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

                // Position 0 maps to type 0 (pictures) and position 1 to type 1 (videos). A fresh
                // adapter is built because the adapter takes the kind only at construction.
                when (tabLayout.selectedTabPosition) {
                    0 -> {
                        type = 0
                        adapter = RecyclerViewAdapter(this@HomeActivity, filesList, type)
                        recyclerView.adapter = adapter
                        fetch()
                    }
                    1 -> {
                        type = 1
                        adapter = RecyclerViewAdapter(this@HomeActivity, filesList, type)
                        recyclerView.adapter = adapter
                        fetchVideo()
                    }
                }
            }

        })

        // Links the drawer to the toolbar's menu button, and syncState() sets the icon to match
        // the drawer's current state.
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)

        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.home, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current kind each time the screen comes back, so files added while away
        // appear.
        if (type == 0) {
            fetch()
        } else {
            fetchVideo()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item!!.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.share) {
            // Sends plain text holding the app name as subject and a store link built from this
            // app's packageName.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            var shareMessage = "Install this cool application:  "
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + packageName
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(shareIntent, "Share Link"))
        }


        // The super result is returned even when the share item was handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            // The gallery and slideshow items switch `type` and the adapter the same way the tabs
            // do, but they do not change which tab is selected.
            R.id.nav_gallery -> {
                type = 0
                adapter = RecyclerViewAdapter(this, filesList, type)
                recyclerView.adapter = adapter
                fetch()
            }
            R.id.nav_slideshow -> {
                type = 1
                adapter = RecyclerViewAdapter(this@HomeActivity, filesList, type)
                recyclerView.adapter = adapter
                fetchVideo()
            }

            R.id.nav_share -> {
                alertDialog()
            }
            R.id.nav_send -> {
                val openWeb = Intent(Intent.ACTION_VIEW, Uri.parse("http://statussaver-site.example"))
                startActivity(openWeb)
            }
            R.id.nav_rate -> {
                // Tries the store app's market scheme first. If no app can open it, startActivity
                // throws, and the catch opens the web listing instead. NO_HISTORY keeps the store
                // screen out of this task's back stack.
                val uri = Uri.parse("market://details?id=$packageName")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                try {
                    startActivity(goToMarket)
                } catch (e: Exception) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
                }

            }
        }

        // The drawer is closed after any item, and returning true marks the item as selected.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions : Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Request code 1 matches the one used in requestPermission(). grantResults[0] is the result
        // for the first permission asked for, WRITE_EXTERNAL_STORAGE.
        if ((requestCode == 1) && (grantResults.isNotEmpty()) && (grantResults[0] == PERMISSION_GRANTED)) {
            // Reruns whichever kind is current once access is granted.
            if (type == 0) {
                fetch()
            } else {
                fetchVideo()

            }
        }
    }

    /**
     * Stops with a toast if access is missing. Otherwise it clears the grid, checks the gallery
     * drawer item and starts a task with 0, meaning pictures.
     */
    private fun fetch(){
        if (!checkPermission())
            return

        filesList.clear()
        adapter!!.notifyDataSetChanged()
        nav_view.setCheckedItem(R.id.nav_gallery)
        FetchFilesTask(this).execute(0)

    }

    /**
     * Does the same as fetch() but checks the slideshow item and passes 1, so the task looks for
     * videos.
     */
    private fun fetchVideo(){
        if (!checkPermission())
            return

        filesList.clear()
        adapter!!.notifyDataSetChanged()
        nav_view.setCheckedItem(R.id.nav_slideshow)
        FetchFilesTask(this).execute(1)
    }

    private fun requestPermission() {
        // Asks only if either permission is missing. WRITE is listed first so that grantResults[0]
        // refers to it, and 1 is the request code checked in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            val permissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(this, permissions, 1)
        }
    }

    /**
     * Both read and write must be granted. Otherwise it shows a toast and reports false.
     */
    private fun checkPermission(): Boolean {
        return if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
            true
        } else {
            Toast.makeText(this, "Please Enable Read/write permission", Toast.LENGTH_LONG).show()
            false
        }
    }

    fun alertDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("About Best Status Saver").setPositiveButton("ok") { di, _ -> di.dismiss() }
                .setMessage("Best Status Saver- A platform for saving and sharing your favourite WhatsApp status")
        val alertDialog = builder.create()
        alertDialog.show()
    }
    companion object {

        /**
         * Takes the kind as its single Int parameter and builds the file list in the background.
         * The activity reference is nullable, so each callback that uses it guards for null.
         * onPreExecute runs on the main thread before the scan: it hides the empty-list text and
         * shows the progress bar.
         */
        internal class FetchFilesTask(private val homeActivity: HomeActivity?) : AsyncTask<Int, Void, ArrayList<FileModel>>() {
            override fun onPreExecute() {
                super.onPreExecute()
                if (homeActivity != null) {
                    homeActivity.findViewById<TextView>(R.id.textView)?.visibility = View.GONE
                }
                if (homeActivity != null) {
                    homeActivity.progressBar.visibility = View.VISIBLE
                }
            }

            /**
             * Belongs to one task instance and is cleared at the start of doInBackground. Each
             * fetch creates a new task, so results never mix between runs.
             */
            private val list: ArrayList<FileModel> = ArrayList()

            override fun doInBackground(vararg params: Int?): ArrayList<FileModel> {
                list.clear()
                // 0 collects .jpg files and any other value collects .mp4 files, from three status
                // folders under external storage. Files are added in folder order, and sorting is
                // left to updateUI().
                when (params[0]) {
                    0 -> {
                        addMatchingFiles(File(Environment.getExternalStorageDirectory().path + "/WhatsApp/Media/.Statuses"), "jpg")
                        addMatchingFiles(File(Environment.getExternalStorageDirectory().path + "/GBWhatsApp/Media/.Statuses"), "jpg")
                        addMatchingFiles(File(Environment.getExternalStorageDirectory().path + "/WhatsApp Business/Media/.Statuses"), "jpg")
                    }

                    else -> {

                        addMatchingFiles(File(Environment.getExternalStorageDirectory().path + "/WhatsApp/Media/.Statuses"), "mp4")
                        addMatchingFiles(File(Environment.getExternalStorageDirectory().path + "/GBWhatsApp/Media/.Statuses"), "mp4")
                        addMatchingFiles(File(Environment.getExternalStorageDirectory().path + "/WhatsApp Business/Media/.Statuses"), "mp4")
                    }
                }

                return list
            }

            override fun onPostExecute(result: ArrayList<FileModel>) {
                super.onPostExecute(result)
                // Runs on the main thread, so updateUI() may touch views and filesList.
                homeActivity?.updateUI(result)
            }

            /**
             * Skips a folder that does not exist. The extension is the text after the last dot, so
             * "a.b.mp4" gives "mp4", and a name with no dot gives "", which never matches. The
             * compare is exact and case-sensitive, so "a.JPG" is not matched by "jpg".
             */
            private fun addMatchingFiles(statusPath: File, ext: String) {
                if (statusPath.exists()) {
                    for (file: File in statusPath.listFiles()) {
                        if (file.isFile) {
                            val dotIndex: Int = file.name.lastIndexOf('.')
                            val extension: String = if (dotIndex >= 0) {
                                file.name.substring(dotIndex + 1)
                            } else {
                                ""
                            }
                            if (extension.contentEquals(ext)) {
                                // Keeps the absolute path and the last-modified time of each
                                // matching file.
                                val fileModel = FileModel()
                                fileModel.filePath = file.absolutePath
                                fileModel.dateTime = file.lastModified()
                                list.add(fileModel)
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Replaces the list contents with the task's result and hides the progress bar. It then sorts
     * with FileComparator and reverses, so items end up in the opposite of the comparator's order
     * before the grid is redrawn.
     */
    fun updateUI(result: ArrayList<FileModel>) {
        filesList.clear()
        for (file in result) {
            filesList.add(file)
        }
        progressBar.visibility = View.GONE
        if (filesList.size == 0) {
            // This text stays shown until the next task's onPreExecute hides it.
            findViewById<TextView>(R.id.textView).visibility = View.VISIBLE

        }
        Collections.sort(filesList, FileComparator())
        filesList.reverse()
        adapter!!.notifyDataSetChanged()
    }
}
