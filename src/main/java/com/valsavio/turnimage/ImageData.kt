/*
 * Keeps an original bitmap, a display-sized copy and the accumulated rotation angle. rotate turns
 * only the copy, and getImage applies the whole angle to the original in one pass.
 */
package com.valsavio.turnimage

import android.graphics.Bitmap

class ImageData(
    displayImage: Bitmap? = null,
    private var image: Bitmap? = null,
    private var rotateDegree: Int = 0
) {

    var displayImage: Bitmap? = displayImage
        private set

    fun setImage(bitmap: Bitmap, viewWidth: Int) {
        image = bitmap

        // Images at least as wide as the view are scaled to its width with the same aspect ratio;
        // for example, 4000x3000 into 1000 gives a ratio of 0.25 and a size of 1000x750.
        displayImage = if (bitmap.width >= viewWidth) {
            val ratio = viewWidth.toDouble() / bitmap.width
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * ratio).toInt(),
                (bitmap.height * ratio).toInt(),
                true
            )
        } else {
            bitmap
        }

        rotateDegree = 0
    }

    fun rotate(degree: Int): Bitmap? {
        // Turns accumulate modulo 360, so four 90-degree turns give 0.
        rotateDegree = (rotateDegree + degree) % 360

        displayImage = displayImage?.let { ImageUsage.rotate(it, degree) }

        return displayImage
    }

    fun getImage(): Bitmap? {
        return image?.let { ImageUsage.rotate(it, rotateDegree) }
    }
}
