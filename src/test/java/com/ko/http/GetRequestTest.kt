/*
 * Checks that a globally launched GET request sends its parameters as a query string and hands the
 * body to its callback on another thread, which Result waits for.
 */
package com.ko.http

import com.ko.http.request.GetKoHttpRequest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetRequestTest {
    private val server = MockWebServer()

    @Before
    fun setUp() = configure(server)

    @After
    fun tearDown() = server.shutdown()

    class UserRequest : GetKoHttpRequest() {
        override fun getApiCode() = "user"
        override fun getApi() = "api/user"
        override fun prepareRequestParams(params: com.ko.http.model.HttpParams) {
            // The expected query shows that a list value becomes one pair per element and a map
            // value contributes only its values, so ids=1&ids=2 and tag=x.
            params.putAll(mapOf("name" to "ko", "ids" to listOf(1, 2), "tag" to hashMapOf("a" to "x")))
        }
    }

    @Test
    fun globalLaunchSendsQueryAndHandsResultToBlock() {
        server.enqueue(MockResponse().setBody("hello"))
        val result = Result<String>()

        scopeHttpGlobal<String>(UserRequest()) { result.set(it) }

        assertEquals("hello", result.await())
        assertEquals("/api/user?name=ko&ids=1&ids=2&tag=x", server.takeRequest().path)
    }
}
