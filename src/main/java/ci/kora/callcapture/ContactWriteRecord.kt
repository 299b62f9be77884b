/*
 * Expo record for an incoming phone-book write; defaults are empty strings, null given and family
 * names, and no phones.
 */
package ci.kora.callcapture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Écriture carnet entrante sous forme d'Expo `Record`. */
class ContactWriteRecord : Record {
    @Field val prospectId: String = ""

    @Field val displayName: String = ""

    @Field var givenName: String? = null

    @Field var familyName: String? = null

    @Field val phones: List<String> = emptyList()
}
