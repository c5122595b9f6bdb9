/*
 * Shows a saved photo full screen: the fileName extra becomes a filesDir path, and the decoded
 * bitmap fills a bare ImageView.
 */
package com.syrafen.kangbaitest.ksf

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.syrafen.kangbaitest.util.getImgPath

class FullActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val image = ImageView(this)
        // decodeFile returns null when the file is missing or can't be decoded, which leaves the
        // view blank instead of throwing.
        image.setImageBitmap(BitmapFactory.decodeFile(getImgPath(this, intent.getStringExtra("fileName") ?: "")))
        setContentView(image)
    }
}
