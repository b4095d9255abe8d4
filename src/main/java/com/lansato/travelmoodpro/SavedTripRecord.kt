/*
 * Immutable record of one saved trip; the last two fields default to null and false.
 */
package com.lansato.travelmoodpro

data class SavedTripRecord(
    val id: String,
    val htmlFilePath: String,
    val displayTitle: String,
    val savedAt: Long,
    val sampleSourceKey: String? = null,
    val titleCustomized: Boolean = false
)
