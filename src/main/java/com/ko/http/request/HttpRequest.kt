/*
 * Builds and runs one OkHttp request as a suspend call, with pluggable host, client, cache,
 * handler and interceptor strategies. The strategy fields start from the KoHttpConfig defaults.
 * They are replaced by the subclass itself in init when it implements a strategy interface, and
 * then by the fluent setters. executeReal first consults the cache, otherwise ties the call to the
 * caller's job and runs fetchRequestResult. That merges global and subclass params and headers,
 * passes them through the interceptor, executes the call synchronously, lets the handler parse the
 * response and writes the cache. Failures go to the handler and are retried by recursion, with
 * retry and cache flags kept on the instance.
 */
package com.ko.http.request

import com.ko.http.KoHttpConfig
import com.ko.http.KoHttpUtils
import com.ko.http.config.IRequestCache
import com.ko.http.config.IRequestClient
import com.ko.http.config.IRequestGlobalInfoCreator
import com.ko.http.config.IRequestHandler
import com.ko.http.config.IRequestHost
import com.ko.http.config.IRequestInterceptor
import com.ko.http.config.IRequestOther
import com.ko.http.config.IRequestServer
import com.ko.http.config.impl.EasyRequestServer
import com.ko.http.exception.KoCallIOException
import com.ko.http.model.CacheMode
import com.ko.http.model.HttpHeaders
import com.ko.http.model.HttpParams
import com.ko.http.scope.KoHttpGlobalScope
import com.ko.http.tools.KoHttpLog
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

/**
 * Subclasses supply the API path, API code and the way params are put on the Request.Builder;
 * retry count and pre-request delay come from IRequestOther and default to zero here.
 */
abstract class HttpRequest : IRequestOther {

    /**
     * Host, cache and client all default to the same KoHttpConfig.kServer object, and server(...)
     * replaces all three together.
     */
    var mRequestHost: IRequestHost = KoHttpConfig.kServer

    var mGlobalInfoCreator: IRequestGlobalInfoCreator? = KoHttpConfig.kGlobalInfoCreator

    var mRequestCache: IRequestCache = KoHttpConfig.kServer

    var mRequestClient: IRequestClient = KoHttpConfig.kServer

    var mRequestHandler: IRequestHandler = KoHttpConfig.kHandler

    var mRequestInterceptor: IRequestInterceptor = KoHttpConfig.kInterceptor
        private set

    var mTag: String? = null
        private set

    /**
     * Number of retries already made; executeReal compares it with getNeedRetryCount and only ever
     * increments it.
     */
    var _yetRetryCount = 0

    abstract fun getApiCode(): String

    /**
     * These containers are shared by every attempt, so global params and headers are put into them
     * again on each retry.
     */
    val _params = HttpParams()
    val _headers = HttpHeaders()

    /**
     * Strong reference handed to requestFail; the weak reference below is only used by the
     * cancellation listener and is cleared after each attempt.
     */
    private var _call: Call? = null

    var _callWeakRef: WeakReference<Call>? = null

    /**
     * Creates the server through its no-arg constructor by reflection; construction failures are
     * rethrown unchecked.
     */
    fun server(server: Class<out IRequestServer>): HttpRequest {
        try {
            return server(server.newInstance())
        } catch (e: InstantiationException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }
    }

    /**
     * A null host fails at once with a NullPointerException from the non-null assertion.
     */
    fun server(host: String?): HttpRequest {
        return server(EasyRequestServer(host!!))
    }

    /**
     * One IRequestServer fills the host, client and cache roles at once.
     */
    fun server(server: IRequestServer): HttpRequest {
        mRequestHost = server
        mRequestClient = server
        mRequestCache = server
        return this
    }

    fun handler(handler: IRequestHandler): HttpRequest {
        mRequestHandler = handler
        return this
    }

    fun interceptor(interceptor: IRequestInterceptor): HttpRequest {
        mRequestInterceptor = interceptor
        return this
    }

    /**
     * Runs during base-class construction, before subclass property initializers, yet the
     * is-checks see the final runtime class, so a subclass that implements a strategy interface
     * becomes its own strategy.
     */
    init {

        initConfig()
    }

    /**
     * 初始化配置
     * @return [HttpRequest]
     */
    private fun initConfig(): HttpRequest {
        // Order of precedence: the KoHttpConfig defaults, then these self-implemented roles, then
        // any later server/handler/interceptor call.
        if (this is IRequestHost) {
            mRequestHost = this
        }
        if (this is IRequestClient) {
            mRequestClient = this
        }
        if (this is IRequestCache) {
            mRequestCache = this
        }
        if (this is IRequestHandler) {
            mRequestHandler = this
        }
        if (this is IRequestInterceptor) {
            mRequestInterceptor = this
        }
        return this
    }

