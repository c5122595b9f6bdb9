/*
 * Runs the main inspection screen: it starts UploadService when created and stops it when
 * destroyed, sends button taps to KsfMainVM, and renders the view model's LiveData (record count,
 * button visibility, errors, captured image, link state). Two overlay panels, a product
 * configuration picker and a failure-reason picker, are inflated on demand and pinned over the
 * right half of the root ConstraintLayout with a ConstraintSet. The picker's choice lives in
 * configViewPos, which initGenChildren updates on every tap and getChildrenData reads on confirm.
 * Pass and fail both clear the image, restore the placeholder views and call vm.afterCheck, the
 * fail path with a RecordItem of flagged exceptions.
 */
package com.syrafen.kangbaitest.ksf

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.logger.Logger
import com.syrafen.kangbaitest.R
import com.syrafen.kangbaitest.databinding.ActivityKsfMainBinding
import com.syrafen.kangbaitest.ksf.db.RecordItem
import com.syrafen.kangbaitest.util.EventObserver
import com.syrafen.kangbaitest.util.getImgPath
import com.syrafen.kangbaitest.widget.SwitchButton

class KsfMainActivity : AppCompatActivity(){
    private val mBinding by lazy { ActivityKsfMainBinding.inflate(layoutInflater) }
    /**
     * Built once from vm.items and keeps that list, so rows refresh only when the itemEventLd
     * observer calls notifyDataSetChanged.
     */
    private val adapter by lazy { ItemAdapter(vm.items) }
    private val vm: KsfMainVM by viewModels()
    private var configViewId: Int? = null
    /**
     * Holds one selected child index per option group, indexed by dataPos: 0 category, 1 type, 2
     * product, 3 door. At start the category group selects its fourth child and every other group
     * selects its first.
     */
    private val configViewPos = intArrayOf(3,0,0,0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(mBinding.root)
        // Paired with stopService in onDestroy, so the service runs while this activity exists and
        // is started again whenever the activity is recreated.
        startService(Intent(this, UploadService::class.java))
        // Reading the delegate creates the view model here, before any listener or observer below
        // uses it.
        vm
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        mBinding.start.setOnClickListener { vm.test() }
        mBinding.recyclerView.adapter = adapter
        mBinding.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mBinding.config.setOnClickListener {
            val configView = LayoutInflater.from(this).inflate(
                R.layout.layout_config,
                mBinding.root, false
            )
            // ConstraintSet addresses views by id, so the inflated panel needs a unique id before
            // constraints are added for it.
            configView.id = View.generateViewId()
            val constraintSet = ConstraintSet()
            // The clone records the constraints of the children already present; the panel's own
            // entry is built after addView below.
            constraintSet.clone(mBinding.root)
            // A snapshot is taken because the tap listeners from initGenChildren write
            // configViewPos at once; cancel copies the snapshot back, while confirm keeps the new
            // picks.
            val pos = configViewPos.copyOf()
            configView.findViewById<TextView>(R.id.cancel).setOnClickListener {
                mBinding.root.removeView(configView)
                // restore the selection made before the panel was opened
                pos.copyInto(configViewPos)
            }
            configView.findViewById<TextView>(R.id.confirm).setOnClickListener {
                mBinding.root.removeView(configView)
                // The panel is already detached but still referenced, so its children can still be
                // read. If the picked texts are product X, category Y, type Z and door 2,
                // currentFreezerType becomes XYZ-2 and the label shows the same text after a fixed
                // prefix.
                val productCompany = getChildrenData(configView, R.id.ll_product, 2)
                val category = getChildrenData(configView, R.id.ll_category, 0)
                val type = getChildrenData(configView, R.id.ll_type, 1)
                val door = getChildrenData(configView, R.id.ll_door, 3)
                mBinding.cameraProducttype.text =
                    "Acme" + productCompany + category + type + "-" + door
                vm.currentFreezerType = productCompany + category + type + "-" + door
            }
            // These calls must run before the panel is shown, so the highlighted children match
            // configViewPos.
            initGenChildren(configView, R.id.ll_category, 0)
            initGenChildren(configView, R.id.ll_type, 1)
            initGenChildren(configView, R.id.ll_product, 2)
            initGenChildren(configView, R.id.ll_door, 3)
            mBinding.root.addView(configView)
            // Zero width at 50 percent, with top, bottom and right tied to the parent, makes the
            // panel cover the right half of the root at full height. applyTo runs after addView
            // because it affects only children that are present.
            constraintSet.clear(configView.id)
            constraintSet.constrainWidth(configView.id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.constrainPercentWidth(configView.id, 0.5f)
            constraintSet.constrainHeight(configView.id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.connect(configView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(configView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            constraintSet.connect(configView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            constraintSet.applyTo(mBinding.root)
        }
        mBinding.fullScreen.setOnClickListener {
            val intent = Intent(this, FullActivity::class.java)
            intent.putExtra("fileName", vm.imgName)
            startActivity(intent)
        }
        mBinding.middleText.visibility = View.VISIBLE
        mBinding.topImg.visibility = View.VISIBLE
        mBinding.failed.setOnClickListener {
            val errView = LayoutInflater.from(this).inflate(R.layout.layout_error, mBinding.root, false)
            errView.id = View.generateViewId()
            val constraintSet = ConstraintSet()
            constraintSet.clone(mBinding.root)
            errView.findViewById<TextView>(R.id.cancel).setOnClickListener {
                mBinding.root.removeView(errView)
            }
            errView.findViewById<TextView>(R.id.submit).setOnClickListener {
                // Collects the positions of the toggled children. Positions 0 to 3 set the
                // outside, interior, driven and color flags below, so picking the first and third
                // children gives {0, 2}, which sets outsideException and drivenException.
                val set = mutableSetOf<Int>()
                for ((index, child) in errView.findViewById<ViewGroup>(R.id.ll_error).children.withIndex()) {
                    if (child.isSelected) set.add(index)
                }
                // With nothing selected, submit does nothing and the panel stays open.
                if (set.isEmpty()) return@setOnClickListener else Logger.d(set)
                mBinding.root.removeView(errView)
                // The image is cleared and the placeholders are restored before the result goes to
                // the view model, leaving the screen ready for the next capture.
                mBinding.middleText.visibility = View.VISIBLE
                mBinding.topImg.visibility = View.VISIBLE
                mBinding.imageView.setImageBitmap(null)
                vm.afterCheck(RecordItem(outsideException = 0 in set, interiorException = 1 in set, drivenException = 2 in set, colorException = 3 in set))
            }
            for (child in errView.findViewById<ViewGroup>(R.id.ll_error).children) {
                // Each tap toggles that child, and any number of children may be selected.
                child.setOnClickListener { child.isSelected = !child.isSelected }
            }
            mBinding.root.addView(errView)
            constraintSet.clear(errView.id)
            constraintSet.constrainWidth(errView.id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.constrainPercentWidth(errView.id, 0.5f)
            constraintSet.constrainHeight(errView.id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.connect(errView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(errView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            constraintSet.connect(errView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            constraintSet.applyTo(mBinding.root)

        }
        mBinding.pass.setOnClickListener {
            mBinding.imageView.setImageBitmap(null)
            mBinding.middleText.visibility = View.VISIBLE
            mBinding.topImg.visibility = View.VISIBLE
            // Pass calls afterCheck with no argument, while fail passes a RecordItem.
            vm.afterCheck()
        }
        mBinding.selectMore.setOnClickListener {
            startActivity(Intent(this, FullItemActivity::class.java))
        }
        mBinding.sbAutocheck.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                view: SwitchButton?,
                isChecked: Boolean
            ) {
                // Both this listener and the startEnableLiveData observer check vm.auto, so the
                // start button stays hidden in auto mode whichever runs last.
                vm.auto = isChecked
                mBinding.start.visibility = if (isChecked) View.INVISIBLE else View.VISIBLE
            }
        })
        mBinding.tvVersion.text = "V${packageManager.getPackageInfo(packageName, 0).versionName}"

        vm.itemEventLd.observe(this, EventObserver {
            // The whole list is redrawn, and the event payload is the count shown next to it.
            adapter.notifyDataSetChanged()
            mBinding.itemNumber.text = "${it}条"
        })
        vm.resultEnableLiveData.observe(this) {
            // 0 hides both result buttons, 1 shows both, and any other value shows only the fail
            // button.
            when (it) {
                0 -> {
                    mBinding.pass.visibility = View.INVISIBLE
                    mBinding.failed.visibility = View.INVISIBLE
                }
                1 -> {
                    mBinding.pass.visibility = View.VISIBLE
                    mBinding.failed.visibility = View.VISIBLE
                }
                else -> {
                    mBinding.failed.visibility = View.VISIBLE
                    mBinding.pass.visibility = View.INVISIBLE
                }
            }
        }
        vm.errorEventLd.observe(this, EventObserver{
            // Falls back to fixed text when the exception has no message.
            Toast.makeText(this, it.message?: "has error", Toast.LENGTH_SHORT).show()
        })
        vm.startEnableLiveData.observe(this) {
            // Start is visible only when enabled and not in auto mode; the switch follows the
            // enabled flag alone.
            mBinding.start.visibility = if (it && !vm.auto){ View.VISIBLE} else View.INVISIBLE
            mBinding.sbAutocheck.visibility = if (!it) View.INVISIBLE else View.VISIBLE
        }
        vm.imgDoneEventLd.observe(this, EventObserver {
            // The payload is an image name resolved to a file path. decodeFile returns null when
            // the file cannot be decoded, which leaves the image view empty while the placeholders
            // are still hidden.
            val path = getImgPath(this, it)
            val bitmap = BitmapFactory.decodeFile(path)
            mBinding.imageView.setImageBitmap(bitmap)
            mBinding.middleText.visibility = View.GONE
            mBinding.topImg.visibility = View.GONE
        })
        vm.heartBeatLiveData.observe(this) {
            // true selects the connected drawable, text and green color, and false selects the
            // others.
            mBinding.linkState.setBackgroundResource(
                if (it) R.drawable.photo_layout else R.drawable.photo_layout_no
            )
            mBinding.isConnect.text = if (it) "已连接" else "未连接"
            mBinding.isConnect.setTextColor(
                if (it) ContextCompat.getColor(this, R.color.green) else ContextCompat.getColor(this, R.color.red)
            )
        }
    }

    /**
     * Casts the child at the index stored in slot dataPos of configViewPos to TextView and returns
     * its text.
     */
    fun getChildrenData(configView: View, id: Int, dataPos: Int): String {
        return (configView.findViewById<LinearLayout>(id).getChildAt(configViewPos[dataPos]) as TextView).text.toString()
    }

    /**
     * The first loop highlights the stored child. The second installs listeners that write their
     * index into configViewPos and re-highlight, so each group keeps exactly one selected child.
     */
    fun initGenChildren(configView: View, id: Int, dataPos: Int) {
        for ((i, child) in configView.findViewById<ViewGroup>(id).children.withIndex()) {
            if (i == configViewPos[dataPos]) {
                child.isSelected = true
            } else child.isSelected = false
        }
        for ((i, child) in configView.findViewById<ViewGroup>(id).children.withIndex()) {
            child.setOnClickListener {
                configViewPos[dataPos] = i
                for ((index, c) in configView.findViewById<ViewGroup>(id).children.withIndex()) {
                    if (index != configViewPos[dataPos]) {
                        c.isSelected = false
                    } else c.isSelected = true
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the service started in onCreate.
        stopService(Intent(this, UploadService::class.java))
    }
}
