package com.valsavio.turnimage

import android.view.View
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun mainScreenStarts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val container = activity.findViewById<android.widget.FrameLayout>(R.id.ad_view_container)!!
        assertTrue(container.getChildAt(0) is AdView)
        for (id in listOf(R.id.camera_button, R.id.gallery_button, R.id.privacy_policy_button)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id)!!.visibility)
        }
        for (id in listOf(R.id.turn_left_button, R.id.turn_right_button, R.id.save_button)) {
            assertEquals(View.GONE, activity.findViewById<View>(id)!!.visibility)
        }
    }
}
