/*
 * Lets the user map Fire TV remote buttons to actions for one input device, named by the
 * "device_descriptor" intent extra. Bindings load from RemoteBindingStore and can be edited in two
 * ways: by tapping a button on the diagram or list, which opens choose, or by capturing a physical
 * key press, which opens assignCaptured. Every change goes through save, which keeps the in-memory
 * list, the store, the on-screen labels and HardwareRemoteService in step. Listening sessions are
 * tagged with a generation counter, so stopLearning invalidates any pending capture or timeout.
 * Key events reach RemoteButtonLearner through dispatchKeyEvent.
 */
package xyz.daldatro.companion

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible

class RemoteMappingActivity : AppCompatActivity() {
    /**
     * Main-thread handler that posts the 10-second listening timeouts.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var descriptor = ""
    private lateinit var store: RemoteBindingStore
    private var bindings: List<RemoteButtonBinding> = emptyList()
    /**
     * Bumped by every stopLearning and every listen, so a callback can tell whether its own
     * session is still the live one.
     */
    private var generation = 0
    /**
     * True only between listen and the next stopLearning; onPause reads it to decide whether to
     * report an interrupted session.
     */
    private var learning = false
    private lateinit var status: TextView
    private lateinit var diagram: FireRemoteDiagram
    /**
     * Maps each button id to its Button in the list view; filled once in onCreate and rewritten by
     * updateLabels after each save.
     */
    private val entries = mutableMapOf<String, Button>()
    private lateinit var learnButton: Button
    private lateinit var cancelLearning: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Fire TV button mappings"
        descriptor = intent.getStringExtra("device_descriptor").orEmpty()
        // A blank or oversized descriptor finishes the activity before store and the views are set
        // up, which is why stopLearning and onPause check isInitialized before using them.
        if (descriptor.isBlank() || descriptor.length > 512) {
            finish()
            return
        }
        store = RemoteBindingStore(this, descriptor)
        bindings = store.load()

