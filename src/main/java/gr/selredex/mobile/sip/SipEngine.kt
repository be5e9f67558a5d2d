/*
 * Keeps one Linphone core for the app, registers a single SIP account built from AppSettings, and
 * follows one call at a time. Core listener callbacks write the volatile registration and call
 * fields, then pass each change to registered observers and to a broadcast Intent limited to this
 * app. The call controls do nothing until start has set up a core. stop tears the core down and
 * resets call state but keeps the last registration values. Incoming, connected and ending calls
 * also drive CallNotificationManager.
 */
package gr.selredex.mobile.sip

import android.content.Context
import android.content.Intent
import android.util.Log
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.PhoneClassifier
import java.util.concurrent.CopyOnWriteArraySet
import org.linphone.core.Account
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

object SipEngine {
    const val ACTION_SIP_STATE = "gr.selredex.mobile.SIP_STATE"
    const val EXTRA_REGISTRATION_STATE = "registrationState"
    const val EXTRA_CALL_STATE = "callState"
    const val EXTRA_MESSAGE = "message"

    private const val TAG = "VeloraSipEngine"

    /**
     * A copy-on-write set lets callbacks iterate while observers are added or removed from other
     * threads; adding the same observer twice keeps one entry.
     */
    private val observers = CopyOnWriteArraySet<SipEngineObserver>()

    /**
     * Volatile so readers on any thread see the latest value written by the core listener or
     * updateRegistration.
     */
    @Volatile
    var registrationState: RegistrationState = RegistrationState.None
        private set

    @Volatile
    var registrationMessage: String = "Δεν έχει ξεκινήσει"
        private set

    @Volatile
    var callState: SipCallState = SipCallState.IDLE
        private set

    /**
     * Private, but addObserver replays it to each new observer.
     */
    @Volatile
    private var callMessage: String = "Αναμονή για κλήση"

    @Volatile
    var currentIncomingCall: IncomingSipCall? = null
        private set

    /**
     * Set only once the account is configured; stop and a failed start set it back to null.
     */
    private var core: Core? = null
    private var currentCall: Call? = null
    private var appContext: Context? = null
    /**
     * Compared with equals in start to skip a restart when the settings have not changed.
     */
    private var lastSettings: AppSettings? = null

