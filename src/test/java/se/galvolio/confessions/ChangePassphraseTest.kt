/*
 * Exercises the screen that changes the configuration's passphrase, starting each test from a
 * fresh copy of the sample configuration. A helper opens ChangePassphrase from the unlock screen,
 * fills the current passphrase and the new one twice, and presses the import button. Success is
 * judged by the toast, by the file on disk (only its first line may differ from the sample) and by
 * which passphrase the library then accepts. Refused input and a wrong current passphrase must
 * leave the file exactly as the sample.
 */
package se.galvolio.confessions

import android.content.Intent
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ChangePassphraseTest : AppTest() {
    /**
     * configured() recopies the sample over the configuration and launches the unlock screen,
     * which also binds the service, so every call starts from an untouched file. The screen is
     * returned right after the click, while work started by it may still be running.
     */
    private fun change(current: String, new1: String, new2: String): ChangePassphrase {
        val unlock = configured()
        val screen = Robolectric.buildActivity(ChangePassphrase::class.java, Intent(unlock, ChangePassphrase::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.original_passphrase).setText(current)
        screen.findViewById<EditText>(R.id.user_passphrase_1).setText(new1)
        screen.findViewById<EditText>(R.id.user_passphrase_2).setText(new2)
        click(screen, R.id.import_config)
        return screen
    }

    @Test
    fun rewrapsTheFileAndCloses() {
        val screen = change("sample", "fresh", "fresh")
        // The change completes asynchronously, so the test waits for the screen to finish itself,
        // as it does on success.
        idleUntil("the rewrap") { screen.isFinishing }
        assertEquals("Settings successfully imported", ShadowToast.getTextOfLatestToast())
        // The test expects the first line to change under the new passphrase and every later line
        // to stay identical to the sample.
        assertNotEquals(sample.readLines()[0], config.readLines()[0])
        assertEquals(sample.readLines().drop(1), config.readLines().drop(1))
        // These assertions take 0 as an accepted passphrase and -1 as a refused one.
        assertEquals(0, runBlocking { Library.instance.unlockSettings("fresh") })
        assertEquals(-1, runBlocking { Library.instance.unlockSettings("sample") })
    }

    @Test
    fun refusesAnEmptyFieldAndMismatchingPassphrases() {
        // Both refusals are checked right after the click, without idling, so validation must
        // happen synchronously on the main thread.
        assertEquals(false, change("sample", "fresh", "").isFinishing)
        assertEquals("Please provide all information", ShadowToast.getTextOfLatestToast())
        assertEquals(false, change("sample", "fresh", "frash").isFinishing)
        assertEquals("The new passphrases do not match", ShadowToast.getTextOfLatestToast())
        assertEquals(sample.readText(), config.readText())
    }

    @Test
    fun aWrongCurrentPassphraseKeepsTheFileAndTheButton() {
        val screen = change("wrong", "fresh", "fresh")
        // A failed unlock or save is reported only by a toast once the asynchronous attempt ends,
        // so any toast ends the wait.
        idleUntil("the failure") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("failed to unlock or save configuration", ShadowToast.getTextOfLatestToast())
        assertTrue(enabled(screen, R.id.import_config))
        assertFalse(screen.isFinishing)
        assertEquals(sample.readText(), config.readText())
    }
}