        val body = NativeUi.page(this)
        val controls = NativeUi.column(this, 12)
        val intro = NativeUi.column(this, 16)
        intro.addView(NativeUi.eyebrow(this, "Fire TV remote"))
        intro.addView(NativeUi.heading(this, "Every button.\nYour way.", 28f))
        intro.addView(
            NativeUi.body(
                this,
                "Tap a pictured button to choose its action, or press a button on your " +
                    "physical remote to identify it.",
            ),
        )
        status = NativeUi.body(this, "Choose a button to get started.", NativeUi.focus)
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        controls.addView(status)
        // Starts an open-ended capture: any press is handed to assignCaptured, which asks which
        // pictured button it was.
        learnButton = NativeUi.button(
            this,
            "Press a remote button to assign",
            true,
        ) {
            listen("Listening… Press and release a button on your selected remote.") { input ->
                assignCaptured(input)
            }
        }
        cancelLearning = NativeUi.button(
            this,
            "Cancel listening",
        ) {
            stopLearning()
            status.text = "Listening cancelled. Your mappings were not changed."
        }
        cancelLearning.isVisible = false
        // Taps on the diagram route to choose, just like the list buttons; assigned holds the ids
        // that currently have a custom binding.
        diagram = FireRemoteDiagram(this, ::choose)
        diagram.assigned = bindings.map(RemoteButtonBinding::button).toSet()
        val visual = FrameLayout(this).apply {
            addView(diagram, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
        }
        val list = NativeUi.column(this, 8).apply {
            // One list button per entry in RemoteButtonBindings.buttons, keyed by the same ids the
            // diagram passes to choose.
            for ((id, label) in RemoteButtonBindings.buttons) {
                val button = NativeUi.button(this@RemoteMappingActivity, label) { choose(id) }
                entries[id] = button
                addView(button)
            }
        }
        val switcher = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Declared lateinit because showPicture refers to both buttons before they are created.
        lateinit var pictureButton: Button
        lateinit var listButton: Button
        // Shows exactly one of the diagram or the list and mirrors that choice into isSelected and
        // the state description, so screen readers announce which view is active.
        fun showPicture(show: Boolean) {
            visual.isVisible = show
            list.isVisible = !show
            pictureButton.isSelected = show
            listButton.isSelected = !show
            ViewCompat.setStateDescription(pictureButton, if (show) "Selected" else "Not selected")
            ViewCompat.setStateDescription(listButton, if (show) "Not selected" else "Selected")
        }
        pictureButton = NativeUi.button(this, "Picture") {}
        listButton = NativeUi.button(this, "Button list") {}
        // These listeners replace the empty click handlers the buttons were created with.
        pictureButton.setOnClickListener { showPicture(true) }
        listButton.setOnClickListener { showPicture(false) }
        switcher.addView(pictureButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        switcher.addView(
            listButton,
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = NativeUi.dp(this@RemoteMappingActivity, 8) },
        )
        controls.addView(switcher)
        controls.addView(visual)
        controls.addView(list)
        // Starts in picture mode; updateLabels then fills the list text from the bindings just
        // loaded.
        showPicture(true)
        updateLabels()

        val help = NativeUi.column(this).apply {
            addView(
                NativeUi.body(
                    this@RemoteMappingActivity,
                    "Power, Alexa and branded shortcuts may be reserved by Android and cannot always " +
                        "be learned. Text keys are never learned. Hide video keeps audio playing. " +
                        "Use Button list for larger, accessible labels. Mappings also work while you " +
                        "use other phone apps.",
                ),
            )
        }
        intro.addView(NativeUi.disclosure(this, "mapping help", help))
        intro.addView(
            NativeUi.body(
                this,
                "Private by design. Mappings stay on this phone, for this remote only.",
            ),
        )
        intro.addView(
            NativeUi.button(this, "Restore default mappings") {
                // Ends any listening session first, so a press captured while the dialog is open
                // cannot trigger a save behind it.
                stopLearning()
                AlertDialog.Builder(this)
                    .setTitle("Restore this remote's defaults?")
                    .setMessage("Only your custom button mappings for this remote will be removed.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Restore") { _, _ ->
                        save(emptyList())
                        status.text = "Default mappings restored."
                    }
                    .show()
            },
        )
        body.addView(NativeUi.twoPane(this, controls, intro))
        val bottom = NativeUi.column(this, 8).apply {
            addView(learnButton)
            addView(cancelLearning)
        }
        setContentView(
            NativeUi.screen(
                this,
                "Button mapping",
                body,
                bottom,
                ::finish,
            ),
        )
    }

    /**
     * Updates bindings first, because updateLabels and the later dialogs read that field rather
     * than the store. It then persists the list, refreshes both views and asks the service to
     * reload this descriptor's bindings.
     */
    private fun save(values: List<RemoteButtonBinding>) {
        bindings = values
        store.save(values)
        diagram.assigned = values.map(RemoteButtonBinding::button).toSet()
        updateLabels()
        HardwareRemoteService.reloadBindings(this, descriptor)
    }

    /**
     * Builds each entry's text from the binding with the matching button id. With no binding, or
     * an action id missing from the actions map, the text reads "<label> · Default / not learned".
     */
    private fun updateLabels() {
        for ((id, button) in entries) {
            val label = RemoteButtonBindings.buttons[id]
            val action = bindings.find { it.button == id }?.let { RemoteButtonBindings.actions[it.action] }
                ?: "Default / not learned"
            button.text = "$label · $action"
        }
    }

