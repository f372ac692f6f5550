/*
 * Exercises the request pipeline against a mock server: form and JSON bodies, the order in which
 * global info, per-request hooks and interceptor calls run, per-request overrides of server,
 * handler and interceptor, error mapping through requestFail, and retries. Each test blocks on
 * Async until the result or error arrives, and BodyHandler records every failure so the tests can
 * count them. configure resets the global config before every test, so settings such as
 * kGlobalInfoCreator do not carry over.
 */
package com.ko.http

import com.ko.http.config.IRequestGlobalInfoCreator
import com.ko.http.config.IRequestHandler
import com.ko.http.config.IRequestInterceptor
import com.ko.http.config.IRequestServer
import com.ko.http.exception.KoCallIOException
import com.ko.http.model.HttpHeaders
import com.ko.http.model.HttpParams
import com.ko.http.request.GetKoHttpRequest
import com.ko.http.request.HttpRequest
import com.ko.http.request.PostFormRequest
import com.ko.http.request.PostJsonRequest
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * OtherServer takes no constructor argument and is passed as a class, so its host comes from this
 * file-level variable, which the test sets before use.
 */
private var otherHost = ""

@RunWith(RobolectricTestRunner::class)
class RequestTest {
    private val server = MockWebServer()
    private val handler = BodyHandler()

    /**
     * Minimal GET request; the optional map lets tests add query pairs without writing another
     * subclass.
     */
    open class Ping(private val params: Map<String, Any> = emptyMap()) : GetKoHttpRequest() {
        override fun getApiCode() = "ping"
        override fun getApi() = "ping"
        // this.params is the constructor map, while the bare name is the HttpParams argument being
        // filled.
        override fun prepareRequestParams(params: HttpParams) = params.putAll(this.params)
    }

    class OtherServer : IRequestServer {
        override fun getHost() = otherHost
    }

    @Before
    fun setUp() = configure(server, handler)

    @After
    fun tearDown() = server.shutdown()

    private fun run(request: HttpRequest): String = runBlocking { Async<String>(request).await() }

    @Test
    fun postFormSendsParamsInFormBody() {
        server.enqueue(MockResponse().setBody("ok"))
        run(object : PostFormRequest() {
            override fun getApiCode() = "form"
            override fun getApi() = "form"
            // The form body keeps insertion order and sends 3 as its text, giving name=ko&age=3.
            override fun prepareRequestParams(params: HttpParams) = params.putAll(mapOf("name" to "ko", "age" to 3))
        })
        val sent = server.takeRequest()
        assertEquals("POST /form", "${sent.method} ${sent.path}")
        assertEquals("name=ko&age=3", sent.body.readUtf8())
    }

    @Test
    fun postJsonSendsUnescapedUtf8Json() {
        server.enqueue(MockResponse().setBody("ok"))
        run(object : PostJsonRequest() {
            override fun getApiCode() = "json"
            override fun getApi() = "json"
            // The slash checks that the sent JSON carries no \/ escape; é makes the 25-character
            // body 26 bytes in UTF-8, which Content-Length confirms.
            override fun prepareRequestParams(params: HttpParams) = params.putAll(mapOf("path" to "a/b", "name" to "é"))
        })
        val sent = server.takeRequest()
        assertEquals("application/json; charset=utf-8", sent.getHeader("Content-Type"))
        assertEquals("{\"path\":\"a/b\",\"name\":\"é\"}", sent.body.readUtf8())
        assertEquals("26", sent.getHeader("Content-Length"))
    }

