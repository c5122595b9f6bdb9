/*
 * Inflates activity_ksf_main and resolves every view once, while inflate constructs the binding,
 * so callers use typed properties instead of repeated lookups. The layout must contain each id
 * with a matching view class, since a missing id or a different class makes construction fail.
 */
package com.syrafen.kangbaitest.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.syrafen.kangbaitest.R
import com.syrafen.kangbaitest.widget.SwitchButton

/** The view binding of activity_ksf_main, written by hand as no binding generator runs here. */
class ActivityKsfMainBinding private constructor(val root: ConstraintLayout) {
    val start: Button = root.findViewById(R.id.start)
    val pass: Button = root.findViewById(R.id.pass)
    val failed: Button = root.findViewById(R.id.failed)
    val config: Button = root.findViewById(R.id.config)
    val fullScreen: Button = root.findViewById(R.id.full_screen)
    val selectMore: Button = root.findViewById(R.id.select_more)
    val sbAutocheck: SwitchButton = root.findViewById(R.id.sb_autocheck)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val imageView: ImageView = root.findViewById(R.id.image_view)
    val topImg: ImageView = root.findViewById(R.id.top_img)
    val middleText: TextView = root.findViewById(R.id.middle_text)
    val tvVersion: TextView = root.findViewById(R.id.tv_version)
    val itemNumber: TextView = root.findViewById(R.id.item_number)
    val linkState: View = root.findViewById(R.id.link_state)
    val isConnect: TextView = root.findViewById(R.id.is_connect)
    val cameraProducttype: TextView = root.findViewById(R.id.camera_producttype)

    companion object {
        // The layout is inflated without a parent and left unattached, so the caller must pass
        // root to setContentView; the cast requires the layout's top element to be a
        // ConstraintLayout.
        fun inflate(inflater: LayoutInflater) =
            ActivityKsfMainBinding(inflater.inflate(R.layout.activity_ksf_main, null, false) as ConstraintLayout)
    }
}
