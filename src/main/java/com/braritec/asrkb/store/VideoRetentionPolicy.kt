package com.braritec.asrkb.store

import java.io.File

/** Which screen-recording session folders to delete so the rest stay within a count and a size. */
object VideoRetentionPolicy {

    /**
     * Of [newestFirst], the folders past the newest [maxCount] or past [maxBytes] in total
     * ([sizeOf] each). Folders whose path is in [keep] are never chosen and count towards neither
     * limit.
     */
    fun selectForDeletion(
        newestFirst: List<File>,
        keep: Set<String>,
        maxCount: Int,
        maxBytes: Long,
        sizeOf: (File) -> Long
    ): List<File> {
        var count = 0
        var bytes = 0L
        return newestFirst.filter { dir ->
            if (dir.path in keep || dir.absolutePath in keep) return@filter false
            count++
            bytes += sizeOf(dir)
            // A folder that pushes the total past maxBytes is itself chosen; e.g. maxBytes 100
            // with sizes 60, 50, 10 chooses the second and third.
            count > maxCount || bytes > maxBytes
        }
    }
}
