/*
 * Computes import charges in naira from a US-dollar CIF and FOB, an exchange rate and percentage
 * rates, shows a step-by-step breakdown, and can export that breakdown as a one-page PDF in
 * Downloads. The calculate listener parses the fields, derives each charge, picks one of three
 * text layouts by which of VAT and levy were entered, stores the text in lastCalculationResult and
 * enables the download button. downloadResultAsPdf reads only that stored text and re-parses its
 * lines to lay them out on the page. It relies on mayWriteDownloads for the storage permission and
 * on downloadsUri for the target location, so a download only works after a successful
 * calculation.
 */
package com.example.mickeyexcellencycalculator

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.NumberFormat
import java.util.Locale

class CalculatorActivity : AppCompatActivity() {

    /**
     * Text of the last successful calculation, or empty when there is none. It is the only data
     * passed from the calculate listener to downloadResultAsPdf, which splits it back into lines,
     * so the wording of this text also decides how the PDF styles each line.
     */
    private var lastCalculationResult = ""
    /**
     * Assigned in onCreate before either listener is attached, so both listeners can use it
     * without a check.
     */
    private lateinit var downloadButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculator)

        val cifInput = findViewById<EditText>(R.id.cifInput)
        val fobInput = findViewById<EditText>(R.id.fobInput)
        val exRateInput = findViewById<EditText>(R.id.exRateInput)
        val importDutyInput = findViewById<EditText>(R.id.importDutyInput)
        val levyInput = findViewById<EditText>(R.id.levyInput)
        val vatInput = findViewById<EditText>(R.id.vatInput)

        val calculateButton = findViewById<Button>(R.id.calculateButton)
        val resultText = findViewById<TextView>(R.id.resultText)

        downloadButton = findViewById(R.id.downloadButton)
        // Starts disabled to match the empty lastCalculationResult; the two are set together in
        // every path of the calculate listener.
        downloadButton.isEnabled = false

        calculateButton.setOnClickListener {
            val cifText = cifInput.text.toString().trim()
            val fobText = fobInput.text.toString().trim()
            val exRateText = exRateInput.text.toString().trim()
            val importDutyText = importDutyInput.text.toString().trim()
            val levyText = levyInput.text.toString().trim()
            val vatText = vatInput.text.toString().trim()

            // Only CIF, exchange rate and import duty are required; FOB, levy and VAT may be left
            // empty. Clearing the stored result and disabling download here keeps a failed attempt
            // from exporting the previous breakdown.
            if (cifText.isEmpty() || exRateText.isEmpty() || importDutyText.isEmpty()) {
                resultText.text =
                    "The CIF, Exchange Rate, and Import Duty (ID) must be entered."

                downloadButton.isEnabled = false
                lastCalculationResult = ""
                return@setOnClickListener
            }

            val cifUSD = cifText.toDoubleOrNull() ?: 0.0
            val fobUSD = fobText.toDoubleOrNull() ?: 0.0
            val exRate = exRateText.toDoubleOrNull() ?: 0.0
            val importDutyPercent = importDutyText.toDoubleOrNull() ?: 0.0
            val levyPercent = levyText.toDoubleOrNull() ?: 0.0
            val vatPercent = vatText.toDoubleOrNull() ?: 0.0

            // The PDF highlighting in downloadResultAsPdf tests for a leading "₦", so this symbol
            // and that literal must stay the same character.
            val currencySymbol = "\u20A6"

            // Example: CIF 1000 at rate 1500 gives 1,500,000; import duty 10% gives 150,000; the
            // 7% port surcharge on that is 10,500; 0.5% ETLS is 7,500; FOB 800 gives 1,200,000 and
            // a 4% customs fee of 48,000.
            val cifNGN = cifUSD * exRate
            val duty = cifNGN * (importDutyPercent / 100.0)
            val portSurcharge = duty * 0.07
            val etls = cifNGN * 0.005
            val fobNGN = fobUSD * exRate
            val customsFee = fobNGN * 0.04

            // Levy is taken on CIF alone, not on the other charges. With the example CIF of
            // 1,500,000 and a levy of 2%, it is 30,000.
            val levyAmount = cifNGN * (levyPercent / 100.0)

            // Unlike the totals below, the VAT base includes the CIF value itself. With the
            // example figures it is 1,500,000 + 150,000 + 10,500 + 7,500 + 48,000 = 1,716,000.
            val vatBase = cifNGN + duty + portSurcharge + etls + customsFee

            // Used only by the VAT-without-levy layout. At 10% on the example base it is 171,600.
            val vatAmount = vatBase * (vatPercent / 100.0)
            // Used only by the levy layout, where VAT is charged on the base plus the levy. In the
            // example that is (1,716,000 + 30,000) × 10% = 174,600.
            val vatWithLevy = (vatBase + levyAmount) * (vatPercent / 100.0)

            // None of the totals adds CIF itself, only the charges on top of it. In the example
            // this is 216,000, totalWithVAT is 387,600 and totalWithVATAndLevy is 216,000 +
            // 174,600 + 30,000 = 420,600.
            val totalWithoutVATAndLevy =
                duty + portSurcharge + etls + customsFee

            val totalWithVAT =
                totalWithoutVATAndLevy + vatAmount

            val totalWithVATAndLevy =
                totalWithoutVATAndLevy + vatWithLevy + levyAmount

            // A fixed US locale gives comma grouping and a dot decimal whatever the device locale
            // is, with at most three fraction digits by default.
            val formatter = NumberFormat.getNumberInstance(Locale.US)

            val formattedCIF = formatter.format(cifNGN)
            val formattedFOB = formatter.format(fobNGN)
            val formattedDuty = formatter.format(duty)
            val formattedPortSurcharge = formatter.format(portSurcharge)
            val formattedETLS = formatter.format(etls)
            val formattedCustomsFee = formatter.format(customsFee)
            val formattedLevyAmount = formatter.format(levyAmount)
            val formattedVAT = formatter.format(vatAmount)
            val formattedVATWithLevy = formatter.format(vatWithLevy)

            // The layout is chosen from the raw text, not from the parsed numbers. VAT present
            // with levy empty gives the VAT layout, and both empty gives the duty-only layout.
            // Every other case uses the levy layout, including a levy with an empty VAT, where
            // vatPercent is 0 and the total is just the charges plus the levy.
            val result = if (vatText.isNotEmpty() && levyText.isEmpty()) {

                """
                    
                    The total duty to be paid is:
                    
                    $currencySymbol${formatter.format(totalWithVAT)}
                    
                    You provided CIF of $$cifUSD at the Exchange Rate of $exRate.
                    
                    CIF (${currencySymbol}) = ${cifUSD} × ${exRate} = ${formattedCIF}
                    
                    You also provided:
                    Import Duty (ID) of $importDutyPercent%
                    VAT of $vatPercent%
                    
                    FOB (NGN) = ${fobUSD} × ${exRate} = ${formattedFOB}
                    
                    🟢 Duty
                    CIF (${currencySymbol}) × ${importDutyPercent}%
                    = $formattedDuty
                    
                    🟢 Port Surcharge @ 7%
                    Duty × 7%
                    = $formattedPortSurcharge
                    
                    🟢 ETLS
                    CIF (${currencySymbol}) × 0.5%
                    = $formattedETLS
                    
                    🟢 Customs Fee
                    FOB (${currencySymbol}) × 4%
                    = $formattedCustomsFee
                    
                    🟢 VAT @ $vatPercent%
                    = $formattedVAT
                    
                    Total Duty =
                    $formattedDuty + $formattedPortSurcharge + $formattedETLS + $formattedCustomsFee + $formattedVAT
                    
                    $currencySymbol${formatter.format(totalWithVAT)}
                    
                """.trimIndent()

            } else if (vatText.isEmpty() && levyText.isEmpty()) {

                """
                    
                    The total duty to be paid is:
                    
                    $currencySymbol${formatter.format(totalWithoutVATAndLevy)}
                    
                    You provided CIF of $$cifUSD at the Exchange Rate of $exRate.
                    
                    CIF (${currencySymbol}) = ${cifUSD} × ${exRate} = ${formattedCIF}
                    
                    You also provided:
                    Import Duty (ID) of $importDutyPercent%
                    
                    FOB (NGN) = ${fobUSD} × ${exRate} = ${formattedFOB}
                    
                    🟢 Duty
                    CIF (${currencySymbol}) × ${importDutyPercent}%
                    = $formattedDuty
                    
                    🟢 Port Surcharge @ 7%
                    Duty × 7%
                    = $formattedPortSurcharge
                    
                    🟢 ETLS
                    CIF (${currencySymbol}) × 0.5%
                    = $formattedETLS
                    
                    🟢 Customs Fee
                    FOB (${currencySymbol}) × 4%
                    = $formattedCustomsFee
                    
                    Total Duty =
                    $formattedDuty + $formattedPortSurcharge + $formattedETLS + $formattedCustomsFee
                    
                    $currencySymbol${formatter.format(totalWithoutVATAndLevy)}
                    
                """.trimIndent()

            } else {

                """
                    
                    The total duty to be paid is:
                    
                    $currencySymbol${formatter.format(totalWithVATAndLevy)}
                    
                    You provided CIF of $$cifUSD at the Exchange Rate of $exRate.
                    
                    CIF (${currencySymbol}) = ${cifUSD} × ${exRate} = ${formattedCIF}
                    
                    You also provided:
                    Import Duty (ID) of $importDutyPercent%
                    VAT of $vatPercent%
                    Levy of $levyPercent%
                    
                    FOB (NGN) = ${fobUSD} × ${exRate} = ${formattedFOB}
                    
                    🟢 Duty
                    CIF (${currencySymbol}) × ${importDutyPercent}%
                    = $formattedDuty
                    
                    🟢 Port Surcharge @ 7%
                    Duty × 7%
                    = $formattedPortSurcharge
                    
                    🟢 ETLS
                    CIF (${currencySymbol}) × 0.5%
                    = $formattedETLS
                    
                    🟢 Customs Fee
                    FOB (${currencySymbol}) × 4%
                    = $formattedCustomsFee
                    
                    🟢 Levy
                    CIF (${currencySymbol}) × $levyPercent%
                    = $formattedLevyAmount
                    
                    🟢 VAT @ $vatPercent%
                    = $formattedVATWithLevy
                    
                    Total Duty =
                    $formattedDuty + $formattedPortSurcharge + $formattedETLS + $formattedCustomsFee + $formattedLevyAmount + $formattedVATWithLevy
                    
                    $currencySymbol${formatter.format(totalWithVATAndLevy)}
                    
                """.trimIndent()
            }

            // The text is stored only after it has been built in full, so lastCalculationResult is
            // never partly written.
            resultText.text = result
            lastCalculationResult = result
            downloadButton.isEnabled = true
        }

        // The button is enabled only after a result has been stored, and downloadResultAsPdf still
        // checks for an empty result.
        downloadButton.setOnClickListener {
            downloadResultAsPdf()
        }

        // Opens GrnGntCalculatorActivity on top of this screen; nothing from the current form is
        // passed to it.
        findViewById<Button>(R.id.grnGntButton).setOnClickListener {
            val intent = Intent(
                this,
                GrnGntCalculatorActivity::class.java
            )
            startActivity(intent)
        }
    }

    /**
     * Renders lastCalculationResult onto a single A4 page and saves it in Downloads, through
     * MediaStore from Q. Any exception is reported as a toast instead of crashing the screen.
     */
    private fun downloadResultAsPdf() {

        // Guards the case where the method runs with no stored result, for example after a failed
        // calculation cleared it.
        if (lastCalculationResult.isEmpty()) {
            Toast.makeText(
                this,
                "Please calculate the duty first.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Before Q this may start a permission request and return false, so the user must tap
        // download again once permission is granted.
        if (!mayWriteDownloads()) {
            return
        }

        // Declared before try so that the catch below can release it too.
        val pdfDocument = PdfDocument()

        try {

            // The page is 595 by 842 units, with page number 1. All drawing coordinates below use
            // these units, and text starts at x 42 with a wrap width of 510.
            val pageInfo =
                PdfDocument.PageInfo.Builder(
                    595,
                    842,
                    1
                ).create()

            val page =
                pdfDocument.startPage(pageInfo)

            val canvas = page.canvas

            canvas.drawColor(
                Color.WHITE
            )

            val bitmapPaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                )

            val titlePaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color =
                        Color.rgb(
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

            val contentPaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color =
                        Color.BLACK

                    textSize = 11f
                    typeface =
                        Typeface.DEFAULT
                }

            val totalPaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color =
                        Color.rgb(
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

            val websitePaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color =
                        Color.rgb(
                            20,
                            146,
                            91
                        )

                    textSize = 10f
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

                    color =
                        Color.rgb(
                            20,
                            146,
                            91
                        )

                    strokeWidth =
                        2f
                }

            // decodeResource returns null if the image cannot be decoded, and the let below then
            // skips the logo and leaves the rest of the page unchanged.
            val logoBitmap =
                BitmapFactory
                    .decodeResource(
                        resources,
                        R.drawable.mickey_logo
                    )

            logoBitmap?.let {

                val maxSize = 120f

                // The logo is scaled to fit a 120-unit box while keeping its proportions. For
                // example, a 240 by 160 image gives a scale of min(0.5, 0.75) = 0.5, so it is
                // drawn at 120 by 80 with its left edge at (595 - 120) / 2 = 237.
                val scale =
                    minOf(
                        maxSize /
                                it.width,

                        maxSize /
                                it.height
                    )

                val scaledWidth =
                    (
                            it.width *
                                    scale
                            ).toInt()

                val scaledHeight =
                    (
                            it.height *
                                    scale
                            ).toInt()

                val logoLeft =
                    (595 -
                            scaledWidth) / 2

                val logoTop = 25

                val destination =
                    Rect(
                        logoLeft,
                        logoTop,
                        logoLeft +
                                scaledWidth,
                        logoTop +
                                scaledHeight
                    )

                // A null source rect means the whole bitmap is stretched into the destination
                // rectangle.
                canvas.drawBitmap(
                    it,
                    null,
                    destination,
                    bitmapPaint
                )
            }

            val title =
                "TOTAL DUTY CALCULATOR"

            // The x position is fixed rather than measured, so changing the title text or its size
            // does not re-centre it.
            canvas.drawText(
                title,
                175f,
                180f,
                titlePaint
            )

            canvas.drawLine(
                40f,
                195f,
                555f,
                195f,
                linePaint
            )

            // Each line of the result text is handled on its own: blank lines become spacing, and
            // other lines are either highlighted or word-wrapped.
            val lines =
                lastCalculationResult
                    .split("\n")

            var y = 225f

            for (line in lines) {

                val cleanLine =
                    line.trim()

                // Blank lines only advance y by 10, less than a text line's 16, which keeps the
                // sections of the breakdown apart without wasting page height.
                if (cleanLine.isEmpty()) {

                    y += 10f
                    continue
                }

                // The phrase must match the result text exactly, or the headline loses its style.
                // Because && binds tighter than ||, the title line is always highlighted, while a
                // line starting with "₦" is highlighted only above y 280. That lets the headline
                // total just after the title qualify, but not the repeated total at the end of the
                // breakdown.
                val isTitleLine =
                    cleanLine.contains(
                        "The total duty to be paid is"
                    )

                // Only the headline total near the top of the page is highlighted
                if (isTitleLine ||
                    cleanLine.startsWith(
                        "₦"
                    ) &&
                    y < 280f
                ) {

                    // Highlighted lines are not wrapped and advance y by 20 instead of 16.
                    canvas.drawText(
                        cleanLine,
                        42f,
                        y,
                        totalPaint
                    )

                    y += 20f
                    continue
                }

                // Splitting on a single space means runs of spaces inside a line produce empty
                // words, which are joined back as extra spaces.
                val words =
                    cleanLine.split(
                        " "
                    )

                var currentLine = ""

                // Wrap words so that each drawn line fits the printable width
                for (word in words) {

                    val testLine =
                        if (
                            currentLine.isEmpty()
                        ) {

                            word

                        } else {

                            "$currentLine $word"
                        }

                    val textWidth =
                        contentPaint
                            .measureText(
                                testLine
                            )

                    // A word that fits is added to the current line. A word that does not flushes
                    // the current line, and if that word is itself wider than 510 it is still
                    // placed alone on the next line.
                    if (textWidth <=
                        510f
                    ) {

                        currentLine =
                            testLine

                    } else {

                        if (
                            currentLine
                                .isNotEmpty()
                        ) {

                            canvas.drawText(
                                currentLine,
                                42f,
                                y,
                                contentPaint
                            )

                            y += 16f
                        }

                        currentLine =
                            word
                    }
                }

                // Draws the remainder left after the last word of this source line.
                if (
                    currentLine
                        .isNotEmpty()
                ) {

                    canvas.drawText(
                        currentLine,
                        42f,
                        y,
                        contentPaint
                    )

                    y += 16f
                }

                // Checked only after a whole source line is drawn, so a wrapped line can end a
                // little below 750. Any remaining lines are dropped, keeping the single page clear
                // of the footer at 790 and below.
                if (y > 750f) {
                    break
                }
            }

            val dividerPaint =
                Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {

                    color =
                        Color.LTGRAY

                    strokeWidth =
                        1f
                }

            // The footer uses fixed positions and is always drawn, whether or not the breakdown
            // was cut off.
            canvas.drawLine(
                40f,
                790f,
                555f,
                790f,
                dividerPaint
            )

            canvas.drawText(
                "Visit our website for more information:",
                150f,
                810f,
                websitePaint
            )

            canvas.drawText(
                "sample-company.example",
                225f,
                825f,
                websitePaint
            )

            pdfDocument.finishPage(
                page
            )

            // The millisecond timestamp makes each export's name differ, so repeated downloads do
            // not reuse one name.
            val fileName =
                "Sample_Company_Total_Duty_${System.currentTimeMillis()}.pdf"

            val resolver =
                contentResolver

            val contentValues =
                ContentValues().apply {

                    put(
                        MediaStore
                            .MediaColumns
                            .DISPLAY_NAME,

                        fileName
                    )

                    put(
                        MediaStore
                            .MediaColumns
                            .MIME_TYPE,

                        "application/pdf"
                    )

                    // RELATIVE_PATH and IS_PENDING exist only from Q. IS_PENDING set to 1 keeps
                    // the entry hidden from other apps until the bytes are written.
                    if (
                        Build.VERSION
                            .SDK_INT >=
                        Build.VERSION_CODES.Q
                    ) {

                        put(
                            MediaStore
                                .MediaColumns
                                .RELATIVE_PATH,

                            Environment
                                .DIRECTORY_DOWNLOADS
                        )

                        put(
                            MediaStore
                                .MediaColumns
                                .IS_PENDING,

                            1
                        )
                    }
                }

            // From Q this inserts a MediaStore entry using contentValues. Before Q it returns a
            // file Uri in the public Downloads folder, and contentValues is not used.
            val uri =
                downloadsUri(
                    fileName,
                    contentValues
                )

            // The document is closed here because this early return bypasses the close at the end
            // of the try block.
            if (uri == null) {

                pdfDocument.close()

                Toast.makeText(
                    this,
                    "Unable to save PDF.",
                    Toast.LENGTH_LONG
                ).show()

                return
            }

            // use closes the stream even if writeTo throws, and the exception then reaches the
            // catch below.
            resolver
                .openOutputStream(
                    uri
                )
                ?.use { stream ->

                    pdfDocument
                        .writeTo(
                            stream
                        )
                }

            // Clearing IS_PENDING after the write makes the finished file visible. It runs only
            // from Q, matching the flag set above.
            if (
                Build.VERSION
                    .SDK_INT >=
                Build.VERSION_CODES.Q
            ) {

                val completed =
                    ContentValues()

                completed.put(
                    MediaStore
                        .MediaColumns
                        .IS_PENDING,

                    0
                )

                resolver.update(
                    uri,
                    completed,
                    null,
                    null
                )
            }

            // Closing releases the document's resources once its bytes have been written.
            pdfDocument.close()

            Toast.makeText(
                this,
                "PDF downloaded successfully.",
                Toast.LENGTH_LONG
            ).show()

        } catch (e: Exception) {

            // Any failure while drawing, inserting or writing ends here and is reported to the
            // user with the exception message.
            e.printStackTrace()

            pdfDocument.close()

            Toast.makeText(
                this,
                "Error creating PDF: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

/**
 * Before Q the PDFs are written straight into the public Downloads folder, which needs the storage
 * permission. When it is missing this asks for it and returns false; once it is granted, the next
 * tap on download saves the PDF.
 */
internal fun Activity.mayWriteDownloads(): Boolean {

    // From Q the check is skipped and the function always returns true, because saving then goes
    // through MediaStore.
    if (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // The result of the request is not read here; returning false stops the current download
        // attempt.
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        return false
    }

    return true
}

/**
 * Where a PDF named fileName is saved in Downloads. MediaStore.Downloads exists only from Q, so
 * earlier versions name the file itself. Null when MediaStore cannot create the entry.
 */
internal fun Activity.downloadsUri(fileName: String, contentValues: ContentValues): Uri? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        /**
         * The entry's folder and pending flag come from the RELATIVE_PATH and IS_PENDING values
         * that the caller put into contentValues.
         */
        contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
    else Uri.fromFile(
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
    )
