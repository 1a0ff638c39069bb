/*
 * Bridges Kotlin code to the native "confessions" library, which is loaded when the class is first
 * used. Thin wrappers forward to external functions, and the settings unlock and rewrap calls are
 * moved onto Dispatchers.Default so main-thread callers can suspend instead of blocking.
 * kyrkaEventNotify takes event text. It stores SETTINGS_INFO payloads at once and posts every
 * other event to the main handler registered through setListener. There the event plays a sound,
 * is forwarded to MainActivity, or is shown in the acknowledgement text view.
 */
package se.galvolio.confessions

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibraryInterface {
    /**
     * These stay null until setListener runs; before that, the safe call on mainHandler drops
     * every event except SETTINGS_INFO.
     */
    private var mainHandler: Handler? = null
    private var notifyText: TextView? = null
    private var mainContext: MainActivity? = null

    fun kyrkaEventNotify(msg: String) {
        // SETTINGS_INFO is handled on the calling thread without a post; for example
        // "SETTINGS_INFO,v1" splits on commas and stores "v1" in info.
        if (msg.contains("SETTINGS_INFO")) {
            val components = msg.split(",")
            info = components[1]
            return
        }

        // handle on main thread
        mainHandler?.post {
            var mp: MediaPlayer? = null

            // Events are matched with contains in this order, so the first matching branch wins
            // and only one action runs per event.
            if (msg.contains("AUDIO_PLAY_PEER_JOIN")) {
                mp = MediaPlayer.create(mainContext, R.raw.peer_new)
            } else if (msg.contains("AUDIO_PLAY_PEER_LEAVE")) {
                mp = MediaPlayer.create(mainContext, R.raw.peer_leave)
            } else if (msg.contains("AUDIO_PLAY_PEER_TIMEOUT")) {
                mp = MediaPlayer.create(mainContext, R.raw.peer_timeout)
            } else if (msg.contains("SIGNAL_NOTIFY")) {
                // The text after the first space goes to the activity; for example "SIGNAL_NOTIFY
                // 7" passes "7".
                val components = msg.split(" ")
                mainContext!!.signalingNotification(components[1])
                // don't display these info to the user
            } else {
                // put last event in the ACK field
                notifyText!!.text = msg
                notifyText!!.setTextColor(Color.YELLOW)
            }

            // actually play any audio
            if (mp != null) {
                mp.start()
                mp.setOnCompletionListener {
                    mp.release()
                }
            }
        }
    }

    fun libraryInit(path: String) {
        SettingsInit(path)
    }

    suspend fun unlockSettings(pass: String): Int {
        // The native call runs on Dispatchers.Default, and its integer result is returned to the
        // suspended caller unchanged.
        return withContext(Dispatchers.Default) {
            SettingsUnlock(pass)
        }
    }

    suspend fun rewrapSettings(oldpass: String, newpass: String): Int {
        return withContext(Dispatchers.Default) {
            SettingsRewrap(oldpass, newpass)
        }
    }

    /**
     * Needed before UI-bound events can take effect; the activity, handler and view are held until
     * replaced by another call.
     */
    fun setListener(parent: MainActivity, handler: Handler, ack: TextView) {
        mainHandler = handler
        notifyText = ack
        mainContext = parent
    }

    fun contextCreate(): ULong {
        return ConfessionsContextCreate()
    }

    fun tunnelCreate(ctx: ULong, peer_id: Int, device_id: Int): Int {
        return ConfessionsTunnelCreate(ctx, peer_id, device_id)
    }

    fun liturgyCreate(ctx: ULong, liturgy: UShort, device_id: Int) {
        ConfessionsLiturgyCreate(ctx, liturgy, device_id)
    }

    fun contextCleanup(ctx: ULong) {
        ConfessionsContextCleanup(ctx)
    }

    fun contextHandle(ctx: ULong) {
        ConfessionsContextHandle(ctx)
    }

    /**
     * Confessions calls this and ConfessionsTunnelCleanup directly, without a Kotlin wrapper.
     */
    external fun ConfessionsSignalPeer(ctx: ULong, tunnel_id: Int, state: Int)

    external fun ConfessionsTunnelCleanup(ctx: ULong)

    // public interface for our native library
    external fun SettingsInit(path: String)
    external fun SettingsUnlock(pass: String): Int
    external fun SettingsRewrap(oldpass: String, newpass: String): Int
    external fun ConfessionsContextCreate() : ULong
    external fun ConfessionsTunnelCreate(ctx: ULong, peer_id: Int, device_id: Int) : Int
    external fun ConfessionsLiturgyCreate(ctx: ULong, liturgy: UShort, device_id: Int)
    external fun ConfessionsContextCleanup(ctx: ULong)
    external fun ConfessionsContextHandle(ctx: ULong)

    companion object {
        // Used to load the 'confessions' library.
        init {
            // Runs once when the class is first initialised, so the native library is loaded
            // before any external function is called.
            System.loadLibrary("confessions")
        }
    }
    /**
     * Holds the value after the first comma of the latest SETTINGS_INFO event; it stays null until
     * one arrives.
     */
    var info: String? = null
}
