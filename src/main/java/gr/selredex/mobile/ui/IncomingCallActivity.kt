/*
 * Shows an incoming SIP call over the lock screen, lets the user answer, decline, hang up or mute
 * it, and looks the caller's normalized number up in the CRM so the screen can either show the
 * found contact or collect a new one. Lookups and saves run on a single background thread, and
 * their results come back through runOnUiThread. The background result is dropped if the current
 * call has changed by then. The activity keeps all screen state in its own fields, and render()
 * rebuilds the whole layout from them on every change. Because rebuilding discards the text
 * inputs, captureForm() must copy typed values into the form fields before each render that could
 * lose them. SipEngine callbacks drive call-state changes, and the activity registers as an
 * observer in onCreate and unregisters in onDestroy.
 */
package gr.selredex.mobile.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

import gr.selredex.mobile.R
import gr.selredex.mobile.crm.ContactDraft
import gr.selredex.mobile.crm.ContactRecord
import gr.selredex.mobile.crm.ContactRoles
import gr.selredex.mobile.crm.CrmApiClient
import gr.selredex.mobile.crm.Gender
import gr.selredex.mobile.crm.LookupResult
import gr.selredex.mobile.crm.SaveResult
import gr.selredex.mobile.sip.IncomingSipCall
import gr.selredex.mobile.sip.SipCallState
import gr.selredex.mobile.sip.SipEngine
import gr.selredex.mobile.sip.SipEngineObserver
import gr.selredex.mobile.util.PhoneKind

import java.util.concurrent.Executors

import org.linphone.core.RegistrationState

/**
 * SipEngine callbacks are moved onto the UI thread with runOnUiThread before they touch any field
 * or view.
 */
class IncomingCallActivity : AppCompatActivity(), SipEngineObserver {
    /**
     * Runs every CRM lookup and save off the UI thread, one at a time and in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var incomingCall: IncomingSipCall? = null
    /**
     * Selects which panels render() builds, and starts as LOADING until the first lookup outcome
     * arrives.
     */
    private var contactMode: ContactMode = ContactMode.LOADING
    private var existingContact: ContactRecord? = null
    private var statusMessage: String = "Αναζήτηση πελάτη στο ERP…"
    private var callState: SipCallState = SipCallState.RINGING
    /**
     * Holds the normalized number of the last lookup that was started, so startLookup can skip a
     * repeat lookup for the same number when it is not forced.
     */
    private var lookupPhone: String = ""

    /**
     * These references point at inputs currently on screen and are null otherwise, because
     * render() clears them before building the panels.
     */
    private var firstNameInput: TextInputLayout? = null
    private var lastNameInput: TextInputLayout? = null
    private var mobileInput: TextInputLayout? = null
    private var landlineInput: TextInputLayout? = null
    private var propertyInput: TextInputLayout? = null
    private var saveButton: MaterialButton? = null

