/*
 * Gives subclasses delayed main-thread callbacks, loading-dialog events and lifecycle hooks.
 * postDelay launches jobs in viewModelScope, which cancels them when the ViewModel is cleared, and
 * tracks each job in a map until its completion handler removes it. The page forwards Lifecycle
 * events to addLifecycleEventStateChanged, whose resume, pause and stop hooks keep isActiveVisible
 * current.
 */
package com.drameria.common.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.drameria.common.SimpleProgressDialog

import app.dvr.DvrLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.HashMap

open class BaseViewModel : ViewModel() {
    val loadingChange: UiLoadingChange by lazy { UiLoadingChange() }//页面通知

    var isActiveVisible: Boolean = true //此页面是否一直显示未退出 false 页面已退出

    /**
     * Jobs from the untagged postDelay, keyed by launch time in milliseconds.
     */
    private val postDelayMap: HashMap<Long, Job> = HashMap()
    /**
     * Jobs from the tagged postDelay; a tag holds only its latest job.
     */
    private val postDelayTagMap: HashMap<String, Job> = HashMap()


    /**
     * 延迟后在主线程执行
     * @param delayTime Long
     * @param block Function0<Unit>
     */
    fun postDelay(delayTime: Long, block: () -> Unit) {
        val key = System.currentTimeMillis()
        val disposable = viewModelScope.launch {
            // Waits on the IO dispatcher, then switches to Main so block can touch the UI.
            withContext(Dispatchers.IO) {
                delay(delayTime)
                withContext(Dispatchers.Main) {
                    block.invoke()
                }
            }
        }
        disposable.invokeOnCompletion {
            // The handler knows the job but not its key, so the entry is found by value; this runs
            // on cancel as well as on normal completion.
            val selectMap = postDelayMap.filter { it.value == disposable }
            if (selectMap.isNotEmpty()) {
                postDelayMap.remove(selectMap.keys.first())
            }
        }
        postDelayMap[key] = disposable
    }

    fun postDelay(delayTime: Long = 1000, tag: String, block: () -> Unit) {
        val disposable = viewModelScope.launch {
            withContext(Dispatchers.IO) {
                delay(delayTime)
                withContext(Dispatchers.Main) {
                    block.invoke()
                }
            }
        }
        disposable.invokeOnCompletion {
            val selectMap = postDelayTagMap.filter { it.value == disposable }
            if (selectMap.isNotEmpty()) {
                postDelayTagMap.remove(selectMap.keys.first())
            }
        }
        // Reusing a tag replaces the entry; the earlier job still runs but cancelPostDelay no
        // longer reaches it.
        postDelayTagMap[tag] = disposable
    }

    fun cancelPostDelay(tag: String) {
        val disposable = postDelayTagMap[tag]
        // An unknown or finished tag is a no-op; the entry itself is dropped by the completion
        // handler.
        disposable?.cancel()
    }

    /**
     * 展示界面加载Loading框
     * @param msgId 加载信息
     * @param timeOut 超时时间
     */
    fun showDialog(msgId: Int = -1, timeOut: Long = 15000) {
        // postValue lets this be called from any thread; with defaults the observer gets msgId -1
        // and a 15000 ms timeOut.
        loadingChange.showDialog.postValue(ProgressData(msgId = msgId, timeOut = timeOut))
    }

    /**
     * 隐藏加载Loading框
     */
    fun dismissDialog() {
        loadingChange.dismissDialog.postValue(ProgressData())
    }


    /**
     * 页面生命周期变化回调
     * @param event Event
     */
    fun addLifecycleEventStateChanged(event: Lifecycle.Event) {
        // ON_ANY falls to else and is ignored.
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                onLifecycleCreate()
            }

            Lifecycle.Event.ON_START -> {
                onLifecycleStart()
            }

            Lifecycle.Event.ON_RESUME -> {
                onLifecycleResume()
            }

            Lifecycle.Event.ON_PAUSE -> {
                onLifecyclePause()
            }

            Lifecycle.Event.ON_STOP -> {
                onLifecycleStop()
            }

            Lifecycle.Event.ON_DESTROY -> {
                onLifecycleDestroy()
            }

            else -> {}
        }
    }


    open fun onLifecycleCreate() {}
    open fun onLifecycleStart() {}
    open fun onLifecycleResume() {
        isActiveVisible = true
        DvrLog.log( " fragment ON_RESUME ${this.javaClass.name}")
    }

    open fun onLifecyclePause() {
        isActiveVisible = false
        DvrLog.log( " fragment ON_PAUSE ${this.javaClass.name}")
    }

    open fun onLifecycleStop() {
        isActiveVisible = false
        DvrLog.log( " fragment ON_STOP ${this.javaClass.name}")
    }

    open fun onLifecycleDestroy() {}


    fun isShowLoading(): Boolean {
        // Asks the dialog class directly rather than loadingChange.
        return SimpleProgressDialog.isShowing()
    }

    /**
     * 通知实体
     */
    inner class UiLoadingChange {
        //显示加载框
        val showDialog: EventLiveData<ProgressData> by lazy { EventLiveData<ProgressData>() }

        //隐藏
        val dismissDialog: EventLiveData<ProgressData> by lazy { EventLiveData<ProgressData>() }
    }

}
