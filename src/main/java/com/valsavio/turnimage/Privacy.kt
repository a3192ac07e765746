/*
 * Shows the privacy policy screen from its layout binding; the back button finishes it and returns
 * to the screen that started it.
 */
package com.valsavio.turnimage

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valsavio.turnimage.databinding.PrivacyBinding

class Privacy : AppCompatActivity() {
    private lateinit var binding: PrivacyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PrivacyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener {
            finish()
        }
    }
}
