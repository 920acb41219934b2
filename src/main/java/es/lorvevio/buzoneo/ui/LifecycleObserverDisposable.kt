/*
 * Effect result that detaches a lifecycle observer from the activity when the effect is disposed.
 */
package es.lorvevio.buzoneo.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val activity: ComponentActivity?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity makes disposal do nothing.
        activity?.lifecycle?.removeObserver(observer)
    }
}
