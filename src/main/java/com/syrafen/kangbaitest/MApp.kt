/*
 * Saves the running Application in app during onCreate, so code without a Context can reach it
 * afterwards, and installs Logger's Android adapter before any logging.
 */
package com.syrafen.kangbaitest

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class MApp : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
        Logger.addLogAdapter(AndroidLogAdapter())
    }

    companion object {
        lateinit var app: MApp
    }
}
