package com.torrarex.wearables

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.torrarex.wearables.connect.WizardStep
import com.zenratix.health.sdk.SyncTestHost
import healthconnect.HealthConnectStandIn
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.server.WearablesServer

/** The phone and its user in the app tests: starts MainActivity, reads the screen, taps and types. */
class AppDriver(private val server: WearablesServer) {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val step: WizardStep get() = activity.state.step

    fun launch(intent: Intent? = null) = apply {
        SyncTestHost.freshWorkManager()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        until { true }
    }

    fun until(done: (MainActivity) -> Boolean) = SyncTestHost.idleUntil { done(activity) }

    /** Waits until the wizard rests on [step] with nothing in flight. */
    fun waitFor(step: WizardStep) = until { it.state.step == step && !it.busy }

    fun texts(): List<String> = labels().map { it.text.toString() }

    /** Whether the screen shows the text of [res] (waiting a little for a render that is on its way). */
    fun shows(res: Int, vararg args: Any) =
        runCatching { SyncTestHost.idleUntil(5_000) { activity.getString(res, *args) in texts() } }.isSuccess

    /** Taps the control that shows the text of [res], once it shows. */
    fun tap(res: Int) {
        val text = activity.getString(res)
        until { labels().any { it.text.toString() == text } }
        val label = labels().first { it.text.toString() == text }
        generateSequence<View>(label) { it.parent as? View }.first { it.isClickable }.performClick()
        until { true }
    }

    private fun labels() = views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }

    fun connect(code: String = server.newCode()) {
        val (host, codeField) = views(activity.window.decorView).filterIsInstance<EditText>()
        host.setText(server.url)
        codeField.setText(code)
        tap(R.string.connect_button)
    }

    /** The user answers Health Connect's permission screen once the app has opened it. */
    fun answerGrant(grant: (Set<String>) -> Set<String> = { it }) =
        until { runCatching { HealthConnectStandIn.answerPermissionRequest(it, grant) }.isSuccess }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
