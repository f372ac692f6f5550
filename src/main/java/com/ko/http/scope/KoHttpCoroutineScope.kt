/*
 * Gives a main-thread scope: startLaunch starts child coroutines and returns the scope for
 * chaining, and cancel stops them all at once. Exceptions are swallowed, and one child failing
 * leaves the others running.
 */
package com.ko.http.scope

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 描述：
 * 请求会话作用域
 */
class KoHttpCoroutineScope : CoroutineScope {

    // 未捕获的异常在此忽略
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread.
     */
    override val coroutineContext: CoroutineContext =
        Dispatchers.Main.immediate + exceptionHandler + SupervisorJob()

    fun startLaunch(block: suspend CoroutineScope.() -> Unit): KoHttpCoroutineScope {
        launch {
            block()
        }
        return this
    }

    fun cancel() {
        coroutineContext[Job]?.cancel()
            ?: throw IllegalStateException("无法取消作用域，因为它没有作业: $this")
    }
}
