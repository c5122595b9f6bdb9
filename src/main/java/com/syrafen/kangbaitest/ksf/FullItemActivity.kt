/*
 * Lists every stored record in a RecyclerView that is the activity's whole content. The list opens
 * empty; a lifecycle-bound coroutine reads the records on the IO dispatcher and, back on the main
 * thread, appends them and redraws the adapter.
 */
package com.syrafen.kangbaitest.ksf

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrafen.kangbaitest.MApp
import com.syrafen.kangbaitest.ksf.db.AppDatabase
import com.syrafen.kangbaitest.ksf.db.RecordItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists every record, newest first, with the reason icons of the failed ones. */
class FullItemActivity : AppCompatActivity() {
    private val items = arrayListOf<RecordItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = ItemAdapter(items, true)
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        setContentView(list)
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so a read that finishes late never reaches a destroyed adapter.
        lifecycleScope.launch {
            items.addAll(withContext(Dispatchers.IO) { AppDatabase.getDatabase(MApp.app).recordDao().getAllItems() })
            adapter.notifyDataSetChanged()
        }
    }
}
