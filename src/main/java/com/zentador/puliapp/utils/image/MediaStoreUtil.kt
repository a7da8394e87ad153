/*
 * Queries MediaStore on external storage for images and videos. Images come back as a list of
 * content URIs, newest first, while MP4 videos are only walked and their URIs printed to standard
 * output.
 */
package com.zentador.puliapp.utils.image

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object MediaStoreUtil {


    /**
     * Returns an empty list when the query yields a null cursor; otherwise one URI per row, in
     * DATE_ADDED descending order.
     */
    fun getAlbumList(context:Context):List<Uri>{
        val list = mutableListOf<Uri>()
        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null,
            null,
            null,
            MediaStore.Images.Media.DATE_ADDED+" desc"
        )
        cursor?.apply {
            while(this.moveToNext()){
                val id = this.getLong(this.getColumnIndexOrThrow(MediaStore.Images.Media._ID))

                // Each URI is the collection URI with the row's _ID appended, so id 42 gives a URI
                // ending in /42.
                val contentUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                )

                list.add(contentUri)

            }
            this.close()
        }
        return list
    }


    fun getVideoList(context:Context){
        val projections = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_MODIFIED
        )
        // The selection binds "video/mp4" to its single placeholder, so only rows with that exact
        // MIME type return, newest modification first.
        val cursor = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projections,
            "${MediaStore.Images.Media.MIME_TYPE}=?",
            arrayOf("video/mp4"),
            MediaStore.Images.Media.DATE_MODIFIED+" desc"
        )
        cursor?.apply {
            while(this.moveToNext()){
                val id = this.getLong(this.getColumnIndexOrThrow(MediaStore.Images.Media._ID))

                val contentUri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    id
                )
                // Nothing is collected; each URI is only printed.
                System.out.println("video uri is "+contentUri)

            }
            this.close()
        }

    }
}
