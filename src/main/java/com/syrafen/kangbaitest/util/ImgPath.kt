/*
 * Maps a photo name to its path in the app's private filesDir.
 */
package com.syrafen.kangbaitest.util

import android.content.Context
import java.io.File

fun getImgPath(context: Context, name: String): String = File(context.filesDir, name).path
