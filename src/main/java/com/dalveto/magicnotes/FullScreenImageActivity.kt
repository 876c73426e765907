/*
 * Shows one image over the whole screen from a path passed in the intent, and closes when tapped.
 */
package com.dalveto.magicnotes

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the image at the extra IMAGE_PATH over the whole screen; a tap closes it.
 */
class FullScreenImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)
        val imageView = findViewById<ImageView>(R.id.fullScreenImageView)
        // Without the extra, the view stays empty but the tap still closes the screen.
        intent.getStringExtra("IMAGE_PATH")?.let { imageView.setImageURI(Uri.parse(it)) }
        imageView.setOnClickListener { finish() }
    }
}