    /**
     * The form fields are what survives each layout rebuild, and save() reads them rather than the
     * views.
     */
    private var formFirstName: String = ""
    private var formLastName: String = ""
    private var formMobile: String = ""
    private var formLandline: String = ""
    private var formGender: Gender = Gender.UNSPECIFIED
    /**
     * Stored as a set, so checking a role chip that is already recorded does not add it twice.
     */
    private val formRoles = mutableSetOf<String>()
    private var formPropertyCode: String = ""
    /**
     * While true, each rebuild draws the save button disabled with a progress label.
     */
    private var isSaving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity can show over the lock screen and turns the display on, so a ringing call
        // is visible on a locked device.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Registering before the first render means that call-state changes from this point on
        // re-render the screen.
        SipEngine.addObserver(this)
        loadCurrentCall()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later calls to getIntent see the newest one.
        setIntent(intent)
        // The current inputs are read now, because loadCurrentCall rebuilds the layout.
        captureForm()
        // Forcing the lookup repeats it even if the number matches the previous lookup.
        loadCurrentCall(force = true)
    }

    override fun onDestroy() {
        // Unregistering stops SipEngine from calling back into an activity that is being
        // destroyed.
        SipEngine.removeObserver(this)
        // Interrupts any lookup or save that is running and discards the ones still queued.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Typed text is saved first, because render() below replaces every input view.
        captureForm()
        super.onConfigurationChanged(newConfig)
        render()
    }

    override fun onIncomingCall(call: IncomingSipCall) {
        runOnUiThread {
            // Typed values are captured before the new call rebuilds the form.
            captureForm()
            // The new call becomes the reference that pending lookup results are compared against.
            incomingCall = call
            initializeFormFromCall(call)
            startLookup(call, force = true)
        }
    }

    override fun onRegistrationChanged(
        state: RegistrationState,
        message: String
    ) {
        // Registration changes are not shown on this screen.
    }

    override fun onCallStateChanged(state: SipCallState, message: String) {
        runOnUiThread {
            callState = state
            // Only an error replaces the status text; other states keep the lookup message and
            // change only the call controls.
            if (state == SipCallState.ERROR) {
                statusMessage = message
            }
            captureForm()
            render()
        }
    }

    /**
     * With force false, a lookup for the same number that has not failed is skipped and the screen
     * is only redrawn.
     */
    private fun loadCurrentCall(force: Boolean = false) {
        val call = SipEngine.currentIncomingCall
        // With no active call, the screen falls to ERROR mode; its retry button then does nothing,
        // because incomingCall stays null.
        if (call == null) {
            contactMode = ContactMode.ERROR
            statusMessage = "Η κλήση δεν είναι πλέον ενεργή"
            render()
            return
        }
        incomingCall = call
        initializeFormFromCall(call)
        startLookup(call, force)
    }

    private fun initializeFormFromCall(call: IncomingSipCall) {
        // The numbers are prefilled only when both are empty, so digits the user has already typed
        // survive a replacing call; if the mobile field holds 6912345678, the new call's numbers
        // are not copied.
        if (formMobile.isBlank() && formLandline.isBlank()) {
            formMobile = call.phone.mobile
            formLandline = call.phone.landline
        }
    }

    private fun startLookup(call: IncomingSipCall, force: Boolean) {
        // Hidden and unrecognized numbers skip the CRM entirely and go straight to the new-contact
        // form, leaving lookupPhone unchanged.
        when (call.phone.kind) {
            PhoneKind.HIDDEN -> {
                existingContact = null
                contactMode = ContactMode.NEW
                statusMessage = "Κλήση με απόκρυψη — δημιουργία νέου πελάτη"
                render()
                return
            }

            PhoneKind.UNKNOWN -> {
                existingContact = null
                contactMode = ContactMode.NEW
                statusMessage = "Μη αναγνωρισμένη μορφή αριθμού — δημιουργία νέου πελάτη"
                render()
                return
            }

            else -> Unit
        }
        // A repeat of the lookup that last succeeded is skipped; an ERROR mode always lets the
        // lookup run again.
        if (!force && lookupPhone == call.phone.normalized && contactMode != ContactMode.ERROR) {
            render()
            return
        }

        // The number is recorded before the request starts, so a non-forced call for the same
        // number while it is still loading is skipped.
        lookupPhone = call.phone.normalized
        contactMode = ContactMode.LOADING
        statusMessage = "Αναζήτηση πελάτη στο ERP…"
        render()
        executor.execute {
            // A fresh client is built for each request, and the call blocks this worker thread
            // until it returns.
            val result = CrmApiClient(this).lookupContact(call.phone.normalized)
            runOnUiThread {
                // A newer call may have replaced this one while the request ran.
                if (incomingCall != call) return@runOnUiThread
                // Each of the three outcomes sets existingContact and contactMode together, so
                // EXISTING is only ever paired with the contact that was found.
                when (result) {
                    is LookupResult.Found -> {
                        existingContact = result.contact
                        contactMode = ContactMode.EXISTING
                        statusMessage = "Βρέθηκε υπάρχων πελάτης"
                    }

                    LookupResult.NotFound -> {
                        existingContact = null
                        contactMode = ContactMode.NEW
                        statusMessage = "Δεν βρέθηκε πελάτης — νέα εγγραφή"
                    }

                    is LookupResult.Failed -> {
                        existingContact = null
                        contactMode = ContactMode.ERROR
                        statusMessage = result.message
                    }
                }
                render()
            }
        }
    }

    /**
     * Builds the entire screen again from the fields and must run on the UI thread; callers that
     * may hold unsaved edits call captureForm() first.
     */
    private fun render() {
        val call = incomingCall
        // The replaced layout's inputs are dropped; the panels built below set the ones they show,
        // so captureForm reads only inputs on screen.
        firstNameInput = null
        lastNameInput = null
        mobileInput = null
        landlineInput = null
        propertyInput = null
        val root = UiFactory.vertical(this)
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.ivory))

        root.addView(
            UiFactory.header(
                context = this,
                title = "Εισερχόμενη κλήση",
                subtitle = when {
                    call == null -> "Χωρίς ενεργή κλήση"
                    call.phone.kind == PhoneKind.HIDDEN -> "Απόκρυψη αριθμού"
                    call.phone.normalized.isNotBlank() -> call.phone.normalized
                    else -> "Άγνωστος αριθμός"
                }
            )
        )
        // The call controls sit outside the scroll view, so answer and hang-up stay visible
        // however long the form gets.
        root.addView(buildCallControls())

        val scroll = ScrollView(this).apply {
            isFillViewport = true
        }
        val content = UiFactory.vertical(this, 12).also { scroll.addView(it) }

        content.addView(
            UiFactory.statusPill(
                context = this,
                value = statusMessage,
                good = contactMode == ContactMode.EXISTING || contactMode == ContactMode.NEW
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(dp(12), dp(10), dp(12), dp(4))
                }
            }
        )

        when (contactMode) {
            ContactMode.LOADING -> {
                content.addView(
                    ProgressBar(this).apply {
                        isIndeterminate = true
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(90)
                        )
                    }
                )
            }

            ContactMode.ERROR -> content.addView(buildErrorPanel())

            ContactMode.EXISTING -> {
                // EXISTING is set only in the Found branch, together with the contact, so this is
                // expected to be non-null here.
                val contact = requireNotNull(existingContact)
                addAdaptivePanels(
                    parent = content,
                    left = buildExistingContactPanel(contact),
                    right = buildInquiryPanel(existingContact = true)
                )
            }

            ContactMode.NEW -> {
                addAdaptivePanels(
                    parent = content,
                    left = buildNewContactPanel(),
                    right = buildInquiryPanel(existingContact = false)
                )
            }
        }

        // A height of zero with weight 1 makes the scroll view take all the height left below the
        // header and the controls.
        root.addView(
            scroll,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        // Replacing the content view drops the old view tree, including its listeners and inputs.
        setContentView(root)
    }

    private fun buildCallControls(): View {
        val panel = UiFactory.horizontal(this, 10).apply {
            gravity = Gravity.CENTER
            setBackgroundColor(ContextCompat.getColor(context, R.color.navy_dark))
        }

        // RINGING offers decline and answer, CONNECTED offers hang-up and mute, and every other
        // state shows only the call-ended text.
        when (callState) {
            SipCallState.RINGING -> {
                panel.addView(
                    actionButton(
                        label = "Απόρριψη",
                        colorRes = R.color.red
                    ) {
                        // The screen is not changed here; the redraw follows the state change that
                        // SipEngine reports through onCallStateChanged.
                        SipEngine.declineCurrentCall()
                    }
                )
                panel.addView(
                    actionButton(
                        label = "Απάντηση",
                        colorRes = R.color.green
                    ) {
                        SipEngine.acceptCurrentCall()
                    }
                )
            }

            SipCallState.CONNECTED -> {
                panel.addView(
                    actionButton(
                        label = "Τερματισμός",
                        colorRes = R.color.red
                    ) {
                        SipEngine.hangUp()
                    }
                )
                panel.addView(
                    actionButton(
                        label = if (SipEngine.isMicrophoneMuted()) "Άνοιγμα μικροφώνου" else "Σίγαση",
                        colorRes = R.color.champagne_gold
                    ) {
                        SipEngine.setMicrophoneMuted(!SipEngine.isMicrophoneMuted())
                        // A forced redraw is needed so the label reflects the new mute state.
                        captureForm()
                        render()
                    }
                )
            }

            else -> {
                panel.addView(
                    UiFactory.text(
                        context = this,
                        value = "Η τηλεφωνική κλήση ολοκληρώθηκε",
                        sp = 14,
                        colorRes = R.color.beige,
                        bold = true
                    )
                )
            }
        }

        return panel
    }

    private fun actionButton(label: String, colorRes: Int, action: () -> Unit): MaterialButton {
        return MaterialButton(this).apply {
            text = label
            isAllCaps = false
            // Buttons on the gold background get navy text, and all other colors get white text.
            setTextColor(ContextCompat.getColor(context, if (colorRes == R.color.champagne_gold) R.color.navy else R.color.white))
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
            cornerRadius = dp(18)
            setOnClickListener { action() }
            // Zero width with weight 1 splits the row equally between the buttons, whatever their
            // labels are.
            layoutParams = LinearLayout.LayoutParams(
                0,
                dp(52),
                1f
            ).apply {
                setMargins(dp(6), 0, dp(6), 0)
            }
        }
    }

    private fun buildErrorPanel(): View {
        val contentColumn = UiFactory.vertical(this, 16)
        contentColumn.addView(
            UiFactory.sectionTitle(this, "Δεν ήταν δυνατή η αναζήτηση στο ERP")
        )
        contentColumn.addView(
            UiFactory.text(
                context = this,
                value = statusMessage,
                sp = 14,
                colorRes = R.color.red
            )
        )
        contentColumn.addView(
            UiFactory.primaryButton(this, "Επανάληψη αναζήτησης") {
                // Retrying always forces a fresh lookup, and does nothing if there is no current
                // call.
                incomingCall?.let { startLookup(it, force = true) }
            }
        )
        contentColumn.addView(
            UiFactory.secondaryButton(this, "Νέα εγγραφή χωρίς αναζήτηση") {
                // Switches to the new-contact form without a lookup; existingContact is left as it
                // is.
                contactMode = ContactMode.NEW
                statusMessage = "Χειροκίνητη δημιουργία νέου πελάτη"
                render()
            }
        )
        return UiFactory.card(this, contentColumn)
    }

    /**
     * Shows the found contact read-only, and skips each detail row whose value is blank or
     * unspecified.
     */
    private fun buildExistingContactPanel(contact: ContactRecord): View {
        val content = UiFactory.vertical(this, 16)

        content.addView(UiFactory.sectionTitle(this, "Καρτέλα Πελάτη"))
        content.addView(
            UiFactory.text(
                context = this,
                value = contact.displayName,
                sp = 23,
                colorRes = R.color.navy,
                bold = true
            )
        )

        if (contact.mobile.isNotBlank()) content.addDetail("Κινητό", contact.mobile)
        if (contact.landline.isNotBlank()) content.addDetail("Σταθερό", contact.landline)
        if (contact.email.isNotBlank()) content.addDetail("Email", contact.email)
        if (contact.gender != Gender.UNSPECIFIED) content.addDetail("Φύλο", contact.gender.greekLabel)

        if (contact.roles.isNotEmpty()) {
            content.addView(
                UiFactory.text(
                    context = this,
                    value = "Ιδιότητα",
                    sp = 14,
                    colorRes = R.color.grey,
                    bold = true
                ).apply {
                    setPadding(0, dp(12), 0, dp(5))
                }
            )
            content.addView(
                ChipGroup(this).apply {
                    isSingleLine = false
                    contact.roles.forEach { role ->
                        addView(UiFactory.chip(context, role, checked = true).apply { isEnabled = false })
                    }
                }
            )
        }

        content.addView(
            UiFactory.text(
                context = this,
                value = "Η καρτέλα άνοιξε αυτόματα από τον αριθμό της κλήσης.",
                sp = 13,
                colorRes = R.color.green
            ).apply {
                setPadding(0, dp(14), 0, 0)
            }
        )

        return content
    }

    /**
     * Adds a label and value row, with the label taking 35% of the width and the value 65%.
     */
    private fun LinearLayout.addDetail(label: String, value: String) {
        val row = UiFactory.horizontal(this@IncomingCallActivity).apply {
            addView(
                UiFactory.text(this@IncomingCallActivity, label, 14, R.color.grey, true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.35f)
            )
            addView(
                UiFactory.text(this@IncomingCallActivity, value, 15, R.color.navy),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.65f)
            )
            setPadding(0, dp(7), 0, dp(7))
        }
        addView(row)
    }

    private fun buildNewContactPanel(): View {
        val content = UiFactory.vertical(this, 16)
        content.addView(UiFactory.sectionTitle(this, "Νέα Εγγραφή Πελάτη"))

        // Each input starts from its saved form field, which is how typed text survives a rebuild;
        // the references let captureForm() read the inputs back.
        firstNameInput = UiFactory.input(this, "Όνομα", formFirstName)
        lastNameInput = UiFactory.input(this, "Επώνυμο", formLastName)
        // The phone inputs are limited to 10 characters, which matches the ten digits the checks
        // in save() expect.
        mobileInput = UiFactory.input(this, "Κινητό", formMobile, InputType.TYPE_CLASS_PHONE, 10)
        landlineInput = UiFactory.input(this, "Σταθερό", formLandline, InputType.TYPE_CLASS_PHONE, 10)

        firstNameInput?.let { content.addView(it) }
        lastNameInput?.let { content.addView(it) }
        mobileInput?.let { content.addView(it) }
        landlineInput?.let { content.addView(it) }

        content.addView(
            UiFactory.text(this, "Φύλο", 15, R.color.navy, bold = true).apply {
                setPadding(0, dp(8), 0, dp(4))
            }
        )
        // At most one chip can be checked, and none may be. Unchecking the chosen chip clears
        // formGender.
        val genderGroup = ChipGroup(this).apply {
            isSingleSelection = true
            isSelectionRequired = false
            val male = UiFactory.chip(context, "Άνδρας", checked = formGender == Gender.MALE).apply {
                // ChipGroup's single-selection logic works with view ids, so each chip gets a
                // generated one.
                id = View.generateViewId()
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) formGender = Gender.MALE else if (formGender == Gender.MALE) formGender = Gender.UNSPECIFIED
                }
            }
            val female = UiFactory.chip(context, "Γυναίκα", checked = formGender == Gender.FEMALE).apply {
                id = View.generateViewId()
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) formGender = Gender.FEMALE else if (formGender == Gender.FEMALE) formGender = Gender.UNSPECIFIED
                }
            }
            addView(male)
            addView(female)
        }
        content.addView(genderGroup)
        return content
    }

    private fun buildInquiryPanel(existingContact: Boolean): View {
        val content = UiFactory.vertical(this, 16)
        content.addView(
            UiFactory.sectionTitle(
                this,
                if (existingContact) "Νέα Ζήτηση" else "Ιδιότητα & Ζήτηση"
            )
        )

        // Roles are chosen here only for a new contact; an existing contact keeps the roles it
        // already has.
        if (!existingContact) {
            content.addView(
                UiFactory.text(this, "Ιδιότητα", 15, R.color.navy, bold = true).apply {
                    setPadding(0, 0, 0, dp(5))
                }
            )
            content.addView(
                ChipGroup(this).apply {
                    isSingleLine = false
                    ContactRoles.all.forEach { role ->
                        addView(
                            UiFactory.chip(context, role, checked = formRoles.contains(role)).apply {
                                // Roles and gender are written straight into the form fields by
                                // their listeners, so captureForm() does not need to read them.
                                setOnCheckedChangeListener { _, isChecked ->
                                    if (isChecked) formRoles.add(role) else formRoles.remove(role)
                                }
                            }
                        )
                    }
                }
            )
        }

        content.addView(
            UiFactory.text(
                this,
                "Ο/Η Πελάτης/α ενδιαφέρεται για το ακίνητο με κωδικό:",
                14,
                R.color.navy,
                bold = true
            ).apply {
                setPadding(0, dp(16), 0, dp(5))
            }
        )

        propertyInput = UiFactory.input(
            context = this,
            label = "Έως 10 αριθμητικά ψηφία",
            value = formPropertyCode,
            inputType = InputType.TYPE_CLASS_NUMBER,
            maxLength = 10
        )
        propertyInput?.let { content.addView(it) }

        content.addView(
            UiFactory.text(
                this,
                "Αν συμπληρωθεί κωδικός, θα δημιουργηθεί αυτόματα νέα Ζήτηση στο ERP.",
                13,
                R.color.grey
            )
        )

        // The button's state comes from isSaving, because render() rebuilds the button in the
        // middle of a save.
        val button = UiFactory.primaryButton(this, "Αποθήκευση & Κλείσιμο") { save() }.apply {
            isEnabled = !isSaving
            text = if (isSaving) "Αποθήκευση…" else "Αποθήκευση & Κλείσιμο"
        }
        saveButton = button
        content.addView(button)
        return content
    }

    /**
     * Wraps each panel in a card and stacks the two cards in the parent, left first.
     */
    private fun addAdaptivePanels(parent: LinearLayout, left: View, right: View) {
        val leftCard = UiFactory.card(this, left, margin = 8)
        val rightCard = UiFactory.card(this, right, margin = 8)
        parent.addView(leftCard)
        parent.addView(rightCard)
    }

    /**
     * Reads only inputs currently on screen, so form fields for panels that are not shown keep
     * their last values.
     */
    private fun captureForm() {
        firstNameInput?.let { formFirstName = UiFactory.inputText(it) }
        lastNameInput?.let { formLastName = UiFactory.inputText(it) }
        mobileInput?.let { formMobile = UiFactory.inputText(it) }
        landlineInput?.let { formLandline = UiFactory.inputText(it) }
        propertyInput?.let { formPropertyCode = UiFactory.inputText(it) }
    }

    /**
     * Captures the form first, then checks it in order and stops at the first failure, showing a
     * toast or marking the input that failed.
     */
    private fun save() {
        captureForm()
        val call = incomingCall
        if (call == null) {
            Toast.makeText(this, "Δεν υπάρχουν στοιχεία κλήσης", Toast.LENGTH_LONG).show()
            return
        }

        // A name is required only for a new contact, and either the first name or the last name is
        // enough.
        if (existingContact == null && formFirstName.isBlank() && formLastName.isBlank()) {
            Toast.makeText(this, "Συμπλήρωσε όνομα ή επώνυμο", Toast.LENGTH_LONG).show()
            return
        }
        // Blank numbers are allowed. 6912345678 passes as a mobile number, while 2101234567
        // entered as a mobile fails here.
        if (formMobile.isNotBlank() && !formMobile.matches(Regex("^69\\d{8}$"))) {
            mobileInput?.error = "Το κινητό πρέπει να είναι 69xxxxxxxx"
            return
        }
        if (formLandline.isNotBlank() && !formLandline.matches(Regex("^2\\d{9}$"))) {
            landlineInput?.error = "Το σταθερό πρέπει να είναι 2xxxxxxxxx"
            return
        }
        // Blank is allowed; otherwise the code must be one to ten digits, such as 12345.
        if (formPropertyCode.isNotBlank() && !formPropertyCode.matches(Regex("^\\d{1,10}$"))) {
            propertyInput?.error = "Έως 10 αριθμητικά ψηφία"
            return
        }

        // Each value comes from the existing contact when there is one, so form values are used
        // only for a new contact.
        val draft = ContactDraft(
            firstName = existingContact?.firstName ?: formFirstName,
            lastName = existingContact?.lastName ?: formLastName,
            mobile = existingContact?.mobile ?: formMobile,
            landline = existingContact?.landline ?: formLandline,
            gender = existingContact?.gender ?: formGender,
            roles = existingContact?.roles ?: formRoles.toList()
        )

        // The disabled button is drawn before the request is queued.
        isSaving = true
        render()
        // The contact and property code are copied into local values before the background task
        // runs.
        val contact = existingContact
        val propertyCode = formPropertyCode
        executor.execute {
            val result = CrmApiClient(this).saveContactAndInquiry(
                existingContact = contact,
                draft = draft,
                propertyCode = propertyCode,
                callId = call.callId,
                callerNumber = call.phone.normalized
            )
            runOnUiThread {
                isSaving = false
                // A success shows the closing dialog; a failure shows its message as status text
                // and a toast, and the redraw turns the save button back on.
                when (result) {
                    is SaveResult.Success -> showSuccess(result)
                    is SaveResult.Failed -> {
                        statusMessage = result.message
                        Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                        render()
                    }
                }
            }
        }
    }

    private fun showSuccess(result: SaveResult.Success) {
        // Uses displayCode, or the id if displayCode is blank; a blank displayCode with id 42
        // gives ": 42", both blank give no code, and a missing inquiry adds nothing.
        val inquiryText = result.inquiry?.let { inquiry ->
            val code = inquiry.displayCode.ifBlank { inquiry.id }
            "\nΔημιουργήθηκε η Ζήτηση${if (code.isNotBlank()) ": $code" else ""}."
        }.orEmpty()

        MaterialAlertDialogBuilder(this)
            .setTitle("Η εγγραφή ολοκληρώθηκε")
            .setMessage("Ο πελάτης αποθηκεύτηκε επιτυχώς.$inquiryText")
            .setPositiveButton("Κλείσιμο") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * Converts dp to pixels and truncates the result; at density 2.625, dp(18) is 47.25, which
     * becomes 47.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private enum class ContactMode {
        LOADING,
        EXISTING,
        NEW,
        ERROR
    }

    companion object {
        private const val EXTRA_CALL_ID = "callId"

        /**
         * CLEAR_TOP with SINGLE_TOP brings an existing instance to the top and sends it to
         * onNewIntent, so a running screen is reused rather than a second one started.
         */
        fun intent(context: Context, callId: String): Intent {
            return Intent(context, IncomingCallActivity::class.java)
                .putExtra(EXTRA_CALL_ID, callId)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
        }
    }
}
