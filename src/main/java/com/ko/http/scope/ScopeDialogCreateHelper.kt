/*
 * Same per-owner caching as ScopeCreateHelper, but for a KoHttpDialogScope built from the activity
 * and the owner's lifecycle. A repeat call for the same owner returns the cached scope and ignores
 * the new act.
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

object ScopeDialogCreateHelper : LifecycleEventObserver {
    /**
     * Keys are held weakly, so this map alone does not keep an owner alive.
     */
    private val dialogScopeMap = WeakHashMap<LifecycleOwner, KoHttpDialogScope>()
    fun getScopeBindOwner(act: FragmentActivity, owner: LifecycleOwner): KoHttpDialogScope {
        return dialogScopeMap.getOrPut(owner) {
            KoHttpDialogScope(act, owner.lifecycle).also {
                owner.lifecycleScope.launch(Dispatchers.Main.immediate) {
                    owner.lifecycle.addObserver(this@ScopeDialogCreateHelper)
                }
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (source.lifecycle.currentState <= Lifecycle.State.DESTROYED) {
            // Unregister, then cancel, then remove: the cancel looks the scope up, so the entry
            // must still be present.
            source.lifecycle.removeObserver(this)
            dialogScopeMap[source]?.cancel()
            dialogScopeMap.remove(source)
        }
    }
}
