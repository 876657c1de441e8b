/*
 * Serves as the application singleton that owns an app-wide ViewModelStore, lazily builds an
 * AndroidViewModelFactory for it, and tracks the saved app version code in KeyValueStore. onCreate
 * must run first: it sets instance, creates the store and initializes KeyValueStore. The version
 * methods and getViewModelStore then rely on that setup.
 */
package com.drameria.common.base

import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import storage.KeyValueStore

open class BaseApp: Application(), ViewModelStoreOwner {
    private lateinit var appViewModelStore: ViewModelStore

    private var viewModelFactory: ViewModelProvider.Factory? = null

    fun getViewModelFactory(): ViewModelProvider.Factory {
        if (viewModelFactory == null) {
            // Created on the first call and reused afterwards, so the cast below always sees a
            // non-null factory.
            viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(this)
        }
        return viewModelFactory as ViewModelProvider.Factory
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(): Int {
        var versionCode = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode is narrowed to Int, keeping only its low 32 bits.
            versionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
        } else {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        }
        return versionCode
    }

    fun getAppViewModelProvider(): ViewModelProvider {
        // ViewModels from this provider live in the application's store, so every caller asking
        // for the same class gets one shared instance for the process lifetime.
        return ViewModelProvider(this, this.getViewModelFactory())
    }

    // True when the stored version lies below the target version and the installed one reaches it
    @Throws(PackageManager.NameNotFoundException::class)
    fun isNewVersion(): Boolean {
        val oldVersionCode = KeyValueStore.getInt("appVersionCode", -1)
        val currentVersionCode = getVersionCode()
        // For example, stored -1 (never saved) and installed 3 give the range 0..3, which holds 3,
        // so true; stored 3 and installed 4 give 4..4, so false.
        return TARGET_VERSION_CODE in (oldVersionCode + 1)..currentVersionCode
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun saveVersionCode() {
        KeyValueStore.putInt("appVersionCode", getVersionCode())
    }

    override fun getViewModelStore(): ViewModelStore {
        return appViewModelStore
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        appViewModelStore = ViewModelStore()
        KeyValueStore.getInstance(this).init()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: BaseApp
        const val TARGET_VERSION_CODE: Int = 3

        @JvmStatic
        @JvmName("get")
        fun getInstance(): BaseApp = instance
    }
}