    /**
     * 失败重试次数
     * @return Int
     */
    override fun getNeedRetryCount(): Int {
        return 0
    }

    /**
     * 请求前延迟时长
     * @return Long
     */
    override fun getDelayMills(): Long {
        return 0
    }

    /**
     * 获取请求地址
     * @return String
     */
    open fun getRequestUrl(): String {
        // Plain concatenation with no slash handling: host "H/" and api "v1/x" give "H/v1/x".
        return mRequestHost.getHost() + getApi()
    }

    abstract fun addRequestParams(builder: Request.Builder, params: HttpParams)

    /**
     * 创建请求
     * @param params 请求参数
     * @param headers 请求头
     * @return [Request]
     */
    fun createRequest(params: HttpParams, headers: HttpHeaders): Request {
        val requestBuilder = Request.Builder()
        // Only NO_CACHE adds an explicit no-cache Cache-Control; other modes leave OkHttp's
        // default caching headers.
        if (mRequestCache.cacheMode == CacheMode.NO_CACHE) {
            val cacheControl = CacheControl.Builder().noCache().build()
            requestBuilder.cacheControl(cacheControl)
        }
        // Headers are added before params, so addRequestParams works on a builder that already
        // carries them.
        addRequestHeader(requestBuilder, headers)
        addRequestParams(requestBuilder, params)
        return requestBuilder.build()
    }

    /**
     * 创建参数列表
     * @param creator 全局请求信息构建器
     * @return Map<String, String>?
     */
    open fun createGlobalParams(creator: IRequestGlobalInfoCreator): Map<String, String>? {
        return creator.createGlobalParams()
    }

    /**
     * 创建请求头列表
     * @param creator 全局请求信息构建器
     * @return Map<String, String>?
     */
    open fun createGlobalHeader(creator: IRequestGlobalInfoCreator): Map<String, String>? {
        return creator.createGlobalHeader()
    }

    abstract fun getApi(): String

    /**
     * 准备在请求之前添加请求参数
     * @param params  请求参数
     */
    open fun prepareRequestParams(params: HttpParams) {

    }


    /**
     * 准备在请求之前添加请求头参数
     * @param headers  请求头
     */
    open fun prepareRequestHeaders(headers: HttpHeaders) {

    }

    open fun onHandlerRequestSuccessAfter(result: Any) {

    }

    /**
     * 添加请求头参数
     * @param requestBuilder 同步请求构造器
     * @param headers 请求头参数
     */
    protected fun addRequestHeader(requestBuilder: Request.Builder, headers: HttpHeaders) {
        // An empty header set leaves the builder untouched.
        if (headers.isEmpty()) {
            return
        }

        for (key in headers.getKeys()) {
            val value = headers.get(key)

            // OkHttp rejects header names or values with disallowed characters by
            // IllegalArgumentException; the pair is then retried in encoded form, and if that is
            // still rejected the exception propagates.
            try {
                requestBuilder.addHeader(key, value)
            } catch (e: IllegalArgumentException) {
                val encodeKey: String = KoHttpUtils.encodeString(key)
                val encodeValue: String = KoHttpUtils.encodeString(value)
                requestBuilder.addHeader(encodeKey, encodeValue)
                if (KoHttpConfig.kLogEnabled) {
                    e.printStackTrace()
                }
            }
        }
    }

    protected fun printKeyValue(key: String?, value: Any) {
        // Strings and enums are logged in quotes so they stand apart from numbers and booleans.
        val logValue: String = if (value is Enum<*>) {
            "\"$value\""
        } else if (value is String) {
            "\"$value\""
        } else {
            value.toString()
        }
        KoHttpLog.printKeyValue(this, key, logValue)
    }

    /**
     * @return tag
     */
    fun generateLogTag(): String {
        // Yields class name plus hex identity hash, for example "LoginApi@1b6d3586".
        return javaClass.simpleName + "@" + Integer.toHexString(hashCode())
    }

    open fun getRequestCache(): IRequestCache {
        return mRequestCache
    }

    fun getRequestParams(): HttpParams {
        return _params
    }

    fun getRequestHeaders(): HttpHeaders {
        return _headers
    }

    private var isOnlyWriteCacheData = false
    private var hasReadCacheResult = false

    /**
     * The background refresh applies only to USE_CACHE_FIRST and only until one refresh has been
     * started.
     */
    private fun isNeedAsyncWriteCache(): Boolean {
        return mRequestCache.cacheMode == CacheMode.USE_CACHE_FIRST && !isOnlyWriteCacheData
    }

