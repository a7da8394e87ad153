/*
 * Builds paths of folders under the app's external Pictures directory, calling mkdirs on each
 * folder every time before returning its absolute path.
 */
package com.zentador.puliapp.utils.image

import android.os.Environment
import com.zentador.puliapp.core.PuLiApp
import java.io.File

object FilePath {

    /**
     * The app's external Pictures/dir folder (getExternalFilesDir(DIRECTORY_PICTURES)/dir), created
     * when missing.
     */
    fun getExternalPicturesPath(dir: String): String {
        val folder = File(PuLiApp.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES), dir)
        folder.mkdirs()
        return folder.absolutePath
    }
}
