/*
 * Turns a failed recognition task into an empty row list, so the waiting coroutine resumes
 * normally instead of throwing.
 */
package com.alderex.app.text

import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RecognizeRowsOnFailure(private val cont: CancellableContinuation<List<String>>) :
    OnFailureListener {
    override fun onFailure(exception: Exception) {
        if (cont.isActive) cont.resume(emptyList())
    }
}