    suspend fun adjustWriteCacheData(
        scopeContext: CoroutineContext,
        scope: CoroutineScope,
        type: Type
    ) {
        val isNeed = isNeedAsyncWriteCache()
        // Both conditions are needed: a cache hit has been served and no refresh is running yet;
        // setting isOnlyWriteCacheData blocks a second launch.
        if (hasReadCacheResult && isNeed) {
            isOnlyWriteCacheData = true
            if (KoHttpConfig.kLogEnabled) {
                KoHttpLog.d("HttpRequest 缓存 正在异步请求")
            }
            // Passing a fresh SupervisorJob detaches this coroutine from the scope's job. A failed
            // refresh then does not cancel the caller, and cancelling the scope does not stop the
            // refresh. The result, or the error, is only logged; only the cache write inside
            // fetchRequestResult matters.
            scope.launch(SupervisorJob()) {
                withContext(Dispatchers.IO) {
                    // runCatching keeps any failure, including exhausted retries, inside the
                    // detached coroutine as a failed Result that is only logged.
                    val result = runCatching { executeReal<Any?>(scopeContext, scope, type) }
                    if (KoHttpConfig.kLogEnabled) {
                        KoHttpLog.d("HttpRequest 缓存 请求完成=$result")
                    }
                }
            }
        }
    }

    /**
     * 执行请求
     * @param scopeContext 协程上下文
     * @param scope 协程作用域
     * @param R 结果
     * @return R
     */
    suspend inline fun <reified R> executeInline(
        scopeContext: CoroutineContext,
        scope: CoroutineScope
    ): R {
        // getRType keeps the full generic type, such as List<User>, so the handler can parse
        // generic results; the cast to R is unchecked.
        return executeReal<R>(scopeContext, scope, getRType<R>()) as R
    }

    /**
     * 执行请求
     * @param scopeContext 协程上下文
     * @param scope 协程作用域
     * @param type 结果类型
     * @param R 结果
     * @return R?
     */
    @OptIn(InternalCoroutinesApi::class)
    suspend fun <R> executeReal(
        scopeContext: CoroutineContext,
        scope: CoroutineScope,
        type: Type
    ): R? {
        // The delay is repeated on every retry because each retry re-enters this method.
        if (getDelayMills() > 0) {
            delay(getDelayMills())
        }
        if (KoHttpConfig.kLogEnabled) {
            KoHttpLog.d("HttpRequest executeReal 开始请求 url=${getRequestUrl()}")
        }

        var jobHandle: DisposableHandle? = null

        try {

            // Before the request, the cache is consulted only in USE_CACHE_ONLY and USE_CACHE_FIRST
            // modes (USE_CACHE_AFTER_FAILURE reads it on failure, below). After one hit,
            // readCacheResult returns null, so retries and the background refresh always go to the
            // network.
            val readResult = readCacheResult(type)
            if (KoHttpConfig.kLogEnabled) {
                KoHttpLog.d("HttpRequest 缓存 读取结果 result=${readResult != null} api=${mRequestHost.getHost() + getApi()}")
            }
            // A null here means either a cache miss or a mode that does not read before the
            // request.
            if (readResult != null) {
                hasReadCacheResult = true
                adjustWriteCacheData(scopeContext, scope, type)
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d("HttpRequest 缓存 返回结果给调用方")
                }
                return readResult as R
            }

            // Ties the OkHttp call to the caller's job, so cancelling the coroutine cancels the
            // blocking execute() at once, while the job still waits for this request. The handle is
            // disposed in finally so a finished request leaves no listener behind.
            jobHandle = scopeContext.job.invokeOnCompletion(onCancelling = true) { error ->
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d("HttpRequest 父Job完成..取消call.1.isCancel=${error is CancellationException} api=${getApi()} e=${error}")
                }
                if (error is CancellationException) {
                    _callWeakRef?.get()?.cancel()
                }
            }

