package app.dvr

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Start a destination activity without repeating intent wiring in screen code.
 */
fun Activity.startActivity(activity: Class<out Activity>) {
    val intent = Intent(this, activity)
    startActivity(intent)
}

/**
 * Start a destination activity with inline intent configuration.
 */
fun Activity.startActivityConfigured(activity: Class<out Activity>, block: Intent.() -> Unit) {
    // block runs after the target class is set, so a component it sets replaces the target.
    val intent = Intent(this, activity).apply(block)
    startActivity(intent)
}

/**
 * Start an activity from a Fragment without requiring per-call intent setup.
 */
fun Fragment.startActivityFromFragment(activity: Class<out Activity>) {
    // requireContext throws IllegalStateException if the fragment is not attached.
    val intent = Intent(requireContext(), activity)
    startActivity(intent)
}

/**
 * Start an activity from a Fragment with inline intent configuration.
 */
fun Fragment.startActivityFromFragmentConfigured(activity: Class<out Activity>, block: Intent.() -> Unit) {
    val intent = Intent(requireContext(), activity).apply(block)
    startActivity(intent)
}

/**
 * Start an activity for result from an Activity using a single call in call sites.
 */
fun Activity.startActivityForResultConfigured(activity: Class<out Activity>, requestCode: Int, block: Intent.() -> Unit) {
    val intent = Intent(this, activity).apply(block)
    // The result arrives in this activity's onActivityResult with requestCode.
    startActivityForResult(intent, requestCode)
}

/**
 * Start an activity for result from a Fragment with fragment context resolution handled once.
 */
fun Fragment.startActivityFromFragmentForResult(activity: Class<out Activity>, requestCode: Int, block: Intent.() -> Unit) {
    val intent = Intent(requireContext(), activity).apply(block)
    // The result is delivered to this fragment's onActivityResult.
    startActivityForResult(intent, requestCode)
}
