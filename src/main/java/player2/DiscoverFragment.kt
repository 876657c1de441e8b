/*
 * Fragment shell tied to DiscoverNewFwViewModel that supplies only its layout; its event callback
 * and data setup are empty, and view teardown just calls the superclass.
 */
package player2

import android.os.Bundle
import com.drameria.common.base.BaseSupportFragment
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.viewmodel.DiscoverNewFwViewModel

class DiscoverFragment : BaseSupportFragment<DiscoverNewFwViewModel>(),
    DiscoverNewFwViewModel.Event {

    companion object {
        /**
         * Attaches an empty argument Bundle, so the fragment needs no arguments.
         */
        fun newInstance(): DiscoverFragment {
            val args = Bundle()
            val fragment = DiscoverFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_discover_new_fw

    override fun onShowToast(resId: Int) {
    }

    override fun initData(bundle: Bundle?) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
