/*
 * Shows a screen that sends the user to an external download page: the back icon closes it, and
 * the download label fires a view intent for a fixed web address. The fragment takes no arguments
 * and loads no data in initData. Its click handlers are bound in onPreInit through requireView, so
 * that hook must run after the layout has been inflated.
 */
package player2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R

class GoDownloadFragment :BaseSupportFragment<BaseViewModel>(){

    companion object {
        fun create(): GoDownloadFragment {
            val args = Bundle()
            val fragment = GoDownloadFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_go_2_ddpai
    }

    override fun initData(savedInstanceState: Bundle?) {

    }
    private fun onBackClick(view: View) {
        onBackPressed()
    }

    // Opens the app's download page in the app store
    private fun openAppStore(view: View?){
        try {
            val intentInstall = Intent(Intent.ACTION_VIEW)
            val uriV: Uri = Uri.parse( "https://a.app.qq.com/o/simple.jsp?pkgname=com.cam.youmera&fromcase=40003")
            intentInstall.setData(uriV)

            startActivity(intentInstall)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onPreInit() {


        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener {
            onBackClick(it)
        }

        requireView().findViewById<TextView>(R.id.viewGoDownload).setOnClickListener {
            openAppStore(it)
        }

    }

}
