package com.zentador.puliapp.utils.permision

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The storage write permission that the update download and the picture save need.
 */
class Permission {

    /**
     * True when the storage write permission is held. Otherwise requests it with RequestCode, so
     * the answer arrives in the activity's onRequestPermissionsResult, and returns false.
     */
    fun checkPermissions(activity: Activity): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RequestCode)
        return false
    }

    companion object {
        const val RequestCode = 1001
    }
}
