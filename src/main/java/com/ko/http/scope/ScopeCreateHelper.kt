/*
 * Hands out one KoHttpCoroutineScope per LifecycleOwner, cached in a weak-keyed map, and cancels
 * and drops it once that owner is destroyed. This single object is the lifecycle observer for
 * every owner.
 */
package com.ko.http.scope

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ScopeCreateHelper : LifecycleEventObserver {
    private val scopeMap = WeakHashMap<LifecycleOwner, KoHttpCoroutineScope>()
    fun getScopeBindOwner(owner: LifecycleOwner): KoHttpCoroutineScope {
        return scopeMap.getOrPut(owner) {
            KoHttpCoroutineScope().also {
                // Main.immediate runs addObserver at once when already on the main thread and
                // posts it there otherwise.
                owner.lifecycleScope.launch(Dispatchers.Main.immediate) {
                    owner.lifecycle.addObserver(this@ScopeCreateHelper)
                }
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // DESTROYED is the lowest state, so this matches only a destroyed owner.
        if (source.lifecycle.currentState <= Lifecycle.State.DESTROYED) {
            source.lifecycle.removeObserver(this)
            scopeMap[source]?.cancel()
            scopeMap.remove(source)
        }
    }

}
