/*
 * Gates storage-dependent actions on WRITE_EXTERNAL_STORAGE. checkStoragePermission runs the
 * callback at once when the permission is granted; otherwise it asks the system, whose answer
 * reaches the activity's onRequestPermissionsResult with the same request code. The callback is
 * neither run nor stored on that path, so the caller must repeat the action after permissionResult
 * approves.
 */
package com.valsavio.turnimage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

object PermissionUsage {
    fun checkStoragePermission(
        context: Context,
        activity: Activity,
        requestCode: Int,
        f: () -> Unit,
    ) {
        if (storagePermissionBoolean(context)) f()
        else requestStoragePermission(activity, requestCode)
    }

    private fun storagePermissionBoolean(context: Context): Boolean {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val grant = PackageManager.PERMISSION_GRANTED
        return context.checkSelfPermission(permission) == grant
    }

    private fun requestStoragePermission(activity: Activity, requestCode: Int) =
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            requestCode)

    fun permissionResult(grantResults: IntArray): Boolean {
        // Requires exactly one entry because only one permission is requested; an empty array
        // counts as denied.
        return grantResults.size == 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

}
