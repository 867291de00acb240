/*
 * Builds the wizard's screens in code, one step at a time, into one scrolling column that is kept
 * across renders. render attaches the scroll view to the given container, clears the column and
 * chooses a builder by step. Each step builder stacks text, fields, buttons and cards through
 * small helpers and routes every tap to a Callbacks method, so the caller makes all the decisions.
 * The typed host and code survive re-renders until the wizard passes the redeeming step. A busy
 * flag disables the interactive controls while work runs.
 */
package com.torrarex.wearables.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.torrarex.wearables.BuildConfig
import com.torrarex.wearables.R
import com.torrarex.wearables.connect.DataDiagnosis
import com.torrarex.wearables.connect.HealthIssue
import com.torrarex.wearables.connect.HealthThresholds
import com.torrarex.wearables.connect.HealthTypes
import com.torrarex.wearables.connect.InvitationError
import com.torrarex.wearables.connect.StatusModel
import com.torrarex.wearables.connect.SyncDiagnosis
import com.torrarex.wearables.connect.SyncHealth
import com.torrarex.wearables.connect.SyncProgress
import com.torrarex.wearables.connect.SyncTypePhase
import com.torrarex.wearables.connect.WizardState
import com.torrarex.wearables.connect.WizardStep
import com.torrarex.wearables.connect.capabilities.CapabilityMatrix
import com.torrarex.wearables.connect.capabilities.DataTypeId
import com.zenratix.health.sdk.SyncDefaults
import java.text.DateFormat
import java.util.Date

/** Draws the wizard's current step into the container and hands the taps back. */
class WizardView(private val activity: Activity, private val callbacks: Callbacks) {

    /**
     * Every user action leaves the view through one of these; the view itself never changes the
     * wizard's state.
     */
    interface Callbacks {
        fun onConnect(host: String, code: String)
        fun onSelectProvider(providerId: String)
        fun onGrant()
        fun onSyncNow()
        fun onOpenSettings()
        fun onCloseSettings()
        fun onSwitchProvider(providerId: String)
        fun onDisconnect()
        fun onOpenSamsungGuide()
        fun onUseHealthConnect()
        fun onToggleSamsungDirect(enabled: Boolean)
        fun onContinuePartial()
        fun onBack()
        fun onDone()
    }

