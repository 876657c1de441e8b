/*
 * Fragment shell tied to OneClickLoginViewModel that supplies only its layout; its event callback
 * and data setup are empty, and view teardown just calls the superclass, so it shows the static
 * layout only.
 */
package player2

import android.os.Bundle
import com.drameria.common.base.BaseSupportFragment
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.viewmodel.OneClickLoginViewModel

class OneClickLoginFragment : BaseSupportFragment<OneClickLoginViewModel>(),
    OneClickLoginViewModel.Event {

    companion object {
        /**
         * Attaches an empty argument Bundle, so the fragment needs no arguments.
         */
        fun newInstance(): OneClickLoginFragment {
            val args = Bundle()
            val fragment = OneClickLoginFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_one_click_login

    override fun onShowToast(resId: Int) {
    }

    override fun initData(bundle: Bundle?) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
