/*
 * Writes HTTP debug output to Android logcat, and every entry is skipped unless
 * KoHttpConfig.kLogEnabled is set. Request-related entries share a tag built from the configured
 * tag plus the request's own tag, so one request's lines can be filtered together.
 */
package com.ko.http.tools

import android.util.Log
import com.ko.http.KoHttpConfig
import com.ko.http.request.HttpRequest
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object KoHttpLog {
    fun d(msg: String) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }
        // Uses the fixed tag "KoHttp" rather than kLogTag, and prefixes the calling thread's name.
        Log.d("KoHttp", "(${Thread.currentThread().name})$msg")
    }

    fun printLine(httpRequest: HttpRequest?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }
        printLog(httpRequest, "-".repeat(80))
    }

    @JvmStatic
    fun printLog(httpRequest: HttpRequest?, log: String?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }
        Log.d(getLogTag(httpRequest), "$log")
    }

    private fun getLogTag(httpRequest: HttpRequest?): String {
        // A base tag T and a request tag R give "T R"; a null request leaves T alone.
        var logTag = KoHttpConfig.kLogTag
        httpRequest?.let {
            logTag += " ${it.generateLogTag()}"
        }
        return logTag
    }

    fun printJson(httpRequest: HttpRequest?, json: String?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }
        // Indented when the text is a JSON object or array, as it is otherwise.
        val text = when (val value = runCatching { JSONTokener(json).nextValue() }.getOrNull()) {
            is JSONObject -> value.toString(4)
            is JSONArray -> value.toString(4)
            else -> json
        }
        // A parse failure is caught by runCatching, so the raw string is logged unchanged.
        printLog(httpRequest, text)
    }

    fun printKeyValue(httpRequest: HttpRequest?, key: String?, value: String?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }
        printLog(httpRequest, "$key = $value")
    }

    @JvmStatic
    fun printThrowable(httpRequest: HttpRequest?, throwable: Throwable?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }
        // Passing the throwable lets logcat append its stack trace after the toString message.
        Log.e(getLogTag(httpRequest), "$throwable", throwable)
    }

    fun printStackTrace(httpRequest: HttpRequest?, stackTrace: Array<StackTraceElement>?) {
        if (!KoHttpConfig.kLogEnabled) {
            return
        }
        val logTag = getLogTag(httpRequest)
        // A null array logs nothing.
        stackTrace?.forEach { Log.d(logTag, "at $it") }
    }
}
