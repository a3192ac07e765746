/*
 * Launches the two image sources. One is a camera capture writing to a file in the app's external
 * Pictures directory, exposed through a FileProvider. The other is a document picker limited to
 * image types. cameraUri keeps the capture target so the caller can read the photo back once the
 * result arrives.
 */
package com.valsavio.turnimage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

class PhotoIntent(
    cameraUri: Uri? = null,
) {
    var cameraUri: Uri? = cameraUri
        /**
         * Only cameraIntent replaces the URI, and each call overwrites the previous target.
         */
        private set

    fun cameraIntent(
        context: Context,
        activity: Activity,
        requestCode: Int,
        fileName: String,
    ) {
        // The authority must match a FileProvider declared as packageName plus ".fileprovider", or
        // getUriForFile throws.
        cameraUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName))
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        }
        activity.startActivityForResult(intent, requestCode)
    }

    fun galleryIntent(activity: Activity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        activity.startActivityForResult(intent, requestCode)
    }
}
