/*
 * Shared fixtures for the tests: a handler that returns bodies as strings and keeps an in-memory
 * cache, a configure call that points the global KoHttpConfig at a mock server and resets
 * everything else, a URL whose port refuses connections, and a one-shot latch for results handed
 * over from other threads.
 */
package com.ko.http

import com.ko.http.config.IRequestHandler
import com.ko.http.config.IRequestInterceptor
import com.ko.http.config.impl.EasyRequestServer
import com.ko.http.request.HttpRequest
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.mockwebserver.MockWebServer
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** An app's handler: the body as a String, the error as it is, a cache kept in memory. */
open class BodyHandler : IRequestHandler {
    /**
     * Keyed by getApi, so requests with the same api path share an entry; tests read and write it
     * directly.
     */
    val cache = ConcurrentHashMap<String, Any>()
    /**
     * failures and failedCall record each error and the call it came from, so tests can count
     * failures and check whether the call was cancelled.
     */
    val failures = ArrayList<Throwable>()
    var failedCall: Call? = null

    @Suppress("UNCHECKED_CAST")
    override fun <T> requestSuccess(request: HttpRequest, call: Call, response: Response, type: Type): T {
        // A non-2xx answer becomes an IOException carrying the status code, for example "HTTP
        // 500", which the cache and retry tests rely on.
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        return response.body!!.string() as T
    }

    override fun requestFail(request: HttpRequest, call: Call?, e: Throwable): Throwable {
        failures += e
        failedCall = call
        return e
    }

    override fun readCache(request: HttpRequest, type: Type, cacheTime: Long): Any? = cache[request.getApi()]

    override fun <T> writeCache(request: HttpRequest, response: Response, result: T): Boolean {
        cache[request.getApi()] = result as Any
        return true
    }
}

/**
 * Every test calls this first, so all globals are reset and one test's settings do not carry into
 * the next.
 */
fun configure(server: MockWebServer, handler: IRequestHandler = BodyHandler()) = KoHttpConfig.initialize {
    kClient = OkHttpClient()
    kServer = EasyRequestServer(server.url("/").toString())
    kHandler = handler
    kInterceptor = object : IRequestInterceptor {}
    kGlobalInfoCreator = null
    kDialogFactory = null
    kLogEnabled = false
}

/** The address of a loopback port that nothing listens on any more. */
fun refusedUrl(): String = MockWebServer().run {
    start()
    // The server is shut down right after it starts, so connections to the returned address are
    // refused.
    url("/").toString().also { shutdown() }
}

/** Waits for a value that another thread hands in. */
class Result<T> {
    private val latch = CountDownLatch(1)
    @Volatile var value: T? = null

    fun set(v: T) {
        value = v
        latch.countDown()
    }

    fun await(): T {
        // Fails after ten seconds instead of blocking the test forever.
        check(latch.await(10, TimeUnit.SECONDS)) { "no result" }
        return value!!
    }
}
