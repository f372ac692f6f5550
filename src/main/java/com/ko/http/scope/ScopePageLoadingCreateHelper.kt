/*
 * Caches one KoHttpPageLoadingScope per LifecycleOwner, built from the activity and the owner's
 * lifecycle, and tears it down when that owner is destroyed, mirroring the dialog and plain scope
 * helpers.
 */
package com.ko.http.scope

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ScopePageLoadingCreateHelper:LifecycleEventObserver {
    private val pageLoadingScopeMap= WeakHashMap<LifecycleOwner, KoHttpPageLoadingScope>()
    fun getScopeBindOwner(act: FragmentActivity, owner: LifecycleOwner): KoHttpPageLoadingScope {
            return pageLoadingScopeMap.getOrPut(owner) {
                KoHttpPageLoadingScope(act, owner.lifecycle).also {
                    // If the owner's lifecycleScope is already cancelled, this block may not run
                    // and no observer is added, so the entry then stays until its key is
                    // collected.
                    owner.lifecycleScope.launch(Dispatchers.Main.immediate) {
                        owner.lifecycle.addObserver(this@ScopePageLoadingCreateHelper)
                    }
                }
            }
    }
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Any event seen by a destroyed owner, normally ON_DESTROY, triggers cleanup. Earlier
        // events, including the catch-up ones sent right after addObserver, fall through.
        if (source.lifecycle.currentState <= Lifecycle.State.DESTROYED) {
            source.lifecycle.removeObserver(this)
            pageLoadingScopeMap[source]?.cancel()
            pageLoadingScopeMap.remove(source)
        }
    }
}
