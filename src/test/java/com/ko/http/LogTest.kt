/*
 * Checks that request logging stays silent by default and, once enabled, goes to android.util.Log
 * under tags that ShadowLog records.
 */
package com.ko.http

import com.ko.http.request.GetKoHttpRequest
import com.ko.http.tools.KoHttpLog
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogTest {

    class LogRequest : GetKoHttpRequest() {
        override fun getApiCode() = "log"
        override fun getApi() = "log"
        fun log() {
            printKeyValue("name", "ko")
            KoHttpLog.printJson(this, "{\"a\":1}")
            KoHttpLog.d("done")
        }
    }

    private fun ours() = ShadowLog.getLogs().filter { it.tag.startsWith("Ko") }.map { "${it.tag}: ${it.msg}" }

    @Test
    fun logsThroughAndroidLogOnlyWhenEnabled() {
        // configure resets logging to off; the server is needed only for its address, so it is
        // closed straight away.
        MockWebServer().use { configure(it) }
        val request = LogRequest()
        request.log()
        assertEquals(emptyList<String>(), ours())

        KoHttpConfig.kLogEnabled = true
        KoHttpConfig.kLogTag = "KoTest"
        request.log()
        // Per-request lines use the configured tag plus the class's simple name and hashCode in
        // hex, while KoHttpLog.d uses tag KoHttp and prefixes the thread name; JSON is
        // pretty-printed with a four-space indent.
        val tag = "KoTest LogRequest@" + Integer.toHexString(request.hashCode())
        assertEquals(
            listOf("$tag: name = \"ko\"", "$tag: {\n    \"a\": 1\n}", "KoHttp: (${Thread.currentThread().name})done"),
            ours()
        )
    }
}
