package gr.selredex.mobile.sip

import gr.selredex.mobile.util.ClassifiedPhone

/**
 * The caller as SipEngine announces it: the call id, the remote SIP URI, the display name (empty
 * when none is sent) and the classified number.
 */
data class IncomingSipCall(
    val callId: String,
    val remoteUri: String,
    val displayName: String,
    val phone: ClassifiedPhone,
)
