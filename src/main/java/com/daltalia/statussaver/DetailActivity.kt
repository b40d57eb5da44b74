/*
 * Shows one status image or video and offers save, share and delete for the file currently on
 * screen. onCreate reads the "type" extra (1 selects video, any other value image), wires the
 * three action views and the button that toggles them, then places a video or image fragment built
 * from the intent's list and position. The fragment side reports the displayed file through
 * changeFilePath, which sets mPath, and every action reads mPath only when clicked. Saving goes
 * through copyFile, which copies into a folder on external storage and then asks the media scanner
 * to index the copy.
 */
package com.daltalia.statussaver

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.daltalia.statussaver.fragment.DetailImageFragment
import com.daltalia.statussaver.fragment.DetailVideoFragment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel

class DetailActivity : AppCompatActivity(), DetailVideoFragment.ChangePath {
    /**
     * Whether the save, share and delete views are visible; only the fab handler changes it,
     * flipping it on each click.
     */
    var actionsShown = false
    /**
     * Stays -1 only until onCreate, which overwrites it with the intent extra or 0 when the extra
     * is absent, so a missing extra leads to the image path.
     */
    var type = -1
    /**
     * Path of the file being shown; only changeFilePath writes it, so it holds its initial value
     * until a fragment reports a path.
     */
    var mPath: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        type = intent.getIntExtra("type", 0)
        findViewById<View>(R.id.delete).setOnClickListener {
            val builder = AlertDialog.Builder(this@DetailActivity)
            builder.setMessage("Delete Item?")
            builder.setNegativeButton("No") { di, i -> di.dismiss() }
            // Deletes the file at mPath, then finishes the activity so the removed item is no
            // longer displayed.
            builder.setPositiveButton("Yes") { di, i ->
                if (type == 1) {
                    val file = File(mPath)
                    file.delete()
                    Toast.makeText(this@DetailActivity, "File deleted", Toast.LENGTH_SHORT).show()
                } else {
                    val file = File(mPath)
                    file.delete()
                    Toast.makeText(this@DetailActivity, "File deleted", Toast.LENGTH_SHORT).show()
                }
                di.dismiss()
                finish()
            }
            builder.create().show()
        }
        findViewById<View>(R.id.save).setOnClickListener {
            // Target folder sits directly under the external storage root; mkdir creates only this
            // last level.
            val dirPath = Environment.getExternalStorageDirectory().path + "/Best Status Saver/"
            val dir = File(dirPath)
            if (!dir.exists()) dir.mkdir()
            if (type == 1) {
                val file = File(mPath)
                // The copy keeps the source file name, so saving the same item twice writes over
                // the earlier copy, e.g. .../a.jpg becomes <storage root>/Best Status Saver/a.jpg.
                if (copyFile(file, File(dirPath + file.name))) Toast.makeText(it.context, "Saved", Toast.LENGTH_SHORT).show() else Log.e("error", "error")
            } else {
                val file = File(mPath)
                if (copyFile(file, File(dirPath + file.name))) Toast.makeText(it.context, "Saved", Toast.LENGTH_SHORT).show() else Log.e("error", "error")
            }
        }
        findViewById<View>(R.id.share).setOnClickListener {
            if (type == 1) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                // getUriForFile turns the path into a content URI under this authority and throws
                // IllegalArgumentException if the file lies outside the provider's configured
                // paths.
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this@DetailActivity, "com.daltalia.statussaver.provider", File(mPath)))
                // Android matches MIME types case-sensitively
                shareIntent.type = "video/*"
                // Lets the app picked in the chooser read the content URI without holding storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(shareIntent, "Share Video"))
            } else {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this@DetailActivity, "com.daltalia.statussaver.provider", File(mPath)))
                shareIntent.type = "image/*"
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(shareIntent, "Share Image"))
            }
        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // Closed state: swap to the close icon and reveal the three actions; the else branch
            // reverses every step.
            if (!actionsShown) {
                val fab = findViewById<FloatingActionButton>(R.id.fab)
                fab.setImageDrawable(ContextCompat.getDrawable(it.context, R.drawable.ic_close_black_24dp))
                val saveIcon = findViewById<LinearLayout>(R.id.save)
                saveIcon.visibility = View.VISIBLE
                val shareIcon = findViewById<LinearLayout>(R.id.share)
                shareIcon.visibility = View.VISIBLE
                val deleteIcon = findViewById<LinearLayout>(R.id.delete)
                deleteIcon.visibility = View.VISIBLE
                actionsShown = true
            } else {
                val fab = findViewById<FloatingActionButton>(R.id.fab)
                fab.setImageDrawable(ContextCompat.getDrawable(it.context, R.drawable.ic_add_black_24dp))
                val saveIcon = findViewById<LinearLayout>(R.id.save)
                saveIcon.visibility = View.GONE
                val shareIcon = findViewById<LinearLayout>(R.id.share)
                shareIcon.visibility = View.GONE
                val deleteIcon = findViewById<LinearLayout>(R.id.delete)
                deleteIcon.visibility = View.GONE
                actionsShown = false
            }
        }
        // Forwards position (0 if absent) and the list extra unchanged into the fragment's
        // arguments; the list key differs for video and image.
        if (type == 1) {
            val detailVideoFragment = DetailVideoFragment()
            val bundle = Bundle()
            bundle.putInt("position", intent.getIntExtra("position", 0))
            bundle.putSerializable("videoList", intent.getSerializableExtra("videoList"))
            detailVideoFragment.arguments = bundle
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            // replace drops any fragment already in the container; commit runs asynchronously, so
            // the fragment is not attached when onCreate returns.
            fragmentTransaction.replace(R.id.fragment, detailVideoFragment).commit()
        } else {
            val detailImageFragment = DetailImageFragment()
            val bundle = Bundle()
            bundle.putInt("position", intent.getIntExtra("position", 0))
            bundle.putSerializable("imageList", intent.getSerializableExtra("imageList"))
            detailImageFragment.arguments = bundle
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fragment, detailImageFragment).commit()
        }
    }

    //method to copy file
    private fun copyFile(sourceFile: File, destFile: File): Boolean {
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            // A missing source returns false before any stream is opened, so the caller logs
            // instead of showing "Saved".
            if (!sourceFile.exists()) {
                return false
            }
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            if (destination != null && source != null) {
                // Copies from position 0 of the destination for the full current size of the
                // source.
                destination.transferFrom(source, 0, source.size())
            }
            // From KitKat on only the new file is scanned; older versions broadcast a mount event
            // for the whole storage root instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                scanFileIntent.data = Uri.fromFile(destFile)
                sendBroadcast(scanFileIntent)
            } else {
                sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())))
            }
        } catch (e: Exception) {
            // Any failure while opening, copying or broadcasting closes whichever channels were
            // opened and reports false.
            Log.e("error", e.toString())
            source?.close()
            destination?.close()
            return false

        }
        // Success path closes both channels before reporting true.
        source?.close()
        destination?.close()
        return true
    }

    /**
     * Callback from the fragment; since the actions read mPath at click time, they always act on
     * the most recently reported path.
     */
    override fun changeFilePath(path: String) {
        mPath = path
    }
}
