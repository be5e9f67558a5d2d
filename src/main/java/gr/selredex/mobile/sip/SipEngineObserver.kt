/*
 * Callbacks for SipEngine changes; each defaults to doing nothing, so implementers override only
 * what they need.
 */
package gr.selredex.mobile.sip

import org.linphone.core.RegistrationState

interface SipEngineObserver {
    fun onRegistrationChanged(state: RegistrationState, message: String) = Unit
    fun onIncomingCall(call: IncomingSipCall) = Unit
    fun onCallStateChanged(state: SipCallState, message: String) = Unit
}
