/*
 * Checks the launcher screen's status text and buttons with and without a configuration file, and
 * its three actions. Import opens a chooser for result, copies the picked file over the
 * configuration and then opens ChangePassphrase. Delete asks first and removes the file only on
 * the positive answer. Unlock keeps a wrong passphrase in the field and stays put, while the right
 * one clears the field and starts MainActivity.
 */
package se.galvolio.confessions

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class UnlockActivityTest : AppTest() {
    @Test
    fun opensForImportWithoutConfiguration() {
        // A fresh app directory holds no configuration, so only importing is enabled.
        val unlock = Start.launch()
        assertEquals("Please import a configuration", text(unlock, R.id.status))
        assertTrue(enabled(unlock, R.id.importConfig))
        assertFalse(enabled(unlock, R.id.deleteConfig))
        assertFalse(enabled(unlock, R.id.unlockSettings))
    }

    @Test
    fun opensForUnlockWithConfiguration() {
        assertEquals("Enter passphrase to unlock settings", text(configured(), R.id.status))
    }

    @Test
    fun importCopiesThePickedFileAndAsksForAPassphrase() {
        val unlock = Start.launch()
        click(unlock, R.id.importConfig)
        // The import button starts a chooser with request code 111, wrapping an ACTION_GET_CONTENT
        // intent as EXTRA_INTENT.
        val chooser = shadowOf(unlock).nextStartedActivityForResult
        assertEquals(111, chooser.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // Returning the sample's file Uri as the chooser's result makes the screen copy that file
        // into the configuration, open ChangePassphrase and switch to the unlock prompt.
        shadowOf(unlock).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sample.absoluteFile)))
        assertEquals(sample.readText(), config.readText())
        assertEquals(ChangePassphrase::class.java.name, shadowOf(unlock).nextStartedActivity.component!!.className)
        assertEquals("Enter passphrase to unlock settings", text(unlock, R.id.status))
    }

    @Test
    fun deleteKeepsTheFileOnNoAndDeletesItOnYes() {
        val unlock = configured()
        click(unlock, R.id.deleteConfig)
        // The negative answer keeps the file; a second delete answered positively removes it and
        // resets the status to the import prompt.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE))
        assertTrue(config.exists())
        click(unlock, R.id.deleteConfig)
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(config.exists())
        assertEquals("Please import a configuration", text(unlock, R.id.status))
    }

    @Test
    fun unlockRefusesAWrongPassphraseAndOpensTheMainScreenOnTheRightOne() {
        val unlock = configured()
        unlock.passphrase.setText("wrong")
        click(unlock, R.id.unlockSettings)
        // Unlocking runs asynchronously, so the test waits for the failure status. The wrong text
        // must stay in the field, the button must be enabled again and no activity may start.
        idleUntil("the failure") { text(unlock, R.id.status) == "Failed to unlock settings" }
        assertEquals("wrong", unlock.passphrase.text.toString())
        assertTrue(enabled(unlock, R.id.unlockSettings))
        assertEquals(null, shadowOf(unlock).nextStartedActivity)

        unlock.passphrase.setText("sample")
        click(unlock, R.id.unlockSettings)
        // peekNextStartedActivity waits without consuming the intent, so nextStartedActivity can
        // still read it afterwards.
        idleUntil("MainActivity") { shadowOf(unlock).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(unlock).nextStartedActivity.component!!.className)
        assertEquals("", unlock.passphrase.text.toString())
    }
}
