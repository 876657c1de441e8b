/*
 * Provides a base fragment that inflates its layout, builds a ViewModel for each new view,
 * forwards view lifecycle events to it and runs a deferred first-load step. onViewCreated resets
 * isFirstLoad and calls initData, initListeners and onLazyInit. onResume then calls scheduleInit,
 * which posts onViewPosted once per view to run onPreLoad and start observing app-wide events.
 * Activity results go through one launcher and the single resultCallback slot, and view lookups
 * are memoized in viewCache until the view is destroyed.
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import dvr.VmUtils.getVmClazz
import app.state.AppEventHolder
import app.state.SuccessState
import app.ui.registerDefUIChange
import com.drameria.common.SimpleProgressDialog
import com.drameria.common.viewmodel.BaseViewModel
import com.drameria.common.viewmodel.ProgressData

abstract class BaseFragment<VM : BaseViewModel> : Fragment() {
    lateinit var viewModel: VM

    var resultCallback: ResultAction = {}

    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::handleActivityResult)

    lateinit var mActivity: AppCompatActivity

    abstract fun getLayoutId(): Int

    abstract fun initData(savedInstanceState: Bundle?)

    lateinit var rootView: View

    private fun handleActivityResult(result: ActivityResult) {
        resultCallback(result)
    }

    private fun handleShowDialog(data: ProgressData) {
        val msg = if (data.msgId != -1) getString(data.msgId) else ""
        showLoading(msg)
    }

    private fun handleDismissDialog(data: ProgressData) {
        dismissLoading()
    }

    private fun handleNetState(netState: SuccessState) {
        // Events handled while isFirstLoad is still true, including any delivered before
        // onViewPosted clears it, are skipped.
        if (!isFirstLoad)
            onNetStateChanged(netState)
    }

    open fun onPreLoad() {
    }

    open fun onNetStateChanged(netState: SuccessState) {
    }

    private fun onViewPosted() {
        onPreLoad()
        AppEventHolder.instance.events.observeSticky(viewLifecycleOwner) { state ->
            handleNetState(state)
        }
        isFirstLoad = false
    }

    // Runs the first-load work once, after the view is laid out
    fun scheduleInit() {
        // During onResume the fragment's lifecycle still reports STARTED, because ON_RESUME is
        // dispatched after onResume returns, so the check passes there; isFirstLoad prevents
        // another post on later resumes of the same view.
        val needInit = lifecycle.currentState == Lifecycle.State.STARTED && isFirstLoad
        if (needInit) view?.post { onViewPosted() }
    }

    fun observeLoading(vararg viewModels: BaseViewModel) {
        for (vm in viewModels) {
            vm.loadingChange.showDialog.observeSticky(this) { handleShowDialog(it) }
            vm.loadingChange.dismissDialog.observeSticky(this) { handleDismissDialog(it) }
        }
    }

    open fun initListeners() {
    }

    open fun onLazyInit() {
    }

    fun createViewModel(): VM {
        return ViewModelProvider(this).get(getVmClazz(this))
    }

    open fun dismissLoading() {
        SimpleProgressDialog.dismissDialog()
    }

    fun launchActivity(activity: Class<out Activity>, block: ResultAction) {
        resultCallback = block
        resultLauncher.launch(Intent(requireContext(), activity))
    }

    fun launchIntent(intent: Intent, block: ResultAction) {
        resultCallback = block
        resultLauncher.launch(intent)
    }

    fun goBack() {
        if(requireActivity().supportFragmentManager.backStackEntryCount <= 1) {
            requireActivity().finish()
        } else {
            requireActivity().supportFragmentManager.popBackStackImmediate()
        }
    }

    open fun showLoading(message: String = "请求网络中...") {
        SimpleProgressDialog.showDialog(requireActivity(), message) {}
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host is not an AppCompatActivity.
        mActivity = context as AppCompatActivity
    }

    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            :View? = inflater.inflate(getLayoutId(), container, false).also {
        rootView = it
        // Setting even a null click listener makes the root view clickable, so taps on empty areas
        // are consumed here instead of reaching views underneath.
        rootView.setOnClickListener(null)
    }

    override fun onResume() {
        super.onResume()
        scheduleInit()
    }

    var isFirstLoad = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reset for every new view, so a fragment whose view is recreated, for example from the
        // back stack, runs onPreLoad again on its next resume.
        isFirstLoad = true
        viewModel = createViewModel()
        // Uses the view's lifecycle, so the ViewModel sees view-level events such as ON_DESTROY
        // when the view is torn down while the fragment itself lives on.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { source, event -> viewModel.addLifecycleEventStateChanged(event) })
        registerDefUIChange()
        initData(savedInstanceState)
        initListeners()
        onLazyInit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped before a new view
        // can be inflated.
        clearViewCache()
    }

    open fun clearViewCache() {
        viewCache.clear()
    }

    open fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            // As in BaseActivity, a null result, including when no view exists yet, returns null
            // without caching.
            view?.findViewById<View>(id) ?: return null
        }
    }
}
