/*
 * Wraps runtime permission checks and requests for location, camera and storage as extension
 * functions on Context and Activity. Permission names come from a private Permission object. The
 * checks compare ContextCompat results with PERMISSION_GRANTED. The requests call
 * ActivityCompat.requestPermissions, and the answer arrives in the Activity's
 * onRequestPermissionsResult under the given requestCode. Being members of the object, these
 * extensions are used after importing them or inside with(PermissionHelper).
 */
package de.belsarex.sleepapp.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {

    //PERMISSION TO CHECK
    fun Context.isLocationPermissionGranted() = ContextCompat.checkSelfPermission(this, Permission.LOCATION) == PackageManager.PERMISSION_GRANTED

    fun Context.isCameraPermissionGranted() = ContextCompat.checkSelfPermission(this, Permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Above API 28 this returns true without checking WRITE_EXTERNAL_STORAGE. At 28 and below, the
     * permission must actually be granted.
     */
    fun Context.isStoragePermissionGranted() = Build.VERSION.SDK_INT > Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(
        this,
        Permission.STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    fun Activity.getLocationPermission(requestCode: Int) {
        // Below API 23 nothing is requested and no result callback arrives, since permissions are
        // granted at install time there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Requests fine and coarse location together, while isLocationPermissionGranted checks
            // only the fine one.
            ActivityCompat.requestPermissions(this, arrayOf(Permission.LOCATION, Permission.LOCATION_COARSE), requestCode)
        }
    }

    fun Activity.getCameraPermission(requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, arrayOf(Permission.CAMERA), requestCode)
        }
    }

    fun Activity.getStoragePermission(requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, arrayOf(Permission.STORAGE), requestCode)
        }
    }

    private object Permission {
        const val LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION
        const val LOCATION_COARSE = android.Manifest.permission.ACCESS_COARSE_LOCATION
        const val STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        const val CAMERA = android.Manifest.permission.CAMERA
    }
}
