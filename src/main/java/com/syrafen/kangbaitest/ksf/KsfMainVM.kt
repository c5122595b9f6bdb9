/*
 * Runs freezer checks through KsfBuz, tracks device heartbeats from EventBus, and saves each check
 * as a RecordItem in AppDatabase. Button state is published as LiveData: test() turns start off
 * and moves resultEnableLiveData to 1 on success or 2 on failure, and afterCheck() saves the
 * record and puts both back. In auto mode each heartbeat can start test() once the last result is
 * saved, so test() and afterCheck() alternate. Top-20 records are reloaded on IO into items, and
 * itemEventLd then carries the total count.
 */
package com.syrafen.kangbaitest.ksf

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.orhanobut.logger.Logger
import com.syrafen.kangbaitest.MApp
import com.syrafen.kangbaitest.ksf.db.AppDatabase
import com.syrafen.kangbaitest.ksf.db.RecordItem
import com.syrafen.kangbaitest.util.EventBus
import com.syrafen.kangbaitest.util.LDEvent
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KsfMainVM : ViewModel() {

    val ksfBuz: KsfBuz = KsfBuz()

    val heartBeatLiveData = MutableLiveData<Boolean>(false)
    val startEnableLiveData = MutableLiveData<Boolean>(true)
    /**
     * 0 means idle, 1 means the check finished, 2 means the check failed.
     */
    val resultEnableLiveData = MutableLiveData<Int>(0)
    val imgDoneEventLd = MutableLiveData<LDEvent<String>>()
    val errorEventLd = MutableLiveData<LDEvent<Exception>>()
    /**
     * Changed only on the main thread after the IO queries, so observers should read it when
     * itemEventLd fires.
     */
    val items = arrayListOf<RecordItem>()
    val itemEventLd = MutableLiveData<LDEvent<Long>>()

    //当前检测的冷柜类型
    var currentFreezerType = "冰红茶700冷暖型-单门"

    var auto = false

    //标记上次掉线任务是否被消费过
    private var lastOfflineConsumed = false

    //自动检测的标记，用于阻止自动检测任务在上次结果未显示前重复下一次任务
    var afterCheck = true

    /**
     * Both EventBus registrations use the key "KSFVM", so the single unRegister in onCleared
     * removes both.
     */
    init {
        ksfBuz.open()
        EventBus.register(
            "KSFVM",
            Dispatchers.Main,
            HeartBeatEvent::class.java
        ) {
            // Going offline re-arms auto check: online starts a run, offline resets the flag, and
            // the next online heartbeat can start another run.
            if (lastOfflineConsumed && !it.online) {
                lastOfflineConsumed = false
            }

            heartBeatLiveData.value = it.online

            // afterCheck stays false from the start of an auto run until afterCheck() saves its
            // record, so heartbeats in between start nothing.
            if (afterCheck) {
                autoCheck()
            }
        }
        EventBus.register(
            "KSFVM",
            Dispatchers.Main,
            RefreshTopDataEvent::class.java
        ) {
            refreshTop20Data()
        }
        viewModelScope.launch(Dispatchers.IO) {
            val count = AppDatabase.getDatabase(MApp.app).recordDao().findCount()
            val records = AppDatabase.getDatabase(MApp.app).recordDao().getTop20Items()
            withContext(Dispatchers.Main) {
                items.clear()
                items.addAll(records)
                itemEventLd.value = LDEvent(count)
            }
        }
    }

    var imgName: String? = null
    var sn: String? = null

    fun test() {
        //开始检测前先禁用开始按钮
        startEnableLiveData.value = false
        // Exceptions thrown inside the withContext block surface here, and the success steps after
        // it are skipped.
        viewModelScope.launch(
            CoroutineExceptionHandler { _, throwable ->
                throwable.printStackTrace()
                ksfBuz.sendHeartBeat()

                //捕获串口异常后记录其sn,作为下次检验结果的依据
                if (throwable is SerialException) {
                    sn = throwable.sn
                }
                // Only Exception subclasses reach errorEventLd; any other Throwable just sets
                // state 2.
                if (throwable is Exception) {
                    errorEventLd.value = LDEvent(throwable)
                }
                resultEnableLiveData.value = 2
            }
        ) {
            // Cleared first so an sn kept from an earlier SerialException is not reused for this
            // run.
            sn = null
            withContext(Dispatchers.IO) {
                // loadSn gets this view model and runs on the IO dispatcher.
                loadSn(this@KsfMainVM)
            }
            Logger.d("vm sn:$sn")
            //这里应该是检测完成后开始检验结果，固点亮对号按钮
            resultEnableLiveData.value = 1
            //点亮生成图片按钮
            imgDoneEventLd.value = LDEvent(imgName ?: "")
        }
    }

    /**
     * 保存检测记录
     */
    fun afterCheck(recordItem: RecordItem = RecordItem()) {
        viewModelScope.launch(
            CoroutineExceptionHandler { _, throwable ->
                throwable.printStackTrace()
            }
        ) {
            // Customer and camera are fixed strings; only the freezer type, image name and sn vary
            // per record.
            recordItem.customerCompany = "示例客户"
            recordItem.cameraModel = "HDCAM-S1-V1.0"
            recordItem.freezerModel = currentFreezerType
            recordItem.imgName = imgName
            recordItem.sn = sn
            // Reset so the next record does not carry this image name.
            imgName = null
            val recordInfo = withContext(Dispatchers.IO) {
                AppDatabase.getDatabase(MApp.app).recordDao().insert(recordItem)
                val count = AppDatabase.getDatabase(MApp.app).recordDao().findCount()
                val successCount =
                    AppDatabase.getDatabase(MApp.app).recordDao().findSuccessResultCount()
                val records = AppDatabase.getDatabase(MApp.app).recordDao().getTop20Items()
                Logger.d("$count,$successCount")
                Logger.d(records)
                records to count
            }
            items.clear()
            items.addAll(recordInfo.first)
            itemEventLd.value = LDEvent(recordInfo.second)
            // Also re-arms auto check, so the next online heartbeat can start another test().
            afterCheck = true
            startEnableLiveData.value = true
            resultEnableLiveData.value = 0
        }
    }

    private fun refreshTop20Data() {
        viewModelScope.launch(
            CoroutineExceptionHandler { _, throwable ->
                throwable.printStackTrace()
            }
        ) {
            val recordInfo = withContext(Dispatchers.IO) {
                val records = AppDatabase.getDatabase(MApp.app).recordDao().getTop20Items()
                val count = AppDatabase.getDatabase(MApp.app).recordDao().findCount()
                records to count
            }
            items.clear()
            items.addAll(recordInfo.first)
            itemEventLd.value = LDEvent(recordInfo.second)
        }
    }

    private fun autoCheck() {
        // Auto mode must be on, the current online period must not have started a run yet, and the
        // last heartbeat must report online.
        if (auto && !lastOfflineConsumed && heartBeatLiveData.value == true) {
            afterCheck = false
            lastOfflineConsumed = true
            test()
        }
    }

    /**
     * true sends a heartbeat through ksfBuz and false stops heartbeats.
     */
    fun hb(isStart: Boolean) {
        if (isStart) {
            ksfBuz.sendHeartBeat()
        } else {
            ksfBuz.stopHeartBeat()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the KsfBuz that init opened, then drops both EventBus listeners.
        ksfBuz.close()
        EventBus.unRegister("KSFVM")
    }
}
