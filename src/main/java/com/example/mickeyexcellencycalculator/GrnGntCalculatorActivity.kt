/*
 * Computes import charges for a GRN or GNT selection from CIF, FOB, exchange rate and percentage
 * rates entered on screen, shows a step-by-step breakdown, and can export that breakdown as a
 * paginated PDF to the Downloads collection. onCreate looks up the views and attaches two
 * listeners. The calculate listener validates the inputs, computes each charge, builds the
 * breakdown text and stores it in lastCalculationResult before enabling the download button.
 * downloadResultAsPdf reads only that stored text, so a calculation must succeed before an export
 * is possible. Any failed validation clears the text and disables the button again. The PDF code
 * uses local functions that share mutable page, canvas and yPosition state, so a page break
 * started by one function is seen by all the others.
 */
package com.example.mickeyexcellencycalculator

import android.content.ContentValues
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.min

/**
 * Holds one calculation at a time: each successful calculate click overwrites
 * lastCalculationResult, so an export always reflects the most recent successful result.
 */
class GrnGntCalculatorActivity : AppCompatActivity() {

    /**
     * Kept as a field, unlike the other views, because the calculate listener enables and disables
     * it on every click.
     */
    private lateinit var downloadButton: Button
    /**
     * Full text of the last successful calculation. The empty string means there is nothing to
     * export, and downloadResultAsPdf refuses to run in that state.
     */
    private var lastCalculationResult: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grn_gnt_calculator)

        val cifInput =
            findViewById<EditText>(R.id.cifInput)

        val fobInput =
            findViewById<EditText>(R.id.fobInput)

        val exRateInput =
            findViewById<EditText>(R.id.exRateInput)

        val importDutyInput =
            findViewById<EditText>(R.id.importDutyInput)

        val levyInput =
            findViewById<EditText>(R.id.levyInput)

        val vatInput =
            findViewById<EditText>(R.id.vatInput)

        val grnRadio =
            findViewById<RadioButton>(R.id.grnRadio)

        val gntRadio =
            findViewById<RadioButton>(R.id.gntRadio)

        val calculateButton =
            findViewById<Button>(R.id.calculateButton)

        downloadButton =
            findViewById(R.id.downloadButton)

        val resultText =
            findViewById<TextView>(R.id.resultText)

        // Starts disabled so no export can be attempted before the first successful calculation.
        downloadButton.isEnabled = false

        calculateButton.setOnClickListener {

            // Each field is trimmed so input made only of spaces counts as empty in the check
            // below.
            val cifValueText =
                cifInput.text.toString().trim()

            val fobValueText =
                fobInput.text.toString().trim()

            val exRateText =
                exRateInput.text.toString().trim()

            val importDutyText =
                importDutyInput.text.toString().trim()

            val levyText =
                levyInput.text.toString().trim()

            val vatText =
                vatInput.text.toString().trim()

            // FOB is not among the required fields. When it is left blank it parses to 0.0 below,
            // which makes FOB (₦) and the customs fee zero.
            if (
                cifValueText.isEmpty() ||
                exRateText.isEmpty() ||
                importDutyText.isEmpty() ||
                levyText.isEmpty() ||
                vatText.isEmpty()
            ) {

                resultText.text =
                    "CIF, Exchange Rate, Import Duty, Levy and VAT must be entered."

                // On failure the previous result is discarded and the button is disabled, so an
                // export cannot show numbers that no longer match the on-screen message.
                downloadButton.isEnabled = false

                lastCalculationResult = ""

                return@setOnClickListener
            }

            // The GNT branches further down are entered whenever grnRadio is unchecked, so this
            // check is what guarantees that gntRadio is the selected one there.
            if (
                !grnRadio.isChecked &&
                !gntRadio.isChecked
            ) {

                resultText.text =
                    "Please select either GRN or GNT."

                downloadButton.isEnabled = false

                lastCalculationResult = ""

                return@setOnClickListener
            }

            val cif =
                cifValueText.toDoubleOrNull() ?: 0.0

            val fob =
                fobValueText.toDoubleOrNull() ?: 0.0

            val exchangeRate =
                exRateText.toDoubleOrNull() ?: 0.0

            val importDutyRate =
                importDutyText.toDoubleOrNull() ?: 0.0

            val levyRate =
                levyText.toDoubleOrNull() ?: 0.0

            val vatRate =
                vatText.toDoubleOrNull() ?: 0.0

            // All amounts are converted to naira first. The rate inputs are whole percents, so an
            // entry of 20 means 20% and is divided by 100 where it is applied.
            val cifInNaira =
                cif * exchangeRate

            val importDutyAmount =
                cifInNaira *
                        (importDutyRate / 100.0)

            // The port surcharge is 7% of the duty amount, not of CIF, so it depends on
            // importDutyAmount being computed first. With a duty of 3,000,000 the surcharge is
            // 210,000.
            val portSurcharge =
                importDutyAmount * 0.07

            val etlsCharge =
                cifInNaira * 0.005

            // FOB feeds only the customs fee. Every other charge is based on CIF (₦).
            val fobInNaira =
                fob * exchangeRate

            val customsFee =
                fobInNaira * 0.04

            val levyCost =
                cifInNaira *
                        (levyRate / 100.0)

            // Both GRN (4%) and GNT (2%) are always computed, but only the one matching the
            // checked radio button enters VAT and the total.
            val grnCost =
                cifInNaira * 0.04

            val gntCost =
                cifInNaira * 0.02

            // VAT is charged on the CIF value plus all other charges
            val vatCost =
                if (grnRadio.isChecked) {

                    (
                            cifInNaira +
                                    importDutyAmount +
                                    portSurcharge +
                                    etlsCharge +
                                    customsFee +
                                    levyCost +
                                    grnCost
                            ) *
                            (vatRate / 100.0)

                } else {

                    (
                            cifInNaira +
                                    importDutyAmount +
                                    portSurcharge +
                                    etlsCharge +
                                    customsFee +
                                    levyCost +
                                    gntCost
                            ) *
                            (vatRate / 100.0)
                }

            // The total covers the charges only, not the CIF value itself. Example: CIF 10,000 at
            // rate 1,500 gives 15,000,000, and FOB 9,000 gives 13,500,000. With duty 20%, levy
            // 0.5% and VAT 7.5%, GRN yields duty 3,000,000, surcharge 210,000, ETLS 75,000,
            // customs 540,000, levy 75,000 and GRN 600,000, which sum to 4,500,000. VAT is 7.5% of
            // 19,500,000, which is 1,462,500, so the total is 5,962,500.
            val totalDuty =
                if (grnRadio.isChecked) {

                    importDutyAmount +
                            portSurcharge +
                            etlsCharge +
                            customsFee +
                            levyCost +
                            grnCost +
                            vatCost

                } else {

                    // A GNT example with the same inputs: GNT of 300,000 makes the charges
                    // 4,200,000. VAT is 7.5% of 19,200,000, which is 1,440,000, so the total is
                    // 5,640,000.
                    importDutyAmount +
                            portSurcharge +
                            etlsCharge +
                            customsFee +
                            levyCost +
                            gntCost +
                            vatCost
                }

            // The US locale gives comma grouping and a dot decimal, and a number instance shows at
            // most three fraction digits by default. So 1462500.0 prints as 1,462,500 and
            // 1234.5678 as 1,234.568.
            val formatter =
                NumberFormat.getNumberInstance(
                    Locale.US
                )

            val cifFormatted =
                formatter.format(cifInNaira)

            val fobFormatted =
                formatter.format(fobInNaira)

            val importDutyFormatted =
                formatter.format(importDutyAmount)

            val surchargeFormatted =
                formatter.format(portSurcharge)

            val etlsFormatted =
                formatter.format(etlsCharge)

            val customsFeeFormatted =
                formatter.format(customsFee)

            val levyFormatted =
                formatter.format(levyCost)

            val grnFormatted =
                formatter.format(grnCost)

            val gntFormatted =
                formatter.format(gntCost)

            val vatFormatted =
                formatter.format(vatCost)

            val totalFormatted =
                formatter.format(totalDuty)

            // The text is laid out line by line because the PDF export splits it on newlines and
            // picks a paint per line. The exact lines GRN CALCULATION and GNT CALCULATION get the
            // section style. Lines containing "The total duty to be paid", or starting with ₦, get
            // the result style. Editing these strings therefore changes the PDF styling.
            // trimIndent removes the shared indentation and the blank first and last lines. Raw
            // cif, exchangeRate and rate values are printed as Kotlin renders a Double, for
            // example 10000.0.
            val fullResult =

                if (grnRadio.isChecked) {

                    """
                    
                    The total duty to be paid is:
                    
                    ₦$totalFormatted
                    
                    GRN CALCULATION
                    
                    You provided CIF of $${cif} at the Exchange Rate of ${exchangeRate}.
                    
                    CIF (₦) = ${cif} × ${exchangeRate} = ${cifFormatted}
                    
                    You also provided:
                    Import Duty (ID) of ${importDutyRate}%
                    Levy of ${levyRate}%
                    VAT of ${vatRate}%
                    
                    FOB (NGN) = ${fob} × ${exchangeRate} = ${fobFormatted}
                    
                    🟢 Duty
                    CIF (₦) × ${importDutyRate}%
                    = ${importDutyFormatted}
                    
                    🟢 Port Surcharge @ 7%
                    Duty × 7%
                    = ${surchargeFormatted}
                    
                    🟢 ETLS
                    CIF (₦) × 0.5%
                    = ${etlsFormatted}
                    
                    🟢 Customs Fee
                    FOB (₦) × 4%
                    = ${customsFeeFormatted}
                    
                    🟢 Levy
                    CIF (₦) × ${levyRate}%
                    = ${levyFormatted}
                    
                    🟢 GRN @ 4%
                    CIF (₦) × 4%
                    = ${grnFormatted}
                    
                    🟢 VAT @ ${vatRate}%
                    = ${vatFormatted}
                    
                    Total Duty =
                    ${importDutyFormatted}
                    + ${surchargeFormatted}
                    + ${etlsFormatted}
                    + ${customsFeeFormatted}
                    + ${levyFormatted}
                    + ${grnFormatted}
                    + ${vatFormatted}
                    
                    ₦$totalFormatted
                    
                """.trimIndent()

                } else {

                    """
                    
                    The total duty to be paid is:
                    
                    ₦$totalFormatted
                    
                    GNT CALCULATION
                    
                    You provided CIF of $${cif} at the Exchange Rate of ${exchangeRate}.
                    
                    CIF (₦) = ${cif} × ${exchangeRate} = ${cifFormatted}
                    
                    You also provided:
                    Import Duty (ID) of ${importDutyRate}%
                    Levy of ${levyRate}%
                    VAT of ${vatRate}%
                    
                    FOB (NGN) = ${fob} × ${exchangeRate} = ${fobFormatted}
                    
                    🟢 Duty
                    CIF (₦) × ${importDutyRate}%
                    = ${importDutyFormatted}
                    
                    🟢 Port Surcharge @ 7%
                    Duty × 7%
                    = ${surchargeFormatted}
                    
                    🟢 ETLS
                    CIF (₦) × 0.5%
                    = ${etlsFormatted}
                    
                    🟢 Customs Fee
                    FOB (₦) × 4%
                    = ${customsFeeFormatted}
                    
                    🟢 Levy
                    CIF (₦) × ${levyRate}%
                    = ${levyFormatted}
                    
                    🟢 GNT @ 2%
                    CIF (₦) × 2%
                    = ${gntFormatted}
                    
                    🟢 VAT @ ${vatRate}%
                    = ${vatFormatted}
                    
                    Total Duty =
                    ${importDutyFormatted}
                    + ${surchargeFormatted}
                    + ${etlsFormatted}
                    + ${customsFeeFormatted}
                    + ${levyFormatted}
                    + ${gntFormatted}
                    + ${vatFormatted}
                    
                    ₦$totalFormatted
                    
                """.trimIndent()
                }

            // The screen and the stored export text are the same string, so the PDF always matches
            // what was last shown after a successful calculation.
            resultText.text =
                fullResult

            lastCalculationResult =
                fullResult

            downloadButton.isEnabled =
                true
        }

        // The download handler reads no inputs of its own. It exports whatever
        // lastCalculationResult held at the time of the tap.
        downloadButton.setOnClickListener {

            downloadResultAsPdf()
        }
    }

    /**
     * Renders lastCalculationResult onto fixed-size PDF pages, with a header on every page and a
     * footer on every finished page. It then writes the document through the content resolver to
     * the Uri returned by downloadsUri. The document is closed on the null-Uri branch, on the
     * success path and in the catch block.
     */
    private fun downloadResultAsPdf() {

        // Defensive check: the button is disabled whenever this text is empty, but the method
        // still guards itself if it is reached another way.
        if (lastCalculationResult.isEmpty()) {

            Toast.makeText(
                this,
                "Please calculate first.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // When mayWriteDownloads returns false, the export stops before any PdfDocument is
        // created, so nothing needs closing on this path.
        if (!mayWriteDownloads()) {
            return
        }

        // Declared before try so that the catch below can release it too.
        val pdfDocument =
            PdfDocument()

        try {

            // Sizes are in PDF points (1/72 inch). The content width is 595 - 42 - 42 = 511, the
            // width drawWrappedText wraps to.
            val pageWidth = 595
            val pageHeight = 842

            val marginLeft = 42f
            val marginRight = 42f

            val contentWidth =
                pageWidth -
                        marginLeft -
                        marginRight

            // Five text paints share one colour and differ by size and weight: title 20, result
            // 16, section 14, body 11 at normal weight, and footer 9.
            val titlePaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color = Color.rgb(
                        20,
                        146,
                        91
                    )

                    textSize = 20f

                    typeface =
                        Typeface.create(
                            Typeface.DEFAULT,
                            Typeface.BOLD
                        )
                }

            val sectionPaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color = Color.rgb(
                        20,
                        146,
                        91
                    )

                    textSize = 14f

                    typeface =
                        Typeface.create(
                            Typeface.DEFAULT,
                            Typeface.BOLD
                        )
                }

            val bodyPaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color = Color.BLACK

                    textSize = 11f

                    typeface =
                        Typeface.create(
                            Typeface.DEFAULT,
                            Typeface.NORMAL
                        )
                }

            val resultPaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color = Color.rgb(
                        20,
                        146,
                        91
                    )

                    textSize = 16f

                    typeface =
                        Typeface.create(
                            Typeface.DEFAULT,
                            Typeface.BOLD
                        )
                }

            val footerPaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color = Color.rgb(
                        20,
                        146,
                        91
                    )

                    textSize = 9f

                    typeface =
                        Typeface.create(
                            Typeface.DEFAULT,
                            Typeface.BOLD
                        )
                }

            val linePaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color = Color.rgb(
                        20,
                        146,
                        91
                    )

                    strokeWidth = 2f
                }

            // decodeResource returns null if the resource cannot be decoded. drawHeader then skips
            // the logo but still draws the title and the rule.
            val logoBitmap =
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.mickey_logo
                )

            // pageNumber, pageInfo, currentPage, canvas and yPosition are vars because
            // startNewPage replaces them. The local functions below capture these variables rather
            // than their values, so after a page break every function draws on the new canvas.
            var pageNumber = 1

            var pageInfo =
                PdfDocument.PageInfo.Builder(
                    pageWidth,
                    pageHeight,
                    pageNumber
                ).create()

            var currentPage =
                pdfDocument.startPage(
                    pageInfo
                )

            var canvas =
                currentPage.canvas

            canvas.drawColor(Color.WHITE)

            var yPosition = 190f

            // Draws the logo centred and scaled to fit 100 by 100, then the title and a rule at y
            // = 160. It draws on whichever canvas is current, so it is called once for the first
            // page and again by startNewPage.
            fun drawHeader() {

                logoBitmap?.let {

                    val maxLogoWidth = 100f
                    val maxLogoHeight = 100f

                    // One scale for both axes keeps the aspect ratio. Example: a 400 x 200 bitmap
                    // gives min(0.25, 0.5) = 0.25, so it draws at 100 x 50 with its left edge at
                    // (595 - 100) / 2 = 247. A bitmap smaller than 100 on both sides is scaled up.
                    val scale = min(
                        maxLogoWidth /
                                it.width,

                        maxLogoHeight /
                                it.height
                    )

                    val scaledWidth = (
                            it.width *
                                    scale
                            ).toInt()

                    val scaledHeight = (
                            it.height *
                                    scale
                            ).toInt()

                    val logoLeft = (
                            pageWidth -
                                    scaledWidth
                            ) / 2

                    val logoTop = 20

                    // A null source Rect draws the whole bitmap, stretched into the destination
                    // Rect.
                    canvas.drawBitmap(
                        it,
                        null,
                        Rect(
                            logoLeft,
                            logoTop,
                            logoLeft +
                                    scaledWidth,

                            logoTop +
                                    scaledHeight
                        ),
                        Paint(
                            Paint.ANTI_ALIAS_FLAG
                        )
                    )
                }

                // The title x of 165 is fixed rather than computed from a measured width, so a
                // longer title or a larger size changes where it ends on the page.
                canvas.drawText(
                    "TOTAL DUTY CALCULATION",
                    165f,
                    145f,
                    titlePaint
                )

                canvas.drawLine(

                    marginLeft,

                    160f,

                    pageWidth -
                            marginRight,

                    160f,

                    linePaint
                )
            }

            // Draws a light grey rule at y = 775, two footer text lines at 795 and 810, and the
            // page number at 830, all below the 755 content limit. It must run before finishPage,
            // because a finished page's canvas can no longer be drawn on.
            fun drawFooter() {

                val footerLinePaint =
                    Paint(
                        Paint.ANTI_ALIAS_FLAG
                    ).apply {

                        color =
                            Color.LTGRAY

                        strokeWidth =
                            1f
                    }

                canvas.drawLine(

                    marginLeft,

                    (
                            pageHeight -
                                    67f
                            ),

                    pageWidth -
                            marginRight,

                    (
                            pageHeight -
                                    67f
                            ),

                    footerLinePaint
                )

                canvas.drawText(

                    "Visit our website for more information:",

                    145f,

                    (
                            pageHeight -
                                    47f
                            ),

                    footerPaint
                )

                canvas.drawText(

                    "duty-calculator.example",

                    220f,

                    (
                            pageHeight -
                                    32f
                            ),

                    footerPaint
                )

                // pageNumber is read at call time, so this shows the number of the page being
                // finished.
                canvas.drawText(

                    "Page $pageNumber",

                    515f,

                    (
                            pageHeight -
                                    12f
                            ),

                    footerPaint
                )
            }

            // Order matters here. The footer goes on the current page, then that page is finished.
            // pageNumber is increased before the next PageInfo is built, so the new page and its
            // later footer carry the new number. PdfDocument allows only one started page at a
            // time, so finishPage must precede startPage.
            fun startNewPage() {

                drawFooter()

                pdfDocument.finishPage(
                    currentPage
                )

                pageNumber++

                pageInfo =

                    PdfDocument.PageInfo.Builder(
                        pageWidth,
                        pageHeight,
                        pageNumber
                    ).create()

                currentPage =

                    pdfDocument.startPage(
                        pageInfo
                    )

                canvas =
                    currentPage.canvas

                canvas.drawColor(
                    Color.WHITE
                )

                drawHeader()

                // Resets the baseline to just below the new page's header.
                yPosition = 190f
            }

            // Draws text as one or more lines, wrapping at spaces so that no line built from
            // several words exceeds contentWidth. It advances yPosition by 17 points per drawn
            // line and starts a new page first whenever the baseline has passed 755.
            fun drawWrappedText(

                text: String,

                paint: Paint
            ) {

                if (text.isEmpty()) {

                    yPosition += 10f

                    if (
                        yPosition >
                        (
                                pageHeight -
                                        62f -
                                        20f
                                )
                    ) {

                        startNewPage()
                    }

                    return
                }

                val words =
                    text.split(" ")

                var currentLine = ""

                for (
                word in words
                ) {

                    val nextLine =

                        if (
                            currentLine.isEmpty()
                        ) {

                            word

                        } else {

                            "$currentLine $word"
                        }

                    val width =
                        paint.measureText(
                            nextLine
                        )

                    // When adding the word would overflow, the line built so far is drawn and the
                    // word starts a new line. A single word wider than 511 points is kept whole on
                    // its own line.
                    if (
                        width >
                        contentWidth
                    ) {

                        if (
                            currentLine.isNotEmpty()
                        ) {

                            // The page check runs before drawing. Because the test uses >, a line
                            // whose baseline is exactly 755 still goes on the current page.
                            if (
                                yPosition >
                                (
                                        pageHeight -
                                                62f -
                                                25f
                                        )
                            ) {

                                startNewPage()
                            }

                            canvas.drawText(

                                currentLine,

                                marginLeft,

                                yPosition,

                                paint
                            )

                            yPosition += 17f
                        }

                        currentLine = word

                    } else {

                        currentLine =
                            nextLine
                    }
                }

                // Draws the words left over after the loop. For text that fits on one line, this
                // is the only draw.
                if (
                    currentLine.isNotEmpty()
                ) {

                    if (
                        yPosition >
                        (
                                pageHeight -
                                        62f -
                                        25f
                                )
                    ) {

                        startNewPage()
                    }

                    canvas.drawText(

                        currentLine,

                        marginLeft,

                        yPosition,

                        paint
                    )

                    yPosition += 17f
                }
            }

            // The first page's header is drawn here, before any content. Later pages get theirs
            // from startNewPage.
            drawHeader()

            // Each line of the stored text is trimmed again, so no indentation reaches the PDF.
            // Blank lines become a 9-point gap and can themselves trigger a page break.
            val lines =
                lastCalculationResult.split(
                    "\n"
                )

            for (
            line in lines
            ) {

                val trimmed =
                    line.trim()

                if (
                    trimmed.isEmpty()
                ) {

                    yPosition += 9f

                    val maxY =
                        pageHeight -
                                62f -
                                25f

                    if (
                        yPosition >
                        maxY
                    ) {

                        startNewPage()
                    }

                    continue
                }

                // The paint is chosen by matching the exact strings produced by the calculate
                // listener, and any other line falls back to the body style. Both ₦ total lines,
                // at the top and the bottom, use the result style.
                val paint =

                    when {

                        trimmed ==
                                "GRN CALCULATION" ||
                                trimmed ==
                                "GNT CALCULATION" ->
                            sectionPaint

                        trimmed.contains(
                            "The total duty to be paid"
                        ) ||

                                trimmed.startsWith(
                                    "₦"
                                ) ->
                            resultPaint

                        else ->
                            bodyPaint
                    }

                drawWrappedText(

                    trimmed,

                    paint
                )
            }

            // The last page is never ended by startNewPage, so its footer and finishPage happen
            // here.
            drawFooter()

            pdfDocument.finishPage(
                currentPage
            )

            // A millisecond timestamp gives each export its own name, so repeated exports do not
            // reuse one.
            val fileName =
                "Example_Agency_Total_Duty_${System.currentTimeMillis()}.pdf"

            val contentValues =
                ContentValues()

            contentValues.put(

                MediaStore.MediaColumns.DISPLAY_NAME,

                fileName
            )

            contentValues.put(

                MediaStore.MediaColumns.MIME_TYPE,

                "application/pdf"
            )

            // RELATIVE_PATH and IS_PENDING exist only from Android 10 (API 29). IS_PENDING = 1
            // keeps the entry hidden from other apps while the bytes are written, and the update
            // below clears it.
            if (
                Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.Q
            ) {

                contentValues.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS
                )

                contentValues.put(
                    MediaStore.MediaColumns.IS_PENDING,
                    1
                )
            }

            val uri =

                downloadsUri(

                    fileName,

                    contentValues
                )

            // Without a Uri there is nowhere to write. No finally block is used, so this branch
            // closes the document itself before returning.
            if (
                uri == null
            ) {

                pdfDocument.close()

                Toast.makeText(
                    this,
                    "Unable to save PDF.",
                    Toast.LENGTH_LONG
                ).show()

                return
            }

            // use closes the stream even if writeTo throws, and such an exception is handled by
            // the catch below.
            contentResolver
                .openOutputStream(uri)
                ?.use { outputStream ->

                    pdfDocument.writeTo(
                        outputStream
                    )
                }

            // Clearing IS_PENDING after the write makes the finished file visible in Downloads.
            if (
                Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.Q
            ) {

                val updateValues =
                    ContentValues()

                updateValues.put(
                    MediaStore.MediaColumns.IS_PENDING,
                    0
                )

                contentResolver.update(
                    uri,
                    updateValues,
                    null,
                    null
                )
            }

            pdfDocument.close()

            Toast.makeText(

                this,

                "PDF downloaded successfully.",

                Toast.LENGTH_LONG

            ).show()

        } catch (
            error: Exception
        ) {

            // Any exception from drawing, obtaining the Uri or writing ends up here. The document
            // is still closed, and the exception message is shown to the user.
            error.printStackTrace()

            pdfDocument.close()

            Toast.makeText(

                this,

                "Error creating PDF: " +
                        error.message,

                Toast.LENGTH_LONG

            ).show()
        }
    }
}
