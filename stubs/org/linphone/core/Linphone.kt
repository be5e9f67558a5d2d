/*
 * Stand-in for the linphone SDK (org.linphone.core), which no registry here serves: only the members
 * that the app calls, in the forms it calls them. There is no SIP/RTP stack and no PBX behind it.
 * Core.start() reports the default account's registration at once (Progress, then Ok when an auth
 * info for the identity's user was added, else Failed); Core.deliverIncomingCall plays the PBX's
 * part for the README's start and the tests, ringing the core that the app started while its
 * network is reachable. Callbacks run on the calling thread.
 */
package org.linphone.core

import android.content.Context
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

enum class RegistrationState { None, Progress, Ok, Cleared, Failed }

enum class TransportType { Udp, Tcp, Tls }

class Address(val username: String?, val domain: String, val port: Int, val displayName: String?) {
    var transport: TransportType = TransportType.Udp

    fun asStringUriOnly(): String =
        "sip:" + (username?.let { "$it@" } ?: "") + domain + (if (port > 0) ":$port" else "")

    companion object {
        // [ "Display Name" ] [<] sip[s]:[user@]host[:port][;params] [>]
        private val SIP_URI = Regex("""^\s*(?:"([^"]*)"\s*)?<?sips?:(?:([^@\s;<>]+)@)?([A-Za-z0-9.-]+)(?::(\d{1,5}))?(?:;[^\s<>]*)?>?\s*$""")

        internal fun parse(value: String): Address? {
            val match = SIP_URI.matchEntire(value) ?: return null
            val (name, user, host, port) = match.destructured
            return Address(user.ifEmpty { null }, host, port.toIntOrNull() ?: 0, name.ifEmpty { null })
        }
    }
}

class AuthInfo(val username: String, val password: String?, val domain: String?)

class AccountParams {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var isRegisterEnabled = false
    var isOutboundProxyEnabled = false
    var expires = 3600
}

class Account(val params: AccountParams)

class CallLog(val callId: String)

class Call(private val core: Core, val remoteAddress: Address, val callLog: CallLog) {
    enum class State { Idle, IncomingReceived, IncomingEarlyMedia, Connected, StreamsRunning, Error, End, Released }

    var state = State.Idle
        private set

    /** 0 when a ringing call is answered, -1 otherwise. */
    fun accept(): Int {
        if (state != State.IncomingReceived) return -1
        moveTo(State.Connected, "Connected")
        moveTo(State.StreamsRunning, "Streams running")
        return 0
    }

    /** 0 when a ringing or connected call is ended (declined or hung up), -1 when it has already ended. */
    fun terminate(): Int {
        if (state == State.Idle || state == State.End || state == State.Released) return -1
        moveTo(State.End, "Call terminated")
        moveTo(State.Released, "Call released")
        return 0
    }

    internal fun moveTo(next: State, message: String) {
        state = next
        core.callStateChanged(this, next, message)
    }
}

open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) = Unit
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) = Unit
}

class Core internal constructor() {
    private val listeners = CopyOnWriteArrayList<CoreListenerStub>()
    private val authInfos = CopyOnWriteArrayList<AuthInfo>()
    private var networkReachable = true

    var isAutoIterateEnabled = false
    var isKeepAliveEnabled = false
    var isNativeRingingEnabled = false
    var isMicEnabled = true
    var defaultAccount: Account? = null

    var currentCall: Call? = null
        private set

    fun addListener(listener: CoreListenerStub) {
        listeners.add(listener)
    }

    fun removeListener(listener: CoreListenerStub) {
        listeners.remove(listener)
    }

    fun createAccountParams() = AccountParams()

    fun createAccount(params: AccountParams) = Account(params)

    fun addAuthInfo(info: AuthInfo) {
        authInfos.add(info)
    }

    /** Only the default account registers here, so nothing more is kept. */
    fun addAccount(account: Account) = Unit

    fun setNetworkReachable(reachable: Boolean) {
        networkReachable = reachable
    }

    fun start(): Int {
        running = this
        val account = defaultAccount ?: return 0
        report(account, RegistrationState.Progress, "Registration in progress")
        val user = account.params.identityAddress?.username
        if (authInfos.any { it.username == user }) {
            report(account, RegistrationState.Ok, "Registration successful")
        } else {
            report(account, RegistrationState.Failed, "Unauthorized")
        }
        return 0
    }

    fun stop() {
        currentCall?.terminate()
        if (running === this) running = null
    }

    private fun report(account: Account, state: RegistrationState, message: String) {
        listeners.forEach { it.onAccountRegistrationStateChanged(this, account, state, message) }
    }

    internal fun callStateChanged(call: Call, state: Call.State, message: String) {
        currentCall = if (state == Call.State.Released || state == Call.State.Error) null else call
        listeners.forEach { it.onCallStateChanged(this, call, state, message) }
    }

    companion object {
        @Volatile
        private var running: Core? = null

        /**
         * Not part of linphone: the PBX's part. Rings the core that the app started with a call from
         * the given SIP address; null when no core runs, its network is unreachable or the address
         * is invalid.
         */
        fun deliverIncomingCall(from: String): Call? {
            val core = running?.takeIf { it.networkReachable } ?: return null
            val address = Address.parse(from) ?: return null
            val call = Call(core, address, CallLog(UUID.randomUUID().toString()))
            call.moveTo(Call.State.IncomingReceived, "Incoming call")
            return call
        }
    }
}

class Factory private constructor() {
    fun setDebugMode(enable: Boolean, tag: String) = Unit

    fun createCore(config: String?, factoryConfig: String?, context: Context) = Core()

    fun createAddress(address: String): Address? = Address.parse(address)

    fun createAuthInfo(
        username: String,
        userid: String?,
        passwd: String?,
        ha1: String?,
        realm: String?,
        domain: String?,
        algorithm: String?,
    ) = AuthInfo(username, passwd, domain)

    companion object {
        private val factory = Factory()

        @JvmStatic
        fun instance() = factory
    }
}
