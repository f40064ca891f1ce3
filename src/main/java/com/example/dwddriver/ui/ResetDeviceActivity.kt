/*
 * Shows a reset-device screen whose button only displays a long toast, telling the user to contact
 * an admin or verify their identity.
 */
package com.example.dwddriver.ui

import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import com.example.dwddriver.R

class ResetDeviceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_device)

        val btnReset = findViewById<Button>(R.id.btnReset)

        btnReset.setOnClickListener {
            Toast.makeText(this, "Contact admin or verify identity", Toast.LENGTH_LONG).show()
        }
    }
}
