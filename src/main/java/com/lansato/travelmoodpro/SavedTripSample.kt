/*
 * Supplies the label, color and descriptions for sample trips, looked up by fixed sample keys.
 * Only keys present in the map are recognized.
 */
package com.lansato.travelmoodpro

internal object SavedTripSample {

    const val LABEL = "Sample Trip"

    /**
     * As a literal, this value is beyond Int range, so toInt() keeps its low 32 bits as a signed
     * color.
     */
    val color: Int = 0xFFA42EED.toInt()

    private val descriptions = mapOf(
        "tmp.demo.sample.v1.new_york" to
            "Επτά ημέρες στη πόλη που δεν κοιμάται ποτέ.",
        "tmp.demo.sample.v1.florence" to
            "Ταξίδι στη γοητεία της Φλωρεντίας και τις ομορφιές της Τοσκάνης.",
        "tmp.demo.sample.v1.paris" to
            "Πέντε ημέρες γεμάτες παριζιάνικες εικόνες στη πόλη του φωτός.",
        "tmp.demo.sample.v1.santorini" to
            "Μια βόλτα στη καλντέρα. Μια εικόνα που δύσκολα ξεχνάς.",
        "tmp.demo.sample.v1.uae" to
            "Έξι ημέρες ανάμεσα σε σύγχρονες πόλεις και αραβική παράδοση.",
        "tmp.demo.sample.v1.italy" to
            "Οκτώ ημέρες γεμάτες ιταλικές εικόνες, αυθεντικές γεύσεις και αξέχαστες στιγμές."
    )

    /**
     * Returns the key unchanged when it is a known sample key, and null for unknown or null input.
     */
    fun keyOrNull(key: String?): String? {
        return key?.takeIf { descriptions.containsKey(it) }
    }

    fun description(key: String?): String? {
        return key?.let { descriptions[it] }
    }
}
