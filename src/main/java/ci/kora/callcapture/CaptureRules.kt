package ci.kora.callcapture

/** Règles pures, sans accès Android. */
object CaptureRules {
    /**
     * Le contact à retenir pour un prospect : celui enregistré ([stored], -1 si aucun) s'il porte
     * encore la balise et vit toujours, sinon le premier contact balisé vivant, sinon null.
     */
    fun ownContact(stored: Long, tagged: List<Long>, alive: Set<Long>): Long? {
        if (stored != -1L && stored in tagged && stored in alive) return stored
        return tagged.firstOrNull { it in alive }
    }
}
