package ci.kora.callcapture

/**
 * Relais des événements de la file vers un écouteur unique, appelé avec
 * (name, body). Sans écouteur posé, l'émission est ignorée.
 */
object QueueEvents {
    /** (name, data). */
    @Volatile
    var listener: ((String, Map<String, Any>) -> Unit)? = null

    fun emit(name: String, body: Map<String, Any>) {
        // The listener is read once, so clearing it concurrently cannot fail here.
        listener?.invoke(name, body)
    }
}
