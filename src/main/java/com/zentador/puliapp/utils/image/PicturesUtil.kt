package com.zentador.puliapp.utils.image

import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

object PicturesUtil {

    /**
     * Writes the bitmap to file as a JPEG; with notifyGallery it also adds the picture to the
     * MediaStore, so the gallery shows it.
     */
    @Suppress("DEPRECATION")
    fun saveBitmap2File(context: Context, bitmap: Bitmap, file: File, notifyGallery: Boolean) {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        if (notifyGallery) {
            MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, file.name, null)
        }
    }
}
