/*
 * Room database over RecordItem in record.db, built on the first getDatabase call and shared after
 * that. Synchronization makes concurrent first calls build it once, and tests can clear instance.
 */
package com.syrafen.kangbaitest.ksf.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [RecordItem::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun recordDao(): RecordDao

    companion object {
        internal var instance: AppDatabase? = null

        @Synchronized
        fun getDatabase(context: Context): AppDatabase = instance
            ?: Room.databaseBuilder(context, AppDatabase::class.java, "record.db").build().also { instance = it }
    }
}
