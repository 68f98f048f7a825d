/*
 * Runs one speech-recognition session at a time through a single reused SpeechRecognizer and
 * forwards its events to the callbacks passed to the constructor. start checks availability,
 * creates the recognizer on first use with the shared listener, and requests free-form zh-CN
 * recognition with partial results. The listener then reports partial text, the final text, the
 * end of speech or a mapped error message. cancel stops the current session but keeps the
 * recognizer, while destroy releases it so the next start builds a new one.
 */
package com.alderex.app.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.alderex.app.i18n.L10n

/**
 * 系统语音识别（SpeechRecognizer）的薄封装：中文、返回中间结果、优先端侧识别；应用不录音、不保存音频。
 * 识别器在主线程创建，回调也都在主线程到达。错误码转成可读的提示文案。
 */
class VoiceInput(
    private val context: Context,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onStart: () -> Unit,
    private val onEnd: () -> Unit
) {
    /**
     * Null until the first start, and null again after destroy.
     */
    private var recognizer: SpeechRecognizer? = null

    /** 本机是否装有语音识别服务。 */
    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    fun start() {
        if (!available) { onError(L10n.t("本机未安装语音识别服务，可改用手动输入")); return }
        // Any exception from creating or starting the recognizer is reported through onError
        // instead of propagating, and onStart is then not called.
        runCatching {
            val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
                it.setRecognitionListener(listener)
                recognizer = it
            }
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
            }
            r.startListening(intent)
            onStart()
        }.onFailure { e -> onError(L10n.t("语音识别启动失败：${e.message ?: e.javaClass.simpleName}")) }
    }

    fun cancel() {
        recognizer?.cancel()
    }

    fun destroy() {
        recognizer?.cancel()
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * Takes the top candidate. A missing bundle, a missing list or an empty list yields an empty
     * string.
     */
    private fun firstText(b: Bundle?): String =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { onEnd() }
        override fun onError(error: Int) { this@VoiceInput.onError(message(error)) }
        // Delivered even when no text came back, in which case onFinal gets an empty string.
        override fun onResults(results: Bundle?) { onFinal(firstText(results)) }
        override fun onPartialResults(partialResults: Bundle?) {
            val t = firstText(partialResults)
            // Blank partial results are dropped, so onPartial only ever sees non-blank text.
            if (t.isNotBlank()) onPartial(t)
        }
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * Codes not listed fall back to a message that includes the numeric code.
     */
    private fun message(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> L10n.t("识别服务超时")
        SpeechRecognizer.ERROR_NETWORK -> L10n.t("识别服务网络异常")
        SpeechRecognizer.ERROR_AUDIO -> L10n.t("录音出错，请检查麦克风")
        SpeechRecognizer.ERROR_SERVER -> L10n.t("识别服务不可用")
        SpeechRecognizer.ERROR_CLIENT -> L10n.t("识别客户端异常，请重试")
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> L10n.t("没检测到说话，请重试")
        SpeechRecognizer.ERROR_NO_MATCH -> L10n.t("没有听清，请再说一次")
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> L10n.t("识别服务忙，请稍后重试")
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> L10n.t("缺少麦克风权限")
        else -> L10n.t("识别失败（错误码 $error）")
    }
}
