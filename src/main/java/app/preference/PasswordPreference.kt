/*
 * Password-setting row holding old and new password strings; its summary is set to the key, not to
 * either password.
 */
package app.preference

class PasswordPreference(title: String, key: String, oldPwd: String, newPwd: String) :
    Preference(title, key, 0, UiTypes.filePwdSet.value().toInt()) {

    var oldPassword: String =""
    var newPassword: String =""
    init {
        oldPassword= oldPwd
        newPassword= newPwd
        summary= key
    }

    override fun accept(viewDelegate: PrefViewDelegate) {
        viewDelegate.refresh()
    }
}
