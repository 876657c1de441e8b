/*
 * Builds T by reflection, passing the activity as both LifecycleOwner and Context, so T must
 * declare that public constructor.
 */
@file:JvmName("LifecycleViewModelKt")

package com.drameria.common.viewmodel

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

inline fun <reified T : LifecycleViewModel> FragmentActivity.getViewModel(
): T {
    return T::class.java.getConstructor(
        LifecycleOwner::class.java, Context::class.java
    ).newInstance(this, this)
}
