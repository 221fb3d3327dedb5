/*
 * Robolectric tests for GrnGntCalculatorActivity that fill its six inputs, optionally pick the GRN
 * or GNT radio button, click calculate, and check the result text, the download button and the
 * saved PDF. The PDF checks reuse savePdf and savePdfBeforeQ from CalculatorActivityTest and read
 * pages by splitting on form feeds.
 */
package com.example.mickeyexcellencycalculator

import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrnGntCalculatorActivityTest {

    private val activity = Robolectric.buildActivity(GrnGntCalculatorActivity::class.java).setup().get()

    /**
     * A null option clicks no radio button, which produces the missing-choice case. The inputs put
     * the CIF at 1,500,000 naira with an import duty of 20.
     */
    private fun calculate(option: Int?, levy: String = "5") {
        mapOf(
            R.id.cifInput to "1000", R.id.fobInput to "900", R.id.exRateInput to "1500",
            R.id.importDutyInput to "20", R.id.levyInput to levy, R.id.vatInput to "7.5"
        ).forEach { (id, value) -> activity.findViewById<EditText>(id)!!.setText(value) }
        option?.let { activity.findViewById<RadioButton>(it)!!.performClick() }
        activity.findViewById<Button>(R.id.calculateButton)!!.performClick()
    }

    private val result get() = activity.findViewById<TextView>(R.id.resultText)!!.text.toString()
    private val downloadEnabled get() = activity.findViewById<Button>(R.id.downloadButton)!!.isEnabled

    @Test
    fun grnAndGntTotals() {
        calculate(R.id.grnRadio)
        assertTrue(result, result.contains("The total duty to be paid is:\n\n₦668,812.5\n\nGRN CALCULATION"))
        assertTrue(downloadEnabled)

        // GNT: 300,000 + 21,000 + 7,500 + 54,000 + 75,000 + 30,000, and VAT of 7.5% on 1,987,500.
        calculate(R.id.gntRadio)
        assertTrue(result, result.contains("The total duty to be paid is:\n\n₦636,562.5\n\nGNT CALCULATION"))
    }

    @Test
    fun longResultIsSavedOnTwoPagesWithHeaderAndFooterOnEach() {
        calculate(R.id.grnRadio)

        // Each page ends with a form feed, so splitting a two-page PDF yields two pages and a
        // trailing empty string, which drop(2) checks.
        val pages = savePdf(activity).split('\u000c')

        assertEquals(listOf(""), pages.drop(2))

        pages.take(2).forEachIndexed { index, page ->
            assertTrue(page, page.startsWith("TOTAL DUTY CALCULATION\n"))
            assertTrue(page, page.endsWith("Visit our website for more information:\nduty-calculator.example\nPage ${index + 1}\n"))
        }
        assertTrue(pages[1], pages[1].contains("\n₦668,812.5\n"))
    }

    @Test
    fun beforeAndroid10DownloadWritesIntoDownloads() {
        calculate(R.id.gntRadio)

        assertTrue(savePdfBeforeQ(activity).contains("\n₦636,562.5\n"))
    }

    @Test
    fun missingOptionOrInputIsRefusedAndDisablesDownload() {
        calculate(option = null)
        assertEquals("Please select either GRN or GNT.", result)
        assertFalse(downloadEnabled)

        // The valid GRN run first enables download, so the second assertion shows that a blank
        // levy turns it off again.
        calculate(R.id.grnRadio)
        calculate(R.id.grnRadio, levy = "")
        assertEquals("CIF, Exchange Rate, Import Duty, Levy and VAT must be entered.", result)
        assertFalse(downloadEnabled)
    }
}
