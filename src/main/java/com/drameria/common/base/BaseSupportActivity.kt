/*
 * Gives activities a shared startup sequence. onCreate registers the activity with ActivityStack
 * and sets content from getLayoutId() or hands off to onNoLayout(). It then applies
 * EdgeToEdgeHelper, and initialize() creates the typed ViewModel, forwards lifecycle events to it
 * and runs the subclass hooks. Fragment helpers add, show and replace children of a container. One
 * shared result launcher sends every activity result to the block given with the latest launch,
 * and observeLoading drives the loading dialog from each view model's loadingChange events.
 */
package com.drameria.common.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import com.drameria.common.SimpleProgressDialog
import com.drameria.common.viewmodel.BaseViewModel
import dvr.VmUtils
import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator
import app.state.AppEventHolder
import app.state.SuccessState
import app.ui.ActivityStack
import app.ui.EdgeToEdgeHelper
import app.ui.registerDefUIChange

/**
 * Activity 基类抽象
 * 封装通用逻辑：生命周期、ViewModel 创建、事件处理等
 */
abstract class BaseSupportActivity<VM : BaseViewModel>  : SupportActivity() {
    /**
     * Set in initialize() from onCreate; reading it, or viewModel, before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mViewModel: VM

    /** The ViewModel under the names that subclasses use. */
    val viewModel: VM
        @JvmName("viewModel") get() = mViewModel

    fun getViewModel(): VM = mViewModel

    /** Finds a view of the content; subclasses may cache the result. */
    open fun viewById(id: Int): View? = findViewById(id)

    open fun clearViewCache() {
    }

    /** Adds [fragments] to [containerId], showing the one at [showIndex] and hiding the others. */
    fun initFragments(containerId: Int, showIndex: Int, vararg fragments: Fragment?) {
        val transaction = supportFragmentManager.beginTransaction()
        // Indexes count null entries too: with (a, null, c) and showIndex 1, nothing is shown and
        // a and c are both added hidden. Each fragment is tagged with its class name, so two
        // instances of one class share a tag.
        fragments.forEachIndexed { index, fragment ->
            if (fragment != null) {
                transaction.add(containerId, fragment, fragment.javaClass.name)
                if (index != showIndex) transaction.hide(fragment)
            }
        }
        // Lets the commit go through even after state was saved, but the change is lost if the
        // activity is later restored from that state.
        transaction.commitAllowingStateLoss()
    }

    /** Shows [fragment] and hides the other fragments of its container. */
    fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // An added fragment's id is its container id, so only siblings in the same container as
        // fragment are hidden.
        supportFragmentManager.fragments.filter { it !== fragment && it.id == fragment.id }.forEach { transaction.hide(it) }
        transaction.show(fragment).commitAllowingStateLoss()
    }

    /** Puts [fragment] into [containerId] in place of what it holds. */
    fun replaceFragment(containerId: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
    }

    // 为 true 时不使用 getLayoutId()，改由 onNoLayout() 设置内容
    private var contentSet = false

    /**
     * Registered while the object is constructed, before the activity starts, which is when
     * registration is allowed; every result goes through the single resultCallback below.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            resultCallback(result)
        }
    var resultCallback: (ActivityResult) -> Unit = {}

    /**
     * Has an effect only if called before onCreate runs, since onCreate is the one place
     * contentSet is read.
     */
    fun setContentSet(contentSet: Boolean) {
        this.contentSet = contentSet
    }

    fun launchActivityForResult(activity: Class<out Activity>, block: (ActivityResult) -> Unit) {
        // Replaces any earlier block: if A and then B are launched before A returns, both results
        // reach B's block.
        resultCallback = block
        resultLauncher.launch(Intent(this, activity))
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
        // ViewModelProvider returns the same instance for this class and owner until the activity
        // finishes for good, so it survives configuration changes.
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

    open fun showLoading(message: String = "请求网络中...", cancelable: Boolean = false) {
        SimpleProgressDialog.showDialog(this, message) {}
    }

    open fun hideLoading() {
        SimpleProgressDialog.dismissDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.pushActivity(this)
        // A layout id of -1, or a true contentSet, skips setContentView and calls onNoLayout(),
        // which must then set the content itself.
        if (!contentSet && getLayoutId() != -1) {
            setContentView(getLayoutId())
        } else {
            onNoLayout()
        }
        EdgeToEdgeHelper.setupEdgeToEdge(this, contentView = getCustomLayout())
        initialize(savedInstanceState)
    }

    /**
     * 初始化流程
     * 顺序：initData -> onPreInit -> onPostInit
     */
    fun initialize(savedInstanceState: Bundle?) {
        // Created first, because the lifecycle observer and every hook below may read mViewModel.
        mViewModel = createViewModel()
        // 监听 ViewModel 生命周期变化
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            mViewModel.addLifecycleEventStateChanged(event)
        })
        registerDefUIChange()
        initData(savedInstanceState)
        onPreInit()
        onPostInit()
        // Registered after onPostInit, so onNetStateChanged is reached only once the subclass has
        // finished its setup.
        AppEventHolder.instance.events.observeSticky(this) { netState ->
            onNetStateChanged(netState)
        }
    }

    open fun onNoLayout() {
    }

    open fun getCustomLayout(): View? = null

    /**
     * 子类初始化数据（必须实现）
     */
    abstract fun initData(savedInstanceState: Bundle?)

    open fun onPreInit() {
        // 默认空实现，子类可选重写
    }

    open fun onPostInit() {
        // 默认空实现，子类可选重写
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultHorizontalAnimator() // 自定义 Fragment 切换动画
    }

    open fun onNetStateChanged(netState: SuccessState) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with pushActivity in onCreate.
        ActivityStack.removeActivity(this)
    }
}
