/*
 * Tests what the bridge does with the signed-in session and the feed worker it schedules: storing
 * the token and base URL, scheduling or cancelling the unique works dap-feed and dap-feed-now,
 * turning feed items into notifications, and reporting a crash on the next start. State is read
 * back through a separate NativePrefs on the same application. WorkManager's test driver runs work
 * only when a test marks its delays and constraints as met. Files written under the portal rule's
 * root are what its server answers with.
 */
package com.fenlenix.master

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 6, 7, 8 and 17: session, notification setting, feed notifications, crash reports. */
@RunWith(RobolectricTestRunner::class)
class SessionFeedTest {
    @get:Rule val portal = Portal()
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A second NativePrefs over the same application sees what the bridge and worker write, so
     * tests read and seed state through it.
     */
    private val prefs = NativePrefs(app)

    @Before
    fun setUp() {
        // Granted before each test so the worker may post; one test denies it again to reach the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Writes the items as one JSON array, so two items a and b give [a,b], in the file the feed is
     * read from.
     */
    private fun feed(vararg items: String) = File(portal.root, "feed.json").writeText(items.joinToString(",", "[", "]"))

    /**
     * lastOrNull because a unique name may hold several entries after replacement; null when the
     * name was never enqueued.
     */
    private fun state(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().lastOrNull()?.state

    /**
     * Exactly one entry is expected; periodic work also needs its period delay marked as met
     * before the constraints, or it would not run.
     */
    private fun runWork(name: String) {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        if (work.periodicityInfo != null) driver.setPeriodDelayMet(work.id)
        driver.setAllConstraintsMet(work.id)
    }

    /**
     * Runs FeedWorker directly, outside WorkManager, and returns its result.
     */
    private fun runWorker() = TestListenableWorkerBuilder<FeedWorker>(app).build().startWork().get()

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun signingInStoresTheSessionAndSchedulesTheFeed() {
        val bridge = launch().get().bridge
        // The base is stored exactly as passed, trailing slash included.
        bridge.setSession("t1", portal.baseUrl + "/")
        assertEquals("t1", prefs.token)
        assertEquals(portal.baseUrl + "/", prefs.apiBase)
        assertEquals(WorkInfo.State.ENQUEUED, state("dap-feed"))
        assertEquals(WorkInfo.State.ENQUEUED, state("dap-feed-now"))

        // Signing out clears the token and cancels both works.
        bridge.clearSession()
        assertEquals("", prefs.token)
        assertEquals(WorkInfo.State.CANCELLED, state("dap-feed"))
        assertEquals(WorkInfo.State.CANCELLED, state("dap-feed-now"))
    }

    @Test
    fun onlyANewTokenResetsTheSeenSet() {
        val bridge = launch().get().bridge
        bridge.setSession("t1", portal.baseUrl)
        prefs.seenIds = setOf("a1")
        prefs.seeded = true
        // Setting the same token again keeps the seen set and the seeded flag; only a different
        // token clears both.
        bridge.setSession("t1", portal.baseUrl)
        assertEquals(setOf("a1"), prefs.seenIds)
        assertTrue(prefs.seeded)
        bridge.setSession("t2", portal.baseUrl)
        assertEquals(emptySet<String>(), prefs.seenIds)
        assertFalse(prefs.seeded)
    }

    @Test
    fun theNotificationSettingCancelsAndReschedules() {
        val activity = launch().get()
        val bridge = activity.bridge
        bridge.setNotificationsEnabled(true)
        // Without a session, enabling notifications schedules nothing.
        assertEquals(null, state("dap-feed"))

        bridge.setSession("t1", portal.baseUrl)
        prefs.seeded = true
        bridge.setNotificationsEnabled(false)
        assertFalse(bridge.notificationsEnabled())
        assertEquals(WorkInfo.State.CANCELLED, state("dap-feed"))
        bridge.setNotificationsEnabled(true)
        assertTrue(bridge.notificationsEnabled())
        // Turning notifications back on clears seeded, so the next run records items before any
        // are notified.
        assertFalse(prefs.seeded)
        assertEquals(WorkInfo.State.ENQUEUED, state("dap-feed"))

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission denied, the request reaches the activity, which asks the system for
        // POST_NOTIFICATIONS alone.
        bridge.requestNotificationPermission()
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun theFeedNotifiesNewItemsAfterTheFirstRun() {
        feed("""{"id":"a1","kind":"offer","title":"Old"}""")
        launch().get().bridge.setSession("t1", portal.baseUrl + "/")
        // The first run seeds: it records a1 as seen and posts nothing.
        runWork("dap-feed-now")
        assertTrue(prefs.seeded)
        assertEquals(setOf("a1"), prefs.seenIds)
        assertEquals(0, notifications().size)

        feed(
            """{"id":"a1","kind":"offer","title":"Old"}""",
            """{"id":"b2","kind":"offer","title":"An offer","body":"Open it","open":{"route":"family/offer","data":{"offer":"9"}}}""",
            """{"id":"c3","kind":"decision","title":"A decision","urgent":true,"application":"42","learner":"7"}""",
            """{"id":"d4","kind":"draft","title":"Draft"}"""
        )
        // The second run posts only the offer and the decision, since a1 was already seen and the
        // draft is not notified; all four ids still end up in the seen set.
        runWork("dap-feed")
        val posted = notifications()
        assertEquals(listOf("An offer", "A decision"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
        // Each notification opens MainActivity with a route extra: b2's open object is used as
        // given, while c3's application and learner become a family/application route.
        val routes = posted.map { JSONObject(shadowOf(it.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_ROUTE)!!) }
        assertEquals("family/offer", routes[0].getString("route"))
        assertEquals("9", routes[0].getJSONObject("data").getString("offer"))
        assertEquals("family/application", routes[1].getString("route"))
        assertEquals("42", routes[1].getJSONObject("data").getString("application"))
        assertEquals("7", routes[1].getJSONObject("data").getString("learner"))
        assertEquals(MainActivity::class.java.name, shadowOf(posted[0].contentIntent).savedIntent.component?.className)
        assertEquals(setOf("a1", "b2", "c3", "d4"), prefs.seenIds)
    }

    @Test
    fun theFeedDoesNothingWithoutASessionOrAnAnswer() {
        feed("""{"id":"a1","title":"One"}""")
        // Each case returns success without seeding, so a missing token, notifications off, a
        // non-200 answer or an unreachable server does not make WorkManager retry.
        assertEquals(ListenableWorker.Result.success(), runWorker())   // no token

        prefs.token = "t1"
        prefs.apiBase = portal.baseUrl
        prefs.notificationsEnabled = false
        assertEquals(ListenableWorker.Result.success(), runWorker())   // notifications off

        prefs.notificationsEnabled = true
        prefs.apiBase = portal.baseUrl + "/elsewhere"
        assertEquals(ListenableWorker.Result.success(), runWorker())   // not 200
        prefs.apiBase = "http://127.0.0.1:1"
        assertEquals(ListenableWorker.Result.success(), runWorker())   // no network
        assertFalse(prefs.seeded)
    }

    @Test
    fun aCrashIsReportedOnTheNextStart() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            launch().get().bridge.setSession("t1", portal.baseUrl + "/")
            // Invokes the installed handler directly as a crash would; it must write the trace to
            // last-crash.txt.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            val trace = File(app.filesDir, "last-crash.txt")
            assertTrue(trace.readText().contains("IllegalStateException: boom"))

            // The next launch sends the saved trace to the portal at the stored base and deletes
            // the file once the portal has taken it.
            launch()
            waitFor { !trace.exists() }
            val report = File(portal.root, "crash-reports.txt").readText()
            assertTrue(report.contains("app: android 1.6"))
            assertTrue(report.contains("IllegalStateException: boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun aCrashIsKeptWhenTheServerDoesNotTakeIt() {
        // The latch shows the report reached the server, which answers 500 with no body.
        val answered = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(500, -1); it.close(); answered.countDown() }
            start()
        }
        try {
            val trace = File(app.filesDir, "last-crash.txt").apply { writeText("trace") }
            prefs.apiBase = "http://127.0.0.1:${server.address.port}"
            CrashReporter.sendPending(app)
            assertTrue(answered.await(10, TimeUnit.SECONDS))
            // The sleep lets the reporter finish with the 500 reply before checking that the trace
            // was kept.
            Thread.sleep(300)
            assertTrue(trace.exists())
        } finally {
            server.stop(0)
        }
    }
}
