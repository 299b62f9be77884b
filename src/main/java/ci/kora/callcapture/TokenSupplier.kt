package ci.kora.callcapture

/** Fournit un access token valide, en le rafraîchissant au besoin.
 *
 *  Cette classe ne rafraîchit le jeton que s'il arrive à expiration, ou après
 *  [invalidate]. Si le rafraîchissement est refusé (401) et que les
 *  identifiants stockés ont changé entre-temps, on reprend ceux-ci au lieu
 *  d'en redemander. */
class TokenSupplier(
    private val apiUrl: String,
    private val store: CredentialsStore,
) {
    /// Le prochain appel rafraîchit même si le jeton n'est pas expiré.
    private var forceRefresh = false

    /// À appeler quand l'API a rejeté le jeton fourni.
    fun invalidate() { forceRefresh = true }

    /// Un access token valide.
    /// @throws TusHttp.Rejected si aucune session n'existe.
    fun access(): String {
        val current = store.load() ?: throw TusHttp.Rejected(401, "aucune session")
        // Refreshes only when the token expires within 60 or after invalidate(); otherwise the
        // stored access token is returned as is.
        if (!forceRefresh && !current.isExpiringWithin(60)) return current.accessToken

        val rotated = try {
            ApiClient(apiUrl).refresh(current.refreshToken)
        } catch (e: ApiClient.HttpError) {
            if (e.code != 401) throw e
            // Le refresh token a été refusé : si les identifiants stockés ont
            // changé dans l'intervalle, on les prend sans toucher au jeton.
            Thread.sleep(1500)
            // A refresh token that differs from the one just refused means the stored credentials
            // were replaced meanwhile, so their access token is used without another refresh.
            val fresh = store.load()
            if (fresh != null && fresh.refreshToken != current.refreshToken) {
                forceRefresh = false
                return fresh.accessToken
            }
            throw e
        }
        // Saved before forceRefresh is cleared and the event is emitted, so later load() calls
        // already see the rotated pair.
        store.save(rotated)
        forceRefresh = false
        QueueEvents.emit("credentialsRotated", rotated.toMap())
        return rotated.accessToken
    }
}