    /**
     * Opens a per-button dialog. An existing binding can have its action changed or be reset; an
     * unlearned button picks an action and then goes on to capture the key.
     */
    private fun choose(id: String) {
        stopLearning()
        val current = bindings.find { it.button == id }
        val content = NativeUi.page(this)
        content.addView(NativeUi.body(this, "What should this button do?", NativeUi.text))
        val keys = RemoteButtonBindings.actions.keys.toList()
        val spinner = NativeUi.selector(this, RemoteButtonBindings.actions.values.toList()).apply {
            contentDescription = "Daldatro action"
            // Preselects the current action, or else the action whose key equals the button id;
            // indexOf gives -1 when neither exists, which coerceAtLeast turns into the first
            // entry.
            setSelection(keys.indexOf(current?.action ?: id).coerceAtLeast(0))
        }
        content.addView(spinner)
        val summary = current?.let {
            "Current: ${RemoteButtonBindings.actions[it.action]} · Android key ${it.keyCode}, scan ${it.scanCode}"
        } ?: "Not learned yet. Default Android mapping remains active."
        content.addView(NativeUi.body(this, summary))
        val scroll = ScrollView(this).apply { addView(content) }
        AlertDialog.Builder(this)
            .setTitle(RemoteButtonBindings.buttons[id])
            .setView(scroll)
            .setNegativeButton("Cancel", null)
            .setNeutralButton(if (current == null) null else "Reset") { _, _ ->
                save(bindings.filterNot { it.button == id })
                status.text = "${RemoteButtonBindings.buttons[id]} restored to default."
            }
            .setPositiveButton(if (current == null) "Learn & save" else "Save action") { _, _ ->
                val action = keys[spinner.selectedItemPosition]
                // For an existing binding, only the action changes and the stored key and scan
                // codes are kept. For a new one, learn must capture the codes before anything is
                // saved.
                if (current != null) {
                    save(RemoteButtonBindings.assign(bindings, current.copy(action = action)))
                    status.text = "${RemoteButtonBindings.buttons[id]} → ${RemoteButtonBindings.actions[action]}"
                } else {
                    learn(id, action)
                }
            }
            .show()
    }

    private fun learn(id: String, action: String) {
        // Nothing is saved until a press arrives; an unusable code or a timeout leaves the
        // bindings unchanged.
        listen("Press and release ${RemoteButtonBindings.buttons[id]} now.") { input ->
            val mapping = RemoteButtonBinding(id, input.keyCode, input.scanCode, action)
            if (!RemoteButtonBindings.valid(mapping)) {
                status.text = "Android did not provide a usable button code. This button cannot be mapped."
                return@listen
            }
            save(RemoteButtonBindings.assign(bindings, mapping))
            status.text =
                "Saved: ${RemoteButtonBindings.buttons[id]} → ${RemoteButtonBindings.actions[action]} " +
                    "(key ${input.keyCode}, scan ${input.scanCode})."
        }
    }

    /**
     * Can be called any number of times. Each call bumps generation, so every pending learner
     * callback and timeout from earlier sessions sees a mismatch and does nothing.
     */
    private fun stopLearning() {
        generation += 1
        learning = false
        RemoteButtonLearner.cancel()
        if (::cancelLearning.isInitialized) cancelLearning.isVisible = false
    }

    private fun listen(
        prompt: String,
        captured: (HardwareKeyInput) -> Unit,
    ) {
        stopLearning()
        // Each listening session gets its own generation so stale callbacks and timeouts are ignored.
        val current = ++generation
        learning = true
        cancelLearning.isVisible = true
        status.text = "$prompt Waiting up to 10 seconds…"
        status.announceForAccessibility(status.text)
        // The learner callback is moved onto the UI thread before any view is touched.
        RemoteButtonLearner.start(descriptor, SystemClock.uptimeMillis()) { input ->
            runOnUiThread {
                // Drops presses from a superseded session or arriving while the activity is
                // finishing.
                if (generation != current || isFinishing) return@runOnUiThread
                // Ends the session before handing over the input, so the timeout becomes a no-op
                // and the captured handler can start new dialogs or sessions.
                stopLearning()
                captured(input)
            }
        }
        // The timeout is never removed from the handler; once the generation has moved on, it
        // simply does nothing when it fires.
        handler.postDelayed({
            if (generation == current) {
                stopLearning()
                status.text =
                    "Button not detected. Android may reserve it, or it may belong to another input " +
                        "device. Tap the listening button or choose a pictured button to retry."
            }
        }, 10_000L)
    }

