/*
 * Field order is fixed, so reordering changes every proof line produced; null fields render as the
 * text null through string templates.
 */
package com.lansato.travelmoodpro

// Joins the identifying fields of an inbound candidate into one proof line.
internal object ReconcileInboundProofFormatter : (CloudTripsRealDelete.InboundCandidate) -> CharSequence {
    override fun invoke(candidate: CloudTripsRealDelete.InboundCandidate): CharSequence =
        "${candidate.row.id}:${candidate.row.source}:${candidate.localId}:${candidate.row.hash}:${candidate.row.savedAt}:${candidate.row.revision}:${candidate.row.title}"
}
