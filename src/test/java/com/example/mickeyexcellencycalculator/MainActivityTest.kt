/*
 * Checks that clicking calculateButton on MainActivity starts CalculatorActivity. It reads the
 * shadow's record of the next started activity instead of launching it.
 */
package com.example.mickeyexcellencycalculator

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun calculateButtonOpensTheDutyCalculator() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.findViewById<Button>(R.id.calculateButton)!!.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CalculatorActivity::class.java.name, started.component?.className)
    }
}
