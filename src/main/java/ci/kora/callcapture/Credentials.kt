package ci.kora.callcapture

/** Identifiants stockés dans le coffre chiffré. */
data class Credentials(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
) {
    /** Retour au module (les nombres traversent en Double). */
    fun toMap(): Map<String, Any> =
        mapOf(
            "accessToken" to accessToken,
            "refreshToken" to refreshToken,
            "expiresAt" to expiresAt.toDouble(),
        )

    /** Vrai si le jeton expire dans au plus [seconds] secondes. */
    fun isExpiringWithin(
        seconds: Long,
        now: Long = System.currentTimeMillis(),
    ): Boolean = expiresAt <= now + seconds * 1000
}
