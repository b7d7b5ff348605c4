/*
 * Robolectric tests of DownloadHelper and PermissionHelper. A fetched sound must reach the cache
 * directory and the callback, while a failed fetch reports false with no path and leaves no file.
 * The permission extensions must read the grant state and pass request codes and permission lists
 * to the activity. The last check confirms that the manifest declares each permission the helpers
 * use.
 */
package de.belsarex.sleepapp.utils

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.AppTest
import de.belsarex.sleepapp.ui.CodeActivity
import de.belsarex.sleepapp.utils.PermissionHelper.getCameraPermission
import de.belsarex.sleepapp.utils.PermissionHelper.getLocationPermission
import de.belsarex.sleepapp.utils.PermissionHelper.isCameraPermissionGranted
import de.belsarex.sleepapp.utils.PermissionHelper.isLocationPermissionGranted
import de.belsarex.sleepapp.utils.PermissionHelper.isStoragePermissionGranted
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class HelpersTest : AppTest() {

    @Test
    fun downloadSavesTheSoundInTheCacheAndAFailureLeavesNoFile() {
        awaitBackend()
        // This stays null until the callback runs, which is what waitUntil polls on; it is reset
        // before the second download.
        var result: Pair<Boolean, String?>? = null
        DownloadHelper.downloadSound(app, "https://server-n.example/files/rain.wav", "rain.wav") { ok, path -> result = ok to path }
        waitUntil { result != null }
        val file = File(app.cacheDir, "rain.wav")
        assertEquals(true to file.absolutePath, result)
        // A served tone is a 44-byte WAV header plus 8000 samples, so a longer file holds sample
        // data and not just a header.
        assertTrue(file.length() > 44 && DownloadHelper.isFileDownloaded("rain.wav"))

        result = null
        DownloadHelper.downloadSound(app, "https://server-n.example/files/none.wav", "none.wav") { ok, path -> result = ok to path }
        waitUntil { result != null }
        assertEquals(false to null, result)
        assertFalse(File(App.appPath, "none.wav").exists() || DownloadHelper.isFileDownloaded("none.wav"))
        // A sound without a source has an empty file name.
        assertFalse(DownloadHelper.isFileDownloaded(""))
    }

    @Test
    fun permissionChecksAndRequestsReachTheSystemForTheDeclaredPermissions() {
        val activity = Robolectric.buildActivity(CodeActivity::class.java).setup().get()
        assertFalse(activity.isCameraPermissionGranted() || activity.isLocationPermissionGranted())
        // A grant made through the application's shadow is seen by the activity's check.
        shadowOf(app).grantPermissions(CAMERA)
        assertTrue(activity.isCameraPermissionGranted())
        // Above API 28 storage needs no permission.
        assertTrue(activity.isStoragePermissionGranted())

        activity.getLocationPermission(7)
        // The request code is passed through unchanged, and fine location is asked for before
        // coarse, since assertArrayEquals also checks order.
        assertEquals(7, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.getCameraPermission(8)
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // GET_PERMISSIONS fills requestedPermissions with the manifest's uses-permission entries;
        // containsAll ignores their order and any extras.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(declared.toList().containsAll(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE)))
    }
}
