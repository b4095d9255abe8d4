/*
 * Field order is fixed, so reordering changes every proof line produced; null fields render as the
 * text null through string templates.
 */
package com.lansato.travelmoodpro

// Joins the identifying fields of an inbound candidate into one proof line.
internal object ReconcileInboundProofFormatter : (CloudTripsRealDelete.InboundCandidate) -> CharSequence {
    override fun invoke(c: CloudTripsRealDelete.InboundCandidate): CharSequence =
        "${c.row.id}:${c.row.source}:${c.localId}:${c.row.hash}:${c.row.savedAt}:${c.row.revision}:${c.row.title}"
}
