/*
 * Orders files by name in case-sensitive lexicographic string order, ignoring parent paths.
 */
package com.lansato.travelmoodpro

import java.io.File

class FlushPendingNameComparator : Comparator<File> {
    override fun compare(o: File, o1: File) = compareValues(o.name, o1.name)
}
