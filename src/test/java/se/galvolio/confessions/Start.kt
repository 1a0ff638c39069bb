package se.galvolio.confessions

import android.app.Activity
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric is the app's host here, and this class does the host's part. It starts
 * the package's launcher activity, has bindService hand over the Confessions binder as Android's
 * activity manager would, and prints what the screen shows. Run by name (see README); the test
 * command does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch()
        println("Screen ${activity.javaClass.simpleName}:")
        print(activity.window.decorView)
    }

    companion object {
        fun bindConfessions() {
            val app = RuntimeEnvironment.getApplication()
            val binder = Robolectric.setupService(Confessions::class.java).onBind(null)
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, Confessions::class.java), binder)
        }

        @Suppress("UNCHECKED_CAST")
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            bindConfessions()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        fun print(view: View) {
            if (view is TextView && view.id != View.NO_ID) {
                val id = view.resources.getResourceEntryName(view.id)
                println("  ${view.javaClass.simpleName} $id: \"${view.text}\" " +
                    if (view.isEnabled) "enabled" else "disabled")
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }
}
