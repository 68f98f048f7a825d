/*
 * Ends a suspended row-recognition wait with an empty list when the task is canceled.
 */
package com.alderex.app.text

import com.google.android.gms.tasks.OnCanceledListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RecognizeRowsOnCanceled(private val cont: CancellableContinuation<List<String>>) :
    OnCanceledListener {
    override fun onCanceled() {
        // Skips resuming a continuation that has already finished.
        if (cont.isActive) cont.resume(emptyList())
    }
}
