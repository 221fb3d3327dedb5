/*
 * Shows the main screen and opens CalculatorActivity each time its calculate button is tapped.
 */
package com.example.mickeyexcellencycalculator

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val calculateButton = findViewById<Button>(R.id.calculateButton)

        calculateButton.setOnClickListener {
            // An explicit intent naming the target class. Here this refers to the activity, since
            // the click lambda has no receiver of its own.
            val intent = Intent(
                this,
                CalculatorActivity::class.java
            )
            startActivity(intent)
        }
    }
}
