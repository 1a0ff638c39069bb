/*
 * Drives the main screen after the sample configuration is unlocked, with test peers as UDP
 * sockets that read and write the app's messages. A direct call is expected to send "JOIN 1" and
 * then "SIGNAL 1 1", and hanging up to send "SIGNAL 1 0" and then "LEAVE 1". A group call sends
 * "JOIN 1" followed by the group number and answers another member's JOIN with "ACK 1". Peers'
 * ACK, LEAVE and SIGNAL messages must show on screen as status text, sounds, a toast and a
 * notification, while the buttons switch between their idle labels and CLOSE.
 */
package se.galvolio.confessions

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    /**
     * Puts the number in the peer field and presses the direct button by default or the given one,
     * such as R.id.group. click idles the main looper once, and asynchronous results may still be
     * pending.
     */
    private fun dial(main: MainActivity, peer: String, button: Int = R.id.dial) {
        main.findViewById<EditText>(R.id.peer).setText(peer)
        click(main, button)
    }

    @Test
    fun startsTheServiceAndShowsTheIdentity() {
        val main = unlocked()
        val service = main.confessionService!!
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // A nonzero ctx shows that the service has set up its context after unlocking.
        assertNotEquals(0uL, service.ctx)
        // The sample makes this app peer 1, so its identity reads "1".
        assertEquals("1", text(main, R.id.identity))
        assertEquals("Ready to communicate", text(main, R.id.notifyMessage))
        val root = main.findViewById<View>(R.id.main)
        // Insets of 1, 2, 3 and 4 for the system bars must come back as the root's left, top,
        // right and bottom padding.
        val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
        ViewCompat.dispatchApplyWindowInsets(root, bars)
        assertEquals(listOf(1, 2, 3, 4), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun directCallSignalsThePeerAndCloseCleansUp() {
        val main = unlocked()
        val peer = Peer(2)
        dial(main, "2")
        peer.expect("JOIN 1")
        peer.expect("SIGNAL 1 1")
        // Until the peer answers, the status reads Pending and the direct button turns into CLOSE,
        // while group, logout and the peer field are disabled so only hanging up remains.
        assertEquals("Pending...", text(main, R.id.notifyMessage))
        assertEquals("CLOSE", text(main, R.id.dial))
        assertFalse(enabled(main, R.id.group, R.id.logout, R.id.peer))
        // Peer 2's ACK is what changes the status to "peer 2 joined".
        peer.send("ACK 2")
        idleUntil("the join") { text(main, R.id.notifyMessage) == "peer 2 joined" }
        click(main, R.id.dial)
        peer.expect("SIGNAL 1 0")
        peer.expect("LEAVE 1")
        assertEquals("DIRECT", text(main, R.id.dial))
        assertTrue(enabled(main, R.id.dial, R.id.group, R.id.logout, R.id.peer))
    }

    @Test
    fun destroyingTheScreenDuringACallStopsIt() {
        val main = unlocked()
        val peer = Peer(2)
        dial(main, "2")
        peer.expect("SIGNAL 1 1")
        // close() destroys the screen and waits until port 4501 can be bound again; by then the
        // call must have sent "SIGNAL 1 0" and released the wake lock.
        close()
        peer.expect("SIGNAL 1 0")
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun groupCallJoinsTheLiturgyAndCloseLeavesIt() {
        val main = unlocked()
        val peer = Peer(2)
        dial(main, "7", R.id.group)
        peer.expect("JOIN 1 7")
        assertEquals("CLOSE", text(main, R.id.group))
        assertFalse(enabled(main, R.id.dial))
        // A JOIN from another member of group 7 must be answered with "ACK 1", and only the group
        // button becomes CLOSE.
        peer.send("JOIN 2 7")
        peer.expect("ACK 1")
        click(main, R.id.group)
        peer.expect("LEAVE 1")
        assertEquals("GROUP", text(main, R.id.group))
    }

    @Test
    fun incomingSignalNotifiesAndFillsThePeerFieldWhenIdle() {
        val main = unlocked()
        // Peer 3 sends from port 4503. While idle, a SIGNAL with state 1 raises a toast and
        // notification 100 naming ghost 3, and it copies 3 into the peer field.
        Peer(3).send("SIGNAL 3 1")
        idleUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ghost 3 is trying to reach you", ShadowToast.getTextOfLatestToast())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(100)
        assertEquals("Ghost 3 is trying to reach you", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("3", text(main, R.id.peer))
    }

    @Test
    fun incomingSignalDuringACallLeavesThePeerField() {
        val main = unlocked()
        dial(main, "2")
        Peer(3).send("SIGNAL 3 1")
        idleUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        // During a call the toast still appears, but the field keeps the dialed peer.
        assertEquals("2", text(main, R.id.peer))
    }

    @Test
    fun peerEventsPlayTheirSoundsAndShowTheirMessages() {
        val played = mutableListOf<ShadowMediaPlayer>()
        // Every sound gets 100 ms of media info so players can start. The create listener records
        // each player, so the last one recorded is the sound for the latest event.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> played += player }
        val main = unlocked()
        fun heard(sound: Int, message: String) {
            idleUntil(message) { text(main, R.id.notifyMessage) == message }
            assertEquals(sound, played.last().sourceResId)
            assertEquals(ShadowMediaPlayer.State.STARTED, played.last().state)
        }
        val (two, three) = Peer(2) to Peer(3)
        dial(main, "7", R.id.group)
        two.send("ACK 2")
        heard(R.raw.peer_new, "peer 2 joined")
        three.send("ACK 3")
        // Peer 3 joins and then leaves at once; only the final "peer 3 left" and its sound are
        // awaited.
        three.send("LEAVE 3")
        heard(R.raw.peer_leave, "peer 3 left")
        click(main, R.id.group)
        two.expect("LEAVE 1")
        // Peer 3 never answers this direct call, so the call ends with the timeout sound and
        // message.
        dial(main, "3")
        heard(R.raw.peer_timeout, "peer 3 timed out")
    }

    @Test
    fun refusedTunnelAndEmptyPeerFieldLeaveTheScreenReady() {
        val main = unlocked()
        // An empty peer field starts nothing and leaves the status untouched.
        dial(main, "")
        assertEquals("Ready to communicate", text(main, R.id.notifyMessage))
        // Dialing this app's own number 1 is refused, and the screen returns to its idle state
        // with every control enabled.
        dial(main, "1")
        assertEquals("Failed to create tunnel.", text(main, R.id.notifyMessage))
        assertFalse(main.confessionService!!.callInProgress)
        assertEquals("DIRECT", text(main, R.id.dial))
        assertTrue(enabled(main, R.id.dial, R.id.group, R.id.logout, R.id.peer))
    }

    @Test
    fun logoutClosesTheScreenAndStopsTheService() {
        val main = unlocked()
        val service = main.confessionService!!
        // Logout finishes the screen; close() then runs the destroy steps, after which the service
        // has stopped running and left the foreground.
        click(main, R.id.logout)
        assertTrue(main.isFinishing)
        close()
        assertFalse(service.running)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
