package se.galvolio.confessions

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * What the tests share: the host's part (Start), the sample configuration, peers as UDP sockets
 * on the sample's address (peer n at port 4500 + n, this app being peer 1), and waiting on the
 * main looper while the app's coroutines and worker report back.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    val config = File(app.filesDir, "libkyrka.cfg")
    val sample = File("stubs/sample.cfg")
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val peers = mutableListOf<DatagramSocket>()
    var mainController: ActivityController<MainActivity>? = null

    fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun click(activity: Activity, id: Int) = click(activity.findViewById<Button>(id))

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun enabled(activity: Activity, vararg ids: Int) = ids.all { activity.findViewById<View>(it).isEnabled }

    /** UnlockActivity as the launcher opens it, with the sample configuration in place. */
    fun configured(): UnlockActivity {
        sample.copyTo(config, true)
        return Start.launch() as UnlockActivity
    }

    /** Unlocks the sample configuration and opens the main screen that unlocking starts. */
    fun unlocked(): MainActivity {
        val unlock = configured()
        unlock.passphrase.setText("sample")
        click(unlock, R.id.unlockSettings)
        var intent: Intent? = null
        idleUntil("MainActivity") { shadowOf(unlock).nextStartedActivity?.also { intent = it } != null }
        mainController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val main = mainController!!.get()
        idleUntil("the service") { main.confessionService?.running == true }
        return main
    }

    /** Closes the main screen as Android does after finish(), and waits until its worker is gone. */
    fun close() {
        mainController?.pause()?.stop()?.destroy()
        mainController = null
        idleUntil("the worker's cleanup") { runCatching { DatagramSocket(4501, loopback).close() }.isSuccess }
    }

    @After
    fun end() {
        if (mainController != null) close()
        peers.forEach { it.close() }
    }

    inner class Peer(number: Int) {
        private val socket = DatagramSocket(4500 + number, loopback).also { it.soTimeout = 5000; peers += it }

        /** Receives until `message` comes; a timeout fails the test. */
        fun expect(message: String) {
            val packet = DatagramPacket(ByteArray(128), 128)
            do socket.receive(packet) while (String(packet.data, 0, packet.length) != message)
        }

        fun send(message: String) = socket.send(DatagramPacket(message.toByteArray(), message.length, loopback, 4501))
    }
}
