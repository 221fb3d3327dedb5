/*
 * Robolectric tests that drive CalculatorActivity only through its views: calculate fills the six
 * inputs and clicks calculateButton, and the getters read back the result text and the download
 * button state. The two top-level helpers press downloadButton and return the saved PDF text. One
 * gets it through a MediaStore Downloads insert, and the other, with SDK_INT set to Android 9,
 * from the public Downloads folder. The GRN/GNT tests reuse both helpers.
 */
package com.example.mickeyexcellencycalculator

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Environment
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
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()

    /**
     * With an exchange rate of 1500, the fixed CIF of 1000 is 1,500,000 naira, which is the base
     * of the expected totals.
     */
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
        // The expected totals fit together: 351,150 minus 222,000 is 129,150, which is 7.5% of
        // 1,722,000, the 1,500,000 CIF plus 222,000. A 1% levy adds 15,000 and 1,125 of VAT on it,
        // giving 367,275.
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
        // The first, valid run enables download, so the assertions show that a refused run turns
        // it off again. A lone space in the exchange rate counts as blank.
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

        // single() requires exactly one insert; the asserted values are the numbered display name,
        // the PDF MIME type and the Download path.
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Sample_Company_Total_Duty_\\d+\\.pdf")))
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("PDF downloaded successfully.", ShadowToast.getTextOfLatestToast())
        assertTrue(pdf, pdf.startsWith("TOTAL DUTY CALCULATOR\nThe total duty to be paid is:\n₦351,150\n"))
        assertTrue(pdf, pdf.endsWith("Visit our website for more information:\nsample-company.example\n\u000c"))
    }

    @Test
    fun beforeAndroid10DownloadAsksForStorageThenWritesIntoDownloads() {
        calculate(levy = "", vat = "7.5")

        val pdf = savePdfBeforeQ(activity)

        assertTrue(pdf, pdf.startsWith("TOTAL DUTY CALCULATOR\nThe total duty to be paid is:\n₦351,150\n"))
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
    // Only output to the Downloads URI ending in 1 is captured into written.
    val written = ByteArrayOutputStream()
    shadowOf(activity.contentResolver)
        .registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written)
    activity.findViewById<Button>(R.id.downloadButton)!!.performClick()
    return written.toString("UTF-8")
}

/**
 * Presses downloadButton as Android 9 runs it, first without and then with the storage permission,
 * and returns the one file written to the public Downloads folder.
 */
fun savePdfBeforeQ(activity: Activity): String {
    val sdk = Build.VERSION.SDK_INT
    // P selects the pre-Android-10 path, and finally restores the real value so a failed assertion
    // cannot leave later tests on that path.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
    try {
        activity.findViewById<Button>(R.id.downloadButton)!!.performClick()
        // The first click, without the permission, must request exactly WRITE_EXTERNAL_STORAGE;
        // only the click after granting it writes the file.
        val asked = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<Button>(R.id.downloadButton)!!.performClick()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertEquals("PDF downloaded successfully.", ShadowToast.getTextOfLatestToast())
    // single() requires exactly one file in the Downloads folder.
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single().readText()
}
