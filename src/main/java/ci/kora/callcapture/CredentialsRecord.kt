package ci.kora.callcapture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Identifiants entrants sous forme d'Expo `Record`. */
class CredentialsRecord : Record {
    @Field val accessToken: String = ""

    @Field val refreshToken: String = ""

    /**
     * Double because numbers cross the module bridge as Double; Credentials uses Long.
     */
    @Field val expiresAt: Double = 0.0
}