    /**
     * Handles a press captured without a chosen button: the user confirms which pictured button
     * was pressed and which action it should run.
     */
    private fun assignCaptured(input: HardwareKeyInput) {
        // Checks the captured codes by wrapping them in a placeholder binding before any dialog is
        // built.
        if (!RemoteButtonBindings.valid(
                RemoteButtonBinding("select", input.keyCode, input.scanCode, "none"),
            )
        ) {
            status.text = "Android did not provide a usable button code. This button cannot be mapped."
            return
        }
        val suggestedButton = RemoteButtonBindings.identify(bindings, input.keyCode, input.scanCode)
        val buttonIds = RemoteButtonBindings.buttons.keys.toList()
        val actionIds = RemoteButtonBindings.actions.keys.toList()
        val buttonChoices =
            NativeUi.selector(
                this,
                listOf("Choose the button on the picture…") +
                    RemoteButtonBindings.buttons.values,
            )
        buttonChoices.contentDescription = "Button on the remote"
        // Position 0 is the prompt entry, so button positions are shifted by one. A suggested id
        // at buttonIds index 2 selects position 3, and no suggestion selects the prompt.
        buttonChoices.setSelection(
            suggestedButton?.let { buttonIds.indexOf(it) + 1 } ?: 0,
        )
        val actionChoices =
            NativeUi.selector(this, RemoteButtonBindings.actions.values.toList())
        actionChoices.contentDescription = "Daldatro action"
        val existing = bindings.firstOrNull {
            it.keyCode == input.keyCode && it.scanCode == input.scanCode
        }?.action
        // Prefers the action already bound to this exact key and scan pair, then an action sharing
        // the suggested button's id, then "none"; a missing key falls back to position 0.
        actionChoices.setSelection(actionIds.indexOf(existing ?: suggestedButton ?: "none").coerceAtLeast(0))

        val message = NativeUi.page(this)
        message.addView(
            NativeUi.body(
                this,
                "Received Android key ${input.keyCode}, scan ${input.scanCode}. " +
                    "This press did not run its current action.",
            ),
        )
        message.addView(
            NativeUi.body(
                this,
                if (suggestedButton == null) {
                    "Android does not name this shortcut. Choose its pictured button, then the action you want."
                } else {
                    "Button on the picture (you can change it):"
                },
            ),
        )
        message.addView(buttonChoices)
        message.addView(NativeUi.body(this, "What should this button do?"))
        message.addView(actionChoices)
        status.text = "Button received. Choose an action to save, or cancel to leave it unchanged."
        val scroll = ScrollView(this).apply { addView(message) }
        // The positive button gets no listener here; its click handler is attached in onShow
        // instead, so a failed check can keep the dialog open rather than letting it auto-dismiss.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Assign remote button")
            .setView(scroll)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save mapping", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Saving is refused while the prompt entry is still selected; the selector is
                // reopened so the user can pick a button.
                if (buttonChoices.selectedItemPosition == 0) {
                    status.text = "Choose which pictured button you pressed before saving."
                    buttonChoices.performClick()
                    return@setOnClickListener
                }
                // Subtracting one undoes the prompt offset added when the selection was set.
                val id = buttonIds[buttonChoices.selectedItemPosition - 1]
                val action = actionIds[actionChoices.selectedItemPosition]
                save(
                    RemoteButtonBindings.assign(
                        bindings,
                        RemoteButtonBinding(id, input.keyCode, input.scanCode, action),
                    ),
                )
                status.text = "Saved: ${RemoteButtonBindings.buttons[id]} → ${RemoteButtonBindings.actions[action]}."
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * When the learner accepts the press, the event is consumed, so the captured button does not
     * also run its current action.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key presses with a source device are offered to the learner (see HardwareKeyInput.from).
        val input = HardwareKeyInput.from(event)
        if (input != null && RemoteButtonLearner.handle(input, SystemClock.uptimeMillis())) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        // Checks learning before stopLearning clears it, so the message appears only when a
        // session was actually interrupted.
        if (learning && ::status.isInitialized) {
            status.text = "Button learning stopped when setup left the foreground. Tap the listening button to retry."
        }
        stopLearning()
        super.onPause()
    }
}
