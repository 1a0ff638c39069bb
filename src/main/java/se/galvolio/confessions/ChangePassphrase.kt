/*
 * Lets the user change the passphrase that protects the stored settings by entering the current
 * one and the new one twice. onCreate binds the views and leaves the screen in the ready state. A
 * button tap checks the fields and then starts a coroutine on the main thread. That coroutine
 * disables the button and awaits rewrapSettings, which runs the native rewrap on a background
 * dispatcher. On failure it re-enables the button; on success it closes the screen.
 */
package se.galvolio.confessions

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChangePassphrase : AppCompatActivity() {
    /**
     * These views are assigned in onCreate, and every helper below dereferences them with !!, so
     * the helpers must only run after onCreate has bound them.
     */
    var `import`: Button? = null
    var status: TextView? = null
    var new1: EditText? = null
    var new2: EditText? = null
    var current: EditText? = null

    private fun getConfigPath() : File {
        return File(filesDir.path + "/libkyrka.cfg")
    }

    fun displayError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Disabling the button stops a second tap from starting another rewrap while one is still in
     * progress; markReady turns it back on.
     */
    fun markDeriving() {
        status!!.text = "Deriving keys and rewrapping"
        `import`!!.isEnabled = false
    }

    fun markReady() {
        status!!.text = "Import your configuration"
        status!!.setTextColor(Color.YELLOW)
        `import`!!.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_change_passphrase)
        // enableEdgeToEdge lets content draw under the status and navigation bars, so the root
        // view is padded by their insets to keep the controls visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        `import` = findViewById(R.id.import_config)
        status = findViewById(R.id.import_status)
        new1 = findViewById(R.id.user_passphrase_1)
        new2 = findViewById(R.id.user_passphrase_2)
        current = findViewById(R.id.original_passphrase)

        markReady()

        // All three fields must be non-empty, and the two new entries must match exactly; for
        // example "abc" and "abd" show the mismatch toast and nothing is rewrapped.
        `import`!!.setOnClickListener {
            // make sure we got all information we need
            if (current!!.text.isNotEmpty() && new1!!.text.isNotEmpty() && new2!!.text.isNotEmpty()) {
                // make sure we confirmed the first
                if (new1!!.text.toString() != new2!!.text.toString()) {
                    displayError("The new passphrases do not match")
                    return@setOnClickListener
                }
            } else {
                displayError("Please provide all information")
                return@setOnClickListener
            }

            // The coroutine runs on Main so markDeriving, the toasts and markReady touch views on
            // the UI thread, while rewrapSettings suspends and does the native work on
            // Dispatchers.Default.
            GlobalScope.launch(Dispatchers.Main) {
                markDeriving()

                // derive keys
                val ret = Library.instance.rewrapSettings(current!!.text.toString(), new1!!.text.toString())
                // Only -1 is treated as failure; any other return value is reported as success.
                if (ret == -1) {
                    displayError("failed to unlock or save configuration")
                    markReady()
                } else {
                    displayError("Settings successfully imported")
                    finish()
                }

            }
        }

    }
}
