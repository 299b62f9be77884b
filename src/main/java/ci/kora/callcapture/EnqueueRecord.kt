package ci.kora.callcapture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Entrée de mise en file d'upload sous forme d'Expo `Record`. */
class EnqueueRecord : Record {
    /**
     * Only callId and intentId may be null; the others fall back to defaults.
     */
    @Field val callId: String? = null

    @Field val callLogId: String = ""

    @Field val remoteE164: String = ""

    @Field val direction: String = "outbound"

    @Field val durationSec: Int = 0

    @Field val startedAt: Double = 0.0

    @Field val intentId: String? = null
}
