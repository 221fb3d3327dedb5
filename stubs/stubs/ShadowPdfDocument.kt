// Stand-in, not Android's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfDocument's natives,
// which Robolectric lacks. It hands out the document and page handles that PdfDocument needs, and writes the
// text drawn on each finished page, in order, one line per drawText, with a form feed after each page.
package stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(PdfDocument::class)
class ShadowPdfDocument {

    @RealObject
    private lateinit var realDocument: PdfDocument

    private var pageCanvas: Canvas? = null
    private val written = StringBuilder()

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    // The page's canvas is known only once PdfDocument has built it around the handle.
    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page =
        reflector(DocumentReflector::class.java, realDocument).startPage(pageInfo).also { pageCanvas = it.canvas }

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        val canvas = shadowOf(pageCanvas)
        for (i in 0 until canvas.textHistoryCount) {
            written.append(canvas.getDrawnTextEvent(i).text).append('\n')
        }
        written.append('\u000c')
        pageCanvas = null
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        out.write(written.toString().toByteArray())
    }

    companion object {
        // A raster canvas handle from Robolectric's canvas registry, which Page.finish() releases.
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(
            document: Long, pageWidth: Int, pageHeight: Int,
            contentLeft: Int, contentTop: Int, contentRight: Int, contentBottom: Int
        ): Long = reflector(CanvasReflector::class.java).nInitRaster(0L)
    }

    @ForType(PdfDocument::class)
    private interface DocumentReflector {
        @Direct
        fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page
    }

    @ForType(Canvas::class)
    private interface CanvasReflector {
        @Static
        fun nInitRaster(bitmapHandle: Long): Long
    }
}
