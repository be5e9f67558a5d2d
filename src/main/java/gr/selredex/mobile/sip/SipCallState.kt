package gr.selredex.mobile.sip

/**
 * IDLE before any call, RINGING while an incoming call waits, CONNECTED once answered; ENDED and
 * ERROR close the call.
 */
enum class SipCallState {
    IDLE,
    RINGING,
    CONNECTED,
    ENDED,
    ERROR,
}
