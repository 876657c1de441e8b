/*
 * Supplies ViewPager2 with pages from a fixed fragment list, giving the list's fragment at each
 * position and the list size as the page count.
 */
package app.media.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class FragmentListAdapter(
    private val fragment: Fragment,
    private val itemList: List<Fragment>
) : FragmentStateAdapter(fragment) {
    override fun createFragment(position: Int): Fragment {
        return itemList[position]
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    fun getFragment(): Fragment {
        return fragment
    }
}
