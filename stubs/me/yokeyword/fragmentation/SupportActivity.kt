// Stand-in for Fragmentation's SupportActivity (me.yokeyword:fragmentation, served by no registry):
// a small replacement over AndroidX fragments with the members that program A calls.
package me.yokeyword.fragmentation

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import me.yokeyword.fragmentation.anim.DefaultVerticalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

open class SupportActivity : AppCompatActivity() {

    open fun onCreateFragmentAnimator(): FragmentAnimator = DefaultVerticalAnimator()

    /** Puts [fragment] into [containerId] as the first fragment of this activity (no back stack entry). */
    fun loadRootFragment(@IdRes containerId: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
    }

    /** Opens [fragment] over the top fragment, in the same container; Back returns to the one below. */
    fun start(fragment: Fragment) {
        val top = topFragment(supportFragmentManager)
        if (top is SupportFragment) top.start(fragment) else
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null)
                .commitAllowingStateLoss()
    }

    fun pop() {
        supportFragmentManager.popBackStack()
    }

    @Deprecated("Back goes to the top fragment first")
    override fun onBackPressed() {
        if (dispatchBack(supportFragmentManager)) return
        onBackPressedSupport()
    }

    /** Called when no fragment handled Back: pops this activity's stack, or finishes at its bottom. */
    open fun onBackPressedSupport() {
        if (supportFragmentManager.backStackEntryCount > 0) pop() else finish()
    }

    private fun dispatchBack(fm: FragmentManager): Boolean {
        val top = topFragment(fm) ?: return false
        if (dispatchBack(top.childFragmentManager)) return true
        return top is SupportFragment && top.onBackPressedSupport()
    }

    companion object {
        internal fun topFragment(fm: FragmentManager): Fragment? =
            fm.fragments.lastOrNull { it.isAdded && !it.isHidden && it.view != null }
    }
}
