// Stand-in for pdfium-android's PdfiumCore (the registry's class calls the native pdfium renderer,
// whose libraries are built for Android only and can't load here). The rest of pdfium-android
// (PdfDocument, Size) and the PDF view library come from the registry. This class opens the
// document with PDFBox and reports its page count, page sizes (in pixels at the screen's density,
// as pdfium does) and its information entries; it draws nothing, and a document has no outline or links.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class PdfiumCore {
    /** What was read from an open document: page sizes in points and its information entries. */
    private static final class Opened {
        final float[] widths;
        final float[] heights;
        final PdfDocument.Meta meta = new PdfDocument.Meta();

        Opened(PDDocument doc) {
            int n = doc.getNumberOfPages();
            widths = new float[n];
            heights = new float[n];
            for (int i = 0; i < n; i++) {
                PDRectangle box = doc.getPage(i).getMediaBox();
                boolean turned = doc.getPage(i).getRotation() % 180 != 0;
                widths[i] = turned ? box.getHeight() : box.getWidth();
                heights[i] = turned ? box.getWidth() : box.getHeight();
            }
            PDDocumentInformation info = doc.getDocumentInformation();
            meta.title = info.getTitle();
            meta.author = info.getAuthor();
            meta.subject = info.getSubject();
            meta.keywords = info.getKeywords();
            meta.creator = info.getCreator();
            meta.producer = info.getProducer();
        }
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Opened> DOCUMENTS = new ConcurrentHashMap<>();

    private final int mCurrentDpi;

    public PdfiumCore(Context ctx) {
        mCurrentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        PdfDocument document = new PdfDocument();
        document.parcelFileDescriptor = fd;
        byte[] data = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        document.mNativeDocPtr = open(data, password);
        return document;
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        PdfDocument document = new PdfDocument();
        document.mNativeDocPtr = open(data, password);
        return document;
    }

    private static long open(byte[] data, String password) throws IOException {
        try (PDDocument doc = PDDocument.load(data, password == null ? "" : password)) {
            long id = NEXT.getAndIncrement();
            DOCUMENTS.put(id, new Opened(doc));
            return id;
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
    }

    public int getPageCount(PdfDocument doc) {
        return DOCUMENTS.get(doc.mNativeDocPtr).widths.length;
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        long page = pageIndex + 1L;
        doc.mNativePagesPtr.put(pageIndex, page);
        return page;
    }

    public Size getPageSize(PdfDocument doc, int index) {
        Opened o = DOCUMENTS.get(doc.mNativeDocPtr);
        return new Size(Math.round(o.widths[index] * mCurrentDpi / 72f), Math.round(o.heights[index] * mCurrentDpi / 72f));
    }

    /** Draws nothing: the page's bitmap stays as the view made it. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return DOCUMENTS.get(doc.mNativeDocPtr).meta;
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    /** Page coordinates (points, origin bottom left) to the drawn page's pixels, unrotated. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY, int rotate, RectF coords) {
        Opened o = DOCUMENTS.get(doc.mNativeDocPtr);
        float sx = sizeX / o.widths[pageIndex];
        float sy = sizeY / o.heights[pageIndex];
        return new RectF(startX + coords.left * sx, startY + (o.heights[pageIndex] - coords.top) * sy,
                startX + coords.right * sx, startY + (o.heights[pageIndex] - coords.bottom) * sy);
    }

    public void closeDocument(PdfDocument doc) {
        doc.mNativePagesPtr.clear();
        DOCUMENTS.remove(doc.mNativeDocPtr);
        if (doc.parcelFileDescriptor != null) {
            try {
                doc.parcelFileDescriptor.close();
            } catch (IOException ignored) {
            }
            doc.parcelFileDescriptor = null;
        }
    }
}
