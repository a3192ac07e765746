/*
 * Drives MainActivity under Robolectric with native graphics, and plays the parts of the document
 * picker, the camera, the permission system and MediaStore. Helpers write a 640x320 two-colour PNG
 * behind the app's FileProvider, answer the gallery request with it, and register an in-memory
 * stream where MediaStore's insert is written. A save can then be decoded and its size and colours
 * checked. The activity is built on first use, so anything set before that, such as the stored
 * save count, is already in place when it starts.
 */
package com.valsavio.turnimage

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.JPEG
import android.graphics.Bitmap.CompressFormat.PNG
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.Images.ImageColumns
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Same preferences file the app writes; tests read "SaveNumber" here to see whether a save was
     * counted.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DataStore", Context.MODE_PRIVATE)
    /**
     * Built once per test on first access, so every helper and click acts on the same activity
     * instance.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * The shadow resolver records insert and update statements and hands out registered output
     * streams, so saves are inspected through it.
     */
    private val resolver get() = shadowOf(activity.contentResolver)
    /**
     * Throws if image_view holds no BitmapDrawable, so read it only after an image has been shown.
     */
    private val shown get() = ((view(R.id.image_view) as ImageView).drawable as BitmapDrawable).bitmap
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /** FileProvider keeps its roots in a static cache, and Robolectric gives each test new folders. */
    @Before
    fun forgetFileProviderRoots() {
        // sCache is private, so it is reached by reflection; after it is cleared, getUriForFile
        // works out its roots again from this test's folders.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    private fun view(id: Int): View = activity.findViewById(id)!!

    private fun click(id: Int) = view(id).performClick()

    /** A 640x320 image, left half red and right half blue, behind the app's FileProvider. */
    private fun image(name: String): Uri {
        // Blue fills the whole bitmap first; the clip then limits the red fill to x below 320,
        // which gives the two halves.
        val bitmap = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.BLUE); clipRect(0, 0, 320, 320); drawColor(Color.RED) }
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)
        file.outputStream().use { bitmap.compress(PNG, 100, it) }
        // Same authority that the camera test expects on EXTRA_OUTPUT.
        return FileProvider.getUriForFile(activity, "com.valsavio.turnimage.fileprovider", file)
    }

    /** The document picker's part: answers the request that gallery_button sends. */
    private fun pick(uri: Uri, resultCode: Int = RESULT_OK) {
        click(R.id.gallery_button)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        assertEquals(MainActivity.REQUEST_IMAGE_FILE, request.requestCode)
        // The result goes back with the original request intent, so the activity sees
        // REQUEST_IMAGE_FILE with the URI as data. The data is set even for RESULT_CANCELED, so
        // tests can check that a cancelled pick ignores it.
        shadowOf(activity).receiveResult(request.intent, resultCode, Intent().setData(uri))
    }

    /** The device's part of a save: permission, mounted storage, and where MediaStore writes. */
    private fun media(out: OutputStream = ByteArrayOutputStream()): OutputStream {
        // A save needs both the grant and mounted storage; a test unmounts afterwards to force a
        // failure.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Fixes insert ids so that the first insert's URI is the one the stream is registered
        // under below.
        resolver.setNextDatabaseIdForInserts(0)
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Whatever the app writes to that URI goes into out; the default in-memory stream lets a
        // test decode the saved bytes.
        resolver.registerOutputStream(ContentUris.withAppendedId(images, 1), out)
        return out
    }

    /**
     * Samples the middle column a quarter of the way down. For a 160x320 image that is pixel (80,
     * 80), inside the top half.
     */
    private fun topColor(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 4)

    /** Saves, and gives the MIME type that MediaStore was handed. */
    private fun saveMimeType(): String {
        media()
        click(R.id.save_button)
        // last() takes this save's insert even if earlier inserts were recorded.
        return resolver.insertStatements.last().contentValues.getAsString(ImageColumns.MIME_TYPE)
    }

    @Test
    fun mainScreenStarts() {
        // The ad view is expected as the container's first child.
        assertTrue((view(R.id.ad_view_container) as FrameLayout).getChildAt(0) is AdView)
        for (id in listOf(R.id.camera_button, R.id.gallery_button, R.id.privacy_policy_button)) {
            assertEquals(View.VISIBLE, view(id).visibility)
        }
        // Turn and save controls stay hidden until an image is shown.
        for (id in listOf(R.id.turn_left_button, R.id.turn_right_button, R.id.save_button)) {
            assertEquals(View.GONE, view(id).visibility)
        }
    }

    @Test
    fun privacyShowsPolicyAndBackFinishes() {
        click(R.id.privacy_policy_button)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Privacy::class.java.name, intent.component!!.className)
        val privacy = Robolectric.buildActivity(Privacy::class.java, intent).setup().get()
        val back = privacy.findViewById<View>(R.id.back_button)!!
        // The policy text is taken as the first child of the back button's parent, so this depends
        // on that layout order.
        val text = (back.parent as ViewGroup).getChildAt(0) as TextView
        assertEquals(privacy.getString(R.string.privacy_text), text.text.toString())
        back.performClick()
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun cameraPhotoShowsUprightByExif() {
        media()
        click(R.id.camera_button)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        assertEquals(MainActivity.REQUEST_TAKE_PHOTO, request.requestCode)
        @Suppress("DEPRECATION")
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera is pointed at a FileProvider URI. Its last path segment is the file name in
        // the pictures folder, which is used below to add EXIF.
        assertEquals("com.valsavio.turnimage.fileprovider", uri.authority)
        // The camera's part: a 200x100 JPEG, taken turned (EXIF orientation 6), at EXTRA_OUTPUT.
        activity.contentResolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(JPEG, 90, it)
        }
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
        // EXIF orientation 6 means the frame must be turned 90° clockwise to view, so the 200x100
        // frame should show as 100x200.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        shadowOf(activity).receiveResult(request.intent, RESULT_OK, null)
        assertEquals(100 to 200, shown.width to shown.height)
        assertEquals("image/jpeg", saveMimeType())
    }

    @Test
    fun permissionAskedThenGrantedOpensCameraAndSaves() {
        pick(image("asked.png"))
        media()
        // Revokes the permission that media() granted, so both buttons must ask for it.
        shadowOf(activity.application).denyPermissions(WRITE_EXTERNAL_STORAGE)
        // Camera asks with REQUEST_TAKE_PHOTO and save with REQUEST_SAVE. After each grant the
        // activity must carry on with the action that asked.
        for ((button, code) in listOf(R.id.camera_button to MainActivity.REQUEST_TAKE_PHOTO, R.id.save_button to MainActivity.REQUEST_SAVE)) {
            click(button)
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(code, asked.requestCode)
            assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            // The system's part: the request is all that started, and the user grants it.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.action)
            // The grant arrives as result extras naming the permission and its result, which
            // Robolectric maps to onRequestPermissionsResult.
            shadowOf(activity).receiveResult(request.intent, RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(WRITE_EXTERNAL_STORAGE))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PERMISSION_GRANTED)))
        }
        // The capture intent is started only after the grant, and the success toast shows that the
        // save went ahead after its grant.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(activity.getString(R.string.save_success), toast)
    }

    @Test
    fun refusedOrCancelledPermissionOnlyToasts() {
        // A denial and an empty result array, as when the dialog is dismissed, both count as
        // refused.
        for (grants in listOf(intArrayOf(PERMISSION_DENIED), intArrayOf())) {
            activity.onRequestPermissionsResult(MainActivity.REQUEST_TAKE_PHOTO, arrayOf(WRITE_EXTERNAL_STORAGE), grants)
            assertEquals(activity.getString(R.string.permit_storage), toast)
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        // One toast per refusal, and no activity started for either.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun pickShowsImageScaledToScreenWidth() {
        pick(image("picked.png"))
        // The 640x320 image is shown at 320x160: the width is brought to the screen width and the
        // height keeps the 2:1 ratio.
        assertEquals(320 to 160, shown.width to shown.height)
        for (id in listOf(R.id.turn_left_button, R.id.turn_right_button, R.id.save_button)) {
            assertEquals(View.VISIBLE, view(id).visibility)
        }
        // The privacy button is hidden once an image is shown.
        assertEquals(View.GONE, view(R.id.privacy_policy_button).visibility)
        // A name that gives no format falls back to JPEG, whatever was picked before.
        pick(image("picked.gif"))
        assertEquals("image/jpeg", saveMimeType())
    }

    @Test
    fun cancelledPickKeepsImageAndFormat() {
        pick(image("kept.png"))
        val before = shown
        // A cancelled pick of a .jpg leaves both the shown bitmap and the PNG format from the
        // earlier pick.
        pick(image("other.jpg"), RESULT_CANCELED)
        assertSame(before, shown)
        assertEquals("image/png", saveMimeType())
    }

    @Test
    fun turnButtonsTurnShownImage() {
        pick(image("turned.png"))
        click(R.id.turn_right_button)
        // A right turn takes the 320x160 view to 160x320, and the red left half ends up on top.
        assertEquals(160 to 320, shown.width to shown.height)
        assertEquals(Color.RED, topColor(shown))
        click(R.id.turn_left_button)
        click(R.id.turn_left_button)
        // Right, left, left leaves one left turn in all, so the blue right half comes to the top.
        assertEquals(Color.BLUE, topColor(shown))
    }

    @Test
    fun saveWritesFullImageTurnedBySummedAngle() {
        // Written before the activity is first built; a counted save should make it 6.
        prefs.edit().putInt("SaveNumber", 5).commit()
        // AppRate asks for a rating from the third launch on.
        repeat(2) { Robolectric.buildActivity(MainActivity::class.java).setup() }
        pick(image("saved.png"))
        // Right, right, left adds up to a single 90° clockwise turn.
        listOf(R.id.turn_right_button, R.id.turn_right_button, R.id.turn_left_button).forEach { click(it) }
        val out = media() as ByteArrayOutputStream
        click(R.id.save_button)

        // single() also asserts that the save made exactly one insert.
        val values = resolver.insertStatements.single().contentValues
        assertTrue(values.getAsString(ImageColumns.DISPLAY_NAME).endsWith(".png"))
        assertEquals("image/png", values.getAsString(ImageColumns.MIME_TYPE))
        assertEquals("Pictures/rotate", values.getAsString(ImageColumns.RELATIVE_PATH))
        // The entry is inserted as pending and set to not pending by one update after the bytes
        // are written.
        assertEquals(1, values.getAsInteger(ImageColumns.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(ImageColumns.IS_PENDING))
        val saved = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
        // Saved from the full 640x320 source rather than the scaled view, and turned once to
        // 320x640.
        assertEquals(320 to 640, saved.width to saved.height)
        assertEquals(Color.RED, topColor(saved))
        assertEquals(activity.getString(R.string.save_success), toast)
        // No interstitial is loaded here, so the count goes on and the rate prompt shows.
        assertEquals(6, prefs.getInt("SaveNumber", -1))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun saveFailsWithoutImageUnmountedOrOnFailedWrite() {
        // Each failed save must add exactly one toast, and that toast must carry the save_failed
        // text.
        val failsOnSave = {
            val toasts = ShadowToast.shownToastCount()
            click(R.id.save_button)
            assertEquals(toasts + 1, ShadowToast.shownToastCount())
            assertEquals(activity.getString(R.string.save_failed), toast)
        }
        // Storage is ready but no image is picked, so the first failure comes from having no
        // image.
        media()
        failsOnSave()
        pick(image("unsaved.png"))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        failsOnSave()
        // The stream throws on its first byte, so the write itself fails.
        media(object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        failsOnSave()
        // None of the three failures wrote a save count.
        assertFalse(prefs.contains("SaveNumber"))
    }
}
