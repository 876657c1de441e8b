// Stand-in for Fragmentation's FragmentAnimator (see stubs/me/yokeyword/fragmentation/SupportActivity.kt).
package me.yokeyword.fragmentation.anim

/**
 * Every animation id stays 0 in this stub, in both default animators too, whereas Fragmentation's
 * defaults name its vertical and horizontal slide animations.
 */
open class FragmentAnimator(val enter: Int = 0, val exit: Int = 0, val popEnter: Int = 0, val popExit: Int = 0)

class DefaultVerticalAnimator : FragmentAnimator()

class DefaultHorizontalAnimator : FragmentAnimator()
