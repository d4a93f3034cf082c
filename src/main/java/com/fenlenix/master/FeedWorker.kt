/*
 * Polls the server's feed in the background and posts a system notification for each non-draft
 * item whose id was absent on the previous poll. doWork reads the session and settings from
 * NativePrefs, fetch returns the item array or null, and notify builds a notification that opens
 * MainActivity at the item's route. The seen-id set and the seeded flag carry state between runs.
 * schedule registers a periodic job plus an immediate one-off run, and cancel removes both.
 */
package com.fenlenix.master

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native background changes-feed: polls GET /api/feed with the session bearer,
 * alerts only on items not seen before (drafts excluded), and posts them to a system
 * notification channel. Scheduled through WorkManager every 15 minutes.
 */
class FeedWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Every path returns success, so WorkManager never retries or backs off; the next scheduled
     * run simply tries again.
     */
    override fun doWork(): Result {
        val prefs = NativePrefs(applicationContext)
        if (prefs.token.isEmpty() || prefs.apiBase.isEmpty() || !prefs.notificationsEnabled) {
            return Result.success() // not signed in / silent mode — nothing to do, not an error
        }
        val items = try {
            fetch(prefs)
        } catch (_: Exception) {
            return Result.success() // transient — try again next cycle rather than show a failure
        } ?: return Result.success()
        val seen = prefs.seenIds
        // Example: seen is {a} and the feed returns a, b (kind draft) and c; fresh is [c], so only
        // c can alert.
        val fresh = (0 until items.length()).map { items.getJSONObject(it) }.filter {
            !seen.contains(it.getString("id")) && it.optString("kind") != "draft"
        }
        // Only alert once we've seen a baseline (first run after sign-in seeds the set).
        if (prefs.seeded) fresh.forEach { notify(it) }
        // The stored set is replaced by every id in this response, drafts included, so ids gone
        // from the feed are dropped and b is not alerted later if its kind changes. In the example
        // seen becomes {a, b, c}.
        prefs.seenIds = (0 until items.length()).map { items.getJSONObject(it).getString("id") }.toSet()
        prefs.seeded = true
        return Result.success()
    }

    /**
     * Returns null on a non-200 status or when the body has no items array; network and JSON
     * errors propagate to doWork, which treats them as transient. The connection is closed in
     * every case.
     */
    private fun fetch(prefs: NativePrefs): JSONArray? {
        val url = URL("${prefs.apiBase.trimEnd('/')}/api/feed")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000
            setRequestProperty("Authorization", "Bearer ${prefs.token}")
        }
        try {
            if (conn.responseCode != 200) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body).optJSONArray("items")
        } finally { conn.disconnect() }
    }

    private fun notify(item: JSONObject) {
        val ctx = applicationContext
        // On Android 13 and later, without the notification permission the item is skipped
        // silently, though doWork still records it as seen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        ensureChannel(ctx)
        // Without an explicit open object, a route to the family application screen is built from
        // the item's application and learner fields, which getString requires.
        val open = item.optJSONObject("open") ?: JSONObject().put("route", "family/application")
            .put("data", JSONObject().put("application", item.getString("application")).put("learner", item.getString("learner")))
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(MainActivity.EXTRA_ROUTE, open.toString())
        // The hash of the item id is both the request code and the notification id, so each item
        // keeps its own intent extras and reposting the same id replaces its notification instead
        // of adding one.
        val pi = PendingIntent.getActivity(ctx, item.getString("id").hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_dap)   // small-icon notifications use alpha only
            .setContentTitle(item.getString("title"))
            .setContentText(item.optString("body"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.optString("body")))
            .setPriority(if (item.optBoolean("urgent")) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        NotificationManagerCompat.from(ctx).notify(item.getString("id").hashCode(), n)
    }

    companion object {
        private const val CHANNEL = "applications"
        private const val WORK = "dap-feed"

        /**
         * Creates the channel once on Android 8 and later; an existing channel is left as is, and
         * earlier versions have no channels.
         */
        fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mgr = ctx.getSystemService(NotificationManager::class.java)
                if (mgr.getNotificationChannel(CHANNEL) == null) {
                    mgr.createNotificationChannel(NotificationChannel(CHANNEL, "Applications", NotificationManager.IMPORTANCE_DEFAULT).apply {
                        description = "Offers, document requests and decisions"
                    })
                }
            }
        }

        /** Keeps an existing periodic schedule; safe to call repeatedly. */
        fun schedule(ctx: Context) {
            // Both requests require a connected network, so they wait rather than run offline.
            val req = PeriodicWorkRequest.Builder(FeedWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
            // Also kick an immediate check instead of waiting up to the 15-min period.
            val now = OneTimeWorkRequest.Builder(FeedWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // REPLACE drops any pending one-off check, so repeated calls queue at most one
            // immediate run.
            WorkManager.getInstance(ctx).enqueueUniqueWork("dap-feed-now", ExistingWorkPolicy.REPLACE, now)
        }

        /**
         * Cancels the periodic and the one-off work by their unique names.
         */
        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
            WorkManager.getInstance(ctx).cancelUniqueWork("dap-feed-now")
        }
    }
}
