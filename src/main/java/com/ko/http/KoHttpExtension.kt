/*
 * Runs an HttpRequest in a coroutine bound to a global scope, a lifecycle owner, a fragment's view
 * lifecycle or the caller's scope. Each helper gets a scope, launches on it, runs executeInline on
 * Dispatchers.IO with that scope's context, then passes the typed result to the callback on the
 * launching context. Dialog variants show a dialog at start and dismiss it when the job completes.
 * Async returns a Deferred instead of taking a callback.
 */
package com.ko.http

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.ko.http.request.HttpRequest
import com.ko.http.scope.KoHttpGlobalScope
import com.ko.http.scope.ScopeCreateHelper
import com.ko.http.scope.ScopeDialogCreateHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

inline fun <reified Res : Any> scopeHttpGlobal(
    request: HttpRequest,
    noinline block: ((Res) -> Unit)? = null
): Job {
    // Passing a fresh SupervisorJob makes it the parent, so cancelling KoHttpGlobalScope's own job
    // does not cancel this coroutine.
    return KoHttpGlobalScope.launch(SupervisorJob()) {
        val result = withContext(Dispatchers.IO) {
            request.executeInline<Res>(KoHttpGlobalScope.coroutineContext, KoHttpGlobalScope)
        }
        // If executeInline throws, the callback is skipped and the failure ends this coroutine.
        block?.invoke(result)
    }
}

inline fun <reified Res : Any> FragmentActivity.scopeHttpDialog1(
    request: HttpRequest,
    noinline block: (Res) -> Unit
): Job {
    val scope = ScopeDialogCreateHelper.getScopeBindOwner(this, this)
    // A child of the scope's job, so cancelling the scope cancels this coroutine.
    val job = scope.launch {
        scope.showDialog(this)
        val result = withContext(Dispatchers.IO) {
            request.executeInline<Res>(scope.coroutineContext, scope)
        }
        block(result)
    }
    // Dismissal hangs on completion, not on the callback, so the dialog also closes after a
    // failure or cancellation.
    job.invokeOnCompletion {
        scope.dismissDialog()
    }
    return job
}

inline fun <reified Res : Any> Fragment.scopeHttpDialog1(
    request: HttpRequest,
    noinline block: ((Res) -> Unit)? = null
): Job {
    // The dialog binds to the activity, but the scope follows the view lifecycle;
    // viewLifecycleOwner throws when the fragment has no view.
    val scope = ScopeDialogCreateHelper.getScopeBindOwner(requireActivity(), viewLifecycleOwner)
    val job = scope.launch {
        scope.showDialog(this)
        val result = withContext(Dispatchers.IO) {
            request.executeInline<Res>(scope.coroutineContext, scope)
        }
        block?.invoke(result)
    }
    job.invokeOnCompletion {
        scope.dismissDialog()
    }
    return job
}

fun LifecycleOwner.scopeHttpAsync(block: suspend CoroutineScope.() -> Unit): CoroutineScope {
    return ScopeCreateHelper.getScopeBindOwner(this).also {
        // Returns the scope rather than a Job, so callers cannot join this block through the
        // return value.
        it.startLaunch(block)
    }
}

inline fun <reified Res : Any> LifecycleOwner.scopeHttpLife1(
    request: HttpRequest,
    noinline block: ((Res) -> Unit)? = null
): Job {
    val scope = ScopeCreateHelper.getScopeBindOwner(this)
    val job = scope.launch {
        val result = withContext(Dispatchers.IO) {
            request.executeInline<Res>(scope.coroutineContext, scope)
        }
        block?.invoke(result)
    }
    return job
}

inline fun <reified Res : Any> Fragment.scopeHttpLife1(
    request: HttpRequest,
    noinline block: (Res) -> Unit
): Job {
    // Needs a fragment view, so call only while the view exists.
    val scope = ScopeCreateHelper.getScopeBindOwner(viewLifecycleOwner)
    val job = scope.launch {
        val result = withContext(Dispatchers.IO) {
            request.executeInline<Res>(scope.coroutineContext, scope)
        }
        block(result)
    }
    return job
}

fun Fragment.scopeHttpAsync(block: suspend CoroutineScope.() -> Unit): CoroutineScope {
    return ScopeCreateHelper.getScopeBindOwner(viewLifecycleOwner).also {
        it.startLaunch(block)
    }
}


inline fun <reified Res : Any> CoroutineScope.Async(request: HttpRequest): Deferred<Res> {
    // A supervisor under the caller's job: cancelling the caller cancels the request, and a failure
    // reaches the caller only through await.
    val supervisor = SupervisorJob(coroutineContext[Job])
    // The supervisor is completed right after async starts, so it finishes once its one child does
    // instead of staying active under the caller's job.
    return async(Dispatchers.IO + supervisor) {
        // Throws CancellationException if the caller was cancelled before the IO dispatch,
        // skipping the request.
        ensureActive()
        // The request runs with the calling scope's context but the async coroutine as its scope
        request.executeInline<Res>(this@Async.coroutineContext, this)
    }.also { supervisor.complete() }
}
