/*
 * Page-loading scope on the main thread that shows a dialog from the configured kDialogFactory,
 * bound to the given activity and lifecycle. Cancelling the dialog cancels the scope and all its
 * children, and uncaught exceptions are dropped.
 */
package com.ko.http.scope

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.ko.http.KoHttpConfig
import com.ko.http.config.IScopeDialog
import com.ko.http.tools.KoHttpLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * 页面正在加载的
 */
class KoHttpPageLoadingScope(
    val act: FragmentActivity,
    val life: Lifecycle,
    val cancelable: Boolean = false
) : CoroutineScope {

    // 未捕获的异常在此忽略
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    override val coroutineContext: CoroutineContext =
        Dispatchers.Main.immediate + exceptionHandler + SupervisorJob()

    private var mDialog: IScopeDialog? = null

    fun showDialog(scope: CoroutineScope) {
        if (KoHttpConfig.kLogEnabled) KoHttpLog.d("显示.对话框了..")
        KoHttpConfig.kDialogFactory?.also {
            // One dialog per scope: it is created on the first call and reused on later shows.
            // Without a factory this does nothing.
            if (null == mDialog) mDialog = it.createDialog(act, life, cancelable) { cancel() }
            mDialog!!.showDialog()
        }
    }

    fun dismissDialog() {
        mDialog?.dismissDialog()
    }

    /**
     * A cancelled Job stays cancelled, so coroutines launched in this scope afterwards are
     * cancelled right away and do not run their work.
     */
    fun cancel() {
        coroutineContext[Job]?.cancel()
            ?: throw IllegalStateException("无法取消作用域，因为它没有作业: $this")
    }
}
