/*
 * Drives DetailActivity under Robolectric. Each test writes two status files, starts the app with
 * startHome, taps the second grid item, and builds DetailActivity from the intent home started. It
 * then checks paging, video stepping, the FAB menu, save, share and delete. The files sit in two
 * different apps' status folders, and first is newer, so the newest-first home list puts first at
 * position 0 and second at position 1. The lateinit fields are set only by openDetail, so a test
 * must call it before reading them.
 */
package com.daltalia.statussaver

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Environment
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.MediaController
import android.widget.VideoView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    /**
     * first is last modified at 2,000,000 ms and second at 1,000,000 ms, so first sorts to
     * position 0 and second, the tapped one, to position 1.
     */
    private lateinit var first: File
    private lateinit var second: File

    /** Lists two files of the kind ([type] 1 for videos) at home and taps the second one. */
    private fun openDetail(type: Int): DetailActivity {
        // Only 1 means videos; any other value lists pictures, which is why the extension switches
        // between mp4 and jpg.
        val ext = if (type == 1) "mp4" else "jpg"
        first = status("WhatsApp", "first.$ext", 2_000_000)
        second = status("GBWhatsApp", "second.$ext", 1_000_000)
        val home = startHome()
        // Tab 1 switches home to the video list; without it the mp4 files are not listed and
        // position 1 has no view holder.
        if (type == 1) home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        // The click only records the intent home started; the next line turns that intent into a
        // running DetailActivity.
        grid(home).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        return detail
    }

    private fun click(detail: DetailActivity, id: Int) {
        detail.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun picturesPageOpensOnTheTappedItemAndReportsIt() {
        val detail = openDetail(0)
        val pager = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // The pager must open scrolled to the tapped index 1, not at 0.
        assertEquals(1, (pager.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
        assertEquals(second.absolutePath, detail.mPath)
    }

    @Test
    fun videosPlayTheTappedFileAndStepThroughTheList() {
        val detail = openDetail(1)
        val video = detail.findViewById<VideoView>(R.id.videoView)
        assertEquals(Uri.fromFile(second).toString(), shadowOf(video).videoURIString)
        assertEquals(second.absolutePath, detail.mPath)
        // VideoView keeps its controller in a private field, read here by reflection so its prev
        // and next buttons can be pressed.
        val controller = VideoView::class.java.getDeclaredField("mMediaController")
                .apply { isAccessible = true }.get(video) as MediaController
        // The controller's buttons use platform ids, so they are looked up by name in the android
        // package rather than in the app's R.
        fun press(name: String) = controller.findViewById<View>(Resources.getSystem().getIdentifier(name, "id", "android")).performClick()

        // second is last in the two-item list, so next has nowhere to go and only toasts.
        press("next")
        assertEquals("End of List", ShadowToast.getTextOfLatestToast())
        press("prev")
        assertEquals(Uri.fromFile(first).toString(), shadowOf(video).videoURIString)
        assertEquals(first.absolutePath, detail.mPath)
        // Reset so the toast checked two lines below must come from this press, not the earlier
        // end of the list.
        ShadowToast.reset()
        press("prev")
        assertEquals("End of List", ShadowToast.getTextOfLatestToast())
        press("next")
        assertEquals(second.absolutePath, detail.mPath)
    }

    @Test
    fun theFabShowsAndHidesTheActionsTogether() {
        val detail = openDetail(0)
        val fab = detail.findViewById<FloatingActionButton>(R.id.fab)
        val actions = listOf(R.id.save, R.id.share, R.id.delete).map { detail.findViewById<View>(it) }
        click(detail, R.id.fab)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), actions.map { it.visibility })
        // createdFromResId shows which drawable the fab was given: close while the actions are
        // open, add once they are hidden.
        assertEquals(R.drawable.ic_close_black_24dp, shadowOf(fab.drawable).createdFromResId)
        click(detail, R.id.fab)
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), actions.map { it.visibility })
        assertEquals(R.drawable.ic_add_black_24dp, shadowOf(fab.drawable).createdFromResId)
    }

    @Test
    fun saveCopiesTheShownFileIntoTheAppFolder() {
        val detail = openDetail(0)
        click(detail, R.id.save)
        val copy = File(Environment.getExternalStorageDirectory(), "Best Status Saver/second.jpg")
        assertArrayEquals(second.readBytes(), copy.readBytes())
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // The saved copy must be announced to the media scanner with its own file Uri.
        val scan = shadowOf(detail.application).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(copy), scan.data)

        // A file that has gone is not copied, and nothing is toasted.
        copy.delete()
        // The copy is removed first so that its absence afterwards shows the second save wrote
        // nothing.
        second.delete()
        ShadowToast.reset()
        click(detail, R.id.save)
        assertFalse(copy.exists())
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun shareOffersTheShownFileThroughTheFileProvider() {
        for ((type, mime) in listOf(0 to "image/*", 1 to "video/*")) {
            val detail = openDetail(type)
            click(detail, R.id.share)
            val chooser = shadowOf(detail).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content", uri.scheme)
            // The shared Uri is a content Uri from the app's FileProvider authority, with read
            // permission granted on the send intent.
            assertEquals("com.daltalia.statussaver.provider", uri.authority)
            assertEquals(second.name, uri.lastPathSegment)
            assertEquals(mime, send.type)
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test
    fun deleteAsksAndOnlyYesDeletesAndCloses() {
        val detail = openDetail(0)
        click(detail, R.id.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button keeps both the file and the activity.
        assertTrue(second.exists())
        assertFalse(detail.isFinishing)

        click(detail, R.id.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Only the positive button deletes the shown file, toasts and finishes the activity.
        assertFalse(second.exists())
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(detail.isFinishing)
    }
}