    private val coreListener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState,
            message: String,
        ) {
            // Core callbacks write the same fields as updateRegistration; a blank message becomes
            // the enum name, e.g. "" with Ok gives "Ok".
            registrationState = state
            registrationMessage = message.ifBlank { state.name }
            observers.forEach { it.onRegistrationChanged(state, registrationMessage) }
            broadcastState(registration = state.name, message = registrationMessage)
        }

        override fun onCallStateChanged(
            core: Core,
            call: Call,
            state: Call.State,
            message: String,
        ) {
            Log.i(TAG, "Call state=$state message=$message")
            when (state) {
                // Both incoming states route here, so the call is announced by whichever arrives
                // first; handleIncomingCall ignores the repeat.
                Call.State.IncomingReceived,
                Call.State.IncomingEarlyMedia,
                -> handleIncomingCall(call)

                Call.State.Connected,
                Call.State.StreamsRunning,
                -> {
                    // Tracks the call even if no incoming call was announced, but the ongoing
                    // notification needs currentIncomingCall.
                    currentCall = call
                    notifyCallState(SipCallState.CONNECTED, "Η κλήση είναι ενεργή")
                    appContext?.let { ctx ->
                        currentIncomingCall?.let { CallNotificationManager.showOngoing(ctx, it) }
                    }
                }

                // Both states can arrive for one call; after the first clears currentCall, the
                // second also passes finishCall's guard.
                Call.State.End,
                Call.State.Released,
                -> finishCall(call, SipCallState.ENDED, "Η κλήση ολοκληρώθηκε")

                // Keeps the core's error text when it has one.
                Call.State.Error -> finishCall(
                    call,
                    SipCallState.ERROR,
                    message.ifBlank { "Η κλήση τερματίστηκε με σφάλμα" },
                )

                else -> Unit
            }
        }
    }

    /**
     * Missing SIP settings report Failed and return before any running core is touched. A live
     * core with equal settings is left alone; otherwise the old core is stopped first.
     */
    @Synchronized
    fun start(context: Context, settings: AppSettings) {
        appContext = context.applicationContext
        if (!settings.isSipConfigured) {
            updateRegistration(
                RegistrationState.Failed,
                "Δεν έχουν συμπληρωθεί τα στοιχεία SIP",
            )
            return
        }

        // Already running with the same settings: nothing to restart.
        if (core != null && lastSettings == settings) {
            return
        }

        stop()
        // Set again after stop.
        appContext = context.applicationContext
        lastSettings = settings

        val linphoneFactory = Factory.instance()
        linphoneFactory.setDebugMode(false, "Velora-Mobile")

        val linphoneCore = linphoneFactory.createCore(null, null, context.applicationContext)
        linphoneCore.addListener(coreListener)
        // Auto-iterate lets Linphone drive its own event loop, so listener callbacks fire without
        // the app polling the core.
        linphoneCore.isAutoIterateEnabled = true
        linphoneCore.isKeepAliveEnabled = true
        linphoneCore.isNativeRingingEnabled = true

        // Matching ignores case, and any other value, including blank, falls back to UDP; e.g.
        // "tls" gives Tls.
        val transport = when (settings.sipTransport.uppercase()) {
            "TCP" -> TransportType.Tcp
            "TLS" -> TransportType.Tls
            else -> TransportType.Udp
        }

        val host = settings.pbxHost.trim()
        val identity = "sip:${settings.sipExtension}@$host"
        val serverAddress = "sip:$host:${settings.pbxPort}"

        // requireNotNull throws IllegalArgumentException with this text when the string does not
        // parse.
        val identityAddress = requireNotNull(linphoneFactory.createAddress(identity)) {
            "Μη έγκυρη ταυτότητα SIP"
        }
        val asteriskAddress = requireNotNull(linphoneFactory.createAddress(serverAddress)) {
            "Μη έγκυρη διεύθυνση Asterisk"
        }.apply {
            this.transport = transport
        }

        // The password is given in plain form with no realm; the trimmed host is the domain.
        val authInfo = linphoneFactory.createAuthInfo(
            settings.sipExtension,
            null,
            settings.sipPassword,
            null,
            null,
            host,
            null,
        )

        val accountParams = linphoneCore.createAccountParams().apply {
            this.identityAddress = identityAddress
            this.serverAddress = asteriskAddress
            isRegisterEnabled = true
            // Sends requests through the server address as outbound proxy.
            isOutboundProxyEnabled = true
            // Registration lifetime in seconds.
            expires = 300
        }
        val account = linphoneCore.createAccount(accountParams)

        linphoneCore.addAuthInfo(authInfo)
        linphoneCore.addAccount(account)
        linphoneCore.defaultAccount = account

        // Assigned before start so stop and the failure path below can find it.
        core = linphoneCore

        // Reported before start so observers see Progress ahead of any core callback.
        updateRegistration(RegistrationState.Progress, "Σύνδεση με το Asterisk…")

        try {
            linphoneCore.start()
        } catch (err: Throwable) {
            // Undoes the listener and core, clears lastSettings so the next start retries, reports
            // Failed, then rethrows to the caller.
            runCatching { linphoneCore.removeListener(coreListener) }
            runCatching { linphoneCore.stop() }
            core = null
            lastSettings = null
            updateRegistration(
                RegistrationState.Failed,
                err.message ?: "Αποτυχία εκκίνησης του SIP client",
            )
            throw err
        }
    }

    @Synchronized
    fun stop() {
        // Errors from the core are swallowed so the fields below are always reset.
        runCatching {
            core?.removeListener(coreListener)
            core?.stop()
        }
        core = null
        currentCall = null
        currentIncomingCall = null
        lastSettings = null
        callState = SipCallState.IDLE
        // Registration fields are left as they were, and observers are not told of IDLE.
        callMessage = "Αναμονή για κλήση"
    }

    /**
     * Replays the current state at once on the caller's thread: registration, then the incoming
     * call if any, then the call state.
     */
    fun addObserver(observer: SipEngineObserver) {
        observers.add(observer)
        observer.onRegistrationChanged(registrationState, registrationMessage)
        currentIncomingCall?.let { observer.onIncomingCall(it) }
        observer.onCallStateChanged(callState, callMessage)
    }

    fun removeObserver(observer: SipEngineObserver) {
        observers.remove(observer)
    }

    fun acceptCurrentCall(): Boolean {
        // Falls back to the core's current call when none is tracked; false with no core or call.
        // accept returns 0 on success.
        val call = currentCall ?: core?.currentCall ?: return false
        return call.accept() == 0
    }

    fun declineCurrentCall(): Boolean {
        val call = currentCall ?: core?.currentCall ?: return false
        // terminate also serves hangUp.
        return call.terminate() == 0
    }

    fun hangUp(): Boolean = declineCurrentCall()

    fun setMicrophoneMuted(muted: Boolean) {
        // No effect before a core exists.
        core?.isMicEnabled = !muted
    }

    /**
     * With no core the comparison is null == false, so it reports not muted.
     */
    fun isMicrophoneMuted(): Boolean = core?.isMicEnabled == false

    fun setNetworkReachable(reachable: Boolean) {
        core?.setNetworkReachable(reachable)
    }

    private fun handleIncomingCall(call: Call) {
        // A repeat notification for an already announced call is ignored.
        if (currentCall == call && currentIncomingCall != null) return
        // A second call while one is tracked is not announced; the tracked call stays current.
        if (currentCall != null && currentCall != call) return

        currentCall = call
        val remote = call.remoteAddress
        // A missing username becomes "" before it is classified.
        val remoteNumber = remote.username.orEmpty()
        val displayName = remote.displayName.orEmpty()
        val phone = PhoneClassifier.classify(remoteNumber)
        // With no call id in the log, a time-plus-hash id is built instead.
        val callId = call.callLog?.callId.orEmpty().ifBlank {
            "${System.currentTimeMillis()}-${call.hashCode()}"
        }

        val incoming = IncomingSipCall(
            callId,
            remote.asStringUriOnly(),
            displayName,
            phone,
        )
        currentIncomingCall = incoming
        // Observers get the call details before the RINGING state.
        observers.forEach { it.onIncomingCall(incoming) }
        notifyCallState(SipCallState.RINGING, "Εισερχόμενη κλήση")

        appContext?.let { ctx ->
            CallNotificationManager.showIncoming(ctx, incoming)
        }
    }

    private fun finishCall(call: Call, state: SipCallState, message: String) {
        // Another call that ends while one is tracked finishes nothing.
        if (currentCall != null && currentCall != call) return
        notifyCallState(state, message)
        // Clears the call notifications, then the tracked call.
        appContext?.let { CallNotificationManager.cancelCall(it) }
        currentCall = null
        currentIncomingCall = null
    }

    private fun notifyCallState(state: SipCallState, message: String) {
        // Fields are written before observers and the broadcast run, so both see the new state.
        callState = state
        callMessage = message
        observers.forEach { it.onCallStateChanged(state, message) }
        broadcastState(callState = state.name, message = message)
    }

    private fun updateRegistration(state: RegistrationState, message: String) {
        registrationState = state
        registrationMessage = message
        observers.forEach { it.onRegistrationChanged(state, message) }
        broadcastState(registration = state.name, message = message)
    }

    private fun broadcastState(
        registration: String? = null,
        callState: String? = null,
        message: String,
    ) {
        // Nothing is broadcast before start has stored a context.
        val ctx = appContext ?: return
        // setPackage keeps delivery to this app's own receivers.
        val intent = Intent(ACTION_SIP_STATE).setPackage(ctx.packageName)
        // Only non-null states become extras, so each broadcast carries either a registration or a
        // call state, plus the message.
        registration?.let { intent.putExtra(EXTRA_REGISTRATION_STATE, it) }
        callState?.let { intent.putExtra(EXTRA_CALL_STATE, it) }
        intent.putExtra(EXTRA_MESSAGE, message)
        ctx.sendBroadcast(intent)
    }
}
