/*
 * Checks the lifecycle-bound launchers on a Robolectric activity and fragment. Results must arrive
 * on the main thread, destroying the owner or cancelling the dialog must cancel work in flight,
 * the dialog must be shown and dismissed around a request, and there must be one scope per owner.
 * Main-thread work runs only when the tests idle Robolectric's main looper, so they poll with
 * idleUntil. A NO_RESPONSE socket policy holds a call open, so its cancellation can be seen
 * through BodyHandler.failedCall.
 */
package com.ko.http

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.ko.http.config.IRequestDialogFactory
import com.ko.http.config.IScopeDialog
import com.ko.http.model.HttpParams
import com.ko.http.request.GetKoHttpRequest
import com.ko.http.scope.ScopeDialogCreateHelper
import com.ko.http.scope.ScopePageLoadingCreateHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScopeTest {
    private val server = MockWebServer()
    private val handler = BodyHandler()
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * The delay lets tests catch a launch while it is still waiting and before any call is made.
     */
    class PingRequest(private val delay: Long = 0) : GetKoHttpRequest() {
        override fun getApiCode() = "ping"
        override fun getApi() = "ping"
        override fun getDelayMills() = delay
    }

    /**
     * The fragment has a view, so launchers that depend on its view have one to bind to.
     */
    class ViewFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
            FrameLayout(inflater.context)
    }

    /** A dialog that records what it is told; the factory keeps the cancel listener. */
    class RecordingDialogs : IRequestDialogFactory, IScopeDialog {
        val events = ArrayList<String>()
        /**
         * Set in createDialog; calling it imitates the user cancelling the dialog.
         */
        lateinit var cancelListener: Runnable
        override fun createDialog(act: FragmentActivity, life: Lifecycle, cancelable: Boolean, cancelListener: Runnable): IScopeDialog {
            this.cancelListener = cancelListener
            return this
        }
        override fun showDialog() { events += "show" }
        override fun dismissDialog() { events += "dismiss" }
    }

    @Before
    fun setUp() = configure(server, handler)

    @After
    fun tearDown() = server.shutdown()

    /**
     * Runs pending main-looper tasks until done returns true, failing after ten seconds instead of
     * hanging.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun addFragment() = ViewFragment().also {
        // commitNow attaches the fragment synchronously, so it is ready before the test launches
        // on it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    private fun onMain() = Looper.myLooper() == Looper.getMainLooper()

    @Test
    fun lifecycleAndFragmentLaunchesGiveResultOnMainThread() {
        // The answers come in order, so the results list also shows that each launch finished
        // before the next began.
        repeat(4) { server.enqueue(MockResponse().setBody("ok$it")) }
        val fragment = addFragment()
        val results = ArrayList<String>()
        // The onMain check drops a result delivered off the main thread, which would leave
        // idleUntil to time out.
        activity.scopeHttpLife1<String>(PingRequest()) { if (onMain()) results += it }
        idleUntil { results.size == 1 }
        activity.scopeHttpAsync { if (onMain()) results += Async<String>(PingRequest()).await() }
        idleUntil { results.size == 2 }
        fragment.scopeHttpLife1<String>(PingRequest()) { if (onMain()) results += it }
        idleUntil { results.size == 3 }
        fragment.scopeHttpAsync { if (onMain()) results += Async<String>(PingRequest()).await() }
        idleUntil { results.size == 4 }
        assertEquals(listOf("ok0", "ok1", "ok2", "ok3"), results)
    }

    @Test
    fun destroyingOwnerCancelsRequestInFlight() {
        // The first call gets no reply and stays open until it is cancelled; the spare answers
        // would expose any delayed request that still went out.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        repeat(4) { server.enqueue(MockResponse().setBody("late")) }
        val ran = ArrayList<String>()
        val job = activity.scopeHttpLife1<String>(PingRequest()) { ran += "life" }
        // Blocks until the first call reaches the server, so that call is in flight when the
        // activity is destroyed.
        server.takeRequest()
        // these still wait out their delay when the fragment's view and the activity go
        val fragment = addFragment()
        val waiting = listOf(
            fragment.scopeHttpLife1<String>(PingRequest(500)) { ran += "fragment" },
            fragment.scopeHttpDialog1<String>(PingRequest(500)) { ran += "fragment dialog" },
            activity.scopeHttpLife1<String>(PingRequest(500)) { ran += "waiting" },
            activity.scopeHttpDialog1<String>(PingRequest(500)) { ran += "dialog" })
        // Removing the fragment ends its launches first, and destroying the activity then ends the
        // rest while the delayed launches are still waiting.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        controller.destroy()
        idleUntil { (waiting + job).all { it.isCompleted } }
        assertTrue((waiting + job).all { it.isCancelled })
        // The open call was cancelled instead of being left to finish, and its failure reached
        // requestFail together with the call.
        assertTrue(handler.failedCall!!.isCanceled())
        assertEquals(emptyList<String>(), ran)
        // Only the first request was sent, because the delayed launches were cancelled before
        // their delay ran out.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun dialogShowsWhileRunningAndIsDismissedAfter() {
        val dialogs = RecordingDialogs()
        // configure resets kDialogFactory to null, so this setting affects only this test.
        KoHttpConfig.kDialogFactory = dialogs
        server.enqueue(MockResponse().setBody("ok"))
        var result: String? = null
        val job = activity.scopeHttpDialog1<String>(PingRequest()) { result = it }
        // The launch calls show synchronously, before the request completes.
        assertEquals(listOf("show"), dialogs.events)
        idleUntil { job.isCompleted }
        assertEquals("ok", result)
        assertEquals(listOf("show", "dismiss"), dialogs.events)

        // a failed request dismisses the dialog too
        val fragment = addFragment()
        // A launch with no block whose request fails: the job ends cancelled and the dialog is
        // still dismissed.
        val failed = fragment.scopeHttpDialog1<String>(PingRequest().server(refusedUrl()))
        idleUntil { failed.isCompleted }
        assertTrue(failed.isCancelled)
        assertEquals(listOf("show", "dismiss", "show", "dismiss"), dialogs.events)
    }

    @Test
    fun dialogCancelListenerCancelsScope() {
        val dialogs = RecordingDialogs()
        KoHttpConfig.kDialogFactory = dialogs
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        var blockRan = false
        val job = activity.scopeHttpDialog1<String>(PingRequest()) { blockRan = true }
        server.takeRequest()
        // Imitates the user cancelling the dialog while the call is still open.
        dialogs.cancelListener.run()
        idleUntil { job.isCompleted }
        // The cancellation reaches the scope that ScopeDialogCreateHelper keeps for the activity,
        // not only this job.
        assertTrue(ScopeDialogCreateHelper.getScopeBindOwner(activity, activity).coroutineContext[Job]!!.isCancelled)
        assertTrue(handler.failedCall!!.isCanceled())
        assertFalse(blockRan)
        assertEquals(listOf("show", "dismiss"), dialogs.events)
    }

    @Test
    fun dialogLaunchRunsWithoutFactory() {
        // kDialogFactory stays null from configure, and the launch still delivers its result
        // without a dialog.
        server.enqueue(MockResponse().setBody("ok"))
        var result: String? = null
        activity.scopeHttpDialog1<String>(PingRequest()) { result = it }
        idleUntil { result != null }
        assertEquals("ok", result)
    }

    @Test
    fun pageLoadingScopeIsOnePerOwnerAndCancelledOnDestroy() {
        val fragment = addFragment()
        // The same owner gets the same scope, another owner gets its own, and destroying the
        // activity cancels the scope's Job.
        val scope = ScopePageLoadingCreateHelper.getScopeBindOwner(activity, activity)
        assertSame(scope, ScopePageLoadingCreateHelper.getScopeBindOwner(activity, activity))
        assertNotSame(scope, ScopePageLoadingCreateHelper.getScopeBindOwner(activity, fragment))
        controller.destroy()
        assertTrue(scope.coroutineContext[Job]!!.isCancelled)
    }

    @Test
    fun asyncGivesDeferredResult() {
        server.enqueue(MockResponse().setBody("deferred"))
        assertEquals("deferred", runBlocking { Async<String>(PingRequest()).await() })

        // cancelling the calling scope cancels the request it waits on
        server.enqueue(MockResponse().setBody("late"))
        // A scope with no lifecycle; cancelling it must cancel the child Deferred during its 500
        // ms delay, so no second request is sent.
        val caller = CoroutineScope(Job())
        val deferred = caller.Async<String>(PingRequest(500))
        caller.cancel()
        runBlocking { deferred.join() }
        assertTrue(deferred.isCancelled)
        assertEquals(1, server.requestCount)
    }
}
