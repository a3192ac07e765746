/*
 * Loads images with their stored orientation applied, rotates bitmaps, and saves them to shared
 * picture storage. bitmap decodes through a file descriptor and then turns the result by the angle
 * read from the EXIF orientation tag. rotate is also what ImageData uses for its turns. save
 * checks that storage is mounted and then uses MediaStore pending entries on API 29 and above, or
 * a direct file write followed by a MediaStore insert below that. fileName and toExtensionType tie
 * names to the PNG or JPEG formats.
 */
package com.valsavio.turnimage

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object ImageUsage {

    /**
     * 画像を読みだす
     * @return Bitmap? 画像を読みだせなかった場合はnullを返す
     */
    fun bitmap(uri: Uri, context: Context): Bitmap? {
        // The URI is opened twice, once for pixels and once for EXIF; a failed decode gives null
        // without reading the orientation.
        return bitmapWithoutRotate(
            uri,
            context
        )?.let { rotate(it, getRotateAngle(uri, context)) }
    }

    /**
     * 画像を読みだす(回転処理しない)
     */
    private fun bitmapWithoutRotate(uri: Uri, context: Context): Bitmap? {
        return try {
            // A null descriptor or any thrown exception ends in null.
            val fileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
            val image = BitmapFactory.decodeFileDescriptor(fileDescriptor?.fileDescriptor)
            fileDescriptor?.close()
            image
        } catch (e: Exception) {
            null
        }

    }

    /**
     * 回転処理する
     */
    fun rotate(bitmap: Bitmap, degree: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        // createBitmap shifts the rotated bounds back to the origin, so a 90-degree turn of a
        // 400x300 bitmap gives 300x400, and filtering smooths the resampled pixels.
        val matrix = Matrix().apply {
            postRotate(degree.toFloat())
        }

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
    }

    /**
     * exif情報から回転角度を取得
     */
    private fun getRotateAngle(uri: Uri, context: Context): Int {
        try {
            context.contentResolver.openInputStream(uri)?.use {
                val exif = ExifInterface(it)
                // Orientation codes 3, 6 and 8 map to 180, 90 and 270. Any other value, including
                // the default 0 when the tag is absent, means no rotation.
                return when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                    3 -> 180
                    6 -> 90
                    8 -> 270
                    else -> 0
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // An I/O error or a null stream leaves the image as decoded.
        return 0
    }

    fun save(
        bitmap: Bitmap,
        folderName: String,
        contentResolver: ContentResolver,
        compressFormat: Bitmap.CompressFormat
    ): Boolean {
        // Without mounted external storage, nothing is written and the result is false.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return false
        }

        // RELATIVE_PATH and IS_PENDING, used by saveOverQ, exist only from API 29.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveOverQ(
                bitmap,
                folderName,
                contentResolver,
                compressFormat
            )
        } else {
            savePreQ(
                bitmap,
                folderName,
                contentResolver,
                compressFormat
            )
        }
    }

    /**
     * API 29以上で画像を保存
     */
    private fun saveOverQ(
        bitmap: Bitmap,
        folderName: String,
        contentResolver: ContentResolver,
        compressFormat: Bitmap.CompressFormat
    ): Boolean {
        // The path is relative, Pictures/folderName, which is the form RELATIVE_PATH takes.
        val directory = File(Environment.DIRECTORY_PICTURES + "/" + folderName)
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val values = ContentValues().apply {
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName(compressFormat))
            put(MediaStore.Images.ImageColumns.MIME_TYPE, toMimeType(compressFormat))
            put(MediaStore.Images.ImageColumns.RELATIVE_PATH, directory.toString())
            // IS_PENDING set to 1 keeps the new entry hidden from other apps until its bytes are
            // written.
            put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
        }

        val collection =
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

        // A failed insert or a null output stream returns false. After a successful compress,
        // IS_PENDING is cleared to publish the entry.
        contentResolver.insert(collection, values)?.let {
            contentResolver.openOutputStream(it)?.use { outputStream ->
                try {
                    if (!bitmap.compress(compressFormat, SAVE_QUALITY, outputStream)) {
                        return false
                    }
                    values.clear()
                    values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
                    contentResolver.update(it, values, null, null)
                } catch (e: IOException) {
                    // 書き込みに失敗した場合は登録したエントリを削除する
                    contentResolver.delete(it, null, null)
                    return false
                }
            } ?: return false
        } ?: return false

        return true
    }

    /**
     * API 29未満で画像を保存
     */
    private fun savePreQ(
        bitmap: Bitmap,
        folderName: String,
        contentResolver: ContentResolver,
        compressFormat: Bitmap.CompressFormat
    ): Boolean {
        val externalStorageDir =
            Environment.getExternalStorageDirectory().path
        // The folder sits directly under the external storage root, and mkdir creates only this
        // last directory level.
        val path = "$externalStorageDir/$folderName/"
        val baseDir = File(path)
        if (!baseDir.exists()) {
            baseDir.mkdir()
        }

        val file = File(
            baseDir.toString(),
            fileName(compressFormat)
        )
        // use closes the stream before the result is read. The file is registered in MediaStore
        // only if compress succeeded, and an I/O error gives false.
        return try {
            val compressed = FileOutputStream(file).use { fos ->
                bitmap.compress(compressFormat, SAVE_QUALITY, fos)
            }
            if (compressed) registerDatabase(file.absolutePath, contentResolver, compressFormat)
            compressed
        } catch (e: IOException) {
            false
        }
    }

    /**
     * API 29未満のデータベース処理
     */
    private fun registerDatabase(
        file: String,
        contentResolver: ContentResolver,
        compressFormat: Bitmap.CompressFormat
    ) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, toMimeType(compressFormat))
            // The row points at the already written file through its absolute path in the _data
            // column.
            put("_data", file)
        }
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    private fun toMimeType(format: Bitmap.CompressFormat): String {
        // Every format other than PNG is labelled JPEG, which matches the extension that fileName
        // picks.
        return when (format) {
            Bitmap.CompressFormat.PNG -> "image/png"
            else -> "image/jpeg"
        }
    }

    /**
     * ファイル名を生成
     */
    fun fileName(compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): String {
        // Names depend only on the current second and the format, so calls within the same second
        // return the same name.
        return when (compressFormat) {
            Bitmap.CompressFormat.PNG ->
                SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".png"
            else ->
                SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".jpg"
        }
    }

    fun toExtensionType(uri: Uri?, contentResolver: ContentResolver): Bitmap.CompressFormat? {
        if (uri == null) {
            return null
        }
        val fileName = getFileName(uri, contentResolver)
        fileName?.let {
            // The text after the last dot decides the format and is compared case-sensitively:
            // a.tar.png gives PNG, while photo.JPG or a name without a dot gives null.
            val pos = it.lastIndexOf(".")
            if (pos == -1) {
                return null
            } else {
                return when (it.substring(pos + 1)) {
                    "png" -> Bitmap.CompressFormat.PNG
                    "jpg", "jpeg" -> Bitmap.CompressFormat.JPEG
                    else -> null
                }
            }
        }
        return null
    }

    @SuppressLint("Recycle")
    private fun getFileName(uri: Uri, contentResolver: ContentResolver): String? {
        var result: String? = null
        // content URIs take the provider's display name and file URIs take the last path segment.
        // Any other scheme, or an empty cursor, leaves null.
        when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> {
                val cursor =
                    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                cursor?.let {
                    if (it.moveToFirst()) {
                        result = it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    }
                    it.close()

                }
            }
            ContentResolver.SCHEME_FILE -> {
                result = uri.path?.let { File(it).name }
            }
        }
        return result
    }

    /**
     * Both save paths pass this to compress; PNG ignores it because that format is lossless.
     */
    private const val SAVE_QUALITY = 90
}
