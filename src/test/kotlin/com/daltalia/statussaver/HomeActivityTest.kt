/*
 * Checks the splash screen and HomeActivity under Robolectric. Tests seed status files with
 * status, start the app with startHome, then drive the drawer, tabs, toolbar, swipe refresh and
 * grid. Results are read from shown, toasts, dialogs and the intents home started. The expected
 * lists merge the status folders of several apps, keep one file kind per tab and sort newest first
 * by modification time. Storage permission gates each load: without it a load only toasts and
 * leaves the list as it was.
 */
package com.daltalia.statussaver

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.daltalia.statussaver.adapter.RecyclerViewAdapter
import com.daltalia.statussaver.models.FileModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class HomeActivityTest {
    /**
     * Runs a drawer menu action as if it were tapped, then idles so the load or intent it triggers
     * has finished before any assertion.
     */
    private fun nav(home: HomeActivity, id: Int) {
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    /**
     * Each call takes the next started activity off the shadow, so calls must follow the order in
     * which the actions ran.
     */
    private fun next(home: HomeActivity) = shadowOf(home).nextStartedActivity

    @Test
    fun splashOpensHomeOnlyAfterItsAnimationAndDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // One second in, the splash has not started home yet; with four more seconds, five in all,
        // it has and finishes itself.
        idle(1)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(4)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        // A splash paused before its delay ends must never open home.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().get()
        idle(5)
        assertNull(shadowOf(left).nextStartedActivity)
    }

    @Test
    fun storageIsAskedForAndTheListLoadsOnlyOnceGranted() {
        status("WhatsApp", "a.jpg", 1_000_000)
        val home = startHome(grant = false)
        // With grant = false the permission request stays unanswered, so the load only toasts and
        // the grid stays empty.
        assertEquals("Please Enable Read/write permission", ShadowToast.getTextOfLatestToast())
        // The request asks for write before read, in that order.
        assertEquals(listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE),
                shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(emptyList<String>(), shown(home))

        grantStorage(home)
        assertEquals(listOf("a.jpg"), shown(home))

        // Taken away again: the next load only toasts and the list stays.
        shadowOf(home.application).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowToast.reset()
        // The pictures item reloads; with read denied it toasts again and the earlier list stays.
        nav(home, R.id.nav_gallery)
        assertEquals("Please Enable Read/write permission", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("a.jpg"), shown(home))
    }

    @Test
    fun picturesListTheJpgFilesOfAllStatusFoldersNewestFirst() {
        status("WhatsApp", "old.jpg", 1_000_000)
        status("GBWhatsApp", "new.jpg", 3_000_000)
        // A name with several dots still counts by its final .jpg suffix.
        status("WhatsApp Business", "mid.b.jpg", 2_000_000)
        // These files all share the newest time, yet none is expected: an upper-case suffix, a
        // bare name jpg, a .txt ending, an mp4 and a directory named folder.jpg are all left out.
        status("WhatsApp", "upper.JPG", 4_000_000)
        status("WhatsApp", "jpg", 4_000_000)
        status("WhatsApp", "photo.jpg.txt", 4_000_000)
        status("WhatsApp", "clip.mp4", 4_000_000)
        // The placeholder x only creates the folder; it is not a jpg, so it is not listed.
        File(status("WhatsApp", "x", 0).parentFile, "folder.jpg").mkdir()
        val home = startHome()
        // Newest first by time: new at 3,000,000, mid.b at 2,000,000, old at 1,000,000.
        assertEquals(listOf("new.jpg", "mid.b.jpg", "old.jpg"), shown(home))
        assertEquals(View.GONE, home.findViewById<View>(R.id.textView).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun picturesListScrollsWhileItReloadsOnReturn() {
        // Twenty files, 1,000,000 ms apart, give the grid enough items to scroll.
        for (i in 1..20) status("WhatsApp", "$i.jpg", i * 1_000_000L)
        val home = startHome()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Pause and resume start a reload; scrolling while it runs must still end with all twenty,
        // newest first.
        instrumentation.callActivityOnPause(home)
        instrumentation.callActivityOnResume(home)
        grid(home).scrollBy(0, 2000)
        idle()
        assertEquals((20 downTo 1).map { "$it.jpg" }, shown(home))
    }

    @Test
    fun theEmptyListTextShowsWhenNoStatusIsFound() {
        // Only a video exists, so the default pictures list is empty and the empty-list text
        // shows.
        status("WhatsApp", "clip.mp4", 1_000_000)
        val home = startHome()
        assertEquals(emptyList<String>(), shown(home))
        assertEquals(View.VISIBLE, home.findViewById<TextView>(R.id.textView).visibility)
    }

    @Test
    fun theVideosTabListsTheMp4FilesNewestFirst() {
        status("WhatsApp", "a.mp4", 1_000_000)
        status("GBWhatsApp", "b.mp4", 2_000_000)
        status("WhatsApp", "c.jpg", 3_000_000)
        val home = startHome()
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        assertEquals(listOf("b.mp4", "a.mp4"), shown(home))
        // The adapter's type becomes 1 for videos, the same number the detail intent carries as
        // type.
        assertEquals(1, (grid(home).adapter as RecyclerViewAdapter).type)
    }

    @Test
    fun drawerItemsSwitchTheKindAndAreChecked() {
        status("WhatsApp", "a.mp4", 1_000_000)
        status("WhatsApp", "b.jpg", 1_000_000)
        val home = startHome()
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        // nav_slideshow switches to videos and nav_gallery to pictures, and each must become the
        // checked item.
        nav(home, R.id.nav_slideshow)
        assertEquals(listOf("a.mp4"), shown(home))
        assertTrue(menu.findItem(R.id.nav_slideshow).isChecked)
        nav(home, R.id.nav_gallery)
        assertEquals(listOf("b.jpg"), shown(home))
        assertTrue(menu.findItem(R.id.nav_gallery).isChecked)
        assertFalse(menu.findItem(R.id.nav_slideshow).isChecked)
    }

    @Test
    fun swipeRefreshReloadsTheCurrentKind() {
        status("WhatsApp", "a.jpg", 1_000_000)
        val home = startHome()
        status("WhatsApp", "b.jpg", 2_000_000)
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a swipe would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        // b.jpg was written after startup, so it shows only because the refresh reloaded the list.
        assertEquals(listOf("b.jpg", "a.jpg"), shown(home))
        // The reload must also turn the refresh spinner off.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun aboutShowsItsDialog() {
        val home = startHome()
        nav(home, R.id.nav_share)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Best Status Saver- A platform for saving and sharing your favourite WhatsApp status",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun websiteAndRatingOpenTheirPagesAndRatingFallsBackToTheWeb() {
        val home = startHome()
        nav(home, R.id.nav_send)
        // The website item opens a view intent on the site's Uri.
        assertEquals(Uri.parse("http://statussaver-site.example"), next(home).data)
        nav(home, R.id.nav_rate)
        val market = next(home)
        // Rating first tries the store app's market Uri with NO_HISTORY set.
        assertEquals(Uri.parse("market://details?id=com.daltalia.statussaver"), market.data)
        assertTrue(market.flags and Intent.FLAG_ACTIVITY_NO_HISTORY != 0)

        // No store app: the web page opens instead.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.daltalia.statussaver"))
        // Registering only a browser for the web Uri and turning on activity checks leaves the
        // market intent unresolvable, which sends rating down its fallback.
        shadowOf(home.packageManager).addResolveInfoForIntent(web,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        shadowOf(home.application).checkActivities(true)
        nav(home, R.id.nav_rate)
        assertEquals(web.data, next(home).data)
    }

    @Test
    fun shareTheAppOffersTheInstallLink() {
        val home = startHome()
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.share, 0)
        val chooser = next(home)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Link", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals("Best Status Saver", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.daltalia.statussaver"))
    }

    @Test
    fun backClosesAnOpenDrawerBeforeLeaving() {
        val home = startHome()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(GravityCompat.START, false)
        home.onBackPressed()
        // One second of the looper runs the closing slide before its final frame is forced.
        idle(1)
        drawer.computeScroll() // the frame that ends the closing slide
        idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The first back press only closes the drawer; only the second one finishes home.
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun tappingAnItemOpensTheDetailOnItWithTheWholeList() {
        status("WhatsApp", "a.jpg", 1_000_000)
        status("WhatsApp", "b.jpg", 2_000_000)
        val home = startHome()
        grid(home).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = next(home)
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        // The detail intent carries the tapped position, the kind (0 for pictures) and the whole
        // list in display order.
        assertEquals(1, intent.getIntExtra("position", -1))
        assertEquals(0, intent.getIntExtra("type", -1))
        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra("imageList") as ArrayList<FileModel>
        assertEquals(listOf("b.jpg", "a.jpg"), list.map { File(it.filePath).name })
    }
}
