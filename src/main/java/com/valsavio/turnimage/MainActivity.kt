/*
 * Runs the app's single editing screen, where the user brings in an image from the camera or a
 * document picker, turns it in 90-degree steps and saves it. Storage-dependent actions go through
 * PermissionUsage, and launches go through PhotoIntent. Both answers come back to
 * onRequestPermissionsResult and onActivityResult, which tell them apart by the request codes in
 * the companion object. The decoded image goes to imageData, which rotation and saving then read,
 * while compressFormat remembers the source format for saving. A save counter kept in
 * SharedPreferences decides whether a save shows an interstitial ad or the rating prompt.
 */
package com.valsavio.turnimage

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.JPEG
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.valsavio.turnimage.databinding.ActivityMainBinding
import hotchemi.android.rate.AppRate

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var data: SharedPreferences
    /**
     * Counts successful saves since the last interstitial and is persisted under "SaveNumber". It
     * starts at -1 when nothing is stored, so the first ad needs one more save than later ones.
     */
    private var saveNumber = -1
    private lateinit var  mInterstitialAd: InterstitialAd
    private val imageData = ImageData()
    /**
     * Format used when saving. It is replaced on every new image by toExtensionType, falling back
     * to JPEG.
     */
    private var compressFormat = JPEG

    companion object {
        const val BANNER_ID = "ca-app-pub-0000000000000000/0000000000"
        const val INTERSTITIAL_ID = "ca-app-pub-0000000000000000/1111111111"

        const val FOLDER_NAME = "rotate"

        /**
         * Each code tags both a permission request and its activity result, and REQUEST_TAKE_PHOTO
         * is used in both callbacks.
         */
        const val REQUEST_TAKE_PHOTO = 1
        const val REQUEST_IMAGE_FILE = 2
        const val REQUEST_SAVE = 3
    }

    /**
     * Kept as a field so the cameraUri set before launching the camera is still there when
     * onActivityResult reads it back.
     */
    val photoIntent = PhotoIntent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only starts monitoring here; the rating dialog is offered from saveImage on saves that
        // do not show an ad.
        AppRate.with(this)
            .setInstallDays(0)
            .setLaunchTimes(3)
            .setRemindInterval(1)
            .setShowLaterButton(true)
            .setDebug(false)
            .monitor()

        data = getSharedPreferences("DataStore", MODE_PRIVATE)
        saveNumber = data.getInt("SaveNumber", -1)

        MobileAds.initialize(this) { }
        AdMobUsage.loadBanner(this, binding.adViewContainer, BANNER_ID)
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = INTERSTITIAL_ID
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        // Reloads after each close so the next qualifying save has a fresh ad to show.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }

        binding.privacyPolicyButton.setOnClickListener {
            val intent = Intent(application, Privacy::class.java)
            startActivity(intent)
        }

        binding.cameraButton.setOnClickListener {
            // Launches at once if permission is already granted; otherwise the launch is repeated
            // from onRequestPermissionsResult after the user allows it.
            PermissionUsage.checkStoragePermission(this, this, REQUEST_TAKE_PHOTO) {
                photoIntent.cameraIntent(
                    this,
                    this,
                    REQUEST_TAKE_PHOTO,
                    ImageUsage.fileName())
            }
        }

        binding.galleryButton.setOnClickListener {
            photoIntent.galleryIntent(this, REQUEST_IMAGE_FILE)
        }

        binding.turnLeftButton.setOnClickListener {
            // -90 turns left and 90 turns right; imageData returns the bitmap to display.
            binding.imageView.setImageBitmap(imageData.rotate(-90))
        }

        binding.turnRightButton.setOnClickListener {
            binding.imageView.setImageBitmap(imageData.rotate(90))
        }

        binding.saveButton.setOnClickListener {
            PermissionUsage.checkStoragePermission(this, this, REQUEST_SAVE) {
                saveImage()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Any denial stops here with a toast and neither action runs, so the user must press the
        // button again.
        if (!PermissionUsage.permissionResult(grantResults)) {
            setToast(getString(R.string.permit_storage))
            return
        }
        when(requestCode) {
            REQUEST_TAKE_PHOTO -> {
                photoIntent.cameraIntent(
                    this,
                    this,
                    REQUEST_TAKE_PHOTO,
                    ImageUsage.fileName())
            }
            REQUEST_SAVE -> {
                saveImage()
            }
        }
    }

    private fun setToast(sentence: String) {
        val toast = Toast.makeText(
            this,
            sentence,
            Toast.LENGTH_LONG)
        // Places the toast 320 pixels above the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 320)
        toast.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick leaves the current image and format untouched.
        if (resultCode != RESULT_OK) return

        when(requestCode) {
            REQUEST_TAKE_PHOTO -> {
                // The format is read before decoding, so it changes even if the decode below
                // yields null.
                compressFormat = ImageUsage.toExtensionType(photoIntent.cameraUri, contentResolver) ?: JPEG

                photoIntent.cameraUri?.let {
                    ImageUsage.bitmap(it, this)?.let { setBitmap(it) }
                }
            }
            REQUEST_IMAGE_FILE -> {
                compressFormat = ImageUsage.toExtensionType(data?.data, contentResolver) ?: JPEG

                data?.data?.let { uri ->
                    ImageUsage.bitmap(uri, this)?.let { setBitmap(it) }
                }
            }
        }
    }

    private fun setBitmap(bitmap: Bitmap) {
        // Passes the usable screen width so imageData can size the image it displays.
        imageData.setImage(bitmap, getScreenWidth(this))
        binding.imageView.setImageBitmap(imageData.displayImage)
        // The edit buttons appear only once an image is loaded, so the rotate and save handlers
        // cannot run before that; the privacy button is hidden.
        binding.saveButton.visibility = View.VISIBLE
        binding.turnLeftButton.visibility = View.VISIBLE
        binding.turnRightButton.visibility = View.VISIBLE
        binding.privacyPolicyButton.visibility = View.GONE
    }

    fun saveImage() {
        // A missing image or a false result from save falls through to the failure toast; success
        // returns early.
        imageData.getImage()?.let {
            if (ImageUsage.save(it, FOLDER_NAME, contentResolver, compressFormat)) {
                saveNumber++
                if (mInterstitialAd.isLoaded && saveNumber > 2) {
                    mInterstitialAd.show()
                    saveNumber = 0
                } else {
                    AppRate.showRateDialogIfMeetsConditions(this)
                }
                val editor = data.edit()
                editor.putInt("SaveNumber", saveNumber)
                // Persists the counter without blocking so it survives restarts.
                editor.apply()
                setToast(getString(R.string.save_success))
                return
            }
        }
        setToast(getString(R.string.save_failed))
    }

    @Suppress("DEPRECATION")
    private fun getScreenWidth(activity: Activity): Int {
        // On API 30+ this is the window width minus the left and right system bar insets; for
        // example, 1080 with a 126-pixel right bar gives 954. Older versions return the display's
        // full widthPixels.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = activity.windowManager.currentWindowMetrics
            val insets = metrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            metrics.bounds.width() - insets.left - insets.right
        } else {
            val dm = DisplayMetrics()
            val wm = activity.windowManager
            wm.defaultDisplay.getMetrics(dm)
            dm.widthPixels
        }
    }
}
