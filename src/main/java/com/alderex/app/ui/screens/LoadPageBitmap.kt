/*
 * Loads a Bitmap for the given Uri through OcrEngine.loadBitmap and passes its nullable result
 * straight through.
 */
package com.alderex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.alderex.app.text.OcrEngine

internal fun loadPageBitmap(context: Context, uri: Uri): Bitmap? =
    OcrEngine.loadBitmap(context, uri)
