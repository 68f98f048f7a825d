/*
 * Resumes the waiting coroutine with the recognized text grouped into row strings.
 */
package com.alderex.app.text

import com.google.mlkit.vision.text.Text
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RecognizeRowsOnSuccess(private val cont: CancellableContinuation<List<String>>) :
    (Text) -> Unit {
    override fun invoke(text: Text) {
        // Ignores results that arrive after cancellation or an earlier resume.
        if (!cont.isActive) return
        cont.resume(OcrEngine.groupIntoRows(text))
    }
}
