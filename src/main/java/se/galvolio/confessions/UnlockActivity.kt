/*
 * Gates the settings behind a passphrase and manages one config file in the app's private files
 * directory. On every start the library is initialized with that directory, and the screen
 * switches to an import state or an unlock state depending on whether the config file exists.
 * Importing copies a picked document onto the config path, then opens ChangePassphrase. Deleting
 * removes the file after the user confirms. Unlocking passes the typed passphrase to the library
 * and opens MainActivity when the library returns 0. Button enablement is set only by the three
 * mark methods.
 */
package se.galvolio.confessions

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream

class UnlockActivity : AppCompatActivity() {

    /**
     * Only the file's existence counts here, so an empty or damaged file still leads to the unlock
     * state.
     */
    private fun isConfigured(): Boolean {
        return getConfigPath().exists()
    }

    lateinit var status: TextView
    private lateinit var importButton: Button
    private lateinit var delete: Button
    private lateinit var unlock: Button
    lateinit var passphrase: EditText
    lateinit var library: LibraryInterface

    private fun getConfigPath(): File {
        // Import overwrites this same fixed path and delete removes it, so at most one
        // configuration exists at a time.
        return File(rootPath() + "/libkyrka.cfg")
    }

    private fun rootPath(): String {
        return this.filesDir.path
    }

    private fun markReadyForConfiguration() {
        status.text = "Please import a configuration"
        importButton.isEnabled = true
        delete.isEnabled = false
        unlock.isEnabled = false
    }

    fun markReadyForUnlock() {
        status.text = "Enter passphrase to unlock settings"
        importButton.isEnabled = false
        delete.isEnabled = true
        unlock.isEnabled = true
    }

    /**
     * Disables all three buttons, so a second tap cannot start another unlock or change the file
     * while an unlock is running.
     */
    private fun markDeriving() {
        status.text = "Deriving keys and unlocking settings"
        unlock.isEnabled = false
        importButton.isEnabled = false
        delete.isEnabled = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 111 is the request code used when picking a config file
        if (requestCode == 111 && resultCode == RESULT_OK) {
            // When the result carries no URI, nothing happens and the screen stays in the import
            // state.
            data?.data?.also { uri ->
                try {
                    val inputStream = contentResolver.openInputStream(uri) ?: throw Exception("failed to obtain inputStream for $uri")
                    val cfg = getConfigPath()
                    // FileOutputStream truncates any existing config, and both streams are closed
                    // by use even when the copy throws.
                    inputStream.use { input ->
                        FileOutputStream(cfg).use { output ->
                            input.copyTo(output)
                        }
                    }
                    // Immediately prompt for a passphrase post import
                    val intent = Intent(this, ChangePassphrase::class.java)
                    this.startActivity(intent)
                    // Sets the same state onStart would pick now that the file exists.
                    markReadyForUnlock()
                    return
                } catch (e: Exception) {
                    // Any failure, including a null stream, leaves the buttons in the import state
                    // and shows the exception text.
                    this.status.text = "Failed to copy file: $e"
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so returning from ChangePassphrase or MainActivity
        // re-initializes the library and recomputes the state from the file.
        library.libraryInit(rootPath())
        if (isConfigured()) {
            markReadyForUnlock()
        } else {
            markReadyForConfiguration()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned here because onStart, which runs after onCreate, calls the library.
        this.library = Library.instance
        enableEdgeToEdge()
        setContentView(R.layout.activity_unlock)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        status = findViewById(R.id.status)
        delete = findViewById(R.id.deleteConfig)
        importButton = findViewById(R.id.importConfig)
        unlock = findViewById(R.id.unlockSettings)
        passphrase = findViewById(R.id.passphrase)
        importButton.setOnClickListener {
            val intent = Intent().apply {
                type = "*/*"
                action = Intent.ACTION_GET_CONTENT
            }
            // The request code 111 must match the check in onActivityResult, or the picked file is
            // ignored.
            startActivityForResult(Intent.createChooser(intent, "Select a config"), 111)
        }
        delete.setOnClickListener {
            try {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setMessage("Are you sure you want to delete your configuration?")
                    .setTitle("Confirm deletion")
                    .setPositiveButton("Yes") { dialog, id ->
                        val config = getConfigPath()
                        // The Boolean result of delete is ignored, so the screen switches to the
                        // import state even if the file remains.
                        config.delete()
                        markReadyForConfiguration()
                    }
                    .setNegativeButton("No") { dialog, id ->
                        // dismiss
                    }
                val alert = dialogBuilder.create()
                alert.show()
            } catch (e: Exception) {
                this.status.text = "Failed to remove config: $e"
            }
        }
        unlock.setOnClickListener {
            markDeriving()
            // The coroutine runs on the main dispatcher, so both the library call and the view
            // updates inside it happen on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                val errcode = this@UnlockActivity.library.unlockSettings(
                    this@UnlockActivity.passphrase.text.toString()
                )
                // Only 0 counts as success. Any other code re-enables unlock and then replaces the
                // status message that markReadyForUnlock set.
                if (errcode == 0) {
                    // Clears the field before leaving, so the passphrase is not still shown when
                    // this screen comes back.
                    this@UnlockActivity.passphrase.setText("")
                    val intent = Intent(
                        this@UnlockActivity,
                        MainActivity::class.java
                    )
                    this@UnlockActivity.startActivity(intent)
                } else {
                    markReadyForUnlock()
                    this@UnlockActivity.status.text = "Failed to unlock settings"
                }
            }

        }
    }

}
