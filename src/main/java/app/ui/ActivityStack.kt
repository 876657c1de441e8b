/*
 * Keeps a process-wide list of activities in the order pushActivity adds them; the finish methods
 * finish matching entries and drop them from the list through the iterator, while the lookups only
 * read it.
 */
package app.ui

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

object ActivityStack {
    @JvmField
    val activities: ArrayList<AppCompatActivity> = ArrayList()

    fun pushActivity(activity: AppCompatActivity) {
        activities.add(activity)
    }

    fun finishAll() {
        val it = activities.iterator()
        while (it.hasNext()) {
            val activity = it.next()
            // Removed through the iterator before finishing, so the list ends empty.
            it.remove()
            activity.finish()
        }
    }

    fun <T> finishOthers(cls: Class<T>) {
        val it: MutableIterator<*> = activities.iterator()
        while (it.hasNext()) {
            try {
                val activity = it.next() as Activity
                // Compares the exact runtime class, so an instance of a subclass of cls is
                // finished rather than kept.
                if (cls != activity.javaClass) {
                    activity.finish()
                    it.remove()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    val topActivity: AppCompatActivity
        get() = activities.last()

    fun <T> getActivity(cls: Class<T>): T? {
        var activity: AppCompatActivity? = null
        val it = activities.iterator()
        while (it.hasNext()) {
            try {
                val tempActivity = it.next()
                if (cls == tempActivity.javaClass) {
                    // There is no break, so with several instances of cls the last pushed one is
                    // returned, and null if there is none.
                    activity = tempActivity
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return activity as T?
    }

    fun removeActivity(activity: AppCompatActivity) {
        activities.remove(activity)
    }

    fun <T> finishActivity(cls: Class<T>) {
        val it = activities.iterator()
        while (it.hasNext()) {
            try {
                val activity = it.next() as Activity
                if (cls == activity.javaClass) {
                    activity.finish()
                    it.remove()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
