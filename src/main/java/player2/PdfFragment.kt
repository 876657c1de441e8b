/*
 * Shows a PDF bundled in the app's assets with a title bar. newInstance stores the asset name and
 * title as arguments. onPreInit wires the back button. initData reads those arguments and
 * configures the PDF view for vertical, width-fitted scrolling from page zero.
 */
package player2

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import com.github.barteksc.pdfviewer.util.FitPolicy

class PdfFragment : BaseSupportFragment<BaseViewModel>() {

    companion object {
        /**
         * The keys written here must match the ones read in initData.
         */
        fun newInstance(pdfName: String, title: String): PdfFragment {
            val args = Bundle()
            args.putString("pdfName", pdfName)
            args.putString("title", title)
            val fragment = PdfFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_pdf

    override fun onPreInit() {
        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener { onBackPressed() }
    }

    override fun initData(bundle: Bundle?) {
        // The fallback names are used only when a key is missing or null, which cannot happen
        // through newInstance.
        val pdfName = arguments?.getString("pdfName", "A2.pdf")
        val title = arguments?.getString("title", "")
        requireView().findViewById<TextView>(R.id.viewTitle).text = title
        val viewPdf = requireView().findViewById<PDFView>(R.id.pdfView)
        // Swipe enabled with swipeHorizontal(false) gives continuous vertical scrolling.
        // FitPolicy.WIDTH scales each page to the view width, and the null password suits files
        // that are not encrypted.
        viewPdf.fromAsset(pdfName)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .defaultPage(0)
            .enableAnnotationRendering(false)
            .password(null)
            .scrollHandle(null)
            .enableAntialiasing(true)
            .spacing(0)
            .autoSpacing(false)
            .pageFitPolicy(FitPolicy.WIDTH)
            .fitEachPage(false)
            .pageSnap(false)
            .pageFling(false)
            .nightMode(false)
            .load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
