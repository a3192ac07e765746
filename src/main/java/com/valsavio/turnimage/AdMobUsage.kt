/*
 * Adds an adaptive anchored banner to the given FrameLayout and starts loading it. loadBanner
 * attaches a new AdView, sizes it through adSize from the container's width, and then sends the
 * request.
 */
package com.valsavio.turnimage

import android.app.Activity
import android.util.DisplayMetrics
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

object AdMobUsage {
    private fun adSize(activity: Activity, width: Int): AdSize {
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        @Suppress("DEPRECATION") display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = width.toFloat()
        // A width of 0, which a container reports before layout, falls back to the full display
        // width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // The adaptive size call takes dp, so pixels are divided by density; for example, 1080 px
        // at density 2.625 gives 411 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }

    fun loadBanner(activity: Activity, view: FrameLayout, unitId: String) {
        val mAdView = AdView(activity)
        view.addView(mAdView)

        mAdView.adUnitId = unitId
        mAdView.adSize = adSize(activity, view.width)

        // Create an ad request.
        val adRequest = AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .build()

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest)
    }
}