    /**
     * Every screen is rebuilt inside this one vertical column. Helpers add to it unless a card is
     * being filled.
     */
    private val column = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(24), dp(20), dp(32))
    }

    // Kept across renders, so the progress re-renders (every 1.5 s) keep the scroll position.
    private val scroll = ScrollView(activity).apply { addView(column) }
    /**
     * The step drawn last, used to jump back to the top only when the step changes.
     */
    private var shownStep: WizardStep? = null
    /**
     * Set on each render. The helpers read it to disable buttons, fields, links, tappable cards
     * and the toggle while work runs.
     */
    private var busy = false

    // What the user typed on Connect survives its re-renders (providers arriving, a failed redeem).
    private var host = ""
    private var code = ""

    /**
     * Re-attaching only when the container differs keeps the same scroll view, and its offset,
     * across renders into one container. A view can have only one parent, so it is first removed
     * from any old container.
     */
    fun render(container: ViewGroup, state: WizardState, busy: Boolean) {
        if (scroll.parent !== container) {
            (scroll.parent as? ViewGroup)?.removeView(scroll)
            container.addView(scroll)
        }
        // Within the same step the scroll offset is left alone, which keeps the position steady
        // during progress refreshes.
        if (state.step != shownStep) scroll.scrollTo(0, 0)
        shownStep = state.step
        this.busy = busy
        // The whole screen is rebuilt from scratch, so every view and listener below belongs to
        // the current state only.
        column.removeAllViews()
        // Once the wizard reaches any step after REDEEMING in WizardStep's order, the typed host
        // and code are cleared. A later return to Connect then starts with empty fields.
        if (state.step > WizardStep.REDEEMING) { host = ""; code = "" }
        when (state.step) {
            WizardStep.CONNECT -> connect(state)
            WizardStep.REDEEMING -> {
                title(R.string.connect_title)
                body(s(R.string.connect_redeeming))
            }
            WizardStep.PROVIDER -> provider(state)
            WizardStep.PERMISSIONS -> permissions(state)
            WizardStep.SYNCING -> syncing(state)
            WizardStep.DONE -> done(state)
            WizardStep.SETTINGS -> settings(state)
        }
    }

    private fun connect(state: WizardState) {
        title(R.string.connect_title)
        body(s(R.string.connect_subtitle))
        // Each keystroke writes back into host or code, so the text outlives the EditText, which
        // is recreated on every render.
        field(R.string.connect_host_label, R.string.connect_host_hint, host, InputType.TYPE_TEXT_VARIATION_URI) { host = it }
        field(
            R.string.connect_code_label, R.string.connect_code_hint, code,
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        ) { code = it }
        // The last redeem error shows in red under the fields; InvalidFormat is the case where the
        // code was rejected before anything was sent.
        when (val e = state.error) {
            null -> {}
            InvitationError.InvalidFormat -> body(s(R.string.error_invalid_format), R.color.error_red)
            InvitationError.InvalidOrExpired -> body(s(R.string.error_invalid_or_expired), R.color.error_red)
            InvitationError.UnreachableHost -> body(s(R.string.error_unreachable), R.color.error_red)
            is InvitationError.Other -> body(s(R.string.error_unknown, e.detail), R.color.error_red)
        }
        // Both values are trimmed before they reach the caller.
        button(R.string.connect_button) { callbacks.onConnect(host.trim(), code.trim()) }
        heading(R.string.connect_help_title)
        listOf(R.string.help_step1, R.string.help_step2, R.string.help_step3, R.string.help_step4, R.string.help_step5)
            .forEach { body(s(it)) }
        note(R.string.privacy_note)
        note(R.string.apple_note)
    }

    private fun provider(state: WizardState) {
        // Samsung gets a card only when StatusModel allows it for this availability and toggle.
        // When Samsung is available but hidden, a hint is shown instead.
        val samsungAvailable = "samsung" in state.availableProviders
        title(R.string.provider_title)
        body(s(R.string.provider_body))
        // Google's card stays tappable even when Google isn't among the available providers; it
        // only adds an amber line.
        card({ callbacks.onSelectProvider("google") }) {
            heading(R.string.provider_google_name)
            body(s(R.string.provider_google_desc))
            if ("google" !in state.availableProviders) body(s(R.string.provider_not_available), R.color.warning_amber)
        }
        if (StatusModel.samsungDirectVisible(samsungAvailable, state.samsungDirectEnabled)) {
            card({ callbacks.onSelectProvider("samsung") }) {
                heading(R.string.provider_samsung_name)
                body(s(R.string.provider_samsung_desc))
                body(s(R.string.provider_samsung_caveat), R.color.warning_amber)
                link(R.string.provider_samsung_link) { callbacks.onOpenSamsungGuide() }
            }
        } else if (samsungAvailable) {
            note(R.string.provider_samsung_available_hidden_hint)
        }
        button(R.string.button_back, SECONDARY) { callbacks.onBack() }
    }

    private fun permissions(state: WizardState) {
        // The title names the chosen provider; any other provider value gets the generic title.
        title(
            when (state.provider) {
                "samsung" -> R.string.perms_samsung_title
                "google" -> R.string.perms_google_title
                else -> R.string.perms_title
            }
        )
        body(s(R.string.perms_body))
        // The list shows what the provider can request at this SDK level, so it may change with
        // the Android version.
        val types = CapabilityMatrix.requestableTypeIds(state.provider, Build.VERSION.SDK_INT)
        body(types.joinToString("\n") { "• " + typeLabel(activity, it.sdkTypeId) }, R.color.zinc_100)
        // Branch order matters: a denial is checked before missing Health Connect or Samsung
        // developer mode. With types A and B requestable, deniedTypes [B] counts as partial and
        // offers Continue plus Retry. [A, B] or an empty list counts as nothing granted and offers
        // only Retry.
        when {
            // Nothing granted: no types named, or every requestable type came back denied.
            state.permissionDenied &&
                (state.deniedTypes.isEmpty() || state.deniedTypes.containsAll(types.map { it.sdkTypeId })) -> {
                body(s(R.string.perms_denied_all), R.color.error_red)
                button(R.string.perms_denied_retry) { callbacks.onGrant() }
            }
            state.permissionDenied -> {
                body(s(R.string.perms_denied_partial, names(state.deniedTypes)), R.color.warning_amber)
                button(R.string.perms_continue_partial) { callbacks.onContinuePartial() }
                button(R.string.perms_denied_retry, SECONDARY) { callbacks.onGrant() }
            }
            state.noHealthConnect || state.samsungDevModeOff -> {
                val why = if (state.noHealthConnect) R.string.perms_no_health_connect else R.string.perms_samsung_devmode
                body(s(why), R.color.error_red)
                button(R.string.button_retry) { callbacks.onGrant() }
            }
            else -> button(R.string.perms_button) { callbacks.onGrant() }
        }
        button(R.string.button_back, SECONDARY) { callbacks.onBack() }
    }

    private fun syncing(state: WizardState) {
        // With no progress yet, a default SyncProgress is drawn, so the screen still shows its
        // counts and type rows.
        val p = state.syncProgress ?: SyncProgress()
        title(R.string.syncing_title)
        body(s(R.string.syncing_body))
        body(s(R.string.syncing_records, p.sentCount), R.color.zinc_100)
        p.lastCommitAtEpochMs?.let { body(s(R.string.syncing_last_commit, time(it))) }
        if (p.initialExportDone) body(s(R.string.syncing_done_initial), R.color.success_green)
        // Adds one row per displayed type with its phase. SyncDiagnosis decides the phase from the
        // completed types, whether a sync is running and the denied types. Only the first row gets
        // a 16 dp gap, which sets the list apart from the text above.
        SyncDiagnosis.perTypeStatuses(HealthTypes.DISPLAY, p.completedTypes, p.isSyncing, state.deniedTypes).forEachIndexed { i, t ->
            val (phase, color) = when (t.phase) {
                SyncTypePhase.DONE -> R.string.type_phase_done to R.color.success_green
                SyncTypePhase.IN_PROGRESS -> R.string.type_phase_syncing to R.color.emerald_400
                SyncTypePhase.PENDING -> R.string.type_phase_pending to R.color.zinc_400
                SyncTypePhase.DENIED -> R.string.type_phase_denied to R.color.warning_amber
            }
            val row = LinearLayout(activity)
            // Width 0 with weight 1 lets the label fill the spare width, which pushes the phase
            // text to the right edge.
            row.addView(text(typeLabel(activity, t.typeId), 15f, R.color.zinc_100), LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(text(s(phase), 15f, color))
            add(row, column, if (i == 0) 16 else 4)
        }
    }

    private fun done(state: WizardState) {
        val report = state.healthReport
        // No report, HEALTHY and STALLED all give the green title. BROKEN turns it red and any
        // other health amber.
        val ok = report == null || report.health == SyncHealth.HEALTHY || report.health == SyncHealth.STALLED
        title(
            if (ok) R.string.status_title_ok else R.string.status_title_attention,
            when { ok -> R.color.success_green; report.health == SyncHealth.BROKEN -> R.color.error_red; else -> R.color.warning_amber },
        )
        body(s(R.string.status_summary, providerName(state.provider)))
        val last = state.lastSyncAtEpochMs
        last?.let { body(s(R.string.status_last_sync, time(it)), R.color.zinc_100) }
        // SyncDiagnosis.retainedRecordCount combines the local sent count with the server's
        // uploaded total; missing progress counts as 0 sent.
        val sent = SyncDiagnosis.retainedRecordCount(state.syncProgress?.sentCount ?: 0L, state.totalRecordsUploaded)
        body(s(R.string.syncing_records, sent), R.color.zinc_100)
        // The next automatic sync is the last sync plus SYNC_INTERVAL_MINUTES × 60 000 ms. With no
        // sync yet, it counts from the current time.
        val next = (last ?: System.currentTimeMillis()) + SyncDefaults.SYNC_INTERVAL_MINUTES * 60_000L
        body(s(R.string.status_next_auto, time(next)))
        // Shows the accepted, duplicate and dropped counts of the latest outcome, only when one
        // exists.
        state.lastOutcome?.let { body(s(R.string.status_new_records, it.accepted, it.duplicate, it.dropped)) }

        // Shown whenever Samsung developer mode is off, and offers the guide or a switch back to
        // Health Connect.
        if (state.samsungDevModeOff) {
            card(null) {
                heading(R.string.samsung_devoff_title, R.color.warning_amber)
                body(s(R.string.samsung_devoff_body))
                link(R.string.samsung_devoff_link) { callbacks.onOpenSamsungGuide() }
                body(s(R.string.samsung_devoff_didnt_work))
                button(R.string.samsung_devoff_switch) { callbacks.onUseHealthConnect() }
            }
        }

        // One "revoked" card at most: from a live denial (revokedCopyWins), or from the report's
        // issue when no partial diagnosis already names the missing types.
        val denied = state.deniedTypes.ifEmpty { report?.deniedTypes.orEmpty() }
        val diagnosis = state.diagnosis
        // A partial diagnosis shows only while StatusModel does not judge it stale against the
        // current denied types.
        val partial = diagnosis == DataDiagnosis.PERMISSIONS_PARTIAL &&
            !StatusModel.partialDiagnosisStale(diagnosis, state.deniedTypes)
        // When true, the revoked card takes the place of the diagnosis card. It also needs at
        // least one denied type to name, taken from the live state or else from the report.
        val liveRevoked = StatusModel.revokedCopyWins(state.deniedFromLiveQuery, diagnosis) && denied.isNotEmpty()
        if (liveRevoked) issueCard(R.string.diag_revoked_title, s(R.string.diag_revoked_body, names(denied)))
        else when (diagnosis) {
            DataDiagnosis.NO_DATA_ON_PHONE -> issueCard(R.string.diag_no_data_title, s(R.string.diag_no_data_body))
            DataDiagnosis.ALREADY_SYNCED -> issueCard(
                R.string.diag_already_synced_title,
                last?.let { s(R.string.diag_already_synced_body, time(it)) } ?: s(R.string.diag_already_synced_unknown_time),
                R.color.success_green,
            )
            // Only the server-error card carries its own retry button, which starts a sync.
            DataDiagnosis.SERVER_ERROR -> issueCard(R.string.diag_server_title, s(R.string.diag_server_body)) {
                button(R.string.diag_retry) { callbacks.onSyncNow() }
            }
            DataDiagnosis.PERMISSIONS_PARTIAL ->
                if (partial) issueCard(R.string.diag_partial_title, s(R.string.diag_partial_body, names(state.deniedTypes)))
            null -> {}
        }

        // Each report issue adds its own card. PERMISSIONS_REVOKED is skipped when a revoked or
        // partial card is already shown, or when no type is known, so missing permissions are
        // named in at most one card.
        if (report != null) for (issue in report.issues) when (issue) {
            HealthIssue.PERMISSIONS_REVOKED -> if (!liveRevoked && !partial && denied.isNotEmpty()) {
                issueCard(R.string.diag_revoked_title, s(R.string.diag_revoked_body, names(denied)))
            }
            HealthIssue.HEALTH_CONNECT_MISSING -> issueCard(R.string.diag_hc_missing_title, null)
            // Unreachable for one hour or more shows the hour count; under an hour or unknown uses
            // the generic body.
            HealthIssue.SERVER_UNREACHABLE -> issueCard(
                R.string.diag_server_title,
                report.serverUnreachableHours?.takeIf { it >= 1 }?.let { s(R.string.diag_server_long_body, it) }
                    ?: s(R.string.diag_server_body),
            )
            HealthIssue.SESSION_EXPIRED -> issueCard(R.string.diag_session_expired_title, s(R.string.diag_session_expired_body))
            HealthIssue.QUOTA -> issueCard(R.string.diag_quota_title, s(R.string.diag_quota_body))
            // The stalled card gets a body only when the start time is known. Past
            // HealthThresholds.STALLED_BROKEN_MS the longer wording is used; a missing elapsed
            // value counts as 0, giving the short wording.
            HealthIssue.STALLED_SYNC -> issueCard(R.string.diag_stalled_title, report.stalledSinceMs?.let {
                val long = (report.stalledElapsedMs ?: 0L) > HealthThresholds.STALLED_BROKEN_MS
                s(if (long) R.string.diag_stalled_body_long else R.string.diag_stalled_body, time(it))
            })
            HealthIssue.CRASH_MARKER -> issueCard(R.string.diag_crash_title, s(R.string.diag_crash_body))
            HealthIssue.QUARANTINE ->
                issueCard(R.string.diag_quarantine_title, s(R.string.diag_quarantine_body, names(report.quarantinedTypeIds)))
            HealthIssue.DROPPED_RECORDS ->
                issueCard(R.string.diag_dropped_title, s(R.string.diag_dropped_body, report.lastSyncDroppedRecords.toString()))
        }

        // The grant hint follows only the live denied types, not the report's list.
        if (state.deniedTypes.isNotEmpty()) {
            body(s(R.string.status_grant_missing_hint, names(state.deniedTypes)), R.color.warning_amber)
            button(R.string.status_grant_missing) { callbacks.onGrant() }
        }
        button(R.string.status_sync_now) { callbacks.onSyncNow() }
        button(R.string.status_settings, SECONDARY) { callbacks.onOpenSettings() }
        note(R.string.status_apple_note)
    }

    private fun settings(state: WizardState) {
        val samsungAvailable = "samsung" in state.availableProviders
        title(R.string.settings_title)
        // While busy, a line says a provider switch is running, and the controls below are
        // disabled.
        if (busy) body(s(R.string.settings_switching), R.color.emerald_400)

        heading(R.string.settings_provider_section)
        body(s(R.string.settings_provider_current, providerName(state.provider)), R.color.zinc_100)
        // The active source's button is off: switching to it would do nothing.
        button(R.string.settings_provider_google, SECONDARY, state.provider != "google") {
            callbacks.onSwitchProvider("google")
        }
        // The Samsung switch button appears only when StatusModel shows a provider choice for this
        // availability and toggle.
        if (StatusModel.showProviderChoice(samsungAvailable, state.samsungDirectEnabled)) {
            button(R.string.settings_provider_samsung, SECONDARY, state.provider != "samsung") {
                callbacks.onSwitchProvider("samsung")
            }
        }
        body(s(R.string.settings_provider_hint))

        heading(R.string.settings_experimental_section)
        // isChecked is set before the listener is attached, so building the toggle fires no
        // callback; only user changes reach onToggleSamsungDirect.
        val toggle = Switch(activity).apply {
            text = s(R.string.settings_samsung_toggle_title)
            textSize = 16f
            setTextColor(color(R.color.zinc_100))
            isChecked = state.samsungDirectEnabled
            isEnabled = !busy
            setOnCheckedChangeListener { _, on -> callbacks.onToggleSamsungDirect(on) }
        }
        add(toggle, column, 8)
        body(s(R.string.settings_samsung_toggle_hint))
        // StatusModel decides from the toggle and Samsung's availability whether to warn that
        // direct Samsung access can't be used.
        if (StatusModel.samsungUnavailableHintVisible(state.samsungDirectEnabled, samsungAvailable)) {
            body(s(R.string.settings_samsung_direct_unavailable), R.color.warning_amber)
        }

        heading(R.string.settings_sync_section)
        button(R.string.settings_sync_now, SECONDARY) { callbacks.onSyncNow() }
        heading(R.string.settings_account_section)
        button(R.string.settings_disconnect, DANGER) { callbacks.onDisconnect() }
        note(R.string.settings_apple_note)
        note(R.string.app_full_name)
        note(s(R.string.settings_version, BuildConfig.VERSION_NAME))
        button(R.string.settings_back) { callbacks.onCloseSettings() }
    }

    // ---- Small builders; each adds to the column, or to the card being built ----

    private fun s(id: Int, vararg args: Any): String = activity.getString(id, *args)

    private fun color(id: Int): Int = activity.getColor(id)

    /**
     * Converts dp to px. For example, 20 dp at density 2.75 gives 55 px, and toInt truncates any
     * fraction toward zero.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()

    private fun providerName(id: String): String =
        s(if (id == "samsung") R.string.provider_samsung_name else R.string.provider_google_name)

    /**
     * Display names of the type ids, comma-separated, in the given order.
     */
    private fun names(types: List<String>): String = types.joinToString(", ") { typeLabel(activity, it) }

    /** Medium date with short time, in the phone's locale and time zone. */
    private fun time(ms: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

    /**
     * The card being filled. While it is set, add puts views into it rather than into the column.
     */
    private var target: LinearLayout? = null

    /**
     * The default parent is evaluated at each call, so helpers called inside a card's content land
     * in the card. A view without LinearLayout params gets full width and wrapped height. Only the
     * top margin is set here, in dp.
     */
    private fun add(v: View, parent: LinearLayout = target ?: column, top: Int = 8) {
        val lp = v.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(-1, -2)
        lp.topMargin = dp(top)
        parent.addView(v, lp)
    }

    private fun text(str: CharSequence, sp: Float, colorId: Int) = TextView(activity).apply {
        text = str
        textSize = sp
        setTextColor(color(colorId))
        setLineSpacing(0f, 1.15f)
    }

    /**
     * A title goes first on the screen, so it has no top margin.
     */
    private fun title(id: Int, colorId: Int = R.color.zinc_100) =
        add(text(s(id), 24f, colorId).apply { setTypeface(typeface, Typeface.BOLD) }, top = 0)

    private fun heading(id: Int, colorId: Int = R.color.zinc_100) =
        add(text(s(id), 17f, colorId).apply { setTypeface(typeface, Typeface.BOLD) }, top = 20)

    private fun body(str: String, colorId: Int = R.color.zinc_400) = add(text(str, 15f, colorId))

    private fun note(id: Int) = note(s(id))

    private fun note(str: String) = add(text(str, 13f, R.color.zinc_400), top = 16)

    private fun link(id: Int, onClick: () -> Unit) = add(text(s(id), 15f, R.color.emerald_400).apply {
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        isEnabled = !busy
        setOnClickListener { onClick() }
    })

    /**
     * The EditText gets the saved value before doAfterTextChanged is attached, so restoring the
     * text doesn't call onChange again.
     */
    private fun field(label: Int, hint: Int, value: String, inputFlags: Int, onChange: (String) -> Unit) {
        add(text(s(label), 14f, R.color.zinc_100), top = 16)
        add(EditText(activity).apply {
            setHint(hint)
            setText(value)
            inputType = InputType.TYPE_CLASS_TEXT or inputFlags
            setSingleLine()
            setTextColor(color(R.color.zinc_100))
            setHintTextColor(color(R.color.zinc_600))
            backgroundTintList = ColorStateList.valueOf(color(R.color.zinc_500))
            isEnabled = !busy
            doAfterTextChanged { onChange(it.toString()) }
        }, top = 4)
    }

    /** Background and text colours, enabled and disabled (disabled is the same for every kind). */
    private fun button(label: Int, kind: IntArray = PRIMARY, enabled: Boolean = true, onClick: () -> Unit) {
        // The first matching state wins: the enabled state uses the kind's colours, and the empty
        // set matches the rest, which is the disabled state.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf())
        add(Button(activity).apply {
            text = s(label)
            isAllCaps = false
            textSize = 16f
            // No state animator, so pressing doesn't add the default elevation shadow to the flat
            // rounded background.
            stateListAnimator = null
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(ColorStateList(states, intArrayOf(color(kind[0]), color(R.color.zinc_800))))
            }
            setTextColor(ColorStateList(states, intArrayOf(color(kind[1]), color(R.color.zinc_600))))
            // A button is disabled when its own flag says so or while the view is busy.
            isEnabled = enabled && !busy
            setOnClickListener { onClick() }
        }, top = 12)
    }

    /** A rounded box; tappable (accent border) when it has an action. */
    private fun card(onClick: (() -> Unit)?, content: () -> Unit) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(16))
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(color(R.color.zinc_900))
                // The accent border marks a card that can be tapped now; busy or actionless cards
                // get the plain border.
                setStroke(dp(1), color(if (onClick != null && !busy) R.color.emerald_500 else R.color.zinc_700))
            }
            if (onClick != null) {
                isEnabled = !busy
                setOnClickListener { onClick() }
            }
        }
        // The card itself always goes into the column, because target is set only after it has
        // been added.
        add(box, column, 16)
        // content() runs with target set, so every helper call inside it lands in the box.
        // Afterwards target returns to null, not to any earlier card.
        target = box
        content()
        target = null
    }

    /** A diagnosis or health-issue card: coloured title, optional body and extras. */
    private fun issueCard(title: Int, msg: String?, colorId: Int = R.color.warning_amber, extra: () -> Unit = {}) =
        card(null) {
            heading(title, colorId)
            msg?.let { body(it) }
            extra()
        }

    private companion object {
        /**
         * Each kind holds the enabled background colour, then the enabled text colour.
         */
        val PRIMARY = intArrayOf(R.color.emerald_500, R.color.zinc_950)
        val SECONDARY = intArrayOf(R.color.zinc_700, R.color.zinc_100)
        val DANGER = intArrayOf(R.color.zinc_800, R.color.error_red)
    }
}

/** A data type's display name (type_* strings); an unknown id shows as itself. */
internal fun typeLabel(context: Context, sdkTypeId: String): String {
    // An id that DataTypeId doesn't map, or a type without a label here, returns the raw id
    // unchanged.
    val id = when (DataTypeId.fromSdkTypeId(sdkTypeId)) {
        DataTypeId.STEPS -> R.string.type_steps
        DataTypeId.ACTIVE_ENERGY -> R.string.type_active_energy
        DataTypeId.DISTANCE -> R.string.type_distance
        DataTypeId.HEART_RATE -> R.string.type_heart_rate
        DataTypeId.RESTING_HEART_RATE -> R.string.type_resting_heart_rate
        DataTypeId.HRV -> R.string.type_hrv
        DataTypeId.SLEEP -> R.string.type_sleep
        DataTypeId.WORKOUT -> R.string.type_workouts
        DataTypeId.OXYGEN_SATURATION -> R.string.type_spo2
        DataTypeId.BODY_MASS -> R.string.type_body_mass
        DataTypeId.BLOOD_PRESSURE -> R.string.type_blood_pressure
        DataTypeId.BLOOD_GLUCOSE -> R.string.type_blood_glucose
        else -> return sdkTypeId
    }
    return context.getString(id)
}
