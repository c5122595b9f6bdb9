/*
 * Room queries over RecordItem; they block, so they run off the main thread. Listings go by id,
 * newest first except the upload queue, which goes oldest first. The booleans are stored as 0 and
 * 1, so WHERE result counts the passes.
 */
package com.syrafen.kangbaitest.ksf.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface RecordDao {
    @Insert
    fun insert(item: RecordItem): Long

    @Update
    fun update(item: RecordItem)

    @Query("SELECT COUNT(*) FROM RecordItem")
    fun findCount(): Long

    @Query("SELECT COUNT(*) FROM RecordItem WHERE result")
    fun findSuccessResultCount(): Long

    @Query("SELECT * FROM RecordItem ORDER BY id DESC LIMIT 20")
    fun getTop20Items(): List<RecordItem>

    @Query("SELECT * FROM RecordItem ORDER BY id DESC")
    fun getAllItems(): List<RecordItem>

    @Query("SELECT * FROM RecordItem WHERE NOT uploaded ORDER BY id")
    fun getNotUploadedItems(): List<RecordItem>
}
