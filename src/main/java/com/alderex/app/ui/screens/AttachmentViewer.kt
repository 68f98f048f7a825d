/*
 * Shows a stored attachment full screen on a black background. It picks the PDF path or the image
 * path from the file's extension, and shows a message when the file is missing. Images and PDF
 * pages load off the main thread through produceState and share pinch, pan and double-tap zoom:
 * each view keeps its own scale, offset and size states, passes them to handlePdfPageGestures and
 * toggleZoom, and graphicsLayer reads them when drawing. A PDF is counted first, then each page
 * renders on its own as the lazy list composes it. The top-bar action hands the file to another
 * app through a FileProvider URI while AppLock is told an external flow is running.
 */
package com.alderex.app.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.alderex.app.i18n.L10n
import com.alderex.app.security.AppLock
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------- 附件查看：图片缩放 / PDF 逐页 ----------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachmentViewer(path: String, onBack: () -> Unit) {
    // The context is captured during composition because openWithOtherApp runs later from a click
    // and needs it to build the URI and start the chooser.
    val context = LocalContext.current
    // The check lowercases the path first, so "scan.PDF" counts as a PDF. Any other extension goes
    // down the image path.
    val isPdf = path.lowercase().endsWith(".pdf")
    // Existence is checked once per path and remembered. A file removed while the screen is open
    // is not noticed until the path changes.
    val exists = remember(path) { File(path).exists() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L10n.t(if (isPdf) "附件文件" else "原始图片"), color = Color.White, fontSize = 16.sp) },
                navigationIcon = { IconButton(onClick = onBack, content = viewerBackIcon) },
                actions = { if (exists) IconButton(onClick = { openWithOtherApp(context, path, isPdf) }, content = viewerOpenInNewIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black),
            )
        },
        containerColor = Color.Black,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
            // Order matters: a missing file shows the message before the extension is considered,
            // so neither loader runs on an absent path.
            when {
                !exists -> Text(L10n.t("附件不存在"), color = Color.White, fontSize = 13.sp)
                isPdf -> PdfPages(path)
                else -> ImageAttachment(path)
            }
        }
    }
}

@Composable
private fun ImageAttachment(path: String) {
    // The image is null both while loading and after a failed load. This flag separates the two
    // cases, so nothing is shown while loading and the failure text is shown only once loading has
    // finished.
    var loaded by remember(path) { mutableStateOf(false) }
    // produceState restarts when the path changes. The decode runs on Dispatchers.IO, and loaded
    // is set only after the value is assigned.
    val image by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { loadAttachmentImage(path) }
        loaded = true
    }
    // The delegated state is copied into a local val so that the null check can smart-cast it.
    val bm = image
    if (bm != null) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // weight(1f) gives the image all the height the hint text below it does not use.
            ZoomableImage(bm, Modifier.weight(1f).fillMaxWidth())
            Text(L10n.t("双指缩放 · 双击放大"), color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp,
                modifier = Modifier.padding(8.dp))
        }
    } else if (loaded) {
        Text(L10n.t("无法打开该附件"), color = Color.White, fontSize = 13.sp)
    }
}

@Composable
private fun PdfPages(path: String) {
    // -1 while counting; 0 when the file cannot be opened as a PDF.
    val count by produceState(-1, path) {
        value = withContext(Dispatchers.IO) { countPdfPages(path) }
    }
    when {
        // This first branch covers the -1 loading value, before the zero and positive cases.
        count < 0 -> Text(L10n.t("正在加载 PDF…"), color = Color.White, fontSize = 13.sp)
        count == 0 -> Text(L10n.t("无法打开该附件"), color = Color.White, fontSize = 13.sp)
        else -> LazyColumn(Modifier.fillMaxSize()) {
            item(content = pdfHintItem)
            // The lazy list composes only the pages near the viewport, so each page's render
            // starts when its item first comes into view.
            items(count) { i -> PdfPage(path, i) }
        }
    }
}

