package ci.kora.callcapture

import android.content.Context
import expo.modules.kotlin.modules.Module

/** Le module Expo appelé par l'app : une fonction par besoin, qui passe la main aux classes du module. */
class KoraCallCaptureModule : Module() {
    private val context: Context
        get() = appContext.reactContext ?: throw IllegalStateException("contexte React perdu")
    private val contacts get() = ProspectContacts(context)

    override fun definition() = ModuleDefinition {
        Name("KoraCallCapture")
        Events("credentialsRotated", "uploadStatusChanged")

        OnCreate { QueueEvents.listener = { name, body -> sendEvent(name, body) } }
        OnDestroy { QueueEvents.listener = null }

        // ---- session --------------------------------------------------------------------------
        Function("saveCredentials") { c: CredentialsRecord ->
            CredentialsStore(context).save(Credentials(c.accessToken, c.refreshToken, c.expiresAt.toLong()))
        }
        Function("getCredentials") { -> CredentialsStore(context).load()?.toMap() }
        Function("clearCredentials") { -> CredentialsStore(context).clear() }

        // ---- réglages -------------------------------------------------------------------------
        Function("configure") { apiUrl: String, deviceId: String? ->
            Settings(context).let {
                it.apiUrl = apiUrl
                it.deviceId = deviceId
            }
        }

        // ---- file d'upload --------------------------------------------------------------------
        Function("enqueueUpload") { r: EnqueueRecord ->
            val item = QueueItem.fromCall(
                r.callLogId, r.remoteE164, r.direction, r.startedAt.toLong(), r.durationSec, r.callId, r.intentId,
            )
            UploadQueue(context).enqueue(item).toMap()
        }
        Function("pendingUploads") { -> UploadQueue(context).pending().map { it.toMap() } }
        AsyncFunction("runUploadPass") { -> UploadQueue(context).runPass().map { it.toMap() } }

        // ---- santé ----------------------------------------------------------------------------
        Function("collectHealth") { -> Health.collect(context) }
        AsyncFunction("reportHealth") { -> Health.report(context) }

        // ---- contacts des prospects -----------------------------------------------------------
        Function("contactsPermission") { -> contacts.permission() }
        Function("contactStates") { probes: List<ContactProbe> -> contacts.states(probes) }
        Function("writeContact") { w: ContactWriteRecord ->
            contacts.write(ContactWrite(w.prospectId, w.displayName, w.givenName, w.familyName, w.phones))
        }
        Function("removeContact") { prospectId: String -> contacts.remove(prospectId) }
        Function("linkedProspectIds") { -> contacts.linkedProspectIds() }
    }
}
