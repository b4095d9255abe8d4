/*
 * Guards opening a saved trip file. A caller-supplied path is accepted only if, after
 * canonicalization, it equals the repository's recorded path and passes location, name and
 * readability checks. Any failed check or thrown exception yields null.
 */
package com.lansato.travelmoodpro

import java.io.File

internal object SavedTripOpenPath {

    // Returns the requested trip file only when it is the repository's own file, sits directly
    // in the verified active directory, is named trip_<id>.html and is readable.
    fun resolve(filesDir: File, requestedPath: String?, repositoryPath: String?): File? {
        if (requestedPath.isNullOrBlank() || repositoryPath.isNullOrBlank()) return null

        return try {
            val activeDir = SavedTripsRepository.verifiedActiveDir(filesDir)?.canonicalFile
                ?: return null
            // Canonicalizing both paths resolves . and .. segments and links, so the equality and
            // parent checks compare real locations.
            val requestedFile = File(requestedPath).canonicalFile
            val repositoryFile = File(repositoryPath).canonicalFile
            // A file named trip_.html leaves an empty id, and the blank check rejects it.
            val fileId = requestedFile.name
                .removePrefix("trip_")
                .removeSuffix(".html")

            if (requestedFile != repositoryFile ||
                requestedFile.parentFile != activeDir ||
                !requestedFile.name.startsWith("trip_") ||
                !requestedFile.name.endsWith(".html") ||
                fileId.isBlank() ||
                !requestedFile.isFile ||
                !requestedFile.canRead()
            ) {
                return null
            }

            requestedFile
        } catch (e: Exception) {
            null
        }
    }
}