@Composable
private fun PdfPage(path: String, index: Int) {
    // Keyed on path and index, so a recycled item for another page renders again. The Float is the
    // page's height-to-width ratio, used in aspectRatio below.
    val page by produceState<Pair<ImageBitmap, Float>?>(null, path, index) {
        value = withContext(Dispatchers.IO) { renderPdfPageWithSize(path, index) }
    }
    // These states are remembered without keys, so each page item keeps its own zoom and pan for
    // as long as it stays composed.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    val p = page
    if (p == null) {
        // The placeholder has a fixed 240dp height, so pages that are still loading take up room
        // in the list. The page number shown is index + 1.
        Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
            Text(L10n.t("第 ${index + 1} 页加载中…"), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
    } else {
        // aspectRatio(1f / ratio) sets the height from the width: a ratio of 1.414 at 360dp wide
        // gives about 509dp tall. clipToBounds keeps a zoomed page from drawing over its
        // neighbours. The two pointerInput blocks keyed on Unit never restart; they read the state
        // objects, so they always see current values.
        Box(
            Modifier.fillMaxWidth().padding(vertical = 4.dp).aspectRatio(1f / p.second).clipToBounds()
                .onSizeChanged { boxSize.value = it }
                .pointerInput(Unit) { awaitEachGesture { handlePdfPageGestures(scale, offset, boxSize) } }
                .pointerInput(Unit) { detectTapGestures(onDoubleTap = { toggleZoom(scale, offset) }) },
        ) {
            // Scale and offset are read inside the graphicsLayer block, so zooming and panning
            // update the layer without recomposing the Image.
            Image(p.first, L10n.t("PDF 第 ${index + 1} 页"), Modifier.fillMaxSize().graphicsLayer {
                scaleX = scale.floatValue; scaleY = scale.floatValue
                translationX = offset.value.x; translationY = offset.value.y
            })
        }
    }
}

/** An image with pinch zoom, panning while zoomed and double-tap zoom. */
@Composable
fun ZoomableImage(bitmap: ImageBitmap, modifier: Modifier = Modifier) {
    // Scale and offset are keyed on the bitmap, so a new bitmap starts at 1x with no offset.
    // boxSize is not keyed, because onSizeChanged refreshes it.
    val scale = remember(bitmap) { mutableFloatStateOf(1f) }
    val offset = remember(bitmap) { mutableStateOf(Offset.Zero) }
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier.clipToBounds()
            .onSizeChanged { boxSize.value = it }
            .pointerInput(bitmap) { awaitEachGesture { handlePdfPageGestures(scale, offset, boxSize) } }
            .pointerInput(bitmap) { detectTapGestures(onDoubleTap = { toggleZoom(scale, offset) }) },
        contentAlignment = Alignment.Center,
    ) {
        Image(bitmap, L10n.t("原始图片"), Modifier.fillMaxSize().graphicsLayer {
            scaleX = scale.floatValue; scaleY = scale.floatValue
            translationX = offset.value.x; translationY = offset.value.y
        })
    }
}

/** Double tap: zoomed pages go back to 1x, unzoomed ones zoom to 2.5x. */
private fun toggleZoom(scale: MutableFloatState, offset: MutableState<Offset>) {
    // Any scale above 1x counts as zoomed. For example, 1.2x resets to 1x and recentres, while
    // exactly 1x (or less) jumps to 2.5x and keeps the current offset.
    if (scale.floatValue > 1f) {
        scale.floatValue = 1f
        offset.value = Offset.Zero
    } else scale.floatValue = 2.5f
}

/**
 * Any exception thrown in the block, including from getUriForFile or startActivity, goes to
 * onFailure. There the external flow is ended and a toast is shown.
 */
private fun openWithOtherApp(context: Context, path: String, isPdf: Boolean) {
    runCatching {
        // FileProvider.getUriForFile needs the authority of a declared provider, here built as the
        // package name plus ".fileprovider". It throws if the path is not one the provider shares.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(path))
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, if (isPdf) "application/pdf" else "image/*")
            // Without this flag the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The external viewer must not trigger the relock on return; a failure ends the flow again.
        AppLock.beginExternalFlow()
        context.startActivity(Intent.createChooser(view, L10n.t("用其他应用打开")))
    }.onFailure {
        AppLock.endExternalFlow()
        Toast.makeText(context, L10n.t("没有可打开该文件的应用"), Toast.LENGTH_SHORT).show()
    }
}

// Holds icon and hint content for the attachment viewer, each built once and shared.

/**
 * White tint suits a dark bar; the description gives screen readers a localized label.
 */
private val viewerBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = L10n.t("返回"),
        tint = Color.White,
    )
}

/**
 * This icon shares the chooser title text as its description, so screen readers announce the same
 * words as the chooser.
 */
private val viewerOpenInNewIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = L10n.t("用其他应用打开"),
        tint = Color.White,
    )
}

/**
 * Hint row at half-opacity white so it stays secondary to the page content.
 */
private val pdfHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = L10n.t("双指捏合或双击可缩放页面；右上角「用其他应用打开」可全屏批注、搜索。"),
        color = Color.White.copy(alpha = 0.5f),
        fontSize = 11.sp,
        modifier = Modifier.padding(12.dp).fillMaxWidth(),
    )
}
