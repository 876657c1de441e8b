/*
 * Base for fragments that inflate getLayoutId() as their root and create a fragment-scoped typed
 * ViewModel in onViewCreated. They then run initData, onPreInit, initView, initListener and
 * onPostInit in that order. A lazy step runs once per created view: onResume calls tryLazyLoad,
 * which posts onLazyInit to the view. Only after that does it pass net-state events to
 * onNetStateChanged, for as long as that view lives. Result launching and loading dialogs work as
 * in the activity base, with one shared callback per fragment.
 */
package com.drameria.common.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.drameria.common.SimpleProgressDialog
import com.drameria.common.viewmodel.BaseViewModel
import app.dvr.DvrLog
import dvr.VmUtils
import me.yokeyword.fragmentation.SupportFragment as StackFragment
import app.state.AppEventHolder
import app.state.SuccessState
import app.ui.registerDefUIChange

/**
 * Fragment 基类抽象
 * 封装通用逻辑：生命周期、ViewModel 创建、事件处理等
 */
abstract class BaseSupportFragment<VM : BaseViewModel> : StackFragment() {
    /**
     * Assigned in onViewCreated; reading it before the first view is created throws.
     */
    lateinit var mViewModel: VM

    /** The ViewModel under the names that subclasses use. */
    val viewModel: VM
        @JvmName("viewModel") get() = mViewModel

    fun getViewModel(): VM = mViewModel
    lateinit var mActivity: AppCompatActivity
    lateinit var rootView: View

    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            resultCallback(result)
        }
    var resultCallback: (ActivityResult) -> Unit = {}
    /**
     * Set back to true for each new view, so onLazyInit runs once per view rather than once per
     * fragment.
     */
    private var needLazyLoad = true
    /**
     * The observer is attached to the fragment's own lifecycle, which outlives its views, so this
     * guard keeps it from being added again when onViewCreated reruns.
     */
    private var lifecycleObserverAdded = false

    fun launchActivityForResult(activity: Class<out Activity>, block: (ActivityResult) -> Unit) {
        resultCallback = block
        resultLauncher.launch(Intent(requireContext(), activity))
    }

    fun launchIntentForResult(intent: Intent, block: (ActivityResult) -> Unit) {
        resultCallback = block
        resultLauncher.launch(intent)
    }

    /**
     * 子类提供布局 ID（必须实现）
     */
    abstract fun getLayoutId(): Int


    /**
     * 创建 ViewModel 实例
     */
    fun createViewModel(): VM {
        return ViewModelProvider(this).get(VmUtils.getVmClazz(this))
    }

    /**
     * 观察事件（Loading 对话框等）
     */
    fun observeLoading(vararg viewModels: BaseViewModel) {
        viewModels.forEach { viewModel ->
            viewModel.loadingChange.showDialog.observeSticky(this) { data ->
                val message = if (data.msgId != -1) getString(data.msgId) else ""
                showLoading(message)
            }
            viewModel.loadingChange.dismissDialog.observeSticky(this) {
                hideLoading()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not an AppCompatActivity.
        mActivity = context as AppCompatActivity
    }

    open fun showLoading(message: String = "请求网络中...", cancelable: Boolean = false) {
        SimpleProgressDialog.showDialog(requireActivity(), message) {}
    }

    open fun hideLoading() {
        SimpleProgressDialog.dismissDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(getLayoutId(), container, false)
        // Setting even a null listener makes the root clickable, so taps on empty areas stop at
        // this view instead of reaching views beneath it.
        rootView.setOnClickListener(null)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        tryLazyLoad()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        needLazyLoad = true
        // Scoped to the fragment, so a recreated view gets the same ViewModel instance as before.
        mViewModel = createViewModel()
        DvrLog.logDebug("abc fragment onViewCreated ${this.javaClass.name}")

        // 监听 ViewModel 生命周期变化
        if (!lifecycleObserverAdded) lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                DvrLog.logDebug("abc fragment onStateChanged $event ${this.javaClass.name}")
                // Reads the field when each event arrives, so events reach the ViewModel assigned
                // by the latest onViewCreated.
                mViewModel.addLifecycleEventStateChanged(event)
            }
        })
        lifecycleObserverAdded = true
        registerDefUIChange()
        initData(savedInstanceState)
        onPreInit()
        initView()
        initListener()
        onPostInit()
    }

    fun tryLazyLoad() {
        // The state must be exactly STARTED. During onResume the lifecycle has not yet moved to
        // RESUMED, so the call from onResume passes, while a later call made in RESUMED does
        // nothing.
        if (lifecycle.currentState == Lifecycle.State.STARTED && needLazyLoad) {
            // With no view nothing is posted, and needLazyLoad stays true for the next try.
            view?.post {
                onLazyInit()
                // 懒加载完成后才分发网络状态
                needLazyLoad = false
                // Tied to viewLifecycleOwner, so the observation ends with this view and a new
                // view registers again after its own lazy load.
                AppEventHolder.instance.events.observeSticky(viewLifecycleOwner) { netState ->
                    if (!needLazyLoad) {
                        onNetStateChanged(netState)
                    }
                }
            }
        }
    }

    /**
     * 子类初始化数据（必须实现）
     */
    abstract fun initData(savedInstanceState: Bundle?)

    open fun onPreInit() {
        // 默认空实现，子类可选重写
    }

    open fun initView() {
        // 默认空实现，子类可选重写
    }

    open fun initListener() {
    }

    open fun onPostInit() {
        // 默认空实现，子类可选重写
    }

    open fun onNetStateChanged(netState: SuccessState) {
    }


    open fun onBackPressed() {
        val fragmentManager = requireActivity().supportFragmentManager
        // With 0 or 1 back-stack entries the activity finishes; with 3 entries one is popped,
        // leaving 2.
        if (fragmentManager.backStackEntryCount <= 1) {
            requireActivity().finish()
        } else {
            fragmentManager.popBackStack()
        }
    }

    open fun onLazyInit() {
        // 默认空实现，子类可选重写
    }
}
