package ci.kora.callcapture

import android.telephony.PhoneNumberUtils

/**
 * Numéros de téléphone → E.164.
 * Pilier : `PhoneNumberUtils.formatNumberToE164`.
 */
object PhoneNumbers {
    /**
     * Normalise [raw] en E.164. [defaultRegion] (ISO 3166-1 alpha-2) sert aux
     * numéros saisis sans indicatif. Fallback : ne garde que les chiffres et les
     * '+', remplace un préfixe `00` par `+`, sinon préfixe `+225` (Côte d'Ivoire)
     * si aucun '+' initial n'est présent.
     */
    fun toE164(
        raw: String,
        defaultRegion: String = "CI",
    ): String {
        val trimmed = raw.trim()
        // Blank input returns "" rather than a bare "+225".
        if (trimmed.isEmpty()) return trimmed

        PhoneNumberUtils.formatNumberToE164(trimmed, defaultRegion)?.let { return it }

        // Fallback best-effort.
        val digits = trimmed.filter { it.isDigit() || it == '+' }
        // When the formatter returns null: "00 33 1 23" gives "+33123"; "07 08" gives "+2250708".
        return when {
            digits.startsWith("+") -> digits
            digits.startsWith("00") -> "+" + digits.drop(2)
            else -> "+225$digits"
        }
    }
}
