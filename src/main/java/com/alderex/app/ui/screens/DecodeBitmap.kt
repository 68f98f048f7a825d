/*
 * Decodes the image file at path into a Bitmap, or null if decoding fails.
 */
package com.alderex.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeBitmap(path: String): Bitmap? =
    BitmapFactory.decodeFile(path)
