package com.example.mickeyexcellencycalculator

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {

    private val activity = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()

    private fun calculate(levy: String, vat: String, exRate: String = "1500") {
        mapOf(
            R.id.cifInput to "1000", R.id.fobInput to "900", R.id.exRateInput to exRate,
            R.id.importDutyInput to "10", R.id.levyInput to levy, R.id.vatInput to vat
        ).forEach { (id, value) -> activity.findViewById<EditText>(id)!!.setText(value) }
        activity.findViewById<Button>(R.id.calculateButton)!!.performClick()
    }

    private val result get() = activity.findViewById<TextView>(R.id.resultText)!!.text.toString()
    private val downloadEnabled get() = activity.findViewById<Button>(R.id.downloadButton)!!.isEnabled

    @Test
    fun totalFollowsWhichOfLevyAndVatAreGiven() {
        calculate(levy = "", vat = "7.5")
        assertTrue(result, result.contains("The total duty to be paid is:\n\n₦351,150\n"))
        assertTrue(downloadEnabled)

        calculate(levy = "", vat = "")
        assertTrue(result, result.contains("The total duty to be paid is:\n\n₦222,000\n"))

        calculate(levy = "1", vat = "7.5")
        assertTrue(result, result.contains("The total duty to be paid is:\n\n₦367,275\n"))
        assertTrue(result, result.contains("🟢 Levy\nCIF (₦) × 1.0%\n= 15,000"))
    }

    @Test
    fun blankRequiredFieldIsRefusedAndDisablesDownload() {
        calculate(levy = "", vat = "7.5")
        calculate(levy = "", vat = "7.5", exRate = " ")

        assertEquals("The CIF, Exchange Rate, and Import Duty (ID) must be entered.", result)
        assertFalse(downloadEnabled)
    }

    @Test
    fun downloadSavesTheResultAsPdfInDownloads() {
        assertFalse(downloadEnabled)
        calculate(levy = "", vat = "7.5")

        val pdf = savePdf(activity)

        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Sample_Company_Total_Duty_\\d+\\.pdf")))
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("PDF downloaded successfully.", ShadowToast.getTextOfLatestToast())
        assertTrue(pdf, pdf.startsWith("TOTAL DUTY CALCULATOR\nThe total duty to be paid is:\n₦351,150\n"))
        assertTrue(pdf, pdf.endsWith("Visit our website for more information:\nsample-company.example\n\u000c"))
    }

    @Test
    fun grnGntButtonOpensTheGrnGntCalculator() {
        activity.findViewById<Button>(R.id.grnGntButton)!!.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(GrnGntCalculatorActivity::class.java.name, started.component?.className)
    }
}

/** Presses downloadButton and returns what was written to the first Downloads entry. */
fun savePdf(activity: Activity): String {
    val written = ByteArrayOutputStream()
    shadowOf(activity.contentResolver)
        .registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written)
    activity.findViewById<Button>(R.id.downloadButton)!!.performClick()
    return written.toString("UTF-8")
}
