package com.zentador.puliapp.utils

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Size and emptying of the app's cache folders (internal and external cache dirs).
 */
object CacheUtil {

    /**
     * Total size of the files in the cache folders, such as "1.5MB" ("0B" when empty).
     */
    fun getCacheSize(context: Context): String =
        formatSize(cacheDirs(context).sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } })

    /**
     * Deletes everything inside the cache folders, keeping the folders themselves.
     */
    fun clearCache(context: Context) {
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    private fun formatSize(size: Long): String {
        val kb = size / 1024.0
        return when {
            kb < 1 -> "${size}B"
            kb < 1024 -> String.format(Locale.US, "%.1fKB", kb)
            kb < 1024 * 1024 -> String.format(Locale.US, "%.1fMB", kb / 1024)
            else -> String.format(Locale.US, "%.1fGB", kb / 1024 / 1024)
        }
    }
}
