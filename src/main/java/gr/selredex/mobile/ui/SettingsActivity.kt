package gr.selredex.mobile.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout

import gr.selredex.mobile.R
import gr.selredex.mobile.crm.CrmApiClient
import gr.selredex.mobile.sip.SipEngine
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.SecureSettings

import java.util.concurrent.Executors

import org.linphone.core.RegistrationState

/**
 * The launcher: SIP and ERP settings, saved encrypted by SecureSettings, the SIP registration
 * status and the ERP connection test.
 */
class SettingsActivity : AppCompatActivity() {
    private val executor = Executors.newSingleThreadExecutor()
    private var transport = "UDP"

    private lateinit var extensionInput: TextInputLayout
    private lateinit var sipPasswordInput: TextInputLayout
    private lateinit var hostInput: TextInputLayout
    private lateinit var portInput: TextInputLayout
    private lateinit var erpUrlInput: TextInputLayout
    private lateinit var erpUserInput: TextInputLayout
    private lateinit var erpPasswordInput: TextInputLayout
    private lateinit var sipStatus: LinearLayout
    private lateinit var erpStatus: LinearLayout

    /**
     * Registration broadcasts carry the state name; call state broadcasts carry none and are
     * skipped.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getStringExtra(SipEngine.EXTRA_REGISTRATION_STATE) ?: return
            showSipStatus(state == RegistrationState.Ok.name, intent.getStringExtra(SipEngine.EXTRA_MESSAGE).orEmpty())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val stored = SecureSettings(this).load()
        transport = stored.sipTransport
        setContentView(buildScreen(stored))
        // The app start may not have been allowed to start SIP from the background; a running
        // engine with the same settings ignores this.
        if (stored.isSipConfigured) SipService.start(this)
        requestCallPermissions()
    }

    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(this, stateReceiver, IntentFilter(SipEngine.ACTION_SIP_STATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        showSipStatus(SipEngine.registrationState == RegistrationState.Ok, SipEngine.registrationMessage)
    }

    override fun onStop() {
        unregisterReceiver(stateReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun buildScreen(stored: AppSettings): View {
        val root = UiFactory.vertical(this)
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.ivory))
        root.addView(UiFactory.header(this, "Ρυθμίσεις", "Τηλεφωνικό κέντρο και ERP"))

        val content = UiFactory.vertical(this, 12)
        sipStatus = UiFactory.vertical(this)
        content.addView(sipStatus)

        val sip = UiFactory.vertical(this, 16)
        sip.addView(UiFactory.sectionTitle(this, "Σύνδεση SIP (Asterisk)"))
        extensionInput = UiFactory.input(this, "Εσωτερικό SIP", stored.sipExtension)
        sipPasswordInput = UiFactory.input(this, "Κωδικός SIP", stored.sipPassword, PASSWORD)
        hostInput = UiFactory.input(this, "Διεύθυνση PBX", stored.pbxHost, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        portInput = UiFactory.input(this, "Θύρα PBX", stored.pbxPort.toString(), InputType.TYPE_CLASS_NUMBER, 5)
        listOf(extensionInput, sipPasswordInput, hostInput, portInput).forEach { sip.addView(it) }
        sip.addView(UiFactory.text(this, "Μεταφορά", 15, R.color.navy, bold = true))
        sip.addView(
            ChipGroup(this).apply {
                isSingleSelection = true
                listOf("UDP", "TCP", "TLS").forEach { value ->
                    addView(UiFactory.chip(context, value, checked = transport.equals(value, ignoreCase = true)).apply {
                        id = View.generateViewId()
                        setOnCheckedChangeListener { _, isChecked -> if (isChecked) transport = value }
                    })
                }
            }
        )
        content.addView(UiFactory.card(this, sip))

        val erp = UiFactory.vertical(this, 16)
        erp.addView(UiFactory.sectionTitle(this, "ERP (Mobile API)"))
        erpUrlInput = UiFactory.input(this, "Διεύθυνση ERP", stored.erpBaseUrl, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        erpUserInput = UiFactory.input(this, "Όνομα χρήστη ERP", stored.erpUsername)
        erpPasswordInput = UiFactory.input(this, "Κωδικός ERP", stored.erpPassword, PASSWORD)
        listOf(erpUrlInput, erpUserInput, erpPasswordInput).forEach { erp.addView(it) }
        erpStatus = UiFactory.vertical(this)
        erp.addView(erpStatus)
        erp.addView(UiFactory.secondaryButton(this, "Δοκιμή σύνδεσης ERP") { testErp() })
        content.addView(UiFactory.card(this, erp))

        content.addView(UiFactory.primaryButton(this, "Αποθήκευση") { save() })
        content.addView(UiFactory.spacer(this, 24))

        val scroll = ScrollView(this).apply { addView(content) }
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    /**
     * The stored ERP token is kept; an empty or invalid port falls back to the default 5060.
     */
    private fun typedSettings(): AppSettings = SecureSettings(this).load().copy(
        sipExtension = UiFactory.inputText(extensionInput),
        sipPassword = UiFactory.inputText(sipPasswordInput),
        pbxHost = UiFactory.inputText(hostInput),
        pbxPort = UiFactory.inputText(portInput).toIntOrNull() ?: AppSettings().pbxPort,
        sipTransport = transport,
        erpBaseUrl = UiFactory.inputText(erpUrlInput),
        erpUsername = UiFactory.inputText(erpUserInput),
        erpPassword = UiFactory.inputText(erpPasswordInput),
    )

    private fun save() {
        val settings = typedSettings()
        SecureSettings(this).save(settings)
        if (settings.isSipConfigured) SipService.start(this)
        Toast.makeText(this, "Οι ρυθμίσεις αποθηκεύτηκαν", Toast.LENGTH_LONG).show()
    }

    private fun testErp() {
        val settings = typedSettings()
        if (!settings.isErpConfigured) {
            showErpStatus(false, "Συμπλήρωσε διεύθυνση, όνομα χρήστη και κωδικό ERP")
            return
        }
        showErpStatus(false, "Έλεγχος σύνδεσης με το ERP…")
        executor.execute {
            val result = CrmApiClient(this).testConnection(settings)
            runOnUiThread {
                result.fold(
                    onSuccess = { showErpStatus(true, it) },
                    onFailure = { showErpStatus(false, it.message ?: "Αποτυχία σύνδεσης με το ERP") },
                )
            }
        }
    }

    private fun showSipStatus(good: Boolean, message: String) = showStatus(sipStatus, good, "SIP: $message")

    private fun showErpStatus(good: Boolean, message: String) = showStatus(erpStatus, good, message)

    private fun showStatus(box: LinearLayout, good: Boolean, message: String) {
        box.removeAllViews()
        box.addView(UiFactory.statusPill(this, message, good))
    }

    /**
     * The call screen needs the microphone, and from Android 13 notifications need a runtime
     * permission; only the missing ones are asked for.
     */
    private fun requestCallPermissions() {
        val wanted = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) ActivityCompat.requestPermissions(this, wanted.toTypedArray(), 1)
    }

    private companion object {
        const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
}
