package com.zentador.puliapp.utils

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.zentador.puliapp.utils.image.FilePath
import java.io.File

object PhotoUtils {

    /**
     * Request code of the album pick that MainActivity.onActivityResult answers.
     */
    const val REQUEST_ALBUM = 4

    /**
     * Path of the camera's photo file (request code 2), in the app's external Pictures/camera.
     */
    val PATH_PHOTO: String by lazy { File(FilePath.getExternalPicturesPath("camera"), "photo.jpg").absolutePath }

    /**
     * Opens the system image picker; the pick comes back to the activity with request code 4.
     */
    fun startAlbum(activity: Activity) {
        val intent = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activity.startActivityForResult(intent, REQUEST_ALBUM)
    }

    /**
     * The file path of a picked image: the path of a file: Uri, or the MediaStore DATA column of a
     * content: Uri; null when there is none.
     */
    @Suppress("DEPRECATION")
    fun getPath(context: Context, uri: Uri): String? = when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> uri.path
        ContentResolver.SCHEME_CONTENT -> context.contentResolver
            .query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) else null
            }
        else -> null
    }
}
