/*
 * Provides a base activity that sets its layout, builds a ViewModel, forwards lifecycle events to
 * it and wires loading-dialog and app-wide event observers. onCreate registers the activity in
 * ActivityStack and applies either the layout id or the custom layout hook. It then runs
 * setupPage, which calls the subclass's initData and then initListeners. Activity results flow
 * from one launcher, registered at construction, through the single resultCallback slot, and views
 * looked up by id are memoized in viewCache.
 */
package com.drameria.common.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import dvr.VmUtils.getVmClazz
import app.state.AppEventHolder
import app.state.SuccessState
import app.ui.ActivityStack
import app.ui.registerDefUIChange
import com.drameria.common.SimpleProgressDialog
import com.drameria.common.viewmodel.BaseViewModel
import com.drameria.common.viewmodel.ProgressData

typealias ResultAction = ActivityResult.() -> Unit

abstract class BaseActivity<VM : BaseViewModel>: AppCompatActivity() {
    lateinit var viewModel: VM

    /**
     * Read in onCreate before any layout is set, so a subclass must set it to true before that
     * check runs to get onCustomLayout instead of setContentView.
     */
    var useCustomLayout: Boolean = false
    var resultCallback: ResultAction = {}

    val viewCache = mutableMapOf<Int, View>()

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires; each result goes to whatever block resultCallback holds when it
     * arrives.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::handleActivityResult)

    private fun handleActivityResult(result: ActivityResult) {
        resultCallback(result)
    }

    abstract fun getLayoutId(): Int

    abstract fun initData(savedInstanceState: Bundle?)

    open fun onCustomLayout() {
    }

    private fun handleShowDialog(data: ProgressData) {
        // A msgId of -1 means no string resource, giving an empty message rather than
        // showLoading's default text.
        val msg = if (data.msgId != -1) getString(data.msgId) else ""
        showLoading(msg)
    }

    private fun handleDismissDialog(data: ProgressData) {
        dismissLoading()
    }

    private fun handleNetState(netState: SuccessState) {
        onNetStateChanged(netState)
    }

    fun observeLoading(vararg viewModels: BaseViewModel) {
        for(vm in viewModels) {
            vm.loadingChange.showDialog.observeSticky(this) { handleShowDialog(it) }
            vm.loadingChange.dismissDialog.observeSticky(this) { handleDismissDialog(it) }
        }
    }

    fun createViewModel(): VM {
        return ViewModelProvider(this).get(getVmClazz(this))
    }

    open fun initListeners() {
    }

    open fun dismissLoading() {
        SimpleProgressDialog.dismissDialog()
    }

    open fun onNetStateChanged(netState: SuccessState) {
    }

    fun setupPage(savedInstanceState: Bundle?) {
        // The ViewModel must exist before the lifecycle observer and initData, because both use
        // it.
        viewModel = createViewModel()
        lifecycle.addObserver(LifecycleEventObserver { source, event -> viewModel.addLifecycleEventStateChanged(event) })
        registerDefUIChange()
        initData(savedInstanceState)
        initListeners()
        AppEventHolder.instance.events.observeSticky(this) {
            state -> handleNetState(state)
        }
    }

    fun launchActivity(activity: Class<out Activity>, block: ResultAction) {
        // Only the latest block is kept, so launching again before a result arrives means the
        // earlier block never runs.
        resultCallback = block
        resultLauncher.launch(Intent(this, activity))
    }

    fun launchIntent(intent: Intent, block: ResultAction) {
        resultCallback = block
        resultLauncher.launch(intent)
    }

    open fun showLoading(message: String = "请求网络中...") {
        SimpleProgressDialog.showDialog(this, message) {}
    }

    override fun onBackPressed() {
        // With one or no back-stack entry the activity finishes instead of popping, so the last
        // fragment is never popped to leave an empty container.
        if(supportFragmentManager.backStackEntryCount <= 1) {
            finish()
        } else {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //注册activity
        ActivityStack.pushActivity(this)
        if (!useCustomLayout) {
            val layoutId = getLayoutId()
            setContentView(layoutId)
        } else
            onCustomLayout()
        setupPage(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        //移除activity
        ActivityStack.removeActivity(this)
    }

    open fun clearViewCache() {
        viewCache.clear()
    }

    open fun findCachedView(id: Int): View? {
        // A failed lookup returns null straight out of getOrPut without storing anything, so a
        // missing view is searched again next time, while found views stay cached until
        // clearViewCache.
        return viewCache.getOrPut(id) {
            findViewById<View?>(id) ?: return null
        }
    }
}
