/*
 * Checks each cache mode of a GET request against a mock server, with BodyHandler keeping the
 * cache in memory. Every run blocks on Async until the request finishes; the test then inspects
 * the cache map, the requests the server recorded or the KoHttp log. The cache key is "cached"
 * because BodyHandler's readCache and writeCache index entries by getApi.
 */
package com.ko.http

import com.ko.http.config.IRequestCache
import com.ko.http.model.CacheMode
import com.ko.http.request.GetKoHttpRequest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CacheTest {
    private val server = MockWebServer()
    private val handler = BodyHandler()

    /**
     * Implements IRequestCache with the mode passed in, so one class serves every test here.
     */
    class Cached(override val cacheMode: CacheMode) : GetKoHttpRequest(), IRequestCache {
        override fun getApiCode() = "cached"
        override fun getApi() = "cached"
    }

    @Before
    fun setUp() = configure(server, handler)

    @After
    fun tearDown() = server.shutdown()

    private fun run(mode: CacheMode): String = runBlocking { Async<String>(Cached(mode)).await() }

    private fun answer(body: String) = server.enqueue(MockResponse().setBody(body))

    @Test
    fun noCacheSendsNoCacheHeader() {
        answer("ok")
        run(CacheMode.NO_CACHE)
        assertEquals("no-cache", server.takeRequest().getHeader("Cache-Control"))
    }

    @Test
    fun cacheOnlyServesCacheOrFetchesAndWrites() {
        answer("fresh")
        assertEquals("fresh", run(CacheMode.USE_CACHE_ONLY))
        assertEquals("fresh", handler.cache["cached"])
        // Overwriting the stored value shows that the second run reads the cache and not the
        // network, since the request count stays at one.
        handler.cache["cached"] = "stored"
        assertEquals("stored", run(CacheMode.USE_CACHE_ONLY))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun cacheFirstServesCacheAndRefreshesInBackground() {
        // Logging is switched on because the wait below counts the "请求完成" lines under tag KoHttp
        // to learn when each background refresh has ended.
        KoHttpConfig.kLogEnabled = true
        val uncaught = Collections.synchronizedList(ArrayList<Throwable>())
        // Errors escaping any thread are collected here, so the test can assert that the failing
        // refresh below raised none.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        handler.cache["cached"] = "stored"
        answer("fresh")
        assertEquals("stored", run(CacheMode.USE_CACHE_FIRST))
        // Both waits below share this ten-second deadline.
        val end = System.currentTimeMillis() + 10_000
        // The stored value was returned at once; this loop waits for the background fetch to
        // replace it with the server's answer.
        while (handler.cache["cached"] != "fresh" && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals("fresh", handler.cache["cached"])

        // a refresh that fails is only logged
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("fresh", run(CacheMode.USE_CACHE_FIRST))
        fun refreshes() = ShadowLog.getLogsForTag("KoHttp").count { "请求完成" in it.msg }
        // Stops once an error has escaped or two refreshes have logged completion, the second
        // being the one that met the 500.
        while (uncaught.isEmpty() && refreshes() < 2 && System.currentTimeMillis() < end) Thread.sleep(5)
        // The default handler is restored before asserting, so a failed assertion does not leave
        // the collector installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), uncaught)
        assertEquals(2, refreshes())
    }

    @Test
    fun cacheAfterFailureServesWrittenCacheWhenRequestFails() {
        answer("fresh")
        assertEquals("fresh", run(CacheMode.USE_CACHE_AFTER_FAILURE))
        server.enqueue(MockResponse().setResponseCode(500))
        // The 500 makes BodyHandler.requestSuccess throw, and this mode falls back to the value
        // the first run wrote.
        assertEquals("fresh", run(CacheMode.USE_CACHE_AFTER_FAILURE))

        // With the cache empty there is nothing to fall back on, so the IOException from
        // requestSuccess reaches the caller, which BodyHandler.requestFail returns unchanged.
        handler.cache.clear()
        server.enqueue(MockResponse().setResponseCode(500))
        try {
            run(CacheMode.USE_CACHE_AFTER_FAILURE)
            fail("no error")
        } catch (e: IOException) {
            assertEquals("HTTP 500", e.message)
        }
    }
}
