/*
 * A coroutine on the IO dispatcher loops from onCreate until onDestroy cancels its scope. Each
 * round uploads the waiting records oldest first. Each record is marked and saved as uploaded only
 * after the server answers 200, so a refused record stays queued. An IOException ends the round
 * early and the later records wait too. RefreshTopDataEvent is posted at most once per round, and
 * only when something went up.
 */
package com.syrafen.kangbaitest.ksf

import android.app.Service
import android.content.Intent
import com.orhanobut.logger.Logger
import com.syrafen.kangbaitest.MApp
import com.syrafen.kangbaitest.R
import com.syrafen.kangbaitest.ksf.db.AppDatabase
import com.syrafen.kangbaitest.ksf.db.RecordItem
import com.syrafen.kangbaitest.util.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Every 2 s posts the records not yet uploaded to upload_url as JSON, then has the list reloaded. */
class UploadService : Service() {
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        val url = URL(getString(R.string.upload_url))
        scope.launch {
            while (true) {
                val dao = AppDatabase.getDatabase(MApp.app).recordDao()
                var uploaded = false
                try {
                    for (item in dao.getNotUploadedItems()) {
                        post(url, item)
                        item.uploaded = true
                        dao.update(item)
                        uploaded = true
                    }
                } catch (e: IOException) {
                    // the rest waits for the next round
                    Logger.e(e, "upload")
                }
                if (uploaded) EventBus.post(RefreshTopDataEvent)
                delay(2000)
            }
        }
    }

    private fun post(url: URL, item: RecordItem) {
        val json = JSONObject()
        // Every declared field is sent under its own name, result included. uploaded is still
        // false in what is sent, and JSONObject.put with a null value drops the key, so a record
        // without an sn has no sn entry.
        for (field in RecordItem::class.java.declaredFields) {
            field.isAccessible = true
            json.put(field.name, field.get(item))
        }
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.doOutput = true
            connection.outputStream.use { it.write(json.toString().toByteArray()) }
            // Only status 200 counts as accepted; any other code, 201 or 204 included, ends the
            // round.
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
        } finally {
            connection.disconnect()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
