/*
 * Runs a foreground service that owns one native context and a worker thread that services it.
 * Clients bind through ConfessionsBinder to get the instance. They call startService to create the
 * context and start the worker, callStart and callStop around a call, and stopService to end the
 * loop. The worker and callers share the volatile running flag and the atomic cleanupTunnels flag.
 * callStop only requests tunnel cleanup, and the worker thread performs it before its next handle
 * step.
 */
package se.galvolio.confessions

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicBoolean

class Confessions : Service() {
    private val library: LibraryInterface = Library.instance
    private val binder by lazy { ConfessionsBinder() }
    /**
     * Volatile so the worker thread sees the false written by stopService on another thread and
     * leaves its loop.
     */
    @Volatile var running: Boolean = false
    var callInProgress: Boolean = false
    /**
     * Set by callStop on the caller's thread and consumed by the worker; compareAndSet clears it
     * atomically, so each request leads to one cleanup call.
     */
    private val cleanupTunnels = AtomicBoolean(false)
    /**
     * Stays 0 until startService assigns the native context, so peer signaling before that passes
     * 0 to the library.
     */
    var ctx: ULong = 0u

    private var proximityLock: PowerManager.WakeLock? = null
    /**
     * Remembered so callStop signals the same peer that callStart did; -1 means no peer signaling
     * on either side.
     */
    private var lastPeer: Int = 0

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        Log.d("CONFESSIONS", "confessions service on create")
        super.onCreate()
    }

    /**
     * Signals state 1 to the peer and holds a proximity wake lock, acquired with no timeout, for
     * the whole call; callStop sends state 0 and releases the lock.
     */
    @SuppressLint("WakelockTimeout")
    fun callStart(peer: Int) {
        lastPeer = peer
        callInProgress = true
        if (peer != -1) {
            library.ConfessionsSignalPeer(ctx, peer, 1)
        }
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "confessions:proximity")
        wl.acquire()
        proximityLock = wl
        Log.d("CONFESSIONS", "call started via service")
    }

    fun callStop() {
        callInProgress = false
        cleanupTunnels.set(true)
        // Safe call because callStop can run when callStart never stored a lock.
        proximityLock?.release()
        if (lastPeer != -1) {
            library.ConfessionsSignalPeer(ctx, lastPeer, 0)
        }
        Log.d("CONFESSIONS", "call stopped via service")
    }

    inner class ConfessionsBinder : Binder() {
        fun getService() : Confessions {
            return this@Confessions
        }
    }

    /**
     * The foreground notification is built first because startForeground needs one; ctx is
     * assigned here before the worker starts, so the thread always sees the created context.
     */
    fun startService() {
        // create notification before attempting service
        val notification: Notification = NotificationCompat.Builder(this, "CONFESSIONS")
                .setSmallIcon(R.drawable.ghost_transparent)
                .setContentTitle("Confessions is running")
                .setPriority(NotificationCompat.PRIORITY_MAX).build()

        startForeground(100, notification)
        Log.d("CONFESSIONS", "confessions startService")
        running = true

        ctx = library.ConfessionsContextCreate()
        Thread {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "confessions:signaling")
            wl.acquire()
            // Each pass first runs any pending tunnel cleanup, then one handle step; running is
            // only rechecked between passes, so a stop takes effect after the current step
            // returns.
            while (running) {
                if (cleanupTunnels.compareAndSet(true, false)) {
                    library.ConfessionsTunnelCleanup(ctx)
                }
                library.contextHandle(ctx)
            }
            Log.d("CONFESSIONS", "confessions worker stopping")
            // The context is cleaned up on the worker thread after the loop, so it is never freed
            // while a handle call is using it.
            library.contextCleanup(ctx)
            wl.release()
        }.apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    fun stopService() {
        Log.d("CONFESSIONS", "confessions stopService")
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopService only clears the flag; it does not wait for the worker, which finishes its
        // cleanup on its own.
        running = false
    }
}
