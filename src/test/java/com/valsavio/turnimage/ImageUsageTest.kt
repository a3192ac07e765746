/*
 * Checks how ImageUsage.toExtensionType turns a URI into a compress format, using Robolectric's
 * content resolver. A file name ending in png gives PNG, jpg and jpeg give JPEG, and any other
 * name gives null.
 */
package com.valsavio.turnimage

import android.graphics.Bitmap.CompressFormat.JPEG
import android.graphics.Bitmap.CompressFormat.PNG
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageUsageTest {
    private fun format(uri: String?) =
        ImageUsage.toExtensionType(uri?.let(Uri::parse), RuntimeEnvironment.getApplication().contentResolver)

    @Test
    fun formatComesFromTheTextAfterTheLastDot() {
        assertEquals(PNG, format("file:///sdcard/a.tar.png"))
        assertEquals(JPEG, format("file:///sdcard/a.jpg"))
        assertEquals(JPEG, format("file:///sdcard/a.jpeg"))
        assertNull(format("file:///sdcard/a.gif"))
        assertNull(format("file:///sdcard/a"))
        // An https URI still gives null even when its name ends in .png, and so does a null URI.
        assertNull(format("https://example.com/a.png"))
        assertNull(format(null))
    }
}
