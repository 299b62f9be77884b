/*
 * Linked local contact filled in after construction; toMap gives the raw contact id as a string
 * and a copy of the phone list.
 */
package ci.kora.callcapture

/** Contact local lié, sérialisable en Map. */
class LinkedContact(val rawContactId: Long) {
    var displayName: String? = null
    var givenName: String? = null
    var familyName: String? = null
    val phones: MutableList<String> = mutableListOf()

    fun toMap(): Map<String, Any?> =
        mapOf(
            "rawContactId" to rawContactId.toString(),
            "displayName" to displayName,
            "givenName" to givenName,
            "familyName" to familyName,
            "phones" to phones.toList(),
        )
}
