/*
 * Shows a bundled HTML page chosen by the title passed to newInstance. The title is compared with
 * localized strings to pick the user agreement, the privacy page, or a question/help page. The
 * locale gives the file-name language suffix, and the stored device model picks the question file.
 * Only the help-center title turns on zoom and wide-viewport layout. Only the question/help branch
 * installs a client that sends tel: links to the dialer.
 */
package player2

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import app.core.AppSettings
import app.dvr.DvrLog
import com.drameria.acase.R
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.viewmodel.BaseViewModel

class WebFragment : BaseSupportFragment<BaseViewModel>() {

    companion object {
        fun newInstance(title: String): WebFragment {
            val args = Bundle()
            args.putString("title", title)
            val fragment = WebFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = com.renvofen.shhcdvcam.R.layout.fragment_web

    override fun initData(bundle: Bundle?) {
        // An unknown title loads nothing and leaves an empty page with just the title shown.
        val title = arguments?.getString("title", "") ?: ""
        // Comparing with getString means the match follows the current app language.
        val isHelpCenter = title == getString(R.string.text_help_center)

        val webView = requireView().findViewById<WebView>(com.renvofen.shhcdvcam.R.id.viewWeb)
        webView.settings.apply {
            setSupportZoom(isHelpCenter)
            builtInZoomControls = isHelpCenter
            displayZoomControls = false
            useWideViewPort = isHelpCenter
            loadWithOverviewMode = isHelpCenter
        }

        // Language suffix of the bundled HTML assets
        val configuration = resources.configuration
        // Examples: zh-TW or zh-HK gives "tw", zh-CN gives "cn", zh with Hant script in another
        // country gives "tw", de gives "de", and es falls back to "en". "in" is Java's legacy code
        // for Indonesian.
        val locale = configuration.locale
        val systemLang: String
        if (locale.language == "zh") {
            val isTC = when (locale.country.uppercase()) {
                "TW", "HK", "MO" -> true
                else -> locale.script.contains("Hant")
            }
            systemLang = if (isTC) "tw" else "cn"
        } else {
            systemLang = when (locale.language) {
                "ar" -> "ar"
                "de" -> "de"
                "fr" -> "fr"
                "in" -> "in"
                "ja" -> "ja"
                "ko" -> "ko"
                "ms" -> "ms"
                "ru" -> "ru"
                "th" -> "th"
                else -> "en"
            }
        }

        // Agreement and privacy pages are named by the language suffix, e.g. privacy_de.html.
        if (title == getString(R.string.text_user_agreement)) {
            webView.loadUrl("file:///android_asset/user_agreement_${systemLang}.html")
        } else if (title == getString(R.string.text_privacy_agreement)) {
            webView.loadUrl("file:///android_asset/privacy_${systemLang}.html")
        } else if (title == getString(R.string.text_common_question) || title == getString(R.string.text_help_center)) {
            val deviceModel = AppSettings.getInstance().deviceModel
            println("iasgfugf $deviceModel")
            DvrLog.log("jd 常见问题 设备型号 =$deviceModel")
            // The question page depends on the connected device model
            val qaHtmlFile = when {
                deviceModel.contains("BC19") || deviceModel.contains("S805") -> {
                    if (title == getString(R.string.text_help_center)) {
                        "help_BC19_S805.html"
                    } else {
                        "question_BC19.S805.html"
                    }
                }

                deviceModel.contains("S536") ||
                        deviceModel.isEmpty() -> {
                    "questionE8.html"
                }

                else -> {
                    "question_have400.html"
                }
            }
            // Returning true for tel: stops the WebView loading the link and opens the dialer
            // prefilled instead; false lets every other URL load inside the WebView.
            webView.webViewClient = object : android.webkit.WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: android.webkit.WebView?,
                    url: String
                ): Boolean {
                    if (url.startsWith("tel:")) {
                        val intent = android.content.Intent(android.content.Intent.ACTION_DIAL)
                        intent.data = android.net.Uri.parse(url)
                        startActivity(intent)
                        return true
                    }
                    return false
                }
            }
            webView.loadUrl("file:///android_asset/$qaHtmlFile")
        }

        // Title and back button are set whichever page was loaded.
        requireView().findViewById<TextView>(com.renvofen.shhcdvcam.R.id.viewTitle).text = title
        requireView().findViewById<ImageView>(com.renvofen.shhcdvcam.R.id.viewBack).setOnClickListener { onBackPressed() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
