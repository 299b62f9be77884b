package ci.kora.callcapture

/** Une écriture dans le carnet du téléphone. */
data class ContactWrite(
    val prospectId: String,
    val displayName: String,
    val givenName: String?,
    val familyName: String?,
    val phones: List<String>,
)
