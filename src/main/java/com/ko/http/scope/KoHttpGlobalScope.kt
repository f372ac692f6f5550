/*
 * Process-wide scope not tied to any lifecycle. Its SupervisorJob keeps one failed coroutine from
 * cancelling the others, and uncaught exceptions are only logged, and only when kLogEnabled is
 * set.
 */
package com.ko.http.scope

import com.ko.http.KoHttpConfig
import com.ko.http.tools.KoHttpLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * 全局作用域,此作用域内的协程将在任何生命周期之外全局执行。
 */
object KoHttpGlobalScope : CoroutineScope {
    private val exceptionHandler = object : CoroutineExceptionHandler,
        AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (KoHttpConfig.kLogEnabled) KoHttpLog.d("KoHttpGlobalScope 异常 Handler=$exception")
        }
    }

    /**
     * No dispatcher is added, so launches here use Dispatchers.Default unless the caller supplies
     * one.
     */
    override val coroutineContext: CoroutineContext = exceptionHandler + SupervisorJob()
}