            return fetchRequestResult(type) as R?

        } catch (e: Throwable) {
            if (KoHttpConfig.kLogEnabled) {
                KoHttpLog.d("execute 异常 api=${mRequestHost.getHost() + getApi()} e=${e}")
            }
            // The handler may replace the exception, and its return value is what is finally
            // thrown.
            val finalE = mRequestHandler.requestFail(this, _call, e)
            // Retries stop when the count is reached or the caller's job is cancelled or
            // completed. With getNeedRetryCount 2, the first failure sees 0 < 2 and retries with
            // count 1, the second retries with count 2, the third throws: three attempts in all.
            if (_yetRetryCount >= getNeedRetryCount() || scopeContext.job.isCancelled || scopeContext.job.isCompleted) {
                // USE_CACHE_AFTER_FAILURE serves the cache it wrote when the request finally fails.
                if (mRequestCache.cacheMode == CacheMode.USE_CACHE_AFTER_FAILURE) {
                    // A null cache read falls through to the throw below.
                    mRequestHandler.readCache(this, type, mRequestCache.cacheTimeMs)?.also { return it as R }
                }
                throw finalE
            } else {
                ++_yetRetryCount
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d("execute 异常 准备请求..已重试=${_yetRetryCount} 需要=${getNeedRetryCount()}")
                }
                // Each recursive attempt registers and disposes its own job listener; its finally
                // runs before the outer one.
                return executeReal(scopeContext, scope, type)
            }
        } finally {
            KoHttpLog.d("execute 完成 finally callWeakRef=$_callWeakRef jobHandle=$jobHandle")
            // Clearing the reference means a cancellation arriving after this attempt cannot reach
            // a finished call.
            _callWeakRef?.clear()
            _callWeakRef = null
            jobHandle?.dispose()
        }
    }

    private fun startRequestRefreshCache() {
        val scope = KoHttpGlobalScope

        scope.launch {
            delay(3000)

            if (KoHttpConfig.kLogEnabled) {
                KoHttpLog.d("HttpRequest 延迟3000完成")
            }
        }
    }

    private fun fetchRequestResult(resultType: Type): Any? {
        // interceptExecute runs before any params or headers are merged.
        mRequestInterceptor.interceptExecute(this)
        //设置全局参数
        if (mGlobalInfoCreator != null) {
            _params.putAll(createGlobalParams(mGlobalInfoCreator!!))
            _headers.putAll(createGlobalHeader(mGlobalInfoCreator!!))
        }
        //设置请求前 请求参数
        prepareRequestParams(_params)
        //设置请求前 请求头参数
        prepareRequestHeaders(_headers)

        // The interceptor sees the params and headers after global values and subclass hooks have
        // been applied.
        mRequestInterceptor.interceptArguments(this, _params, _headers)

        val request = createRequest(_params, _headers)
        val interceptRequest = mRequestInterceptor.interceptRequest(this, request)

        // A new Call is created for every attempt, so retries never reuse an executed call.
        val call = mRequestClient.getOkHttpClient().newCall(interceptRequest)
        _callWeakRef = WeakReference(call)
        _call = call

        var response = try {
            // Blocks the current thread; a cancel from the job listener ends it with an
            // IOException.
            call.execute()
        } catch (e: IOException) {
            // IO failures, cancellation included, are wrapped in KoCallIOException, with an empty
            // message when the original has none.
            throw KoCallIOException(e.message ?: "", e)
        }
        response = mRequestInterceptor.interceptResponse(this, response)
        // Parsing errors thrown by the handler reach the catch in executeReal and count as a
        // failed attempt.
        val result = mRequestHandler.requestSuccess<Any>(this, call, response, resultType)

        // Runs before the cache write, so an exception here skips the write and fails the attempt.
        onHandlerRequestSuccessAfter(result)

        writeCacheResult(result, response)

        return result
    }

    /**
     * Write errors are logged and swallowed, so a failed cache write never fails the request.
     */
    private fun writeCacheResult(result: Any?, response: Response) {
        val cacheMode = mRequestCache.cacheMode
        // NO_CACHE and any other mode skip writing.
        if (cacheMode == CacheMode.USE_CACHE_ONLY || cacheMode == CacheMode.USE_CACHE_FIRST || cacheMode == CacheMode.USE_CACHE_AFTER_FAILURE) {
            try {
                val writeCacheResult =
                    mRequestHandler.writeCache<Any?>(this, response, result)
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d("HttpRequest 写缓存 result=$writeCacheResult")
                }
            } catch (e: Throwable) {
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d("HttpRequest 写缓存 result=$e")
                }
            }
        }
    }

    private fun readCacheResult(resultType: Type): Any? {
        // After one cache hit every later read on this instance is skipped.
        if (hasReadCacheResult) {
            return null
        }
        val cacheMode = mRequestCache.cacheMode
        if (cacheMode == CacheMode.USE_CACHE_ONLY || cacheMode == CacheMode.USE_CACHE_FIRST) {
            return mRequestHandler.readCache(
                this,
                resultType,
                mRequestCache.cacheTimeMs
            )
        }
        return null
    }

    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified R> getRType(): Type {
        // typeOf needs the reified R, which is why this function is inline; javaType converts the
        // Kotlin type to a java.lang.reflect.Type.
        return typeOf<R>().javaType
    }
}
