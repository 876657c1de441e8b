/*
 * Manages the account screen, which shows three pages from one layout: account (0), rename (1) and
 * password (2). showPage switches the groups and title and records currentPage; onBackPressed uses
 * that value to return to page 0 before leaving. The activity registers itself with a view model
 * as its Event listener. It passes the typed input on and receives back network checks, messages,
 * the name to save and success results, and a success steps back to page 0. Sign-out clears the
 * account through AppSettings after confirmation.
 */
package com.renvofen.shhcdvcam.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group

import app.core.AppSettings
import dialogui.LoadingDialog
import app.wifi.isNetworkConnected

import com.drameria.common.ex.showActivityToast
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.viewmodel.UserNameAndPwsChangeViewModel

class UserNameAndPwsChangeActivity : AppCompatActivity() , UserNameAndPwsChangeViewModel.Event{

    /**
     * Created directly rather than through a provider; initialize(this) in onCreate registers this
     * activity for the Event callbacks.
     */
    private val viewModel = UserNameAndPwsChangeViewModel()
    private var currentPage = 0
    private var progressDialog: LoadingDialog? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_name_and_pws_change)
        viewModel.initialize(this)
        findViewById<View>(R.id.viewItemChangeName).setOnClickListener {
            showPage(1)
        }
        findViewById<View>(R.id.viewItemChangePws).setOnClickListener {
            showPage(2)
        }
        findViewById<View>(R.id.viewButtonAction).setOnClickListener {
            showPage(1)
        }
        findCachedView<ImageView>(R.id.viewBack)!!.setOnClickListener {
            onBackPressed()
        }
        findCachedView<TextView>(R.id.viewButtonAction)!!.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.tips_signout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    // The action button shows only on page 0, so currentPage is 0 here and
                    // onBackPressed leaves the screen after the sign-out and account clearing.
                    AppSettings.getInstance().signOut(this@UserNameAndPwsChangeActivity)
                    AppSettings.getInstance().clearAccount()
                    onBackPressed()
                }
                .show()
        }
        findCachedView<TextView>(R.id.viewButtonActionChangeName)!!.setOnClickListener {
            viewModel.changeName(findCachedView<EditText>(R.id.viewEditTextName)!!.text.toString())
        }
        findCachedView<TextView>(R.id.viewButtonActionChangePws)!!.setOnClickListener {
            // The three password fields go in order: Password, then Password2, then Password3.
            viewModel.changePws(findCachedView<EditText>(R.id.viewEditTextPassword)!!.text.toString(),findCachedView<EditText>(R.id.viewEditTextPassword2)!!.text.toString(),findCachedView<EditText>(R.id.viewEditTextPassword3)!!.text.toString())
        }
    }

    /**
     * Any index outside 0..2 hides all three groups and the action button, and the -1 case leaves
     * the title unchanged.
     */
    private fun showPage(index: Int) {
        findCachedView<Group>(R.id.viewPage0)!!.visibility = if(index == 0) View.VISIBLE else View.GONE
        findCachedView<Group>(R.id.viewPage1)!!.visibility = if(index == 1) View.VISIBLE else View.GONE
        findCachedView<Group>(R.id.viewPage2)!!.visibility = if(index == 2) View.VISIBLE else View.GONE
        findCachedView<TextView>(R.id.viewButtonAction)!!.visibility = if(index == 0) View.VISIBLE else View.GONE
        currentPage = index
        val contentVisibility = when(index){
            1->{
                R.string.text_change_user_name
            }
            2->{
                R.string.text_change_signin_pws
            }
            0->{
                R.string.text_my_account
            }
            else->{
                -1
            }
        }
        if(contentVisibility != -1){
            findCachedView<TextView>(R.id.viewTitle)!!.setText(contentVisibility)
        }
    }

    override fun onBackPressed() {
        // Example: on page 2, back shows page 0 and stops there; a second back on page 0 closes
        // the activity.
        if (currentPage > 0) {
            showPage(0)
            return
        }
        super.onBackPressed()
    }

    override fun isNetworkEnable(): Boolean {
        return isNetworkConnected(this)
    }

    override fun onShowLoading(isLoading: Boolean) {

    }

    override fun onShowMessage(strId: Int) {
        showActivityToast(strId, 17)
    }

    override fun saveWithName(name: String) {
      AppSettings.getInstance().saveUserName(this, name)
    }

    override fun onChangeNameCallback(isSucceed: Boolean) {
        if(isSucceed){
            // Success arrives from page 1 or 2, so currentPage > 0 and this returns to the account
            // page rather than closing the screen.
            onBackPressed()
        }
    }

    override fun onChangePwsCallback(isSucceed: Boolean) {
        // Same as the rename result: success from the password page goes back to page 0.
        if(isSucceed){
            onBackPressed()
        }
    }

    private val viewCache = mutableMapOf<Int, View>()
    /**
     * 清除Activity中的View缓存
     */
    fun clearFindViewCache() {
        viewCache.clear()
    }

    /**
     * 查找View并缓存，避免重复调用findViewById，找不到时返回null
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id: Int): T? {
        // The cast to T is unchecked; asking for the wrong type fails with a ClassCastException
        // where the result is used as T.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T?
    }



}
