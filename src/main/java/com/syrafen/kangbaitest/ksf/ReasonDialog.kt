/*
 * Builds an alert dialog whose message lists, in a fixed order, the failure categories flagged on
 * the record, joined by 、. Outside and color flags give 外观、颜色, and no flags give an empty message.
 */
package com.syrafen.kangbaitest.ksf

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.syrafen.kangbaitest.ksf.db.RecordItem

class ReasonDialog(item: RecordItem, context: Context) : AlertDialog(context) {
    init {
        setTitle("不合格原因")
        setMessage(
            listOf(
                item.outsideException to "外观",
                item.interiorException to "内部",
                item.drivenException to "驱动",
                item.colorException to "颜色",
            ).filter { it.first }.joinToString("、") { it.second }
        )
    }
}
