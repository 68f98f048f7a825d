/*
 * Ties a VoiceInput's lifetime to a DisposableEffect, so leaving composition or changing effect
 * keys calls destroy on the input.
 */
package com.alderex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.alderex.app.voice.VoiceInput

/**
 * DisposableEffect 的清理结果：dispose 时释放 VoiceInput。
 */
class VoiceInputDisposable(private val input: VoiceInput) : DisposableEffectResult {
    override fun dispose() {
        input.destroy()
    }
}
