package com.ko.http.tools

import android.util.Log
import com.ko.http.KoHttpConfig
import com.ko.http.request.HttpRequest
import kotlin.jvm.JvmStatic

object KoHttpLog {
    fun d(msg: String) {
        // Returns before any string is built, so disabled logging costs nothing.
        if (!KoHttpConfig.kLogEnabled) {
            return
        }
        // Prefixes the calling thread's name so lines from concurrent requests can be told apart.
        // The tag here is the fixed "KoHttp", not kLogTag.
        Log.d("KoHttp", "(${Thread.currentThread().name})$msg")
    }

    fun printLine(httpRequest: HttpRequest?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }

    }

    @JvmStatic
    fun printLog(httpRequest: HttpRequest?, log: String?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }

    }

    private fun getLogTag(httpRequest: HttpRequest?): String {
        var logTag = KoHttpConfig.kLogTag
        // A null request leaves the configured tag unchanged. Otherwise the request's own tag is
        // appended after a space.
        httpRequest?.let {
            logTag += " ${it.generateLogTag()}"
        }
        return logTag
    }

    fun printJson(httpRequest: HttpRequest?, json: String?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }

    }

    fun printKeyValue(httpRequest: HttpRequest?, key: String?, value: String?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }

    }

    @JvmStatic
    fun printThrowable(httpRequest: HttpRequest?, throwable: Throwable?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }

    }

    fun printStackTrace(httpRequest: HttpRequest?, stackTrace: Array<StackTraceElement>?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }

    }
}
