// Stand-in for Fragmentation's SupportFragment (me.yokeyword:fragmentation, served by no registry):
// a small replacement over AndroidX fragments with the members that program A calls.
package me.yokeyword.fragmentation

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

open class SupportFragment : Fragment() {

    /** Opens [fragment] in this fragment's container, hiding this one; Back (or [pop]) returns here. */
    fun start(fragment: Fragment) {
        parentFragmentManager.beginTransaction().hide(this).add(id, fragment).addToBackStack(null)
            .commitAllowingStateLoss()
    }

    /** Closes this fragment when it was opened with [start]. */
    fun pop() {
        parentFragmentManager.popBackStack()
    }

    /** Puts [fragment] into [containerId] of this fragment's own view (no back stack entry). */
    fun loadRootFragment(@IdRes containerId: Int, fragment: Fragment) {
        childFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
    }

    /** Back on this fragment: true when handled; otherwise the activity pops the stack. */
    open fun onBackPressedSupport(): Boolean = false
}