    @Test
    fun pipelineRunsInOrder() {
        val steps = ArrayList<String>()
        // The global creator records a step so the test can place it among the hooks.
        KoHttpConfig.kGlobalInfoCreator = object : IRequestGlobalInfoCreator {
            override fun createGlobalParams() = mutableMapOf("g" to "1").also { steps += "global" }
            override fun createGlobalHeader() = mutableMapOf("X-Global" to "1")
        }
        val request = object : Ping(mapOf("p" to "2")) {
            override fun prepareRequestParams(params: HttpParams) = super.prepareRequestParams(params).also { steps += "params" }
            override fun prepareRequestHeaders(headers: HttpHeaders) =
                headers.putAll(mapOf("X-Name" to "é")).also { steps += "headers" }
            // Receives the interceptor's replaced body, which shows the success hook runs after
            // interceptResponse.
            override fun onHandlerRequestSuccessAfter(result: Any) { steps += "after $result" }
        }
        request.interceptor(object : IRequestInterceptor {
            override fun interceptExecute(request: HttpRequest) { steps += "execute" }
            override fun interceptArguments(request: HttpRequest, params: HttpParams, headers: HttpHeaders) {
                steps += "arguments ${params["g"]}${params["p"]}"
            }
            override fun interceptRequest(httpRequest: HttpRequest, request: Request): Request {
                steps += "request"
                return request.newBuilder().header("X-Intercepted", "yes").build()
            }
            override fun interceptResponse(httpRequest: HttpRequest, response: Response): Response {
                steps += "response"
                return response.newBuilder().body("replaced".toResponseBody()).build()
            }
        })
        server.enqueue(MockResponse().setBody("ok"))

        assertEquals("replaced", run(request))
        // interceptArguments sees both g and p, so global and request params are merged before it
        // runs, and the request and response hooks wrap the network call.
        assertEquals(
            listOf("execute", "global", "params", "headers", "arguments 12", "request", "response", "after replaced"),
            steps
        )
        val sent = server.takeRequest()
        // Global and request params end up in one query, with the global pair first.
        assertEquals("/ping?g=1&p=2", sent.path)
        assertEquals("1", sent.getHeader("X-Global"))
        // OkHttp rejects é in a header value, so it arrives URL-encoded as its UTF-8 bytes.
        assertEquals("%C3%A9", sent.getHeader("X-Name"))
        assertEquals("yes", sent.getHeader("X-Intercepted"))
    }

    @Test
    fun overridesReplaceGlobalConfig() {
        // A second server checks the per-request server override, given once as a URL string and
        // once as an IRequestServer class.
        val other = MockWebServer()
        otherHost = other.url("/").toString()
        // One answer for each override form; requestCount then confirms that both calls reached
        // this server.
        repeat(2) { other.enqueue(MockResponse().setBody("other")) }
        assertEquals("other", run(Ping().server(otherHost)))
        assertEquals("other", run(Ping().server(OtherServer::class.java)))
        assertEquals(2, other.requestCount)
        other.shutdown()

        repeat(3) { server.enqueue(MockResponse().setBody("ok")) }
        // A handler override that uppercases BodyHandler's string, so "ok" comes back as "OK".
        val upper = object : BodyHandler() {
            override fun <T> requestSuccess(request: HttpRequest, call: Call, response: Response, type: java.lang.reflect.Type): T =
                super.requestSuccess<String>(request, call, response, type).uppercase() as T
        }
        assertEquals("OK", run(Ping().handler(upper)))
        assertEquals("intercepted", run(Ping().interceptor(object : IRequestInterceptor {
            override fun interceptResponse(httpRequest: HttpRequest, response: Response) =
                response.newBuilder().body("intercepted".toResponseBody()).build()
        })))
        // A request that itself implements IRequestHandler acts as its own handler; delegation to
        // BodyHandler supplies the other methods, and only requestSuccess is changed.
        class SelfHandled : Ping(), IRequestHandler by BodyHandler() {
            override fun <T> requestSuccess(request: HttpRequest, call: Call, response: Response, type: java.lang.reflect.Type): T =
                "self" as T
        }
        assertEquals("self", run(SelfHandled()))
    }

    @Test
    fun failureGoesThroughRequestFail() {
        // Wraps the error so the test can see that requestFail's return value is what the caller
        // receives.
        val mapping = object : BodyHandler() {
            override fun requestFail(request: HttpRequest, call: Call?, e: Throwable): Throwable =
                IllegalStateException("mapped", super.requestFail(request, call, e))
        }
        try {
            // refusedUrl points at a port with no listener, so the connection fails before any
            // response arrives.
            run(Ping().server(refusedUrl()).handler(mapping))
            fail("no error")
        } catch (e: IllegalStateException) {
            assertEquals("mapped", e.message)
        }
        // The network failure reaches requestFail exactly once, as a KoCallIOException, before it
        // is mapped.
        assertTrue(mapping.failures.single() is KoCallIOException)
    }

    @Test
    fun retriesUntilGoodAnswer() {
        // Two 500s and then a good answer: with two retries allowed, three calls are made and each
        // 500 goes through requestFail, giving two recorded failures.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(500)) }
        server.enqueue(MockResponse().setBody("good"))
        val request = object : Ping() {
            override fun getNeedRetryCount() = 2
        }
        assertEquals("good", run(request))
        assertEquals(3, server.requestCount)
        assertEquals(2, handler.failures.size)
    }
}
