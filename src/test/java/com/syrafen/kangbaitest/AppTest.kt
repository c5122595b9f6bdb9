/*
 * Drives the app in Robolectric against the serial stub, whose module.dir folder each test fills
 * with SN1 and an 8 by 8 JPEG. Work runs on real IO threads, so tests wait by polling a condition
 * while idling the main looper. tearDown destroys the activity only if it was launched, then
 * closes and clears the database singleton so the next test opens a new instance.
 */
package com.syrafen.kangbaitest

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.syrafen.kangbaitest.ksf.*
import com.syrafen.kangbaitest.ksf.db.AppDatabase
import com.syrafen.kangbaitest.ksf.db.RecordItem
import com.syrafen.kangbaitest.util.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own module folder.
     */
    private val module = Files.createTempDirectory("module").toFile()
    private val sn = File(module, "sn.txt")
    private val photo = File(module, "photo.jpg")
    /**
     * Lazy, so the activity launches on first use, after a test has prepared the database, and
     * tearDown can tell whether it ran.
     */
    private val started = lazy { Robolectric.buildActivity(KsfMainActivity::class.java).setup() }
    private val main by started
    private val activity get() = main.get()
    private val vm get() = ViewModelProvider(activity)[KsfMainVM::class.java]
    private val dao get() = AppDatabase.getDatabase(MApp.app).recordDao()

    init {
        // The stub reads this property on every write, so it must be set before the first request.
        System.setProperty("module.dir", module.path)
        sn.writeText("SN1\n")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @After
    fun tearDown() {
        if (started.isInitialized()) main.pause().stop().destroy()
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /**
     * Checks the condition first, then pumps the main looper and sleeps 20 ms so the IO threads
     * can progress. It fails only once the deadline passes with done still false.
     */
    private fun waitFor(deadline: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + deadline
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The condition never holds, so waitFor always fails after millis; runCatching swallows that
     * AssertionError, leaving a plain wait that keeps the main looper running.
     */
    private fun idle(millis: Long) = runCatching { waitFor(millis) { false } }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * With an index, the click goes to that child of the ViewGroup, so click(R.id.ll_error, 3)
     * clicks the fourth child.
     */
    private fun click(id: Int, index: Int? = null) =
        view<View>(id).let { if (index == null) it else (it as ViewGroup).getChildAt(index) }.performClick()

    private fun records() = runBlocking(Dispatchers.IO) { dao.getAllItems() }

    private fun next(type: Class<out Activity>) =
        Robolectric.buildActivity(type, shadowOf(activity).nextStartedActivity).setup().get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * failed appears once a check finishes, with or without a module error, so it marks the end of
     * both.
     */
    private fun check() {
        click(R.id.start)
        waitFor { view<View>(R.id.failed).isVisible }
    }

    @Test
    fun startShowsVersionCountAndNewest20Records() {
        val app = MApp.app
        assertEquals(KsfMainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        // The activity has not launched yet; it starts at the first text call, after these 21
        // inserts.
        runBlocking(Dispatchers.IO) { repeat(21) { dao.insert(RecordItem(sn = "$it")) } }
        waitFor { text(R.id.item_number) == "21条" }
        assertEquals("V1.0", text(R.id.tv_version))
        // The list keeps the newest 20, so its first row is the 21st insert, SN 20, while the
        // count shows all 21.
        assertEquals(listOf(20, "20"), listOf(vm.items.size, vm.items[0].sn))
        assertEquals(UploadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun heartbeatsShowTheLinkUntilStopped() {
        waitFor { text(R.id.is_connect) == "已连接" }
        vm.hb(false)
        // Without sn.txt the stub fails every write, so a running heartbeat would report offline
        // within about a second.
        sn.delete()
        // 2.5 s spans at least two heartbeat periods with the module gone, yet the connected label
        // must remain.
        idle(2500)
        assertEquals("已连接", text(R.id.is_connect))
        vm.hb(true)
        waitFor { text(R.id.is_connect) == "未连接" }
    }

    @Test
    fun checkShowsTheModulePhoto() {
        check()
        assertTrue(view<View>(R.id.pass).isVisible && view<ImageView>(R.id.image_view).drawable != null)
        assertEquals("SN1", vm.sn)
        assertTrue(photo.readBytes().contentEquals(File(MApp.app.filesDir, vm.imgName!!).readBytes()))
    }

    @Test
    fun moduleErrorKeepsTheSnAndOffersOnlyFail() {
        // The stub then answers PHOTO with ERR no photo; that message reaches the toast, and the
        // SN read before it is kept.
        photo.delete()
        check()
        assertEquals("no photo", ShadowToast.getTextOfLatestToast())
        assertFalse(view<View>(R.id.pass).isVisible)
        assertEquals("SN1", vm.sn)
    }

    @Test
    fun passIsSaved() {
        check()
        click(R.id.pass)
        waitFor { text(R.id.item_number) == "1条" }
        assertEquals(listOf(true, "SN1"), records().single().run { listOf(result, sn) })
        assertTrue(view<View>(R.id.start).isVisible)
    }

    @Test
    fun failPanelSavesTheSelectedReasons() {
        check()
        // The fail panel is added to this root as a second child, so the child count shows whether
        // the panel is open.
        val root = view<ViewGroup>(R.id.main)
        click(R.id.failed)
        click(R.id.cancel)
        assertEquals(1, root.childCount)
        click(R.id.failed)
        click(R.id.submit)
        assertEquals(2, root.childCount)
        // Children 0 and 3 are the outside and color reasons, as the stored flags below confirm.
        click(R.id.ll_error, 0)
        click(R.id.ll_error, 3)
        click(R.id.submit)
        assertEquals(1, root.childCount)
        waitFor { text(R.id.item_number) == "1条" }
        val flags = records().single().run { listOf(result, outsideException, interiorException, drivenException, colorException) }
        assertEquals(listOf(false, true, false, false, true), flags)
    }

    @Test
    fun configSetsTheTypeAndCancelRestoresIt() {
        // The label is a fixed prefix followed by the current freezer type.
        assertEquals("Acme" + vm.currentFreezerType, text(R.id.camera_producttype))
        click(R.id.config)
        click(R.id.ll_product, 1)
        click(R.id.ll_door, 1)
        click(R.id.confirm)
        assertEquals("Acme绿茶700冷暖型-双门", text(R.id.camera_producttype))
        click(R.id.config)
        click(R.id.ll_category, 0)
        click(R.id.cancel)
        click(R.id.config)
        assertTrue(view<ViewGroup>(R.id.ll_category).getChildAt(3).isSelected)
        click(R.id.confirm)
        click(R.id.pass)
        waitFor { text(R.id.item_number) == "1条" }
        assertEquals("绿茶700冷暖型-双门", records().single().freezerModel)
    }

    @Test
    fun fullScreenShowsThePhoto() {
        check()
        click(R.id.full_screen)
        assertTrue((next(FullActivity::class.java) as ImageView).drawable != null)
    }

    @Test
    fun allRecordsShowTheReasonsOfFailedOnes() {
        // The second insert is the newest, so it is the first row, and only that row shows its
        // reason view.
        runBlocking(Dispatchers.IO) {
            dao.insert(RecordItem())
            dao.insert(RecordItem(outsideException = true, colorException = true))
        }
        click(R.id.select_more)
        val list = next(FullItemActivity::class.java) as RecyclerView
        waitFor { list.childCount == 2 }
        val reasons = list.children.map { it.findViewById<View>(R.id.reason) }.toList()
        assertEquals(listOf(true, false), reasons.map { it.isVisible })
        reasons[0].performClick()
        assertEquals("外观、颜色", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun autoCheckRunsOncePerConnection() {
        click(R.id.sb_autocheck)
        assertFalse(view<View>(R.id.start).isVisible)
        waitFor { view<View>(R.id.pass).isVisible }
        click(R.id.pass)
        idle(2500)
        assertFalse(view<View>(R.id.pass).isVisible)
        // Unplugging, then replugging with a new SN, starts a fresh automatic check; the missing
        // newline does not matter because the stub trims.
        sn.delete()
        waitFor { text(R.id.is_connect) == "未连接" }
        sn.writeText("SN2")
        waitFor { view<View>(R.id.pass).isVisible }
        assertEquals("SN2", vm.sn)
    }

    @Test
    fun uploadPostsEachRecordOnceAndRetriesWhenRefused() {
        // Robolectric only records the start request, so the service is created here from that
        // intent.
        val service = Robolectric.buildService(UploadService::class.java, shadowOf(MApp.app).nextStartedService).create()
        vm.afterCheck()
        // No server listens yet, so the post fails and the record stays queued.
        idle(2500)
        assertFalse(records().single().uploaded)
        val port = URL(activity.getString(R.string.upload_url)).port
        // Listens on upload_url's port and prints each request body as one JSON line; it needs
        // python3 and the project folder as the working directory.
        val server = ProcessBuilder("python3", "stubs/upload_server.py", "$port").start()
        val printed = server.inputStream.bufferedReader()
        try {
            waitFor { vm.items.singleOrNull()?.uploaded == true }
            vm.afterCheck()
            waitFor { records().all { it.uploaded } }
            idle(2500)
            // Exactly two posts, ids 1 then 2, and nothing more printed, so each record was sent
            // once.
            assertEquals(listOf(1L, 2L), List(2) { JSONObject(printed.readLine()).getLong("id") })
            assertFalse(printed.ready())
        } finally {
            server.destroy()
            service.destroy()
        }
    }

    @Test
    fun eventBusHandsEventsOfTheirClassUntilUnregistered() {
        val got = mutableListOf<Any>()
        // Dispatchers.Unconfined runs each handler inside post, so got is filled before post
        // returns.
        EventBus.register("a", Dispatchers.Unconfined, String::class.java) { got.add("a$it") }
        EventBus.register("b", Dispatchers.Unconfined, String::class.java) { got.add("b$it") }
        EventBus.post("1")
        EventBus.unRegister("a")
        EventBus.post("2")
        EventBus.post(3)
        EventBus.unRegister("b")
        assertEquals(listOf("a1", "b1", "b2"), got)
    }

    @Test
    fun ldEventIsHandledOnce() {
        val got = mutableListOf<String>()
        val event = LDEvent("x")
        EventObserver<String> { got.add(it) }.run { onChanged(event); onChanged(event) }
        assertEquals(listOf("x"), got)
    }
}
