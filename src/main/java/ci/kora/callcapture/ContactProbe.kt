package ci.kora.callcapture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Prospect à sonder dans le carnet : son id et ses numéros, sous forme d'Expo `Record`. */
class ContactProbe : Record {
    @Field val prospectId: String = ""

    @Field val phones: List<String> = emptyList()
}
