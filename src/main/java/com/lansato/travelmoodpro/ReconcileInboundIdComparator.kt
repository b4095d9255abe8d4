/*
 * Orders inbound candidates by row id, ascending; compareValues puts null ids first.
 */
package com.lansato.travelmoodpro

internal class ReconcileInboundIdComparator : Comparator<CloudTripsRealDelete.InboundCandidate> {
    override fun compare(o1: CloudTripsRealDelete.InboundCandidate, o2: CloudTripsRealDelete.InboundCandidate) = compareValues(o1.row.id, o2.row.id)
}
