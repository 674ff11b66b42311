/*
 * Stores the application as a global context and appends each uncaught exception's timestamp and
 * stack trace to a private crash.log.
 */
package com.taltenix.app

import android.app.Application
import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Reading ctx before this line runs throws, because it is lateinit.
        ctx = this
        // 全局崩溃捕获: 任何未捕获异常追加写到 filesDir/crash.log。
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(Date())
                val text = Log.getStackTraceString(throwable)
                openFileOutput("crash.log", MODE_PRIVATE or MODE_APPEND).use {
                    it.write("\n=== $ts ===\n$text\n".toByteArray(Charsets.UTF_8))
                }
            } catch (_: Exception) {
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        lateinit var ctx: Context
    }
}
