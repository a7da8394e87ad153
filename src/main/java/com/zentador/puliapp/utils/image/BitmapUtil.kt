package com.zentador.puliapp.utils.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.zentador.puliapp.core.PuLiApp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object BitmapUtil {

    /**
     * Decodes an image from an http(s) URL, or from base64 data with or without a
     * "data:image/...;base64," prefix; null when it cannot be read. Blocks: call it off the main
     * thread.
     */
    fun getBitmap(content: String?): Bitmap? {
        content ?: return null
        return try {
            if (content.startsWith("http://") || content.startsWith("https://")) {
                val connection = URL(content).openConnection() as HttpURLConnection
                try {
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            } else {
                val bytes = Base64.decode(content.substringAfter("base64,"), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Writes the bitmap as a JPEG named name in the app's external Pictures/share folder, which the
     * FileProvider covers, and returns that file.
     */
    fun bitmap2File(bitmap: Bitmap, name: String): File {
        val file = File(FilePath.getExternalPicturesPath("share"), name)
        PicturesUtil.saveBitmap2File(PuLiApp.instance, bitmap, file, false)
        return file
    }
}
