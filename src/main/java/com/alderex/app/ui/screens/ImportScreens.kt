package com.alderex.app.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.alderex.app.data.MetricItem
import com.alderex.app.i18n.L10n
import com.alderex.app.text.ParsedMetric
import com.alderex.app.ui.theme.bg
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable fun ImportScreen(source: String, onBack: () -> Unit, onSaved: (String, String, String, List<MetricItem>, String, String, String, String, String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    val attachmentPath = remember { mutableStateOf("") }
    val lockClassification = remember { mutableStateOf("") }
    val showTypeSheet = remember { mutableStateOf(false) }
    // Only the "PDF" source starts with the first default type label; every other source gets the
    // second.
    val typeLabel = remember { mutableStateOf(if (source == "PDF") L10n.t("体检报告") else L10n.t("报告识别")) }
    val titleLabel = remember { mutableStateOf("") }
    val hospitalLabel = remember { mutableStateOf("医院") }
    val categoryLabel = remember { mutableStateOf("检验") }
    val departmentLabel = remember { mutableStateOf("") }
    val dateLabel = remember { mutableStateOf("") }
    val sealLabel = remember { mutableStateOf("") }
    val notesLabel = remember { mutableStateOf("") }
    val tab = remember { mutableIntStateOf(0) }
    val showFullPreview = remember { mutableStateOf(false) }
    val rows = remember { mutableStateListOf<ParsedMetric>() }
    // Decode the attachment preview on the IO dispatcher, reloading whenever the path changes
    val previewKey = attachmentPath.value
    // The block reads attachmentPath again, not previewKey; both hold the same value whenever the
    // producer restarts.
    val previewBitmap = produceState<ImageBitmap?>(initialValue = null, previewKey) {
        value = withContext(Dispatchers.IO) {
            val path = attachmentPath.value
            // The preview stays null for a blank path, a missing file, or a file BitmapFactory
            // cannot decode.
            if (path.isBlank()) null
            else {
                val f = File(path)
                if (!f.exists()) null
                else BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap()
            }
        }
    }
    val categories: Set<String> = setOf("CT", "B超", "MR", "X光", "心电图", "影像")

    // TakePicture reports only success as a Boolean, so the target Uri must be kept here for the
    // result handler to find the photo.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        onTakePictureResult(ctx, scope, cameraUri, busy, msg, rows, categories, categoryLabel,
            departmentLabel, typeLabel, titleLabel, notesLabel, dateLabel, sealLabel,
            lockClassification, done, attachmentPath, ok)
    }
    // The Uri is null when the user cancels, and the handler receives that null.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        onPickImageResult(ctx, scope, busy, msg, rows, categories, categoryLabel, departmentLabel,
            typeLabel, titleLabel, notesLabel, dateLabel, sealLabel, lockClassification, done,
            attachmentPath, uri)
    }
    // Also passes null on cancel, like the image picker.
    val pickPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onPickDocumentResult(ctx, scope, busy, msg, rows, categories, categoryLabel, departmentLabel,
            typeLabel, titleLabel, notesLabel, dateLabel, sealLabel, lockClassification, done,
            attachmentPath, uri)
    }

    // Keyed on Unit, so this runs once on entering composition; the guard stops the picker
    // reopening once rows exist or the import is done.
    LaunchedEffect(Unit) {
        if (!done.value && rows.isEmpty()) {
            openPicker(source, ctx, takePicture, pickImage, pickPdf, msg, cameraUri, busy)
        }
    }

    Scaffold(topBar = { topBar(source, onBack) }, containerColor = bg) { p ->
        screenContent(source, ctx, takePicture, pickImage, pickPdf, rows, scope, onSaved, busy, msg,
            previewBitmap, showFullPreview, attachmentPath, done, cameraUri, typeLabel, hospitalLabel,
            titleLabel, notesLabel, categoryLabel, departmentLabel, dateLabel, sealLabel, showTypeSheet,
            categories, lockClassification, tab, p)
    }

    // Needs both the flag and a decoded bitmap, so tapping preview with no image shows nothing
    // even if the flag is set.
    if (showFullPreview.value && previewBitmap.value != null) {
        Dialog(onDismissRequest = { showFullPreview.value = false }) { dialogContent(previewBitmap, showFullPreview) }
    }
}
