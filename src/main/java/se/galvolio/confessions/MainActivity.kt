/*
 * Runs the app's single screen, from which the user places a direct or group call to a numbered
 * peer and which returns the UI to idle when the call ends. onCreate creates the notification
 * channel, binds to the Confessions service and registers with Library.instance. onStart picks the
 * built-in earpiece and microphone and asks for permissions. The DIRECT and GROUP buttons either
 * start a call through StartConfession, which goes to the library and then to service.callStart,
 * or stop it and call markReadyForCall. confessionService arrives asynchronously in
 * onServiceConnected, and the click handlers and onDestroy dereference it with !!, so they need
 * the bind to have completed first.
 */
package se.galvolio.confessions

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import se.galvolio.confessions.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    var library : LibraryInterface? = null
    var mainHandler : Handler? = null
    private var dial : Button? = null
    private var group : Button? = null
    private var logout : Button? = null
    /**
     * Stays null until onServiceConnected runs after the asynchronous bindService in onCreate.
     */
    var confessionService : Confessions? = null

    private var audioManager: AudioManager? = null
    /**
     * 0 means "not chosen yet". onStart replaces it with the id of the first built-in earpiece it
     * finds, and StartConfession passes it to tunnelCreate or liturgyCreate.
     */
    private var preferredOutput: Int = 0
    /**
     * Filled the same way as preferredOutput, with the first built-in microphone.
     */
    private var preferredInput : Int = 0

    /**
     * Puts the screen back in its idle state: the peer field, both buttons with their default
     * labels and logout are enabled, and the screen may sleep again. It reads library.info, so
     * library must already be set in onCreate.
     */
    fun markReadyForCall() {
        binding.notifyMessage.text = "Ready to communicate"
        binding.identity.text = library!!.info
        binding.peer.isEnabled = true
        dial!!.isEnabled = true
        dial!!.text = "DIRECT"
        group!!.isEnabled = true
        group!!.text = "GROUP"
        logout!!.isEnabled = true
        binding.notifyMessage.setTextColor(Color.GRAY)
        binding.identity.setTextColor(Color.GRAY)
        binding.root.keepScreenOn = false

    }
    /**
     * Alerts the user that a peer is trying to reach them. The full-screen intent reopens this
     * activity. CLEAR_TOP with SINGLE_TOP brings back the existing instance instead of stacking a
     * new one. The fixed id 100 makes each new alert replace the last.
     */
    fun signalingNotification(peer: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE )
        val notification: Notification =
            NotificationCompat.Builder(this, "CONFESSIONS")
                .setSmallIcon(R.drawable.ghost_transparent)
                .setContentText("Click to go to confessions")
                .setContentTitle("Ghost $peer is trying to reach you")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true) //screen becomes active when LOCKED
                .setAutoCancel(true)
                .build()

        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(100, notification)

        Toast.makeText(this, "Ghost $peer is trying to reach you", Toast.LENGTH_LONG).show()

        // Only pre-fills the peer field when idle, so an ongoing call's entry is not overwritten.
        if (!confessionService!!.callInProgress)
            binding.peer.setText(peer)
    }
    /**
     * liturgy 0 is a direct call, and the peer text is parsed with toInt for tunnelCreate. Any
     * other value is a group call, parsed with toUShort for liturgyCreate. Non-numeric text throws
     * NumberFormatException, and so does "70000" in group mode, since it exceeds 65535.
     */
    private fun StartConfession(peer: String, liturgy: Int) {
        audioManager?.mode = AudioManager.MODE_IN_CALL

        if (liturgy == 0) {
            val ret = library!!.tunnelCreate(
                confessionService!!.ctx,
                peer.toInt(),
                preferredOutput
            )
            // Only the direct path checks its result. On -1 it returns before any button changes,
            // so the screen stays idle apart from the message.
            if (ret == -1) {
                binding.notifyMessage.text = "Failed to create tunnel."
                return
            }
        } else
            library!!.liturgyCreate(confessionService!!.ctx, peer.toUShort(), preferredOutput)

        binding.notifyMessage.text = "Pending..."
        binding.peer.isEnabled = false
        // The pressed button turns into CLOSE and the other is disabled, so pressing the same
        // button again takes the stop branch of its click handler.
        if (liturgy == 1) {
            group!!.text = "CLOSE"
            dial!!.isEnabled = false
        } else {
            dial!!.text = "CLOSE"
            group!!.isEnabled = false
        }
        logout!!.isEnabled = false
        // Keeps the display awake during the call. markReadyForCall turns this off again.
        binding.root.keepScreenOn = true

        /* mark the call as started; a direct call passes the peer, a group call passes -1 */
        if (liturgy == 0) confessionService!!.callStart(peer.toInt()) else confessionService!!.callStart(-1)
    }
    /**
     * Returns 1 or 0 so that fixPermissions can count the granted permissions by summing.
     */
    private fun checkPermission(perm: String) : Int {
        if (ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) return 1
        return 0
    }
    private fun fixPermissions() {
        var ret : Int = 0

        ret += checkPermission(Manifest.permission.INTERNET)
        ret += checkPermission(Manifest.permission.WAKE_LOCK)
        ret += checkPermission(Manifest.permission.RECORD_AUDIO)
        ret += checkPermission(Manifest.permission.MANAGE_OWN_CALLS)
        ret += checkPermission(Manifest.permission.POST_NOTIFICATIONS)
        ret += checkPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        ret += checkPermission(Manifest.permission.FOREGROUND_SERVICE)
        ret += checkPermission(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)
        // Eight permissions are checked, so any sum below 8 means at least one is missing, and all
        // eight are then requested together with request code 1.
        if (ret != 8)
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.MANAGE_OWN_CALLS,
                    Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE), 1)
    }

    /**
     * Lazy, so that bindService and unbindService both receive the very same connection object.
     */
    private val confessionsConnection by lazy {
        object : ServiceConnection {

            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                val binder = service as Confessions.ConfessionsBinder
                confessionService = binder.getService()
                Log.d("CONFESSIONS", "onServiceConnected from MainActivity")
                // Runs on every connection, including a rebind after the service restarts.
                confessionService!!.startService()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Log.d("CONFESSIONS", "onServiceDisconnect from MainActivity")
                // Android calls this only when the service's process is lost unexpectedly, not
                // when unbindService is called.
                confessionService!!.stopService()
            }
        }
    }

    /**
     * Ends any active call, then stops the service, then unbinds. This order lets callStop run
     * while the service is still bound.
     */
    override fun onDestroy() {
        Log.d("CONFESSIONS", "MainActivity->onDestroy is called")
        super.onDestroy()
        if (confessionService!!.callInProgress)
            confessionService!!.callStop()
        confessionService!!.stopService()
        unbindService(confessionsConnection)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("CONFESSIONS", "MainActivity->OnCreate called")
        enableEdgeToEdge()
        binding = ActivityMainBinding.inflate(layoutInflater)
        // With edge-to-edge enabled, content draws under the system bars, so the root view is
        // padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // The channel id must match the "CONFESSIONS" id that signalingNotification posts to.
        val channel = NotificationChannel(
            "CONFESSIONS",
            "Confessions",
            NotificationManager.IMPORTANCE_HIGH
        )
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        // Bind to ConfessionsService
        val myIntent = Intent(this, Confessions::class.java)
        bindService(myIntent, confessionsConnection, Context.BIND_AUTO_CREATE)
        setContentView(binding.root)
        library = Library.instance
        mainHandler = Handler(Looper.getMainLooper())
        // Registers this activity with the library, along with a main-thread handler and the
        // status text view.
        library!!.setListener(this, mainHandler!!, findViewById(R.id.notifyMessage))
        dial = findViewById(R.id.dial)
        group = findViewById(R.id.group)
        logout = findViewById(R.id.logout)

        // Acts as a toggle: it stops an active call, or otherwise starts a direct call. A tap with
        // an empty peer field does nothing.
        dial!!.setOnClickListener {
            if (confessionService!!.callInProgress) {
                confessionService!!.callStop()
                markReadyForCall()
            }
            else if (binding.peer.text.isNotEmpty())
                StartConfession(binding.peer.text.toString(), 0)
        }
        group!!.setOnClickListener {
            if (confessionService!!.callInProgress) {
                confessionService!!.callStop()
                markReadyForCall()
            }
            else if (binding.peer.text.isNotEmpty())
                StartConfession(binding.peer.text.toString(), 1)
        }
        logout!!.setOnClickListener {
        // shut down the app
        finish()
        }
    }
    /**
     * Because each preference is only set while it is still 0, the first matching device is kept,
     * and later onStart calls never replace it.
     */
    override fun onStart() {
        super.onStart()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val devices = audioManager?.getDevices(AudioManager.GET_DEVICES_ALL)
        if (devices != null) {
            for (device in devices) {
                // isSink separates output devices from input devices.
                if (device.isSink) { /* output */
                    if (device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && preferredOutput == 0) {
                        preferredOutput = device.id
                        Log.d("CONFESSIONS","preferred output " + device.id + " type " + device.type)
                    }
                } else {
                    if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC && preferredInput == 0) {
                        preferredInput = device.id
                        Log.d("CONFESSIONS","preferred input " + device.id + " type " + device.type)
                    }
                }
            }
        }

        /* don't clobber ongoing UI */
        if (confessionService == null || !confessionService!!.callInProgress) {
            fixPermissions()
            markReadyForCall()
        }
    }

}
